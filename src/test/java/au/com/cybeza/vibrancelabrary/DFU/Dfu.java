package au.com.cybeza.vibrancelabrary.DFU;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import au.com.cybeza.igardener.Start;
import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.Vibrance;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.ParameterPasser;
import au.com.cybeza.vibrancelabrary.VibranceHome;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import standin.Air;
import standin.VibranceLight;

import static org.robolectric.Shadows.shadowOf;

/** The firmware-update tests share this: fresh singletons, stand-in lights, stored lights, screens. */
public final class Dfu {
    private Dfu() {
    }

    /** Robolectric keeps static fields between tests: the app starts anew, as after a restart. */
    public static void restart() {
        VibranceDataBase.shareLightDataBase = null;
        ReflectionHelpers.setStaticField(VibranceDFUStatus.class, "vibranceDfuStatus", null);
        ReflectionHelpers.setStaticField(Vibrance.class, "vibrance", null);
        ParameterPasser.isFirstEntry = null;
        ParameterPasser.isDeleteing = false;
        BaseActivity.isHomeClicked = false;
        BaseActivity.isInBackground = false;
        VibranceHome.enable = true;
        ReflectionHelpers.setStaticField(DfuServiceListenerHelper.class, "mProgressBroadcastReceiver", null);
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A stand-in light in range with the firmware version. */
    public static VibranceLight light(String address, int type, int firmwareVersion) {
        VibranceLight light = new VibranceLight(address, type);
        light.firmwareVersion = firmwareVersion;
        Air.add(light);
        return light;
    }

    /** Stores a light as Add and Config Done do, with the firmware version the app last saw. */
    static void store(String address, int type, int firmwareVersion) {
        VibranceDataBase dataBase = db();
        dataBase.loadAll();
        dataBase.addNewLightTempDataWithUUID(address, type, firmwareVersion);
        dataBase.insertDevice();
        dataBase.loadAll();
    }

    static VibranceDataBase db() {
        return VibranceDataBase.shareLightDataBase(RuntimeEnvironment.getApplication());
    }

    /** The firmware version stored for the light, read from the database file. */
    static int storedVersion(String address) {
        try (Cursor cursor = db().getReadableDatabase().rawQuery(
                "select FW_VERSION from VIBRANCE_INFO_DB where UUID = ?", new String[]{address})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /** Starts the screen that the app asked for last. */
    static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : Start.startActivity(intent);
    }

    /** The status line of the row as the list shows it. */
    static String row(Activity screen, int i) {
        ListView list = screen.findViewById(R.id.vibrance_list_view_dfu);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_subtitle)).getText().toString();
    }

    /** Taps the view that reads the text, as a finger on it. */
    static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " on " + screen);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog showing now, or null. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text in the progress ring. */
    static String ring(Activity screen) {
        return ((TextView) screen.findViewById(R.id.vibrance_progress_bar_text_view_dfu)).getText().toString();
    }
}
