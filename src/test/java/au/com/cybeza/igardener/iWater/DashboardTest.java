package au.com.cybeza.igardener.iWater;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.CheckDataBaseActivity.CheckDataBaseActivity;
import au.com.cybeza.igardener.iWater.Help.HelpActivity;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import standin.Air;
import standin.IWaterController;

import static au.com.cybeza.igardener.iWater.IWaterRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * A second controller address, different from ADDRESS, so that two devices can be saved side
     * by side.
     */
    static final String SECOND = "C5:21:F0:00:00:02";

    /** The app's singletons start afresh for each test, and are left so for the tests that follow. */
    @Before
    @After
    public void fresh() {
        reset();
    }

    private static ListView list(Activity dashboard) {
        return dashboard.findViewById(R.id.listViewMain);
    }

    /**
     * Gives the resource id the image was created from, through Robolectric's shadow; background
     * picks getBackground, which the power icons use, and otherwise getDrawable, which the signal
     * icon uses.
     */
    private static int drawable(View row, int id, boolean background) {
        ImageView image = row.findViewById(id);
        return shadowOf(background ? image.getBackground() : image.getDrawable()).getCreatedFromResId();
    }

    /** Device rows of both, then setting rows only: the device table lost them. */
    private static IWaterController[] inconsistentDatabase() {
        // Both devices are saved, then only the device table is emptied, so their setting rows
        // remain. Clearing shareDataBase makes the next screen open the database again instead of
        // reusing the instance that saved them.
        IWaterController first = controller(2);
        IWaterController second = new IWaterController(SECOND, 8);
        save(first, 1234, 2);
        save(second, 777, 2);
        dataBase().getWritableDatabase().delete(DataBase.DEVICE_TABLE_NAME, null, null);
        DataBase.shareDataBase = null;
        return new IWaterController[]{first, second};
    }

    @Test
    public void databaseCheckRecoversTheMissingDevicesFromTheirAdvertisements() {
        // Only the second device is withheld from the first scan, by adding it out of range.
        IWaterController second = inconsistentDatabase()[1];
        second.inRange = false;
        Air.add(second);
        Activity check = Robolectric.buildActivity(CheckDataBaseActivity.class).setup().get();
        idle(2000);
        // At 2 s no dialog shows yet, because the check is still scanning.
        assertNull(dialog());

        // At 15 s in all, the check gives up on the missing device and shows its error dialog.
        idle(13_000);
        assertTrue(message(dialog()).startsWith("Errors have been detected."));
        // Putting the device back in range before the retry lets the new scan find it within the
        // next 1000 ms.
        second.inRange = true;
        tap(dialog(), AlertDialog.BUTTON_NEGATIVE); // Try again
        idle(1000);
        assertEquals("Missing devices have been found. Please setup watering schedules.", message(dialog()));
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertTrue(check.isFinishing());
        Activity dashboard = next(check);
        // Both recovered rows come back in save order as new devices, named with their model's
        // default name.
        assertEquals("Manifold Solar (4 Zones)|CO3114|New Device", row(list(dashboard), 0));
        assertEquals("AC Controller (8 Zones)|BTX8|New Device", row(list(dashboard), 1));
        // Each recovered row keeps its own pass code, 1234 and 777, as saved before the device
        // table was emptied.
        assertEquals("1234", query("select PASSCODE from deviceDB where UUID=?", ADDRESS));
        assertEquals("777", query("select PASSCODE from deviceDB where UUID=?", SECOND));
    }

    @Test
    public void databaseCheckContinuesWithoutTheDevicesNotFound() {
        // Only the first device can be found, so both dialogs appear in turn: the first positive
        // button goes on without the missing device, and the second acknowledges the result.
        inconsistentDatabase();
        Activity check = Robolectric.buildActivity(CheckDataBaseActivity.class).setup().get();
        idle(15_000);
        tap(dialog(), AlertDialog.BUTTON_POSITIVE); // Continue without Device/s
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);

        Activity dashboard = next(check);
        assertEquals(1, list(dashboard).getAdapter().getCount());
        assertEquals("Manifold Solar (4 Zones)|CO3114|New Device", row(list(dashboard), 0));
        // The setting rows of the device left behind are deleted, while the found device keeps its
        // four.
        assertEquals("0", query("select count(*) from deviceSettingDB where UUID=?", SECOND));
        assertEquals("4", query("select count(*) from deviceSettingDB where UUID=?", ADDRESS));
    }

    @Test
    public void backDuringTheDatabaseCheckEndsItsScanAndTimeout() {
        inconsistentDatabase();
        ActivityController<CheckDataBaseActivity> check = Robolectric.buildActivity(CheckDataBaseActivity.class).setup();
        idle(2000);
        // Back followed by a full teardown must leave no LE scan active on the shadow scanner.
        // Idling past the 15 s timeout must then bring no dialog, so the timer ended along with
        // the scan.
        check.get().onBackPressed();
        check.pause().stop().destroy();
        idle(1000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        idle(15_000);
        assertNull(dialog());
    }

    @Test
    public void aDatabaseOfAnOldBuildWithoutTheUuidColumnOpens() {
        // Writes the file by hand at version 5 with a MAC column and no UUID column; the MAC is
        // ADDRESS without its colons. Opening the dashboard must still list the saved name and
        // date.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(DataBase.DATABASE_NAME, 0, null);
        old.execSQL("create table deviceDB (MAC TEXT, TYPE INTEGER, IS_SELECTED INTEGER, PASSCODE INTEGER, NAME TEXT,"
                + " IS_RAINSENSOR_SUPPORTED INTEGER, STATUS INTEGER, LAST_UPDATE TEXT)");
        old.execSQL("insert into deviceDB values ('C521F0000001', 2, 1, 1234, 'Front lawn', 0, 2, '1/3/2026')");
        old.setVersion(5);
        old.close();
        assertEquals("Front lawn|CO3114|Last Update 1/3/2026", row(list(dashboard()), 0));
    }

    @Test
    public void dashboardListsTheSavedDevicesWithLiveSignalAndPower() {
        IWaterController controller = controller(8);
        controller.rssi = -75;
        controller.dcPower = 50;
        save(controller, 1234, 2);
        iWaterMainActivity dashboard = dashboard();
        // A fresh row from the adapter shows the icons as they stand now: before any
        // advertisement, the lowest signal and the no-DC-power icons.
        View row = list(dashboard).getAdapter().getView(0, null, list(dashboard));
        assertEquals(R.drawable.signal_0, drawable(row, R.id.imageViewSignal, false));
        assertEquals(R.drawable.dc_nopower, drawable(row, R.id.imageViewPowerDC, true));

        // After 1000 ms of scanning, -75 shows as signal_4 and dcPower 50 as a blinking dc_empty,
        // while AC power shows full.
        idle(1000);
        row = list(dashboard).getAdapter().getView(0, null, list(dashboard));
        assertEquals("AC Controller (8 Zones)|BTX8|Last Update 1/3/2026", row(list(dashboard), 0));
        assertEquals(R.drawable.signal_4, drawable(row, R.id.imageViewSignal, false));
        assertEquals(R.drawable.dc_empty, drawable(row, R.id.imageViewPowerDC, true));
        assertNotNull(row.findViewById(R.id.imageViewPowerDC).getAnimation()); // it blinks
        assertEquals(R.drawable.ac_full, drawable(row, R.id.imageViewPowerAC, true));
    }

    @Test
    public void aTappedDeviceBecomesTheSelectedOneAndOptionsOpenAndClose() {
        save(controller(2), 1234, 2);
        IWaterController second = new IWaterController(SECOND, 8);
        save(second, 777, 1);
        iWaterMainActivity dashboard = dashboard();
        assertEquals("Manifold Solar (4 Zones)|CO3114|Last Update 1/3/2026", row(list(dashboard), 0));

        // idle(0) runs the posted tasks without moving the clock on. The tapped device moves to
        // index 0 of both the list and DataBase.iWaterDevices, and its saved status brings the
        // update prompt and the blue update button.
        shadowOf(list(dashboard)).performItemClick(1);
        idle(0);
        assertEquals("AC Controller (8 Zones)|BTX8|*** Requires Update Now ***", row(list(dashboard), 0));
        assertEquals(SECOND, DataBase.iWaterDevices.get(0).uuid);
        assertEquals(R.drawable.menu_update_blue,
                shadowOf(dashboard.findViewById(R.id.imageButtonUpdate).getBackground()).getCreatedFromResId());

        // The options button toggles the panel: one tap shows it, the next hides it again.
        tap(dashboard, R.id.imageButtonOptions);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.viewOption).getVisibility());
        tap(dashboard, R.id.imageButtonOptions);
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.viewOption).getVisibility());
    }

    @Test
    public void addClaimsTheDeviceWithANewPassCodeAndSavesItAsNew() {
        IWaterController controller = controller(2);
        iWaterMainActivity dashboard = dashboard();
        // An empty list shows one placeholder row whose button starts Add.
        assertEquals("No Device|Add", row(list(dashboard), 0));

        tap(list(dashboard).getChildAt(0).findViewById(R.id.iWaterMainListItemNewImageButton));
        // The Finding row stays until the 1000 ms idle lets the scan, connection and claim finish.
        assertTrue(row(list(dashboard), 0).startsWith("Finding New Device"));
        idle(1000);

        // The claim writes a nonzero pass code to the controller, and the same code is saved with
        // status 0, the default name and four setting rows.
        assertNotEquals(0, controller.passCode);
        assertEquals("Manifold Solar (4 Zones)|CO3114|New Device", row(list(dashboard), 0));
        assertEquals(String.valueOf(controller.passCode), query("select PASSCODE from deviceDB where UUID=?", ADDRESS));
        assertEquals("Manifold Solar (4 Zones)", query("select NAME from deviceDB where UUID=?", ADDRESS));
        assertEquals("0", query("select STATUS from deviceDB where UUID=?", ADDRESS));
        assertEquals("4", query("select count(*) from deviceSettingDB where UUID=?", ADDRESS));
    }

    @Test
    public void addShowsNoDeviceFoundAfter15Seconds() {
        controller(2).passCode = 4321; // claimed by another phone
        iWaterMainActivity dashboard = dashboard();
        tap(dashboard, "Add");
        // Because the controller is already claimed, Add finds nothing, and after 15 s the warning
        // panel opens with its help page while the placeholder row returns.
        idle(15_000);

        View noDevice = dashboard.findViewById(R.id.viewNoDeviceFound);
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        assertEquals("No Device Found", text(dashboard.findViewById(R.id.customerTextView_warning_title)));
        assertEquals("file:///android_asset/html/No_Device_Found_Help.html", loadedUrl(dashboard, R.id.web_view_warning_content));
        assertEquals("No Device|Add", row(list(dashboard), 0));
        tap(dashboard, R.id.view_major_warning_button_dismiss);
        assertEquals(View.INVISIBLE, noDevice.getVisibility());
    }

    /** Runs the app until it has the services of the controller it adds, before its pass code is read. */
    private static void untilConnected() {
        // Runs the main looper one task at a time, at most 1000, so that the test stops as soon as
        // connectedDevice is set. Idling for a set time could run past the point where the pass
        // code is read.
        for (int i = 0; i < 1000 && BlueTooth.connectedDevice == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void addEndsWithoutItsFindingRowWhenTheLinkEndsBeforeThePassCode() {
        IWaterController controller = controller(2);
        iWaterMainActivity dashboard = dashboard();
        tap(dashboard, "Add");
        untilConnected();
        // Leaving and coming back while connected must drop the Finding row and bring back the
        // placeholder.
        pause(dashboard); // the phone's home button ends the link
        back(dashboard);
        assertEquals("No Device|Add", row(list(dashboard), 0));

        tap(dashboard, "Add");
        untilConnected();
        controller.goOutOfRange(); // the link drops and the reconnect fails after 15 s
        // 16 s passes the 15 s reconnect timeout; the warning panel shows and the controller's
        // pass code stays 0, since it was never written.
        idle(16_000);
        assertEquals("No Device|Add", row(list(dashboard), 0));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.viewNoDeviceFound).getVisibility());
        assertEquals(0, controller.passCode);
    }

    @Test
    public void deleteUnlocksTheDeviceAndRemovesIt() {
        IWaterController controller = controller(2);
        save(controller, 1234, 2);
        iWaterMainActivity dashboard = dashboard();
        // The confirmation warns that the device will be unlocked; after the link runs, the
        // controller's pass code is 0 and both tables are empty.
        tap(dashboard, "Delete");
        assertTrue(message(dialog()).startsWith("Device will be unlocked once deleted"));
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(1000);

        assertEquals(0, controller.passCode);
        assertEquals("No Device|Add", row(list(dashboard), 0));
        assertEquals("0", query("select count(*) from deviceDB"));
        assertEquals("0", query("select count(*) from deviceSettingDB"));
    }

    @Test
    public void deleteOutOfRangeRemovesTheDeviceHereAfterTheTimeout() {
        IWaterController controller = controller(2);
        save(controller, 1234, 2);
        // Out of range, the unlock cannot reach the device: after the 15 s timeout, a dialog says
        // so and the device is removed here only, so the controller keeps 1234.
        controller.inRange = false;
        iWaterMainActivity dashboard = dashboard();
        tap(dashboard, "Delete");
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(15_000);

        assertTrue(message(dialog()).startsWith("Device out of Bluetooth range."));
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1234, controller.passCode);
        assertEquals("No Device|Add", row(list(dashboard), 0));
        assertEquals("0", query("select count(*) from deviceDB"));
    }

    private static void rename(String name) {
        AlertDialog dialog = (AlertDialog) dialog();
        // The rename dialog's own view is the EditText that holds the new name.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void renameFromTheOptionsAndFromDeviceInfo() {
        save(controller(2), 1234, 2);
        iWaterMainActivity dashboard = dashboard();
        tap(dashboard, R.id.imageButtonOptions);
        tap(dashboard, "Rename");
        // Renaming from the options changes both the row and the NAME column.
        rename("Front lawn");
        assertTrue(row(list(dashboard), 0).startsWith("Front lawn|CO3114|"));
        assertEquals("Front lawn", query("select NAME from deviceDB"));

        tap(dashboard, R.id.imageButtonOptions);
        tap(dashboard, "Tech Info");
        Activity info = next(dashboard);
        idle(1000);
        // Renaming from Tech Info updates its own name label and the same database row.
        tap(info, R.id.imageButtonRename);
        rename("Back lawn");
        assertEquals("Back lawn", text(info.findViewById(R.id.textViewDeviceInfoName)));
        assertEquals("Back lawn", query("select NAME from deviceDB"));
    }

    @Test
    public void deviceInfoShowsWhatTheDeviceReportsAndRefreshes() {
        IWaterController controller = controller(8);
        save(controller, 1234, 2);
        controller.firmwareVersion = 0x8001; // high byte above 0x7F
        controller.clock = new byte[]{0x07, (byte) 0xEA, 3, 5, 2, 10, 20, 30};
        iWaterMainActivity dashboard = dashboard();
        tap(dashboard, R.id.imageButtonOptions);
        tap(dashboard, "Tech Info");
        Activity info = next(dashboard);
        // After 1000 ms the info screen has read the device, so its rows can be checked.
        idle(1000);

        ListView rows = info.findViewById(R.id.listViewDeviceInfo);
        String[] expected = {"Name|AC Controller (8 Zones)", "Device Infomation|", "Model|BTX8", "Number of valves|8",
                "Dial postion|RUN", "Connected valve|---", "Valve Voltage|11.5V", "9V Battery Voltage|9.0V",
                "Valve voltage OK|1", "9V Battery Voltage OK|1", "Technical Information|", "MAC Address|C521F0000001",
                "Firmware version|32769", "Protocol version|2", "Rain sensor switch|Off", "Rain sensor status|N/A",
                "Watering|No", "Device clock|10:20:30", "Device date|2026-MAR-05 WED"};
        for (int i = 0; i < expected.length; i++) {
            // The firmware value 0x8001 shows as 32769, so it is read as unsigned and not as a
            // negative number.
            assertEquals(expected[i], row(rows, i));
        }
        // Once the values are read, the connecting overlay hides and the controller is no longer
        // connected.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.viewConnectingDeviceInfo).getVisibility());
        assertTrue(!controller.isConnected());

        controller.dial = 9;
        controller.batteryOk = false;
        controller.watering = true;
        tap(info, "Refresh");
        idle(1000);
        assertEquals("Dial postion|LOCK", row(rows, 4));
        assertEquals("Connected valve|0x01", row(rows, 5));
        assertEquals("9V Battery Voltage OK|0", row(rows, 9));
        assertEquals("Watering|Yes", row(rows, 16));
    }

    @Test
    public void helpFromTheDashboardShowsManageMyDevices() {
        iWaterMainActivity dashboard = dashboard();
        // Help opens HelpActivity with the page on managing devices.
        tap(dashboard, "Help");
        Activity help = next(dashboard);
        assertTrue(help instanceof HelpActivity);
        assertEquals("file:///android_asset/html/Manage_My_Devices_Help_v2.html", loadedUrl(help, R.id.webViewHelp));
    }
}
