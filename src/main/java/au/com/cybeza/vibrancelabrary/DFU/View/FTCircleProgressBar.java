/*
 * Draws a circular progress ring. A full oval in the under colour forms the track, and an arc in
 * the upper colour starts at the top and sweeps the progress's share of the min..max range. init
 * reads the thickness, colours, progress, min and max from the CircleProgressBar XML attributes.
 * onMeasure keeps the view square and sizes the rectangle that onDraw paints into. The setters
 * update both the field and the matching Paint, so the next draw reflects them, and a TextView is
 * kept holding the progress as "value%" text.
 */
package au.com.cybeza.vibrancelabrary.DFU.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.R;

public class FTCircleProgressBar extends View {
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private RectF rectF;
    private TextView textView;
    private int duration = 400;
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * -90 degrees puts the arc's start at 12 o'clock, because Android measures angles clockwise
     * from 3 o'clock.
     */
    private int startAngle = -90;
    private int upperColor = Color.WHITE;
    private int underColor = Color.WHITE;

    public FTCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.rectF = new RectF();

        // load the styled attributes and set their properties
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircleProgressBar, 0, 0);
        try {
            // Each attribute falls back to the field's initial value, so a layout that omits them
            // keeps a stroke of 4 and a 0..100 range.
            this.strokeWidth = typedArray.getDimension(
                    R.styleable.CircleProgressBar_progressBarThickness, this.strokeWidth);
            this.progress = typedArray.getFloat(
                    R.styleable.CircleProgressBar_progress, this.progress);
            this.upperColor = typedArray.getInt(
                    R.styleable.CircleProgressBar_progressbarUpperColor, this.upperColor);
            this.underColor = typedArray.getInt(
                    R.styleable.CircleProgressBar_progressbarUnderColor, this.underColor);
            this.min = typedArray.getInt(
                    R.styleable.CircleProgressBar_min, this.min);
            this.max = typedArray.getInt(
                    R.styleable.CircleProgressBar_max, this.max);
        } finally {
            // The TypedArray must be recycled even if a read throws, hence the finally block.
            typedArray.recycle();
        }

        // Both paints stroke rather than fill and share one width, so the arc lies exactly over
        // the track.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(this.underColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(this.strokeWidth);
        backgroundPaint.setAntiAlias(true);


        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(this.upperColor);
        this.foregroundPaint.setStyle(Paint.Style.STROKE);
        this.foregroundPaint.setStrokeWidth(this.strokeWidth);
        this.foregroundPaint.setAntiAlias(true);

        // the text view
        textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        this.textView.setLayoutParams(layoutParams);
        textView.setText(String.valueOf(this.progress) + "%");
        textView.setTextColor(Color.parseColor("#ffffff"));
    }

    private void setProgress(float value) {
        this.progress = value;
        // String.valueOf on a float keeps a decimal part, so a value of 50 shows as "50.0%".
        this.textView.setText(String.valueOf(value) + "%");
        invalidate();
    }

    public int adjustAlpha(int color, float factor) {
        // Scales only the alpha channel and keeps RGB; e.g. alpha 255 with factor 0.5 gives
        // Math.round(127.5) = 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getUnderColor() {
        return underColor;
    }

    public int getUpperColor() {
        return upperColor;
    }

    public int lightenColor(int color, float fraction) {
        // Multiplies each RGB channel and caps it at 255, keeping alpha; e.g. red 200 with
        // fraction 1.5 gives 300, capped to 255. Fractions below 1 darken the colour instead.
        float red = Color.red(color) * fraction;
        float green = Color.green(color) * fraction;
        float blue = Color.blue(color) * fraction;
        int newRed = Math.min(255, (int) red);
        int newGreen = Math.min(255, (int) green);
        int newBlue = Math.min(255, (int) blue);
        return Color.argb(Color.alpha(color), newRed, newGreen, newBlue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the inner circle
        canvas.drawOval(this.rectF, this.backgroundPaint);

        // draw the arc using the calculated sweep angle
        float sweepAngle = 360 * (this.progress - this.min) / (this.max - this.min);
        canvas.drawArc(this.rectF, this.startAngle, sweepAngle, false, this.foregroundPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Uses the smaller side for both dimensions so the oval is a circle; e.g. a 200 by 300
        // offer becomes 200 by 200.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // Insets the rectangle by half the stroke on each side, because a stroke is centred on its
        // path; with stroke 4 and size 200 the rectangle spans 2..198, so the ring is not clipped.
        this.rectF.set(
                0 + this.strokeWidth / 2,
                0 + this.strokeWidth / 2,
                min - this.strokeWidth / 2,
                min - this.strokeWidth / 2
        );
    }

    public void setMax(int max) {
        this.max = max;
        this.invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        this.invalidate();
    }

    public void setProgressWithAnimation(float progress, boolean isAnimated) {
        // Delegates to setProgress, which updates the text and redraws.
        this.setProgress(progress);
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // onDraw reads only the paints, so they must change too. requestLayout re-runs onMeasure
        // so that the inset rectangle follows the new width.
        this.backgroundPaint.setStrokeWidth(strokeWidth);
        this.foregroundPaint.setStrokeWidth(strokeWidth);
        this.invalidate();
        this.requestLayout();
    }

    public void setUnderColor(int underColor) {
        this.underColor = underColor;
        this.backgroundPaint.setColor(underColor);
        this.invalidate();
        this.requestLayout();
    }

    public void setUpperColor(int upperColor) {
        this.upperColor = upperColor;
        this.foregroundPaint.setColor(upperColor);
        this.invalidate();
        this.requestLayout();
    }
}
