package au.com.cybeza.igardener.iWater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import au.com.cybeza.igardener.iWater.Help.HelpData;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.CustomView.ScrollViewZoneButtonClass;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;
import standin.Air;
import standin.IWaterController;

import static org.robolectric.Shadows.shadowOf;

/** What the iWater tests share: fresh app singletons, a stand-in controller, screens, dialogs. */
public final class IWaterRig {
    public static final String ADDRESS = "C5:21:F0:00:00:01";
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private IWaterRig() {
    }

    /** Robolectric keeps static fields between tests: the app's singletons start again. */
    public static void reset() {
        DataBase.shareDataBase = null;
        DataBase.iWaterDevices = null;
        BlueTooth.iWater = null;
        BlueTooth.mGatt = null;
        BlueTooth.connectedDevice = null;
        BlueTooth.deviceToConnect = null;
        BlueTooth.newFoundDevices = null;
        DashBoardStatus.dashBoardStatus = null;
        HelpData.helpData = null;
        ScrollViewZoneButtonClass.totalZone = 8;
        screens.clear();
    }

    public static IWaterController controller(int type) {
        IWaterController controller = new IWaterController(ADDRESS, type);
        Air.add(controller);
        return controller;
    }

    public static DataBase dataBase() {
        return DataBase.shareDataBase(RuntimeEnvironment.getApplication());
    }

    /**
     * Saves the controller as the app does after claiming it with the pass code, in the status
     * (2: updated on 1/3/2026).
     */
    public static void save(IWaterController controller, int passCode, int status) {
        controller.passCode = passCode;
        iWaterDevice device = new iWaterDevice(controller.address, controller.advertisement());
        device.passCode = passCode;
        dataBase().insertDevice(device);
        dataBase().getWritableDatabase().execSQL("update deviceDB set STATUS=?, LAST_UPDATE=? where UUID=?",
                new Object[]{status, status == 2 ? "1/3/2026" : "nil", controller.address});
    }

    public static iWaterMainActivity dashboard() {
        return (iWaterMainActivity) start(new Intent(RuntimeEnvironment.getApplication(), iWaterMainActivity.class));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.put(controller.get(), controller);
            idle(0);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen that the activity started: the activity goes to the background, as on a phone. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (screens.containsKey(from) && !from.isFinishing()) {
            screens.get(from).pause();
        }
        return start(intent);
    }

    /** Back on the screen below, when the one on top finished. */
    public static void back(Activity to) {
        screens.get(to).resume();
        idle(0);
    }

    /** Taps the button (or text) that shows the text. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " on " + activity.getClass().getSimpleName());
        }
        tap(view);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(text(view)) && view.isShown()) {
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

    /** Turns the wheel of a picker by steps, as a user taps below (+1) or above (-1) its value. */
    public static void turn(NumberPicker picker, int steps) {
        for (int i = 0; i < Math.abs(steps); i++) {
            long now = SystemClock.uptimeMillis();
            float x = picker.getWidth() / 2f;
            float y = steps > 0 ? picker.getHeight() - 2 : 2;
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
            for (int frame = 0; frame < 10; frame++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                picker.computeScroll();
            }
        }
    }

    /** One value of the database, by a query with parameters. */
    public static String query(String sql, String... args) {
        try (Cursor cursor = dataBase().getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static String loadedUrl(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    public static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps a dialog button (AlertDialog.BUTTON_POSITIVE / NEGATIVE) and lets the app go on. */
    public static void tap(AlertDialog dialog, int which) {
        tap(dialog.getButton(which));
    }

    /** Taps the view and lets the app go on, a frame's layout included. */
    public static void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** The text as read: CustomerTextView spaces its letters with no-break spaces. */
    public static String text(View view) {
        return ((TextView) view).getText().toString().replace("\u00A0", "");
    }

    /** The texts of a list row, joined with "|". */
    public static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder texts = new StringBuilder();
        collect(row, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof android.widget.EditText)) {
            texts.append(texts.length() > 0 ? "|" : "").append(text(view));
        }
        if (view instanceof ViewGroup && !(view instanceof NumberPicker)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
