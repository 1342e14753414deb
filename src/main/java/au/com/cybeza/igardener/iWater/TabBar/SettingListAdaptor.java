/*
 * Builds a four-row settings list for the selected zone's cycle timer: start time, stop time, run
 * time and delay time, each with hour and minute pickers, plus seconds for the last two. getView
 * inflates each row, fills its pickers from the DeviceSetting at DataBase index selectedZone-1,
 * and fills the arrays the other methods use. The on/off button in row 0 sets the enabled state
 * for all rows through setPickerEnable and setTextViewEnableLayout. Once enabled, picker listeners
 * write each change straight into that shared DeviceSetting, and the validation methods read the
 * same object.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ViewFlipper;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.CustomView.CustomTimeNumberPicker;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;

/**
 * The row count comes from getCount, not from adapter items; the superclass is never given any
 * Integers, so the type parameter is only nominal.
 */
public class SettingListAdaptor extends ArrayAdapter<Integer> {

    /**
     * Used only as the log tag for the Log.i calls below.
     */
    private static final String TAG = "ContentValues";

    /**
     * Callback fired when the row 0 button is clicked, before the new on/off state is applied.
     */
    public interface OnSettingValueChangedListener{
        void OnSettingValueChangedListener();
    }

    /**
     * Assigned only when getView builds row 0, but getView reads its selection for every row, so
     * row 0 must be built before any other row.
     */
    public ImageButton cycleStartSwitch;
    /**
     * Indexed by row position 0 to 3, each slot holding the picker from the most recently inflated
     * view for that row.
     */
    public CustomTimeNumberPicker[] timerPickerHours;
    public CustomTimeNumberPicker[] timerPickerMins;
    /**
     * Every row has a seconds picker, because each flipper gets the picker child, but it is only
     * on screen for rows 2 and 3.
     */
    public CustomTimeNumberPicker[] timerPickerSecs;
    /**
     * Each flipper gets three children in getView: index 0 the button view, 1 the text view, 2 the
     * picker view.
     */
    ViewFlipper[] viewFlippers;
    private View[] rowViews;
    private final Context context;
    private final int rowCount=4;
    /**
     * Shared instance from shareDataBase; selectedZone is 1-based, so every lookup uses
     * selectedZone-1.
     */
    DataBase dataBaseSettingAdaptor;
    /**
     * May be null until setOnSettingValueChangedListener is called; the click handler checks for
     * that.
     */
    OnSettingValueChangedListener valueChangedlistener;

    public SettingListAdaptor(Context context){
        super(context,R.layout.list_item_setting_timer);
        this.context = context;
        viewFlippers = new ViewFlipper[rowCount];
        timerPickerHours = new CustomTimeNumberPicker[rowCount];
        timerPickerMins = new CustomTimeNumberPicker[rowCount];
        timerPickerSecs = new CustomTimeNumberPicker[rowCount];
        rowViews = new View[rowCount];
        dataBaseSettingAdaptor = DataBase.shareDataBase(context);
    }

    /**
     * Disabled pickers get a 0..0 range with one placeholder label, a hidden seconds picker,
     * do-nothing scroll listeners and a grey row. Enabled pickers get ranges of 0-23 hours and
     * 0-59 minutes and seconds, listeners that save into DeviceSetting, and a white row.
     */
    private void setPickerEnable(boolean enable){
        // getView calls this for every row, so it does nothing until row 3's pickers exist. After
        // that, it runs over all four rows.
        if(timerPickerHours[3]!= null && timerPickerMins[3] != null && timerPickerSecs[3] != null){
            for (int i = 0; i < rowCount; i++) {
                timerPickerHours[i].enablePicker(enable);
                timerPickerMins[i].enablePicker(enable);
                timerPickerSecs[i].enablePicker(enable);

                // Clears any earlier label array before the range changes. NumberPicker needs the
                // label array to cover the whole min..max range, so an old one-element array would
                // not fit a 0..23 range.
                timerPickerHours[i].setDisplayedValues(null);
                timerPickerMins[i].setDisplayedValues(null);
                timerPickerSecs[i].setDisplayedValues(null);
                if(enable == false){
                    timerPickerHours[i].setMinValue(0);
                    timerPickerHours[i].setMaxValue(0);
                    // With a range of exactly one value, a single label is enough to cover it.
                    timerPickerHours[i].setDisplayedValues(new String[]{"   0"});

                    timerPickerMins[i].setMinValue(0);
                    timerPickerMins[i].setMaxValue(0);
                    timerPickerMins[i].setDisplayedValues(new String[]{"F F"});

                    timerPickerSecs[i].setMinValue(0);
                    timerPickerSecs[i].setMaxValue(0);
                    timerPickerSecs[i].setDisplayedValues(new String[]{"F F"});

                    timerPickerSecs[i].setVisibility(View.INVISIBLE);

                    // Replaces any earlier scroll listener with one that does nothing.
                    timerPickerHours[i].setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override public void onScrollStateChange(NumberPicker picker, int scrollState) {
                        }
                    });
                    timerPickerMins[i].setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override public void onScrollStateChange(NumberPicker picker, int scrollState) {
                        }
                    });

