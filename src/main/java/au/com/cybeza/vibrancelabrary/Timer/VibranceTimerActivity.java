/*
 * Screen that edits the start and stop schedule of the show at dataBase.editingScene and sends it
 * to the lamps. onCreate copies the show's enable bits, times and weekday mask into the time
 * array, timeSwitch, the pickers and the day buttons. After that, listeners and the two switch
 * handlers change only this local state. Only doneDidClick writes it back into the VibranceShow,
 * stores the computed run time in each scene at that index, saves both and writes one setScene
 * packet per index. Cancel just finishes, so edits are discarded.
 */
package au.com.cybeza.vibrancelabrary.Timer;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.Help.VibranceHelpActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibrancePacket;
import au.com.cybeza.vibrancelabrary.Support.CustomView.CustomTimePicker;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

public class VibranceTimerActivity extends BaseActivity {
    final int TOTAL_WEEK_DAY = 7;
    private VibranceDataBase dataBase;
    /**
     * Bit0 set means the start time is enabled and bit1 the stop time, as in VibranceShow.enable;
     * it is edited locally until done.
     */
    private int timeSwitch;
    /**
     * Start hour, start minute, stop hour and stop minute, indexed like PickerIndex and
     * timePicker, and kept current by the picker listeners.
     */
    private int[] time = new int[4];
    private CustomTimePicker[] timePicker = new CustomTimePicker[4];
    private ImageButton[] buttons;

    /**
     * Ordinals give positions in time and timePicker; setTimePickerAndSwitch fills both by literal
     * index in the same order.
     */
    private enum PickerIndex {
        START_TIME_HOUR,
        START_TIME_MIN,
        STOP_TIME_HOUR,
        STOP_TIME_MIN
    }

    private void enableStartPicker(Boolean enable){
        timePicker[PickerIndex.START_TIME_HOUR.ordinal()].enablePicker(enable);
        timePicker[PickerIndex.START_TIME_MIN.ordinal()].enablePicker(enable);
    }

    private void enableStopPicker(Boolean enable){
        timePicker[PickerIndex.STOP_TIME_HOUR.ordinal()].enablePicker(enable);
        timePicker[PickerIndex.STOP_TIME_MIN.ordinal()].enablePicker(enable);
    }

    /**
     * With the stop time enabled, the bottom view and warning image are hidden and the main view
     * takes weight 1 against 0; when disabled, they show with weights 2 and 0.5.
     */
    private void modifyStopTimeViewWithEnable(Boolean enable) {
        // enableTransitionType exists from API 16, so older devices change layout without the
        // animated transition.
        if (Build.VERSION.SDK_INT >= 16) {
            ViewGroup ll = findViewById(R.id.vibrance_edit_my_scene_last_line);
            LayoutTransition layoutTransition = ll.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

            ViewGroup llBottom = findViewById(R.id.vibrance_edit_my_scene_stop_time_bottom_view);
            LayoutTransition layoutTransition2 = llBottom.getLayoutTransition();
            layoutTransition2.enableTransitionType(LayoutTransition.CHANGING);
        }

        ImageView imageView = findViewById(R.id.vibrance_edit_my_show_image_view_stop_timer_warning);
        LinearLayout linearLayoutMain = findViewById(R.id.vibrance_edit_my_scene_stop_time_full_view);
        LinearLayout linearLayoutBottom = findViewById(R.id.vibrance_edit_my_scene_stop_time_bottom_view);
        LinearLayout.LayoutParams mainParam = (LinearLayout.LayoutParams)linearLayoutMain.getLayoutParams();
        LinearLayout.LayoutParams bottomParam = (LinearLayout.LayoutParams)linearLayoutBottom.getLayoutParams();
        if (enable) {
            linearLayoutBottom.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            mainParam.weight = 1.0f;
            bottomParam.weight = 0.0f;
        } else {
            linearLayoutBottom.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            mainParam.weight = 2.0f;
            bottomParam.weight = 0.5f;
        }
        linearLayoutMain.setLayoutParams(mainParam);
    }

