/*
 * Builds the watering-schedule settings tab and keeps its controls in step with the DeviceSetting
 * of the selected zone, which is held in the shared DataBase. The constructor inflates the tab and
 * wires four parts: the day-mode button bar, a three-page flipper (weekday toggles, an odd/even
 * page with the next start date, an interval counter) and a list view with two adapters. It then
 * loads the stored setting into those controls. Every listener writes straight into
 * dataBaseSetting.deviceSettings[selectedZone-1], so selectedZone must lie between 1 and the array
 * length, which loadSettingToView enforces. Choosing a day button maps its index to a mode, flips
 * to that mode's page, and swaps the list adapter only when the cycle mode is entered or left.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.CustomView.DayButtonLinearLayout;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingView {

    /**
     * Log tag, set to the runtime simple class name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private CustomerTextView customerTextViewIntervalDays;
    private DataBase dataBaseSetting;
    private Activity setting;
    /**
     * Bar of mode buttons. Index 0 is the 7-day mode, 1 interval, 2 odd, 3 even and 4 cycle, as
     * mapped in getModeValueFromDayButtonIndex and loadSettingToView.
     */
    DayButtonLinearLayout linearLayoutForDayButtons;
    /**
     * Flipper pages in the order they are added: 0 is the weekday toggles, 1 the odd/even page and
     * 2 the interval counter. setDisplayedChild relies on this order.
     */
    private View [] daysView = new View[3];
    private ViewFlipper viewFlipperDays;
    /**
     * Weekday toggles, Monday at index 0 through Sunday at index 6, matching the mon..sun fields
     * of DeviceSetting.
     */
    ImageButton[] weekSwitch = new ImageButton[7];
    /**
     * Toggle on the odd/even page that switches between ODD_DAYS and ODD_DAYS_31. It is hidden
     * while the even page is shown.
     */
    ImageButton buttonOdd31;
    ListView listView;
    /**
     * The cycle-mode adapter and the adapter for every other mode. Both are created once and
     * swapped on the same listView.
     */
    SettingListAdaptor settingListAdaptor;
    SettingListAdaptorNormal settingListAdaptorNormal;
    /**
     * Root of the inflated tab layout, exposed for the caller to attach.
     */
    public View view;
    /**
     * Static, so it is shared by every instance. Each constructor call resets it to 0.
     */
    public static int selectedDayButton;

    /**
     * The setup order matters because loadSettingToView touches everything the earlier steps
     * create: the day buttons, the week, odd-31 and interval views, and the list view with its
     * adapters. refreshListView comes last because it indexes deviceSettings, which
     * loadSettingToView loads and whose zone index it clamps.
     */
    public SettingView(final Activity setting){
        Log.i(TAG, "onCreate: ");
        this.setting = setting;
        LayoutInflater inflater = (LayoutInflater) setting.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_tabbar_setting, null);
        SettingView.selectedDayButton = 0;
        this.dataBaseSetting = DataBase.shareDataBase(setting);
        setDayButtonsLayout();
        setUpViewFlipper(inflater);
        setUpTimerListView();
        loadSettingToView();
        refreshListView();
    }

    /**
     * Formats a date as day-with-suffix, full month and year, using English month names. The
     * suffix is chosen by the day number, so 11 to 18 give "th" (13 gives "13th"), and otherwise
     * the last digit decides: 21 gives "21st", 22 gives "22nd", 23 gives "23rd" and 19 gives
     * "19th".
     */
    private String getFormattedDate(Date date){
        String finalDay;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Days 11, 12 and 13 would otherwise pick up "st", "nd" and "rd" from their last digit.
        // This branch forces "th" for them.
        if (day>10 && day<19){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d'th' MMMM yyyy", java.util.Locale.ENGLISH );
            finalDay = simpleDateFormat.format(date);
        }else{
            switch (day%10) {
                case 1:
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d'st' MMMM yyyy", java.util.Locale.ENGLISH );
                    finalDay = simpleDateFormat.format(date);
                    break;
                case 2:
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("d'nd' MMMM yyyy", java.util.Locale.ENGLISH );
                    finalDay = simpleDateFormat2.format(date);
                    break;
                case 3:
                    SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("d'rd' MMMM yyyy", java.util.Locale.ENGLISH );
                    finalDay = simpleDateFormat3.format(date);
                    break;
                default:
                    SimpleDateFormat simpleDateFormatDef = new SimpleDateFormat("d'th' MMMM yyyy", java.util.Locale.ENGLISH );
                    finalDay = simpleDateFormatDef.format(date);
                    break;
            }
        }
        return finalDay;
    }

    /**
     * Converts a day-button index to a mode constant, and any index outside 0..4 gives -1. The odd
     * button gives plain ODD_DAYS; the ODD_DAYS_31 variant is reached only through the odd-31
     * toggle.
     */
    private int getModeValueFromDayButtonIndex(int index){
        int modeValue = -1;
        switch (index){
            case 0:
                modeValue = DeviceSetting.DEVICE_SETTING_MODE_7_DAYS;
                break;
            case 3:
                modeValue = DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS;
                break;
            case 2:
                modeValue = DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS;
                break;
            case 4:
                modeValue = DeviceSetting.DEVICE_SETTING_MODE_CYCLE;
                break;
            case 1:
                modeValue = DeviceSetting.DEVICE_SETTING_MODE_INTERVAL;
                break;
            default:
                break;
        }
        return modeValue;
    }

    /**
     * Shows the flipper page for the chosen button and refreshes the odd/even start date when that
     * page is shown. It then picks the list adapter. preIndex is the previously selected button,
     * and -1 means the initial load.
     */
    private void goToDaysViewAndSettingPickerByDayButtonIndex(int preIndex,int index){

        switch (index){
            case 0:
                viewFlipperDays.setDisplayedChild(0);
                break;
            case 3:
                viewFlipperDays.setDisplayedChild(1);
                // The skip-31st option only applies to odd days, so the toggle is hidden on the
                // even page but keeps its place in the layout.
                buttonOdd31.setVisibility(View.INVISIBLE);
                setNextStartDayOnTextView();
                break;
            case 2:
                viewFlipperDays.setDisplayedChild(1);
                buttonOdd31.setVisibility(View.VISIBLE);
                setNextStartDayOnTextView();
                break;
            case 4:
                // Cycle mode reuses the weekday page; its details live in the cycle list adapter.
                viewFlipperDays.setDisplayedChild(0);
                break;
            case 1:
                viewFlipperDays.setDisplayedChild(2);
                break;
            default:
                break;
        }
        DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];

        Log.i(TAG, "goToDaysView check before"+ String.valueOf(preIndex));
        Log.i(TAG, "goToDaysView check after"+ String.valueOf(index));

        // The adapter is only replaced when moving into or out of cycle mode, or on the initial
        // load (preIndex -1), so that the right adapter is installed. Moving between two non-cycle
        // modes keeps the current adapter and its scroll state.
        if((preIndex!=4&&index==4)||(preIndex==4&&index!=4)||preIndex <0){
            if (index==4){
                listView.setAdapter(settingListAdaptor);
                settingListAdaptor.loadListViewDataToView();
            }else{
                listView.setAdapter(settingListAdaptorNormal);
            }
            refreshListView();
        }
    }

    /**
     * Builds a warning dialog whose OK handler does nothing beyond the dialog's own handling of
     * the button.
     */
    private void reinstallAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setTitle("Warning");
        builder.setMessage("Error! Please reinstall the device.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    /**
     * Works out the next calendar day that matches the zone's odd or even mode, starting from
     * tomorrow, and shows it on the odd/even page. The step depends on the month length, because a
     * month ending on an odd day is followed by another odd day. For a mode other than the three
     * odd/even ones, nothing is added and today's date is shown.
     */
    private void setNextStartDayOnTextView(){
        final CustomerTextView customerTextViewNextStartDay = daysView[1].findViewById(R.id.customerTextViewOddEvenDay);
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // DAY_OF_MONTH starts at 1, while MONTH starts at 0, so February is 1.
        int today = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];

        // Any year divisible by 4 is taken as a leap year here.
        if (month == 1){ //check Feb
            int remain = year % 4;
            if (remain == 0){ //check leap year
                switch (setting.mode){
                    case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS :
                        // On the 28th of a leap February, mode 2 adds 1 day to the 29th, which is
                        // odd; from the 29th it adds 1 to March 1.
                        if (today == 28){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else if(today==29){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else if(today%2==0){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else{
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }
                        break;
                    // In a leap February, EVEN on the 28th adds 3 days to March 2, skipping the
                    // odd 29th and March 1. On the 29th it adds 2 days, also to March 2.
                    case DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS :
                        if (today == 28){
                            c.add(Calendar.DAY_OF_YEAR, 3);
                        }else if(today==29){
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }else if(today%2==0){
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }else{
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        break;
                    case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31 :
                        // Mode 4 in a leap February jumps from the 27th or the 28th straight to
                        // March 1, skipping the 29th. From the 29th it adds 1 day.
                        if (today == 28){
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }else if(today==29){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else if(today == 27 ){
                            c.add(Calendar.DAY_OF_YEAR, 3);
                        }else if(today%2==0){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else{
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }
                        break;
                }
            }else{ //not leap year
                switch (setting.mode){
                    case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS :
                        if(today%2==0){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else{
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }
                        break;
                    case DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS :
                        if(today%2==0){
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }else{
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        break;
                    case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31 :
                        if(today%2==0){
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }else{
                            c.add(Calendar.DAY_OF_YEAR, 2);
                        }
                        break;
                }
            }
        }else if(month == 0  ||month == 2 || month == 4 || month == 6 || month == 7 || month == 9 || month == 11){
            switch (setting.mode){
                case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS :
                    // Both the 31st and the next 1st are odd. So mode 2 on the 30th adds 1 day to
                    // the 31st, and on the 31st adds 1 to the 1st.
                    if (today == 30){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else if(today==31){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else if(today%2==0){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else{
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }
                    break;
                // EVEN on the 30th must skip the odd 31st and the odd 1st, so it adds 3 days to
                // the 2nd. On the 31st it adds 2 days to the 2nd.
                case DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS :
                    if (today == 30){
                        c.add(Calendar.DAY_OF_YEAR, 3);
                    }else if(today==31){
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }else if(today%2==0){
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }else{
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    break;
                case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31 :
                    // Mode 4 skips the 31st: from the 29th or the 30th it goes to the 1st.
                    if (today == 30){
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }else if(today==31){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else if(today == 29 ){
                        c.add(Calendar.DAY_OF_YEAR, 3);
                    }else if(today%2==0){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else{
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }
                    break;
            }
        }else{ //April /June /September / November
            switch (setting.mode){
                case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS :
                    if(today%2==0){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else{
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }
                    break;
                case DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS :
                    if(today%2==0){
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }else{
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    break;
                case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31 :
                    if(today%2==0){
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    }else{
                        c.add(Calendar.DAY_OF_YEAR, 2);
                    }
                    break;
            }
        }
        // The label update is posted through runOnUiThread, which runs it at once when already on
        // the UI thread.
        final Date nextStartDay = c.getTime();
        this.setting.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customerTextViewNextStartDay.setText(getFormattedDate(nextStartDay));
            }
        });
    }

    /**
     * Wires the plus and minus buttons of the interval page. Each click reads the current number
     * from the label, steps it, shows it again and stores it as the zone's intervalDay.
     */
    private void setUpIntervalButton(){
        ImageButton buttonIncrease = daysView[2].findViewById(R.id.imageButtonIncrease);
        ImageButton buttonDecrease = daysView[2].findViewById(R.id.imageButtonDecrease);
        customerTextViewIntervalDays = daysView[2].findViewById(R.id.customerTextViewIntervalDays);

        buttonIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is the working value, read back without the spaces and no-break
                // spaces that CustomerTextView puts between its letters. Increments stop at 15.
                String intervalDayString = customerTextViewIntervalDays.getText().toString().replaceAll("[\\s\u00A0]+","");
                // The label must hold only digits once the spacing is removed, or parseInt throws.
                int intervalDayValue = Integer.parseInt(intervalDayString);
                if (intervalDayValue < 15){
                    intervalDayValue= intervalDayValue + 1;
                    String newText = String.valueOf(intervalDayValue);
                    customerTextViewIntervalDays.setText(newText);
                    DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
                    setting.intervalDay = intervalDayValue;
                }
            }
        });

        buttonDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String intervalDayString = customerTextViewIntervalDays.getText().toString().replaceAll("[\\s\u00A0]+","");
                int intervalDayValue = Integer.parseInt(intervalDayString);
                // Decrements stop at 1, so the interval stays in the range 1 to 15. For example, 1
                // stays 1, and 15 can only go down to 14.
                if (intervalDayValue > 1){
                    intervalDayValue= intervalDayValue - 1;
                    String newText = String.valueOf(intervalDayValue);
                    customerTextViewIntervalDays.setText(newText);
                    DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
                    setting.intervalDay = intervalDayValue;
                }
            }
        });
    }

    /**
     * The toggle flips between ODD_DAYS_31 when selected and plain ODD_DAYS when not. The mode is
     * written first and the start date is recomputed afterwards, because setNextStartDayOnTextView
     * reads setting.mode.
     */
    private void setUpOddEvenDay(){
        buttonOdd31 = daysView[1].findViewById(R.id.imageButtonOdd31);
        buttonOdd31.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonOdd31.setSelected(!buttonOdd31.isSelected());
                DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
                if (buttonOdd31.isSelected()){
                    setting.mode = DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31;
                }else{
                    setting.mode = DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS;
                }
                setNextStartDayOnTextView();
            }
        });
    }

    /**
     * The three pages must be inflated and added before the setup calls below, since those calls
     * look up their buttons inside daysView.
     */
    private void setUpViewFlipper(LayoutInflater inflater){
        viewFlipperDays = view.findViewById(R.id.viewFlipperDays);
        daysView[0] = inflater.inflate(R.layout.view_days_week, null);
        daysView[1] = inflater.inflate(R.layout.view_days_odd_or_even, null);
        daysView[2] = inflater.inflate(R.layout.view_days_interval,null);
        for(int i = 0; i<daysView.length; i++){
            viewFlipperDays.addView(daysView[i]);
        }
        setUpWeekButton();
        setUpIntervalButton();
        setUpOddEvenDay();
    }

    private void setUpWeekButton(){
        weekSwitch[0] = daysView[0].findViewById(R.id.imageButtonMon);
        weekSwitch[1] = daysView[0].findViewById(R.id.imageButtonTue);
        weekSwitch[2] = daysView[0].findViewById(R.id.imageButtonWed);
        weekSwitch[3] = daysView[0].findViewById(R.id.imageButtonThu);
        weekSwitch[4] = daysView[0].findViewById(R.id.imageButtonFri);
        weekSwitch[5] = daysView[0].findViewById(R.id.imageButtonSat);
        weekSwitch[6] = daysView[0].findViewById(R.id.imageButtonSun);
        // dayIndex is a final copy of i, so each listener keeps its own index after the loop moves
        // on.
        for (int i  = 0; i <weekSwitch.length; i++){
            final int dayIndex = i;
            weekSwitch[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's selected state is the source of truth. It is flipped first, and
                    // then it is stored as 1 or 0 in the matching weekday field through
                    // booleanToInt.
                    weekSwitch[dayIndex].setSelected(!weekSwitch[dayIndex].isSelected());
                    DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
                    switch (dayIndex){
                        case 0:
                            setting.mon = dataBaseSetting.booleanToInt(weekSwitch[0].isSelected());
                            break;
                        case 1:
                            setting.tue = dataBaseSetting.booleanToInt(weekSwitch[1].isSelected());
                            break;
                        case 2:
                            setting.wed = dataBaseSetting.booleanToInt(weekSwitch[2].isSelected());
                            break;
                        case 3:
                            setting.thu = dataBaseSetting.booleanToInt(weekSwitch[3].isSelected());
                            break;
                        case 4:
                            setting.fri = dataBaseSetting.booleanToInt(weekSwitch[4].isSelected());
                            break;
                        case 5:
                            setting.sat = dataBaseSetting.booleanToInt(weekSwitch[5].isSelected());
                            break;
                        case 6:
                            setting.sun = dataBaseSetting.booleanToInt(weekSwitch[6].isSelected());
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Pushes the selected zone's stored setting into every control. It loads the data if it has
     * not been loaded yet, and clamps the zone index. For example, a selectedZone of 0, or one
     * greater than the number of zones, is reset to 1.
     */
    public void loadSettingToView(){
        if (dataBaseSetting.deviceSettings == null){
            dataBaseSetting.loadSettingData();
        }
        if (dataBaseSetting.selectedZone > dataBaseSetting.deviceSettings.length|| dataBaseSetting.selectedZone < 1){
            dataBaseSetting.selectedZone = 1;
        }

        if (dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1] == null){

        }
        DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
        int mode = setting.mode;
        Log.i("load mode: ", String.valueOf(mode));
        int index = 0;
        // This reverses the button-to-mode mapping. ODD_DAYS and ODD_DAYS_31 both select button 2,
        // and an unknown mode falls back to button 0, the 7-day page.
        switch (mode){
            case DeviceSetting.DEVICE_SETTING_MODE_7_DAYS:
                index = 0;
                break;
            case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS:
                index = 2;
                break;
            case DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS:
                index = 3;
                break;
            case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31:
                index = 2;
                break;
            case DeviceSetting.DEVICE_SETTING_MODE_INTERVAL:
                index = 1;
                break;
            case DeviceSetting.DEVICE_SETTING_MODE_CYCLE:
                index = 4;
                break;
            default:
                index = 0;
                break;
        }
        // Exactly one day button ends up selected, the one matching index.
        for (int i = 0; i<linearLayoutForDayButtons.dayButtons.length;i++){
            if (i==index){
                linearLayoutForDayButtons.dayButtons[i].setSelected(true);
            }else{
                linearLayoutForDayButtons.dayButtons[i].setSelected(false);
            }
        }
        // Passing -1 as preIndex makes the adapter choice run unconditionally, so the list always
        // matches the loaded mode.
        goToDaysViewAndSettingPickerByDayButtonIndex(-1,index);
        if (mode == DeviceSetting.DEVICE_SETTING_MODE_CYCLE){
            listView.setAdapter(settingListAdaptor);
            settingListAdaptor.loadListViewDataToView();
        }
        weekSwitch[0].setSelected(dataBaseSetting.intToBoolean(setting.mon));
        weekSwitch[1].setSelected(dataBaseSetting.intToBoolean(setting.tue));
        weekSwitch[2].setSelected(dataBaseSetting.intToBoolean(setting.wed));
        weekSwitch[3].setSelected(dataBaseSetting.intToBoolean(setting.thu));
        weekSwitch[4].setSelected(dataBaseSetting.intToBoolean(setting.fri));
        weekSwitch[5].setSelected(dataBaseSetting.intToBoolean(setting.sat));
        weekSwitch[6].setSelected(dataBaseSetting.intToBoolean(setting.sun));
        // The interval label is filled even when another mode is active, so that switching to
        // interval later shows the stored value.
        customerTextViewIntervalDays.setText(String.valueOf(setting.intervalDay));
        if (mode == DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31){
            buttonOdd31.setSelected(true);
        }else{
            buttonOdd31.setSelected(false);
        }
        // This runs after setting.mode is known, so the odd/even page's date is right for the
        // loaded mode.
        setNextStartDayOnTextView();
        refreshListView();
    }

    /**
     * Notifies the adapter that belongs to the current mode: the cycle adapter in cycle mode, the
     * normal adapter otherwise.
     */
    public void refreshListView(){
        DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
        Log.i("mode", String.valueOf(setting.mode));
        if (setting.mode == DeviceSetting.DEVICE_SETTING_MODE_CYCLE){
            settingListAdaptor.notifyDataSetChanged();
        }else{
            settingListAdaptorNormal.notifyDataSetChanged();
        }
    }

    /**
     * Handles mode-button clicks. Each click stores the new mode on the zone's setting and then
     * updates the page and the adapter, with preIndex used to detect entering or leaving cycle
     * mode.
     */
    public void setDayButtonsLayout (){
        linearLayoutForDayButtons = view.findViewById(R.id.dayButtonLinearLayout);
        linearLayoutForDayButtons.setOnDayButtonClickListener(new DayButtonLinearLayout.OnDayButtonClickListener() {
            @Override
            public void OnDayButtonWillClick(int preIndex, int newIndex) {
            }

            @Override
            public void OnDayButtonDidClicked(int preIndex, int newIndex) {
                DeviceSetting setting = dataBaseSetting.deviceSettings[dataBaseSetting.selectedZone-1];
                // The mode is stored before the page switch, because setNextStartDayOnTextView,
                // which runs inside that switch, reads setting.mode.
                setting.mode = getModeValueFromDayButtonIndex(newIndex);
                switch (setting.mode){
                    case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS:
                        // plain ODD: the odd-31 toggle, which would mean mode 4, is released
                        buttonOdd31.setSelected(false);
                        break;
                    case DeviceSetting.DEVICE_SETTING_MODE_EVEN_DAYS:
                        break;
                    case DeviceSetting.DEVICE_SETTING_MODE_ODD_DAYS_31:
                        break;
                }
                goToDaysViewAndSettingPickerByDayButtonIndex(preIndex, newIndex);
            }
        });
    }

    /**
     * Creates both adapters once on the list's context and starts with the normal adapter.
     * goToDaysViewAndSettingPickerByDayButtonIndex replaces it when cycle mode is chosen.
     */
    public void setUpTimerListView (){
        listView = view.findViewById(R.id.listViewSetting);
        settingListAdaptor = new SettingListAdaptor(view.getContext());
        settingListAdaptorNormal = new SettingListAdaptorNormal(view.getContext());
        listView.setAdapter(settingListAdaptorNormal);
    }



}
