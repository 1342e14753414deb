/*
 * NumberPicker set up from XML attributes read without a namespace: min and max set the range, and
 * each value is shown as two digits split by a space. Private NumberPicker fields are reached by
 * reflection to hide or recolour the selection divider and to colour the selector wheel text, so
 * these steps depend on the framework's internal field names. EditText children get a 20sp text
 * size as they are added. enablePicker sets text colour, wrapping and enabled state from one flag.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import au.com.cybeza.vibrancelabrary.R;

import java.lang.reflect.Field;
import java.util.Arrays;

public class CustomTimePicker extends NumberPicker {
    /**
     * This constructor reads no attributes, so the range and labels keep NumberPicker's defaults.
     */
    public CustomTimePicker(Context context) {
        super(context);
        Log.i("ContentValues", "1");
    }

    /**
     * Last maximum read from XML, passed to setTwoDigitsWithSpaceString.
     */
    int maxValue;
    /**
     * Replaced by the custom_text_size attribute, or 0 if it is absent, whenever attributes are
     * processed.
     */
    int textSize = 10;

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        processAttributeSet(attrs);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // processAttributeSet runs first. Its transparent divider is then replaced with null
        // below, but only in this constructor.
        processAttributeSet(attrs);

        // Remove the selection divider through reflection
        Class<?> numberPickerClass = null;
        try {
            numberPickerClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Field selectionDivider = null;
        try {
            selectionDivider = numberPickerClass.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // If the field is not found, the constructor stops here and the divider keeps the
        // transparent drawable.
        if (selectionDivider == null) {
            return;
        }

        try {
            selectionDivider.setAccessible(true);
            selectionDivider.set(this, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches NumberPicker's declared fields for mSelectionDivider and sets it to a flat
     * ColorDrawable of the given colour. The loop stops at the first match, and errors are printed
     * rather than thrown.
     */
    private void changeDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

//    get the text size from xml
    private void getTextSizeInXml(AttributeSet attrs) {
        textSize = attrs.getAttributeIntValue(null, "custom_text_size", 0);
    }

    private void processAttributeSet(AttributeSet attrs) {
        // An alpha of 0 makes the divider invisible.
        changeDividerColor(this, Color.argb(0,0,0,0));
        getTextSizeInXml(attrs);

        // setMinValue must run before the labels are built, because setTwoDigitsWithSpaceString
        // starts its slice at getMinValue(). A missing min or max is read as 0.
        int minValue = attrs.getAttributeIntValue(null, "min", 0);
        setMinValue(minValue);

        maxValue = attrs.getAttributeIntValue(null, "max", 0);
        setMaxValue(maxValue);

        setTwoDigitsWithSpaceString(maxValue);
    }

    /**
     * Only EditText children are resized. Other children are left unchanged.
     */
    private void updateView(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    /**
     * Text colour is set first, then wrapping and enabled state follow the same flag, so a
     * disabled picker also stops wrapping.
     */
    public void enablePicker(Boolean enable) {
        setTextColorByEnable(enable);

        setWrapSelectorWheel(enable);

        setEnabled(enable);
    }

    /**
     * Colours the wheel paint, read by reflection, and the first EditText child, then returns
     * true. It returns false when there is no EditText child or every attempt fails; each failure
     * is logged and the loop moves to the next child.
     */
    public boolean setNumberPickerTextColor(int color)
    {
        Class<?> numberPickerClass = null;
        try {
            numberPickerClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (child instanceof EditText)
            {
                try
                {
                    Field selectorWheelPaintField = numberPickerClass.getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(this)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    invalidate();
                    return true;
                }
                catch(NoSuchFieldException e)
                {
                    Log.w("ContentValues", e);
                }
                catch(IllegalAccessException e)
                {
                    Log.w("ContentValues", e);
                }
                catch(IllegalArgumentException e)
                {
                    Log.w("ContentValues", e);
                }
            }
        }
        return false;
    }

    /**
     * Uses white when enabled and the disabled text colour otherwise, both from app resources.
     */
    public void setTextColorByEnable(Boolean enable) {
        if(enable) {
            setNumberPickerTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            setNumberPickerTextColor(ContextCompat.getColor(getContext(), R.color.disable_text_color));
        }
    }

    // Shows every value as two digits separated by a space, e.g. "0 5", "1 2"
    public void setTwoDigitsWithSpaceString(int newMaxValue) {
        // Makes one label per value from 0 to newMaxValue and shows those from the minimum on,
        // because NumberPicker reads the label for value v at index v - min. A maximum of 59 with
        // a minimum of 0 gives 60 labels, from "0 0" to "5 9". Values of 100 or more give three
        // digits, so 123 becomes "12 3".
        String textFromTimePicker[] = new String[newMaxValue + 1];

        for(int i = 0; i < textFromTimePicker.length; i++) {
            // A one-digit value gets a leading "0 ". Otherwise the last digit is split off: 42
            // gives mod 2 and (42-2)/10 = 4, so "4 2".
            if(String.valueOf(i).length() == 1) {
                textFromTimePicker[i] = "0 " + String.valueOf(i);
            } else {
                int mod = i % 10;
                textFromTimePicker[i] = String.valueOf((i-mod)/10) + " " + String.valueOf(mod);
            }
        }

        setDisplayedValues(Arrays.copyOfRange(textFromTimePicker, getMinValue(), textFromTimePicker.length));
    }
}
