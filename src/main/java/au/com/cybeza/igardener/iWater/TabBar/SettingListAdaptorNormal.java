/*
 * Edits three start-time rows for the selected zone, reading and writing that zone's DeviceSetting
 * in the shared DataBase. getView builds a new row view on each call, stores its pickers and views
 * in per-row arrays, loads the zone's values, and wires a start switch. For zone 1 on a device
 * with more than one zone, it also wires a synced button. setPickerEnable puts a row into one of
 * two states: editable pickers that write each change straight back into the zone's settings, or a
 * locked placeholder. Each user edit first calls the optional listener, and each enabled-picker
 * edit clears zone 1's synced flag for that row. Pressing synced cascades that row's start times
 * through the later zones. The helpers read the per-row arrays by position, so they only work
 * after getView has filled that position.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.CustomView.CustomTimeNumberPicker;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;

/**
 * Rows come from getCount rather than from adapter items: the constructor passes no item list, so
 * the Integer type parameter carries no data.
 */
public class SettingListAdaptorNormal extends ArrayAdapter<Integer> {

    /**
     * Called at the start of each user edit handled here (switch press, synced press on zone 1, or
     * a change on an enabled picker), before the new value is written into the settings.
     */
    public interface OnSettingValueChangedListener {
        void OnSettingValueChangedListener();
    }

    /**
     * Optional; every call site checks for null, so leaving it unset only skips the notification.
     */
    OnSettingValueChangedListener valueChangedlistener;

    public void setOnSettingValueChangedListener(
            OnSettingValueChangedListener listener) {
        this.valueChangedlistener = listener;
    }

    /**
     * Sizes every per-row array here and is the index range used on the DeviceSetting per-row
     * arrays, so those must hold at least three entries.
     */
    private final int rowCount = 3;

    /**
     * Shared instance; selectedZone is 1-based, which is why every lookup reads
     * deviceSettings[selectedZone - 1].
     */
    DataBase dataBaseSettingAdaptor;

    /**
     * Replaced each time getView draws that row, and read later by setPickerEnable for the same
     * position.
     */
    public CustomTimeNumberPicker[] timerPickerHours = new CustomTimeNumberPicker[rowCount];
    public CustomTimeNumberPicker[] timerPickerMins = new CustomTimeNumberPicker[rowCount];
    public CustomTimeNumberPicker[] timerPickerRunTimeHours = new CustomTimeNumberPicker[rowCount];
    public CustomTimeNumberPicker[] timerPickerRunTimeMins = new CustomTimeNumberPicker[rowCount];
    /**
     * A slot stays null until its row is drawn while zone 1 is selected, and setSelectSyncedButton
     * ignores null slots.
     */
    private ImageButton[] syncedButtons = new ImageButton[rowCount];

    private final Context context;
    /**
     * Latest inflated view per row; setTextViewLayoutEnable and setPickerEnable find child views
     * and set the background through it.
     */
    private View[] rowViews;

    public SettingListAdaptorNormal(Context context) {
        super(context, R.layout.list_item_setting_timer_normal);

        this.context = context;
        rowViews = new View[rowCount];
        dataBaseSettingAdaptor = DataBase.shareDataBase(context);
    }

