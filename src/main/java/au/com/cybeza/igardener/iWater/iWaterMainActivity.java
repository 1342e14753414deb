/*
 * Shows the saved watering devices in a list and runs the Bluetooth flows that add, delete or
 * download to them. A shared DashBoardStatus value acts as the screen's mode. Button handlers
 * mostly act only in NORMAL and switch to ADDING, DELETING or DOWNLOADING. The scan, read and
 * write callbacks branch on that mode, and the disconnect callback finishes each flow and returns
 * to NORMAL. Entry 0 of dataBase.iWaterDevices is the selected device that every action targets.
 * When the list would be empty an entry typed TYPE_NO_DEVICE is kept in it, and a TYPE_FINDING
 * entry marks a search in progress.
 */
package au.com.cybeza.igardener.iWater;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Help.HelpActivity;
import au.com.cybeza.igardener.iWater.Help.HelpData;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.CustomView.ScrollViewZoneButtonClass;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;
import au.com.cybeza.igardener.iWater.TabBar.TabBarActivity;

import java.security.SecureRandom;

public class iWaterMainActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private ListView listViewMain;
    /**
     * Rebuilt by setUpBlueTooth on every onResume and after Bluetooth is enabled, so listeners are
     * registered again on each new instance.
     */
    BlueTooth iWaterMain;
    /**
     * Shared store whose iWaterDevices list is also the adapter's backing list, so changes to it
     * show after notifyDataSetChanged.
     */
    DataBase dataBase;
    mainListAdaptor adaptor;
    ImageButton optionButton;
    ImageButton updateButton;

    /**
     * Created anew in each onResume; it carries the 15-second adding and deleting timeouts, which
     * are cleared once a connection finishes.
     */
    private Handler handlerDashBoard;
    /**
     * Used only to post the delayed return from EDITING to NORMAL after the option panel closes.
     */
    Handler handlerChangeStatus;
    /**
     * Set when the settings screen is launched so a second tap cannot start it twice; onResume
     * clears it.
     */
    private Boolean isFreezing;
    private DashBoardStatus dashBoardStatus;

    /**
     * Negative types mark list entries that are not real devices; scanned types are accepted only
     * from 1 to 13, so these cannot clash with them.
     */
    final static byte TYPE_FINDING = -1;
    final static byte TYPE_NO_DEVICE = -2;



    // 2. Button actions


    public void buttonBackOnClicked(View view) {
        // Pending timeouts are dropped before finishing so none of them runs against a closed
        // screen.
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            handlerDashBoard.removeCallbacksAndMessages(null);
            finish();
        }
    }

    public void zoneManagementButtonOnClick(View view) {
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            toSetting();
        }
    }
    public void addButtonOnClick(View view) {
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            // The limit counts every entry, including a no-device entry; an empty-looking list
            // holding only that entry has size 1, so adding goes ahead.
            if (dataBase.iWaterDevices.size() < 8) {
                addButtonAction();
                setOptionViewVisible(false);
            }
        }
    }
    public void helpButtonOnClick(View view) {
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            setOptionViewVisible(false);
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        }
    }
    public void optionsButtonOnClick(View view) {
        // Opening the panel switches the mode to EDITING, so EDITING is allowed here too, or the
        // same button could not close it again.
        if ((dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) || (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.EDITING)) {
            view.setSelected(!view.isSelected());
            setOptionViewVisible(view.isSelected());
        }
    }

    public void optionsRenameButtonOnClick(View view) {
        setOptionViewVisible(false);
        dataBase.showRenameAlert(this);
        // The listener only refreshes the list, since the rename has changed the device object the
        // adapter already shows.
        dataBase.setOnFinishedRenameListener(new DataBase.OnFinishedRenameListener() {
            @Override
            public void OnFinishedRename(String name) {
                adaptor.notifyDataSetChanged();
            }
        });
    }

    public void optionsTechInfoButtonOnClick(View view) {
        setOptionViewVisible(false);
        startActivity(new Intent(getApplicationContext(), DeviceInfoActivity.class));
    }

    public void updateButtonOnClick(View view) {
        updateButtonAction();

    }

    public void deleteButtonOnClick(View view) {
        deleteButtonAction();
    }

    private void toSetting() {
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            if (!isFreezing) {
                isFreezing = true;
                // The head device's zone count goes into a static field before the tab screen
                // starts.
                ScrollViewZoneButtonClass.totalZone = dataBase.iWaterDevices.get(0).totalZone;
                startActivity(new Intent(getApplicationContext(), TabBarActivity.class));

            }
        }
    }

    public void cancaelDownloading() {
        // NORMAL is set before disconnecting so the disconnect callback takes its default branch
        // and shows no done banner; the failed status is written to the field directly rather than
        // through updateDeviceStatus.
        dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
        iWaterMain.disConnect();
        dataBase.iWaterDevices.get(0).deviceStatus = iWaterDevice.DEVICE_STATUS_UPDATE_FAILED;
        adaptor.notifyDataSetChanged();
    }

    private void updateButtonAction() {
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            iWaterDevice thisDevice = dataBase.iWaterDevices.get(0);
            // Only a device that needs an update, or whose last download failed, starts a
            // download; other statuses leave the tap with no effect.
            if ( (thisDevice.deviceStatus == iWaterDevice.DEVICE_STATUS_UPDATE_FAILED) || (thisDevice.deviceStatus == iWaterDevice.DEVICE_STATUS_REQUIRES_UPDATE) ) {
                // The mode changes before the Bluetooth check and falls back to NORMAL when
                // Bluetooth is off; onActivityResult also resets it if the user refuses to enable
                // Bluetooth.
                dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.DOWNLOADING;
                if (!iWaterMain.checkIsBTEnable()) {
                    dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                } else {
                    setOptionViewVisible(false);
                    setConnectingViewVisible(true);
                    dataBase.loadSettingData();
                    // The rest of the download runs in the callbacks: the pass code is read, then
                    // the version, then profile data and time are queued.
                    iWaterMain.connectToSavedDevice(dataBase.iWaterDevices.get(0).uuid);
                    adaptor.notifyDataSetChanged();
                }
            }
        }
    }
    private void deleteButtonAction() {
        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
            // Nothing connects yet; the connection starts only when the warning dialog is
            // confirmed, and Cancel there restores NORMAL.
            dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.DELETING;
            if (!iWaterMain.checkIsBTEnable()) {
                dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
            } else {
                setOptionViewVisible(false);
                showDeleteWarningAlert();
            }

        }
    }

    private void addButtonAction() {
        // From here the scan callback's ADDING branch picks the first eligible device and connects
        // to it; the timeout below ends the search if none appears.
        dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.ADDING;
        if (!iWaterMain.checkIsBTEnable()) {
            dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
        } else {
            setConnectingViewVisible(true);
            iWaterDevice device = dataBase.iWaterDevices.get(0);
            // With no saved devices, onResume has put a no-device entry at index 0, which is
            // retyped in place; with two saved devices a third entry is appended. Either way the
            // finding entry ends up last, which later removals rely on.
            if (device.type == TYPE_NO_DEVICE) {
                device.type = TYPE_FINDING;
                dataBase.iWaterDevices.set(0, device);
            } else {
                addEmptyDeviceWithType(TYPE_FINDING);
            }
            adaptor.notifyDataSetChanged();
            handlerDashBoard.removeCallbacks(noDeviceFoundRunable());
            // After 15000 ms with no connection finished, the no-device-found routine removes the
            // finding entry and ends the search.
            handlerDashBoard.postDelayed(noDeviceFoundRunable(), 15000);
            // The menu collapses because the head entry may now be the finding entry.
            setMenuVisibleOrNot();
        }
    }

    private void addEmptyDeviceWithType(byte type) {
        // the device type is read from byte 33 of the advertising data
        byte[] advertisingData = new byte[40];
        // Every other byte stays zero, and the address is empty, so this entry never matches a
        // scanned device's address in the NORMAL branch.
        advertisingData[33] = type;
        iWaterDevice placeholder = new iWaterDevice("", advertisingData);
        dataBase.iWaterDevices.add(placeholder);
        adaptor.notifyDataSetChanged();

    }

    private void changeUpdateButtonImage() {
        ImageButton imageButtonUpdate = findViewById(R.id.imageButtonUpdate);
        iWaterDevice device = dataBase.iWaterDevices.get(0);
        // The update button mirrors whichever device is at the head, so it is refreshed after
        // swaps, disconnects, failures and resume.
        imageButtonUpdate.setBackgroundResource(device.updateImage);
    }

    // 1. Set up.............................................

    private void setUpBlueTooth() {
        // Creates the Bluetooth helper, attaches the scan and connection listeners and starts
        // scanning; it runs from onCreate, onResume and after Bluetooth is enabled.
        iWaterMain = BlueTooth.initBlueTooth(this);
        iWaterMain.setOnBlueToothScannedListener(new BlueTooth.OnScanningConnectListener() {
            @Override
            public void OnBlueToothScanned(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i("called", "");
                // Offset 45 is read below, so a record must have at least 46 bytes.
                if (scanRecord == null || scanRecord.length <= 45) {
                    return;
                }

                // The signed byte is first widened to 0..255 and then masked to its low four bits;
                // for example a byte of -3 becomes 253 and then 13.
                int index = scanRecord[45];
                if (index < 0) {
                    index = index + 256;
                }

                index = index & 0x0F;


                // These two bytes feed setPowerDC and setPowerAC in the NORMAL branch.
                byte DC = scanRecord[35];
                byte AC = scanRecord[36];

                String macAdress = iWaterDevice.getMacAddress(scanRecord);



                switch (dashBoardStatus.status) {
                    // A device qualifies only if it is not saved yet and advertises pass code 0,
                    // the value the delete flow writes back to release a device.
                    case ADDING:
                        int scannedPassCode = iWaterMain.getPassCodeInAdvertisingData(scanRecord);


                        if (!iWaterMain.isARepeatedDeviceInDataBase(device)&& (scannedPassCode == 0)) {
                            Log.i("scanned new device: ", String.valueOf(device.getName()));
                            byte type = scanRecord[33];

                            // The type must be 1 to 13 and not DEVICE_TYPE_NO_SUCH_TYPE; the
                            // repeat check stops further adverts from the same device adding it
                            // twice while the connection is made.
                            if ((type <= 13) && (type > 0)) {
                                if (type != iWaterDevice.DEVICE_TYPE_NO_SUCH_TYPE) {
                                    if (!iWaterMain.isARepeatedDeviceInNewFoundDevices(device)) {
                                        Log.i("added device's type", String.valueOf(type));
                                        // Scanning stops before connecting, so the first
                                        // qualifying device found is the one that gets claimed.
                                        iWaterMain.stopScan();
                                        iWaterDevice newDevice = new iWaterDevice(device.getAddress(), scanRecord);
                                        iWaterMain.newFoundDevices.add(newDevice);
                                        iWaterMain.connectToDevice(device);

                                    }
                                }
                            }
                        }
                        break;
                    case NORMAL:
                        // Saved devices are matched by the address kept in uuid; a changed mac is
                        // written back through updateMacAtIndex, and signal strength and power
                        // readings are refreshed on every advert.
                        for (int i = 0; i < dataBase.iWaterDevices.size(); i++) {
                            if (dataBase.iWaterDevices.get(i).uuid.equals(device.getAddress())) {
                                if (dataBase.iWaterDevices.get(i).mac != macAdress) {
                                    dataBase.iWaterDevices.get(i).mac = macAdress;
                                    dataBase.updateMacAtIndex(i);
                                }
                                dataBase.iWaterDevices.get(i).RSSI = rssi;
                                dataBase.iWaterDevices.get(i).setPowerDC(DC);
                                dataBase.iWaterDevices.get(i).setPowerAC(AC);
                                adaptor.notifyDataSetChanged();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        iWaterMain.setOnBlueToothConnectingListener(new BlueTooth.OnBlueToothConnectListener() {
            // A finished pass-code write either continues a download with the device-info request
            // or, in ADDING and DELETING, ends the job by disconnecting; the disconnect callback
            // then updates the list.
            @Override
            public void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic) {
                if (characteristic == iWaterMain.characteristicPassCode) {
                    switch (dashBoardStatus.status) {
                        case DOWNLOADING:
                            iWaterMain.queueRequestCharacteristicValue(iWaterMain.characteristicDeviceInfo);
                            break;
                        default:
                            iWaterMain.disConnect();
                            break;
                    }

                }
                }

            @Override
            public void OnBlueToothConnecting() {

            }

            // Clears everything pending on handlerDashBoard, which cancels the 15-second adding or
            // deleting timeout once a connection has finished.
            @Override
            public void OnBlueToothConnectionFinished() {
                handlerDashBoard.removeCallbacksAndMessages(null);

            }

            // A pass-code read drives whichever flow is running; any other characteristic read
            // during a download is taken as the device version.
            @Override
            public void OnBlueToothDataDidRead(final BluetoothGattCharacteristic characteristic) {
                if (characteristic == null) return;
                if (characteristic == iWaterMain.characteristicPassCode) {
                    byte[] value = characteristic.getValue();
                    if (value == null) {
                        Log.i("null", String.valueOf(characteristic.getUuid().toString()));
                    }
                    Log.i("finding passCode", value[0] + " , " + value[1]);

                    // The two bytes form a big-endian 16-bit value, and the masks stop sign
                    // extension; for example {0x12, 0xFF} gives 0x1200 + 255 = 4863 rather than
                    // 4607.
                    int byte1 = ((value[0] << 8) & 0xff00);
                    int byte2 = (value[1] & 0xff);
                    int passCode = byte1 + byte2;
                    Log.i("check pass code: ", String.valueOf(passCode));
                    Log.i("dashBoardStatus.status:", String.valueOf(dashBoardStatus.status));
                    switch (dashBoardStatus.status) {

                        case ADDING:
                            // nextInt(65534) yields 0 to 65533, so the new code is 1 to 65534 and
                            // is never the releasing value 0.
                            int newPassCode = new SecureRandom().nextInt(65534) + 1;
                            iWaterMain.addPassCodeToQueue(newPassCode);
                            // The last entry is the finding entry set up by addButtonAction; the
                            // real device replaces it through insertDevice, matched by the address
                            // of the open connection.
                            dataBase.iWaterDevices.remove(dataBase.iWaterDevices.size() - 1);

                            for (int j = 0; j < iWaterMain.newFoundDevices.size(); j++) {

                                Log.i("uuid", iWaterMain.newFoundDevices.get(j).uuid);
                                if (iWaterMain.newFoundDevices.get(j).uuid.equals(iWaterMain.mGatt.getDevice().getAddress())) {
                                    iWaterDevice newDevice = iWaterMain.newFoundDevices.get(j);
                                    newDevice.passCode = newPassCode;
                                    dataBase.insertDevice(newDevice);
                                }

                            }
                            break;
                        case DOWNLOADING:
                            // A code of 0 means the device was released, and a different code
                            // means another phone holds it; both cases ask the user what to do, on
                            // the UI thread because this is a Bluetooth callback.
                            if (passCode == 0) {
                                Log.i("OnBlueToothDataDidRead: ", "pass code == 0");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPasscodeWarningAlert();
                                    }
                                });
                            } else if (dataBase.iWaterDevices.get(0).passCode == passCode) {
                                Log.i("OnBlueToothDataDidRead: ", "pass code equal");
                                // Only a matching code continues the download, by reading the
                                // device info.
                                iWaterMain.readDeviceInfo(false);
                            } else {
                                Log.i("OnBlueToothDataDidRead: ", "pass code not true");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPasscodeWarningAlert();
                                    }
                                });

                            }
                            break;
                        case DELETING:
                            // Writing 0 releases the device; the write callback then disconnects
                            // and the disconnect callback removes it from the list.
                            iWaterMain.addPassCodeToQueue(0);
                            break;
                        default:
                            break;
                    }
                } else if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.DOWNLOADING) {
                    // The version is decoded the same way as the pass code. For example, with
                    // earliest 2 and last 5, version 6 asks for an app update, 1 warns about
                    // firmware, and 3 queues profile data and time straight away.
                    byte[] value = characteristic.getValue();
                    int byte1 = ((value[0] << 8) & 0xff00) ;
                    int byte2 = (value[1] & 0xff);
                    int deviceVersion = byte1 + byte2;
                    Log.i("version", String.valueOf(deviceVersion));
                    if (deviceVersion > dataBase.iWaterDevices.get(0).lastFirmWareVersion){
                        updateAppsAlert();
                    }else if (deviceVersion < dataBase.iWaterDevices.get(0).earliestFirmWareVersion){
                        updateFirmwareAlert();
                    } else {
                        iWaterMain.addProfileDataToQueue();
                        iWaterMain.addCurrentTimeToQueue();
                    }
                }
            }

            @Override
            public void OnBlueToothDataDidDisconnected() {

                // This is where all three flows end: each mode is finished here, then the mode
                // returns to NORMAL, the screen is refreshed and scanning restarts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (dashBoardStatus.status) {
                            case ADDING:
                                // A successful adding has already removed the finding entry, so
                                // the last entry then has a real type from 1 to 13 and stays.
                                handlerDashBoard.removeCallbacksAndMessages(null);
                                // The link ended before the pass code was read: the finding
                                // placeholder is still the last entry.
                                if ((dataBase.iWaterDevices.size() > 0) && (dataBase.iWaterDevices.get(dataBase.iWaterDevices.size() - 1).type == TYPE_FINDING)) {
                                    dataBase.iWaterDevices.remove(dataBase.iWaterDevices.size() - 1);
                                }
                                if (dataBase.iWaterDevices.size() == 0) {
                                    addEmptyDeviceWithType(TYPE_NO_DEVICE);
                                }
                                break;
                            case DELETING:
                                // The head device is removed from both storage and the list, and a
                                // no-device entry is added if nothing is left so that index 0
                                // still exists.
                                dataBase.deleteDevice(dataBase.iWaterDevices.get(0).uuid);
                                dataBase.iWaterDevices.remove(0);
                                if (dataBase.iWaterDevices.size() == 0) {
                                    addEmptyDeviceWithType(TYPE_NO_DEVICE);
                                }
                                break;
                            case DOWNLOADING:
                                // The done banner appears only when OnBlueToothFinishedAllAction
                                // recorded the last-update status; cancelled or failed downloads
                                // leave other statuses.
                                if (dataBase.iWaterDevices.get(0).deviceStatus == iWaterDevice.DEVICE_STATUS_LAST_UPDATE) {
                                    setDoneViewVisible(true);
                                }
                                break;
                            default:
                                break;
                        }
                        dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                        setConnectingViewVisible(false);
                        setMenuVisibleOrNot();
                        adaptor.notifyDataSetChanged();
                        changeUpdateButtonImage();
                        iWaterMain.startScan();
                    }
                });

            }

            @Override
            public void OnBlueToothFinishedAllAction() {
                switch (dashBoardStatus.status) {
                    case DOWNLOADING:
                        dataBase.updateDeviceStatus(iWaterDevice.DEVICE_STATUS_LAST_UPDATE);
                        break;
                    default:
                        break;
                }


            }

            @Override
            public void OnBlueToothConnectFailed() {
                // Runs on the UI thread because it touches views and the list adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("Fail", "run: ");
                        // a failed download leaves the device in status 3
                        if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.DOWNLOADING) {
                            dataBase.updateDeviceStatus(iWaterDevice.DEVICE_STATUS_UPDATE_FAILED);
                            iWaterMain.disConnect();
                            adaptor.notifyDataSetChanged();
                            setConnectingViewVisible(false);
                            changeUpdateButtonImage();
                            dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                        } else if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.ADDING) {
                            // a lost link whose reconnect failed ends the adding as its timeout
                            // does; the connection had cleared that timeout
                            handlerDashBoard.removeCallbacksAndMessages(null);
                            // Runs the timeout body directly, which removes the last entry, shows
                            // the no-device alert and restarts scanning.
                            noDeviceFoundRunable().run();
                        }
                    }
                });

            }
        });

        iWaterMain.startScan();


    }


    private void setUpMainListView() {
        listViewMain = findViewById(R.id.listViewMain);
        // The adapter wraps the same list object that the other methods change.
        adaptor = new mainListAdaptor(this, dataBase.iWaterDevices);
        listViewMain.setAdapter(adaptor);
        // Returning false leaves the touch to the list, so item clicks still arrive after the
        // option panel is closed.
        listViewMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // TOUCHED!
                        Log.i("status :", String.valueOf(dashBoardStatus.status));

                        setOptionViewVisible(false);
                        break;
                }

                return false;
            }
        });
        listViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Log.i("status after:", String.valueOf(dashBoardStatus.status));
                // Tapping a row swaps it with the head; for example, tapping position 2 in [A, B,
                // C] gives [C, B, A], and C becomes the target of every action.
                if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.NORMAL) {
                    Log.i("status run change index:", " run ");
                    iWaterDevice clickeddevice = dataBase.iWaterDevices.get(position);
                    iWaterDevice headDevice = dataBase.iWaterDevices.get(0);
                    dataBase.iWaterDevices.set(0, clickeddevice);
                    dataBase.iWaterDevices.set(position, headDevice);
                    adaptor.notifyDataSetChanged();
                    changeUpdateButtonImage();
                }
            }
        });
        // The add button inside a row goes straight to addButtonAction.
        adaptor.setlistItemAddButtonOnClickListener(new mainListAdaptor.ListItemAddButtonOnClickListener() {
            @Override
            public void addButtonOnClickListener() {
                addButtonAction();
            }
        });
    }

    // 3.other functions ...................................

    private void setUpDashBoardStatus() {
        // The shared instance may keep a mode from earlier use, so NORMAL is forced here.
        dashBoardStatus = DashBoardStatus.shareDashBoardStatus(DashBoardStatus.DASHBOARD_STATUS.NORMAL);
        dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
    }



    private void setConnectingViewVisible(final Boolean isVisible){
        // Posted to the UI thread because Bluetooth callbacks call this; INVISIBLE keeps the
        // overlay's space in the layout.
        runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout viewConnecting = findViewById(R.id.viewConnectingMain);
                if (isVisible) {
                    viewConnecting.setVisibility(View.VISIBLE);
                } else {
                    viewConnecting.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Opening the panel sets EDITING, which blocks the NORMAL-only actions. Closing it schedules
     * the return to NORMAL after 100 ms, and only from EDITING, so closing the panel during
     * another flow leaves that flow's mode alone.
     */
    private void setOptionViewVisible(final Boolean isVisible) {
        runOnUiThread(new Runnable() {
            public void run() {
                final Runnable resetStatusRunnable = new Runnable() {
                    public void run() {
                        dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                    }
                };
                handlerChangeStatus.removeCallbacksAndMessages(resetStatusRunnable);

                LinearLayout viewOption = findViewById(R.id.viewOption);
                if (isVisible) {
                    dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.EDITING;
                    viewOption.setVisibility(View.VISIBLE);
                    optionButton.setSelected(true);

                } else {
                    viewOption.setVisibility(View.INVISIBLE);
                    optionButton.setSelected(false);
                    Log.i("run: ", "times");
                    if (dashBoardStatus.status == DashBoardStatus.DASHBOARD_STATUS.EDITING) {
                        // Because EDITING stays for 100 ms, the row tap that closes the panel does
                        // not also swap rows in onItemClick.
                        handlerChangeStatus.postDelayed(resetStatusRunnable, 100);
                    }
                }
            }
        });
    }

    /**
     * The content string resource is passed to the WebView as a URL to load; the dismiss button
     * hides the whole group.
     */
    private void setNoDeviceFoundAlertVisible(final Boolean isVisible) {
        runOnUiThread(new Runnable() {
            public void run() {
                final LinearLayout  warningViewGroup = findViewById(R.id.viewNoDeviceFound);

                // get info
                String title = getResources().getString(R.string.no_device_found_title);
                String content = getResources().getString(R.string.no_device_found_content);
                CustomerTextView titleTextView  = warningViewGroup.findViewById(R.id.customerTextView_warning_title);
                titleTextView.setText(title);
                WebView webView = warningViewGroup.findViewById(R.id.web_view_warning_content);
                webView.loadUrl(content);

                // dismiss
                Button dismissButton = warningViewGroup.findViewById(R.id.view_major_warning_button_dismiss);
                dismissButton.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningViewGroup.setVisibility(View.INVISIBLE);
                    }
                }));

                // visible
                if (isVisible) {
                    warningViewGroup.setVisibility(View.VISIBLE);
                } else {
                    warningViewGroup.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Shown at full opacity and then faded out after 1500 ms; the view stays in the layout and is
     * hidden only through its alpha.
     */
    private void setDoneViewVisible(final Boolean isVisible) {
        runOnUiThread(new Runnable() {
            public void run() {
                final LinearLayout viewDone = findViewById(R.id.viewDoneAlert);
                if (isVisible){
                    viewDone.setAlpha(1f);
                    Handler handlerResetItemStatus = new Handler();
                    handlerResetItemStatus.postDelayed(new Runnable() {
                        public void run() {
                            viewDone.setAlpha(1);
                            viewDone.animate().alpha(0);
                        }
                    }, 1500);

                } else {
                    viewDone.setAlpha(0);
                }
            }
        });
    }

    /**
     * Works like the done view, with a 2500 ms delay before the fade.
     */
    private void setWarningViewVisible(final Boolean isVisible) {
        runOnUiThread(new Runnable() {
            public void run() {
                final LinearLayout viewWarning = findViewById(R.id.viewWarning);
                if (isVisible) {
                    viewWarning.setAlpha(1f);
                    Handler handlerResetItemStatus = new Handler();
                    handlerResetItemStatus.postDelayed(new Runnable() {
                        public void run() {
                            viewWarning.setAlpha(1);
                            viewWarning.animate().alpha(0);
                        }
                    }, 2500);

                } else {
                    viewWarning.setAlpha(0);
                }
            }
        });
    }

    private void setMenuVisibleOrNot() {
        // The menu collapses to zero height when the list is empty or its head is a finding or
        // no-device entry; otherwise it grows over 500 ms.
        runOnUiThread(new Runnable() {
            public void run() {

                if (dataBase.iWaterDevices.size() == 0) {
                    HorizontalScrollView menuView = findViewById(R.id.horizontalScrollViewMainMenu);
                    ViewGroup.LayoutParams params = menuView.getLayoutParams();
                    params.height = 0;
                    menuView.setLayoutParams(params);

                } else {
                    if ((dataBase.iWaterDevices.get(0).type == TYPE_FINDING) || (dataBase.iWaterDevices.get(0).type == TYPE_NO_DEVICE)) {
                        HorizontalScrollView menuView = findViewById(R.id.horizontalScrollViewMainMenu);
                        ViewGroup.LayoutParams params = menuView.getLayoutParams();
                        params.height = 0;
                        menuView.setLayoutParams(params);
                    } else {
                        HorizontalScrollView menuView = findViewById(R.id.horizontalScrollViewMainMenu);
                        Animation menuAnimation = new Animation()
                        {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                Log.i("interpolatedTime", String.valueOf(interpolatedTime));
                                HorizontalScrollView menuView = findViewById(R.id.horizontalScrollViewMainMenu);
                                ViewGroup.LayoutParams params = menuView.getLayoutParams();
                                int targetHeight;
                                // The list is checked again on every frame, so a head that becomes
                                // a no-device entry during the animation brings the target to 0.
                                if ((dataBase.iWaterDevices.size() > 0) && dataBase.iWaterDevices.get(0).type != TYPE_NO_DEVICE) {

                                    targetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 79, getResources().getDisplayMetrics());
                                } else {
                                    targetHeight = 0;
                                }
                                // Once the height equals the target it is no longer changed, so a
                                // menu that is already open does not shrink and grow again. On a
                                // density-2 screen the target is 158 px, and halfway through the
                                // height is 79 px.
                                if (params.height != targetHeight) {

                                    params.height =  (int) (targetHeight * interpolatedTime);

                                    menuView.setLayoutParams(params);
                                }



                            }
                        };
                        menuAnimation.setDuration(500);
                        menuView.startAnimation(menuAnimation);
                    }
                }


            }
        });
    }

    /**
     * Used as the deleting timeout. If no connection finishes within 15 seconds it offers to
     * delete the head device locally, which leaves the device holding its code. Either button
     * dismisses the dialog, and dismissal hides the connecting overlay and restores NORMAL.
     */
    private Runnable resetPassCodeFailRunable() {
        final Activity context = this;
        return new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Warning");
                builder.setMessage("Device out of Bluetooth range." +
                        "If you delete it then reconnecting will require a hardware reset." +
                        "Are you sure?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dataBase.deleteDevice(dataBase.iWaterDevices.get(0).uuid);
                                dataBase.iWaterDevices.remove(0);
                                Log.i("dataBase.iWaterDevices.size()", String.valueOf(dataBase.iWaterDevices.size()));
                                if (dataBase.iWaterDevices.size() == 0) {
                                    addEmptyDeviceWithType(TYPE_NO_DEVICE);
                                }
                                setMenuVisibleOrNot();
                                adaptor.notifyDataSetChanged();
                            }
                        });
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
                builder.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setConnectingViewVisible(false);
                        dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        };

    }

    /**
     * Used as the adding timeout and after a failed reconnect. It ends the search by
     * disconnecting, removing the last entry (the finding entry) and restarting the scan. Each
     * call returns a new Runnable.
     */
    private Runnable noDeviceFoundRunable() {
        return new Runnable() {
            public void run() {
                setConnectingViewVisible(false);

                String title = getResources().getString(R.string.no_device_found_title);
                String content = getResources().getString(R.string.no_device_found_content);
                setNoDeviceFoundAlertVisible(true);
                iWaterMain.disConnect();
                dataBase.iWaterDevices.remove(dataBase.iWaterDevices.size() - 1);
                dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                setMenuVisibleOrNot();
                // Keeps at least one entry so the later calls that read index 0 still find one.
                if (dataBase.iWaterDevices.size() == 0) {
                    addEmptyDeviceWithType(TYPE_NO_DEVICE);
                }
                adaptor.notifyDataSetChanged();

                iWaterMain.startScan();
            }
        };

    }

    private void showDeleteWarningAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Device will be unlocked once deleted and other phones/tablets can use it. Confirm device is nearby");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming connects to the head device; the pass-code read callback then writes
                // 0 in its DELETING branch, and the timeout covers a device that is out of range.
                iWaterMain.connectToSavedDevice(dataBase.iWaterDevices.get(0).uuid);
                setConnectingViewVisible(true);
                handlerDashBoard.postDelayed(resetPassCodeFailRunable(), 15000);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown when a download finds the pass code released or changed. Reload writes the stored code
     * back to the device. Delete removes the device only locally. Cancel marks the download as
     * failed and disconnects.
     */
    private void showPasscodeWarningAlert() {
        Log.i(TAG, "showPasscodeWarningAlert: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!");



        LayoutInflater
                inflater = getLayoutInflater();
        View view   = inflater.inflate(R.layout.alert_dialog_view_reset_passcode, null);

        builder.setView(view);

        // Create Alert
        final AlertDialog alert = builder.create();

        // get device name
        String name = dataBase.iWaterDevices.get(0).customName;

        // get & set message content
        TextView message = view.findViewById(R.id.alert_dialog_text_view);
        message.setText(Html.fromHtml(String.format(this.getResources().getString(R.string.passcode_warning_dialog_content), name)));

        // reload
        Button reloadButton = view.findViewById(R.id.alert_dialog_button_control);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    alert.cancel();
                    int currentPassCode = dataBase.iWaterDevices.get(0).passCode;
                    // The connection is still open, so this write's callback requests the device
                    // info in DOWNLOADING and the download carries on.
                    iWaterMain.addPassCodeToQueue(currentPassCode);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // delete
        Button deleteButton = view.findViewById(R.id.alert_dialog_button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The mode is changed before disconnecting so the disconnect callback takes
                    // its DELETING branch and removes the head device; no zero is written to the
                    // device on this path.
                    dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.DELETING;
                    iWaterMain.disConnect();
                    alert.cancel();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // cancel
        Button cancelButton = view.findViewById(R.id.alert_dialog_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "onClick: ");
                try {
                    alert.cancel();
                    // The mode stays DOWNLOADING, so the disconnect callback runs its download
                    // branch but shows no done banner, because the status is now failed.
                    dataBase.updateDeviceStatus(iWaterDevice.DEVICE_STATUS_UPDATE_FAILED);
                    iWaterMain.disConnect();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    private void updateFirmwareAlert() {
        // Its only button continues the download, queueing the same profile data and time as an
        // in-range version.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(iWaterMainActivity.this);
                builder.setTitle("Warning!");
                builder.setMessage("Firmware was outdated, please update the firmware (Coming Soon).");
                builder.setPositiveButton("Continue Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        iWaterMain.addProfileDataToQueue();
                        iWaterMain.addCurrentTimeToQueue();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    private void updateAppsAlert() {
        // Update first aborts the download and then opens this package's store page, falling back
        // to a web page when no app handles the first intent; Skip marks the download as failed
        // and disconnects.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(iWaterMainActivity.this);
                builder.setTitle("Warning!");
                builder.setMessage("This app is out of date. Please update ASAP otherwise your device/s may not work correctly.");
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancaelDownloading();
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataBase.updateDeviceStatus(iWaterDevice.DEVICE_STATUS_UPDATE_FAILED);
                        iWaterMain.disConnect();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    // lifecircle .........................................

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout comes before any view lookup, the devices load before the
        // adapter wraps their list, and optionButton and handlerChangeStatus exist before
        // onResume, which is called at the end, uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iwater_main);
        setNoDeviceFoundAlertVisible(false);
        dataBase = DataBase.shareDataBase(this);
        if (dataBase.bugGetUUIDs != null) {
            dataBase.bugGetUUIDs = null;
        }
        dataBase.loadDevice();
        setUpMainListView();
        optionButton = findViewById(R.id.imageButtonOptions);
        updateButton = findViewById(R.id.imageButtonUpdate);
        handlerChangeStatus = new Handler();
        setUpBlueTooth();

        onResume();
    }

    /**
     * Leaving the screen stops scanning and drops any connection; onResume rebuilds the Bluetooth
     * helper.
     */
    @Override
    protected void onPause() {
        super.onPause();
        iWaterMain.stopScan();
        iWaterMain.forceDisconnect();
    }

    /**
     * Resets the screen on every return: a new timeout handler, a fresh Bluetooth helper and scan,
     * mode NORMAL, hidden overlays, and a menu sized for the head entry.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handlerDashBoard = new Handler();
        if (dataBase.iWaterDevices.size() > 0 && dataBase.iWaterDevices.get(0).type != TYPE_NO_DEVICE) {
            adaptor.notifyDataSetChanged();
        }
        setUpBlueTooth();
        setUpDashBoardStatus();
        isFreezing = false;
        optionButton.setSelected(false);
        setConnectingViewVisible(false);
        setOptionViewVisible(false);
        setWarningViewVisible(false);
        setDoneViewVisible(false);
        setMenuVisibleOrNot();

        // This runs before changeUpdateButtonImage, which reads index 0.
        if (dataBase.iWaterDevices.size() == 0) {
            addEmptyDeviceWithType(TYPE_NO_DEVICE);
        }
        HelpData.shareHelpData().setHelpIndex(HelpData.HELP_INDEX_MANAGE_MY_DEVICE);
        changeUpdateButtonImage();

    }

    //  functions for onResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            // On success the Bluetooth helper is rebuilt so scanning starts again; if enabling is
            // refused, the mode set by the button that asked returns to NORMAL.
            case BlueTooth.REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    setUpBlueTooth();
                    Log.i(TAG, "onActivityResult: " + dashBoardStatus.status);
                } else {
                    dashBoardStatus.status = DashBoardStatus.DASHBOARD_STATUS.NORMAL;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
