/*
 * Drives the zone management screen of a saved controller under Robolectric and checks what
 * reaches the deviceSettingDB table, the device status and the controller. Each test claims a
 * controller with pass code 1234 and status 2, opens the dashboard, then taps Zone Management.
 * Leaving with Done or Cancel finishes the screen and resumes the dashboard, and the dashboard
 * must be resumed before it is asserted on again. Type 2 gives a tab bar without a rain tab and
 * type 8 one with it. The helpers find views by their position in the layout, so a change in child
 * order breaks them.
 */
package au.com.cybeza.igardener.iWater.TabBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AnimationDrawable;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.CustomView.CustomNumberPicker;
import au.com.cybeza.igardener.iWater.Support.CustomView.CustomTimeNumberPicker;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.iWaterMainActivity;
import standin.IWaterController;

import static au.com.cybeza.igardener.iWater.IWaterRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * row() reads rows with ListView.getChildAt, which only covers rows laid out on screen; the tall
 * screen qualifier gives room for the rows these tests touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ZoneManagementTest {
    /**
     * The controller the app talks to; tests set its fields (battery, range, pass code) and read
     * back what it received.
     */
    IWaterController controller;
    iWaterMainActivity dashboard;
    /**
     * Set anew by openZones, so it always refers to the newest zone management activity.
     */
    TabBarActivity zones;

    /** The app's singletons start afresh for each test, and are left so for the tests that follow. */
    @Before
    @After
    public void fresh() {
        reset();
    }

    private void open(int type) {
        controller = controller(type);
        // Status 2 makes the dashboard start as up to date, so a later STATUS of 1 shows that
        // saving the screen marked the device for an update.
        save(controller, 1234, 2);
        dashboard = dashboard();
        openZones();
    }

    private void openZones() {
        // next() pauses the dashboard as the screen opens, so back() can resume it later.
        tap(dashboard, "Zone Management");
        zones = (TabBarActivity) next(dashboard);
    }

    private void leave(String button) {
        tap(zones, button);
        // Only suits exits that close at once; Cancel after a change shows a dialog first, so that
        // test handles it by hand.
        assertTrue(zones.isFinishing());
        back(dashboard);
    }

    private View day(int index) {
        // Index 0 is the seven-day mode, then interval, odd, even and cycle, as the test comments
        // label them.
        return ((ViewGroup) zones.findViewById(R.id.dayButtonLinearLayout)).getChildAt(index);
    }

    private View zoneButton(int zone) {
        ViewGroup bar = zones.findViewById(R.id.horizontalScrollViewForZoneButton);
        // The scroll view holds one container of buttons; zones count from 1 and children from 0,
        // so zone 2 is child 1.
        return ((ViewGroup) bar.getChildAt(0)).getChildAt(zone - 1);
    }

    private View row(int position) {
        return ((ListView) zones.findViewById(R.id.listViewSetting)).getChildAt(position);
    }

    private NumberPicker picker(int row, int id) {
        return row(row).findViewById(id);
    }

    private static String saved(String column, int zone) {
        // The row key is ADDRESS followed by the zone number, so zone 1 gives ADDRESS + "1";
        // callers join columns in SQL with ||'|'|| so that one string compares many values.
        return query("select " + column + " from deviceSettingDB where UUIDZONE=?", ADDRESS + zone);
    }

    private static String alert() {
        // The message is read before confirming, since the positive button dismisses the dialog.
        String message = message(dialog());
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void sevenDaysWithWeekDaysAndStartTimesIsSavedOnDone() {
        open(2);
        // A weight sum of 7 means the type 2 bar has no rain tab; type 8 gives 10.
        assertEquals(7f, ((LinearLayout) zones.findViewById(R.id.linearLayoutTabBar)).getWeightSum(), 0); // no rain tab
        assertTrue(day(0).isSelected());
        tap(zones, R.id.imageButtonMon);
        tap(zones, R.id.imageButtonSun);
        // Tapping a selected weekday deselects it, so Mon and Sun are saved as 0 and the other
        // five as 1.
        assertFalse(zones.findViewById(R.id.imageButtonMon).isSelected());
        // Row 0 holds start 1 and row 2 start 3, as the saved columns show; turning the hour by 6
        // from 0 and the run minutes by 2 gives "1|6|0|0|2".
        tap(row(0).findViewById(R.id.imageButtonStartTimeSwitchNormal));
        turn(picker(0, R.id.customTimePickerHour), 6);
        turn(picker(0, R.id.customTimeRunTimePickerMin), 2);
        tap(row(2).findViewById(R.id.imageButtonStartTimeSwitchNormal));
        leave("Done");

        assertEquals("1", saved("MODE", 1));
        assertEquals("0|1|1|1|1|1|0", saved("MON||'|'||TUE||'|'||WED||'|'||THU||'|'||FRI||'|'||SAT||'|'||SUN", 1));
        assertEquals("1|6|0|0|2", saved("STARTONESWITCH||'|'||STARTONEHOUR||'|'||STARTONEMIN||'|'||RUNTIMEHOUR1||'|'||RUNTIMEMIN1", 1));
        assertEquals("0|1", saved("STARTTWOSWITCH||'|'||STARTTHREESWITCH", 1));
        // Saving marks the device as needing an update: STATUS goes from 2 to 1 and the dashboard
        // row says so.
        assertEquals("1", query("select STATUS from deviceDB"));
        ListView list = dashboard.findViewById(R.id.listViewMain);
        assertTrue(au.com.cybeza.igardener.iWater.IWaterRig.row(list, 0).endsWith("|*** Requires Update Now ***"));
    }

    @Test
    public void intervalOddAndEvenDays() {
        open(2);
        tap(day(1)); // INTERVAL DAYS
        // The interval starts at 1: ten taps give 11 and one decrease gives 10, which Done saves.
        for (int i = 0; i < 10; i++) {
            tap(zones, R.id.imageButtonIncrease);
        }
        assertEquals("11", text(zones.findViewById(R.id.customerTextViewIntervalDays)));
        tap(zones, R.id.imageButtonDecrease);
        assertEquals("10", text(zones.findViewById(R.id.customerTextViewIntervalDays)));

        tap(day(2)); // ODD DAYS
        View odd31 = zones.findViewById(R.id.imageButtonOdd31);
        assertEquals(View.VISIBLE, odd31.getVisibility());
        assertTrue(text(zones.findViewById(R.id.customerTextViewOddEvenDay)).matches("\\d+(st|nd|rd|th) [A-Za-z]+ \\d{4}"));
        tap(odd31);
        // ODD DAYS with odd-31 selected is mode 4 in memory; EVEN DAYS switches to mode 3 and
        // hides the odd-31 button.
        assertEquals(4, DataBase.shareDataBase.deviceSettings[0].mode);
        tap(day(3)); // EVEN DAYS
        assertEquals(3, DataBase.shareDataBase.deviceSettings[0].mode);
        assertEquals(View.INVISIBLE, odd31.getVisibility());
        tap(day(2));
        // Returning to ODD DAYS clears odd-31, so Done saves plain odd days, mode 2, while the
        // interval of 10 is kept.
        assertFalse(odd31.isSelected());
        leave("Done");

        assertEquals("2", saved("MODE", 1));
        assertEquals("10", saved("INTERVAL", 1));
    }

    /** On the 30th of a 31-day month ODD DAYS waters next on the 31st, and odd-31 on the 1st. */
    @Test
    public void oddDaysOnThe30thOfALongMonth() {
        TimeZone zone = TimeZone.getDefault();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        int days = -24; // a time zone moves the phone's date by up to 24 days
        // Tries offsets from -24 to 24 until the shifted date is the 30th of a 31-day month; if
        // today in UTC is the 28th of such a month, the loop stops at 2.
        while (days <= 24 && (today.plusDays(days).getDayOfMonth() != 30 || today.plusDays(days).lengthOfMonth() != 31)) {
            days++;
        }
        // A 49-day window can miss every such day, and then the test is skipped rather than
        // failed.
        assumeTrue(days <= 24);
        try {
            // A raw offset of days × 86,400,000 ms moves local time by whole days; 2 days gives
            // 172,800,000.
            TimeZone.setDefault(new SimpleTimeZone(days * 86_400_000, "shifted"));
            open(2);
            tap(day(2)); // ODD DAYS
            View next = zones.findViewById(R.id.customerTextViewOddEvenDay);
            assertTrue(text(next).startsWith("31st "));
            tap(zones, R.id.imageButtonOdd31);
            assertTrue(text(next).startsWith("1st "));
        } finally {
            // TimeZone.setDefault is JVM-wide, so the zone is restored in finally to keep the
            // shift out of later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void syncZonesStartsEachZoneWhenThePreviousOneEnds() {
        open(2);
        tap(row(0).findViewById(R.id.imageButtonStartTimeSwitchNormal));
        // The hour wheel wraps: -1 from 0 lands on 23.
        turn(picker(0, R.id.customTimePickerHour), -1); // 23:00
        turn(picker(0, R.id.customTimeRunTimePickerHour), 1);
        assertFalse(row(0).findViewById(R.id.imageButtonSynced).isSelected());
        tap(row(0).findViewById(R.id.imageButtonSynced));
        assertTrue(row(0).findViewById(R.id.imageButtonSynced).isSelected());
        leave("Done");

        assertEquals("23", saved("STARTONEHOUR", 1));
        // Each synced zone starts when the previous one ends: zone 1 at 23:00 for 1 h puts zone 2
        // at 0:00, and zone 4 also at 0, so the zones between add no time.
        assertEquals("0", saved("STARTONEHOUR", 2)); // 23:00 + 1 h
        assertEquals("0", saved("STARTONEHOUR", 4));
        assertEquals("1", saved("IS_SYNCED_1", 1));
    }

    /** A cycle that is on needs run and delay of 5 s or more and a stop time other than its start. */
    @Test
    public void cycleIsCheckedBeforeLeavingTheZoneOrSaving() {
        open(2);
        tap(day(4)); // CYCLE
        // Switching the cycle on keeps the default run and delay, both under 5 s, so Done and a
        // zone change are both refused.
        tap(row(0).findViewById(R.id.imageButtonStartTimeSwitch));
        String tooShort = "Run and Delay times should be greater than 5 seconds - please correct.";
        tap(zones, "Done");
        assertEquals(tooShort, alert());
        tap(zoneButton(2));
        assertEquals(tooShort, alert());
        // The refused zone change keeps zone 1 shown.
        assertTrue(zoneButton(1).isSelected());

        // Row 2 holds the run seconds and row 3 the delay: a 4 s run still fails, and one more
        // step gives 5 s each, which passes.
        turn(picker(2, R.id.customTimePickerSec), 4);
        turn(picker(3, R.id.customTimePickerSec), 5);
        tap(zones, "Done");
        assertEquals(tooShort, alert());
        turn(picker(2, R.id.customTimePickerSec), 1);
        // Leaving the tab also checks the cycle; with start and stop both at 0:00 it fails until
        // the stop hour is turned to 1.
        tap(zones, R.id.imageButtonTabBarManual);
        assertEquals("Invalid Start time or Stop time.", alert());
        turn(picker(1, R.id.customTimePickerHour), 1);
        leave("Done");

        assertEquals("6|1|0|0|1|0", saved("MODE||'|'||CYCLESWITCH||'|'||CYCLESTARTHOUR||'|'||CYCLESTARTMIN||'|'||CYCLE_STOP_HOUR||'|'||CYCLE_STOP_MIN", 1));
        assertEquals("5|5", saved("CYCLE_RUN_TIME_SEC||'|'||CYCLE_DELAY_TIME_SEC", 1));
    }

    @Test
    public void cancelAsksToSaveOnlyWhenSomethingChanged() {
        open(2);
        // Without changes Cancel closes at once, as leave() asserts.
        leave("Cancel");

        openZones();
        tap(zones, R.id.imageButtonTue);
        tap(zones, "Cancel");
        assertEquals("The Zone Management has changed. Save these changes?", message(dialog()));
        // Don't Save closes without writing, so TUE keeps its default of 1.
        tap(dialog(), AlertDialog.BUTTON_NEGATIVE); // Don't Save
        assertTrue(zones.isFinishing());
        back(dashboard);
        assertEquals("1", saved("TUE", 1));

        openZones();
        tap(zones, R.id.imageButtonTue);
        tap(zones, "Cancel");
        tap(dialog(), AlertDialog.BUTTON_POSITIVE); // Save
        assertTrue(zones.isFinishing());
        // Save writes the toggled TUE and marks the device for an update, as Done does.
        assertEquals("0", saved("TUE", 1));
        assertEquals("1", query("select STATUS from deviceDB"));
    }

    @Test
    public void zoneButtonsSwitchTheZoneShown() {
        open(2);
        // Each zone keeps its own mode: zone 2 opens on the seven-day mode while zone 1 keeps EVEN
        // DAYS.
        tap(day(3)); // zone 1: EVEN DAYS
        tap(zoneButton(2));
        assertTrue(zoneButton(2).isSelected());
        assertTrue(day(0).isSelected());
        tap(day(1)); // zone 2: INTERVAL DAYS, every 2 days
        tap(zones, R.id.imageButtonIncrease);
        tap(zoneButton(1));
        assertTrue(day(3).isSelected());
        leave("Done");

        assertEquals("3", saved("MODE", 1));
        // Mode 5 is interval days, and one increase from 1 gives 2.
        assertEquals("5|2", saved("MODE||'|'||INTERVAL", 2));
    }

    /** The wheel snaps to a row once the finger lifts, and labels start at a layout's minimum. */
    @Test
    public void customPickersSnapAndLabelFromTheirMinimum() throws Exception {
        // A bare activity hosts the pickers, so no zone management screen is needed.
        Activity screen = Robolectric.setupActivity(Activity.class);
        CustomNumberPicker picker = new CustomNumberPicker(screen, Robolectric.buildAttributeSet().build(), 0);
        picker.numberCount = 10; // labels 00..09, three times over
        picker.addNumberToView(screen);
        screen.setContentView(picker, new FrameLayout.LayoutParams(100, 100));
        idle(100);
        picker.scrollTo(0, 1530); // a third of a row below label 05 of the middle copy
        // Lifting the finger starts the snap; idle(1000) lets the scroll settle before the
        // position is read.
        touch(picker, MotionEvent.ACTION_UP, 50, 50);
        idle(1000);
        assertEquals(1500, picker.getScrollY());
        assertEquals(5, picker.selectedNumber);

        XmlResourceParser layout = screen.getResources().getLayout(R.layout.view_tabbar_rain);
        // Steps through the rain layout to the first element with a min attribute, so that its
        // attribute set builds a time picker as inflation would.
        do {
            layout.next();
        } while (layout.getAttributeValue(null, "min") == null);
        CustomTimeNumberPicker time = new CustomTimeNumberPicker(screen, Xml.asAttributeSet(layout)); // min 1, max 7
        assertEquals("0 1", time.getDisplayedValues()[0]);
    }

    private boolean sprinkling() {
        // The sprinkler image is an AnimationDrawable; whether it runs tells if the screen shows
        // watering.
        return ((AnimationDrawable) ((ImageView) zones.findViewById(R.id.imageViewSprinkler)).getDrawable()).isRunning();
    }

    @Test
    public void manualStartAndStopWaterTheChosenZone() {
        open(2);
        // Zone button 2 reaches the controller as zone 1, so the device counts zones from 0.
        tap(zoneButton(2));
        tap(zones, R.id.imageButtonTabBarManual);
        assertEquals("MANUAL WATER", text(zones.findViewById(R.id.textViewManualTitle)));
        // The manual minutes start at 1, so turning by 2 sends 3.
        turn(zones.findViewById(R.id.customTimePickerManualMin), 2);
        tap(zones, R.id.imageButtonManualStart);
        assertTrue(controller.watering);
        assertEquals(1, controller.wateringZone);
        assertEquals(3, controller.manualMinutes);
        assertTrue(sprinkling());
        // The app disconnects after the command and hides the connecting overlay.
        assertFalse(controller.isConnected());
        assertEquals(View.INVISIBLE, zones.findViewById(R.id.viewConnectingTabBar).getVisibility());

        tap(zones, R.id.imageButtonManualStop);
        assertFalse(controller.watering);
        assertFalse(sprinkling());
    }

    @Test
    public void manualAlertsForZeroRunTimeLowBatteryAndNoConnection() {
        open(2);
        tap(zones, R.id.imageButtonTabBarManual);
        // Turning from 1 by -1 gives 0, and the app refuses before anything is written to the
        // controller.
        turn(zones.findViewById(R.id.customTimePickerManualMin), -1);
        tap(zones, R.id.imageButtonManualStart);
        assertEquals("Run Time Cannot Be Zero", shadowOf(dialog()).getTitle().toString());
        assertTrue(controller.written.isEmpty());
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);

        turn(zones.findViewById(R.id.customTimePickerManualMin), 1);
        // With a low battery the start is refused with an alert, and no watering or animation
        // begins.
        controller.batteryOk = false;
        tap(zones, R.id.imageButtonManualStart);
        assertEquals(zones.getString(R.string.manual_low_battery_alert_message_normal), alert());
        assertFalse(controller.watering);
        assertFalse(sprinkling());

        // Out of range, the connecting overlay shows until the attempt gives up within the 15 s
        // idle and the failure alert appears.
        controller.inRange = false;
        tap(zones, R.id.imageButtonManualStart);
        assertEquals(View.VISIBLE, zones.findViewById(R.id.viewConnectingTabBar).getVisibility());
        idle(15_000);
        assertEquals("The app has failed to connect to the device. Please try again.", alert());
        assertEquals(View.INVISIBLE, zones.findViewById(R.id.viewConnectingTabBar).getVisibility());
    }

    @Test
    public void rainSensorSwitchAndDelayDaysGoInTheProfile() {
        // Type 8 adds the rain tab, so the tab bar's weights sum to 10 rather than 7.
        open(8);
        assertEquals(10f, ((LinearLayout) zones.findViewById(R.id.linearLayoutTabBar)).getWeightSum(), 0);
        tap(zones, R.id.imageButtonTabBarRain);
        View sensor = zones.findViewById(R.id.imageButtonRainSensorSwitch);
        assertTrue(sensor.isSelected());
        // The sensor starts on and rain days start at 1, so +2 gives 3 for zone 1; zone 2 then has
        // its sensor switched off.
        turn(zones.findViewById(R.id.customDayPickerRain), 2);
        tap(zoneButton(2));
        tap(sensor);
        assertFalse(sensor.isSelected());
        leave("Done");
        // Update sends the saved profiles, so the controller's bytes can be checked.
        tap(dashboard, R.id.imageButtonUpdate);

        assertEquals("1|3", saved("RAIN_SWITCH||'|'||RAIN_DAY", 1));
        assertEquals("0", saved("RAIN_SWITCH", 2));
        // The test reads the rain switch as value 8 in byte 2 and the rain days in byte 17 of a
        // zone's profile.
        assertEquals(8, controller.profile(1)[2] & 8);
        assertEquals(3, controller.profile(1)[17]);
        assertEquals(0, controller.profile(2)[2] & 8);
        assertEquals(0, controller.profile(2)[17]);
    }

    @Test
    public void helpShowsThePageOfEachTab() {
        open(8);
        // Tabs and help pages pair by index.
        int[] tabs = {R.id.imageButtonTabBarSetting, R.id.imageButtonTabBarManual, R.id.imageButtonTabBarRain};
        String[] pages = {"Zone_Management_Help_v3", "Manual_Watering_Help_v4", "Rain_Sensor_Help_v2"};
        for (int i = 0; i < tabs.length; i++) {
            tap(zones, tabs[i]);
            tap(zones, "Help");
            Activity help = next(zones);
            assertEquals("file:///android_asset/html/" + pages[i] + ".html", loadedUrl(help, R.id.webViewHelp));
            // Back finishes the help screen, and back(zones) resumes zone management for the next
            // tab.
            tap(help, "Back");
            assertTrue(help.isFinishing());
            back(zones);
        }
    }
}
