/*
 * Manages one Bluetooth link through FTConnector. connect starts the connection, and a successful
 * connect writes a device-info request. The device's info notification is answered with the
 * current time, then reported to the listener with type, passcode and firmware version. Both
 * expected and unexpected disconnects clear isConnected and notify the listener; unexpected ones
 * also ask FTConnector to reconnect. isStarted guards connect and cancel, so each takes effect
 * once until the other runs. All writes go to the TX characteristic, and continuous writes pull
 * their data from the listener.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;

import hk.com.welviro.bluetooth.FTConnector;
import hk.com.welviro.welviro.FTLog;

public class VibranceConnector {
    private FTConnector connector;
    private BluetoothDevice device;
    /**
     * Set by connect and cleared only by cancel. A disconnect leaves it true, so connect, and
     * reconnect which goes through it, do nothing until cancel runs.
     */
    private Boolean isStarted=false;
    private Boolean isConnected=false;
    private Context context;
    private static final String UUID_TO_CONNECTOR = "A876F000-7F10-4D70-B606-7DF77C3EEE0C";
    private static final String UUID_TO_TX_CHARTIC = "0000F004-0000-1000-8000-00805F9B34FB";
    private static final String UUID_TO_All_RX_CHARTIC = "A876F003-7F10-4D70-B606-7DF77C3EEE0C";


    public interface OnBlueToothConnectListener{
        void onBlueToothConnectionFinished(int type, int passcode,int fwVersion);
        void onBlueToothDisconnected();
        byte[] onDataCountinuousWriting();
        void onDataDidWrite();
    }
    OnBlueToothConnectListener listener;
    public VibranceConnector(Context context) {
        this.context = context;
        setConnector();
    }

    private void setConnector(){
        connector = new FTConnector(context,UUID_TO_CONNECTOR);
        connector.setFTConnectorListener(new FTConnector.OnFTConnectorRunningListener() {
            @Override
            public void onFTConnectorCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                // Notification layout read here: byte 1 is the function code, byte 2 the type,
                // byte 5 the firmware version. A value shorter than 6 bytes throws.
                int index = 1;
                byte function = bluetoothGattCharacteristic.getValue()[index];
                index += 1;
                byte type = bluetoothGattCharacteristic.getValue()[index];
                index += 3;
                byte fwVersion = bluetoothGattCharacteristic.getValue()[index];
                switch(function){
                    case VibranceIdentifier.COMMAND_READ_DEVICE_INFO:
                        // The current time is written back before the listener is told, so the
                        // device gets the clock on every connection.
                        connector.write(UUID_TO_TX_CHARTIC,VibrancePacket.currentTime());
                        // The passcode is bytes 11 and 12 read as a big-endian unsigned 16-bit
                        // value; the masks stop sign extension. Example: 0x12 and 0xF0 give 0x1200
                        // | 0xF0 = 0x12F0 = 4848. The value must be at least 13 bytes long.
                        int passcode = (bluetoothGattCharacteristic.getValue()[11] << 8) & 0x0000ff00 | (bluetoothGattCharacteristic.getValue()[12]) & 0x000000ff;
                        // type, passcode and fwVersion go to the listener in that order.
                        if(listener != null)listener.onBlueToothConnectionFinished(type,passcode,fwVersion);
                        break;
                }
            }

            @Override
            public void onFTConnectorDidWrited(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                if(listener != null)listener.onDataDidWrite();
            }



            @Override
            public void onFTConnectorDidRead(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

            }

            @Override
            public String[] onFTConnectorSetNotification() {
                return new String[]{UUID_TO_All_RX_CHARTIC};
            }

            @Override
            public void onFTConnectorConnectFailed() {

            }

            @Override
            public void onFTConnectorConnectSuccessful() {
                isConnected=true;
                // Device info is requested as soon as the link is up; the reply arrives through
                // onFTConnectorCharacteristicChanged.
                connector.write(UUID_TO_TX_CHARTIC,VibrancePacket.getDeviceInfo());
            }

            @Override
            public void onFTConnectorDisconnected() {
                isConnected=false;
                if(listener != null)listener.onBlueToothDisconnected();
            }

            @Override
            public Boolean isReconnectOnFTConnectorDisconnectedUnexpectly() {
                // Returning true asks FTConnector to reconnect by itself after an unexpected drop,
                // while the listener still receives the disconnect.
                isConnected=false;
                if(listener != null)listener.onBlueToothDisconnected();
                return true;
            }

            @Override
            public byte[] onFTConnectorWritingContinuousValue() {
                // Without a listener, an empty array is returned.
                return listener != null ? listener.onDataCountinuousWriting() : new byte[]{};
            }
        });
    }

    public void cancel(){
        new FTLog().p(context,"isStarted : "+isStarted);
        // This disconnects only if connect has run since the last cancel.
        if(isStarted){
            isStarted=false;
            connector.disConnect();
            new FTLog().p(context,"CANCEL");
        }
    }

    public void connect(BluetoothDevice mdevice){
        new FTLog().p(context,"isStarted : "+isStarted);
        if (!isStarted){
            isStarted = true;
            this.device = mdevice;
            connector.connectToDevice(device);
            new FTLog().p(context,"CONNECTOR CONNECT TO "+device.getName()+" , "+device.getAddress());
        }
    }

    public Boolean isConnected(){
        return isConnected;
    }

    public void reconnect(){
        // Reuses the last device passed to connect; if there is none, nothing happens.
        if(device != null){
            new FTLog().p(context," RECONNECTING");
            connect(device);
        }
    }

    public void setOnBlueToothConnectingListener(OnBlueToothConnectListener listener) {
        this.listener = listener;
    }

    public void stopWriteContinuously(){
        connector.stopContinuousWriting();
    }

    public void write(byte[] data){
        if(connector != null) connector.write(UUID_TO_TX_CHARTIC,data);
    }

    public  void writeContinuously(){
        // Starts FTConnector's repeated writes to TX with an interval of 150. Each write's data
        // comes from onFTConnectorWritingContinuousValue, which is the listener's
        // onDataCountinuousWriting.
        connector.startContinuousWritingWithInterval(150,UUID_TO_TX_CHARTIC);
    }
}
