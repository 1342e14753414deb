/*
 * Builds 12-byte command packets for a Bluetooth LE light, scrambles them, and sends them to one
 * GATT characteristic. A packet goes out either at once through writeData or through a
 * LightBluetoothQueue that is drained one item every 150 ms. A connection starts with
 * connectToDevice, and the GATT callback then discovers the service and stores the RX and TX
 * characteristics. It also starts the periodic drain and a 2-second keep-alive, then sends either
 * a first-time setup sequence or the light's saved settings from LightDataBase, using the database
 * slot that getIndex finds. On disconnect both timers stop and the GATT is closed, and a
 * disconnect with a non-success status starts a reconnect.
 */
package au.com.cybeza.holmanlightlabrary.Support.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Each instance drives one light: mGatt, the characteristics and the handlers belong to the
 * instance, while stored settings are read from the shared LightDataBase.
 */
public class LightBluetoothConnection {
    private final String TAG = getClass().getSimpleName();

    /**
     * Set true only after services are found and the startup packets are queued; set back to false
     * on every disconnect.
     */
    public Boolean isConnected;
    public BluetoothDevice deviceToConnect;
    /**
     * Non-null from connectGatt until the disconnect callback. connectToDevice does nothing while
     * it is set, and packets built while it is null carry zero in the device-name bytes.
     */
    public BluetoothGatt mGatt;
    public static final String SERVICE_UUID =  "00001000-0000-1000-8000-00805f9b34fb";
    private static final String UUID_RX =      "00001001-0000-1000-8000-00805f9b34fb";
    private static final String UUID_TX =      "00001002-0000-1000-8000-00805f9b34fb";

    /**
     * Values put into byte 4 (mode) and byte 5 or 6 (parameter) of a plain packet before
     * encryptData scrambles it.
     */
    private final int UNDEFINED_VALUE = 0;
    private final int MODE_COLOR = 2;
    private final int MODE_BALANCE = 3;
    private final int MODE_KELVIN = 4;
    private final int MODE_SATURTION = 5;
    private final int MODE_FLASH = 6;
    private final int MODE_MUSIC = 7;
    private final int MODE_TIME = 9;
    private final int PARAM_ON = 1;
    private final int PARAM_OFF = 2;
    private final int PARAM_EDIT = 4;
    private final int PARAM_SPEED = 5;
    private final int MUSIC_ON = 5;
    private final int MUSIC_OFF = 2;
    private final int BRIGHTNESS_COLOR_OR_KELVIN = 5;
    private final int BRIGHTNESS_FLASH = 6;
    /**
     * Milliseconds between keep-alive packets sent by keepConnection.
     */
    private final int KEEP_CONNECTING_INTERVAL = 2000;//keep connection to the device.
    /**
     * Milliseconds between queue-drain ticks in writingDataPeriodically. At this rate a queue of
     * 30 packets takes about 4.5 s to empty.
     */
    private final int WRITE_INTERVAL = 150;

    OnBlueToothConnectListener connectinglistener;
    private LightBluetoothQueue bluetoothQueue;
    private LightDataBase dataBase;
    private BluetoothGattCharacteristic characteristicRX;
    private BluetoothGattCharacteristic characteristicTX;
    private Context context;
    //Runnables & Handlers
    private Runnable keepConnectionRunnable;
    private Runnable sendDataRunnable;
    /**
     * These handlers use the no-argument Handler constructor, so this object must be built on a
     * thread that has a Looper, and all work posted to them runs on that thread.
     */
    private Handler connectionHandler = new Handler();
    private Handler sendDataHandler = new Handler();
    private Handler mHandler = new Handler();

    public interface OnBlueToothConnectListener {
        void OnBlueToothConnectionFinished();
        void OnBlueToothConnectFailed();
        void OnBlueToothDataDidWrited(BluetoothGattCharacteristic rx);
        void OnBlueToothDataDidRead(BluetoothGattCharacteristic rx);
        void OnBlueToothDataDidDisconnected();
        void OnBlueToothStartWriting();
    }

