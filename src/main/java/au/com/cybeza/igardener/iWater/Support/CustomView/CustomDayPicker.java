/*
 * Extends the platform NumberPicker. It reads its range from the prefix-less XML attributes "min"
 * and "max" and styles the text-entry child with an asset font, 10sp text and black colour as that
 * child is added. The three-argument constructor also uses reflection to set the picker's private
 * selection-divider drawable to null on this instance.
 */
package au.com.cybeza.igardener.iWater.Support.CustomView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import au.com.cybeza.igardener.R;

import java.lang.reflect.Field;

public class CustomDayPicker extends NumberPicker{

    Typeface typeface;
    int maxValue;

    public CustomDayPicker(Context context) {
        super(context);
    }

    public CustomDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the range, but unlike the three-argument constructor this path leaves the
        // selection divider in place.
        processAttributeSet(attrs);
    }

    public CustomDayPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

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
            // mSelectionDivider is a private field of the platform NumberPicker, so it is looked
            // up on that class rather than on this subclass.
            field = numberPickerClass.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            // Without the field the divider is left as it is.
            return;
        }
        try {
            field.setAccessible(true);
            // Nulling the drawable on this instance only removes the divider lines drawn above and
            // below the selected value.
            field.set(this, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attributes are read with a null namespace, so they must be written without a prefix in the
     * layout XML. Either one that is missing defaults to 0, so with neither present the range is
     * 0..0.
     */
    private void processAttributeSet(AttributeSet attrs){
        this.setMinValue(attrs.getAttributeIntValue(null, "min", 0));
        this.maxValue = attrs.getAttributeIntValue(null, "max", 0);

        this.setMaxValue(this.maxValue);
    }

    /**
     * Only the EditText child, the picker's input field, is restyled. The typeface is whichever
     * font the latest two- or three-argument addView loaded.
     */
    private void updateView(View view) {

        if(view instanceof EditText){
            ((EditText) view).setTypeface(typeface);
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            ((EditText) view).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    @Override
    public void addView(View child) {
        // ViewGroup sends this single-argument call through the three-argument overload, which
        // loads the font and styles the child before this line styles it again.
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A fresh font is created from assets on every add, before the child is styled, so
        // updateView never sees it as null here.
        typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helvetica-normal.ttf");
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helvetica-normal.ttf");
        updateView(child);
    }
}
