package au.com.cybeza.vibrancelabrary.DFU;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import au.com.cybeza.igardener.Start;
import au.com.cybeza.igardener.Ui;
import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Run;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import standin.Air;
import standin.VibranceLight;

import static org.robolectric.Shadows.shadowOf;

/** The firmware-update tests share this: fresh singletons, stand-in lights, stored lights, screens. */
public final class Dfu extends Ui {
    private Dfu() {
    }

    /** Robolectric keeps static fields between tests: the module and its update start anew, as after a restart. */
    public static void restart() {
        Run.restart();
        ReflectionHelpers.setStaticField(VibranceDFUStatus.class, "vibranceDfuStatus", null);
        ReflectionHelpers.setStaticField(DfuServiceListenerHelper.class, "mProgressBroadcastReceiver", null);
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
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
        VibranceDataBase dataBase = Run.db();
        dataBase.loadAll();
        dataBase.addNewLightTempDataWithUUID(address, type, firmwareVersion);
        dataBase.insertDevice();
        dataBase.loadAll();
    }

    /** The firmware version stored for the light, read from the database file. */
    static int storedVersion(String address) {
        return Run.stored("select FW_VERSION from VIBRANCE_INFO_DB where UUID = ?", address);
    }

    /** Starts the screen that the app asked for last. */
    static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : Start.startActivity(intent);
    }

    /** The status line of the row as the list shows it. */
    static String row(Activity screen, int i) {
        ListView list = screen.findViewById(R.id.vibrance_list_view_dfu);
        return text(list.getAdapter().getView(i, null, list).findViewById(R.id.textView_subtitle));
    }

    /** The text in the progress ring. */
    static String ring(Activity screen) {
        return text(screen.findViewById(R.id.vibrance_progress_bar_text_view_dfu));
    }
}
