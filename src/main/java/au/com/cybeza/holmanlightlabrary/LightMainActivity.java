/*
 * Runs a screen of four light slots, each a slider column tied to one saved device record in
 * LightDataBase and one connection in LightBluetooth, using the same slot index in both. Each
 * resume reloads the database and shows the saved slots plus one "add" slot. It then registers
 * Bluetooth callbacks, reconnects saved devices by uuid, and draws the sliders, top views and
 * icons. While a slider is dragged, its slot flag lets the write callback stream brightness, and
 * release sends the final brightness and on or flash state. Top buttons on the add slot start a
 * scan, and a connection that finishes at index count opens the config screen.
 */
package au.com.cybeza.holmanlightlabrary;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.cybeza.holmanlightlabrary.Color.LightColorActivity;
import au.com.cybeza.holmanlightlabrary.Color.LightColorAdaptor;
import au.com.cybeza.holmanlightlabrary.Edit.LightEditMyLight;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpActivity;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpData;
import au.com.cybeza.holmanlightlabrary.Music.LightMusicActivity;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SliderBar;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import au.com.cybeza.vibrancelabrary.Support.CustomView.VerticalSeekBar;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

/**
 * Slot i is saved when i < dataBase.count(); slot count is the add slot, and the slots above it
 * are hidden.
 */
