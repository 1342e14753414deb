package au.com.cybeza.igardener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of every module share: a finger's taps and touches on the screen, and what the
 * screen reads. The module helpers extend it, so that their tests import one class.
 */
public class Ui {
    protected Ui() {
    }

    /** Lets the app go on for the time, on Robolectric's looper clock. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The text as read: CustomerTextView spaces its letters with no-break spaces. */
    public static String text(View view) {
        return ((TextView) view).getText().toString().replace("\u00A0", "");
    }

    /** The view shown that reads (or, for an image, is described by) the text. */
    public static View find(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " on " + screen.getClass().getSimpleName());
        }
        return view;
    }

    private static View find(View view, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && text.equals(label.toString().replace("\u00A0", "")) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that reads the text (Done, Cancel, Help...), as a finger on it. */
    public static void tap(Activity screen, String text) {
        tap(find(screen, text));
    }

    public static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** Taps the view and lets the app go on, a frame's layout included. */
    public static void tap(View view) {
        view.performClick();
        idle(100);
    }

    /** Taps the row of the list, as a finger on it. */
    public static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(100);
    }

    public static void tapRow(Activity screen, int listId, int position) {
        tapRow((ListView) screen.findViewById(listId), position);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The y at which a vertical slider reads the value 0-100. */
    public static float sliderY(View slider, int value) {
        return (100 - value + 0.5f) * slider.getHeight() / 100f;
    }

    /**
     * Turns the wheel of the picker by steps, as a finger taps below (+1) or above (-1) its middle
     * once a step; the frames of the display then turn the wheel.
     */
    public static void turn(NumberPicker picker, int steps) {
        float y = steps > 0 ? picker.getHeight() * 0.9f : picker.getHeight() * 0.1f;
        for (int i = 0; i < Math.abs(steps); i++) {
            touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, y);
            touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, y);
            for (int frame = 0; frame < 30; frame++) {
                idle(16);
                picker.computeScroll();
            }
        }
    }

    /** Starts the screen that the activity asked for, or null. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Start.startActivity(intent);
    }

    /** The dialog showing now, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String message(Dialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    /** The button of an alert dialog: DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
    public static View button(Dialog dialog, int which) {
        int[] buttons = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        return dialog.findViewById(buttons[-1 - which]);
    }

    /** Taps a button of the dialog (DialogInterface.BUTTON_POSITIVE...) and lets the app go on. */
    public static void tap(Dialog dialog, int which) {
        tap(button(dialog, which));
    }

    public static String loadedUrl(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }
}
