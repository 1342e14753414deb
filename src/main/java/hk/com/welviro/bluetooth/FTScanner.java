/*
 * Scans for Bluetooth LE devices that advertise one given service UUID and passes each match to an
 * OnScanningListener while a scan is started. The constructor gets the adapter, listens for
 * Bluetooth state changes and builds the one callback that fits the running SDK level. start or
 * startWithTimeout set isStarted and begin the scan, and stop clears it and ends the scan. On
 * Android 5.0 (API 21) and later the system filters by service UUID, while older versions scan
 * unfiltered and match the UUID in the raw record. Results from both paths meet in
 * combinedScanCallBack, which drops any that arrive once isStarted is false.
 */
package hk.com.welviro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import hk.com.welviro.welviro.FTConverter;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;

import java.util.ArrayList;
import java.util.List;

public class FTScanner {


    // Scanner required variables
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Service UUID in the standard dashed form; it builds the system scan filter and, below API
     * 21, is compared with bytes of each scan record.
     */
    private String uuid;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothAdapter adapter;
    OnScanningListener scanninglistener;
    private FTTimer timer;           // auto stop, support progress bar
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && adapter.getState() != BluetoothAdapter.STATE_TURNING_OFF
                    && adapter.getState() == BluetoothAdapter.STATE_OFF) {
            }
        }
    };
    private Context context;
    private Handler mHandler;
    /**
     * True between a successful start and the next stop; it gates result delivery and the restart
     * when Bluetooth comes back on.
     */
    private Boolean isStarted;


    public void setScanningListener (OnScanningListener listener) {
        this.scanninglistener = listener;
    }
    /**
     * onScaningPercent and onScanFinished are called from the timer thread that startWithTimeout
     * creates, not from the main thread.
     */
    public interface OnScanningListener {
        void onScanFinished();
        void onScaningPercent(int percent);
        void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
    }


    public FTScanner(Context c, String UUID) {
        this.context = c;
        this.uuid = UUID;
        this.isStarted = false;
        // Handler on the main looper; the pre-API 21 callback posts its work here, so on that path
        // the listener runs on the main thread.
        this.mHandler = new Handler(c.getMainLooper());

        // set Bluetooth Adapter
        setAdapter(c);

        // 1. create ScanCallBack
        scanCallBack();

    }

    // MARK: -  forward a device found by either SDK callback while scanning is started
    private void combinedScanCallBack(final BluetoothDevice btDevice, final int rssi, final byte[] data)
    {
        // Results already queued can arrive after stop, for example a Runnable posted to mHandler
        // just before it; this check drops them.
        if (this.isStarted == true) {
            if (this.scanninglistener != null) {
                scanninglistener.onDeviceScanned(btDevice, rssi, data);
            }
        }
    }


    private void scan(){
        if(adapter == null){
            return;
        }
        if(adapter.isEnabled() == false){
            return;
        }

        // Make sure we call stopScan in future
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mLeScanCallback != null) {
                // No filter is passed here, so every nearby advertiser is reported and the UUID
                // check is done in the callback.
                adapter.startLeScan(mLeScanCallback);
                new FTLog().p(context, " SDK < 21");
            }

        } else {
            // The scanner is fetched again on every scan because stopScan sets it to null.
            mLEScanner = adapter.getBluetoothLeScanner();
            if( mLEScanner == null  || mScanCallback == null){
                return;
            }

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            // ParcelUuid.fromString throws IllegalArgumentException when uuid is not a valid UUID
            // string, so a bad value fails here at scan start and not in the constructor.
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(this.uuid))
                    .build();

            // only report devices advertising the service uuid
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);

            mLEScanner.startScan(filters, settings, mScanCallback);
            new FTLog().p(context, " SDK > 21 ");
        }
    }
    private void scanCallBack(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // service uuid bytes of the scan record, in reverse order
                            if (scanRecord == null || scanRecord.length <= 28) {
                                return;
                            }
                            // Indices 28 down to 13 are copied, so scan[0] is record byte 28 and
                            // scan[15] is byte 13; a match needs the 128-bit UUID at exactly those
                            // bytes, and records shorter than 29 bytes were skipped above.
                            byte []scan = new byte[16];
                            for (int i = 0, x = 28; i < scan.length; i++, x--) {
                                scan[i] = scanRecord[x];
                            }
                            // The hex has 32 characters; the dashed uuid has 36, and removing its
                            // four dashes leaves the 32 to compare.
                            String scanServiceUUid = new String(FTConverter.bytesToHex(scan));
                            // Hex from bytesToHex is uppercase, so the uuid is compared ignoring
                            // case: it matches however it was given.
                            String serviceUUid = new String (uuid.replaceAll("[-]", ""));
                            if (scanRecord != null)
                            {
                                new FTLog().p(context, FTConverter.bytesToHex(scanRecord));
                            }
                            // Devices that report no name are never forwarded on this path, even
                            // when the UUID matches.
                            if (device.getName() != null) {
                               new FTLog().p(context, "scanned service uuid: " + FTConverter.bytesToHex(scan) + " , request Service UUID " + serviceUUid  + " , Name : " + device.getName());
                                if (scanServiceUUid.equalsIgnoreCase(serviceUUid)) {
                                    combinedScanCallBack(device, rssi, scanRecord);
                                }
                            }
                        }
                    });
                }
            };
        }
        else
        {
            // Each result here has already passed the service UUID filter, so it is forwarded
            // without checking the record bytes.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult scanResult)
                {
                    if (scanResult.getScanRecord().getBytes()!= null)
                    {
                        new FTLog().p(context, FTConverter.bytesToHex(scanResult.getScanRecord().getBytes()));
                    }
                    new FTLog().p(context, scanResult.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        combinedScanCallBack(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Results delivered in a batch are only logged and are not passed to
                    // combinedScanCallBack.
                    for (ScanResult sr : results) {
                        new FTLog().p(context, "ScanResult - Results" + sr);
                    }
                }

                @Override
                public void onScanFailed(int iError) {
                    new FTLog().e("Error Code: " + iError);
                }
            };

        }
    }

    // get the adapter and restart scanning when Bluetooth is enabled again
    private void setAdapter(Context c)
    {
        // scan, stopScan and start all return early when the adapter obtained here is null.
        FTBluetoothAdapter mBluetoothAdapter = new FTBluetoothAdapter(c);
        this.adapter = mBluetoothAdapter.getAdaptor();
        mBluetoothAdapter.setOnBluetoothStateChangedListener(new FTBluetoothAdapter.OnBluetoothStateChangedListener() {
            @Override
            public void onBluetoothStateChanged(Boolean isEnable)
            {
                new FTLog().p(context, "Bluetooth enable = " + isEnable);
                // A scan restarts only when Bluetooth comes back on while isStarted is still true;
                // Bluetooth turning off does not clear isStarted.
                if (isEnable == true){
                    if(isStarted){
                        scan();
                    }
                }
            }
        });
        mBluetoothAdapter.register();
    }

    // MARK : -------------  Stop scan real peripheral  -------------
    private void stopScan() {
        if(adapter == null){
            return;
        }
        if(adapter.isEnabled() == false){
            return;
        }

        // stop timer
        if(timer != null){
            // When called from stop the timer is already cancelled, and FTTimer.stop does nothing
            // for a cancelled timer.
            timer.stop();
        }

        // Stops scanning when SDK < 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mLeScanCallback != null) {
                adapter.stopLeScan(mLeScanCallback);
                new FTLog().p(context, " SDK < 21");
            }
        }
        else // stop scanning when SDK >= 21
        {

            if(mLEScanner == null || mScanCallback == null){
                return;
            }
            mLEScanner.stopScan(mScanCallback);
            mLEScanner = null;
            new FTLog().p(context, " SDK > 21 ");
        }
    }

    /**
     * Returns false with no change when already started, with no adapter or with Bluetooth off;
     * true means isStarted was set, even if scan then found no LE scanner and returned early.
     */
    public Boolean start(){
        if(this.isStarted){
            return false;
        }
        if(adapter == null){
            return false;
        }
        if(adapter.isEnabled() == false){
            return false;
        }
        // Set before scan so that results arriving at once already pass the isStarted check.
        this.isStarted = true;
        new FTLog().p(context, "");
        scan();
        return true;
    }

    /**
     * No timer is made when start refuses, so a second call during a scan leaves the first timer
     * running.
     */
    public void startWithTimeout(int milliseconds){
        if(!start()){
            return;
        }
        new FTLog().p(context, "");
        timer = new FTTimer();
        timer.setOnTimerRunningListener(new FTTimer.OnTimerRunningListener() {
            @Override
            public void onPercentUpdated(int percent) {
                if (scanninglistener != null) {
                    scanninglistener.onScaningPercent(percent);
                }
                // At 100 the scan is stopped before onScanFinished, so the listener already sees
                // isStarted false; a stop by the caller before 100 cancels the timer, and
                // onScanFinished is then never called.
                if(percent == 100){
                    stop();
                    if (scanninglistener != null) {
                        scanninglistener.onScanFinished();
                    }
                }
            }
        });
        timer.start(milliseconds);
    }
    public void stop(){
        if (this.isStarted == false){
            return;
        }
        // Cleared first so late results are dropped while the scanner is still stopping; a second
        // stop returns at once.
        this.isStarted = false;
        new FTLog().p(context, "");

        if (this.timer != null) {
            this.timer.stop();
        }
        stopScan();
    }


}
