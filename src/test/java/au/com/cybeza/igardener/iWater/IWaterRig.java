package au.com.cybeza.igardener.iWater;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import au.com.cybeza.igardener.Start;
import au.com.cybeza.igardener.Ui;
import au.com.cybeza.igardener.iWater.Help.HelpData;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.CustomView.ScrollViewZoneButtonClass;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;
import standin.Air;
import standin.IWaterController;

import static org.robolectric.Shadows.shadowOf;

/** What the iWater tests share: fresh app singletons, a stand-in controller, screens, the database. */
public final class IWaterRig extends Ui {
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

    private static Activity start(Intent intent) {
        ActivityController<? extends Activity> controller = Start.buildActivity(intent).setup();
        screens.put(controller.get(), controller);
        idle(0);
        return controller.get();
    }

    /**
     * The screen that the activity started: unlike Ui.next, the activity goes to the background, as
     * on a phone, until back.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (screens.containsKey(from) && !from.isFinishing()) {
            screens.get(from).pause();
        }
        return start(intent);
    }

    /** The screen goes to the background, as with the phone's home button; back() brings it again. */
    public static void pause(Activity screen) {
        screens.get(screen).pause();
        idle(0);
    }

    /** Back on the screen below, when the one on top finished. */
    public static void back(Activity to) {
        screens.get(to).resume();
        idle(0);
    }

    /** One value of the database, by a query with parameters. */
    public static String query(String sql, String... args) {
        try (Cursor cursor = dataBase().getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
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