                    rowViews[i].setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.bg_grey));
                } else{
                    // setMaxValue comes before setTwoDigitsWithSpaceString for each picker, so the
                    // labels are applied to the full range.
                    timerPickerHours[i].setMinValue(0);
                    timerPickerHours[i].setMaxValue(23);
                    timerPickerHours[i].setTwoDigitsWithSpaceString(23);

                    timerPickerMins[i].setMinValue(0);
                    timerPickerMins[i].setMaxValue(59);
                    timerPickerMins[i].setTwoDigitsWithSpaceString(59);

                    timerPickerSecs[i].setMinValue(0);
                    timerPickerSecs[i].setMaxValue(59);
                    timerPickerSecs[i].setTwoDigitsWithSpaceString(59);

                    timerPickerSecs[i].setVisibility(View.VISIBLE);

                    // Captures the row index so each listener writes to the field of its own row.
                    final int finalI = i;
                    timerPickerHours[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            Log.i(TAG, "onValueChange: HOUR"+String.valueOf(newVal));
                            // Looked up on every change, not captured at setup, so the edit goes
                            // to whichever zone is selected when the user scrolls.
                            DeviceSetting deviceSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
                            // The row index picks the field: 0 start, 1 stop, 2 run time, 3 delay
                            // time.
                            switch (finalI) {
                            case 0:
                                deviceSetting.cycleStartHour= timerPickerHours[0].getValue();
                                break;
                            case 1:
                                deviceSetting.cycleStopHour= timerPickerHours[1].getValue();
                                break;
                            case 2:
                                deviceSetting.cycleRunTimeHour= timerPickerHours[2].getValue();
                                break;
                            case 3:
                                deviceSetting.cycleDelayTimeHour= timerPickerHours[3].getValue();
                                break;

                            }
                        }
                    });
                    timerPickerMins[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            Log.i(TAG, "onValueChange: MIN"+String.valueOf(newVal));
                            DeviceSetting deviceSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
                            switch (finalI) {
                                case 0:
                                    deviceSetting.cycleStartMin= timerPickerMins[0].getValue();
                                    break;
                                case 1:
                                    deviceSetting.cycleStopMin= timerPickerMins[1].getValue();
                                    break;
                                case 2:
                                    deviceSetting.cycleRunTimeMin= timerPickerMins[2].getValue();
                                    break;
                                case 3:
                                    deviceSetting.cycleDelayTimeMin= timerPickerMins[3].getValue();
                                    break;

                            }
                        }
                    });
                    timerPickerSecs[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            Log.i(TAG, "onValueChange: SEC"+String.valueOf(newVal));
                            DeviceSetting deviceSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
                            // Only the run and delay rows store seconds; changes on rows 0 and 1
                            // are not saved.
                            switch (finalI) {
                                case 2:
                                    deviceSetting.cycleRunTimeSec= timerPickerSecs[2].getValue();
                                    break;
                                case 3:
                                    deviceSetting.cycleDelayTimeSec= timerPickerSecs[3].getValue();
                                    break;

                            }
                        }
                    });

                    rowViews[i].setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
                }
            }
        }
    }
    /**
     * Recolours the labels of one row, and shows or hides its colon, to match the enabled state.
     * It needs getView to have already filled rowViews and viewFlippers at listNum.
     */
    private void setTextViewEnableLayout(boolean enable,int listNum){
        CustomerTextView timerPickerHourColon = rowViews[listNum].findViewById(R.id.customerTextViewHour);
        CustomerTextView timerPickerMinColon = rowViews[listNum].findViewById(R.id.customerTextViewMin);
        CustomerTextView timerPickerColon = rowViews[listNum].findViewById(R.id.customerTextView_colon_list_item_setting_timer);
        // Child 2 exists in every row's flipper, even when that child is not displayed, so this
        // lookup works for rows 0 and 1 too.
        CustomerTextView runTimeText = viewFlippers[listNum].getChildAt(2).findViewById(R.id.customerTextViewRunOrDelayTime);
        CustomerTextView secTextView = viewFlippers[listNum].getChildAt(2).findViewById(R.id.customerTextViewSec);


        if(enable){
            timerPickerColon.setVisibility(View.VISIBLE);
            timerPickerHourColon.setTextColor(Color.BLACK);
            timerPickerMinColon.setTextColor(Color.BLACK);
            runTimeText.setTextColor(Color.BLACK);
            secTextView.setTextColor(Color.BLACK);
        }else{
            timerPickerColon.setVisibility(View.INVISIBLE);
            timerPickerHourColon.setTextColor(Color.GRAY);
            timerPickerMinColon.setTextColor(Color.GRAY);
            runTimeText.setTextColor(Color.GRAY);
            secTextView.setTextColor(Color.GRAY);
        }
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowViews[position] = inflater.inflate(R.layout.list_item_setting_timer, parent, false);
        // The click listener below keeps this reference, so it saves the on/off state into the
        // zone that was selected when row 0 was built.
        final DeviceSetting deviceSettingFinal = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
        timerPickerHours[position] = rowViews[position].findViewById(R.id.customTimePickerHour);
        timerPickerMins[position] = rowViews[position].findViewById(R.id.customTimePickerMin);

        LayoutInflater layInflaterButton = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewFlippers[position] = rowViews[position].findViewById(R.id.viewFlipperSettingListItem);
        View flippViewTypeText = layInflaterButton.inflate(R.layout.view_flipper_item_text, null);
        View flippViewTypeButton = layInflaterButton.inflate(R.layout.view_flipper_item_text_button, null);
        View flippViewTypePicker = layInflaterButton.inflate(R.layout.view_flipper_item_picker, null);
        // The insertion order fixes the indices that setDisplayedChild uses in the switch below.
        viewFlippers[position].addView(flippViewTypeButton, 0);
        viewFlippers[position].addView(flippViewTypeText, 1);
        viewFlippers[position].addView(flippViewTypePicker, 2);

        timerPickerSecs[position] = viewFlippers[position].getChildAt(2).findViewById(R.id.customTimePickerSec);
        CustomerTextView runOrDelayTimeTextView = viewFlippers[position].getChildAt(2).findViewById(R.id.customerTextViewRunOrDelayTime);
        CustomerTextView startTimeTextView = viewFlippers[position].getChildAt(1).findViewById(R.id.customerTextViewStartTime);

        // Row 0 shows the on/off button, row 1 the text label, and rows 2 and 3 the seconds
        // picker, each loaded with its matching fields.
        switch (position) {
            case 0:
                viewFlippers[position].setDisplayedChild(0);

                cycleStartSwitch = flippViewTypeButton.findViewById(R.id.imageButtonStartTimeSwitch);
                cycleStartSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "onClick: ");

                        if (valueChangedlistener != null) {
                            valueChangedlistener.OnSettingValueChangedListener();
                        }
                        // Always true here, since this listener is only attached while building
                        // row 0.
                        if (position==0) {
                            // Flips the button state, then applies it to every row's labels and
                            // pickers, and stores it as an int through booleanToInt.
                            v.setSelected(!v.isSelected());
                            for (int i = 0; i < rowCount; i++) {
                                setTextViewEnableLayout(v.isSelected(), i);
                            }
                            deviceSettingFinal.cycleSwitch = dataBaseSettingAdaptor.booleanToInt(v.isSelected());
                            setPickerEnable(v.isSelected());
                            // Disabling shrinks every range to 0..0, so the pickers show 0.
                            // Reloading afterwards puts the stored values back into the pickers.
                            loadListViewDataToView();
                        }
                    }
                });
                // Sets the button from the stored int, so the setPickerEnable call at the end of
                // getView uses the saved state.
                cycleStartSwitch.setSelected(dataBaseSettingAdaptor.intToBoolean(deviceSettingFinal.cycleSwitch));

                timerPickerHours[position].setValue(deviceSettingFinal.cycleStartHour);
                timerPickerMins[position].setValue(deviceSettingFinal.cycleStartMin);
                break;
            case 1:
                viewFlippers[position].setDisplayedChild(1);
                startTimeTextView.setText("STOP TIME");
                timerPickerHours[position].setValue(deviceSettingFinal.cycleStopHour);
                timerPickerMins[position].setValue(deviceSettingFinal.cycleStopMin);
                break;
            case 2:
                viewFlippers[position].setDisplayedChild(2);
                runOrDelayTimeTextView.setText("RUN TIME");
                timerPickerHours[position].setValue(deviceSettingFinal.cycleRunTimeHour);
                timerPickerMins[position].setValue(deviceSettingFinal.cycleRunTimeMin);
                timerPickerSecs[position].setValue(deviceSettingFinal.cycleRunTimeSec);
                break;
            case 3:
                viewFlippers[position].setDisplayedChild(2);
                runOrDelayTimeTextView.setText("DELAY TIME");
                timerPickerHours[position].setValue(deviceSettingFinal.cycleDelayTimeHour);
                timerPickerMins[position].setValue(deviceSettingFinal.cycleDelayTimeMin);
                timerPickerSecs[position].setValue(deviceSettingFinal.cycleDelayTimeSec);
                break;
        }
        // Runs after the values above are set, so the enabled or disabled layout is applied last.
        setPickerEnable(cycleStartSwitch.isSelected());
        setTextViewEnableLayout(cycleStartSwitch.isSelected(), position);
        Log.i(TAG, "getView: check run times");
        return rowViews[position];
    }

    /**
     * Adds up the delay time in seconds and returns false only when the total is under 5. For
     * example, 0h 0m 4s gives 4, so false; 0h 1m 0s gives 60, so true.
     */
    public Boolean isCycleDelayTimeMoreThanFiveMin(){
        final DeviceSetting deviceSettingSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
        // Hours times 3600 plus minutes times 60 plus seconds; 1h 2m 3s gives 3723.
        int cycleDelayTimeSecTotal = deviceSettingSetting.cycleDelayTimeHour*60*60 + deviceSettingSetting.cycleDelayTimeMin*60 + deviceSettingSetting.cycleDelayTimeSec;
        if(cycleDelayTimeSecTotal < 5 ) return false;
        return true;
    }

    /**
     * Same check on the run time: false only when the total is under 5 seconds, so 0h 0m 5s
     * passes.
     */
    public Boolean isCycleRunTimeMoreThanFiveMin(){
        final DeviceSetting deviceSettingSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
        int cycleRunTimeSecTotal = deviceSettingSetting.cycleRunTimeHour*60*60 + deviceSettingSetting.cycleRunTimeMin*60 + deviceSettingSetting.cycleRunTimeSec;
        if(cycleRunTimeSecTotal < 5 ) return false;
        return true;
    }

    /**
     * Compares start and stop at minute precision only, since those rows have no seconds. For
     * example, 06:30 and 06:30 both give 23400, so false; 06:30 and 06:31 give 23400 and 23460, so
     * true.
     */
    public Boolean isStartTimeAndStopTimeNotEqual(){
        final DeviceSetting deviceSettingSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
        int cycleStartTimeMinTotal = deviceSettingSetting.cycleStartHour*60*60 + deviceSettingSetting.cycleStartMin*60;
        int cycleStopTimeMinTotal = deviceSettingSetting.cycleStopHour*60*60 + deviceSettingSetting.cycleStopMin*60;
        if(cycleStartTimeMinTotal == cycleStopTimeMinTotal) return false;
        return true;
    }

    /**
     * Copies all eight picker-backed fields of the selected zone's DeviceSetting into the pickers.
     * It does nothing until row 0's hour picker exists, and after that it expects all four rows to
     * be built.
     */
    public void loadListViewDataToView() {
        final DeviceSetting deviceSettingSetting = dataBaseSettingAdaptor.deviceSettings[dataBaseSettingAdaptor.selectedZone-1];
        if(timerPickerHours[0] != null){
            timerPickerHours[0].setValue(deviceSettingSetting.cycleStartHour);
            timerPickerMins[0].setValue(deviceSettingSetting.cycleStartMin);

            timerPickerHours[1].setValue(deviceSettingSetting.cycleStopHour);
            timerPickerMins[1].setValue(deviceSettingSetting.cycleStopMin);

            timerPickerHours[2].setValue(deviceSettingSetting.cycleRunTimeHour);
            timerPickerMins[2].setValue(deviceSettingSetting.cycleRunTimeMin);
            timerPickerSecs[2].setValue(deviceSettingSetting.cycleRunTimeSec);

            timerPickerHours[3].setValue(deviceSettingSetting.cycleDelayTimeHour);
            timerPickerMins[3].setValue(deviceSettingSetting.cycleDelayTimeMin);
            timerPickerSecs[3].setValue(deviceSettingSetting.cycleDelayTimeSec);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnSettingValueChangedListener (OnSettingValueChangedListener listener) {
        this.valueChangedlistener = listener;
    }

}
