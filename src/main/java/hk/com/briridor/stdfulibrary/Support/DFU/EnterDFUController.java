/*
 * Moves a Bluetooth device from its normal mode into its bootloader and reports the bootloader
 * device once seen. start runs two scans at once: one finds the device by exact MAC under the
 * given service, connects and writes a one-byte enter command; the other looks under the DFU
 * service for the MAC with its last byte plus one. The shared error field records how far the
 * normal-mode path got, and a bootloader match or the end of that scan closes the run through
 * abort and one listener callback.
 */
package hk.com.briridor.stdfulibrary.Support.DFU;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import hk.com.welviro.bluetooth.FTConnector;
import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;

public class EnterDFUController {
    private Context context;
    private Boolean isStarted;
    private FTScanner normalDeviceScanner;
    private FTConnector normalDeviceConnector;
    private FTScanner dfuBootLoaderDeviceScanner;
    private FTTimer connectorTimer;
    /**
     * Starts at 0 and is overwritten as phases advance: normal scan ended, connect timed out, or
     * command written; a bootloader match sets it back to 0.
     */
    private int error;
    OnEnteringBootloaderModeListener enteringBootloaderModelistener;
    public interface OnEnteringBootloaderModeListener {
        void onEnteringBootloaderModeProgress(int percent);
        void onEnteredBootloaderMode(BluetoothDevice device);
        void onEnteredBootloaderModeFailed(int error);

    }

    public EnterDFUController(Context context, String needConnectDeviceMac, String scanningServiceID){
        this.context = context;
        error = 0;
        isStarted = false;
        setUpNormalDeviceScannerAndConnector(context, scanningServiceID, needConnectDeviceMac);
        setUpBootloaderScanner(context, needConnectDeviceMac);
        connectorTimer = new FTTimer();
        connectorTimer.setOnTimerRunningListener(new FTTimer.OnTimerRunningListener() {
            @Override
            public void onPercentUpdated(int percent) {
                // A successful connect stops this timer, so reaching 100 percent means no
                // connection; the link is dropped while the bootloader scan keeps running until
                // its own timeout reports the failure.
                if (percent == 100){
                    error = DFUErrorCode.DFU_ERROR_CODE_ENTER_DFU_CONNECT_NORMAL_DEVICE_FAIL; //Connecting timed out, can't enter dfu mode
                    connectorTimer.stop();
                    normalDeviceConnector.disConnect();
                }
            }
        });
    }
    private void setUpBootloaderScanner(Context context, final String mac) {
        dfuBootLoaderDeviceScanner = new FTScanner(context, DFUIdentify.DFU_SERVICE_UUID);
        dfuBootLoaderDeviceScanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onScaningPercent(int percent) {
                // Only the bootloader scan drives the progress percentage; the normal scan's
                // progress is ignored.
                updateProgress(percent);
            }

            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The bootloader advertises with the last MAC byte incremented by one
                int dfuNeedMacInt = Integer.parseInt(mac.substring(mac.getBytes().length-2, mac.getBytes().length), 16)+1;
                // For a last byte "FF", 256 wraps to 0 and gives "00", with no carry into the byte
                // before; the new suffix is uppercase hex and the equals check is case-sensitive.
                if (dfuNeedMacInt > 255) dfuNeedMacInt = 0;
                String dfuNeedMac = mac.substring(0, mac.getBytes().length-2) + String.format("%02X", dfuNeedMacInt);

                new FTLog().p(context,"Need DFU Mac : " + dfuNeedMac+ " , scanned Mac : " + device.getAddress());
                if (dfuNeedMac.equals(device.getAddress())) {
                    new FTLog().p(context,"Scanned Bootloader");
                    // abort runs before the callback, so scanners, timer and the normal-mode link
                    // are already stopped and isStarted is false when the listener receives the
                    // device.
                    abort();
                    error = 0;
                    updateProgress(100);
                    if (enteringBootloaderModelistener != null){
                        enteringBootloaderModelistener.onEnteredBootloaderMode(device);
                    }
                }
            }

