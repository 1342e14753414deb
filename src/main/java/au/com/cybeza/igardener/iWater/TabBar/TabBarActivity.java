/*
 * Hosts a zone editor with three pages (settings, manual and rain) in a ViewFlipper switched by a
 * tab bar, with a horizontal strip of zone buttons above it. onCreate loads setting data from the
 * shared DataBase, builds the views, wires the tab and zone buttons and registers a Bluetooth
 * listener. Leaving the settings tab, switching zone or saving first validates the selected zone's
 * cycle settings through settingView's adaptor, and shows an alert instead of going on when a
 * check fails. On the manual page, a device-info read decides whether a start command is queued,
 * and a completed write updates the animation and disconnects. While iWaterTabBar.isConnecting is
 * true, tab, zone, cancel, help and done actions are ignored.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.BaseActivity;
import au.com.cybeza.igardener.iWater.Help.HelpActivity;
import au.com.cybeza.igardener.iWater.Help.HelpData;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.CustomView.ScrollViewZoneButtonClass;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;

public class TabBarActivity extends BaseActivity
{
    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Shared Bluetooth helper set up in setBlueTooth; its isConnecting flag gates almost every
     * user action in this screen.
     */
    BlueTooth iWaterTabBar;
    /**
     * Shared database; selectedZone is 1-based and indexes deviceSettings with minus one, so zone
     * 1 reads deviceSettings[0].
     */
    DataBase dataBaseTabBar;
    //tab bar
    private ViewFlipper viewFlipperTabBar;
    /**
     * Index of the current page, used both as the ViewFlipper child index and as the index into
     * the button and label arrays.
     */
    private int tabBarIndex;
    /**
     * These indices must match the order in which setUpViewFlipper adds the page views: settings
     * 0, manual 1, rain 2.
     */
    private final int TOTAL_TAB_BAR_COUNT = 3;
    private final int TAB_BAR_SETTINGS = 0;
    private final int TAB_BAR_MANUAL   = 1;
    private final int TAB_BAR_RAIN     = 2;
    /**
     * Button and label arrays are filled by setUpTabBarButton, using the same tab constants.
     */
    private ImageButton[] imageButtonsTabBar = new ImageButton[TOTAL_TAB_BAR_COUNT];
    private TextView[] textViewsTabBar = new TextView[TOTAL_TAB_BAR_COUNT];

    //custom view
    SettingView settingView;
    RainView rainView;
    ManualView manualView;
    ScrollViewZoneButtonClass zoneButtonClass;
    //tab bar function

    private void goToViewByIndex(int index)
    {
        // Used only for the initial page; unlike tabBarClickedAction, it does not change
        // tabBarIndex, the help index or the Bluetooth state.
        setSelectedAndDeselectTabBarButton(imageButtonsTabBar[index]);
        viewFlipperTabBar.setDisplayedChild(index);
    }

    private  void setSelectedAndDeselectTabBarButton(ImageButton imageButton)
    {
        Context context = imageButton.getContext();
        // Buttons are matched by reference: the matching one is selected and tinted blue, and the
        // rest are deselected and tinted grey.
        for(int i = 0; i < imageButtonsTabBar.length; i++)
        {
            if(imageButtonsTabBar[i] == imageButton)
            {
                imageButtonsTabBar[i].setSelected(true);
                // Runs for whichever button is selected, so manualView must already exist;
                // onCreate therefore calls setUpViewFlipper before setUpTabBarButton.
                manualView.setManualTitle();
                textViewsTabBar[i].setTextColor(ContextCompat.getColor(context, R.color.bar_blue) );
            }
            else
            {
                imageButtonsTabBar[i].setSelected(false);
                textViewsTabBar[i].setTextColor(ContextCompat.getColor(context, R.color.bar_grey) );
            }
        }

    }
    /**
     * Only the tab bar layout's weight sum changes: 10 when the device reports rain sensor support
     * and 7 otherwise. Child weights come from the layout resource.
     */
    private void setRainSensorTabVisible(final Boolean isVisible)
    {
        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                LinearLayout linearLayoutTabBar = findViewById(R.id.linearLayoutTabBar);
                if(isVisible == true)
                {
                    linearLayoutTabBar.setWeightSum(10);
                }
                else
                {
                    linearLayoutTabBar.setWeightSum(7);
                }

            }
        });
    }

    //zone button
    private void setUpZoneButton()
    {
        zoneButtonClass = findViewById(R.id.horizontalScrollViewForZoneButton);

    }


    //setup tab bar
    private void setUpTabBarButton()
    {
        imageButtonsTabBar[TAB_BAR_SETTINGS] = findViewById(R.id.imageButtonTabBarSetting);
        imageButtonsTabBar[TAB_BAR_MANUAL]   = findViewById(R.id.imageButtonTabBarManual);
        imageButtonsTabBar[TAB_BAR_RAIN]     = findViewById(R.id.imageButtonTabBarRain);

        textViewsTabBar[TAB_BAR_SETTINGS] = findViewById(R.id.textViewTabBarSetting);
        textViewsTabBar[TAB_BAR_MANUAL]   = findViewById(R.id.textViewTabBarManual);
        textViewsTabBar[TAB_BAR_RAIN]     = findViewById(R.id.textViewTabBarRain);



        // One listener per tab button; finalI keeps a fixed copy of the loop index for the
        // anonymous class.
        for(int i = 0; i < TOTAL_TAB_BAR_COUNT; i++)
        {
            final int finalI = i;
            imageButtonsTabBar[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //------------- check
                    if(tabBarIndex == TAB_BAR_SETTINGS) {
                        DeviceSetting deviceSetting = dataBaseTabBar.deviceSettings[dataBaseTabBar.selectedZone - 1];
                        if(deviceSetting.mode == DeviceSetting.DEVICE_SETTING_MODE_CYCLE)
                        {
                            if(deviceSetting.cycleSwitch == 1)
                            {
                                Boolean isCycleRunTimeMoreThanFiveMin = settingView.settingListAdaptor.isCycleRunTimeMoreThanFiveMin();
                                Boolean isCycleDelayTimeMoreThanFiveMin = settingView.settingListAdaptor.isCycleDelayTimeMoreThanFiveMin();
                                Log.i(TAG, "isCycleRunTimeMoreThanFiveMin: " + isCycleRunTimeMoreThanFiveMin);
                                if(isCycleRunTimeMoreThanFiveMin == false || isCycleDelayTimeMoreThanFiveMin == false)
                                {
                                    lessThan5SecAlert();
                                    return;
                                }
                                if(settingView.settingListAdaptor.isStartTimeAndStopTimeNotEqual() == false)
                                {
                                    equalStartTimeAndStopTimeAlert();
                                    return;
                                }

                            }
                        }
                    }
                    // While a Bluetooth connection is in progress, leaving the manual page is
                    // silently refused.
                    if(tabBarIndex == TAB_BAR_MANUAL)
                    {
                        if(iWaterTabBar.isConnecting == true)
                        {
                            return;
                        }
                    }
                    // tabBarIndex must be set before tabBarClickedAction, because that method
                    // reads it for the help index, the flipper child and the button highlight.
                    tabBarIndex = finalI;
                    tabBarClickedAction();

                }
            });
        }

        // Starts on the settings page, matching the tabBarIndex set in onCreate.
        goToViewByIndex(TAB_BAR_SETTINGS);

    }

    private void setUpViewFlipper()
    {
        viewFlipperTabBar = findViewById(R.id.viewFlipperTabBar);
        settingView = new SettingView(this);
        rainView = new RainView(this);
        manualView = new ManualView(this);

        // The add order sets the child indices that the TAB_BAR_ constants rely on.
        viewFlipperTabBar.addView(settingView.view);
        viewFlipperTabBar.addView(manualView.view);
        viewFlipperTabBar.addView(rainView.view);

        // Pressing start or stop on the manual page only shows the connecting overlay here; the
        // Bluetooth callbacks in setBlueTooth then drive the rest.
        manualView.setStartOrStopOnClickListener(new ManualView.StartOrStopOnClickListener() {
            @Override
            public void StartOrStopOnClickListener(int startOrStop) {
                setConnectingViewVisible(true);
            }
        });

    }

    private void tabBarClickedAction()
    {
        // The help page index is set to the tab index, so HelpActivity follows the page last
        // chosen.
        HelpData.shareHelpData().setHelpIndex(tabBarIndex);
        viewFlipperTabBar.setDisplayedChild(tabBarIndex);
        setSelectedAndDeselectTabBarButton(imageButtonsTabBar[tabBarIndex]);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewFlipperTabBar.getLayoutParams();

        // Every tab change drops any Bluetooth session and hides the overlay, so a manual
        // operation cannot continue on another page.
        iWaterTabBar.disConnect();
        setConnectingViewVisible(false);


        // Shows the zone strip again and gives the flipper a layout weight of 8.9.
        zoneButtonClass.setHidden(false);

        layoutParams.weight = (float)8.9;
        viewFlipperTabBar.setLayoutParams(layoutParams);


    }


    //Action
    public void buttonTabBarCancelOnClicked(View v)
    {
        // Cancel does nothing during a connection. With unsaved edits it asks whether to save;
        // otherwise it closes without writing.
        if(iWaterTabBar.isConnecting == true)
        {
            return;
        }

        if(dataBaseTabBar.isDataModified() == true)
        {
            confirmCancelWithoutSave();
        }
        else
        {
            finish();
        }

    }


    /**
     * Help is blocked while connecting, like the other toolbar actions.
     */
    public void buttonTabBarHelpOnClicked(View v)
    {
        if(iWaterTabBar.isConnecting == true)
        {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(intent);

    }


    /**
     * Done saves only when data was modified, and only after checkRunTimePossibleOrNot passes;
     * otherwise it simply closes.
     */
    public void buttonTabBarDoneOnClicked(View v)
    {
        Log.i("selectedZone", String.valueOf(dataBaseTabBar.selectedZone));
        if(iWaterTabBar.isConnecting == true)
        {
            return;
        }

        if(dataBaseTabBar.isDataModified() == true)
        {
            checkRunTimePossibleOrNot();
        }
        else
        {
            finish();
        }

    }

    /**
     * Validates the selected zone before saving. Only cycle mode with cycleSwitch 1 is checked:
     * both run and delay checks must pass and start must differ from stop, or an alert is shown
     * and nothing is saved. Any other mode or switch value saves at once. Also called from the
     * save button of the cancel dialog.
     */
    public void checkRunTimePossibleOrNot()
    {
        DeviceSetting deviceSetting = dataBaseTabBar.deviceSettings[dataBaseTabBar.selectedZone - 1];

        Log.i(TAG, "deviceSetting.mode: " + String.valueOf(deviceSetting.mode));
        Log.i(TAG, "deviceSetting.cycleSwitch: " + String.valueOf(deviceSetting.cycleSwitch));
        if(deviceSetting.mode == DeviceSetting.DEVICE_SETTING_MODE_CYCLE)
        {
            if(deviceSetting.cycleSwitch == 1)
            {

                Boolean isCycleRunTimeMoreThanFiveMin = settingView.settingListAdaptor.isCycleRunTimeMoreThanFiveMin();
                Boolean isCycleDelayTimeMoreThanFiveMin = settingView.settingListAdaptor.isCycleDelayTimeMoreThanFiveMin();
                Log.i(TAG, "isCycleRunTimeMoreThanFiveMin: " + isCycleRunTimeMoreThanFiveMin);
                Log.i(TAG, "isCycleDelayTimeMoreThanFiveMin: " + isCycleDelayTimeMoreThanFiveMin);

                if(isCycleRunTimeMoreThanFiveMin && isCycleDelayTimeMoreThanFiveMin)
                {
                    if(settingView.settingListAdaptor.isStartTimeAndStopTimeNotEqual() == false)
                    {
                        equalStartTimeAndStopTimeAlert();
                    }
                    else
                    {
                        saveAndLeave();
                    }

                }
                else
                {
                    lessThan5SecAlert();
                }
            }
            else
            {
                saveAndLeave();
            }

        }
        else
        {
            saveAndLeave();
        }
    }
    /**
     * Settings are written and the device status is marked DEVICE_STATUS_REQUIRES_UPDATE before
     * finish, so the pending change survives the activity closing.
     */
    private void saveAndLeave()
    {
        dataBaseTabBar.updateDeviceSetting();
        dataBaseTabBar.updateDeviceStatus(iWaterDevice.DEVICE_STATUS_REQUIRES_UPDATE);
        finish();
    }


    /**
     * "Save" goes through the same validation as Done, so invalid cycle settings keep the user
     * here. "Don't Save" closes and drops the edits.
     */
    private void confirmCancelWithoutSave()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("The Zone Management has changed. Save these changes?");
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                checkRunTimePossibleOrNot();

            }
        });
        builder.setNegativeButton("Don't Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        //set prompt
        AlertDialog alert = builder.create();
        // A touch outside the dialog does not dismiss it, so the user has to press a button.
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    /**
     * Shown when start and stop times are equal. Pressing OK only clears isFreezing, so the user
     * stays on the current page to correct the times.
     */
    private void equalStartTimeAndStopTimeAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Invalid Start time or Stop time.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                isFreezing = false;
            }
        });
        //set prompt
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    /**
     * Shown when a cycle run or delay check fails; OK clears isFreezing and leaves the settings as
     * they are.
     */
    private void lessThan5SecAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Run and Delay times should be greater than 5 seconds - please correct.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                isFreezing = false;
            }

        });
        //set prompt
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    /**
     * The message depends on the first device's type, so iWaterDevices must not be empty. Relay
     * tap timers get their own text.
     */
    private void lowBatteryAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        String message = getResources().getString(R.string.manual_low_battery_alert_message_normal);
        if(dataBaseTabBar.iWaterDevices.get(0).type == iWaterDevice.DEVICE_TYPE_TAP_TIMER_RELAY)
        {
            message = getResources().getString(R.string.manual_low_battery_alert_message_bts1);
        }
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                // Dismissing the alert stops the manual animation and disconnects, which ends the
                // start attempt without watering.
                manualView.startAnimation(false);
                iWaterTabBar.disConnect();
            }
        });
        //set prompt
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    /**
     * Connection failure alert; OK hides the connecting overlay so the screen can be used again.
     */
    private void connectFail()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("The app has failed to connect to the device. Please try again.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                setConnectingViewVisible(false);
            }
        });
        //set prompt
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    //override
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. selectedZone is set to 1 before loadSettingData, and the views are
        // built before the tab buttons, whose setup highlights a tab through manualView. Bluetooth
        // is set up last, since the listeners use it only on later clicks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_bar);
        Log.i(TAG, "onCreate: ");
        dataBaseTabBar = DataBase.shareDataBase(this);
        dataBaseTabBar.selectedZone = 1;//zone button default select 1
        dataBaseTabBar.loadSettingData();

        tabBarIndex = TAB_BAR_SETTINGS;
        setUpZoneButton();
        setUpViewFlipper();
        setUpTabBarButton();
        setZoneButton();
        setBlueTooth();


        // Overrides the help index with the schedule page, because the initial goToViewByIndex
        // does not set it.
        HelpData.shareHelpData().setHelpIndex(HelpData.HELP_INDEX_SCHEDULE);//set for help default page index

        // Rain sensor support is read from the first device in the list.
        if(dataBaseTabBar.iWaterDevices.get(0).isRainSensorSupport)
        {
            setRainSensorTabVisible(true);
        }
        else
        {
            setRainSensorTabVisible(false);
        }

    }


    /**
     * Cleared in onResume and when a validation alert is dismissed.
     */
    private Boolean isFreezing;
    private void setConnectingViewVisible(final Boolean isVisible)
    {
        // The view is looked up on the calling thread, while its visibility is changed on the UI
        // thread. INVISIBLE hides the overlay but keeps its layout space.
        final RelativeLayout viewConnecting = findViewById(R.id.viewConnectingTabBar);

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(isVisible == true)
                {
                    viewConnecting.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewConnecting.setVisibility(View.INVISIBLE);
                }
            }
        });

    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Returning to the screen (for example from HelpActivity) always starts with the overlay
        // hidden and isFreezing false.
        setConnectingViewVisible(false);
        isFreezing = false;
    }

    @Override
    protected void onPause()
    {
        // Any Bluetooth connection is dropped whenever the activity leaves the foreground.
        super.onPause();
        //force disConnect
        iWaterTabBar.forceDisconnect();

    }

    //set BlueTooth
    public void setBlueTooth()
    {
        // Obtains the shared Bluetooth helper bound to this activity; the listener below carries
        // all connection events back to this screen.
        iWaterTabBar = BlueTooth.initBlueTooth(this);
        iWaterTabBar.setOnBlueToothConnectingListener(new BlueTooth.OnBlueToothConnectListener()
        {
            @Override
            public void OnBlueToothConnectFailed() {
                // A failed connection shows the retry alert; the overlay stays up until it is
                // dismissed.
                connectFail();
            }

            @Override
            public void OnBlueToothConnecting() {

            }

            @Override
            public void OnBlueToothConnectionFinished() {

            }

            @Override
            public void OnBlueToothFinishedAllAction() {

            }

            @Override
            public void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic)
            {

                // Reads arrive in sequence: the passcode characteristic first, which triggers
                // readDeviceInfo(false), then device info. Characteristics are compared by
                // reference, and anything other than the passcode is treated as device info. It is
                // acted on only while the manual page is current.
                if(characteristic == iWaterTabBar.characteristicPassCode)
                {
                    Log.i("read PassCode: ", characteristic.getUuid().toString());
                    iWaterTabBar.readDeviceInfo(false);
                }
                else
                {
                    Log.i("read deviceInfo: ", characteristic.getUuid().toString());
                    if(tabBarIndex == TAB_BAR_MANUAL)
                    {
                        manualPageAction(characteristic);
                    }

                }


            }

            @Override
            public void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic)
            {
                // After a write on the manual page, the animation is set to match isStartWatering
                // on the UI thread, and the connection is closed.
                if(tabBarIndex == TAB_BAR_MANUAL)
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            manualView.startAnimation(manualView.isStartWatering);
                        }
                    });
                    iWaterTabBar.disConnect();
                }

            }

            @Override
            public void OnBlueToothDataDidDisconnected()
            {
                // Any disconnect hides the connecting overlay, whichever path caused it.
                setConnectingViewVisible(false);

            }


        });



    }

    /**
     * Decides the manual command from the device-info bytes. Byte 10 bit 0 gates a start: 0x03 & 1
     * is 1, so watering is queued, while 0x02 & 1 is 0, so lowBatteryAlert is shown instead. A
     * stop is queued without checking the bit. The array must hold at least 11 bytes.
     */
    private void manualPageAction(BluetoothGattCharacteristic characteristic)
    {
        Log.i("characteristicInfo: ", "manualPageAction: ");
        byte[] deviceInfo = characteristic.getValue();
        byte batteryLevel = deviceInfo[2];
        final Boolean isXorCommandAllow = ((deviceInfo[10] & 1) == 1) ? true:false;
        if(manualView.isStartWatering == true)
        {
            if(isXorCommandAllow == true)
            {
                iWaterTabBar.addWateringToQueue(true);
            }
            else
            {
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        // The alert is built on the UI thread because this runs from a Bluetooth
                        // callback.
                        lowBatteryAlert();
                    }
                });

            }

        }
        else
        {
            iWaterTabBar.addWateringToQueue(false);
        }
    }


    /**
     * Zone switching is two-step. OnZoneButtonWillClick can veto it by returning false, during a
     * connection or when the zone being left (selectedZone, not the previousZone argument) fails
     * the same cycle validation as Done. OnZoneButtonClicked then applies the change.
     */
    public void setZoneButton()
    {
        ScrollViewZoneButtonClass scrollViewZoneButtonClass = findViewById(R.id.horizontalScrollViewForZoneButton);
        scrollViewZoneButtonClass.setOnZoneButtonClickListener(new ScrollViewZoneButtonClass.OnZoneButtonClickListener()
        {
            @Override
            public Boolean OnZoneButtonWillClick(int previousZone, int zone) {
                if(iWaterTabBar.isConnecting == true)
                {
                    return false;
                }

                DeviceSetting deviceSetting = dataBaseTabBar.deviceSettings[dataBaseTabBar.selectedZone - 1];
                Log.i("OnZoneButtonWillClick", String.valueOf(dataBaseTabBar.selectedZone));
                if(deviceSetting.mode == DeviceSetting.DEVICE_SETTING_MODE_CYCLE)
                {
                    if(deviceSetting.cycleSwitch == 1)
                    {
                        Boolean isCycleRunTimeMoreThanFiveMin = settingView.settingListAdaptor.isCycleRunTimeMoreThanFiveMin();
                        Boolean isCycleDelayTimeMoreThanFiveMin = settingView.settingListAdaptor.isCycleDelayTimeMoreThanFiveMin();
                        Log.i(TAG, "isCycleRunTimeMoreThanFiveMin: " + isCycleRunTimeMoreThanFiveMin);
                        Log.i(TAG, "isCycleDelayTimeMoreThanFiveMin: " + isCycleDelayTimeMoreThanFiveMin);
                        if((isCycleRunTimeMoreThanFiveMin == false) || (isCycleDelayTimeMoreThanFiveMin == false))
                        {
                            lessThan5SecAlert();
                            return false;
                        }
                        if(settingView.settingListAdaptor.isStartTimeAndStopTimeNotEqual() == false)
                        {
                            equalStartTimeAndStopTimeAlert();
                            return false;
                        }

                    }
                }

                return true;
            }

            @Override
            public void OnZoneButtonClicked(int index) {
                // selectedZone is updated before the pages reload, because every loader reads it.
                // The index is stored as given, so it must use the same 1-based numbering: tapping
                // zone 3 makes the pages read deviceSettings[2].
                dataBaseTabBar.selectedZone = index;
                Log.i("OnZoneButtonClicked", String.valueOf(dataBaseTabBar.selectedZone));
                rainView.loadRainDataToView();
                settingView.loadSettingToView();
                manualView.setManualTitle();
                manualView.loadManualTime();
            }


        });

    }
}
