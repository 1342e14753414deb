/*
 * Inflates the rain tab and keeps the selected zone's rain-sensor switch and rain-day value in the
 * shared DataBase in step with a toggle button and a day picker. The constructor finds both views
 * before loadRainDataToView fills them from deviceSettings[selectedZone-1]. Each later toggle or
 * picker change is written straight back into that same entry, so no separate save step exists
 * here.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.CustomView.CustomDayPicker;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;

public class RainView {
    private Activity rain;
    public View view;
    DataBase dataBaseRain;
    CustomDayPicker customDayPickerRain;
    ImageButton imageButtonRainSensorSwitch;

    public RainView(Activity activity) {
        rain = activity;
        LayoutInflater inflater = (LayoutInflater) rain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_tabbar_rain, null);

        dataBaseRain = DataBase.shareDataBase(rain);
        setUpImageButtonRainSensorSwitch();
        setDayPicker();

        loadRainDataToView();
    }

    /**
     * Call again after selectedZone changes so the widgets show the newly selected zone's values.
     */
    public void loadRainDataToView() {
        DeviceSetting deviceSetting = dataBaseRain.deviceSettings[dataBaseRain.selectedZone-1];
        // The stored switch is an int, so it is converted to a boolean for the button's selected
        // state.
        imageButtonRainSensorSwitch.setSelected(dataBaseRain.intToBoolean(deviceSetting.rainSwitch));
        customDayPickerRain.setValue(dataBaseRain.deviceSettings[dataBaseRain.selectedZone-1].rainDay);
    }

    public void setDayPicker() {
        customDayPickerRain = view.findViewById(R.id.customDayPickerRain);
        customDayPickerRain.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Writes on every value change into whichever zone is selected at that moment.
                dataBaseRain.deviceSettings[dataBaseRain.selectedZone-1].rainDay  = newVal;
            }
        });
    }

    public void setUpImageButtonRainSensorSwitch() {
        imageButtonRainSensorSwitch = view.findViewById(R.id.imageButtonRainSensorSwitch);
        imageButtonRainSensorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the state first and then stores the new state as an int, so the stored
                // value always matches what the button shows.
                imageButtonRainSensorSwitch.setSelected(!imageButtonRainSensorSwitch.isSelected());
                dataBaseRain.deviceSettings[dataBaseRain.selectedZone-1].rainSwitch = dataBaseRain.booleanToInt
                        (imageButtonRainSensorSwitch.isSelected());
            }
        });
    }
}
