/*
 * Extends the platform NumberPicker. It reads its range and a text size from prefix-less XML
 * attributes and labels each value as digits separated by a space, such as "0 7" or "4 2". The
 * text-entry child is styled with an asset font at 12sp. Reflection is used both to null the
 * private selection divider in the three-argument constructor and to recolour the private wheel
 * paint when the picker is greyed out or restored.
 */
package au.com.cybeza.igardener.iWater.Support.CustomView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class CustomTimeNumberPicker extends NumberPicker {

    Typeface typeface;
    int maxValue;
    int textSize = 10;

    public CustomTimeNumberPicker(Context context) {
        super(context);
        Log.i("ContentValues","1");
    }

    public CustomTimeNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes missing from the XML default to 0, both for the text size and for the range.
        getTextSizeInXml(attrs);
        processAttributeSet(attrs);
    }

    public CustomTimeNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        getTextSizeInXml(attrs);
        processAttributeSet(attrs);

        // hide the selection divider through reflection
        Field field = null;
        Class<?> numberPickerClass;
        try {
            numberPickerClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            numberPickerClass = null;
        }
        try {
            // mSelectionDivider is private to the platform NumberPicker, so it is looked up on
            // that class rather than on this subclass.
            field = numberPickerClass.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            // Without the field the divider is left as it is.
            return;
        }
        try {
            field.setAccessible(true);
            field.set(this, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void getTextSizeInXml(AttributeSet attrs){
        textSize = attrs.getAttributeIntValue(null, "custom_text_size", 0);
    }

    /**
     * setMinValue runs before setTwoDigitsWithSpaceString, which reads getMinValue to choose the
     * first label.
     */
    private void processAttributeSet(AttributeSet attrs){
        this.setMinValue(attrs.getAttributeIntValue(null, "min", 0));
        this.maxValue = attrs.getAttributeIntValue(null, "max", 0);

        this.setMaxValue(this.maxValue);
        // Displayed values are set after the range so there is one label per value from min to max.
        setTwoDigitsWithSpaceString(this.maxValue);
    }

    private void updateView(View view) {

        // Only the EditText child, the picker's input field, gets the font and the fixed 12sp
        // size.
        if(view instanceof EditText){
            ((EditText) view).setTypeface(typeface);
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        }
    }



    @Override
    public void addView(View child) {
        // ViewGroup sends this call through the three-argument overload, which loads the font and
        // styles the child.
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helvetica-normal.ttf");
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helvetica-normal.ttf");
        updateView(child);
    }

    /**
     * Changes only the text colour and whether the wheel wraps; the view's enabled state is left
     * as it is.
     */
    public void enablePicker(Boolean enable){
        setTextColorByEnable(enable);
        setWrapSelectorWheel(enable);
    }

    /**
     * Colours both the private wheel paint and the input EditText, then redraws. It returns true
     * at the first EditText child and false when there is none or the paint field cannot be read.
     */
    public boolean setNumberPickerTextColor(int color) {

        Class<?> numberPickerClass = null;
        try {
            numberPickerClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        final int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPickerClass
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(this)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    this.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.w("setNumberPickerTextColor", e);
                } catch (IllegalAccessException e) {
                    Log.w("setNumberPickerTextColor", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setNumberPickerTextColor", e);
                }
            }
        }
        return false;
    }

    public void setTextColorByEnable(Boolean enable){

        if(enable){
            setNumberPickerTextColor(Color.BLACK);
        }else{
            setNumberPickerTextColor(Color.GRAY);
        }
    }

    /**
     * Builds labels for 0 to max: single digits get a "0 " prefix, and larger values are tens and
     * remainder joined by a space. For example, 42 gives 4 and 2, so "4 2", and 100 gives "10 0".
     * With min 1 and max 12 the copied range has 12 labels, from "0 1" to "1 2", one per value.
     */
    public void setTwoDigitsWithSpaceString(int max){
        String[] displayedValuesTwoCharString  = new String[max+1];
        for(int i = 0 ; i < displayedValuesTwoCharString.length ; i++){
            if(String.valueOf(i).length() ==  1){
                displayedValuesTwoCharString[i] = "0 "+String.valueOf(i);
            }else{
                int remainder = i%10;
                int preValue = ((i-remainder)/10);
                displayedValuesTwoCharString[i] = String.valueOf(preValue)+" "+String.valueOf(remainder);
            }
        }
        // The picker shows label (value - min), so the labels start at the minimum value.
        setDisplayedValues(java.util.Arrays.copyOfRange(displayedValuesTwoCharString, getMinValue(), max+1));
    }



}
