/*
 * Drives the main light-control screen, which has four slots. Each slot is either a stored light
 * or an "Add Light Source" slot, and shows a name, a colour circle, flash and Bluetooth icons, a
 * brightness slider and a firmware-update cover. Every refresh goes through loadAndSetView, which
 * rebuilds the slots' visibility before the top views, sliders and icons read sliderViews. The
 * shared dataBase fields editingScene and editingDevice pick the scene and light that sliders,
 * buttons and started activities work on; ALL_OFF means the lights are off and editing is blocked.
 * Connection callbacks check passcode and firmware, finder callbacks add new lights, and a
 * brightness drag streams scene packets until release sends one final packet.
 */
package au.com.cybeza.vibrancelabrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.Color.VibranceColorActivity;
import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUScanActivity;
import au.com.cybeza.vibrancelabrary.Edit.VibranceEditMyLight;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.Music.VibranceMusicActivity;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.Vibrance;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibranceFinder;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibrancePacket;
import au.com.cybeza.vibrancelabrary.Support.CustomView.STHorizontalScrollButtonView;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SliderBar;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import au.com.cybeza.vibrancelabrary.Support.CustomView.VerticalSeekBar;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;
import au.com.cybeza.vibrancelabrary.Support.ParameterPasser;
import au.com.cybeza.vibrancelabrary.Timer.VibranceTimerActivity;

import hk.com.welviro.bluetooth.FTBluetoothAdapter;
import hk.com.welviro.welviro.FTLog;

/**
 * Screen with four fixed slots indexed 0 to 3. Slot i shows stored light i when i <
 * dataBase.count(), and slot count() is the add slot.
 */
