/*
 * Button subclass that keeps a colour value and an anti-aliased Paint. It draws only what Button
 * itself draws, because onDraw just calls the superclass.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import au.com.cybeza.vibrancelabrary.R;

public class BorderSquareButton extends Button {
    private static final int DEFAULT_CIRCLE_COLOR  = Color.RED;
    /**
     * A resource id, not a colour value.
     */
    private static final int DEFAULT_BORDER_COLOR  = R.color.circle_border;

    private int  color = DEFAULT_CIRCLE_COLOR;
    private Paint paint;

    public BorderSquareButton(Context context) {
        super(context);

        init(context, null);
    }

    public BorderSquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

    public void setColor(int newColor) {
        this.color = newColor;

        // Replaces the private Paint with the button's own text paint. invalidate() then schedules
        // a redraw.
        paint = getPaint();
        invalidate();
    }
}