    public LightBluetoothConnection(Context context) {
        bluetoothQueue = new LightBluetoothQueue();
        isConnected = false;
        this.context = context;
        dataBase = LightDataBase.shareLightDataBase(context);
        // Queued write items reach the light through writeData, which writes to characteristicRX
        // whatever characteristic the item stored.
        bluetoothQueue.setOnQueueListener(new LightBluetoothQueue.OnQueueListener() {
            @Override
            public void OnQueueReadListener() {
            }
            @Override
            public void OnQueueSubscribeListener(BluetoothGattCharacteristic characteristic, boolean enabled) {
            }
            @Override
            public void OnQueueWriteListener(byte[] dataToWrite) {
                writeData(dataToWrite);
            }
        });

    }

    // **************** lightDevice data management ******************** //
    public void sendBrightness(){
        // The light's database slot; the flash switch, type and brightness below are read from
        // that entry.
        int index = getIndex();
        Log.i(TAG, "index: " + String.valueOf(index));

        byte[] bytes = deflautPacket();
        // In flash mode the brightness goes in byte 8 with the flash brightness code. Otherwise it
        // goes in byte 7, and byte 4 is colour mode for type 1 and kelvin mode for any other type.
        if (dataBase.lightDeviceInfos[index].flashSwitch == 1) {
            // flash
            bytes[4] = MODE_FLASH;
            bytes[5] = BRIGHTNESS_FLASH;
            bytes[6] = 0;
            bytes[7] = 0;
            bytes[8] = (byte) dataBase.lightDeviceInfos[index].brightness;
        } else {
            // color changed
            if (dataBase.lightDeviceInfos[index].type == 1) {
                bytes[4] = MODE_COLOR;
            } else {
                bytes[4] = MODE_KELVIN;
            }
            bytes[5] = BRIGHTNESS_COLOR_OR_KELVIN;
            bytes[6] = 0;
            bytes[7] = (byte) dataBase.lightDeviceInfos[index].brightness;
            bytes[8] = 0;
        }
        Log.i(TAG, "sendBrightness: " );
        // Written immediately rather than queued, so this packet can reach the light ahead of
        // packets still waiting in the queue.
        writeData(encryptData(bytes));
    }

    public void sendColor(int color){
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_COLOR;
        bytes[5] = PARAM_EDIT; // color editing
        // Only the low 8 bits of color survive the cast, e.g. 300 becomes 44. Byte 7 still holds
        // the current second from deflautPacket.
        bytes[6] = (byte) (color);
        Log.i(TAG, "sendColor: " );
        writeData(encryptData(bytes));
    }

