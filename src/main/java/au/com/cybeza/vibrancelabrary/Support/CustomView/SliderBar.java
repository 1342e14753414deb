/*
 * Holds a fill colour for a plain view and applies it by tinting the view's background. All
 * drawing is left to the superclass.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import au.com.cybeza.vibrancelabrary.R;

public class SliderBar extends View {

    private final static int DEFAULT_CIRCLE_COLOR = Color.BLACK;
    private final static int DEFAULT_BORDER_COLOR = R.color.circle_border;
    private Context context;
    private int color = DEFAULT_CIRCLE_COLOR;
    private Paint paint;

    public SliderBar(Context context) {
        super(context);
        init(context, null);
    }

    public SliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setColor(int color) {
        this.color = color;
        // The background must be a GradientDrawable, such as an XML shape, or this cast fails. The
        // colour field is already updated before the cast.
        GradientDrawable sd = (GradientDrawable) getBackground();
        sd.setColor(this.color);
        invalidate();
    }

}
