/*
 * Runs Bluetooth Low Energy scanning, connection and characteristic traffic for a watering
 * controller, and keeps one instance in the static iWater field for reuse. Scan results are
 * filtered by the advertised service UUID (a ScanFilter on API 21+, a byte comparison of the scan
 * record below that) and handed to the scanned listener. connectToDevice opens GATT, and
 * onServicesDiscovered looks up characteristics by UUID in the service at index SERVICE_NORMAL,
 * then queues a pass-code read. Every read and write goes through txQueue, which issues one
 * request at a time and advances from the read and write callbacks. The add...ToQueue methods pack
 * clock, pass code, zone profiles and watering commands from DataBase settings into byte frames; a
 * finished watering or clock write ends the session with disConnect.
 */
package au.com.cybeza.igardener.iWater.Support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Instance fields hold the adapter, scanner, queue and listeners, while connection state and
 * characteristics are static, so every instance and caller sees the same values.
 */
public class BlueTooth {
    //=================CONSTANT=================//
    public final static int REQUEST_ENABLE_BT = 1;

    /**
     * An index into the list returned by BluetoothGatt.getServices(), not a UUID. Every
     * characteristic lookup in onServicesDiscovered reads the service at this position, so the
     * lookups depend on the order of the discovered services.
     */
    public final static int SERVICE_NORMAL = 3;//value is 3
    public final static int SERVICE_DEFU = 2;//value is 2
    /**
     * On API 21+ this becomes the only ScanFilter. Below that the scan callback strips its hyphens
     * and compares it with hex built from the scan record.
     */
    public final static String ADV_UUID = "C521F000-0D70-4D4F-8E43-40D84C50AB38";

    //=================SYSTEM RELATED=================//
    public Activity activity;
    /**
     * Bound to the activity's main looper; pre-21 scan results, the GATT connect and the
     * connect-fail timeout are all posted to it.
     */
    public Handler mHandler;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only by initScanner on API 21+. While it is null, scanLeDevice and stopScan skip the LE
     * scanner.
     */
    private BluetoothLeScanner mLEScanner;
    /**
     * scanCallBack creates just one of these two callbacks, chosen by SDK level, and stopScan must
     * pass back the same object that started the scan.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback;
    public ScanCallback mScanCallback;
    List<ScanFilter> filters;
    ScanSettings settings;


    /**
     * The current GATT client. It is replaced on each connect and closed on a disconnect state.
     * The queue's read and write helpers do nothing while it is null.
     */
    public static BluetoothGatt mGatt;
    private final String TAG = getClass().getSimpleName();
    /**
     * Pending reads and writes in FIFO order; processTxQueue takes from the head.
     */
    private Queue<TxQueueItem> txQueue = new LinkedList<TxQueueItem>();
    /**
     * True while a request is in flight. addToTxQueue starts processing only when it is false.
     */
    private boolean txQueueProcessing = false;


    //=================OTHER=================//
    public static BlueTooth iWater;  //global use object across the activities.
    /**
     * Set in onServicesDiscovered and cleared by disConnect and startScan. While it is non-null, a
     * disconnect state reconnects to it.
     */
    public static BluetoothDevice connectedDevice;
    /**
     * The device of the latest connectToDevice call. It is the retry target when the link drops
     * with a failure status before discovery.
     */
    public static BluetoothDevice deviceToConnect;
    /**
     * Blocks a second connectToDevice while one is running. onServicesDiscovered ignores results
     * when it is false.
     */
    public static Boolean isConnecting;
    /**
     * When true, a successful device-info read ends the session.
     */
    public static Boolean isReadyToDisconnect;

    /**
     * Created by startScan and emptied by disConnect. onServicesDiscovered matches each entry's
     * uuid field against the GATT device address.
     */
    public static ArrayList<iWaterDevice> newFoundDevices;

    //=================CALL BACK==================//
    OnBlueToothConnectListener connectinglistener;
    /**
     * Receives every accepted scan result; with no listener set, results are dropped.
     */
    OnScanningConnectListener scannedlistener;

    //-----------------LIST------------------//
    public List<BluetoothDevice> bluetoothDevicesList;

    //---------characteristic-------------//
    public static BluetoothGattCharacteristic characteristicMac;
    /**
     * These are filled by onServicesDiscovered and stay null until then, or when the service lacks
     * the UUID. The GATT callbacks compare them by reference.
     */
    public static BluetoothGattCharacteristic characteristicDeviceInfo;
    public static BluetoothGattCharacteristic characteristicClock;
    /**
     * One entry per zone, sized from the matched device's totalZone.
     */
    public static BluetoothGattCharacteristic[] characteristicProfiles;
    public static BluetoothGattCharacteristic characteristicWatering;
    public static BluetoothGattCharacteristic characteristicCommand;
    public static BluetoothGattCharacteristic characteristicPassCode;

    /**
     * ###########################################
     * -------------->FUNCTIONS<--------------
     * ###########################################
     */

