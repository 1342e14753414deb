/*
 * Finds and sets up one new device. start begins a scan and connects to the first advertiser whose
 * bytes 38 and 39 are both zero and whose address is not in the database. It then asks that device
 * for its info. On the reply, it writes the current time, two playScene packets and one setScene
 * per stored scene. Write acknowledgements count those packets down, and stop runs once all of
 * them are confirmed. A timer started with 15*1000 ends the search with onNoDeviceFound, unless a
 * device-info reply stops the timer first. start builds a new scanner and connector each time, and
 * stop releases them.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

import hk.com.welviro.bluetooth.FTConnector;
import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTConverter;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;

public class VibranceFinder {
    private Context context;
    private Boolean isStarted;
    private FTScanner scanner;
    private FTConnector connector;
    private BluetoothDevice foundDevice;
    /**
     * The value -1 means no init writes are pending; otherwise it is the number of write
     * confirmations still expected. Example: with 4 scenes, 3 + 4 = 7 confirmations are expected,
     * and the seventh one calls stop.
     */
    private int totalinitData;
    private int LENGHT = 20;
    private VibranceDataBase dataBase;
    //timer
    private FTTimer timer;

    public VibranceFinder(Context context) {
        this.context = context;
        isStarted = false;
        dataBase = VibranceDataBase.shareLightDataBase(context);
    }

    private void setScannerAndConnector(Context context){
        scanner = new FTScanner(context,VibranceIdentifier.SERVICE_UUID);
        connector = new FTConnector(context,VibranceIdentifier.SERVICE_UUID);
        scanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                new FTLog().p(context,bluetoothDevice.getAddress());
                // Only advertisement data of at least 40 bytes is checked. Bytes 38 and 39 are
                // ORed as sign-extended ints, so temp is 0 only when both bytes are 0.
                if(bytes.length >= 40){
                    int temp = 0;
                    temp = temp | bytes[38];
                    temp = temp | bytes[39];
                    new FTLog().p(context,String.valueOf(temp));
                    if(temp == 0){
                        // A device whose address matches any stored entry is skipped, and the scan
                        // carries on.
                        for(int index=0 ;index<dataBase.count();index++){
                            if(bluetoothDevice.getAddress().equals(dataBase.deviceInfos[index].mac))return;
                        }
                        // Scanning stops before the connect, so only the first matching device is
                        // used.
                        scanner.stop();
                        foundDevice = bluetoothDevice;
                        connector.connectToDevice(foundDevice);
                    }
                }
            }

            @Override
            public void onScaningPercent(int percent) {

            }

            @Override
            public void onScanFinished() {

            }
        });
        connector.setFTConnectorListener(new FTConnector.OnFTConnectorRunningListener() {
            @Override
            public void onFTConnectorCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                // Same layout as in VibranceConnector: byte 1 is the function, byte 2 the type,
                // byte 5 the firmware version.
                int index = 1;
                byte function = bluetoothGattCharacteristic.getValue()[index];
                index += 1;
                byte type = bluetoothGattCharacteristic.getValue()[index];
                index += 3;
                byte fwVersion = bluetoothGattCharacteristic.getValue()[index];
                switch(function){
                    case VibranceIdentifier.COMMAND_READ_DEVICE_INFO:
                        new FTLog().p(context,"onVibranceDeviceFound : "+ FTConverter.bytesToHex(bluetoothGattCharacteristic.getValue()));
                        // The init writes are issued first, then the timeout is cancelled, then
                        // the listener gets the address, type and firmware version.
                        writeInitData();
                        timer.stop();
                        if(listenr != null)listenr.onVibranceDeviceFound(foundDevice.getAddress(),type,fwVersion);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFTConnectorDidWrited(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                new FTLog().p(context,String.valueOf(FTConverter.bytesToHex(bluetoothGattCharacteristic.getValue())));
                // While the value is -1, acknowledgements such as the one for the device-info
                // request are not counted.
                if(totalinitData != -1){
                    totalinitData-=1;
                    if(totalinitData == 0) {
                        // stop disconnects and drops the connector, so the link closes once the
                        // last init write is confirmed.
                        stop();
                    }
                }
            }


            @Override
            public void onFTConnectorDidRead(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

            }

            @Override
            public String[] onFTConnectorSetNotification() {
                return new String[]{VibranceIdentifier.UUID_TX};
            }

            @Override
            public void onFTConnectorConnectFailed() {

            }

            @Override
            public void onFTConnectorConnectSuccessful() {
                // Device info is requested right after connecting; its reply triggers
                // writeInitData.
                connector.write(VibranceIdentifier.UUID_RX,VibrancePacket.getDeviceInfo());
            }

            @Override
            public void onFTConnectorDisconnected() {
            }

            @Override
            public Boolean isReconnectOnFTConnectorDisconnectedUnexpectly() {
                // Returning true asks FTConnector to reconnect after an unexpected drop.
                return true;
            }

            @Override
            public byte[] onFTConnectorWritingContinuousValue() {
                return new byte[]{};
            }
        });
    }

    private void writeInitData(){
        // The count is set before the first write, so every init acknowledgement is counted: the
        // time, two plays and N scenes.
        totalinitData = 3 + dataBase.countOfScene;
        connector.write(VibranceIdentifier.UUID_RX,VibrancePacket.currentTime());
        // A flash scene (flashSwitch 1, effect VIBRANCE_FX_FLASH) paired with show 0 is sent
        // twice.
        VibranceScene scene = new VibranceScene(0);
        scene.flashSwitch = 1;
        scene.flashIndex = VibranceIdentifier.VIBRANCE_FX_FLASH;
        VibranceShow show = new VibranceShow(0);
        connector.write(VibranceIdentifier.UUID_RX,VibrancePacket.playScene(scene,show));
        connector.write(VibranceIdentifier.UUID_RX,VibrancePacket.playScene(scene,show));
        // Each stored scene index i is sent with scene i paired with show i.
        for(int sceneIndex=0; sceneIndex < dataBase.countOfScene ; sceneIndex++){
            connector.write(VibranceIdentifier.UUID_RX,VibrancePacket.setScene(new VibranceScene(sceneIndex),new VibranceShow(sceneIndex)));
        }
    }

    public Boolean isStarted(){
        return isStarted;
    }
    OnVibranceFinderListener listenr;
    public interface OnVibranceFinderListener {
        void onVibranceDeviceFound(String mac,int type,int fwVersion);
        void onNoDeviceFound();
    }
    public void setOnVibranceFinderListener(OnVibranceFinderListener listener) {
        this.listenr = listener;
    }

    public void start(){
        // Calls made while a search is already running are ignored.
        if(!isStarted){
            new FTLog().p(context," START FINDING");
            isStarted = true;
            totalinitData = -1;
            setScannerAndConnector(context);
            timer = new FTTimer();
            timer.setOnTimerRunningListener(new FTTimer.OnTimerRunningListener() {
                @Override
                public void onPercentUpdated(int percent) {
                    // At 100 percent the search ends. stop runs first, so isStarted() already
                    // returns false inside onNoDeviceFound.
                    if(percent == 100){
                        stop();
                        if(listenr != null)listenr.onNoDeviceFound();
                    }
                }
            });
            scanner.start();
            timer.start(15*1000);
        }
    }

    public void stop(){
        // This does nothing unless start has run since the last stop.
        if(isStarted){
            isStarted = false;
            timer.stop();
            scanner.stop();
            scanner = null;
            connector.disConnect();
            connector = null;
        }
    }

}