    @Override
    public int getCount() {
        // Always three rows, whatever the zone.
        return rowCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so each call inflates a new row and overwrites the cached
        // row view and pickers for this position.
        rowViews[position] = inflater.inflate(
                R.layout.list_item_setting_timer_normal, parent, false);

        // Times and switches come from the selected zone, but synced flags are read only from
        // deviceSettings[0], the first zone's setting.
        final DeviceSetting currentDeviceSetting = dataBaseSettingAdaptor
                .deviceSettings[dataBaseSettingAdaptor.selectedZone - 1];
        DeviceSetting deviceSetting1 = dataBaseSettingAdaptor.deviceSettings[0];
        CustomerTextView customerTextViewStart = rowViews[position]
                .findViewById(R.id.customerTextViewStart);
        final ImageButton imageButtonSynced = rowViews[position]
                .findViewById(R.id.imageButtonSynced);

        // The synced button is cached and shown as selected only in zone 1; an isSynceds value of
        // 1 means selected, and any other value means unselected.
        if (dataBaseSettingAdaptor.selectedZone == 1) {
            syncedButtons[position] = imageButtonSynced;
            if (deviceSetting1.isSynceds[position] == 1)
                syncedButtons[position].setSelected(true);
            else
                syncedButtons[position].setSelected(false);
        }
        // The zone count is taken from the first device in the list; with one zone the synced
        // button is hidden and gets no click handler.
        iWaterDevice iDevice = DataBase.iWaterDevices.get(0);
        Log.i("ContentValues", "type" + iDevice.type);
        if (iDevice.totalZone == 1) {
            imageButtonSynced.setVisibility(View.INVISIBLE);
        } else {
            if (dataBaseSettingAdaptor.selectedZone == 1) {
                imageButtonSynced.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        // Checked again at click time because the selected zone may have changed
                        // since this row was drawn.
                        if (dataBaseSettingAdaptor.selectedZone != 1)
                            return;

                        if (valueChangedlistener != null)
                            valueChangedlistener.OnSettingValueChangedListener();

                        final DeviceSetting deviceSetting = dataBaseSettingAdaptor.deviceSettings[0];

                        // Only rows whose start switch is on can be synced; for a switched-off row
                        // the listener has already fired and nothing else changes.
                        if (deviceSetting.startSwitches[position] != 1)
                            return;

                        // A press only ever sets the flag to 1, so an already selected button
                        // stays selected; the flag goes back to 0 only when a picker in an enabled
                        // row is changed.
                        if (!imageButtonSynced.isSelected()) {
                            deviceSetting.isSynceds[position] = 1;
                        }
                        setSelectSyncedButton(position);
                        onSyncedButtonClickAnimation(v);

                        // Runs after the flag is set, so the later zones receive start times
                        // derived from zone 1's current values for this row.
                        autoAddStartTimeByPressSyncedButton(position);

                    }
                });
            } else {
                imageButtonSynced.setVisibility(View.INVISIBLE);
            }
        }

        timerPickerHours[position] = rowViews[position]
                .findViewById(R.id.customTimePickerHour);
        timerPickerMins[position] = rowViews[position]
                .findViewById(R.id.customTimePickerMin);

        timerPickerRunTimeHours[position] = rowViews[position]
                .findViewById(R.id.customTimeRunTimePickerHour);
        timerPickerRunTimeMins[position] = rowViews[position]
                .findViewById(R.id.customTimeRunTimePickerMin);

        // These values are set again further down; both times they come before setPickerEnable
        // sets the picker ranges.
        timerPickerRunTimeHours[position].setValue(
                currentDeviceSetting.runTimeHours[position]);
        timerPickerRunTimeMins[position].setValue(
                currentDeviceSetting.runTimeMins[position]);


        timerPickerHours[position]
                .setValue(currentDeviceSetting.startHours[position]);
        timerPickerMins[position]
                .setValue(currentDeviceSetting.startMins[position]);

        final ImageButton switchBttn = rowViews[position]
                .findViewById(R.id.imageButtonStartTimeSwitchNormal);
        // Toggles the row on or off, refreshes its labels and pickers, and stores the new state as
        // 1 or 0 in startSwitches for the zone that is selected at click time.
        switchBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (valueChangedlistener != null)
                    valueChangedlistener.OnSettingValueChangedListener();

                // Re-read at click time instead of using the zone captured when the row was drawn.
                final DeviceSetting currentDeviceSetting = dataBaseSettingAdaptor
                        .deviceSettings[dataBaseSettingAdaptor.selectedZone - 1];
                v.setSelected(!v.isSelected());
                setTextViewLayoutEnable(switchBttn.isSelected(), position);
                Log.i("view.isSelected()", String.valueOf(v.isSelected()));
                setPickerEnable(position, v.isSelected());

                currentDeviceSetting.startSwitches[position] = dataBaseSettingAdaptor
                        .booleanToInt(switchBttn.isSelected());

                // Asks the list to redraw, so getView rebuilds the rows from the settings just
                // written.
                notifyDataSetChanged();

            }
        });

        // Labels are 1-based: position 0 shows "START 1".
        customerTextViewStart.setText("START " + String.valueOf(position + 1));
        timerPickerHours[position]
                .setValue(currentDeviceSetting.startHours[position]);
        timerPickerMins[position]
                .setValue(currentDeviceSetting.startMins[position]);
        // The button state is restored from the stored switch, and the picker and label state
        // below follow from it.
        switchBttn.setSelected(dataBaseSettingAdaptor
                .intToBoolean(currentDeviceSetting.startSwitches[position]));

        timerPickerRunTimeHours[position].setValue(currentDeviceSetting.runTimeHours[position]);
        timerPickerRunTimeMins[position].setValue(currentDeviceSetting.runTimeMins[position]);

        setPickerEnable(position, switchBttn.isSelected());
        setTextViewLayoutEnable(switchBttn.isSelected(), position);

        Log.i("ContentValues", "getView: check run times");

        return rowViews[position];
    }

    /**
     * Switches the four pickers of one row between editable ranges with listeners that write into
     * the selected zone, and a locked state whose listeners do nothing. It also sets the row
     * background to match.
     */
    private void setPickerEnable(int position, boolean enable) {

        timerPickerHours[position].enablePicker(enable);
        timerPickerMins[position].enablePicker(enable);

        timerPickerRunTimeHours[position].enablePicker(enable);
        timerPickerRunTimeMins[position].enablePicker(enable);

        // Displayed values are cleared first, so a one-entry placeholder array from the disabled
        // state is not left attached while the range widens to 0..23 or 0..59.
        timerPickerRunTimeHours[position].setDisplayedValues(null);
        timerPickerRunTimeMins[position].setDisplayedValues(null);

        timerPickerHours[position].setDisplayedValues(null);
        timerPickerMins[position].setDisplayedValues(null);

        if (enable) {
            // Start and run time share the same bounds: hours 0..23 and minutes 0..59.
            timerPickerHours[position].setMinValue(0);
            timerPickerHours[position].setMaxValue(23);
            timerPickerHours[position].setTwoDigitsWithSpaceString(23);
            timerPickerMins[position].setMinValue(0);
            timerPickerMins[position].setMaxValue(59);
            timerPickerMins[position].setTwoDigitsWithSpaceString(59);
            timerPickerRunTimeHours[position].setMinValue(0);
            timerPickerRunTimeHours[position].setMaxValue(23);
            timerPickerRunTimeHours[position].setTwoDigitsWithSpaceString(23);
            timerPickerRunTimeMins[position].setMinValue(0);
            timerPickerRunTimeMins[position].setMaxValue(59);
            timerPickerRunTimeMins[position].setTwoDigitsWithSpaceString(59);

            // Each enabled listener writes newVal into its own array for the zone that is selected
            // when the change happens, clears zone 1's synced flag for this row, and refreshes the
            // button. For example, changing row 2's start hour in zone 3 still sets
            // deviceSettings[0].isSynceds[2] to 0.
            timerPickerHours[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {
                            if (valueChangedlistener != null)
                                valueChangedlistener.OnSettingValueChangedListener();

                            final DeviceSetting currentDeviceSetting = dataBaseSettingAdaptor
                                    .deviceSettings[dataBaseSettingAdaptor.selectedZone - 1];
                            currentDeviceSetting.startHours[position] = newVal;
                            dataBaseSettingAdaptor.deviceSettings[0].isSynceds[position] = 0;
                            setSelectSyncedButton(position);

                        }
                    });
            timerPickerMins[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {
                            if (valueChangedlistener != null)
                                valueChangedlistener.OnSettingValueChangedListener();

                            final DeviceSetting currentDeviceSetting = dataBaseSettingAdaptor
                                    .deviceSettings[dataBaseSettingAdaptor.selectedZone - 1];
                            currentDeviceSetting.startMins[position] = newVal;
                            dataBaseSettingAdaptor.deviceSettings[0].isSynceds[position] = 0;
                            setSelectSyncedButton(position);

                        }
                    });

            timerPickerRunTimeHours[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {
                            if (valueChangedlistener != null)
                                valueChangedlistener.OnSettingValueChangedListener();

                            final DeviceSetting currentDeviceSetting = dataBaseSettingAdaptor
                                    .deviceSettings[dataBaseSettingAdaptor.selectedZone - 1];
                            currentDeviceSetting.runTimeHours[position] = newVal;
                            dataBaseSettingAdaptor.deviceSettings[0].isSynceds[position] = 0;
                            setSelectSyncedButton(position);

                        }
                    });
            timerPickerRunTimeMins[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {
                            if (valueChangedlistener != null)
                                valueChangedlistener.OnSettingValueChangedListener();

                            final DeviceSetting currentDeviceSetting = dataBaseSettingAdaptor
                                    .deviceSettings[dataBaseSettingAdaptor.selectedZone - 1];
                            currentDeviceSetting.runTimeMins[position] = newVal;
                            dataBaseSettingAdaptor.deviceSettings[0].isSynceds[position] = 0;
                            setSelectSyncedButton(position);

                        }
                    });
            // White marks an editable row and bg_grey marks a locked one.
            rowViews[position].setBackgroundColor(android.support.v4.content.ContextCompat
                    .getColor(getContext(), R.color.white));
        } else {

            // Disabled rows show a fixed placeholder instead of selectable values
            timerPickerHours[position].setMinValue(0);
            timerPickerHours[position].setMaxValue(0);
            timerPickerHours[position]
                    .setDisplayedValues(new String[] { "   0" });
            timerPickerMins[position].setMinValue(0);
            timerPickerMins[position].setMaxValue(0);
            timerPickerMins[position]
                    .setDisplayedValues(new String[] { "F F" });

            timerPickerRunTimeHours[position].setMinValue(0);
            timerPickerRunTimeHours[position].setMaxValue(0);
            timerPickerRunTimeHours[position].setDisplayedValues(new String[] { "   0" });
            timerPickerRunTimeMins[position].setMinValue(0);
            timerPickerRunTimeMins[position].setMaxValue(0);
            timerPickerRunTimeMins[position].setDisplayedValues(new String[] { "F F" });

            // No-op listeners replace any enabled ones left on a reused picker, so moving a locked
            // picker writes nothing into the settings.
            timerPickerHours[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {

                        }
                    });
            timerPickerMins[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {

                        }
                    });

            timerPickerRunTimeHours[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {

                        }
                    });
            timerPickerRunTimeMins[position]
                    .setOnValueChangedListener(new OnValueChangeListener() {

                        @Override
                        public void onValueChange(final NumberPicker picker,
                                                  final int oldVal, final int newVal) {
                        }
                    });
            rowViews[position]
                    .setBackgroundColor(android.support.v4.content.ContextCompat.getColor(
                            getContext(), R.color.bg_grey));
        }

    }

    /**
     * Shows the colons and colours the labels black when the row is enabled, and hides the colons
     * and greys the labels when it is disabled. It finds its views through the cached row view, so
     * getView must already have run for this position.
     */
    private void setTextViewLayoutEnable(final boolean enable,
                                         final int position) {
        CustomerTextView customerTextViewhour = rowViews[position]
                .findViewById(R.id.customerTextViewHour);
        CustomerTextView customerTextViewmin = rowViews[position]
                .findViewById(R.id.customerTextViewMin);
        CustomerTextView customerTextViewRunTimeHour = rowViews[position]
                .findViewById(R.id.customerRunTimeTextViewHour);
        CustomerTextView customerTextViewRunTimeMin = rowViews[position]
                .findViewById(R.id.customerRunTimeTextViewMin);

        CustomerTextView colon1 = rowViews[position].
                findViewById(R.id.customerTextView_colon_list_item_setting_timer_normal_1);
        CustomerTextView colon2 = rowViews[position].
                findViewById(R.id.customerTextView_colon_list_item_setting_timer_normal_2);
        if (enable) {
            colon1.setVisibility(View.VISIBLE);
            colon2.setVisibility(View.VISIBLE);
            customerTextViewhour.setTextColor(Color.BLACK);
            customerTextViewmin.setTextColor(Color.BLACK);
            customerTextViewRunTimeHour.setTextColor(Color.BLACK);
            customerTextViewRunTimeMin.setTextColor(Color.BLACK);
        } else {
            colon1.setVisibility(View.INVISIBLE);
            colon2.setVisibility(View.INVISIBLE);
            customerTextViewhour.setTextColor(Color.GRAY);
            customerTextViewmin.setTextColor(Color.GRAY);
            customerTextViewRunTimeHour.setTextColor(Color.GRAY);
            customerTextViewRunTimeMin.setTextColor(Color.GRAY);
        }
    }

    /**
     * Makes the view fully transparent, then fades it back to opaque with the animator's default
     * duration.
     */
    public void onSyncedButtonClickAnimation(final View view) {
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f);
    }

    /**
     * Matches the cached button to deviceSettings[0].isSynceds for the row; it does nothing if the
     * row was not drawn while zone 1 was selected.
     */
    public void setSelectSyncedButton(final int position) {
        DeviceSetting deviceSetting1 = dataBaseSettingAdaptor.deviceSettings[0];
        if (syncedButtons[position] != null) {
            ImageButton imageButtonSynced = syncedButtons[position];
            if (deviceSetting1.isSynceds[position] == 1)
                imageButtonSynced.setSelected(true);
            else
                imageButtonSynced.setSelected(false);
        }
    }

    // Each following zone starts when the previous zone's run ends (wrapping at midnight)
    public void autoAddStartTimeByPressSyncedButton(final int row) {
        // The loop starts at the selected zone's index, which is 0 here because the synced click
        // only runs in zone 1. Each pass writes the next zone's start time, and the next pass
        // reads that value, so the times cascade down the zones. Only the given row is changed.
        for (int i = dataBaseSettingAdaptor.selectedZone - 1; i < dataBaseSettingAdaptor.deviceSettings.length; i++) {
            // The last zone has no following zone, so the final pass writes nothing.
            if (i + 1 < dataBaseSettingAdaptor.deviceSettings.length) {
                DeviceSetting preDeviceSetting = dataBaseSettingAdaptor.deviceSettings[i];
                DeviceSetting nextDeviceSetting = dataBaseSettingAdaptor.deviceSettings[i + 1];

                // All values are counted in minutes. For example, a start of 23:30 with a run of
                // 1:15 gives 1410 + 75 = 1485.
                int newTotalMin = preDeviceSetting.runTimeHours[row] * 60
                        + preDeviceSetting.runTimeMins[row]
                        + preDeviceSetting.startHours[row] * 60
                        + preDeviceSetting.startMins[row];
                // Keeps the result within one day: 1485 % 1440 = 45.
                newTotalMin %= 60 * 24;
                nextDeviceSetting.startMins[row] = newTotalMin % 60;
                // Subtracting the minutes first makes the division exact: (45 - 45) / 60 = 0, so
                // the next zone starts at 00:45.
                nextDeviceSetting.startHours[row] = ((newTotalMin - nextDeviceSetting.startMins[row]) / 60);
            }
        }
    }

}
