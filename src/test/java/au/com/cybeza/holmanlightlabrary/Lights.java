package au.com.cybeza.holmanlightlabrary;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.com.cybeza.holmanlightlabrary.Help.LightHelpData;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;
import au.com.cybeza.igardener.Start;
import au.com.cybeza.igardener.Ui;
import standin.Air;
import standin.OldLight;

/** The older light module's tests share this: fresh singletons, stand-in lights, saved lights, screens. */
final class Lights extends Ui {
    static final int[] SLOTS = {R.id.view_full_slider_view_0, R.id.view_full_slider_view_1,
            R.id.view_full_slider_view_2, R.id.view_full_slider_view_3};

    private Lights() {
    }

    /**
     * Robolectric keeps static fields between tests: the app starts anew, as after a restart, and
     * the module is opened from the menu.
     */
    static void restart() {
        forget();
        LightHome.enable = true;
    }

    /** Leaves no singleton of this module to the next test. */
    static void forget() {
        if (LightDataBase.shareLightDataBase != null) {
            LightDataBase.shareLightDataBase.close();
        }
        LightBluetooth.HolmanLight = null;
        LightDataBase.shareLightDataBase = null;
        LightHelpData.helpData = null;
        LightHome.enable = false;
    }

    /** A stand-in light in range, named "L1A2n". */
    static OldLight light(int n, int type) {
        OldLight light = new OldLight("C4:7F:51:00:00:0" + n, "L1A2" + n, type);
        Air.add(light);
        return light;
    }

    /** Saves the light as the app does after Add; its setting can be changed before a screen opens. */
    static LightDeviceInfo save(OldLight light) {
        LightDataBase dataBase = db();
        dataBase.addNewLightTempDataWithUUID(light.address);
        LightDeviceInfo info = dataBase.lightDeviceInfos[dataBase.count()];
        info.name = "Light " + light.name;
        info.type = light.type;
        dataBase.insertDevice();
        return info;
    }

    static LightDataBase db() {
        return LightDataBase.shareLightDataBase(RuntimeEnvironment.getApplication());
    }

    /** The lights the database file holds, loaded by the app's own code; null past the last. */
    static LightDeviceInfo[] stored() {
        LightDataBase file = new LightDataBase(RuntimeEnvironment.getApplication());
        file.close();
        return file.lightDeviceInfos;
    }

    static int[] storedPresets() {
        LightDataBase file = new LightDataBase(RuntimeEnvironment.getApplication());
        file.close();
        return file.presets;
    }

    static int storedCount() {
        int count = 0;
        while (count < 4 && stored()[count] != null) {
            count++;
        }
        return count;
    }

    static ActivityController<LightMainActivity> main() {
        ActivityController<LightMainActivity> main = Robolectric.buildActivity(LightMainActivity.class).setup();
        Start.allowPermissions(main.get());
        idle(1000);
        return main;
    }

    static View slot(Activity main, int i, int id) {
        return main.findViewById(SLOTS[i]).findViewById(id);
    }

    static String text(Activity main, int i, int id) {
        return text(slot(main, i, id));
    }

    static boolean btIconOn(Activity main, int i) {
        return ((ImageView) slot(main, i, R.id.imageView_icon_bluetooth)).getImageAlpha() == 255;
    }
}
