/*
 * Runs Bluetooth LE scanning for lights that advertise the connection class's service UUID, and
 * owns four connection slots shared through one process-wide instance. startScan begins a scan
 * with a ten-second timeout. Each result reaches combinedScanCallBack, which ignores addresses
 * already in the light database; for a new address it stops the scan, records the address and
 * connects the slot at the database's current count. Each slot's events are passed on to one outer
 * listener, tagged with the slot index where the event has one. Slot positions follow database
 * positions, which is why refreshBluetoothConnectionIndex shifts slots after a removal.
 */
package au.com.cybeza.holmanlightlabrary.Support.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LightBluetooth {

    /**
     * Set by the first sharedInstance call and reused after that.
     */
    public  static LightBluetooth HolmanLight;

    private final String TAG = this.getClass().getSimpleName();
    public BluetoothAdapter mBluetoothAdapter;
    public static final int REQUEST_ENABLE_BT = 1;
    private Activity activity;
    private LightDataBase dataBase;

    /**
     * Slot i serves the light at database position i; the constructor fills every slot with a new
     * connection.
     */
    public LightBluetoothConnection [] lightBluetoothConnections= {null,null,null,null};
    /**
     * Runs on the main looper and carries the scan timeout and, below API 21, the scan results;
     * clearing it cancels both.
     */
    private Handler mHandler;

    private BluetoothLeScanner mLEScanner;
    ScanSettings settings;
    List<ScanFilter> filters;
    public BluetoothAdapter.LeScanCallback mLeScanCallback;
    // Device scan callback.
    public ScanCallback mScanCallback;
    public interface OnBlueToothConnectListener {
        void OnBlueToothConnectionFinished(int connectionIndex);
        void OnBlueToothConnectFailed(int connectionIndex);
        void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic);
        void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic);
        void OnBlueToothDataDidDisconnected(int connectionIndex);
        void OnBlueToothStartWriting(int connectionIndex);
    }
    OnBlueToothConnectListener connectinglistener;

    public interface OnBlueToothScannedListener {
        void OnScanFailed();
    }

    OnBlueToothScannedListener scannedlistener;



    /**
     * The activity is stored first because initBluetoothAdapter may start the enable-Bluetooth
     * prompt from it; the callbacks are built before the handler, which they only read when a
     * result arrives.
     */
    public LightBluetooth(Activity activity) {
        this.activity = activity;
        initBluetoothAdapter();
        dataBase = LightDataBase.shareLightDataBase(activity);
        scanCallBack();
        initHandler();
        initScanner();



        for(int i=0;i<lightBluetoothConnections.length;i++){
            initialBluetoothConnection(i);
        }
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first: 0xA5 masks to 165, 165 >>> 4
     * is 10, giving 'A', and 165 & 0x0F is 5, giving '5'. The 0xFF mask keeps negative bytes from
     * producing a negative index, and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void initScanner() {
        // Below API 21 the legacy callback path is used instead, and with no adapter mLEScanner
        // stays null, so scanLeDevice starts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter!=null) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            ScanFilter.Builder scanBuilder = new ScanFilter.Builder();
            // Only advertisements that carry the light service UUID pass this filter, and the scan
            // runs in low-latency mode.
            scanBuilder.setServiceUuid(ParcelUuid.fromString(LightBluetoothConnection.SERVICE_UUID));

            ScanFilter scan = scanBuilder.build();
            filters = new ArrayList<ScanFilter>();
            filters.add(scan);
        }
    }
    /**
     * The listener captures index, so events from this slot keep reporting it. Calling this again
     * replaces the slot with a fresh connection, or with the given one, which then reports index.
     */
    private void initialBluetoothConnection(final int index){
        initialBluetoothConnection(index, new LightBluetoothConnection(activity));
    }

    /**
     * Overwrites the slot and replaces the connection's listener with one that forwards to
     * connectinglistener; read and write events carry only the characteristic, not the slot index.
     */
    private void initialBluetoothConnection(final int index, LightBluetoothConnection connection){
        lightBluetoothConnections[index] = connection;
        lightBluetoothConnections[index].setOnBlueToothConnectingListener(new LightBluetoothConnection.OnBlueToothConnectListener() {
            @Override
            public void OnBlueToothConnectFailed() {
                // Events that arrive while no outer listener is set are dropped.
                if(connectinglistener!=null) {
                    connectinglistener.OnBlueToothConnectFailed(index);
                }
            }
            @Override
            public void OnBlueToothConnectionFinished() {
                if(connectinglistener!=null) {
                    connectinglistener.OnBlueToothConnectionFinished(index);
                }
            }
            @Override
            public void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic) {
                if(connectinglistener!=null) {
                    connectinglistener.OnBlueToothDataDidRead(characteristic);
                }
            }
            @Override
            public void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic) {
                if(connectinglistener!=null) {
                    connectinglistener.OnBlueToothDataDidWrited(characteristic);
                }
            }

            @Override
            public void OnBlueToothDataDidDisconnected() {
                if(connectinglistener!=null) {
                    connectinglistener.OnBlueToothDataDidDisconnected(index);
                }
            }

            @Override
            public void OnBlueToothStartWriting() {
                if(connectinglistener!=null) {
                    connectinglistener.OnBlueToothStartWriting(index);
                }
            }
        });
    }
    /**
     * Later calls ignore the activity argument and keep the first one, but they rerun initScanner,
     * so the scanner, settings and filters are fetched again from the current adapter.
     */
    public static LightBluetooth sharedInstance(Activity activity){
        if(HolmanLight ==null){
            HolmanLight = new LightBluetooth(activity);
        }
        else{
            HolmanLight.initScanner();
        }
        return HolmanLight;
    }




    public void combinedScanCallBack(BluetoothDevice deviceToConnect, int rssi, byte[] scanRecord){
        Log.i(TAG,"combinedScanCallBack: " +deviceToConnect);

        // Scanned device addresses are compared with each stored light's uuid field; a match means
        // the light is already known, and the result is ignored.
        if(dataBase.count()!=0) {

            for (int i = 0; i < dataBase.count(); i++) {
                if (deviceToConnect.getAddress().equals(dataBase.lightDeviceInfos[i].uuid)) {
                    Log.i(TAG,"combinedScanCallBack: equal");
                    return;
                }
            }
            Log.i(TAG,"combinedScanCallBack: scanned new device");

            // The new device goes to the slot at the current count, e.g. slot 2 when two lights
            // are stored; if that slot already holds a device, the result is ignored and the scan
            // keeps running.
            if (lightBluetoothConnections[dataBase.count()].deviceToConnect == null) {


                // Clearing the handler cancels the pending ten-second timeout, so OnScanFailed is
                // not reported after a device was found.
                mHandler.removeCallbacksAndMessages(null);


                lightBluetoothConnections[dataBase.count()].deviceToConnect = deviceToConnect;
                stopScan();

                dataBase.addNewLightTempDataWithUUID(deviceToConnect.getAddress());


                lightBluetoothConnections[dataBase.count()].connectToDevice(deviceToConnect);
                return;
            }

        }else{
            Log.i(TAG,"combinedScanCallBack: 0");
            // With an empty database there is nothing to match, so the first device found takes
            // slot 0 if that slot is free.
            if (lightBluetoothConnections[dataBase.count()].deviceToConnect == null) {

                mHandler.removeCallbacksAndMessages(null);

                lightBluetoothConnections[dataBase.count()].deviceToConnect = deviceToConnect;
                stopScan();
                dataBase.addNewLightTempDataWithUUID(deviceToConnect.getAddress());

                lightBluetoothConnections[dataBase.count()].connectToDevice(deviceToConnect);
            }
        }
    }

    public void initBluetoothAdapter() {
        // Reuses an adapter found earlier; on a device with no adapter the field stays null, and
        // scanning is skipped later.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // A disabled adapter brings up the system prompt; the answer returns to the activity's
            // onActivityResult with REQUEST_ENABLE_BT, and this method does not wait for it.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public void initHandler() {
        mHandler = new Handler(activity.getMainLooper());
    }

    /**
     * Shifts slots after editingIndex down by one, then rebuilds the last slot. For example, with
     * count() 3 and editingIndex 0, slot 1 moves to 0, slot 2 moves to 1, and slot 2 gets a new
     * connection. A moved connection reports its new slot.
     */
    public void refreshBluetoothConnectionIndex(){
        for(int i = dataBase.editingIndex;i<dataBase.count()-1;i++){
            initialBluetoothConnection(i, lightBluetoothConnections[i+1]);
        }

        initialBluetoothConnection(dataBase.count() -1);



    }
    public  void scanCallBack(){
        // Only the callback for the running API level is built, and scanLeDevice and stopScan pick
        // the same branch, so the other field stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG,"SDK: <21");

            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Legacy results are posted to the main-looper handler before they are
                    // processed.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            combinedScanCallBack(device,rssi,scanRecord);
                        }
                    });
                }
            };
        }
        else{
            Log.i(TAG,"SDK: >=21");
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and later, results are handled directly on the thread that
                        // delivers them, without the handler.
                        combinedScanCallBack(result.getDevice(),result.getRssi(),result.getScanRecord().getBytes());
                    }
                }
                @Override
                public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                    // Batched results are only logged and never lead to a connection.
                    for (android.bluetooth.le.ScanResult sr : results) {
                        Log.i("ScanResult - Results", sr.toString());
                    }
                }
                @Override
                public void onScanFailed(int errorCode) {
                    // A scan failure is only logged; the scanned listener hears of it only when
                    // the ten-second timeout runs.
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }
    }

    public void scanLeDevice() {
        Log.i(TAG, "scanLeDevice: " + mBluetoothAdapter);
        // When the adapter is missing or off, nothing starts, yet the timeout set by startScan
        // still fires and reports OnScanFailed.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mLeScanCallback != null) {
                    UUID[] uuid = {UUID.fromString(LightBluetoothConnection.SERVICE_UUID)};
                    mBluetoothAdapter.startLeScan(uuid, mLeScanCallback);
                }
            } else {
                Log.i(TAG, "scanLeDevice: > 21 ," + mLEScanner);
                if (mLEScanner != null) {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
            }
        }

    }

    public void setOnBlueToothConnectingListener(OnBlueToothConnectListener listener) {
        connectinglistener = listener;
    }
    public void setOnBlueToothScannedListener(OnBlueToothScannedListener listener) {
        scannedlistener = listener;
    }


    public void startScan() {
       // Stops first so a repeated call does not start the same callback twice, and drops the
       // earlier call's timeout so that it cannot end this scan early.
       stopScan();
       mHandler.removeCallbacksAndMessages(null);


        Log.i(TAG,"calling startScan");
        scanLeDevice();



        // Ten seconds without a new device stops the scan and reports OnScanFailed;
        // combinedScanCallBack or a later startScan cancels this before it runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                stopScan();

                if(scannedlistener!=null){
                    scannedlistener.OnScanFailed();
                }
            }
        }, 10000);
    }
    public void stopScan() {
        Log.i(TAG,"calling stopScan");

        // Stops whichever scan the API level uses, and does nothing when the matching scanner or
        // callback was never created.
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


}
