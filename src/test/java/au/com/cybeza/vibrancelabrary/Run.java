package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import au.com.cybeza.igardener.Ui;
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
public final class Run extends Ui {
    static final int[] PANELS = {R.id.view_full_slider_view_0, R.id.view_full_slider_view_1,
            R.id.view_full_slider_view_2, R.id.view_full_slider_view_3};

    private Run() {
    }

    /** Robolectric keeps static fields between tests: the module starts anew, as after a restart. */
    public static void restart() {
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

    /** Stores the light as Add and Config Done do, with the pass code given; returns the light. */
    static VibranceLight store(VibranceLight light, String name, int passcode) {
        VibranceDataBase dataBase = db();
        dataBase.loadAll();
        int slot = dataBase.count();
        dataBase.addNewLightTempDataWithUUID(light.address, light.type, light.firmwareVersion);
        dataBase.deviceInfos[slot].name = name;
        dataBase.deviceInfos[slot].passcode = passcode;
        dataBase.insertDevice();
        return light;
    }

    public static VibranceDataBase db() {
        return VibranceDataBase.shareLightDataBase(RuntimeEnvironment.getApplication());
    }

    /** The first column of the first row the query gives, read from the database file. */
    public static int stored(String sql, String... args) {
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

    /** Taps Help on the screen: the help screen. */
    static Activity help(Activity screen) {
        tap(screen, "Help");
        return next(screen);
    }

    /** The page that Help on the screen shows. */
    static String helpPage(Activity screen) {
        return loadedUrl(help(screen), R.id.webView_help);
    }

    static View panel(Activity main, int i, int id) {
        return main.findViewById(PANELS[i]).findViewById(id);
    }

    static boolean btIconOn(Activity main, int i) {
        ImageView icon = (ImageView) panel(main, i, R.id.imageView_icon_bluetooth);
        int white = main.getResources().getColor(R.color.white);
        return new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter());
    }
}
