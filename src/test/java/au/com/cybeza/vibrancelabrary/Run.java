package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import au.com.cybeza.igardener.Start;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.Music.VibranceAudioPlayer;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.Vibrance;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.ParameterPasser;
import standin.Air;
import standin.VibranceLight;

import static org.robolectric.Shadows.shadowOf;

/** The newer light module's tests share this: fresh singletons, stand-in lights, stored lights, screens. */
final class Run {
    static final int[] PANELS = {R.id.view_full_slider_view_0, R.id.view_full_slider_view_1,
            R.id.view_full_slider_view_2, R.id.view_full_slider_view_3};

    private Run() {
    }

    /** Robolectric keeps static fields between tests: the module starts anew, as after a restart. */
    static void restart() {
        if (VibranceDataBase.shareLightDataBase != null) {
            VibranceDataBase.shareLightDataBase.close();
        }
        VibranceDataBase.shareLightDataBase = null;
        ReflectionHelpers.setStaticField(Vibrance.class, "vibrance", null);
        VibranceAudioPlayer.vibranceAudioPlayer = null;
        VibranceHelpData.helpData = null;
        ParameterPasser.isFirstEntry = null;
        ParameterPasser.isDeleteing = false;
        BaseActivity.isDismissing = false;
        BaseActivity.isInBackground = false;
        BaseActivity.shouldAllowBack = false;
        BaseActivity.isHomeClicked = false;
        VibranceHome.enable = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A stand-in light in range at A4:C1:38:00:00:0n. */
    static VibranceLight light(int n, int type) {
        VibranceLight light = new VibranceLight("A4:C1:38:00:00:0" + n, type);
        Air.add(light);
        return light;
    }

    /** Stores the light as Add and Config Done do, with the pass code given; returns its slot. */
    static int store(VibranceLight light, String name, int passcode) {
        VibranceDataBase dataBase = db();
        dataBase.loadAll();
        int slot = dataBase.count();
        dataBase.addNewLightTempDataWithUUID(light.address, light.type, light.firmwareVersion);
        dataBase.deviceInfos[slot].name = name;
        dataBase.deviceInfos[slot].passcode = passcode;
        dataBase.insertDevice();
        return slot;
    }

    static VibranceDataBase db() {
        return VibranceDataBase.shareLightDataBase(RuntimeEnvironment.getApplication());
    }

    /** The first column of the first row the query gives, read from the database file. */
    static int stored(String sql, String... args) {
        try (Cursor cursor = db().getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    static String storedName(int slot) {
        VibranceDataBase dataBase = db();
        dataBase.loadInfo();
        return dataBase.deviceInfos[slot] == null ? null : dataBase.deviceInfos[slot].name;
    }

    /** My Lights, opened as from the loading screen, its links up. */
    static ActivityController<VibranceMainActivity> main() {
        ActivityController<VibranceMainActivity> main = Robolectric.buildActivity(VibranceMainActivity.class).setup();
        idle(2000);
        return main;
    }

    /** Taps the row of the list, as a finger on it. */
    static void row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(100);
    }

    /** Taps Help on the screen: the help screen. */
    static Activity help(Activity screen) {
        tap(screen, "Help");
        return next(screen);
    }

    /** The page the help screen shows. */
    static String page(Activity help) {
        return shadowOf((WebView) help.findViewById(R.id.webView_help)).getLastLoadedUrl();
    }

    static String helpPage(Activity screen) {
        return page(help(screen));
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets real time pass (the app's FTTimer runs on its own thread), the looper clock in step. */
    static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /** Lets real time pass until the condition holds, at most maxMs; tells whether it held. */
    static boolean runUntil(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(20);
        }
        return true;
    }

    /** Starts the screen that the activity asked for. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Start.startActivity(intent);
    }

    static View panel(Activity main, int i, int id) {
        return main.findViewById(PANELS[i]).findViewById(id);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static boolean btIconOn(Activity main, int i) {
        ImageView icon = (ImageView) panel(main, i, R.id.imageView_icon_bluetooth);
        int white = main.getResources().getColor(R.color.white);
        return new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter());
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The y at which the vertical slider of a panel reads the value 0-100. */
    static float sliderY(View slider, int value) {
        return (100 - value + 0.5f) * slider.getHeight() / 100f;
    }

    /** Taps the view that reads (or, for an image, is described by) the text, as a finger on it. */
    static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " on " + screen);
        }
        view.performClick();
        idle(100);
    }

    static View find(View view, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && text.equals(label.toString().replace("\u00A0", ""))) {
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

    /** The dialog showing now, or null. */
    static android.support.v7.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (android.support.v7.app.AlertDialog) dialog : null;
    }

    static String message(android.support.v7.app.AlertDialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }
}
