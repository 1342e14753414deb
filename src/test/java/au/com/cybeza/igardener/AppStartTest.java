package au.com.cybeza.igardener;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cybeza.holmanlightlabrary.LightHome;
import au.com.cybeza.holmanlightlabrary.LightMainActivity;
import au.com.cybeza.igardener.iWater.CheckDataBaseActivity.CheckDataBaseActivity;
import au.com.cybeza.igardener.iWater.iWaterMainActivity;
import au.com.cybeza.vibrancelabrary.VibranceHome;
import au.com.cybeza.vibrancelabrary.VibranceLoadingActivity;
import au.com.cybeza.vibrancelabrary.VibranceMainActivity;

import static au.com.cybeza.igardener.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherHandsOverToTheMenuWithItsVersionAfterThePermissions() {
        Activity menu = Start.launch();

        // Start.launch idles 2000 ms before following the splash, so the menu is already the
        // activity it handed over to.
        assertTrue(menu instanceof MainActivity);
        CustomerTextView version = menu.findViewById(R.id.customerTextView_menu_version);
        // text() drops the no-break spaces that CustomerTextView puts between letters, so the
        // label compares with a plain string.
        assertEquals("Version: 2.7.249 ( 249 )", text(version));
        CustomerTextView sec = menu.getLayoutInflater().inflate(R.layout.view_flipper_item_picker, null).findViewById(R.id.customerTextViewSec);
        // After BIG spacing is set, text() must still give back the plain word.
        sec.setLetterSpacing(CustomerTextView.LetterSpacing.BIG); // a label whose text is in its layout
        assertEquals("sec", text(sec));
        // Both permissions read as granted only because allowPermissions answered each request the
        // activities made.
        assertEquals(PackageManager.PERMISSION_GRANTED, menu.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(PackageManager.PERMISSION_GRANTED, menu.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void iWaterChecksTheDatabaseThenOpensTheDashboard() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.buttonIWater).performClick();

        // CheckDataBaseActivity finishes itself as it hands over, so it is already finishing when
        // its next screen is started.
        Activity check = next(menu);
        assertTrue(check instanceof CheckDataBaseActivity);
        assertTrue(check.isFinishing());
        assertTrue(next(check) instanceof iWaterMainActivity);
    }

    @Test
    public void theOldLightsOpenMyLights() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.buttonLightOld).performClick();

        // The menu button raises the same enable flag that Lights.restart sets for tests that skip
        // the menu.
        assertTrue(LightHome.enable);
        assertTrue(next(menu) instanceof LightMainActivity);
    }

    @Test
    public void theNewLightsLoadThenOpenMyLights() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.buttonLightNew).performClick();

        Activity loading = next(menu);
        assertTrue(VibranceHome.enable);
        assertTrue(loading instanceof VibranceLoadingActivity);
        // The loading screen hands over only after time passes; idling 1000 ms lets it finish and
        // ask for the main screen, which next then starts.
        idle(1000);
        assertTrue(loading.isFinishing());
        assertTrue(next(loading) instanceof VibranceMainActivity);
    }
}
