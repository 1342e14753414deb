/*
 * A square image button that greys its image with a colour filter while deselected and shows the
 * image unfiltered when selected. The filter is applied at construction, so a new button starts
 * with the deselected look.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import au.com.cybeza.vibrancelabrary.R;

public class SquareImageButton extends ImageButton {

    private int deselectedColor;

    public SquareImageButton(Context context) {
        super(context);
        init(context, null);
    }

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        deselectedColor = context.getResources().getColor(R.color.music_button_deselected_color);
        setColorFilter(deselectedColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same square rule as the other square views: the smaller of the two spec sizes
        // becomes both the width and the height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int size = (width > height) ? height : width;

        setMeasuredDimension(size, size);
    }

    /**
     * Keeps the selected state and the filter in step. SRC_ATOP paints the colour only over the
     * image's opaque pixels.
     */
    public void selected(Boolean selected){
        setSelected(selected);
        if(selected){
            setColorFilter(null);
        }
        else{
            setColorFilter(deselectedColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

}
