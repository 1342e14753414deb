/*
 * Lets the user edit the on time, off time and timer switch of the light device chosen by the
 * shared database's editingIndex. onCreate gets the shared database and Bluetooth instances, then
 * setTimePickerAndSwitch copies the stored values into local fields and wires four pickers to
 * them. Edits stay local until doneDidClick checks them, writes them back to the database record,
 * saves, and sends the timer state over that device's Bluetooth connection. Cancel finishes
 * without saving anything.
 */
package au.com.cybeza.holmanlightlabrary.Timer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import au.com.cybeza.holmanlightlabrary.Help.LightHelpActivity;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpData;
import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.vibrancelabrary.Support.CustomView.CustomTimePicker;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

import java.util.Calendar;

public class LightTimerActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();
    private LightBluetooth holmanLight;
    private LightDataBase dataBase;

    /**
     * 1 when the timer is enabled and 0 when disabled; tickBoxOnClick toggles it, and it is saved
     * only on done.
     */
    private int timeSwitch;
    private TextView timeStatus;
    /**
     * Working copy of on hour, on minute, off hour and off minute, in the same order as
     * timePicker, so one index links a picker to its value.
     */
    private int[] time = new int[4];

    private CustomTimePicker[] timePicker = new CustomTimePicker[4];

    private void enableAllPicker(Boolean enable){
        for (int index = 0; index < timePicker.length; index++){
            timePicker[index].enablePicker(enable);
        }
    }

    /**
     * Must run after dataBase is set, since it reads the record at editingIndex; the pickers are
     * found here, so enableAllPicker and the listeners only work once this has run.
     */
    private void setTimePickerAndSwitch(){

        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];
        timeSwitch = deviceInfo.timerSwitch;
        time[0] = deviceInfo.onHour;
        time[1] = deviceInfo.onMin;
        time[2] = deviceInfo.offHour;
        time[3] = deviceInfo.offMin;



        ImageButton timeSwitchButton = findViewById(R.id.imageButton_time_switch);
        timeStatus = findViewById(R.id.textView_time_switch_status);
        timePicker[0] = findViewById(R.id.numberPicker_on_hour);
        timePicker[1] = findViewById(R.id.numberPicker_on_min);
        timePicker[2] = findViewById(R.id.numberPicker_off_hour);
        timePicker[3] = findViewById(R.id.numberPicker_off_min);

        // Any stored value other than 1 is shown as disabled, with the pickers locked.
        if(timeSwitch == 1){
            timeSwitchButton.setSelected(true);
            timeStatus.setText(R.string.enable);
            enableAllPicker(true);
        }
        else{
            timeSwitchButton.setSelected(false);
            timeStatus.setText(R.string.disable);
            enableAllPicker(false);
        }

        for (int index = 0; index < timePicker.length; index++){

            // The listener needs a final copy of the loop index to know which slot of time it
            // updates.
            final int finalIndex = index;

            timePicker[index].setValue(time[index]);
            timePicker[index].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Only the local array changes here, so leaving through cancel discards the
                    // edit.
                    time[finalIndex] = newVal;
                }
            });
        }
    }

    public void cancelDidClick(View view) {
        finish();
    }

    public void doneDidClick(View view) {
        Calendar calendar = Calendar.getInstance();
        // Seconds since midnight; at 14:30:15 this is 14*3600 + 30*60 + 15 = 52215.
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        Log.i(TAG, "doneDidClick: " + String.valueOf(currentTime));
        // Picked times count whole minutes only, so 18:05 gives 65100 seconds.
        int timeOn = time[0] * 60 * 60 + time[1] * 60;
        int timeOff = time[2] * 60 * 60 + time[3] * 60;

        // With the timer switch on, both times must be under 86400 and not earlier than now. A
        // time in the current minute fails once its seconds have passed: 14:30 is 52200, which is
        // less than 52215. Switching the timer off needs no check.
        if(timeSwitch == 0 || (((timeOn < 24 * 60 * 60) && (timeOn >= currentTime)) && ((timeOff < 24 * 60 * 60) && (timeOff >= currentTime)))){
            dataBase.lightDeviceInfos[dataBase.editingIndex].timerSwitch = timeSwitch;
            dataBase.lightDeviceInfos[dataBase.editingIndex].onHour = time[0];
            dataBase.lightDeviceInfos[dataBase.editingIndex].onMin = time[1];
            dataBase.lightDeviceInfos[dataBase.editingIndex].offHour = time[2];
            dataBase.lightDeviceInfos[dataBase.editingIndex].offMin = time[3];
            // The record fields are set first so that updateLightSetting saves the new values.
            dataBase.updateLightSetting();

            // The command goes to the connection at the same editingIndex as the database record
            // just changed.
            if (timeSwitch == 1){
                holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendTimerOn(true);
            }else{
                holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendTimerOn(false);
            }
            finish();
        }else{
            // On failure nothing is saved and the activity stays open; the OK button only closes
            // the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Timer must before 23:59 and after current time")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public void helpDidClick(View view) {
        // The shared help data gets the timer help index before the help screen is started.
        LightHelpData.shareHelpData().setHelpIndex(LightHelpData.HELP_INDEX_TIMER);
        startActivity(new Intent(getApplicationContext(), LightHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_timer);

        dataBase = LightDataBase.shareLightDataBase(this);
        TextView timeName = findViewById(R.id.textView_time_name);
        // Shows the name of the device being edited.
        timeName.setText(dataBase.lightDeviceInfos[dataBase.editingIndex].name);
        holmanLight = LightBluetooth.sharedInstance(this);

        setTimePickerAndSwitch();
    }

    public void tickBoxOnClick(View view) {
        // The view's selected state decides everything else: the pickers, timeSwitch and the
        // status label all follow it.
        view.setSelected(!view.isSelected());
        enableAllPicker(view.isSelected());

        if(view.isSelected()) {
            timeSwitch = 1;
            timeStatus.setText(R.string.enable);
        }else{
            timeSwitch = 0;
            timeStatus.setText(R.string.disable);
        }
    }
}