    private void setTimePickerAndSwitch() {
        // editingScene picks the show here and also the scene column used in doneDidClick.
        VibranceShow show = dataBase.shows[dataBase.editingScene];
        this.timeSwitch = show.enable;
        this.time[0] = show.startHour;
        this.time[1] = show.startMin;
        this.time[2] = show.stopHour;
        this.time[3] = show.stopMin;
        ImageButton startTimeSwitch = findViewById(R.id.vibrance_imageButton_start_time_switch);
        ImageButton stopTimeSwitch = findViewById(R.id.vibrance_imageButton_stop_time_switch);


        timePicker[0] = findViewById(R.id.numberPicker_on_hour);
        timePicker[1] = findViewById(R.id.numberPicker_on_min);
        timePicker[2] = findViewById(R.id.numberPicker_off_hour);
        timePicker[3] = findViewById(R.id.numberPicker_off_min);

        // Each switch's selection and picker enablement follow its bit; for example the default
        // enable 0b10 leaves start off and stop on.
        startTimeSwitch.setSelected( (this.timeSwitch & 0x1) ==  0x1);
        enableStartPicker((this.timeSwitch & 0x1) == 0x1);

        stopTimeSwitch.setSelected( (this.timeSwitch & 0x2) ==  0x2);
        enableStopPicker ((this.timeSwitch & 0x2) == 0x2);

        modifyStopTimeViewWithEnable((this.timeSwitch & 0x2) == 0x2);

        for (int i = 0; i < timePicker.length; i ++) {
            // The loop index is copied because the anonymous listener can only capture an
            // effectively final variable.
            int finalI = i;
            timePicker[i].setValue(time[i]);
            // Each listener mirrors its picker into time, so doneDidClick reads the values without
            // querying the pickers.
            timePicker[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    time[finalI]=newVal;
                }
            });
        }
    }
    /**
     * Touches only the seven day buttons, so setWeekButtons must already have filled buttons.
     */
    private void setWeekButtonEnable(Boolean enable) {
        for (int i = 0; i < TOTAL_WEEK_DAY; i ++) {
            buttons[i].setEnabled(enable);
        }
    }

    private void setWeekButtons() {
        VibranceShow show = dataBase.shows[dataBase.editingScene];
        LinearLayout linearLayout = findViewById(R.id.vibrance_view_week_buttons);
        buttons = new ImageButton[TOTAL_WEEK_DAY];
        buttons[0] = linearLayout.findViewById(R.id.imageButtonMon);
        buttons[1] = linearLayout.findViewById(R.id.imageButtonTue);
        buttons[2] = linearLayout.findViewById(R.id.imageButtonWed);
        buttons[3] = linearLayout.findViewById(R.id.imageButtonThu);
        buttons[4] = linearLayout.findViewById(R.id.imageButtonFri);
        buttons[5] = linearLayout.findViewById(R.id.imageButtonSat);
        buttons[6] = linearLayout.findViewById(R.id.imageButtonSun);
        for (int i = 0; i < TOTAL_WEEK_DAY; i ++) {
            // Button i shows bit i of weekDay, from Mon at bit0 to Sun at bit6; bit7 of the
            // default 0xFF has no button.
            if (((show.weekDay >> i) & 0x1) == 0x1) {
                buttons[i].setSelected(true);
            } else {
                buttons[i].setSelected(false);
            }

            // Clicks only toggle selection; the mask is rebuilt from the buttons in doneDidClick.
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                }
            });
        }
        // This reads timeSwitch, so it must run after setTimePickerAndSwitch; the days can be
        // edited only while the start time is enabled.
        setWeekButtonEnable((this.timeSwitch & 0x1) == 0x1);
    }

    public void cancelDidClick(View view) {
        finish();
    }

    public void doneDidClick(View view) {
        VibranceShow show = dataBase.shows[dataBase.editingScene];
        // Times become seconds since midnight; for example 18:00 is 64800 and 23:59 is 86340,
        // giving a run of 21540 seconds.
        int startSec = this.time[0] * 60 * 60 + this.time[1] * 60;
        int stopSec = this.time[2] * 60 * 60 + this.time[3] * 60;
        int sec;
        // When stop is not later than start, the run wraps past midnight: 22:00 to 06:00 gives
        // 7200 + 21600 = 28800, and equal times give 86400.
        if (stopSec > startSec) {
            sec = stopSec - startSec;
        } else {
            // stop time falls on the next day
            sec = (86400 - startSec) + (stopSec);
        }

        show.enable = this.timeSwitch;
        show.startHour = this.time[0];
        show.startMin = this.time[1];
        show.stopHour = this.time[2];
        show.stopMin = this.time[3];
        // The mask is rebuilt from the seven buttons only; for example Mon and Fri selected gives
        // 0b10001 = 17, and bit7 is dropped.
        show.weekDay = 0;
        for (int i = 0; i < TOTAL_WEEK_DAY; i ++) {
            if (buttons[i].isSelected()) {
                show.weekDay = show.weekDay | (0x1 << i);
            }
        }
        // The show is saved first, and the packets below combine it with the updated scenes.
        dataBase.updateShowAtIndex(dataBase.editingScene);

        // Every row of the scenes table gets the same run time in the editingScene column.
        for (int i = 0; i < dataBase.count(); i ++) {
            dataBase.scenes[i][dataBase.editingScene].runTime = sec;
        }
        dataBase.updateScene();
        for (int i = 0; i < dataBase.count(); i ++) {
            VibranceScene scene = dataBase.scenes[i][dataBase.editingScene];
            // Each packet is written to the same index i whose scene it carries, paired with the
            // shared show.
            vibrance.writeAtIndex(i, VibrancePacket.setScene(scene, show));
        }

        finish();
    }

    public void helpDidClick(View view) {
        VibranceHelpData.shareHelpData().setHelpIndex(VibranceHelpData.HELP_INDEX_TIMER);
        Intent i = new Intent(getApplicationContext(), VibranceHelpActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrance_timer);
        dataBase = VibranceDataBase.shareLightDataBase(this);
        TextView view = findViewById(R.id.textView_time_name);
        // The zero-based index is shown one-based, so editingScene 0 reads "Scene 1".
        view.setText("Scene " + String.valueOf(dataBase.editingScene + 1));
        setTimePickerAndSwitch();
        setWeekButtons();
    }

    /**
     * Toggles the start switch, its pickers and the day buttons together, keeping the stop bit;
     * for example 0b10 becomes 0b11 when the switch is turned on.
     */
    public void startTimeSwitchOnClick(View view) {
        view.setSelected(!view.isSelected());
        enableStartPicker(view.isSelected());
        setWeekButtonEnable(view.isSelected());
        int tmp = (timeSwitch & 0x2);
        this.timeSwitch = 0;
        if (view.isSelected()) {
            this.timeSwitch |= 0x1;
            this.timeSwitch |= tmp;
        } else {
            this.timeSwitch |= 0x0;
            this.timeSwitch |= tmp;
        }
    }

    /**
     * Works like the start handler but for bit1, and also resizes the stop-time area; the start
     * bit is kept, so 0b01 becomes 0b11 when the switch is turned on.
     */
    public void stopTimeSwitchOnClick(View view) {
        view.setSelected(!view.isSelected());
        enableStopPicker(view.isSelected());
        modifyStopTimeViewWithEnable(view.isSelected());
        int tmp = (timeSwitch & 0x1);
        this.timeSwitch = 0;
        if (view.isSelected()) {
            this.timeSwitch |= 0x2;
            this.timeSwitch |= tmp;
        } else {
            this.timeSwitch |= 0x0;
            this.timeSwitch |= tmp;
        }
    }
}
