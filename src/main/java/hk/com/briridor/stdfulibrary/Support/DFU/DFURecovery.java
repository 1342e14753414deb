/*
 * Recovers a device stuck in bootloader mode. It scans for devices that advertise the DFU service
 * UUID, connects to each device found, and writes the single recovery command byte once the
 * connection succeeds. Scan progress goes to the listener. When the scan ends, abort stops the
 * scanner and disconnects, and then the listener is told that recovery finished. The isStarted
 * flag makes repeated start or abort calls do nothing until the other one has run.
 */
package hk.com.briridor.stdfulibrary.Support.DFU;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import hk.com.welviro.bluetooth.FTConnector;
import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;

public class DFURecovery {

    public interface OnDFURecoveringListener{
        void onDFURecoveringProgress(int progressPercentage);
        void onDFURecoveringFinished();
    }

    private Context context;
    OnDFURecoveringListener dfuRecoveringlistener;
    private FTScanner dfuBootLoaderDeviceScanner;
    private FTConnector bootloaderConnector;
    /**
     * Set to false in the constructor, true by start and false by abort; it guards both methods.
     */
    private Boolean isStarted;

    public DFURecovery(Context context) {
        this.context = context;
        this.isStarted = false;
        setUpBootloaderScannerAndConnector(context);
    }

    private void setUpBootloaderScannerAndConnector(Context context){
        // The scanner and the connector share the DFU service UUID, so only bootloader devices
        // advertising that service are matched.
        this.dfuBootLoaderDeviceScanner = new FTScanner(context, DFUIdentify.DFU_SERVICE_UUID);
        this.bootloaderConnector = new FTConnector(context, DFUIdentify.DFU_SERVICE_UUID);
        this.dfuBootLoaderDeviceScanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord)
            {
                new FTLog().p(context,"Found Bootloader Device - "+device.getName()+" , " + device.getAddress());
                // The scan is not stopped here, so it keeps running until its timeout;
                // onScanFinished then disconnects whatever connection was made.
                bootloaderConnector.connectToDevice(device);
            }

            @Override
            public void onScaningPercent(int percentage)
            {
                // The listener is optional, so progress is dropped when none is set.
                if(dfuRecoveringlistener != null)
                    dfuRecoveringlistener.onDFURecoveringProgress(percentage);
            }

            @Override
            public void onScanFinished()
            {
                // abort runs first, so the scanner and connector are stopped before the listener
                // hears of it; if abort was already called, only the notification happens.
                abort();
                if(dfuRecoveringlistener != null) {
                    dfuRecoveringlistener.onDFURecoveringFinished();
                }
            }
        });
        this.bootloaderConnector.setFTConnectorListener(new FTConnector.OnFTConnectorRunningListener() {
            @Override
            public void onFTConnectorConnectFailed() {

            }

            @Override
            public void onFTConnectorConnectSuccessful() {
                // 0xAA is 170, which does not fit a signed Java byte, so the cast stores it as -86
                // with the same bit pattern.
                byte[] recoveryCommand = {(byte)DFUIdentify.COMMAND_DFU_RECOVERY};
                bootloaderConnector.write(DFUIdentify.DFU_RECOVER_CHARACTERISTIC_UUID, recoveryCommand);
            }

            @Override
            public void onFTConnectorDisconnected() {

            }

            // No continuous write data, no notifications and no automatic reconnect are used,
            // because only the one command byte is written.
            @Override
            public byte[] onFTConnectorWritingContinuousValue() {
                return new byte[0];
            }

            @Override
            public String[] onFTConnectorSetNotification() {
                return new String[0];
            }

            @Override
            public Boolean isReconnectOnFTConnectorDisconnectedUnexpectly() {
                return false;
            }

            @Override
            public void onFTConnectorCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFTConnectorDidWrited(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFTConnectorDidRead(BluetoothGattCharacteristic characteristic) {

            }
        });
    }

    public void abort(){
        if(this.isStarted){
            new FTLog().p(context,"abort");
            this.isStarted = false;
            this.dfuBootLoaderDeviceScanner.stop();
            this.bootloaderConnector.disConnect();
        }
    }

    public void setDFURecoveringListener(OnDFURecoveringListener listener){
        this.dfuRecoveringlistener = listener;
    }

    /**
     * Only the first call after construction or after abort begins a scan; later calls are ignored
     * until abort resets the flag.
     */
    public void start(){
        if(!this.isStarted){
            new FTLog().p(context,"start");
            this.isStarted = true;
            // The scan ends by itself after this timeout, which leads to onScanFinished and the
            // finished callback.
            this.dfuBootLoaderDeviceScanner.startWithTimeout(10000);
        }
    }

}