    /**
     * Same packet as sendColor, but queued so it goes out in order with the other queued commands.
     */
    public void sendColorToQueue(int color){
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_COLOR;
        bytes[5] = PARAM_EDIT; // color editing
        bytes[6] = (byte) (color);
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    public void sendFlashOn(Boolean flash){
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_FLASH; // flash
        if (flash) {
            bytes[5] = PARAM_ON; // flash on
        } else {
            bytes[5] = PARAM_OFF;
        }
        Log.i(TAG, "sendFlashOn: "+ flash);
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    public void sendFlashSpeed(int speed) {
        int index = getIndex();
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_FLASH;
        bytes[5] = PARAM_SPEED;
        bytes[6] = 0;
        // speed is cut to one byte. Byte 6 is cleared so the time value from deflautPacket does
        // not remain there.
        bytes[7] = (byte) speed;
        Log.i(TAG, "sendFlashSpeed: " + String.valueOf(speed));
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    public void sendFlashStyle(int flashIndex) {
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_FLASH;
        bytes[5] = PARAM_EDIT; // flash style
        bytes[6] = (byte) flashIndex;
        Log.i(TAG, "sendFlashStyle: " + String.valueOf(flashIndex));
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    public Boolean queueIsClear(){
        return bluetoothQueue.isClear();
    }

    /**
     * Keep-alive packet: mode byte 0xFF plus the current hour, minute and second, written directly
     * and not queued.
     */
    public void sendKeepConnection(){
        byte[] bytes = deflautPacket();
        writeData(encryptData(bytes));
    }

    public void sendKelvin(int kelvin){
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_KELVIN;
        bytes[5] = PARAM_EDIT;
        // kelvin is cut to its low byte, so values above 255 wrap.
        bytes[6] = (byte) (kelvin);
        Log.i(TAG, "sendKelvin: " );
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    /**
     * Restores a known light in this order: power state, then colour for type 1 or a fixed kelvin
     * value otherwise, then brightness, then flash on and style if flash was on. Brightness is
     * written directly while the others are queued, so its packet can arrive before the queued
     * ones.
     */
    public void sendLastSetting() {
        int index = getIndex();
        LightDeviceInfo lightDeviceInfo = dataBase.lightDeviceInfos[index];

        sendOn();
        if (lightDeviceInfo.type == 1){
            sendColorToQueue(lightDeviceInfo.lastColor);
        } else {
            sendKelvin(192);
        }
        sendBrightness();
        if (lightDeviceInfo.flashSwitch == 1) {
            // flash
            sendFlashOn(true);
            sendFlashStyle(lightDeviceInfo.flashIndex);
        }
    }

    public void sendOn() {
        int index = getIndex();
        byte[] writeData = deflautPacket();
        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[index];
        if (deviceInfo.type == 2) {
            writeData[4] = MODE_KELVIN;
        } else {
            writeData[4] = MODE_COLOR;
        }
        // Zero brightness sends the off parameter; any other value sends on.
        if (deviceInfo.brightness == 0) {
            writeData[5] = PARAM_OFF;
        } else {
            writeData[5] = PARAM_ON;
        }
        writeData[6] = 0;
        writeData[7] = 0;
        Log.i(TAG, "sendOn: ");
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(writeData));
    }

    public void sendTimerOn(Boolean on) {
        int index = getIndex();
        byte[] bytes = deflautPacket();
        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[index];
        bytes[4] = MODE_TIME;
        bytes[5] = PARAM_EDIT;
        // Byte 6 carries the timer on/off flag; bytes 7 to 10 carry the stored on hour, on minute,
        // off hour and off minute, each cast to one byte.
        if (on) {
            bytes[6] = PARAM_ON;
        } else {
            bytes[6] = PARAM_OFF;
        }

        bytes[7] = (byte) deviceInfo.onHour;
        bytes[8] = (byte) deviceInfo.onMin;
        bytes[9] = (byte) deviceInfo.offHour;
        bytes[10] = (byte) deviceInfo.offMin;

        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    public void setToastWithString(String string){
        Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }
    //*********** Bluetooth data management ************//
    public void connectToDevice(final BluetoothDevice device) {
        // Posted to mHandler, so a call made from a GATT callback thread runs on the handler's
        // thread. Because of the null check, a call made while a GATT exists is ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGatt == null) {
                    Log.i(TAG, "connectToDevice : ");
                    deviceToConnect = device;
                    // From API 23 the LE transport is requested explicitly; older versions use the
                    // overload without a transport argument.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        mGatt = device.connectGatt(context, false, gattCallback());
                    } else {
                        mGatt = device.connectGatt(context, false, gattCallback(), BluetoothDevice.TRANSPORT_LE);
                    }
                }
            }
        });
    }

    public void connectToSavedDevice(String address) {
        Log.i(TAG, "connectToSavedDevices: " + address);
        // getRemoteDevice builds a device object from the stored address without scanning.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connectToDevice(adapter.getRemoteDevice(address));
    }

