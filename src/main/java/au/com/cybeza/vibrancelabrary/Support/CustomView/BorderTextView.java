/*
 * TextView that paints a bordered box behind its text. The stroke colour fills the whole view, the
 * solid colour fills the area inset by the stroke width, and TextView then draws its text on top.
 * The setters store the colours and width, and draw reads them again on each pass.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderTextView extends TextView {
    private Border[] borders;
    int solidColor;
    int strokeColor;
    private float strokeWidth;

    public BorderTextView(Context context) {
        super(context);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void draw(Canvas canvas) {
        // This local Paint shares the field's name, so this.solidColor is needed to read the
        // stored colour.
        Paint solidColor = new Paint();
        solidColor.setColor(this.solidColor);
        solidColor.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint stroke = new Paint();
        stroke.setColor(strokeColor);
        stroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        int viewHeight = getHeight();
        int viewWidth = getWidth();
        int side = (viewHeight > viewWidth ? viewHeight : viewWidth) / 2;

        setHeight(viewHeight);
        setWidth(viewWidth);

        // Stroke fills the whole view, then the solid colour is drawn inset over it
        canvas.drawRect(0, 0, viewWidth, viewHeight, stroke);
        canvas.drawRect(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth, solidColor);

        // Runs last so the text is drawn over both rectangles.
        super.draw(canvas);
    }

    public void setSolidColor(int color) {
        solidColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    /**
     * Takes the width in dp and stores it in pixels: 2 at density 3.0 gives 6.0 px, used as the
     * inset on every side.
     */
    public void setStrokeWidth(int strokeWidth) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        this.strokeWidth = scale * strokeWidth;
    }
}