    public BlueTooth(Activity activity) {

        // Order matters here. activity must be set before initBluetoothAdapter, which may start
        // the enable-Bluetooth activity, and the adapter must exist before initScanner asks it for
        // the LE scanner. scanCallBack may run before mHandler exists because its callbacks only
        // touch mHandler when a result arrives.
        this.activity = activity;
        initBluetoothAdapter();
        dataBaseForBlueTooth = DataBase.shareDataBase(activity);
        // The static Boolean flags start out null. connectToDevice unboxes isConnecting, so they
        // are set here before any connect.
        isConnecting = false;
        isReadyToDisconnect = false;
        scanCallBack();
        initDeviceListAndHandler();
        initScanner();
    }

    //create the shared instance, or refresh the scanner of the existing one
    public static BlueTooth initBlueTooth(Activity activity) {
        Log.i("", "initBlueTooth: " + iWater);
        // The first call creates the instance bound to the given activity. Later calls keep that
        // original activity and only rebuild the scanner, settings and filter.
        if (iWater == null) {
            Log.i("", "initBlueTooth: ");
            iWater = new BlueTooth(activity);
            Log.i("", "initBlueTooth: " + iWater);
        } else {
            iWater.initScanner();
        }
        return iWater;
    }


    //init blue tooth variable
    public void initBluetoothAdapter() {
        // The adapter is fetched once. On a device without Bluetooth it stays null, and
        // checkIsBTEnable then returns false.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        // The return value is discarded; the call is made for its side effect of prompting the
        // user to turn Bluetooth on.
        checkIsBTEnable();
    }

    public void initDeviceListAndHandler() {

        // Work posted here runs on the activity's main thread.
        mHandler = new Handler(activity.getMainLooper());

        bluetoothDevicesList = new ArrayList<BluetoothDevice>();
    }