    /**
     * Only asks the stack to disconnect; the timers stop and the GATT is closed later, in the
     * STATE_DISCONNECTED callback.
     */
    public void disConnect() {
        Log.i(TAG, "disConnect: ");
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Compares the device's address with the uuid field of each stored entry and returns true if
     * any entry matches.
     */
    public boolean isRepeatedInDataBase(BluetoothDevice device) {
        int count = dataBase.count();
        Boolean result = false;
        for (int i = 0; i < count; i++) {
            String address = device.getAddress();
            String uuidInList = dataBase.lightDeviceInfos[i].uuid;
            if (address.equals(uuidInList)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The runnable reposts itself every 2000 ms until
     * connectionHandler.removeCallbacksAndMessages(null) runs on disconnect. Each call starts its
     * own chain, so it is called once per connection.
     */
    private void keepConnection() {
        keepConnectionRunnable = new Runnable() {
            @Override
            public void run() {
                sendKeepConnection();
                connectionHandler.postDelayed(this, KEEP_CONNECTING_INTERVAL); //so that we can safely removeCallbacksAndMessages
            }
        };
        connectionHandler.postDelayed(keepConnectionRunnable, KEEP_CONNECTING_INTERVAL);
    }

    /**
     * Mode 5 with on or off in byte 5. Bytes 6 to 9 are cleared, which overwrites the time values.
     */
    public void situationOn(Boolean situation){
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_SATURTION;
        if (situation) {
            bytes[5] = PARAM_ON;
        } else {
            bytes[5] = PARAM_OFF;
        }
        bytes[6] = 0;
        bytes[7] = 0;
        bytes[8] = 0;
        bytes[9] = 0;
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    /**
     * Mode 5 with the edit parameter and 0xFF in byte 7.
     */
    private void allLightOn() {
        byte[] bytes = deflautPacket();
        bytes[4] = MODE_SATURTION;
        bytes[5] = PARAM_EDIT;
        bytes[6] = 0;
        bytes[7] = (byte) 0xff;
        Log.i(TAG, "allLightOn" );
        bluetoothQueue.queueWriteDataToCharacteristic(characteristicRX, encryptData(bytes));
    }

    /**
     * Returns the matching database slot, or dataBase.count() when nothing matches;
     * onServicesDiscovered treats that value as a new light. Without a GATT, this instance is
     * matched by identity against LightBluetooth.HolmanLight.lightBluetoothConnections at the same
     * slot. With a GATT, the device address is compared with each stored uuid.
     */
    public int getIndex() {
        int index = 0;
        if (mGatt == null) {
            index = dataBase.count();
            // A saved light that is not connected is found by its slot.
            for (int i = 0; i < dataBase.count(); i++) {
                if (LightBluetooth.HolmanLight.lightBluetoothConnections[i] == this) {
                    return i;
                }
            }
        } else {
            if (mGatt.getDevice() != null) {
                BluetoothDevice device = mGatt.getDevice();
                for (int i = 0; i < dataBase.count(); i++) {
                    if (dataBase.lightDeviceInfos[i].uuid.equals(device.getAddress())) {
                        return i;
                    }
                }
                index = dataBase.count();
            } else {
                index = dataBase.count();
            }
        }
        return index;
    }

    /**
     * Every 150 ms this sends one queued packet, or calls OnBlueToothStartWriting when the queue
     * is empty. It runs until sendDataHandler.removeCallbacksAndMessages(null) on disconnect.
     */
    public void writingDataPeriodically() {
        sendDataRunnable = new Runnable() {
            @Override
            public void run() {
                // The empty branch never calls processBluetoothQueue, so the queue's
                // bluetoothProcessing flag stays true. After the first item, later items wait for
                // this tick instead of going out at once.
                if (bluetoothQueue.isClear()) {
                    if (connectinglistener != null) {
                        connectinglistener.OnBlueToothStartWriting();
                    }
                } else {
                    bluetoothQueue.processBluetoothQueue();
                }
                sendDataHandler.postDelayed(this, WRITE_INTERVAL);
            }
        };
        sendDataHandler.postDelayed(sendDataRunnable, WRITE_INTERVAL);
    }

    // ********************** TRANSMISSION PROCESS ******************** //

    private void writeData(byte[] data) {
        // Data is dropped without notice until services are discovered and characteristicRX is
        // set, and again after a disconnect.
        if (mGatt != null && characteristicRX != null) {
            // With no-response writes the stack does not wait for the light to acknowledge each
            // packet.
            characteristicRX.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristicRX.setValue(data);
            mGatt.writeCharacteristic(characteristicRX);
        }
    }

    /**
     * Bytes 1 to 10 are each XORed with a random key byte and then offset by a per-position
     * constant modulo 256. Byte 0 carries the key itself and byte 11 holds a scrambled checksum.
     * The caller's array is also changed, because its byte 0 is set to the key.
     */
    public byte[] encryptData(byte[] bytes) {
        byte[] sendingData = new byte[12];
        //first convert random
        int random = (int) (Math.random() * 100 + 1) & 0xff;
        bytes[0] = (byte) random;
        sendingData[0] = (byte) random;

        // Example with key 5: byte 1 is 0xA1 (161), 161 XOR 5 = 164, and adding 16 gives 180 on
        // the wire.
        sendingData[1] = (byte) (((bytes[1] & 0xff) ^ random) & 0xff);
        sendingData[1] = (byte) (((sendingData[1] & 0xff) + 16) & 0xff);

        sendingData[2] = (byte) (((bytes[2] & 0xff) ^ random) & 0xff);
        sendingData[2] = (byte) (((sendingData[2] & 0xff) + 24) & 0xff);

        sendingData[3] = (byte) (((bytes[3] & 0xff) ^ random) & 0xff);
        sendingData[3] = (byte) (((sendingData[3] & 0xff) + 1) & 0xff);

        sendingData[4] = (byte) (((bytes[4] & 0xff) ^ random) & 0xff);
        sendingData[4] = (byte) (((sendingData[4] & 0xff) + 129) & 0xff);

        sendingData[5] = (byte) (((bytes[5] & 0xff) ^ random) & 0xff);
        sendingData[5] = (byte) (((sendingData[5] & 0xff) + 55) & 0xff);

        sendingData[6] = (byte) (((bytes[6] & 0xff) ^ random) & 0xff);
        sendingData[6] = (byte) (((sendingData[6] & 0xff) + 169) & 0xff);

        sendingData[7] = (byte) (((bytes[7] & 0xff) ^ random) & 0xff);
        sendingData[7] = (byte) (((sendingData[7] & 0xff) + 87) & 0xff);

        sendingData[8] = (byte) (((bytes[8] & 0xff) ^ random) & 0xff);
        sendingData[8] = (byte) (((sendingData[8] & 0xff) + 35) & 0xff);

        sendingData[9] = (byte) (((bytes[9] & 0xff) ^ random) & 0xff);
        sendingData[9] = (byte) (((sendingData[9] & 0xff) + 70) & 0xff);

        sendingData[10] = (byte) (((bytes[10] & 0xff) ^ random) & 0xff);
        sendingData[10] = (byte) (((sendingData[10] & 0xff) + 23) & 0xff);

        //last byte is a checksum: sum of the previous plain bytes
        int allValue = 0;
        // Sums plain bytes 0 to 10, including the key now in byte 0; only the low 8 bits are used
        // below. Input byte 11 is never read.
        for (byte i = 0; i <= 10; i++) {
            allValue += bytes[i] & 0xff;
        }
        sendingData[11] = (byte) (((allValue & 0xff) ^ random) & 0xff);
        sendingData[11] = (byte) (((sendingData[11] & 0xff) + 131) & 0xff);
        return sendingData;
    }

    /**
     * Layout: 0 is filled with the key later, 1 is a fixed header, 2 and 3 hold the device-name
     * value, 4 is the mode (0xFF when unset), and 5 to 7 are the current hour, minute and second.
     * Commands overwrite bytes 4 to 10 as needed, and any time bytes they leave alone are sent as
     * they are.
     */
    private byte[] deflautPacket() {
        Calendar calendar = Calendar.getInstance();

        byte[] bytes = new byte[12];
        bytes[0] = 0x00;
        bytes[1] = (byte) 0xA1;
        // The name value is parsed separately for each of the two bytes.
        bytes[2] = (byte) (fourCharacterDeviceNameIntValue() >> 8); //device name high
        bytes[3] = (byte) (fourCharacterDeviceNameIntValue() & 0xFF);//device name low
        bytes[4] = (byte) 0xFF;//effect name
        bytes[5] = (byte) calendar.get(calendar.HOUR_OF_DAY);
        bytes[6] = (byte) calendar.get(calendar.MINUTE);
        bytes[7] = (byte) calendar.get(calendar.SECOND);
        bytes[8] = 0;
        bytes[9] = 0;
        bytes[10] = 0;
        return bytes;
    }

    /**
     * Parses characters 1 to 4 of the device name as hex, e.g. a name "X1A2B" gives 0x1A2B, so
     * byte 2 is 0x1A and byte 3 is 0x2B. A name shorter than five characters makes substring
     * throw, and non-hex characters make parseLong throw. With no GATT or no name the result is 0.
     */
    private int fourCharacterDeviceNameIntValue() {
        int result = 0;
        if (mGatt != null) {
            String deviceName = mGatt.getDevice().getName();
            if (deviceName != null) {
                String intString = deviceName.substring(1,5);
                if (intString != null) {
                    long valueLong = Long.parseLong(intString, 16);
                    result = (int) valueLong;
                }
            }
        }

        return result;
    }

    //*********** Bluetooth GattCallback ********//

    public BluetoothGattCallback gattCallback() {
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i(TAG, "onConnectionStateChange: Status: " + status + " newState: " + newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Service discovery starts only after a successful connect; all further
                        // setup waits for onServicesDiscovered.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(TAG, "STATE_CONNECTED , discoverServices:" + gatt.discoverServices());
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:

                        //Do not attempt to reconnect because we could have deliberately disconnected
                        Log.e(TAG, "STATE_DISCONNECTED : " + gatt.getDevice().getName());
                        isConnected = false;
                        //stop timed jobs
                        connectionHandler.removeCallbacksAndMessages(null);
                        sendDataHandler.removeCallbacksAndMessages(null);
                        // Cleared before connectToDevice below, because connectToDevice only
                        // connects when mGatt is null.
                        mGatt = null;
                        // The device is read before close so the reconnect below can use it.
                        BluetoothDevice device = gatt.getDevice();
                        gatt.close();
                        // A success status is treated as a normal disconnect with no reconnect.
                        // Any other status reports a failure and starts a new connection to the
                        // same device.
                        if (status==BluetoothGatt.GATT_SUCCESS) {
                            if (connectinglistener != null) {
                                connectinglistener.OnBlueToothDataDidDisconnected();
                            }
                        } else {
                            Log.e(TAG, "DEVICE IS NOT READY");
                            if (connectinglistener != null) {
                                connectinglistener.OnBlueToothConnectFailed();
                            }
                            Log.e(TAG, "STATE_RECONNECTING");
                            /** Try to reconnect if the status is not success */
                            connectToDevice(device);
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        Log.i(TAG, "connecting to " + gatt.getDevice().getName());
                        break;
                    default:Log.e(TAG,"STATE_OTHER");
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                List<BluetoothGattService> servicesList = gatt.getServices();
                String string = servicesList.toString();
                Log.i(TAG, "onServicesDiscovered: " + string);
                // Without the expected service the link is dropped and reported as failed; cleanup
                // then happens in the STATE_DISCONNECTED branch.
                BluetoothGattService uartService = gatt.getService(UUID.fromString(SERVICE_UUID));
                if (uartService == null) {
                    gatt.disconnect();
                    if (connectinglistener != null) {
                        connectinglistener.OnBlueToothConnectFailed();
                    }
                } else {
                    characteristicRX = uartService.getCharacteristic(UUID.fromString(UUID_RX));
                    characteristicTX = uartService.getCharacteristic(UUID.fromString(UUID_TX));

                    //start timed jobs
                    writingDataPeriodically();
                    keepConnection();

                    int index = getIndex();
                    // A result equal to count() means the address is not stored yet, so the
                    // first-connection sequence runs instead of restoring settings.
                    if (index == dataBase.count()) {
                        // first addition
                        setTheFirstConnectionLight();
                    } else {
                        // last setting
                        sendLastSetting();
                    }
                    isConnected = true;
                    deviceToConnect = null;
                    if (connectinglistener != null) {
                        connectinglistener.OnBlueToothConnectionFinished();
                    }
                }
            }

            //used for updates
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.i(TAG, "onCharacteristicChanged");
            }

            /** called when the values of the characteristic is first read*/
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i(TAG, "onCharacteristicRead : " + characteristic.toString() + ", status : " + String.valueOf(status));
                if (connectinglistener!= null){
                    connectinglistener.OnBlueToothDataDidRead(characteristic);

                }

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i(TAG, "writed to : " + gatt.getDevice().getName() + " , with value : " + characteristic.getValue());
                if (connectinglistener!= null){
                    connectinglistener.OnBlueToothDataDidWrited(characteristic);
                }
            }

        };
    }

    public void setOnBlueToothConnectingListener(OnBlueToothConnectListener listener){
        connectinglistener = listener;
    }

    /**
     * Queues 30 packets: power, a fixed kelvin value, colour 0, mode 5 on and the 0xFF edit
     * packet. Then come 25 alternating mode 5 packets that start and end with on, 13 on and 12
     * off. At one packet per 150 ms they take about 4.5 s to send.
     */
    public void setTheFirstConnectionLight() {
        sendOn();
        sendKelvin(192);
        sendColorToQueue(0);
        situationOn(true);
        allLightOn();
        for (int i = 0; i < 25; i++) {
            if (i % 2 == 0) {
                situationOn(true);
            } else {
                situationOn(false);
            }
        }
        Log.i(TAG, "run: initFlash");
    }
}
