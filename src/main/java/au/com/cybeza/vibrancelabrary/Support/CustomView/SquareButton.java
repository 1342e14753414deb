/*
 * A Button that measures itself as a square sized to the smaller of its two offered dimensions,
 * and that can recolour its shape background at runtime.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import au.com.cybeza.vibrancelabrary.R;

public class SquareButton extends Button {

    /**
     * The value getColor returns until setColor runs. It is never applied to the background on its
     * own.
     */
    private final static int DEFAULT_CIRCLE_COLOR = Color.RED;
    private final static int DEFAULT_BORDER_COLOR = R.color.circle_border;
    private int color = DEFAULT_CIRCLE_COLOR;
    private Paint paint;

    public SquareButton(Context context) {
        super(context);
        init(context, null);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, then the result is overridden. With specs
        // of 300 wide and 200 high, the button ends up 200 by 200.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int size = (width > height) ? height : width;

        setMeasuredDimension(size, size);
    }

    public void setColor(int color) {
        this.color = color;
        // Requires a GradientDrawable background, or the cast throws.
        GradientDrawable sd = (GradientDrawable) getBackground();
        sd.setColor(this.color);
        invalidate();
    }

}
