/*
 * Runs a firmware update in three steps, tracked by step. EnterDFUController first switches the
 * device into bootloader mode. The DFU library then uploads a bundled zip through DFUService. On
 * failure, DFURecovery runs. Progress is mapped onto 0–100: bootloader entry takes 0–15, the
 * upload 15–85 and recovery 85–100. Call setDFURunnerListener and then start; pause, resume and
 * abort act on whichever step is current. The DFU progress listener is registered in start and
 * resume, and removed on completion, when recovery finishes, and on pause and abort.
 */
package hk.com.briridor.stdfulibrary.Support.DFU;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFURunner {
    /**
     * The current stage; pause, resume and abort use it to choose which controller to act on.
     */
    public enum DFURunnerStep
    {
        DFU_RUNNER_STEP_TURNING_DFU_MODE,
        DFU_RUNNER_STEP_DFU_RUNNING,
        DFU_RUNNER_STEP_RECOVERING
    }

    public interface OnDFURunnerListener{
        void onProgressChanged(int progressPercentage);
        void onDFUCompleted();
        void onDFUFailed(int errorCode);
        void onDFURecoveryFinished();
    }

    private final String TAG = this.getClass().getSimpleName();

    private Context context;
    OnDFURunnerListener dfuRunnerlistener;
    private EnterDFUController enterDFUController;
    private DFURecovery dfuRecovery;
    /**
     * Set only once startDFU has launched the DFU service; it stays null while the device is still
     * entering bootloader mode.
     */
    private DfuServiceController dfuController;
    /**
     * It moves from TURNING_DFU_MODE to DFU_RUNNING in startDFU and to RECOVERING on a failure;
     * only start resets it.
     */
    private DFURunnerStep step;

    public DFURunner(Context context, String deviceId, String deviceMac){
        this.context = context;
        this.step = DFURunnerStep.DFU_RUNNER_STEP_TURNING_DFU_MODE;
        setEnterDFUController(deviceId, deviceMac);
        setUpRecovery();
    }

    private void setEnterDFUController(String deviceId, String deviceMac){
        // The MAC is passed first and the id second, the reverse of this constructor's parameter
        // order.
        this.enterDFUController = new EnterDFUController(this.context, deviceMac, deviceId);
        this.enterDFUController.setDFUModeEnteredListener(new EnterDFUController.OnEnteringBootloaderModeListener() {
            @Override
            public void onEnteredBootloaderMode(BluetoothDevice dfuDevice) {

                startDFU(dfuDevice);
            }

            @Override
            public void onEnteredBootloaderModeFailed(int errorCode) {
                // The failure is reported first; then the step changes so that a later abort or
                // pause stops recovery and not bootloader entry.
                if(dfuRunnerlistener!= null)
                    dfuRunnerlistener.onDFUFailed(errorCode);
                step = DFURunnerStep.DFU_RUNNER_STEP_RECOVERING;
                dfuRecovery.start();
            }

            @Override
            public void onEnteringBootloaderModeProgress(int progress) {
                // Bootloader entry fills the first 15%, so an input of 100 reports 15.
                updateProgress(progress * .15);
            }
        });
    }

    private void setUpRecovery(){
        this.dfuRecovery = new DFURecovery(this.context);
        this.dfuRecovery.setDFURecoveringListener(new DFURecovery.OnDFURecoveringListener() {
            @Override
            public void onDFURecoveringProgress(int progressPercentage) {
                // Recovery fills 85–100; for example, a scan at 50% gives 85 + 7.5 = 92.5,
                // reported as 92.
                updateProgress(85 + (progressPercentage * .15));
            }

            @Override
            public void onDFURecoveringFinished() {
                // Recovery ends when the scan times out, so this fires whether or not any device
                // was reached; the DFU listener is removed here because the run is over.
                DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
                if(dfuRunnerlistener != null){
                    dfuRunnerlistener.onDFURecoveryFinished();
                }
            }
        });
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override public void onDeviceConnecting(final String deviceAddress) {
            Log.i(TAG, "onDeviceConnecting: ");
        }

        @Override public void onDeviceDisconnecting(final String deviceAddress) {
            Log.i(TAG, "onDeviceDisconnecting: ");
        }

        // An abort is reported with DFU_ERROR_CODE_ABORTED, progress jumps to the start of the
        // recovery range (85), and recovery starts. The step becomes RECOVERING only if the upload
        // was running.
        @Override public void onDfuAborted(final String address) {
            if(dfuRunnerlistener != null) {
                dfuRunnerlistener.onDFUFailed(DFUErrorCode.DFU_ERROR_CODE_ABORTED);
            }

            if(step == DFURunnerStep.DFU_RUNNER_STEP_DFU_RUNNING)
                step = DFURunnerStep.DFU_RUNNER_STEP_RECOVERING;

            updateProgress(85);

            dfuRecovery.start();

            Log.i(TAG, "onDfuAborted: ");
        }

        @Override public void onDfuCompleted(final String address) {
            Log.i(TAG, "onDfuCompleted: ");
            // The listener is removed before completion is reported, so no later library events
            // reach this runner.
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);

            updateProgress(100);

            if(dfuRunnerlistener != null) {
                dfuRunnerlistener.onDFUCompleted();
            }
        }

        @Override public void onDfuProcessStarting(final String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarting: ");
        }

        @Override public void onEnablingDfuMode(final String deviceAddress) {
            Log.i(TAG, "onEnablingDfuMode: ");
        }

        @Override public void onError(	final String deviceAddress,
                                       final int error,
                                       final int errorType,
                                       final String message) {

            Log.i(TAG, "onError: error code : " + String.valueOf(error) + " Error type : " + String.valueOf(errorType) + " message : " + message);

            if(dfuRunnerlistener != null) {
                // The library's own error number is passed through unchanged, so onDFUFailed can
                // receive values outside DFUErrorCode.
                dfuRunnerlistener.onDFUFailed(error);
            }

            if(step == DFURunnerStep.DFU_RUNNER_STEP_DFU_RUNNING)
                step = DFURunnerStep.DFU_RUNNER_STEP_RECOVERING;

            // As with an abort, progress resets to 85 and recovery begins.
            updateProgress(85);

            dfuRecovery.start();
        }

        @Override public void onFirmwareValidating(final String deviceAddress) {
            Log.i(TAG, "onFirmwareValidating: ");
        }

        @Override public void onProgressChanged(	final String deviceAddress,
                                                 final int percent,
                                                 final float speed,
                                                 final float avgSpeed,
                                                 final int currentPart,
                                                 final int partsTotal) {
            final String progressLabelInfo = String.valueOf(percent) + "%";

            Log.i(TAG, "onProgressChanged: " + progressLabelInfo);

            // The upload fills 15–85; for example, 50% gives 15 + 35 = 50, and 100% gives 85.
            updateProgress(15 + (percent * .7));
        }
    };

    private void startDFU(BluetoothDevice dfuDevice) {
        // The step only changes from TURNING_DFU_MODE, so a call made while RECOVERING leaves the
        // step unchanged.
        if(this.step == DFURunnerStep.DFU_RUNNER_STEP_TURNING_DFU_MODE)
            this.step = DFURunnerStep.DFU_RUNNER_STEP_DFU_RUNNING;

        // The package name is fixed, so every run uploads the same zip.
        final DfuFile dfuFile = new DfuFile(this.context, "dfu_0271_v5_rgb.zip");
        final Uri fileStreamUri = dfuFile.getUri();

        // setKeepBond(true) keeps any existing bond with the device after the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuDevice.getAddress())
                .setDeviceName(dfuDevice.getName())
                .setKeepBond(true);

        // Turns on the library's experimental buttonless service for Secure DFU. The service runs
        // as a background service with no notification.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setForeground(false);
        starter.setDisableNotification(true);

        // The same URI supplies both the zip stream and its path argument.
        starter.setZip(fileStreamUri, fileStreamUri.getPath());

        // The returned controller is kept so that pause, resume and abort can act on the running
        // upload.
        dfuController = starter.start(this.context, DFUService.class);
    }

    /**
     * The cast truncates, so 92.5 becomes 92; nothing is sent when no listener is set.
     */
    private void updateProgress(double progress){
        if(this.dfuRunnerlistener!= null){
            this.dfuRunnerlistener.onProgressChanged((int)progress);
        }
    }

    /**
     * Progress events are cut off before the active stage is stopped, so no callbacks from the DFU
     * library arrive after this call.
     */
    public void abort(){
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        switch (step){
            case DFU_RUNNER_STEP_TURNING_DFU_MODE:
                if(this.enterDFUController != null){
                    this.enterDFUController.abort();
                }
                break;
            case DFU_RUNNER_STEP_DFU_RUNNING:
                if(dfuController!=null){
                    dfuController.abort();
                }
                break;
            case DFU_RUNNER_STEP_RECOVERING:
                if(dfuRecovery!=null){
                    this.dfuRecovery.abort();
                }
                break;
        }
    }

    /**
     * Only the upload can really be paused. Bootloader entry and recovery are aborted instead, and
     * resume restarts them from the beginning.
     */
    public void pause(){
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        switch (step){
            case DFU_RUNNER_STEP_TURNING_DFU_MODE:
                if(this.enterDFUController != null){
                    this.enterDFUController.abort();
                }
                break;
            case DFU_RUNNER_STEP_DFU_RUNNING:
                if(dfuController!=null){
                    dfuController.pause();
                }
                break;
            case DFU_RUNNER_STEP_RECOVERING:
                if(dfuRecovery!=null){
                    this.dfuRecovery.abort();
                }
                break;
        }
    }

    public void resume(){
        // The listener that pause removed is registered again before any stage restarts.
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
        switch (step){
            case DFU_RUNNER_STEP_TURNING_DFU_MODE:
                if(this.enterDFUController != null){
                    this.enterDFUController.start();
                }
                break;
            case DFU_RUNNER_STEP_DFU_RUNNING:
                if(dfuController!=null){
                    // resume is called only when the controller reports a paused state.
                    if(dfuController.isPaused()) {
                        dfuController.resume();
                    }
                }
                break;
            case DFU_RUNNER_STEP_RECOVERING:
                if(dfuRecovery!=null){
                    // Restarting recovery resets reported progress to the start of its 85–100
                    // range.
                    updateProgress(85);
                    this.dfuRecovery.start();
                }
                break;
        }
    }

    public void setDFURunnerListener(OnDFURunnerListener listener){
        this.dfuRunnerlistener = listener;
    }

    /**
     * Starts the whole run: the step resets, progress is reported as 0, and the DFU listener is
     * registered before bootloader entry begins, so later library events are caught.
     */
    public void start(){
        this.step = DFURunnerStep.DFU_RUNNER_STEP_TURNING_DFU_MODE;
        updateProgress(0);
        DfuServiceListenerHelper.registerProgressListener(this.context, this.mDfuProgressListener);
        this.enterDFUController.start();
    }

}
