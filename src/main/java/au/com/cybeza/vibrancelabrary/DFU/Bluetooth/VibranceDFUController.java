/*
 * Runs one firmware update for a single device as a chain of steps, each started from the previous
 * step's callback. First the EEPROM is reset, then the device enters bootloader mode. After a one
 * second delay the Nordic DFU service runs, and then a scan confirms the new firmware version.
 * Progress is mapped into bands: reset 0–10, bootloader 10–20, DFU 20–75, version scan 75–90 and
 * recovery 90–100. Any failure, including a timeout, jumps to DFURecovery, which always ends in
 * onDFUFailed with the error code collected so far. Only a scan that sees the expected version
 * ends in onDFUFinished. The step field records the active stage, so abort, pause and resume act
 * on that stage's component.
 */
package au.com.cybeza.vibrancelabrary.DFU.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;

import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;
import hk.com.briridor.stdfulibrary.Support.DFU.DFUErrorCode;
import hk.com.briridor.stdfulibrary.Support.DFU.DFURecovery;
import hk.com.briridor.stdfulibrary.Support.DFU.DFUService;
import hk.com.briridor.stdfulibrary.Support.DFU.EnterDFUController;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class VibranceDFUController {

    private EnterDFUController enterDFUController;
    private DfuServiceController dfuController;
    /**
     * Used as a watchdog for the DFU step: reaching 100 percent means dfuTimeout ran out and the
     * DFU is abandoned.
     */
    private FTTimer dfuTimer;
    private FTScanner fwScanner;
    private DFURecovery dfuRecovery;
    private int dfuTimeout = 15000;
    private Context context;
    /**
     * Holds the error code passed to onDFUFailed. Each stage overwrites it, so it holds the most
     * recent cause that was recorded.
     */
    private int error;
    private VibranceResetController resetController;

    /**
     * Cleared on success, at the end of recovery and by abort. While it is false, pause and resume
     * do nothing.
     */
    private Boolean isStarted;
    private VibranceDFUStep step;

    /**
     * Passed to the DFU initiator's setZip as the raw resource holding the firmware package.
     */
    private int dfuRaw;

    OnDFUListener listener;

    public interface OnDFUListener {
        void onDFUFailed(int errorCode);
        void onDFUFinished();
        void onDFUProgress(int percent);
    }

    /*
        init
     */

    public VibranceDFUController(Context context, String address, int dfuRaw) {
        this.context = context;
        this.dfuRaw = dfuRaw;

        error = 0;
        setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_RESET);
        isStarted = false;

        // The listeners set up here refer to fields assigned by the later setters, which is fine
        // because they are only called after start.
        setDFUTimer();
        setResetController(address);
        setEnterDFUController(address);
        setFwScanner(address);
        setRecovery();
    }

    private void setDFUTimer() {
        dfuTimer = new FTTimer();
        dfuTimer.setOnTimerRunningListener(new FTTimer.OnTimerRunningListener() {
            @Override
            public void onPercentUpdated(int percent) {
                // Timeout during DFU. At this point error still holds
                // DFU_ERROR_CODE_DFU_START_FAILED from bootloader entry, because an onError would
                // already have stopped the timer.
                if (percent == 100) {
                    DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
                    dfuController.abort();
                    setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_RECOVERY);
                    updateProgress(90);
                    dfuRecovery.start();
                }
            }
        });
    }

    private void setEnterDFUController(String address) {
        enterDFUController = new EnterDFUController(context,
                address,
                VibranceIdentifier.SERVICE_UUID);
        enterDFUController.setDFUModeEnteredListener(new EnterDFUController.OnEnteringBootloaderModeListener() {
            @Override
            public void onEnteredBootloaderMode(final BluetoothDevice bluetoothDevice) {

                error = DFUErrorCode.DFU_ERROR_CODE_DFU_START_FAILED; // reported if the DFU does not complete

                new FTLog().p(context, bluetoothDevice.getName());

                // Starts the DFU on the main thread one second after bootloader entry is reported,
                // not inside the callback.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        startDFUWithDevice(bluetoothDevice);
                    }
                }, 1000);

            }

            @Override
            public void onEnteredBootloaderModeFailed(int errCode) {

                new FTLog().e(String.valueOf(errCode));
                // If the EEPROM reset already failed, that code is kept; otherwise the bootloader
                // failure code is reported.
                if (error != DFUErrorCode.DFU_ERROR_CODE_RESET_EEPROM_FAILED) {
                    error = errCode;
                }

                setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_RECOVERY);
                updateProgress(90);
                dfuRecovery.start();
            }

            @Override
            public void onEnteringBootloaderModeProgress(int percent) {
                // progress 10 - 20
                updateProgress(10 + percent * 0.1);
            }
        });
    }

    private void setFwScanner(final String address) {
        fwScanner = new FTScanner(context, VibranceIdentifier.SERVICE_UUID);
        fwScanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Firmware version is advertised at byte 35 of the scan record
                if (scanRecord.length > 35) {
                    if (device.getAddress() != null) {
                        // Only advertisements from the exact address being updated count.
                        if (device.getAddress().equals(address)) {

                            int fwVersion = scanRecord[35];
                            // Any other version is ignored and scanning continues, so a wrong
                            // version ends up as a scan timeout.
                            if (fwVersion == VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                                // Successfully update fw version

                                fwScanner.stop();
                                updateProgress(100);
                                isStarted = false;
                                listener.onDFUFinished();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFinished() {

                // The scan ran out without seeing the expected version, so the update is treated
                // as failed and recovery runs.
                error = DFUErrorCode.DFU_ERROR_CODE_GET_FIRMWARE_VERSION_FAILED;
                updateProgress(90);
                setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_RECOVERY);
                dfuRecovery.start();

            }

            @Override
            public void onScaningPercent(int percent) {
                // For example, 40 percent maps to 75 + 6 = 81.
                updateProgress(75 + percent * 0.15);
                new FTLog().e(String.valueOf(percent) + " , " + String.valueOf(75 + percent * 0.15));
            }
        });
    }

    private void setRecovery() {
        dfuRecovery = new DFURecovery(context);
        dfuRecovery.setDFURecoveringListener(new DFURecovery.OnDFURecoveringListener() {
            @Override
            public void onDFURecoveringFinished() {
                isStarted = false;
                if (listener != null) {
                    // Recovery is only reached on failure paths, so its completion always reports
                    // onDFUFailed.
                    listener.onDFUFailed(error);
                }
            }

            @Override
            public void onDFURecoveringProgress(int percent) {
                // For example, 50 percent maps to 95.
                updateProgress(90 + percent * 0.1);
            }
        });
    }

    private void setResetController(String address) {
        resetController = new VibranceResetController(context, address);
        resetController.setResetEEPROMListener(new VibranceResetController.OnResetEEPROMListener() {
            @Override
            public void onResetEEPROMFinished() {
                resetController.abort();
                setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_ENTER_BOOTLOADER_MODE);
                enterDFUController.start();
            }

            @Override
            public void onResetEEPROMFailed() {
                // A failed reset does not stop the update: the code is recorded and bootloader
                // entry still follows.
                error = DFUErrorCode.DFU_ERROR_CODE_RESET_EEPROM_FAILED;
                resetController.abort();
                setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_ENTER_BOOTLOADER_MODE);
                enterDFUController.start();
            }

            @Override
            public void onResetEEPROMProgress(int percent) {
                // For example, 30 percent maps to 3.
                updateProgress(percent * 0.1);
            }
        });
    }

    /*
    Start DFU
    */

    private void setStep(VibranceDFUStep step) {
        new FTLog().p(context, "DFU Step change to " + step.toString());
        this.step = step;
    }

    private void startDFUWithDevice(BluetoothDevice bluetoothDevice) {
        // The progress listener is registered before the service starts so early events are not
        // missed. It is unregistered again on completion, error, timeout, abort or pause.
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);

        setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_DFU);

        DfuServiceInitiator initiator = new DfuServiceInitiator(bluetoothDevice.getAddress())
                .setDeviceName(bluetoothDevice.getName())
                .setKeepBond(true);

        // Allows the library's buttonless service to be used under secure DFU.
        initiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        initiator.setDeviceName(bluetoothDevice.getName());
        initiator.setKeepBond(true);
        initiator.setForeground(false);
        // The DFU service runs without a foreground notification.
        initiator.setDisableNotification(true);

        initiator.setZip(dfuRaw);

        // dfuController stays null until this point, which is why abort, pause and resume check it
        // before use.
        dfuController = initiator.start(context, DFUService.class);

        // The watchdog starts only after the service is launched. Every onProgressChanged call
        // starts it again with dfuTimeout.
        dfuTimer.start(dfuTimeout);
    }

    /*
        Private Util
     */

    private void updateProgress(double percent) {
        if (listener != null) {
            listener.onDFUProgress((int)percent);
        }
    }

    private enum VibranceDFUStep {
        VIBRANCE_DFU_STEP_RESET,
        VIBRANCE_DFU_STEP_ENTER_BOOTLOADER_MODE,
        VIBRANCE_DFU_STEP_DFU,
        VIBRANCE_DFU_STEP_GET_VERSION,
        VIBRANCE_DFU_STEP_RECOVERY,
        ;
    }

    /*
        Push Interface
     */

    public void abort() {
        // Stops only the component of the current step and calls no listener method itself.
        if (isStarted) {
            isStarted = false;
            new FTLog().e(step.name());
            switch (step) {
                case VIBRANCE_DFU_STEP_RESET:
                    resetController.abort();
                    break;
                case VIBRANCE_DFU_STEP_ENTER_BOOTLOADER_MODE:
                    enterDFUController.abort();
                    break;
                case VIBRANCE_DFU_STEP_DFU:
                    if (dfuController != null) {
                        dfuTimer.stop();
                        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
                        dfuController.abort();
                    }
                    break;
                case VIBRANCE_DFU_STEP_GET_VERSION:
                    fwScanner.stop();
                    break;
                case VIBRANCE_DFU_STEP_RECOVERY:
                    dfuRecovery.abort();
                    break;
            }

        }
    }

    /**
     * Unlike abort, this keeps isStarted true so resume can run the same step again. Only the DFU
     * step is paused in place; every other step is aborted and later restarted from scratch.
     */
    public void pause() {
        if (isStarted) {
            switch (step) {
                case VIBRANCE_DFU_STEP_RESET:
                    resetController.abort();
                    break;
                case VIBRANCE_DFU_STEP_ENTER_BOOTLOADER_MODE:
                    enterDFUController.abort();
                    break;
                case VIBRANCE_DFU_STEP_DFU:
                    if (dfuController != null) {
                        dfuTimer.stop();
                        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
                        dfuController.pause();
                    }
                    break;
                case VIBRANCE_DFU_STEP_GET_VERSION:
                    fwScanner.stop();
                    break;
                case VIBRANCE_DFU_STEP_RECOVERY:
                    dfuRecovery.abort();
                    break;
            }
        }
    }

    /**
     * Reruns the current step and resets progress to the start of its band: 0, 10, 75 or 90. The
     * DFU step instead restarts the watchdog, re-registers the listener and resumes the paused
     * transfer.
     */
    public void resume() {
        if (isStarted) {
            switch (step) {
                case VIBRANCE_DFU_STEP_RESET:
                    updateProgress(0);
                    resetController.start();
                    break;
                case VIBRANCE_DFU_STEP_ENTER_BOOTLOADER_MODE:
                    updateProgress(10);
                    enterDFUController.start();
                    break;
                case VIBRANCE_DFU_STEP_DFU:
                    if (dfuController != null) {
                        dfuTimer.start(dfuTimeout);
                        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
                        dfuController.resume();
                    }
                    break;
                case VIBRANCE_DFU_STEP_GET_VERSION:
                    updateProgress(75);
                    fwScanner.startWithTimeout(20000);
                    break;
                case VIBRANCE_DFU_STEP_RECOVERY:
                    updateProgress(90);
                    dfuRecovery.start();
                    break;
            }
        }
    }

    public void setDFUListener(OnDFUListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!isStarted) {
            isStarted = true;
            setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_RESET);
            // Begins the chain. Each later step is started by the previous step's callback.
            resetController.start();
        }
    }


    /*
      DFU Events
     */

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            new FTLog().p(context, "onDeviceConnecting: ");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            new FTLog().p(context, "onDeviceDisconnecting: ");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            new FTLog().p(context, "onDfuAborted: ");
        }

        // A finished transfer is not taken as success until the version scan sees the expected
        // firmware.
        @Override
        public void onDfuCompleted(String deviceAddress) {
            new FTLog().p(context, "onDfuCompleted: ");
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);

            dfuTimer.stop();

            updateProgress(75);
            setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_GET_VERSION);
            fwScanner.startWithTimeout(20000);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

            new FTLog().p(context, "onDfuProcessStarting: ");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            new FTLog().p(context, "onEnablingDfuMode: ");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {

            new FTLog().p(context, "onError: "
                    + "error code : " + String.valueOf(error)
                    + " Error type : " + String.valueOf(errorType)
                    + " message : " + message);

            // The parameter shadows the field, so the field is reached through the outer instance.
            // The DFU library's code replaces any earlier one.
            VibranceDFUController.this.error = error;

            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
            dfuTimer.stop();

            setStep(VibranceDFUStep.VIBRANCE_DFU_STEP_RECOVERY);
            updateProgress(90);

            dfuRecovery.start();
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            new FTLog().p(context, "onFirmwareValidating: ");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

            String text = String.valueOf(percent) + "%";
            new FTLog().p(context, "onProgressChanged: " + text);

            // Progress 20 - 75
            updateProgress(20 + percent * 0.55);

            dfuTimer.start(dfuTimeout);
        }
    };
}