public class LightMainActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Shared Bluetooth instance; lightBluetoothConnections[i] belongs to slot i, and the listeners
     * set on it are replaced on every resume.
     */
    LightBluetooth holmanLight;
    /**
     * Filled from the layout in initAllFullSliderView; every other view lookup goes through these
     * containers, so that method must run first.
     */
    LinearLayout[] sliderViews = new LinearLayout[4];
    /**
     * Filled in setVerticalSlider; setThumbValueAndPosition posts to these views, so a slot's
     * slider must be set before its thumb is drawn.
     */
    VerticalSeekBar[] verticalSliders = new VerticalSeekBar[4];
    /**
     * One flag per slot. It is true only while that slot's slider is being dragged, and it is
     * cleared on release and in onResume and onPause.
     */
    Boolean[] isSendingBrightnesses = new Boolean[4];
    /**
     * Fetched again in each onResume before any method below reads it.
     */
    LightDataBase dataBase;

    private void initAllFullSliderView () {

        sliderViews[0] = findViewById(R.id.view_full_slider_view_0);
        sliderViews[1] = findViewById(R.id.view_full_slider_view_1);
        sliderViews[2] = findViewById(R.id.view_full_slider_view_2);
        sliderViews[3] = findViewById(R.id.view_full_slider_view_3);

        // With count 2, slot 3 is hidden here, and the next loop shows slots 0 to 2, where slot 2
        // is the add slot.
        for (int i = dataBase.count() + 1; i < 4; i++) {
            sliderViews[i].setVisibility(View.INVISIBLE);
        }

        // The loop runs up to index count, so with four saved lights it reaches 4, and the i < 4
        // check keeps that index off the array.
        for (int i = 0; i < dataBase.count() + 1; i ++) {
            Log.i(TAG, "initAllFullSliderView: count" + String.valueOf(dataBase.count()));
            if (i < 4) {
                sliderViews[i].setVisibility(View.VISIBLE);
            }
        }

        // Needs sliderViews filled, so it runs after the lookups above.
        setNameButton();
    }

    private void initBlueTooth () {

        // The listeners below replace any set on the shared instance earlier, so callbacks go to
        // this activity.
        holmanLight = LightBluetooth.sharedInstance(this);

        holmanLight.setOnBlueToothScannedListener(new LightBluetooth.OnBlueToothScannedListener() {
            @Override
            public void OnScanFailed() {

                // A failed scan hides the searching panel and briefly shows the no-device panel.
                showFinding(false);
                showNoDeviceFound(true);

            }
        });

        holmanLight.setOnBlueToothConnectingListener(new LightBluetooth.OnBlueToothConnectListener() {
            @Override
            public void OnBlueToothConnectFailed(int index) {
                setBluetoothIconOn(false, index);
            }

            @Override
            public void OnBlueToothConnectionFinished(int index) {

                setBluetoothIconOn(true, index);

                // Only a connection at index count is a newly found device in the add slot.
                // Reconnects of saved slots just light their icon.
                if (index == dataBase.count()) {
                    showFinding(false);

                    // LightConfigActivity reads the editing index to know which slot to set up.
                    dataBase.setEditingIndex(index);

                    Intent intent = new Intent (getApplicationContext(), LightConfigActivity.class);
                    startActivity(intent);

                }
            }

            @Override
            public void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic) {

            }


            @Override
            public void OnBlueToothDataDidDisconnected(int index) {
                setBluetoothIconOn(false, index);
            }

            @Override
            public void OnBlueToothStartWriting(int index) {
                // The flag is true only while slot index is being dragged, so brightness is
                // streamed on each write callback during a drag and not otherwise.
                if (isSendingBrightnesses[index] == true) {
                    holmanLight.lightBluetoothConnections[index].sendBrightness();
                }
            }
        });

        // Reconnects every saved slot by its stored uuid; the add slot has no uuid and is skipped.
        for (int i = 0; i < dataBase.count(); i++) {
            holmanLight.lightBluetoothConnections[i].connectToSavedDevice(dataBase.lightDeviceInfos[i].uuid);
        }

    }

    private void leftRightButtonAction (View v) {

        // Each pass sets the editing index to the slot it checks, so a branch that returns leaves
        // the clicked slot as the editing index for the opened screen. A click that matches no
        // returning branch leaves it at 3.
        for (int i = 0; i < sliderViews.length; i++) {

            Button button_L = sliderViews[i].findViewById(R.id.button_top_left);
            Button button_R = sliderViews[i].findViewById(R.id.button_top_Right);
            dataBase.setEditingIndex(i);

            //Left Button on View at position i did click
            if (v == button_L) {

                // If the last view, add light soure is clicked. A scan start.
                if (i == dataBase.count()) {
                    // Scan results arrive through the Bluetooth listeners, and a connection that
                    // finishes at index count then opens the config screen.
                    holmanLight.startScan();
                    showFinding(true);
                    return;
                }

                // If is flash:
                if (dataBase.lightDeviceInfos[i].flashSwitch == 1) {

                    // For a light in flash mode the left button sends speed value 2 and the right
                    // sends 1; no screen opens.
                    holmanLight.lightBluetoothConnections[i].sendFlashSpeed(2);
                    return;

                } else {

                    // Start new view for RGB edit
                    if (dataBase.lightDeviceInfos[i].type == 1) {
                        // Only type 1 lights open the colour screen; other non-flash lights ignore
                        // the button.
                        Intent intent = new Intent(getApplicationContext(), LightColorActivity.class);
                        startActivity(intent);
                        return;
                    }
                }
            }

            //Right Button on View at position i did click
            if (v == button_R) {

                // If the last view, add light source is clicked. A scan start.
                if (i == dataBase.count()) {
                    holmanLight.startScan();
                    showFinding(true);
                    return;
                }

                // If is flash:
                if (dataBase.lightDeviceInfos[i].flashSwitch == 1) {

                    holmanLight.lightBluetoothConnections[i].sendFlashSpeed(1);
                    return;

                } else {
                    // Start new view for RGB edit
                    if (dataBase.lightDeviceInfos[i].type == 1) {
                        Intent intent = new Intent(getApplicationContext(), LightColorActivity.class);
                        startActivity(intent);
                        return;
                    }
                }
            }

        }
    }

    // Setup system permission for the application
    private void loadPermissions() {
        // The fine location check only runs on API 21 and up; on lower versions nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean permissionGranted = hasLocationPermission == PackageManager.PERMISSION_GRANTED;

            if (permissionGranted) {
                Log.i("loadPermissions: ", "permissionGranted");

            } else {
                // Request code 200 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
            }
        }
    }

    // Set all the Icon off at view with index where view.index >= dataBase.count(), and set the others from their state
    private void setAllIcon () {

        // Unused slots, including the add slot, always show both icons dimmed.
        for (int i = dataBase.count(); i < 4; i++) {
            setFxIconOn(false, i);
            setBluetoothIconOn(false, i);
        }

        for (int i = 0; i < dataBase.count(); i++) {

            if (dataBase.lightDeviceInfos[i].flashSwitch == 1) {
                setFxIconOn(true, i);
            } else {
                setFxIconOn(false, i);
            }

            // Reads the live connection flag rather than stored data, so the icon shows the state
            // at the time of resume.
            if (holmanLight.lightBluetoothConnections[i].isConnected) {
                setBluetoothIconOn(true, i);
            } else {
                setBluetoothIconOn(false, i);
            }

        }
    }

    private void setBluetoothIconOn (final Boolean isOn, final int index) {

        // Posted to the UI thread so the Bluetooth callbacks can call it as well as setAllIcon.
        LightMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView bluetoothIcon = sliderViews[index].findViewById(R.id.imageView_icon_bluetooth);

                if (isOn == true) {
                    // Alpha 255 draws the icon fully, and 48 draws it dimmed for off.
                    bluetoothIcon.setImageAlpha(255);
                } else {
                    bluetoothIcon.setImageAlpha(48);
                }
            }
        });

    }

    private void setFxIconOn (Boolean isOn, int index) {
        // No thread hop here; its only caller is setAllIcon during onResume, which runs on the UI
        // thread.
        ImageView MyFxIcon = sliderViews[index].findViewById(R.id.imageView_icon_flash);

        if (isOn == true) {
            MyFxIcon.setImageAlpha(255);
        } else {
            MyFxIcon.setImageAlpha(48);
        }

    }

    // Setup the title of the slide with name will get from dataBase.lightDeviceInfos[i] as name is string type.
    private void setNameButton () {
        Button []myNameButton = new Button[4];

        // A listener is attached to all four buttons, but the check inside makes taps on the add
        // slot and hidden slots do nothing.
        for (int i = 0; i < myNameButton.length; i ++) {
            myNameButton[i] = sliderViews[i].findViewById(R.id.button_name);

            final int finalI = i;

            // Open the edit view for a saved light.
            myNameButton[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalI < dataBase.count()) {
                        // LightEditMyLight reads this index to know which saved light it edits.
                        dataBase.setEditingIndex(finalI);
                        Intent intent = new Intent (getApplicationContext(), LightEditMyLight.class);
                        startActivity(intent);
                    }
                }
            });
        }


        // Setup name for the view left empty
        for (int i = dataBase.count(); i < myNameButton.length; i++) {
            // Runs before the saved names are written; the two loops cover disjoint index ranges.
            myNameButton[i].setText("Add Light Source");
        }
        // Setup name for the view already used
        for (int i = 0; i < dataBase.count(); i++) {
            myNameButton[i].setText(dataBase.lightDeviceInfos[i].name);
        }

    }
    // Setup the thumbValue and draw the light_sliderBar to simulate the brightness.
    private void setThumbValueAndPosition(final int value, final int index) {

        // Posted to the slider so the code runs after layout, when getHeight returns measured
        // sizes instead of 0.
        verticalSliders[index].post(new Runnable() {

            @Override
            public void run() {
                TextView thumbValue = sliderViews[index].findViewById(R.id.light_thrumb);
                thumbValue.setText(String.valueOf(value));

                int heightSlider = verticalSliders[index].getHeight();


                int mediumHeightOfThumb = thumbValue.getHeight();

                // Pixels per brightness unit over the track, leaving room for the thumb label.
                // With a 500 px slider and a 50 px label that is 4.5.
                float hd100v = (heightSlider - mediumHeightOfThumb)/100.0F;
                // Distance of the bar top from the slider top: (100 - value) units. With the
                // numbers above and value 40 it is 60 * 4.5 = 270.
                float redY = 100*hd100v - value*hd100v;

                float perY = heightSlider/100;
                float ThumbY = heightSlider - perY*value;

                SliderBar sliderBar = sliderViews[index].findViewById(R.id.light_sliderBar);
                sliderBar.setY(redY);
                ViewGroup.LayoutParams params = sliderBar.getLayoutParams();
                // Bar height is the value's share plus the label height, so 4.5 * 40 + 50 = 230,
                // and 270 + 230 = 500 keeps the bar's bottom on the slider's bottom. At value 100
                // the bar fills the slider, and at 0 it is only the label's height.
                params.height = (int) (hd100v * value) +  mediumHeightOfThumb;
                sliderBar.setLayoutParams(params);

                // Setup ThumbY
                thumbValue.setY(redY);

            }
        });
    }

    /**
     * Each slot has three stacked top layouts, and exactly one is made visible per slot.
     */
    private void setTopView () {

        LinearLayout[] topView_Add = new LinearLayout[4];
        LinearLayout[] topView_Normal = new LinearLayout[4];
        LinearLayout[] topView_Flash = new LinearLayout[4];

        for (int i = 0; i < topView_Add.length; i++) {

            topView_Add[i] = sliderViews[i].findViewById(R.id.viewTop_add);
            topView_Normal[i] = sliderViews[i].findViewById(R.id.viewTop_normal);
            topView_Flash[i] = sliderViews[i].findViewById(R.id.viewTop_flash);

        }

        // The add slot at index count and the slots after it show the add view.
        for (int i = dataBase.count(); i < topView_Add.length; i++) {
            topView_Add[i].setVisibility(View.VISIBLE);
            topView_Normal[i].setVisibility(View.INVISIBLE);
            topView_Flash[i].setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < dataBase.count(); i++) {

            // A light in flash mode shows the flash top view whatever its type.
            if (dataBase.lightDeviceInfos[i].flashSwitch == 1) {
                topView_Add[i].setVisibility(View.INVISIBLE);
                topView_Normal[i].setVisibility(View.INVISIBLE);
                topView_Flash[i].setVisibility(View.VISIBLE);
            } else {
                topView_Add[i].setVisibility(View.INVISIBLE);
                topView_Normal[i].setVisibility(View.VISIBLE);
                TopCircleView colorView = topView_Normal[i].findViewById(R.id.topCircleView_main_color);

                // Type 1 lights show their stored last colour in the circle, and other types show
                // white.
                if (dataBase.lightDeviceInfos[i].type == 1) {
                    colorView.setCircleColor(LightColorAdaptor.colorDataToColor(dataBase.lightDeviceInfos[i].lastColor));
                } else {
                    colorView.setCircleColor(Color.WHITE);
                }
                topView_Flash[i].setVisibility(View.INVISIBLE);
            }

        }

    }

    private void setVerticalSlider () {

        for (int i = 0; i < verticalSliders.length; i++) {

            // The record is read for every slot, but it is only used when i < count.
            LightDeviceInfo myLightDeviceInfo = dataBase.lightDeviceInfos[i];

            verticalSliders[i] = sliderViews[i].findViewById(R.id.customVerticalSeekBar);
            SliderBar sliderBar = sliderViews[i].findViewById(R.id.light_sliderBar);

            // Unsaved slots stay at 0 and are disabled below, so they cannot be dragged.
            int myBrightness = 0;

            if (i < dataBase.count()) {
                myBrightness = myLightDeviceInfo.brightness;
                if (myLightDeviceInfo.type == 1) {
                    // Same colour rule as the top circle: type 1 uses the stored last colour and
                    // other types use white.
                    sliderBar.setColor(LightColorAdaptor.colorDataToColor(myLightDeviceInfo.lastColor));
                } else {
                    sliderBar.setColor(Color.WHITE);
                }
            }

            verticalSliders[i].setValue(myBrightness);

            setThumbValueAndPosition(myBrightness, i);

            if (i >= dataBase.count()) {
                verticalSliders[i].setEnabled(false);
            } else {
                verticalSliders[i].setEnabled(true);
            }

            final VerticalSeekBar slider = verticalSliders[i];
            final int finalI = i;

            slider.setOnSeekBarMoveListener(new VerticalSeekBar.OnSeekBarMoveListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress) {

                    // The stored value is read before it is overwritten, so a change across zero
                    // can be detected below.
                    int lastProgress = dataBase.lightDeviceInfos[finalI].brightness;

                    Log.i(TAG, "onProgressChanged: beforvalue :" + String.valueOf(lastProgress));

                    Log.i(TAG, "onProgressChanged: aftervalue :" + String.valueOf(progress));

                    dataBase.lightDeviceInfos[finalI].brightness = progress;
                    // Change the value of thumb text
                    setThumbValueAndPosition(dataBase.lightDeviceInfos[finalI].brightness, finalI);


                    // Only crossing zero sends a command here. Going from 30 to 50 sends nothing
                    // in this method, because brightness itself goes out through the write
                    // callback while dragging.
                    if (((lastProgress == 0) && (progress != 0)) ||
                            ((lastProgress != 0) && (progress == 0))) {
                        Log.i(TAG, "onProgressChanged: on or off");
                        // Flash lights toggle flash with progress != 0.
                        if (dataBase.lightDeviceInfos[finalI].flashSwitch == 1) {

                            if (progress == 0) {
                                holmanLight.lightBluetoothConnections[finalI].sendFlashOn(false);
                            } else {
                                holmanLight.lightBluetoothConnections[finalI].sendFlashOn(true);
                            }
                        } else {

                            // Other lights get sendOn on either crossing, and type 1 lights also
                            // queue their last colour.
                            holmanLight.lightBluetoothConnections[finalI].sendOn();
                            if (dataBase.lightDeviceInfos[finalI].type == 1) {
                                holmanLight.lightBluetoothConnections[finalI].sendColorToQueue(dataBase.lightDeviceInfos[finalI].lastColor);
                            }

                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    Log.i(TAG, "onStartTrackingTouch: " + String.valueOf(dataBase.lightDeviceInfos[finalI].brightness));
                    // Turns on per-write brightness streaming for this slot through
                    // OnBlueToothStartWriting.
                    isSendingBrightnesses[finalI] = true;

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    Log.i(TAG, "onStopTrackingTouch: ");
                    // Ends the streaming started in onStartTrackingTouch.
                    isSendingBrightnesses[finalI] = false;
                    // Takes the final position from the slider itself and stores it as the saved
                    // brightness.
                    dataBase.lightDeviceInfos[finalI].brightness = slider.getProgress();
                    setThumbValueAndPosition(dataBase.lightDeviceInfos[finalI].brightness, finalI);

                    // An explicit send of the final value, since streaming stopped when the flag
                    // was cleared.
                    holmanLight.lightBluetoothConnections[finalI].sendBrightness();

                    // Unlike onProgressChanged, the on or flash state is sent on every release,
                    // not only on a change across zero.
                    if (dataBase.lightDeviceInfos[finalI].flashSwitch == 1) {

                        if (slider.getProgress() == 0) {
                            holmanLight.lightBluetoothConnections[finalI].sendFlashOn(false);
                        } else {
                            holmanLight.lightBluetoothConnections[finalI].sendFlashOn(true);
                        }
                    } else {

                        holmanLight.lightBluetoothConnections[finalI].sendOn();
                        if (dataBase.lightDeviceInfos[finalI].type == 1) {
                            holmanLight.lightBluetoothConnections[finalI].sendColorToQueue(dataBase.lightDeviceInfos[finalI].lastColor);
                        }

                    }

                }
            });
        }
    }

    private void showFinding (Boolean doShowFinding) {

        // Showing is only called from button clicks on the UI thread. Hiding also comes from
        // Bluetooth callbacks, so it is posted with runOnUiThread.
        final LinearLayout viewFinding = findViewById(R.id.view_finding);

        if (doShowFinding){
            viewFinding.setVisibility(View.VISIBLE);

        } else {
            LightMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    viewFinding.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    private void showNoDeviceFound (Boolean doShow) {

        final LinearLayout viewNoDevice = findViewById(R.id.view_no_device_found) ;
        if (doShow) {
            viewNoDevice.setVisibility(View.VISIBLE);
            // The no-device panel hides itself 2000 ms after it is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewNoDevice.setVisibility(View.INVISIBLE);
                }
            }, 2000);
        } else {
            LightMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewNoDevice.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    public void helpDidClick(View v) {

        LightHelpData.shareHelpData().setHelpIndex(LightHelpData.HELP_INDEX_MY_LIGHT);

        Intent intent = new Intent(getApplicationContext(), LightHelpActivity.class);
        startActivity(intent);
    }

    public void homeDidClick(View v) {

        // When LightHome.enable is false the home button does nothing; otherwise every saved
        // connection is closed before the screen finishes.
        if (LightHome.enable) {
            for (int i = 0; i < dataBase.count(); i++) {
                holmanLight.lightBluetoothConnections[i].disConnect();
            }
            finish();
        }

    }

    public void leftTopButtonDidClick(View v) {

        Log.i(TAG, "Left ");

        leftRightButtonAction(v);

    }

    public void musicDidClick(View v) {

        Intent intent = new Intent(getApplicationContext(), LightMusicActivity.class);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_light_main);

        // A disabled home button is only greyed out here; homeDidClick does the actual blocking.
        if (!LightHome.enable) {
            Button homeButton = findViewById(R.id.button_light_home);
            homeButton.setTextColor(ContextCompat.getColor(this, R.color.disable_text_color));
        }

        // Fine location is requested because Android Bluetooth LE scanning needs it.
        loadPermissions();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // When app is no longer on screen we will all setup all the slide view is not sending brightnesses to smart lights.
        for (int i = 0; i < isSendingBrightnesses.length; i++) {
            // Stops any drag still streaming brightness while the screen is away.
            isSendingBrightnesses[i] = false;
        }

        // Writes the in-memory records, including brightness changed by the sliders, back through
        // the database.
        dataBase.updateLightSetting();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 200 from loadPermissions is matched, and neither outcome changes any
        // state here.
        switch(requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (this != null) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every method below reads dataBase, so it must be fetched first.
        dataBase = LightDataBase.shareLightDataBase(this);

        // Read user info from dataBase

        initAllFullSliderView();
        // Needs sliderViews, so it must follow initAllFullSliderView.
        setTopView();
        // Must come before setVerticalSlider and setAllIcon, which use holmanLight's connections.
        initBlueTooth();

        // Setup slider view
        setVerticalSlider();

        // Needs holmanLight and sliderViews, so it comes after both are set up.
        setAllIcon();

        // Elements of the array start as null, and this loop gives each one a false value,
        // matching the per-slot rule that only a drag sets it true.
        for (int i = 0; i < isSendingBrightnesses.length; i++) {
            isSendingBrightnesses[i] = false;
        }

        // Both panels are hidden on every resume so a panel from an earlier scan does not stay on
        // screen.
        showFinding(false);

        showNoDeviceFound(false);

    }

    public void rightTopButtonDidClick(View v) {

        Log.i(TAG, "Right: ");

        leftRightButtonAction(v);

    }
}