            @Override
            public void onScanFinished() {
                // This is the only place a failure is reported. It passes 2001, 2002 or 2005,
                // depending on how far the normal-mode phases got. Like success, it ends the run,
                // so the normal-mode link is closed and start can be called again.
                abort();
                if (enteringBootloaderModelistener != null){
                    enteringBootloaderModelistener.onEnteredBootloaderModeFailed(error);
                }
            }
        });
    }

    private void setUpNormalDeviceScannerAndConnector(Context context, String scanningServiceID, final String mac) {
        normalDeviceScanner = new FTScanner(context, scanningServiceID);
        normalDeviceConnector = new FTConnector(context, DFUIdentify.ENTER_DFU_SERVICE_AND_CHARACTERISTIC_UUID);
        normalDeviceScanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onScaningPercent(int percent) {

            }

            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Exact string match, so the given MAC must use the same letter case as the
                // scanned address.
                if (device.getAddress().equals(mac)) {
                    new FTLog().p(context,"Scanned " + device.getAddress());
                    normalDeviceScanner.stop();
                    normalDeviceConnector.connectToDevice(device);
                    connectorTimer.start(10000);
                }
            }

            @Override
            public void onScanFinished() {
                normalDeviceScanner.stop();
                // The bootloader scan is left running here, so a device already advertising as
                // bootloader can still be found after this failure.
                error = DFUErrorCode.DFU_ERROR_CODE_ENTER_DFU_SCAN_NORMAL_DEVICE_FAIL;
            }
        });

        normalDeviceConnector.setFTConnectorListener(new FTConnector.OnFTConnectorRunningListener() {
            @Override
            public Boolean isReconnectOnFTConnectorDisconnectedUnexpectly() {
                return false;
            }

            @Override
            public void onFTConnectorConnectSuccessful() {
                new FTLog().p(context,"Connected ");
                byte[] bytes = {(byte)DFUIdentify.COMMAND_ENTER_DFU};
                normalDeviceConnector.write(DFUIdentify.ENTER_DFU_SERVICE_AND_CHARACTERISTIC_UUID, bytes);
                connectorTimer.stop();
                // From here a bootloader scan that ends without a match is reported as a
                // bootloader failure rather than a connect failure.
                error = DFUErrorCode.DFU_ERROR_CODE_ENTER_DFU_ENTER_BOOTLOADER_MODE_FAILED; //Connected, but after written data time out, fail
            }

            @Override
            public void onFTConnectorConnectFailed() {

            }

            @Override
            public void onFTConnectorCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFTConnectorDisconnected() {

            }

            @Override
            public void onFTConnectorDidWrited(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFTConnectorDidRead(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public String[] onFTConnectorSetNotification() {
                return new String[]{DFUIdentify.ENTER_DFU_SERVICE_AND_CHARACTERISTIC_UUID};
            }

            @Override
            public byte[] onFTConnectorWritingContinuousValue() {
                return new byte[0];
            }

        });

    }

    /**
     * Fractions are dropped by the int cast; nothing happens while no listener is set.
     */
    private void updateProgress(double val) {
        if (enteringBootloaderModelistener != null){
            enteringBootloaderModelistener.onEnteringBootloaderModeProgress((int)val);
        }
    }


    public void abort(){
        // The guard makes a second abort a no-op, and clearing the flag is what lets start run
        // again.
        if (isStarted) {
            isStarted = false;
            new FTLog().p(context, "");
            if (normalDeviceScanner != null) normalDeviceScanner.stop();
            if (dfuBootLoaderDeviceScanner != null) dfuBootLoaderDeviceScanner.stop();
            if (connectorTimer != null) connectorTimer.stop();
            if (normalDeviceConnector != null) normalDeviceConnector.disConnect();
        }
    }

    public void setDFUModeEnteredListener(OnEnteringBootloaderModeListener listener){
        this.enteringBootloaderModelistener = listener;
    }

    public void start(){
        if (!isStarted) {
            isStarted = true;
            new FTLog().p(context, "");
            updateProgress(0);
            // The normal scan's 10000 plus the connect timer's 10000 is 20000, just under 20500,
            // so when both count the same unit a connect timeout is recorded before the bootloader
            // scan ends and reports.
            normalDeviceScanner.startWithTimeout(10000);
            dfuBootLoaderDeviceScanner.startWithTimeout(20500);
        }
    }
}
