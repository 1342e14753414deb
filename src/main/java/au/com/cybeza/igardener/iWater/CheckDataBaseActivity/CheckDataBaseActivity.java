/*
 * Checks whether the shared database holds faulty entries (bugGetUUIDs) and, if so, scans
 * Bluetooth to find those devices again before opening the main screen. Each advertised device
 * whose address equals a stored entry has that entry replaced by a new device record carrying the
 * pass code read from its scan record. When every entry is matched, a finished dialog appears. If
 * 15 seconds pass first, a warning offers a retry or to continue by deleting the unmatched
 * entries. Both paths end in goiWater, which stops the scan and the timeout before starting
 * iWaterMainActivity.
 */
package au.com.cybeza.igardener.iWater.CheckDataBaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.BaseActivity;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;
import au.com.cybeza.igardener.iWater.iWaterMainActivity;

import java.util.ArrayList;

public class CheckDataBaseActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    private BlueTooth blueTooth;
    private DataBase dataBase;

    //devices from the faulty database entries that have been found again while scanning
    ArrayList<iWaterDevice> iWaterDevices;

    /**
     * Created only when there are faulty entries to look for, so it stays null otherwise; goiWater
     * and onDestroy check for null before using it.
     */
    private Handler timeOutHandler;

    /**
     * Posted 15 seconds after onCreate and again after each "Try again"; it is removed when all
     * entries are matched, so it only fires when some stored entry is still missing.
     */
    private Runnable timeOutRunable = new Runnable() {
        @Override
        public void run() {
            blueTooth.stopScan();
            showCannotFoundWarningAlert();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_data_base);

        updateText("Checking Database...");

        dataBase = DataBase.shareDataBase(this);

        iWaterDevices = new ArrayList<iWaterDevice>();

        // Null means there is nothing to repair, so no scan is started. A non-null but empty list
        // still takes the scan path: the listener matches nothing, and after 15 seconds the
        // warning appears.
        if (dataBase.bugGetUUIDs == null) {
            goiWater();
        } else {
            timeOutHandler = new Handler();
            // 1000 * 15 = 15000 ms, the same window that "Try again" restarts.
            timeOutHandler.postDelayed(timeOutRunable, 1000 * 15);
            setUpBluetooth();
            Log.i(TAG, "CHECKING!! bluetooth: " + blueTooth);
        }
    }

    /**
     * The scan and any pending timeout are stopped before finishing, so the warning dialog cannot
     * appear after the screen has gone. blueTooth is let go, so that onDestroy leaves alone the
     * scan that the main screen starts with the same BlueTooth.
     */
    private void goiWater() {
        if (blueTooth != null) {
            blueTooth.stopScan();
            blueTooth = null;
        }

        if (timeOutHandler != null) {
            timeOutHandler.removeCallbacksAndMessages(null);
        }

        // Request code 1 is the one that onActivityResult handles by calling setUpBluetooth again.
        finish();
        Intent intentMain = new Intent(this.getApplicationContext(), iWaterMainActivity.class);
        startActivityForResult(intentMain, 1);
    }

    /**
     * The listener is registered before startScan so no result is missed. It is read from
     * bugGetUUIDs on every callback, so deletions made elsewhere are seen by later matches.
     */
    private void setUpBluetooth() {
        blueTooth = BlueTooth.initBlueTooth(this);
        blueTooth.setOnBlueToothScannedListener(new BlueTooth.OnScanningConnectListener() {
            @Override
            public void OnBlueToothScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {


                // The stored entries are compared with the device's hardware address, and that
                // address becomes the uuid of the rebuilt device.
                String advUUID = device.getAddress();

                int index, i;
                if (dataBase.bugGetUUIDs != null) {
                    if (dataBase.bugGetUUIDs.size() != 0) {

                        for (index = 0; index < dataBase.bugGetUUIDs.size(); index++) {

                            if (dataBase.bugGetUUIDs.get(index).equals(advUUID)) {

                                // A scan reports the same device many times. An address already
                                // recovered returns here, so it is neither counted twice nor
                                // deleted and inserted again.
                                for (i = 0; i < iWaterDevices.size(); i++) {

                                    if (iWaterDevices.get(i).uuid.equals(advUUID)) {
                                        return;
                                    }

                                }

                                //found its pass code

                                iWaterDevice newDevice = new iWaterDevice(advUUID, scanRecord);

                                newDevice.passCode = newDevice
                                        .getPassCodeInAdvertisingData(scanRecord);

                                iWaterDevices.add(newDevice);

                                // The stored entry for this address is deleted and replaced by the
                                // record built from the fresh scan, which carries the pass code
                                // just read.
                                dataBase.deleteSetting(dataBase.bugGetUUIDs.get(index));
                                dataBase.insertDevice(newDevice);


                                // Finished only once every stored faulty entry has been matched;
                                // the scan and the timeout end there.
                                if (iWaterDevices.size() == dataBase.bugGetUUIDs.size()) {
                                    // For example, with three stored entries, this runs on the
                                    // third distinct address matched. If the same address is
                                    // stored twice, the count never reaches the list size, and the
                                    // timeout decides instead.
                                    blueTooth.stopScan();
                                    timeOutHandler.removeCallbacks(timeOutRunable);
                                    showFinishedAlert();
                                }

                            }
                        }
                    }
                }
            }
        });
        blueTooth.startScan();
    }

    private void showCannotFoundWarningAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setTitle("Warning");
        builder.setMessage("Errors have been detected. The app is unable to connect to the device/s to correct the errors. Make sure the devices are powered and close by.");
        builder.setPositiveButton(
                "Continue without Device/s",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        Boolean uuidFound;

                        // Devices recovered during the scan were already re-inserted. Every stored
                        // address not among them is deleted. For example, with stored A, B and C
                        // and only A found, B and C are removed.
                        for (int i = 0; i < dataBase.bugGetUUIDs.size(); i++) {
                            uuidFound = false;
                            for (int j = 0; j < iWaterDevices.size(); j++) {
                                if (dataBase.bugGetUUIDs.get(i).equals(iWaterDevices.get(j).uuid)) {
                                    uuidFound = true;
                                }
                            }

                            if (uuidFound == false) {
                                dataBase.deleteSetting(dataBase.bugGetUUIDs.get(i));
                            }
                        }

                        dialog.cancel();
                        // The finished dialog follows, and its OK is the only way this path
                        // reaches goiWater.
                        showFinishedAlert();
                    }
                });

        builder.setNegativeButton(
                "Try again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Pending callbacks are cleared before the timeout is posted again, so
                        // only one timeout waits. Devices already recovered stay in iWaterDevices
                        // and still count toward the total.
                        timeOutHandler.removeCallbacksAndMessages(null);
                        timeOutHandler.postDelayed(timeOutRunable, 1000 * 15);
                        blueTooth.startScan();

                        dialog.cancel();
                    }
                });

        builder.show();
    }

    private void showFinishedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setTitle("Warning");
        builder.setMessage("Missing devices have been found. Please setup watering schedules.");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goiWater();
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    private void updateText(String text) {
        CustomerTextView customerTextView = findViewById(R.id.check_data_base_text_view);
        customerTextView.setText(text);
    }

    /**
     * Leaving before the check ends (back) stops its scan and timeout, as goiWater does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blueTooth != null) {
            blueTooth.stopScan();
        }
        if (timeOutHandler != null) {
            timeOutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // The break follows the case block, so case 1 never falls into default. Only RESULT_OK
        // restarts scanning.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    setUpBluetooth();
                }
            }
            break;
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

}