public class VibranceMainActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Root views of the four slots. Every other per-slot lookup searches inside these, so they
     * must be filled by initAllFullSliderView before any other view setup runs.
     */
    RelativeLayout[] sliderViews = new RelativeLayout[4];
    VerticalSeekBar[] verticalSliders = new VerticalSeekBar[4];
    /**
     * Per-slot flag set to true when a brightness drag starts. Elements stay null until onResume
     * or onPause first clears them to false.
     */
    Boolean[] isSendingBrightnesses = new Boolean[4];
    private VibranceFinder finder;
    /**
     * Non-null while a wrong-passcode dialog is scheduled or showing. It stops further mismatches
     * from queuing more dialogs and is cleared only when the user deletes the light.
     */
    private Handler wrongPasscodeDeleteHandler;

    /**
     * Finds the four slot roots, shows one slot per stored light plus one add slot, and wires each
     * slot's firmware-update cover.
     */
    private void initAllFullSliderView() {
        sliderViews[0] = findViewById(R.id.view_full_slider_view_0);
        sliderViews[1] = findViewById(R.id.view_full_slider_view_1);
        sliderViews[2] = findViewById(R.id.view_full_slider_view_2);
        sliderViews[3] = findViewById(R.id.view_full_slider_view_3);

        // With 2 lights, slot 3 is hidden here and slots 0 to 2 are shown by the next loop.
        for (int i = dataBase.count() + 1; i < 4; i++) {
            sliderViews[i].setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < dataBase.count() + 1; i++) {
            new FTLog().p(this, " count " + String.valueOf(dataBase.count()));
            // With 4 lights the loop runs i up to 4, so this guard keeps the index inside the
            // four-slot array.
            if (i < 4) {
                sliderViews[i].setVisibility(View.VISIBLE);
            }
        }
        LinearLayout[] layouts = new LinearLayout[4];
        for (int i = 0; i < 4; i++) {
            layouts[i] = sliderViews[i].findViewById(R.id.vibrance_slider_dfu_cover);
            Button button = layouts[i].findViewById(R.id.vibrance_slider_dfu_cover_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connection work is stopped before opening the firmware-update scan screen.
                    vibrance.stop();
                    isHomeClicked = true;
                    Intent intent = new Intent(VibranceMainActivity.this, VibranceDFUScanActivity.class);
                    startActivity(intent);
                }
            });
            // Slots without a stored light never show the update cover, even if it was shown
            // before a light was deleted.
            if (i<dataBase.count()) {

                new FTLog().p(this, String.valueOf(dataBase.deviceInfos[i].fwVersion));
                // Any firmware version other than the latest one, whether older or newer, covers
                // the slot with the update prompt.
                if (dataBase.deviceInfos[i].fwVersion != VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                    showReminderAtIndex(i, true);
                } else {
                    showReminderAtIndex(i, false);
                }
            } else {
                showReminderAtIndex(i,false);
            }
        }

        // Name labels and listeners depend on count(), so they are rebuilt on every refresh.
        setNameButton();
    }

    /**
     * Shared handler for both top buttons of every slot. It finds the slot whose button was
     * pressed, then either starts a device search for the add slot or opens colour editing for an
     * RGB light.
     */
    private void leftRightButtonAction(View view) {
        for (int i = 0; i < sliderViews.length; i++) {
            Button leftButton = sliderViews[i].findViewById(R.id.button_top_left);
            Button rightButton = sliderViews[i].findViewById(R.id.button_top_Right);
            // Set before the match test, so when an activity opens or the search starts,
            // editingDevice equals the pressed slot's index.
            dataBase.editingDevice = i;
            // type 1 is a colour light
            if (view == leftButton) {
                // Nothing happens for any slot while the all-off scene is selected.
                if (dataBase.editingScene == VibranceIdentifier.ALL_OFF) {
                    return;
                }
                // The add slot starts a search, and the scanning overlay stays until a finder
                // callback or onResume hides it.
                if (i == dataBase.count()) {
                    showFinding(true);
                    // Connection work is stopped during the search; onNoDeviceFound restarts it.
                    vibrance.stop();
                    finder.start();
                    return;
                } else if (dataBase.deviceInfos[i].type == VibranceIdentifier.TYPE_RGB) {
                    Intent intent = new Intent(getApplicationContext(), VibranceColorActivity.class);
                    startActivity(intent);
                    return;
                }
            }
            if (view == rightButton) {
                //if scene = 255
                if (dataBase.editingScene == VibranceIdentifier.ALL_OFF) {
                    return;
                }
                if (i == dataBase.count()) {
                    showFinding(true);
                    vibrance.stop();
                    finder.start();
                    return;
                } else if (dataBase.deviceInfos[i].type == VibranceIdentifier.TYPE_RGB) {
                    Intent intent = new Intent(getApplicationContext(), VibranceColorActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds every slot from dataBase. The slot roots must come first because the other setters
     * look up child views through sliderViews.
     */
    private void loadAndSetView() {
        initAllFullSliderView();
        setTopView();
        setVerticalSlider();
        setAllIcon();
    }

    /**
     * On Lollipop and later, asks for fine location, which is needed for Bluetooth scanning. If it
     * is already granted, it goes straight to the Bluetooth-enable prompt. Otherwise the answer
     * arrives in onRequestPermissionsResult under request code 200.
     */
    private void loadPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Boolean permissionGranted = (ActivityCompat.checkSelfPermission(VibranceMainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted) {
                Log.i("loadPermissions: ", "permissionGranted");
                FTBluetoothAdapter adapter = new FTBluetoothAdapter(this);

                if (!adapter.isEnabled()) {
                    adapter.showEnableBluetoothAlert(VibranceMainActivity.this);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 200);
            }
        }

    }

    /**
     * Shows a dialog that cannot be dismissed and offers only deletion of the light at index. It
     * is reached one second after a connection reports a passcode that differs from the stored
     * one.
     */
    private void passcodeNotEqualDialog(final int index) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        AlertDialog dialog = builder.setTitle("Warning").setCancelable(false)
                .setMessage(dataBase.deviceInfos[index].name + " is no longer controlled by your smart device/phone. Press Delete to remove it.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Deletion changes count(), so the views are rebuilt right away to
                                // shift the remaining lights into lower slots.
                                dataBase.deleteDeviceAtIndex(index);
                                loadAndSetView();
                                // Clearing the handler lets a later passcode mismatch schedule a
                                // new dialog.
                                if (wrongPasscodeDeleteHandler != null) {
                                    wrongPasscodeDeleteHandler.removeCallbacksAndMessages(null);
                                    wrongPasscodeDeleteHandler = null;
                                }
                                // Restarts the connection work that was stopped when the mismatch
                                // was detected.
                                vibrance.start();
                            }
                        });
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sets up the five-button scene strip. Button 0 is the all-off state and button n is scene n -
     * 1, so scene 2 is selected as button 3 and ALL_OFF maps to button 0.
     */
    private void sceneButton() {
        STHorizontalScrollButtonView sceneLayout = findViewById(R.id.STHorizontalScrollButtonView);
        sceneLayout.setCount(5);
        if (dataBase.editingScene == VibranceIdentifier.ALL_OFF) {
            sceneLayout.setSelectedAtIndex(0);
        } else {
            sceneLayout.setSelectedAtIndex(dataBase.editingScene + 1);
        }

        for (int i = 0; i < dataBase.countOfShow; i++) {
            VibranceShow show = dataBase.shows[i];
            // With no stored lights, every show is forced disabled and the timer buttons are
            // turned off.
            if (dataBase.count() == 0) {
                show.enable = 0;
                sceneLayout.setBottomButtonEnable(false);
            } else {
                sceneLayout.setBottomButtonEnable(true);
            }
            // A scene button's icon is shown only when bit 0 or bit 1 of its show's enable value
            // is set. For example, enable 2 shows it and enable 4 hides it.
            if ((show.enable & 0x01) != 0x01 && (show.enable & 0x02) != 0x02) {
                sceneLayout.setIconHiddenAtIndex(true, i + 1);
            } else {
                sceneLayout.setIconHiddenAtIndex(false, i + 1);
            }
        }
        // The all-off button never shows an icon.
        sceneLayout.setIconHiddenAtIndex(true, 0);

        sceneLayout.setOnSTButtonClickListener(new STHorizontalScrollButtonView.OnSTButtonClickListener() {
            @Override
            public void OnSTButtonClicked(int index) {
                if (index != 0) {
                    // Button 1 selects scene 0, and so on.
                    dataBase.editingScene = index - 1;
                } else {
                    dataBase.editingScene = VibranceIdentifier.ALL_OFF;
                }
                // Views are rebuilt before sending, so sliders and colours show the new scene.
                // Then every stored light gets a play packet for it, or all lights get the off
                // packet.
                loadAndSetView();
                if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                    for (int i = 0; i < dataBase.count(); i++) {
                        VibranceScene scene = dataBase.scenes[i][dataBase.editingScene];
                        VibranceShow show = dataBase.shows[dataBase.editingScene];
                        vibrance.writeAtIndex(i, VibrancePacket.playScene(scene, show));
                    }
                } else {
                    vibrance.writeAll(VibrancePacket.off());
                }
            }

            @Override
            public void OnSTBottomButtonClicked(int index) {
                // The timer screen opens only from the bottom button of the scene that is already
                // selected, and never from the all-off button.
                if (index == dataBase.editingScene + 1 && index != 0) {
                    Intent intent = new Intent(getApplicationContext(), VibranceTimerActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public Boolean OnSTButtonWillClick(int selectedIndex, int clickedIndex) {
                if (finder.isStarted()) {
                    return false;
                } else {
                    if (selectedIndex == clickedIndex) {
                        return false;
                    } else {
                        if (selectedIndex != 0) {
                            dataBase.updateSceneWithSceneNumber(selectedIndex - 1);
                        }
                        return true;
                    }
                }
            }
        });
    }

    /**
     * Dims the flash and Bluetooth icons of empty slots. For stored lights it sets them from the
     * scene's flash switch and the live connection state.
     */
    private void setAllIcon() {
        for (int i = dataBase.count(); i < 4; i++) {
            setFxIconOn(false, i);
            setBluetoothIconOn(false, i);
        }
        for (int i = 0; i < dataBase.count(); i++) {
            // In the all-off state, flash icons of stored lights keep whatever they last showed.
            if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                if (dataBase.scenes[i][dataBase.editingScene].flashSwitch == 1) {
                    setFxIconOn(true, i);
                } else {
                    setFxIconOn(false, i);
                }
            }
            // areConnected() is indexed by slot, so its length must cover count().
            setBluetoothIconOn(vibrance.areConnected()[i], i);
        }
    }

    /**
     * A connected light gets a white tint at its current alpha. A disconnected stored light is
     * fully opaque in the disconnected colour. An empty slot is white at alpha 48.
     */
    private void setBluetoothIconOn(Boolean on, int index) {
        ImageView imageView = sliderViews[index].findViewById(R.id.imageView_icon_bluetooth);

        if (on) {
            imageView.setColorFilter(getResources().getColor(R.color.white));
        } else {
            if (index < dataBase.count()) {
                imageView.setImageAlpha(255);
                imageView.setColorFilter(getResources().getColor(R.color.bluetooth_icon_disconnected));
            } else {
                imageView.setImageAlpha(48);
                imageView.setColorFilter(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Builds the device finder and its listener. A found device becomes temporary data for a new
     * light, and configuration continues in VibranceConfigActivity. A failed search shows a short
     * notice and resumes connection work.
     */
    private void setFinder() {
        finder = new VibranceFinder(this);
        finder.setOnVibranceFinderListener(new VibranceFinder.OnVibranceFinderListener() {
            @Override
            public void onVibranceDeviceFound(String UUID, int type, int fwVersion) {
                new FTLog().p(getApplicationContext(), "");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showFinding(false);
                        dataBase.addNewLightTempDataWithUUID(UUID, type, fwVersion);
                        // editingDevice is set to count() once the temporary data is added, and
                        // VibranceConfigActivity is opened for that index.
                        dataBase.editingDevice = dataBase.count();
                        Intent intent = new Intent(VibranceMainActivity.this, VibranceConfigActivity.class);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onNoDeviceFound() {
                // Safe to call off the UI thread, because showFinding posts its hide step.
                showFinding(false);
                runOnUiThread (new Runnable() {
                    public void run() {
                        showNoDeviceFound(true);
                        // Dims the Bluetooth icon of the add slot, which sits at index count().
                        setBluetoothIconOn(false,dataBase.count());
                    }
                });
                // Resumes the connection work stopped when the search began.
                vibrance.start();
            }
        });
    }

    /**
     * Flash icon uses alpha 255 when on and 48 when off; the tint is left unchanged.
     */
    private void setFxIconOn(Boolean on, int index) {
        ImageView imageView = sliderViews[index].findViewById(R.id.imageView_icon_flash);
        if (on) {
            imageView.setImageAlpha(255);
        } else {
            imageView.setImageAlpha(48);
        }
    }

    private void setNameButton() {
        Button[] buttons = new Button[4];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = sliderViews[i].findViewById(R.id.button_name);

            final int finalI = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the all-off state, on the add slot, or during a search, pressing a name
                    // does nothing. Otherwise it opens the light editor for that slot.
                    if (dataBase.editingScene == VibranceIdentifier.ALL_OFF) {
                        return;
                    } else if (finalI < dataBase.count()) {
                        if (finder.isStarted()) {
                            return;
                        }
                        dataBase.editingDevice = finalI;
                        Intent intent = new Intent(getApplicationContext(), VibranceEditMyLight.class);
                        startActivity(intent);
                    }
                }
            });
        }
        // Labels are written after listeners are attached; stored lights then overwrite their
        // slots with the saved name.
        for (int i = dataBase.count(); i < buttons.length; i++) {
            buttons[i].setText("Add Light Source");
        }
        for (int i = 0; i < dataBase.count(); i++) {
            buttons[i].setText(dataBase.deviceInfos[i].name);
        }
    }

    /**
     * Moves the slot's thumb label and fill bar to match a brightness value in 0 to 255. It runs
     * posted to the slider so that view heights are measured.
     */
    private void setThumbValueAndPosition(final int value, final int index) {
        verticalSliders[index].post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "value: " + String.valueOf(value));
                TextView textView = sliderViews[index].findViewById(R.id.light_thrumb);
                // Label shows a percentage. For example, value 128 gives 128 / 255 * 100 = 50.19,
                // truncated to 50.
                textView.setText(String.valueOf((int) (value / 255.0f * 100)));
                int sliderHeight = verticalSliders[index].getHeight();
                // ratio spreads the travel, slider height minus label height, over 255 steps.
                // thumbY = (255 - value) * ratio puts the thumb at the top for 255 and at the
                // lowest point for 0.
                float ratio = ((float) (sliderHeight - textView.getHeight())) / 255.0f;
                float thumbY = 255 * ratio - value * ratio;
                float quarter = (float) (sliderHeight / 255);
                float fillY = sliderHeight - value * quarter;


                SliderBar sliderBar = sliderViews[index].findViewById(R.id.light_sliderBar);

                sliderBar.setY(thumbY);
                ViewGroup.LayoutParams layoutParams = sliderBar.getLayoutParams();
                // The bar starts at thumbY and is ratio * value + label height tall, so it always
                // reaches the slider bottom. For example, height 555, label 45 and value 128 give
                // ratio 2, thumbY 254, bar height 301, and 254 + 301 = 555.
                layoutParams.height = (int) (ratio * value) + textView.getHeight();
                sliderBar.setLayoutParams(layoutParams);

                textView.setY(thumbY);
            }
        });
    }

    /**
     * For each slot, shows either the add view or the normal top view. A stored light's circle is
     * coloured by the selected scene: start colour for RGB lights, white for other types, black in
     * the all-off state.
     */
    private void setTopView() {
        LinearLayout[] addViews = new LinearLayout[4];
        LinearLayout[] mainViews = new LinearLayout[4];

        for (int i = 0; i < addViews.length; i++) {
            addViews[i] = sliderViews[i].findViewById(R.id.viewTop_add);
            mainViews[i] = sliderViews[i].findViewById(R.id.viewTop_normal);
        }

        for (int i = dataBase.count(); i < addViews.length; i++) {
            addViews[i].setVisibility(View.VISIBLE);
            mainViews[i].setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < dataBase.count(); i++) {
            addViews[i].setVisibility(View.INVISIBLE);
            mainViews[i].setVisibility(View.VISIBLE);

            TopCircleView topCircleView = mainViews[i].findViewById(R.id.topCircleView_main_color);
            if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                VibranceScene scene = dataBase.scenes[i][dataBase.editingScene];
                if (dataBase.deviceInfos[i].type == VibranceIdentifier.TYPE_RGB) {
                    topCircleView.setCircleColor(scene.startColor.javaColor);
                } else {
                    topCircleView.setCircleColor(Color.WHITE);
                }
            } else {
                topCircleView.setCircleColor(Color.BLACK);
            }
        }
    }

    /**
     * Sets each slot's slider from the selected scene's max intensity and attaches drag listeners.
     * Empty slots and the all-off state show 0. A drag streams packets while moving and sends one
     * final play packet on release.
     */
    private void setVerticalSlider() {
        for (int i = 0; i < verticalSliders.length; i++) {
            // Reads deviceInfos for all four slots, including empty ones, so the array must hold
            // at least four entries.
            VibranceDeviceInfo deviceInfo = dataBase.deviceInfos[i];
            verticalSliders[i] = sliderViews[i].findViewById(R.id.customVerticalSeekBar);
            SliderBar sliderBar = sliderViews[i].findViewById(R.id.light_sliderBar);
            int currentValue = 0;
            if (i < dataBase.count()) {
                if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                    VibranceScene scene = dataBase.scenes[i][dataBase.editingScene];
                    currentValue = scene.maxIntensity;
                    // Fill bar colour follows the same rule as the top circle: the scene start
                    // colour for RGB lights, white otherwise.
                    if (deviceInfo.type == VibranceIdentifier.TYPE_RGB) {
                        sliderBar.setColor(scene.startColor.javaColor);
                    } else {
                        sliderBar.setColor(Color.WHITE);
                    }
                    verticalSliders[i].setEnabled(true);
                } else {
                    verticalSliders[i].setEnabled(false);
                }
            }
            verticalSliders[i].setValue(currentValue);
            setThumbValueAndPosition(currentValue, i);
            // Empty slots are never draggable, nor any slot in the off state.
            if (i >= dataBase.count() || dataBase.editingScene == VibranceIdentifier.ALL_OFF) {
                verticalSliders[i].setEnabled(false);
            } else {
                verticalSliders[i].setEnabled(true);
            }

            final int finalI = i;
            final VerticalSeekBar slider = verticalSliders[i];
            slider.setOnSeekBarMoveListener(new VerticalSeekBar.OnSeekBarMoveListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress) {
                    if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                        // Slider progress is 0 to 100 and the scene stores 0 to 255. For example,
                        // progress 50 gives 127.5, stored as 127.
                        dataBase.scenes[finalI][dataBase.editingScene].maxIntensity = (int) (progress / 100.0f * 255.0f);
                        setThumbValueAndPosition(dataBase.scenes[finalI][dataBase.editingScene].maxIntensity, finalI);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                        Log.i(TAG, "onStartTrackingTouch: " + String.valueOf(dataBase.scenes[finalI][dataBase.editingScene].maxIntensity));
                        dataBase.editingDevice = finalI;
                        // Marks the slot as sending and starts continuous writes. Each packet is
                        // then built by the listener registered in setVibranceWritingListener from
                        // the intensity updated above.
                        isSendingBrightnesses[finalI] = true;
                        vibrance.startWriteContinuouslyAtIndex(finalI);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.i(TAG, "onStopTrackingTouch: ");
                    if (dataBase.editingScene != VibranceIdentifier.ALL_OFF) {
                        // The value is read again from the slider at release, so the stored
                        // intensity matches the final position.
                        float value = slider.getProgress() / 100.0f * 255.0f;
                        dataBase.scenes[finalI][dataBase.editingScene].maxIntensity = (int) value;
                        setThumbValueAndPosition(dataBase.scenes[finalI][dataBase.editingScene].maxIntensity, finalI);
                        // The stream is stopped before the final packet is written, so the light
                        // ends on the released value.
                        vibrance.stopWriteContinuouslyAtIndex(finalI);
                        VibranceScene scene = dataBase.scenes[finalI][dataBase.editingScene];
                        VibranceShow show = dataBase.shows[dataBase.editingScene];
                        vibrance.writeAtIndex(finalI, VibrancePacket.playScene(scene, show));
                    }
                }
            });
        }
    }

    /**
     * Registers connection callbacks. The returned Boolean tells Vibrance whether a finished
     * connection is accepted. False is returned on a firmware mismatch, after showing the slot's
     * update cover, and on a passcode mismatch.
     */
    private void setVibrance() {
        vibrance.setOnBlueToothConnectingListener(new Vibrance.OnVibranceListener() {
            @Override
            public Boolean onVibranceConnectFinished(final int index, int type, int passcode, int fwVersion) {
                new FTLog().p(getApplicationContext(), "onVibranceConnectFinished");
                // A reported passcode of 0 or one equal to the stored value passes the check.
                if (passcode == 0 || passcode == dataBase.deviceInfos[index].passcode) {
                    if (fwVersion != VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                        showReminderAtIndex(index, true);
                        return false;
                    }
                    if (fwVersion == VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                        showReminderAtIndex(index, false);
                    }
                    runOnUiThread (new Runnable() {
                        public void run() {
                            setBluetoothIconOn(true, index);
                        }
                    });
                    return true;
                } else {
                    // One pending or open wrong-passcode dialog at a time; later mismatches are
                    // turned down until the user deletes the light.
                    if (wrongPasscodeDeleteHandler != null) {
                        return false;
                    }
                    //Alert
                    new FTLog().p(getApplicationContext(), " WRONG PASSCODE : " + String.valueOf(passcode) + " , saved passcode : " + String.valueOf(dataBase.deviceInfos[index].passcode));
                    vibrance.stop();
                    // Connection work is stopped, then the dialog is posted on the main looper one
                    // second later, since this callback may run off the UI thread.
                    wrongPasscodeDeleteHandler = new Handler(Looper.getMainLooper());
                    wrongPasscodeDeleteHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            passcodeNotEqualDialog(index);
                        }
                    }, 1000);

                    return false;
                }
            }

            @Override
            public void onVibranceDisconnected(final int index) {
                runOnUiThread (new Runnable() {
                    public void run() {
                        setBluetoothIconOn(false, index);
                    }
                });
            }
        });
    }

    /**
     * Supplies the packet for each continuous write. The light at the streaming index is sent the
     * play packet for its current scene data, so every tick carries the newest slider intensity.
     */
    private void setVibranceWritingListener() {
        vibrance.setOnVibranceWritingContinuousListener(new Vibrance.OnVibranceWritingContinuousListener() {
            @Override
            public byte[] onContinuouslyWritingAtIndex(int index) {
                new FTLog().p(getApplicationContext(), String.valueOf(index));
                // This listener is only streamed after onStartTrackingTouch, which requires
                // editingScene != VibranceIdentifier.ALL_OFF, so the scene index is a real scene here.
                return VibrancePacket.playScene(dataBase.scenes[index][dataBase.editingScene], dataBase.shows[dataBase.editingScene]);
            }
        });
    }

    /**
     * Showing sets visibility directly and must be called on the UI thread. Hiding is posted to
     * the UI thread so finder callbacks on other threads can call it.
     */
    private void showFinding(Boolean show) {
        final RelativeLayout view = findViewById(R.id.view_finding);
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * The no-device notice hides itself after 2000 ms. The Handler binds to the calling thread's
     * looper, so this must be called on the UI thread.
     */
    private void showNoDeviceFound(Boolean show) {
        final LinearLayout view = findViewById(R.id.view_no_device_found);
        if (show) {
            view.setVisibility(View.VISIBLE);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.INVISIBLE);
                }
            }, 2000);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The view lookup runs on the caller's thread and only the visibility change is posted to the
     * UI thread, so connection callbacks can call this.
     */
    private void showReminderAtIndex(int index, final Boolean show) {
        final LinearLayout dfuReminder = sliderViews[index].findViewById(R.id.vibrance_slider_dfu_cover);
        runOnUiThread (new Runnable(){
            @Override
            public void run() {
                if (show) {
                    dfuReminder.setVisibility(View.VISIBLE);
                } else {
                    dfuReminder.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void helpDidClick(View view) {
        // The help index must be set before the help screen starts, because that screen reads it
        // from the shared help data.
        VibranceHelpData.shareHelpData().setHelpIndex(VibranceHelpData.HELP_INDEX_MY_LIGHT);
        Intent intent = new Intent(getApplicationContext(), VibranceHelpActivity.class);
        startActivity(intent);
    }

    public void homeDidClick(View view) {
        // When home is disabled the button does nothing; onCreate greys its text to match.
        if (VibranceHome.enable) {
            isHomeClicked = true;
            vibrance.stop();
            // Resets the selection to scene 0 before leaving this screen.
            dataBase.editingScene = 0;
            finish();
        }
    }

    /**
     * Both top buttons route into leftRightButtonAction, which tells them apart by comparing the
     * clicked view.
     */
    public void leftTopButtonDidClick(View view) {
        new FTLog().p(getApplicationContext(), "");
        leftRightButtonAction(view);
    }

    public void musicDidClick(View view) {
        Intent intent = new Intent(getApplicationContext(), VibranceMusicActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch depends only on the request code; the result code is not read.
        if (requestCode == 1) {
            Log.i(TAG, "onActivityResult: BT ON");
        } else {
            Log.i(TAG, "onActivityResult: BT OFF");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrance_main);
        new FTLog().p(this, "LIGHT 2018 START");

        // Marks the first resume after creation; onResume consumes it to run the firmware check
        // once.
        ParameterPasser.isFirstEntry = true;

        if (!VibranceHome.enable) {
            Button homeButton = findViewById(R.id.button_light_home);
            homeButton.setTextColor(ContextCompat.getColor(this, R.color.disable_text_color));
        }
        // Permissions are requested and stored data loaded before the finder and connection
        // listeners are attached.
        loadPermissions();
        dataBase.loadAll();
        setFinder();

        setVibrance();
    }

    /**
     * 暂停主界面
     * 复写实现
     */
    @Override
    protected void onPause() {
        // Drag flags are cleared and the selected scene saved so edits made here are kept while
        // other screens run.
        super.onPause();

        Log.i(TAG, "onPause: ");

        showFinding(false);

        for (int i = 0; i < isSendingBrightnesses.length; i++) {
            isSendingBrightnesses[i] = false;
        }
        if (dataBase != null) {
            dataBase.updateScene();
        }

    }

    /**
     * Implement the permission控制
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 200 is the request code used by loadPermissions. Once granted, the Bluetooth-enable
        // prompt is shown if the adapter is off.
        switch (requestCode)
        {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Activity还活着，我们得到了新的允许
                    FTBluetoothAdapter adapter = new FTBluetoothAdapter(this);
                    if (!adapter.isEnabled()) {
                        adapter.showEnableBluetoothAlert(VibranceMainActivity.this);
                    }
                }
                else
                {
                    // Activity还活着，我们被拒绝
                    if(this != null && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        new FTLog().p(this, "onResume: ");

        // Data is reloaded and all views rebuilt on every resume, since other screens may have
        // added, edited or deleted lights and scenes.
        ParameterPasser.isDeleteing = false;
        shouldAllowBack = false;
        dataBase.loadAll();
        loadAndSetView();
        for (int i = 0; i < isSendingBrightnesses.length; i++) {
            isSendingBrightnesses[i] = false;
        }
        showFinding(false);
        // Any running search is stopped and its overlays cleared when returning to this screen.
        if (finder != null) {
            finder.stop();
        }
        showNoDeviceFound(false);
        sceneButton();

        // Only on the first resume after creation: if any stored light is not on the latest
        // firmware, the update scan opens. The early return skips registering the writing listener
        // for this resume.
        if (ParameterPasser.isFirstEntry == true) {
            ParameterPasser.isFirstEntry = false;
            for(int i = 0; i < dataBase.count(); i++) {
                if (dataBase.deviceInfos[i].fwVersion != VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                    isHomeClicked = true;
                    Intent intent = new Intent(this, VibranceDFUScanActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }
        setVibranceWritingListener();
    }

    /**
     * Shares the same handler as the left button; leftRightButtonAction tells them apart by the
     * clicked view.
     */
    public void rightTopButtonDidClick(View view) {
        new FTLog().p(getApplicationContext(), "");
        leftRightButtonAction(view);
    }

}
