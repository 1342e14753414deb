/*
 * View that draws one filled circle with a thin outline near its right edge, centred vertically in
 * the padded area. The fill colour comes from circleColor, which setCircleColor changes, and the
 * outline colour from the circle_border resource.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import au.com.cybeza.vibrancelabrary.R;

public class TopCircleView extends View {
    private static final int DEFAULT_CIRCLE_COLOR  = Color.RED;
    private static final int DEFAULT_BORDER_COLOR  = R.color.circle_border;

    private int  circleColor = DEFAULT_CIRCLE_COLOR;
    private Paint paintCircle;

    public TopCircleView(Context context) {
        super(context);

        init(context, null);
    }

    public TopCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
    }

    public int getCircleColor() {
        return circleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int viewWidth = getWidth();
        int viewHeight   = getHeight();

        int paddingLeft   = getPaddingLeft();
        int paddingRight  = getPaddingRight();
        int paddingTop    = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int lengthWithoutPadding = viewWidth  -  (paddingLeft + paddingRight);
        int hightWithoutPadding  = viewHeight -  (paddingTop + paddingBottom);

        // The radius is half the smaller padded side, so the circle fits whichever of width or
        // height is shorter.
        int halfLength = Math.min(lengthWithoutPadding, hightWithoutPadding) / 2;

        // The centre sits 15dp in from the right edge whatever the right padding is. For example,
        // a 200 px by 60 px view with no padding at density 2 gives radius 30 and centre (170,
        // 30).
        int circleX = viewWidth - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
        int circleY = (hightWithoutPadding / 2 ) + paddingTop;

        // The fill is drawn first so the outline drawn next stays visible on top of it.
        paintCircle.setColor(circleColor);
        paintCircle.setStyle(Paint.Style.FILL);
        canvas.drawCircle(circleX, circleY, halfLength, paintCircle);

        paintCircle.setARGB(255, 255, 0, 0);
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setStrokeWidth(2);

        // The outline is 2 px wide, drawn at the same centre and radius in the circle_border
        // colour.
        paintCircle.setColor(getContext().getColor(DEFAULT_BORDER_COLOR));
        canvas.drawCircle(circleX, circleY, halfLength, paintCircle);
    }

    /**
     * Stores the fill colour and invalidates, so the next onDraw repaints the circle with it.
     */
    public void setCircleColor(int newColor) {
        this.circleColor = newColor;

        paintCircle.setColor(circleColor);
        invalidate();
    }
}
