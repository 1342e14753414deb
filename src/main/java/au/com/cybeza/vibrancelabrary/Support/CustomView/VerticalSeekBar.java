/*
 * Turns a standard SeekBar vertical. It measures and sizes the bar with width and height swapped,
 * rotates the canvas before the superclass draws, and maps touch height to progress so the top is
 * the maximum. Touches are handled here instead of by the superclass. Progress is reported through
 * OnSeekBarMoveListener, whose start, change and stop callbacks follow a gesture's down, move and
 * up events.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private final String TAG = getClass().getSimpleName();

    public VerticalSeekBar(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets a 0 to 255 range starting full; the other two keep the SeekBar
     * defaults.
     */
    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setMax(255);
        setProgress(255);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Measuring with the specs swapped, then swapping the result, makes the horizontal track
        // run along the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands the superclass swapped sizes so it lays out the track for the rotated orientation.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees turns the x axis upward. Translating by minus the height then
        // brings the drawing back into view, with the track's start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false so the touch is not consumed. An enabled bar consumes every
        // event, cancel included.
        if (!isEnabled())
            return false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "onTouchEvent: ACTION_DOWN");
                // Progress falls as y grows. With a max of 255 and a height of 500, a y of 100
                // gives 255 - 51 = 204, and a y of 0 gives the full 255.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekBarlistener != null) {
                    seekBarlistener.onStartTrackingTouch(this);
                }
                // falls through: a touch down also reports the new progress

            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekBarlistener != null) {
                    seekBarlistener.onProgressChanged(this, getProgress());
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.i(TAG, "onTouchEvent: ACTION_UP");
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekBarlistener != null) {
                    seekBarlistener.onStopTrackingTouch(this);
                }
                break;

            // A cancelled gesture keeps its last progress and sends no stop callback.
            case MotionEvent.ACTION_CANCEL:
                Log.i(TAG, "onTouchEvent: ACTION_CANCEL");
                break;
        }
        return true;
    }

    public interface OnSeekBarMoveListener {
        void onProgressChanged(SeekBar seekBar, int progress);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * Sets progress from code without calling the move listener.
     */
    public void setValue(int value){
        setProgress(value);
    }

    /**
     * Optional; every callback site checks it for null.
     */
    OnSeekBarMoveListener seekBarlistener;

    public void setOnSeekBarMoveListener(
            OnSeekBarMoveListener l) {
        seekBarlistener = l;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

}
