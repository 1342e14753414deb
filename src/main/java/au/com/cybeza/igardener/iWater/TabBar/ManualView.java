/*
 * Inflates the manual-watering tab and binds its hour and minute pickers to the selected zone's
 * stored manual time in the shared DataBase. The start button works only while no Bluetooth
 * connection is in progress, and only with a total above zero. It writes the picker values back
 * into the zone's settings, marks watering as started, connects to the saved device and passes the
 * total minutes to the listener. The stop button marks watering as stopped, connects the same way,
 * drops any pending handler work and passes 0, so 0 means stop to the listener. The DataBase must
 * be fetched before the title and pickers are set, since both read from it.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.CustomView.CustomTimeNumberPicker;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;

public class ManualView {
    private Activity manual;
    public View view;
    DataBase dataBaseManual;
    BlueTooth iWaterManual;
    StartOrStopOnClickListener startOrStopOnClicklistener;
    CustomTimeNumberPicker customTimePickerManualHour;
    CustomTimeNumberPicker customTimePickerManualMin;
    ImageButton imageButtonManualStart;
    ImageButton imageButtonManualStop;

    /**
     * Null until the first start or stop click, and then true for start and false for stop.
     */
    Boolean isStartWatering;
    Handler handler;

    public ManualView(Activity activity){
        manual = activity;
        LayoutInflater inflater = (LayoutInflater) manual.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_tabbar_manual, null);
        dataBaseManual = DataBase.shareDataBase(manual);

        setManualTitle();
        setManualPicker();
        setStartStopButton();

        iWaterManual = BlueTooth.initBlueTooth(manual);
    }

    private void setManualPicker() {
        customTimePickerManualHour = view.findViewById(R.id.customTimePickerManualHour);
        customTimePickerManualMin = view.findViewById(R.id.customTimePickerManualMin);
        loadManualTime();
    }

    private void setStartStopButton() {
        imageButtonManualStart = view.findViewById(R.id.imageButtonManualStart);
        imageButtonManualStop = view.findViewById(R.id.imageButtonManualStop);
        // Shows the sprinkler image at rest on its first frame when the view is created.
        startAnimation(false);
        imageButtonManualStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored entirely while a connection attempt is in progress.
                if(BlueTooth.isConnecting == false) {
                    // Converts the pickers to minutes; for example, 1 hour and 30 minutes gives
                    // 90, while 0 and 0 gives 0 and triggers the alert instead.
                    int totalMin = customTimePickerManualHour.getValue()*60 + customTimePickerManualMin.getValue();
                    if (totalMin > 0) {
                        writeManualDataToClass();

                        isStartWatering = true;
                        Log.i("totalMin: ", String.valueOf(totalMin));
                        // The connection always uses the uuid of the first device setting,
                        // whichever zone is selected.
                        iWaterManual.connectToSavedDevice(dataBaseManual.deviceSettings[0].uuid);
                        if (startOrStopOnClicklistener != null) {
                            startOrStopOnClicklistener.StartOrStopOnClickListener(totalMin);
                        }
                    }else{
                        showLowerThanOneAlert();
                    }
                }
            }
        });
        imageButtonManualStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(BlueTooth.isConnecting == false) {
                    isStartWatering = false;
                    iWaterManual.connectToSavedDevice(dataBaseManual.deviceSettings[0].uuid);
                    // Cancels every pending callback and message on the handler, but only when a
                    // handler has been set.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    if (startOrStopOnClicklistener != null) {
                        startOrStopOnClicklistener.StartOrStopOnClickListener(0);
                    }
                }
            }
        });
    }

    private  void showLowerThanOneAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(manual);
        builder.setTitle("Run Time Cannot Be Zero");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadManualTime() {
        // selectedZone is 1-based, so zone 3 reads index 2.
        DeviceSetting deviceSetting = dataBaseManual.deviceSettings[dataBaseManual.selectedZone-1];
        customTimePickerManualHour.setValue(deviceSetting.manualHour);
        customTimePickerManualMin.setValue(deviceSetting.manualMin);
    }

    public void setManualTitle(){
        CustomerTextView titleTextView = view.findViewById(R.id.textViewManualTitle);
        // The title notes cycle mode only when the selected zone's mode equals the cycle constant.
        if (dataBaseManual.deviceSettings[dataBaseManual.selectedZone-1].mode == DeviceSetting.DEVICE_SETTING_MODE_CYCLE) {
            titleTextView.setText("MANUAL WATER [CYCLE]");
        }else{
            titleTextView.setText("MANUAL WATER");
        }
    }

    public interface StartOrStopOnClickListener {
        void  StartOrStopOnClickListener(int manualTime);
    }

    public void setStartOrStopOnClickListener(final StartOrStopOnClickListener startOrStopOnClickListener) {
        startOrStopOnClicklistener = startOrStopOnClickListener;
    }

    public void startAnimation(Boolean isStart){
        ImageView imgSprinkler = view.findViewById(R.id.imageViewSprinkler);

        // The cast requires the sprinkler image's drawable to be an AnimationDrawable.
        AnimationDrawable frameAnimation = (AnimationDrawable) imgSprinkler.getDrawable();
        // Rewinds before starting, so every start begins from the first frame.
        frameAnimation.selectDrawable(0);
        if(isStart == true) {
            // Start the animation
            frameAnimation.start();
        }else{
            // Stop animation and return to the first frame
            frameAnimation.stop();
            frameAnimation.selectDrawable(0);
        }
    }

    /**
     * Stores the picker values into the selected zone's settings in memory only; nothing here
     * persists them further.
     */
    public void writeManualDataToClass(){
        dataBaseManual.deviceSettings[dataBaseManual.selectedZone - 1].manualHour = customTimePickerManualHour.getValue();
        dataBaseManual.deviceSettings[dataBaseManual.selectedZone - 1].manualMin = customTimePickerManualMin.getValue();
    }
}