    private void initScanner() {
        // If the adapter yields no scanner, mLEScanner stays null and scanning is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter != null) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode scans at the highest duty cycle, so devices are found fastest at
            // the cost of power.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Only advertisements carrying ADV_UUID reach mScanCallback.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(
                    ParcelUuid.fromString(ADV_UUID)).build();
            filters = new ArrayList<ScanFilter>();
            filters.add(filter);
        }
    }

    /**
     * CHECK NEW FOUND DEVICE IS A REPEATED DEVICE IN DATA BASE
     */

    public boolean isARepeatedDeviceInDataBase(BluetoothDevice device) {
        boolean isRepeated = false;
        // Each saved entry's uuid field is compared with the Bluetooth address. The loop runs over
        // the whole list instead of stopping at the first match, and an empty list gives false.
        for (int i = 0; i < DataBase.iWaterDevices.size(); i++) {
            if (device.getAddress().equals(DataBase.iWaterDevices.get(i).uuid)) {
                isRepeated = true;
            }
        }
        return isRepeated;
    }

    /**
     * CHECK NEW FOUND DEVICE IS A REPEATED DEVICE IN FOUNDED ARRAY
     */

    public boolean isARepeatedDeviceInNewFoundDevices(BluetoothDevice device) {
        boolean isRepeated = false;
        // Requires newFoundDevices to be non-null, which startScan guarantees.
        for (int i = 0; i < newFoundDevices.size(); i++) {
            if (newFoundDevices.get(i).uuid.equals(device.getAddress())) {
                isRepeated = true;
            }
        }
        return isRepeated;
    }

    //check if the bluetooth was enabled, true for enabled
    public Boolean checkIsBTEnable() {
        // Returns false when there is no adapter.
        if (mBluetoothAdapter == null) {
            return false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled, ask the user to turn it on
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives later in the activity's onActivityResult. The isEnabled
            // value returned just below therefore still shows the state before the user answers.
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        return mBluetoothAdapter.isEnabled();
    }

    public void stopScan() {
        Log.i("calling stopScan: ", "");
        // Each branch stops the scan with the same callback object that scanLeDevice started it
        // with.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            if (mLEScanner != null && mScanCallback != null) {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * START SCAN
     */
    public void startScan() {
        Log.i("calling startScan: ", "");
        // Clearing connectedDevice keeps a later disconnect from reconnecting. The fresh list
        // makes the duplicate checks start empty for this scan.
        connectedDevice = null;
        newFoundDevices = new ArrayList<iWaterDevice>();
        scanLeDevice();
    }

    public void scanLeDevice() {
        // Returns silently when Bluetooth is off; unlike initBluetoothAdapter, this does not
        // prompt.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            if (mLEScanner != null) {
                // Uses the filters and settings built by initScanner.
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        }
    }

    public void scanCallBack() {
        // Only the callback for the running SDK level is built.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("SDK: ", "<21");
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // The record is checked on the main looper, so the listener is also called on
                    // the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // the advertised service uuid sits reversed in bytes 28..13 of the scan record
                            if (scanRecord == null || scanRecord.length <= 28) {
                                return;
                            }
                            // data[0] takes scanRecord[28] and data[15] takes scanRecord[13]. This
                            // turns the record's least-significant-first UUID into the
                            // most-significant-first order written in ADV_UUID.
                            byte[] data = new byte[16];
                            int k = 28;
                            for (int i = 0; i < data.length; i++) {
                                data[i] = scanRecord[k];
                                k--;
                            }
                            // bytesToHex emits uppercase digits and ADV_UUID is uppercase. equals
                            // is case-sensitive, so both must stay uppercase.
                            String scanedServiceUUID = new String(bytesToHex(data));
                            // Removing the four hyphens leaves 32 hex digits, two for each of the
                            // 16 bytes in data.
                            String broadcastedServiceUUID = new String(ADV_UUID.replaceAll("[-]", ""));
                            if (scanedServiceUUID.equals(broadcastedServiceUUID)) {
                                combinedScanCallBack(device, rssi, scanRecord);
                            }
                        }
                    });

                }
            };
        } else {
            Log.i("SDK: ", ">=21");
            mScanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are only logged, never forwarded to the listener.
                    for (ScanResult sr : results) {
                        Log.i("ScanResult - Results", String.valueOf(sr));
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The error code is only logged.
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results with no scan record are dropped. The raw record bytes are passed on,
                    // so the listener gets the same form as on the pre-21 path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && result.getScanRecord() != null) {
                        combinedScanCallBack(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            };
        }
    }

    public void combinedScanCallBack(BluetoothDevice device,
                                     int rssi,
                                     byte[] scanRecord) {
        // Both SDK paths end here. getPassCodeInAdvertisingData can then read the same raw record.
        if (scannedlistener != null) {
            scannedlistener.OnBlueToothScanned(device, rssi, scanRecord);
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF stops
     * negative indexes: (byte)0xAB gives v=171, 171>>>4=10 gives 'A', and 171&0x0F=11 gives 'B'.
     * An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Set in the constructor. It supplies deviceSettings and selectedZone to the frame builders.
     */
    private DataBase dataBaseForBlueTooth;

    /**
     * Runs one GATT read or write at a time, because Android's BluetoothGatt accepts only one
     * pending request. The next item is started only from onCharacteristicWrite or
     * onCharacteristicRead. txQueueProcessing stays true until one of those callbacks finds the
     * queue empty, or a read fails and the queue is cleared.
     */
    private void processTxQueue() {
        if (txQueue.size() <= 0) {
            txQueueProcessing = false;
            return;
        }

        // Set before the request is issued, so a request queued during it is only appended.
        txQueueProcessing = true;

        // remove() takes the head, so requests run in the order they were queued.
        TxQueueItem item = txQueue.remove();
        switch (item.type) {
            case WriteCharacteristic:
                writeDataToCharacteristic(item.characteristic, item.dataToWrite);
                break;
            case ReadCharacteristic:
                readDataFormChatacteristic(item.characteristic);
                break;
            default:
                break;
        }
    }

    private void readDataFormChatacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mGatt == null || characteristic == null) {
            Log.i("readDataFormChatacteristic: ", "Bluetooth not ready");
            return;
        }
        // The read is asynchronous. Its result comes back in onCharacteristicRead, which advances
        // the queue.
        mGatt.readCharacteristic(characteristic);
    }

    // calls the hidden BluetoothGatt.refresh() to clear the cached services
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Any failure to find or invoke the method is logged and reported as false.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("", "An exception occured while refreshing device");
        }
        return false;
    }

    private void writeDataToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] dataToWrite) {
        if (mBluetoothAdapter == null || mGatt == null || characteristic == null) {
            return;
        }
        // The default write type asks for a write with response. onCharacteristicWrite then fires
        // once the device acknowledges, and the queue relies on that to move on.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(dataToWrite);

        if (Build.VERSION.SDK_INT >= 21) {
            // High priority shortens the connection interval, so a run of queued writes finishes
            // sooner.
            mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        mGatt.writeCharacteristic(characteristic);
    }

    public void setOnBlueToothScannedListener(OnScanningConnectListener scannedlistener) {
        this.scannedlistener = scannedlistener;
    }


    @SuppressLint("LongLogTag")
    public void connectToDevice(final BluetoothDevice device) {
        // Ignored while a connection attempt is running.
        if (!isConnecting) {
            // Stops the scan first so scan results stop arriving during the connect.
            stopScan();
            isConnecting = true;
            deviceToConnect = device;
            if (connectinglistener != null) connectinglistener.OnBlueToothConnecting();
            mHandler.post(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // autoConnect is false, so this is a direct connection attempt rather than
                        // a background wait.
                        mGatt = device.connectGatt(activity, false, gattCallback());
                    } else {
                        // On API 23+ the LE transport is forced, which matters for dual-mode
                        // devices.
                        mGatt = device.connectGatt(activity, false, gattCallback(), BluetoothDevice.TRANSPORT_LE);
                    }
                }
            });
            // connectFailRunable fires after 15000 ms unless onServicesDiscovered or disConnect
            // removes it first.
            mHandler.postDelayed(connectFailRunable, 15000);//fail after 15s
        }
    }

    public void connectToSavedDevice(String address) {
        // getRemoteDevice builds a device from the stored address without scanning; a malformed
        // address throws IllegalArgumentException. With no scan result for the address,
        // onServicesDiscovered falls back to the first saved device.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        connectToDevice(device);
    }

    @SuppressLint("LongLogTag")
    public BluetoothGattCallback gattCallback() {
        // Each connection gets a new callback object.
        return new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.i("", "onCharacteristicChanged");
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                Log.i("writed to : ", String.valueOf(characteristic.getUuid()));
                // The next queued request is issued before the listeners run.
                processTxQueue();

                if (connectinglistener != null)
                    connectinglistener.OnBlueToothDataDidWrited(characteristic);

                // A finished watering or clock write counts as the last action. Anything still
                // queued behind it is cut off by disConnect, so these writes must be queued last.
                if (characteristic == characteristicWatering || characteristic == characteristicClock) {
                    connectinglistener.OnBlueToothFinishedAllAction();
                    disConnect();
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i("onCharacteristicRead", characteristic.toString() + ", status : " + String.valueOf(status));

                // On a failed read, every pending request is dropped and the queue is free for
                // the next one.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i("onCharacteristicRead", "READ FAILED");
                    txQueue.clear();
                    txQueueProcessing = false;
                } else {
                    if (connectinglistener != null) {
                        // The listener gets the value before the next request is issued.
                        connectinglistener.OnBlueToothDataDidRead(characteristic);
                    }
                    processTxQueue();
                    // A device-info read requested with readDeviceInfo(true) ends the session.
                    if (characteristic == characteristicDeviceInfo && isReadyToDisconnect) {
                        connectinglistener.OnBlueToothFinishedAllAction();
                        disConnect();
                    }
                }

            }


            @Override
            @SuppressLint("LongLogTag")
            public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
                Log.i("onConnectionStateChange", "Status: " + status + " newState: " + newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Services are discovered only after a successful connect. Otherwise
                        // nothing more happens here, and the 15 s timer reports failure.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            boolean ok = gatt.discoverServices();
                            Log.i("gattCallback", "STATE_CONNECTED , discoverServices:" + ok);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.e("gattCallback", "STATE_DISCONNECTED");

                        // Cleared first so the reconnect calls below are not blocked by the
                        // isConnecting guard.
                        isConnecting = false;

                        if (mGatt != null) {
                            // Closing releases this client; a reconnect creates a new one.
                            mGatt.close();
                        }
                        // connectedDevice is still set only when discovery finished and disConnect
                        // did not clear it, so this is an unrequested drop and triggers a
                        // reconnect.
                        if (connectedDevice != null) {
                            Log.e("gattCallback", "STATE_RECONNECTING");
                            connectToDevice(connectedDevice);
                        } else {
                            // After disConnect with a success status, the listener hears of a
                            // clean disconnect.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                if (connectinglistener != null) {
                                    Log.e("gattCallback", "STATE_DID_DISCONNECTED");
                                    connectinglistener.OnBlueToothDataDidDisconnected();
                                }
                            } else {
                                Log.e("gattCallback", "DEVICE IS NOT READY");
                                // A failure before discovery retries deviceToConnect. disConnect
                                // clears that field, so a drop caused by the timeout does not
                                // retry.
                                if (mGatt != null && BlueTooth.deviceToConnect != null) {
                                    Log.e("gattCallback", "STATE_RECONNECTING");
                                    connectToDevice(BlueTooth.deviceToConnect);
                                } else {
                                    Log.e("gattCallback", "STATE_FAIL");
                                    if (connectinglistener != null) {
                                        connectinglistener.OnBlueToothConnectFailed();
                                    }
                                }

                            }
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        Log.i("connecting to ", gatt.getDevice().getName());
                        break;
                    default:
                        Log.e("gattCallback", "STATE_OTHER");
                }

            }


            @SuppressLint("LongLogTag")
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Results are ignored when no connect attempt is active, for example after
                // disConnect has cleared isConnecting.
                if (!isConnecting) return;

                List<BluetoothGattService> mService = gatt.getServices();
                if (mService != null) {
                    //save the connected device
                    connectedDevice = gatt.getDevice();

                    Log.i("onServicesDiscovered", mService.toString());

                    // UUID.fromString reads each group as a hex number, so the first group F003
                    // becomes 0000F003. get(SERVICE_NORMAL) throws when fewer than four services
                    // are discovered.
                    characteristicMac = mGatt.getServices()
                            .get(SERVICE_NORMAL)
                            .getCharacteristic(UUID.fromString("F003-0000-1000-8000-00805F9B34FB"));

                    characteristicDeviceInfo = mGatt.getServices()
                            .get(SERVICE_NORMAL)
                            .getCharacteristic(UUID.fromString("F004-0000-1000-8000-00805F9B34FB"));
                    characteristicClock = mGatt.getServices()
                            .get(SERVICE_NORMAL)
                            .getCharacteristic(UUID.fromString("F005-0000-1000-8000-00805F9B34FB"));
                    characteristicWatering = mGatt.getServices()
                            .get(SERVICE_NORMAL)
                            .getCharacteristic(UUID.fromString("F006-0000-1000-8000-00805F9B34FB"));
                    characteristicCommand = mGatt.getServices()
                            .get(SERVICE_NORMAL)
                            .getCharacteristic(UUID.fromString("C001-0000-1000-8000-00805F9B34FB"));
                    characteristicPassCode = mGatt.getServices()
                            .get(SERVICE_NORMAL)
                            .getCharacteristic(UUID.fromString("C002-0000-1000-8000-00805F9B34FB"));

                    //get each profile
                    iWaterDevice connectedDevice = null;
                    // The last scanned device whose uuid equals this address wins. With no scan
                    // result for this address, as when reconnecting to a saved address, the first
                    // saved device supplies the zone count.
                    if (newFoundDevices.size() > 0) {
                        for (int i = 0; i < newFoundDevices.size(); i++) {
                            connectedDevice = newFoundDevices.get(i).uuid.equals(gatt.getDevice().getAddress()) ? newFoundDevices.get(i) : connectedDevice;
                        }
                    }
                    if (connectedDevice == null) {
                        // This fallback requires at least one saved device; get(0) on an empty
                        // list throws.
                        connectedDevice = DataBase.iWaterDevices.get(0);
                    }
                    // One profile characteristic per zone. Index 0 maps to "E001-...", index 2 to
                    // "E003-...". addProfileDataToQueue writes no more than these.
                    characteristicProfiles = new BluetoothGattCharacteristic[connectedDevice.totalZone];
                    // The names follow the pattern only up to nine zones; at i=9 the group becomes
                    // E0010.
                    for (int i = 0; i < characteristicProfiles.length; i++) {
                        characteristicProfiles[i] = mGatt.getServices()
                                .get(SERVICE_NORMAL)
                                .getCharacteristic(UUID.fromString("E00" + String.valueOf(i + 1) + "-0000-1000-8000-00805F9B34FB"));
                    }

                    // The connection counts as finished, so the timeout is cancelled.
                    mHandler.removeCallbacks(connectFailRunable);
                    isReadyToDisconnect = false;
                    // Clearing the flag keeps a request left in flight from an earlier connection
                    // from blocking the new queue.
                    txQueueProcessing = false;
                    // The pass-code read is queued ahead of anything the listener queues in
                    // OnBlueToothConnectionFinished.
                    readPassCode();
                    if (connectinglistener != null) {
                        connectinglistener.OnBlueToothConnectionFinished();
                    }
                }
            }

        };

    }

    /**
     * Runs on mHandler 15 s after connectToDevice. disConnect clears deviceToConnect, so the
     * resulting disconnect state does not retry.
     */
    private Runnable connectFailRunable = new Runnable() {
        @SuppressLint("LongLogTag")
        @Override
        public void run() {
            disConnect();
            if (connectinglistener != null) {
                connectinglistener.OnBlueToothConnectFailed();
            }
            // removeCallbacks drops every pending copy of this runnable, including ones posted by
            // retries.
            mHandler.removeCallbacks(connectFailRunable);
        }
    };

    public void disConnect() {
        Log.i(TAG, "CALLING DISCONNECT " + mGatt + " , " + isConnecting + " , " + isReadyToDisconnect);

        // Does nothing when there is no client. disconnect() is asynchronous; the
        // STATE_DISCONNECTED callback closes the client later.
        if (mGatt != null) {
            isConnecting = false;
            mGatt.disconnect();
            mHandler.removeCallbacks(connectFailRunable);
            Log.i(TAG, "CALLING DISCONNECT SUCCESS");

            if (newFoundDevices != null) {
                newFoundDevices.clear();
                newFoundDevices = new ArrayList<iWaterDevice>();
            }

            // Clearing both device fields is what makes the coming disconnect callback skip its
            // reconnect branches.
            if (deviceToConnect != null)
                deviceToConnect = null;

            if (connectedDevice != null)
                connectedDevice = null;
        }
    }

    public void forceDisconnect() {
        if (mGatt != null) {
            disConnect();
            // Closes the client at once instead of waiting for the disconnect callback to do it.
            mGatt.close();
        }
    }

    public void setOnBlueToothConnectingListener(OnBlueToothConnectListener connectinglistener) {
        this.connectinglistener = connectinglistener;
    }

    public void readDeviceInfo(Boolean isReadyToDisconnect) {
        // Sets the shared static flag. It stays set until onServicesDiscovered resets it on the
        // next connection.
        this.isReadyToDisconnect = isReadyToDisconnect;
        queueRequestCharacteristicValue(characteristicDeviceInfo);
    }

    public void readPassCode() {
        queueRequestCharacteristicValue(characteristicPassCode);
    }

    public int getPassCodeInAdvertisingData(byte[] data) {
        int passCode;
        // Reads a big-endian 16-bit value from bytes 44 and 45 of the raw scan record, giving 0 to
        // 65535. Bytes 0x12, 0x34 give 4660, and a record too short gives -1.
        int hByte = 44; // highByte
        int lByte = 45; // lowByte
        if (data == null || data.length <= lByte) {
            Log.i("passCode", "advertising data too short");
            return -1;
        }
        int high = (data[hByte] & 0xFF) << 8;
        int low = data[lByte] & 0xFF;
        passCode = high + low;
        Log.i("passCode", String.valueOf(passCode));
        return passCode;
    }

    /////queue items function//////
    public void addCurrentTimeToQueue() {
        byte[] data = new byte[8];

        Calendar cal = Calendar.getInstance();
        // Frame layout: year high then low byte, month made 1-based (Calendar.MONTH 0 for January
        // sends 1), day, weekday, hour, minute, second. For the weekday, Monday (2) gives
        // (2+5)%7=0 and Sunday (1) gives 6.
        data[0] = (byte) ((cal.get(Calendar.YEAR) & 0xFF00) >> 8);
        data[1] = (byte) (cal.get(Calendar.YEAR) & 0xFF);
        data[2] = (byte) (cal.get(Calendar.MONTH) + 1);
        data[3] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7; this sends Monday=0 through
        // Sunday=6, as the clock read-back and the profile day mask count.
        data[4] = (byte) ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        data[5] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        data[6] = (byte) (cal.get(Calendar.MINUTE));
        data[7] = (byte) (cal.get(Calendar.SECOND));
        Log.i("add date To Waiting List: ", String.valueOf(cal.get(Calendar.YEAR)) + " " + String.valueOf(cal.get(Calendar.MONTH)) + " " + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + " " + String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
        Log.i("add Current Time To Waiting List: ", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + " " + String.valueOf(cal.get(Calendar.MINUTE)) + " " + String.valueOf(cal.get(Calendar.SECOND)));
        queueWriteDataToCharacteristic(characteristicClock, data);
    }


    public void addPassCodeToQueue(int passCode) {
        byte[] data = new byte[2];
        // High byte first, the same order getPassCodeInAdvertisingData reads. 4660 is sent as 12
        // 34, and bits above 16 are lost.
        data[0] = (byte) ((passCode >> 8) & 0xFF);
        data[1] = (byte) (passCode & 0xFF);
        Log.i("add passCode To Waiting List: ", bytesToHex(data));
        queueWriteDataToCharacteristic(characteristicPassCode, data);
    }

    /**
     * Builds one 20-byte frame per zone and writes it to the profile characteristic with the same
     * index. Bytes 18-19 are always 0. The zone count comes from the first saved device, and
     * deviceSettings must hold at least that many entries; zones past the profile characteristics
     * of the connected device are not written.
     */
    public void addProfileDataToQueue() {
        iWaterDevice connectedDevice = DataBase.iWaterDevices.get(0);
        for (int i = 0; i < connectedDevice.totalZone && i < characteristicProfiles.length; i++) {
            byte[] data = new byte[20];
            // Settings are reloaded on each pass, so each frame reflects the store at the moment
            // it is built.
            dataBaseForBlueTooth.loadSettingData();
            Log.i(TAG, "addProfileDataToQueue: zone" + String.valueOf(i));
            Log.i(TAG, "addProfileDataToQueue: array" + dataBaseForBlueTooth.deviceSettings);
            DeviceSetting settingZone = dataBaseForBlueTooth.deviceSettings[i];
            //week related data
            data[0] = (byte) (settingZone.mode);
            data[1] = 0;
            data[2] = 0;

            // In 7-day and cycle modes, the day flags fill byte 1 with mon in bit 0 up to sun in
            // bit 6. mon, wed and sun set give 0x01|0x04|0x40 = 0x45. Interval mode puts the day
            // count there instead, and other modes leave it 0.
            switch (settingZone.mode) {
                case DeviceSetting.DEVICE_SETTING_MODE_7_DAYS:
                    data[1] |= (byte) ((settingZone.mon) & 0xFF);
                    data[1] |= (byte) ((settingZone.tue << 1) & 0xFF);
                    data[1] |= (byte) ((settingZone.wed << 2) & 0xFF);
                    data[1] |= (byte) ((settingZone.thu << 3) & 0xFF);
                    data[1] |= (byte) ((settingZone.fri << 4) & 0xFF);
                    data[1] |= (byte) ((settingZone.sat << 5) & 0xFF);
                    data[1] |= (byte) ((settingZone.sun << 6) & 0xFF);
                    break;
                case DeviceSetting.DEVICE_SETTING_MODE_INTERVAL://day mode
                    data[1] = (byte) settingZone.intervalDay;
                    break;
                case DeviceSetting.DEVICE_SETTING_MODE_CYCLE:
                    data[1] |= (byte) ((settingZone.mon) & 0xFF);
                    data[1] |= (byte) ((settingZone.tue << 1) & 0xFF);
                    data[1] |= (byte) ((settingZone.wed << 2) & 0xFF);
                    data[1] |= (byte) ((settingZone.thu << 3) & 0xFF);
                    data[1] |= (byte) ((settingZone.fri << 4) & 0xFF);
                    data[1] |= (byte) ((settingZone.sat << 5) & 0xFF);
                    data[1] |= (byte) ((settingZone.sun << 6) & 0xFF);
                    break;
                default:
                    break;

            }
            // In the non-cycle layout, byte 2 bits 0-2 enable the three starts and bit 3 is the
            // rain switch. Each start slot is hour, minute, then its duration in minutes,
            // big-endian; 1 h 30 min gives 90, sent as 00 5A.
            if (settingZone.mode != DeviceSetting.DEVICE_SETTING_MODE_CYCLE) {//not cycle mode
                data[2] |= (byte) (settingZone.startSwitches[0] & 0xFF);
                data[2] |= (byte) ((settingZone.startSwitches[1] << 1) & 0xFF);
                data[2] |= (byte) ((settingZone.startSwitches[2] << 2) & 0xFF);
                data[2] |= (byte) ((settingZone.rainSwitch << 3) & 0xFF);

                /**
                 * START 1
                 */
                data[3] = (byte) (settingZone.startHours[0]);
                data[4] = (byte) (settingZone.startMins[0]);
                int duration1 = settingZone.runTimeHours[0] * 60 + settingZone.runTimeMins[0];
                data[5] = (byte) ((duration1 >> 8) & 0xFF);
                data[6] = (byte) (duration1 & 0xFF);
                /**
                 * START 2
                 */
                data[7] = (byte) (settingZone.startHours[1]);
                data[8] = (byte) (settingZone.startMins[1]);
                int duration2 = settingZone.runTimeHours[1] * 60 + settingZone.runTimeMins[1];
                data[9] = (byte) ((duration2 >> 8) & 0xFF);
                data[10] = (byte) (duration2 & 0xFF);

                /**
                 * START 3
                 */
                data[11] = (byte) (settingZone.startHours[2]);
                data[12] = (byte) (settingZone.startMins[2]);
                int duration3 = settingZone.runTimeHours[2] * 60 + settingZone.runTimeMins[2];
                data[13] = (byte) ((duration3 >> 8) & 0xFF);
                data[14] = (byte) (duration3 & 0xFF);

                // Shift binds tighter than &, so this is (minutes >> 8) & 0xFF. The manual run
                // time goes into bytes 15-16 as total minutes.
                data[15] = (byte) ((settingZone.manualHour * 60 + settingZone.manualMin) >> 8 & 0xFF);
                data[16] = (byte) ((settingZone.manualHour * 60 + settingZone.manualMin) & 0xFF);


                // The rain day count is sent only when the switch is exactly 1; any other value
                // sends 0.
                if (settingZone.rainSwitch == 1) {
                    data[17] = (byte) settingZone.rainDay;
                } else {
                    data[17] = 0;
                }
            } else {//cycle mode
                // In the cycle layout, the masks keep the cycle switch in bit 0 and the rain
                // switch in bit 3, so larger values cannot spill into other bits. Run and delay
                // times are sent as 24-bit big-endian seconds: 1 h 2 min 3 s gives 3723 =
                // 0x000E8B, sent as 00 0E 8B.
                data[2] |= (byte) ((settingZone.cycleSwitch) & 0x01);
                data[2] |= (byte) ((settingZone.rainSwitch << 3) & 0x08);

                data[3] = (byte) (settingZone.cycleStartHour);
                data[4] = (byte) (settingZone.cycleStartMin);
                data[5] = (byte) (settingZone.cycleStopHour);
                data[6] = (byte) (settingZone.cycleStopMin);

                int duration = settingZone.cycleRunTimeHour * 3600 + settingZone.cycleRunTimeMin * 60 + settingZone.cycleRunTimeSec;
                data[7] = (byte) (duration >> 16 & 0xFF);
                data[8] = (byte) (duration >> 8 & 0xFF);
                data[9] = (byte) (duration & 0xFF);

                duration = settingZone.cycleDelayTimeHour * 3600 + settingZone.cycleDelayTimeMin * 60 + settingZone.cycleDelayTimeSec;
                data[10] = (byte) (duration >> 16 & 0xFF);
                data[11] = (byte) (duration >> 8 & 0xFF);
                data[12] = (byte) (duration & 0xFF);

                // Bytes 13-14 carry nothing in cycle mode.
                data[13] = 0;
                data[14] = 0;


                data[15] = (byte) ((settingZone.manualHour * 60 + settingZone.manualMin) >> 8 & 0xFF);
                data[16] = (byte) ((settingZone.manualHour * 60 + settingZone.manualMin) & 0xFF);

                if (settingZone.rainSwitch == 1) {
                    data[17] = (byte) settingZone.rainDay;
                } else {
                    data[17] = 0;
                }
            }

            Log.i("add profile To Waiting List: ", bytesToHex(data));
            // Each frame goes to the characteristic with the same zone index.
            queueWriteDataToCharacteristic(this.characteristicProfiles[i], data);
        }
    }


    public void addWateringToQueue(Boolean isManual) {
        byte[] data = new byte[10];
        // selectedZone is 1-based while both the array index and the zone byte are 0-based.
        // selectedZone 2 reads deviceSettings[1] and sends 1, so selectedZone must be from 1 to
        // deviceSettings.length.
        int zone = dataBaseForBlueTooth.selectedZone - 1;
        int cycleSwitch = dataBaseForBlueTooth.deviceSettings[zone].cycleSwitch;
        if (isManual) {
            int manualHour = dataBaseForBlueTooth.deviceSettings[zone].manualHour;
            int manualMin = dataBaseForBlueTooth.deviceSettings[zone].manualMin;
            int cycleRunHour = dataBaseForBlueTooth.deviceSettings[zone].cycleRunTimeHour;
            int cycleRunMin = dataBaseForBlueTooth.deviceSettings[zone].cycleRunTimeMin;
            int cycleRunSec = dataBaseForBlueTooth.deviceSettings[zone].cycleRunTimeSec;
            int cycleDelayHour = dataBaseForBlueTooth.deviceSettings[zone].cycleDelayTimeHour;
            int cycleDelayMin = dataBaseForBlueTooth.deviceSettings[zone].cycleDelayTimeMin;
            int cycleDelaySec = dataBaseForBlueTooth.deviceSettings[zone].cycleDelayTimeSec;
            int cycleRunTimeSec = cycleRunHour * 3600 + cycleRunMin * 60 + cycleRunSec;
            int cycleDelayTimeSec = cycleDelayHour * 3600 + cycleDelayMin * 60 + cycleDelaySec;

            // Bit 0 marks manual watering and bit 1 carries the cycle switch; manual with
            // cycleSwitch 1 gives 0x03.
            data[0] = 1;//manual  watering
            data[0] |= (byte) ((cycleSwitch << 1) & 0xFF);//manual cycle switch

            data[1] = (byte) (zone & 0xFF);

            // Hour and minute go in separate bytes here, unlike the profile frame, which sends
            // total minutes.
            data[2] = (byte) manualHour;
            data[3] = (byte) manualMin;
            data[4] = (byte) ((cycleRunTimeSec >> 16) & 0xFF);
            data[5] = (byte) ((cycleRunTimeSec >> 8) & 0xFF);
            data[6] = (byte) (cycleRunTimeSec & 0xFF);
            data[7] = (byte) ((cycleDelayTimeSec >> 16) & 0xFF);
            data[8] = (byte) ((cycleDelayTimeSec >> 8) & 0xFF);
            data[9] = (byte) (cycleDelayTimeSec & 0xFF);
        } else {
            // For at-time watering, only the mode byte and the zone carry data; all other bytes
            // are 0.
            data[0] = 0;// at_time  watering
            data[0] |= (byte) ((cycleSwitch << 1) & 0xFF);//at_time cycle switch

            data[1] = (byte) (zone & 0xFF);

            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            data[5] = 0;
            data[6] = 0;
            data[7] = 0;
            data[8] = 0;
            data[9] = 0;
        }
        Log.i("add watering To Waiting List: ", bytesToHex(data));
        // A finished watering write ends the session in onCharacteristicWrite.
        queueWriteDataToCharacteristic(characteristicWatering, data);
    }

    /////readCharacteristic and write Characteristic should be only excuted by txQueue ---------- START /////
    private void addToTxQueue(TxQueueItem item) {
        // Processing starts only when the queue is idle; otherwise the read and write callbacks
        // reach this item in turn.
        txQueue.add(item);

        if (!txQueueProcessing)
            processTxQueue();
    }

    public void queueRequestCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        TxQueueItem item = new TxQueueItem();
        item.characteristic = characteristic;
        item.type = TxQueueItemType.ReadCharacteristic;

        addToTxQueue(item);
    }

    public void queueWriteDataToCharacteristic(BluetoothGattCharacteristic characteristic,
                                               byte[] dataToWrite) {
        TxQueueItem item = new TxQueueItem();
        item.characteristic = characteristic;
        item.dataToWrite = dataToWrite;
        item.type = TxQueueItemType.WriteCharacteristic;

        addToTxQueue(item);
    }

    private enum TxQueueItemType {
        SubscribeCharacteristic,
        ReadCharacteristic,
        WriteCharacteristic
    }

    private class TxQueueItem {
        public TxQueueItemType type;
        BluetoothGattCharacteristic characteristic;
        boolean enabled;
        byte[] dataToWrite;
    }

    /////readCharacteristic and write Characteristic should be only excuted by txQueue ---------- END /////

    /******communication part*********/
    public interface OnScanningConnectListener {
        /**
         * Receives the raw scan record bytes on both SDK paths.
         */
        void OnBlueToothScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    /**
     * Call order: Connecting at connect, ConnectionFinished after discovery, DataDidRead or
     * DataDidWrited for each finished request, and FinishedAllAction just before an automatic
     * disconnect. DataDidDisconnected follows a clean disconnect, and ConnectFailed follows a
     * timeout or a failed connect with nothing to retry.
     */
    public interface OnBlueToothConnectListener {
        void OnBlueToothConnecting();

        void OnBlueToothConnectionFinished();

        void OnBlueToothConnectFailed();

        void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic);

        void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic);

        void OnBlueToothDataDidDisconnected();

        void OnBlueToothFinishedAllAction();
    }


    public void setToastWithString(String stringToSet) {
        // Shown against the stored activity for the long duration.
        Toast.makeText(activity, stringToSet, Toast.LENGTH_LONG).show();
    }
}
