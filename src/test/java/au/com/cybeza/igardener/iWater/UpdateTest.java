/*
 * Checks the dashboard's Update button end to end: it connects to a saved controller, checks the
 * pass code and firmware version, writes each zone's profile and the clock, then sets the stored
 * status and the status text of the dashboard row. Each test saves the controller with a pass code
 * and a status before opening the dashboard; the assertions read 1 as awaiting an update, 2 as
 * updated and 3 as failed. Dialogs are answered by tapping, and the looper is idled so that the
 * Bluetooth exchange completes before anything is asserted.
 */
package au.com.cybeza.igardener.iWater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.DeviceSetting;
import standin.Air;
import standin.IWaterController;

import static au.com.cybeza.igardener.iWater.IWaterRig.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** The profile of a zone with the default settings: 7 days, every day, rain sensor on for 1 day, manual 1 min. */
    static final byte[] DEFAULT_PROFILE = {1, 0x7F, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0};

    IWaterController controller;
    iWaterMainActivity dashboard;

    /** The app's singletons start afresh for each test, and are left so for the tests that follow. */
    @Before
    @After
    public void fresh() {
        reset();
    }

    private void open(int type, int passCode, int status) {
        controller = controller(type);
        save(controller, passCode, status);
        dashboard = dashboard();
    }

    private String status() {
        ListView list = dashboard.findViewById(R.id.listViewMain);
        String row = row(list, 0);
        // The status is the last |-separated text of the first dashboard row, such as "Last Update
        // " followed by today().
        return row.substring(row.lastIndexOf('|') + 1);
    }

    private void update() {
        tap(dashboard, R.id.imageButtonUpdate);
        // Idles one second so the update's queued steps run before the assertions.
        idle(1000);
    }

    private static String today() {
        Calendar now = Calendar.getInstance();
        // Day/month/year with no zero padding and a 1-based month, the form stored in LAST_UPDATE;
        // it uses the default time zone, so it follows any shifted zone.
        return now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
    }

    @Test
    public void updateSendsEveryZoneProfileAndTheClock() {
        // Status 1 makes the device require an update before the tap.
        open(2, 1234, 1);
        assertEquals("*** Requires Update Now ***", status());
        tap(dashboard, R.id.imageButtonUpdate);
        // The Update Done view is fully shown right on the tap, before any idling.
        assertEquals(1f, dashboard.findViewById(R.id.viewDoneAlert).getAlpha(), 0); // "Update Done"
        idle(1000);

        assertEquals("Last Update " + today(), status());
        assertEquals("2", query("select STATUS from deviceDB"));
        assertEquals(today(), query("select LAST_UPDATE from deviceDB"));
        // Type 2 has four zones, so profiles 1 to 4 all carry the defaults.
        for (int zone = 1; zone <= 4; zone++) {
            assertArrayEquals(DEFAULT_PROFILE, controller.profile(zone));
        }
        Calendar now = Calendar.getInstance();
        // The clock holds the year in two bytes, high byte first, and a 1-based month.
        assertEquals(now.get(Calendar.YEAR), ((controller.clock[0] & 0xFF) << 8) | (controller.clock[1] & 0xFF));
        assertEquals(now.get(Calendar.MONTH) + 1, controller.clock[2]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), controller.clock[3]);
        // After the update the app disconnects and hides the connecting overlay.
        assertFalse(controller.isConnected());
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.viewConnectingMain).getVisibility());
    }

    @Test
    public void deviceInfoShowsTheClockThatUpdateSentWithTheWeekdayOfItsDate() {
        TimeZone zone = TimeZone.getDefault();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // ISO weekdays run from Monday 1 to Sunday 7, so this counts the days to the coming
        // Sunday: a Wednesday gives 4, and a Sunday gives 0, today itself.
        int toSunday = 7 - today.getDayOfWeek().getValue();
        try {
            open(2, 1234, 1);
            for (int days = toSunday; days <= toSunday + 1; days++) {
                // the phone's date is the coming Sunday, then the Monday after it
                TimeZone.setDefault(new SimpleTimeZone(days * 86_400_000, "shifted"));
                update();
                tap(dashboard, R.id.imageButtonOptions);
                tap(dashboard, "Tech Info");
                Activity info = next(dashboard);
                idle(1000);
                LocalDate date = today.plusDays(days);
                // Row 18 of the device info list shows the clock as year, upper-case English short
                // month, two-digit day and the weekday.
                assertEquals(String.format("Device date|%d-%s-%02d %s", date.getYear(),
                        date.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase(), date.getDayOfMonth(),
                        days == toSunday ? "SUN" : "MON"), row(info.findViewById(R.id.listViewDeviceInfo), 18));
                info.finish();
                back(dashboard);
                dataBase().iWaterDevices.get(0).deviceStatus = 1; // its settings changed: Update again
            }
        } finally {
            // Restores the JVM-wide default zone for later tests.
            TimeZone.setDefault(zone);
        }
    }

    private void passCodeDialog(int button) {
        Dialog dialog = dialog();
        assertTrue(text(dialog.findViewById(R.id.alert_dialog_text_view)).startsWith("The pass code of Manifold Solar (4 Zones) does not match"));
        // Idles after the tap so that the chosen cancel, reload or delete action completes.
        tap(dialog.findViewById(button));
        idle(1000);
    }

    @Test
    public void aPassCodeThatDiffersOffersReloadDeleteOrCancel() {
        open(2, 1234, 1);
        // The controller now holds a pass code other than the saved 1234, so Update stops at the
        // pass code dialog.
        controller.passCode = 999; // claimed by another phone
        update();
        passCodeDialog(R.id.alert_dialog_button_cancel);
        assertEquals("Update has failed", status());
        // Cancel marks the update failed with status 3 and writes nothing to the controller.
        assertEquals("3", query("select STATUS from deviceDB"));
        assertTrue(controller.written.isEmpty());

        update();
        // Reload writes the stored pass code back to the controller and carries on with the full
        // download.
        passCodeDialog(R.id.alert_dialog_button_control); // Reload
        assertEquals(1234, controller.passCode);
        assertEquals("Last Update " + today(), status());
        assertArrayEquals(DEFAULT_PROFILE, controller.profile(4));

        controller.passCode = 0; // the device was reset
        // Status is set back to 1 so the device needs an update again.
        dataBase().updateDeviceStatus(1);
        update();
        // Delete removes the device from deviceDB, and the dashboard falls back to its empty row.
        passCodeDialog(R.id.alert_dialog_button_delete);
        assertEquals("No Device|Add", row((ListView) dashboard.findViewById(R.id.listViewMain), 0));
        assertEquals("0", query("select count(*) from deviceDB"));
    }

    @Test
    public void firmwareOutOfRangeAsksBeforeTheDownload() {
        open(2, 1234, 1);
        // Version 31 is above the type 2 range, so the app asks to be updated before any download.
        controller.firmwareVersion = 31;
        update();
        assertEquals("This app is out of date. Please update ASAP otherwise your device/s may not work correctly.", message(dialog()));
        tap(dialog(), AlertDialog.BUTTON_NEGATIVE); // Skip
        idle(1000);
        assertEquals("Update has failed", status());
        // Skip ends the update as failed, without writing profile 1.
        assertNull(controller.lastWritten(IWaterController.profileUuid(1)));

        update();
        tap(dialog(), AlertDialog.BUTTON_POSITIVE); // Update
        // Update opens the store with an ACTION_VIEW intent.
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=au.com.cybeza.igardener", store.getDataString());
        idle(1000);

        controller.firmwareVersion = 19;
        // Version 19 is below the range, and status 3 makes the device take an update again.
        dataBase().updateDeviceStatus(3);
        update();
        assertEquals("Firmware was outdated, please update the firmware (Coming Soon).", message(dialog()));
        // Continue Download goes on despite the old firmware and completes the update.
        tap(dialog(), AlertDialog.BUTTON_POSITIVE); // Continue Download
        idle(1000);
        assertEquals("Last Update " + today(), status());
        assertArrayEquals(DEFAULT_PROFILE, controller.profile(1));
    }

    @Test
    public void aDeviceOutOfRangeGivesUpdateHasFailed() {
        open(2, 1234, 1);
        // Out of range, the connecting overlay shows; after the 15 s idle the attempt has given
        // up, leaving status 3.
        controller.inRange = false;
        update();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.viewConnectingMain).getVisibility());
        idle(15_000);
        assertEquals("Update has failed", status());
        assertEquals("3", query("select STATUS from deviceDB"));
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.viewConnectingMain).getVisibility());
    }

    /** Firmware in range for the type goes straight to the download; out of range asks first. */
    @Test
    public void firmwareRangeOfDcAndAcTypes() {
        controller = controller(2);
        save(controller, 1234, 1);
        // A second controller, of type 8 and with its own pass code, saved beside the first.
        IWaterController ac = new IWaterController(DashboardTest.SECOND, 8);
        Air.add(ac);
        save(ac, 777, 1);
        dashboard = dashboard();
        // Each case is {firmware, expected}: 1 updates with no dialog, 0 shows a dialog, and 2
        // switches to the type 8 device. Type 2 accepts 20 and 30 but not 19 or 31, and type 8
        // accepts 17 and 18 but not 16 or 19.
        int[][] cases = {{20, 1}, {30, 1}, {19, 0}, {31, 0}, {0, 2}, {17, 1}, {18, 1}, {16, 0}, {19, 0}};
        for (int[] c : cases) {
            if (c[1] == 2) {
                // Clicking list row 1 sends later updates to the type 8 device, as the cases after
                // this one assume.
                shadowOf((ListView) dashboard.findViewById(R.id.listViewMain)).performItemClick(1);
                controller = ac;
                continue;
            }
            controller.firmwareVersion = c[0];
            dataBase().updateDeviceStatus(1);
            // Kept so that a new dialog shows up by identity: the same object means none appeared.
            Dialog before = dialog();
            update();
            String version = "type " + controller.type + " firmware " + c[0];
            assertEquals(version, c[1] == 1, status().startsWith("Last Update"));
            assertEquals(version, c[1] == 1, dialog() == before);
            if (dialog() != before) {
                // Versions above 20 are answered with the negative button and the others with the
                // positive one, so each case closes its dialog before the next.
                tap(dialog(), c[0] > 20 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
                idle(1000);
            }
        }
    }

    /** Mode, days, starts, cycle, manual and rain days of each mode as the profile bytes carry them. */
    @Test
    public void profileBytesOfEachMode() {
        controller = controller(8);
        save(controller, 1234, 1);
        DataBase dataBase = dataBase();
        // Loads the device and its settings into the shared DataBase, so deviceSettings can be
        // edited directly without the UI.
        dataBase.loadDevice();
        dataBase.loadSettingData();
        // Index 0 is zone 1, and profile(n) below reads zone n.
        DeviceSetting[] zones = dataBase.deviceSettings;
        zones[0].tue = 0;                 // 7 days without Tuesday, start 1 and 3 on
        zones[0].sun = 0;
        zones[0].startSwitches = new int[]{1, 0, 1};
        zones[0].startHours = new int[]{6, 7, 23};
        zones[0].startMins = new int[]{30, 0, 59};
        zones[0].runTimeHours = new int[]{1, 0, 5};
        zones[0].runTimeMins = new int[]{30, 10, 0};
        zones[1].mode = 2;                // odd days, rain sensor off
        zones[1].rainSwitch = 0;
        zones[1].rainDay = 5;
        zones[2].mode = 3;                // even days, manual 2 h 5 min, rain 7 days
        zones[2].manualHour = 2;
        zones[2].manualMin = 5;
        zones[2].rainDay = 7;
        zones[3].mode = 4;                // odd days without the 31st
        zones[4].mode = 5;                // every 12 days
        zones[4].intervalDay = 12;
        zones[5].mode = 6;                // cycle Mon+Fri 5:10-18:20, run 1:02:03, delay 0:00:05
        zones[5].mon = 1;
        zones[5].tue = zones[5].wed = zones[5].thu = zones[5].sat = zones[5].sun = 0;
        zones[5].cycleSwitch = 1;
        zones[5].startSwitches = new int[]{1, 1, 1};
        zones[5].cycleStartHour = 5;
        zones[5].cycleStartMin = 10;
        zones[5].cycleStopHour = 18;
        zones[5].cycleStopMin = 20;
        zones[5].cycleRunTimeHour = 1;
        zones[5].cycleRunTimeMin = 2;
        zones[5].cycleRunTimeSec = 3;
        zones[5].cycleDelayTimeSec = 5;
        dataBase.updateDeviceSetting();
        // Clearing the cached device list makes the dashboard read the device from the database
        // again, with the edited settings.
        DataBase.iWaterDevices = null;
        dashboard = dashboard();
        update();

        assertArrayEquals(new byte[]{1, 0x3D, 0x0D, 6, 30, 0, 90, 7, 0, 0, 10, 23, 59, 1, 0x2C, 0, 1, 1, 0, 0}, controller.profile(1));
        assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}, controller.profile(2));
        assertArrayEquals(new byte[]{3, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 125, 7, 0, 0}, controller.profile(3));
        assertArrayEquals(new byte[]{4, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0}, controller.profile(4));
        assertArrayEquals(new byte[]{5, 12, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0}, controller.profile(5));
        assertArrayEquals(new byte[]{6, 0x11, 9, 5, 10, 18, 20, 0, 0x0E, (byte) 0x8B, 0, 0, 5, 0, 0, 0, 1, 1, 0, 0}, controller.profile(6));
        // Zone 8 was not edited, so it keeps the default profile.
        assertArrayEquals(DEFAULT_PROFILE, controller.profile(8));
    }
}
