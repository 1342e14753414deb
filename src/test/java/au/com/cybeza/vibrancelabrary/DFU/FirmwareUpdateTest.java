/*
 * Tests the firmware update flow for newer lights from end to end: the check screen that reads
 * each stored light's version, the scan-finished screen that offers Update Now, the update screen
 * and the finished screen. Each test places lights and bootloaders in Air and stores lights
 * through Dfu.store. It then either lets a screen run the check or sets
 * VibranceDFUStatus.sharedInstance().status by index to skip it. Row indexes follow the order in
 * which the lights were stored. Waits go through Host.runUntil with a time limit, after which
 * rows, the ring, stored versions and the lights' own firmware versions are compared.
 */
package au.com.cybeza.vibrancelabrary.DFU;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.cybeza.igardener.Start;
import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUActivity;
import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUFinishedActivity;
import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUScanActivity;
import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUScanFinishedActivity;
import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Run;
import au.com.cybeza.vibrancelabrary.VibranceConfigActivity;
import au.com.cybeza.vibrancelabrary.VibranceMainActivity;
import standin.Air;
import standin.Host;
import standin.StandInDevice;
import standin.VibranceBootloader;
import standin.VibranceLight;

import static au.com.cybeza.vibrancelabrary.DFU.Dfu.*;
import static org.junit.Assert.*;

/** The firmware-update jobs of the newer lights, against the stand-in light and its bootloader. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    // a light's bootloader takes its address +1: none of these is another's
    static final String PATIO = "A4:C1:38:00:00:10";
    /**
     * DECK ends in FF, so its bootloader's address wraps to A4:C1:38:00:00:00, as asserted where
     * that bootloader is added.
     */
    static final String GARDEN = "A4:C1:38:00:00:20";
    static final String POND = "A4:C1:38:00:00:30";
    static final String DECK = "A4:C1:38:00:00:FF";

    @Before
    public void setUp() {
        restart();
    }

    static Activity open(Class<? extends Activity> screen) {
        return Start.startActivity(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static View nextButton(Activity check) {
        return check.findViewById(R.id.light_dfu_button_done);
    }

    static String finishedText(Activity finished) {
        return text(finished.findViewById(R.id.vibrance_dfu_finished_textview_status));
    }

    /**
     * Returns the first bootloader in Air, or null if there is none; tests use null to see that
     * none was started or that one has gone.
     */
    static VibranceBootloader bootloader() {
        for (StandInDevice device : Air.devices()) {
            if (device instanceof VibranceBootloader) {
                return (VibranceBootloader) device;
            }
        }
        return null;
    }

    @Test
    public void checkScreenFromTheFirstEntryAndFromTheUpdateCover() {
        // PATIO advertises 9 but is stored at 5, so the check reports it as Updated and stores the
        // 9. GARDEN is at 5 on both sides, so it shows Update available.
        light(PATIO, VibranceLight.COLOUR, 9); // updated from another phone
        light(GARDEN, VibranceLight.WHITE, 5);
        store(PATIO, VibranceLight.COLOUR, 5);
        store(GARDEN, VibranceLight.WHITE, 5);

        // Opening main with stored lights makes it start the check screen, which next() picks up.
        Activity main = open(VibranceMainActivity.class);
        Activity check = next();
        assertTrue(check instanceof VibranceDFUScanActivity);
        assertEquals("Scanning...", row(check, 0));
        // Next stays unclickable until the check ends, when the ring reads 100%.
        assertFalse(nextButton(check).isClickable());
        assertTrue(Host.runUntil(() -> nextButton(check).isClickable(), 10000));
        assertEquals("Updated", row(check, 0));
        assertEquals("Update available", row(check, 1));
        assertEquals("100%", ring(check));
        assertEquals(9, storedVersion(PATIO));
        tap(check, "Cancel");
        assertTrue(check.isFinishing());

        // After Cancel, the first slider on main shows the update cover, and its button opens the
        // check again.
        View cover = main.findViewById(R.id.view_full_slider_view_1).findViewById(R.id.vibrance_slider_dfu_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.findViewById(R.id.vibrance_slider_dfu_cover_button).performClick();
        Activity again = next();
        assertTrue(Host.runUntil(() -> nextButton(again).isClickable(), 10000));
        tap(again, "Next");
        Activity scanFinished = next();
        assertTrue(scanFinished instanceof VibranceDFUScanFinishedActivity);
        assertEquals("Update available", row(scanFinished, 1));
        assertTrue(scanFinished.findViewById(R.id.light_dfu_scan_finished_button_update_now).isClickable());
    }

    @Test
    public void updateNowUpdatesEachLightToVersion9() {
        VibranceLight patio = light(PATIO, VibranceLight.WHITE, 5);
        VibranceLight garden = light(GARDEN, VibranceLight.COLOUR, 5);
        store(PATIO, VibranceLight.WHITE, 5);
        store(GARDEN, VibranceLight.COLOUR, 5);
        // Setting both statuses directly skips the check, so Update Now has two lights to update.
        VibranceDFUStatus.sharedInstance().status[0] = VibranceDFUStatus.Status.UPDATE_AVAILABLE;
        VibranceDFUStatus.sharedInstance().status[1] = VibranceDFUStatus.Status.UPDATE_AVAILABLE;

        tap(open(VibranceDFUScanFinishedActivity.class), "Update Now");
        Activity dfu = next();
        assertTrue(dfu instanceof VibranceDFUActivity);
        // At the start only the first light is updating and the second waits its turn. The screen
        // finishes only once both reach version 9, both in the light and in the store.
        assertEquals("Updating...", row(dfu, 0));
        assertEquals("Waiting for update", row(dfu, 1));
        assertTrue(Host.runUntil(() -> bootloader() != null, 30000));
        assertTrue(Host.runUntil(() -> row(dfu, 0).equals("Updated"), 30000));
        assertEquals(9, patio.firmwareVersion);
        assertEquals(9, storedVersion(PATIO));

        assertTrue(Host.runUntil(dfu::isFinishing, 60000));
        assertEquals(9, garden.firmwareVersion);
        assertEquals(9, storedVersion(GARDEN));
        Activity finished = next();
        assertTrue(finished instanceof VibranceDFUFinishedActivity);
        assertEquals("All lights are up to date.", finishedText(finished));
        // The finished screen lists the same rows, so row 1 shows GARDEN as Updated.
        assertEquals("Updated", row(finished, 1));
    }

    @Test
    public void configDoneOfANewLightUpdatesItAlone() {
        VibranceLight patio = light(PATIO, VibranceLight.COLOUR, 5);
        VibranceLight garden = light(GARDEN, VibranceLight.COLOUR, 5);
        store(PATIO, VibranceLight.COLOUR, 5);
        // GARDEN exists only as temporary data with editingDevice 1, so Done stores it and updates
        // it alone: row 0 is blank, and PATIO stays at 5 both in the light and in the store.
        Run.db().addNewLightTempDataWithUUID(GARDEN, VibranceLight.COLOUR, 5); // as Add Light finds it
        Run.db().editingDevice = 1;

        open(VibranceConfigActivity.class).findViewById(R.id.button_config_done).performClick();
        Activity dfu = next();
        assertTrue(dfu instanceof VibranceDFUActivity);
        assertEquals("", row(dfu, 0));
        assertEquals("Updating...", row(dfu, 1));
        assertTrue(Host.runUntil(dfu::isFinishing, 60000));
        assertEquals(9, garden.firmwareVersion);
        assertEquals(9, storedVersion(GARDEN));
        assertEquals(5, patio.firmwareVersion);
        assertEquals(5, storedVersion(PATIO));
        assertEquals("All lights are up to date.", finishedText(next()));
    }

    @Test
    public void aLightThatLosesPowerDuringItsUpdateFailsWithTheCodeAndTheRecoveryBringsItBack() {
        // An array lets the anonymous light keep the bootloader it creates, so the test can reach
        // it.
        VibranceBootloader[] bootloader = new VibranceBootloader[1];
        VibranceLight patio = new VibranceLight(PATIO, VibranceLight.COLOUR) {
            @Override
            protected void enterBootloader() {
                // On entering its bootloader the light leaves range and a bootloader appears in
                // Air. That bootloader leaves range when the first PACKET write arrives and passes
                // other writes on as usual.
                goOutOfRange();
                bootloader[0] = new VibranceBootloader(this) {
                    @Override
                    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
                        if (characteristic.getUuid().equals(PACKET)) {
                            goOutOfRange(); // as the first bytes of the update come
                        } else {
                            super.onWrite(characteristic, value);
                        }
                    }
                };
                Air.add(bootloader[0]);
            }
        };
        patio.firmwareVersion = 5;
        Air.add(patio);
        store(PATIO, VibranceLight.COLOUR, 5);
        VibranceDFUStatus.sharedInstance().setOneStatusOnlyAtIndex(0);

        Activity dfu = open(VibranceDFUActivity.class);
        // By 90% the transfer has failed and the recovery is under way; the bootloader is
        // confirmed out of range, then brought back so the recovery can find it.
        assertTrue(Host.runUntil(() -> Integer.parseInt(ring(dfu).replace("%", "")) >= 90, 60000));
        assertFalse(bootloader[0].inRange);
        bootloader[0].inRange = true; // the power is back
        assertTrue(Host.runUntil(dfu::isFinishing, 30000));
        assertEquals("Update failed [4096]", row(dfu, 0)); // the DFU library's: device disconnected
        // The recovery returns the light to range at its old version, and the store keeps 5.
        assertTrue(patio.inRange);
        assertEquals(5, patio.firmwareVersion);
        assertEquals(5, storedVersion(PATIO));
        assertEquals("Some lights could not be updated.", finishedText(next()));
    }

    @Test
    public void bluetoothOffFailsThePendingLightsWith4001() {
        light(PATIO, VibranceLight.COLOUR, 5);
        light(GARDEN, VibranceLight.COLOUR, 5);
        store(PATIO, VibranceLight.COLOUR, 5);
        store(GARDEN, VibranceLight.COLOUR, 5);
        VibranceDFUStatus.sharedInstance().status[0] = VibranceDFUStatus.Status.UPDATE_AVAILABLE;
        VibranceDFUStatus.sharedInstance().status[1] = VibranceDFUStatus.Status.UPDATE_AVAILABLE;

        Activity dfu = open(VibranceDFUActivity.class);
        // off mid-transfer: the ended links deliver nothing more to the DFU library
        assertTrue(Host.runUntil(() -> bootloader() != null && bootloader().lastWritten(VibranceBootloader.PACKET) != null, 30000));
        Host.bluetooth(false);
        Host.runFor(3000);
        assertTrue(dfu.isFinishing());
        assertEquals("Update failed [4001]", row(dfu, 0));
        assertEquals("Update failed [4001]", row(dfu, 1));
        assertEquals("Some lights could not be updated.", finishedText(next()));

        // already off as the screen opens: nothing is started
        VibranceDFUStatus.sharedInstance().setOneStatusOnlyAtIndex(1);
        Activity offAtStart = open(VibranceDFUActivity.class);
        assertTrue(offAtStart.isFinishing());
        assertEquals("Update failed [4001]", row(offAtStart, 1));
        assertEquals("Some lights could not be updated.", finishedText(next()));
    }

    @Test
    public void bluetoothOffInTheSecondBeforeTheUpdateStartsEndsIt() {
        light(PATIO, VibranceLight.COLOUR, 5);
        store(PATIO, VibranceLight.COLOUR, 5);
        VibranceDFUStatus.sharedInstance().setOneStatusOnlyAtIndex(0);
        Activity dfu = open(VibranceDFUActivity.class);
        // Bluetooth goes off right after the screen opens, before its update starts; within 2000
        // ms the row shows 4001 and the finished screen reports a failure.
        Host.bluetooth(false);
        Host.runFor(2000);
        assertEquals("Update failed [4001]", row(dfu, 0));
        assertEquals("Some lights could not be updated.", finishedText(next()));
    }

    @Test
    public void checkScreensWarnWhileBluetoothIsOff() {
        light(PATIO, VibranceLight.COLOUR, 5);
        store(PATIO, VibranceLight.COLOUR, 5);
        Activity check = open(VibranceDFUScanActivity.class);
        // Turning Bluetooth on raises no dialog; turning it off while the check is open brings up
        // the warning.
        Host.bluetooth(true);
        assertNull(dialog());
        Host.bluetooth(false);
        assertEquals("Please turn on bluetooth to start firmware update", message(dialog()));

        // Opened while Bluetooth is off, the scan-finished screen shows the same warning at once,
        // and its positive button closes the screen, checked after Host.runFor(0).
        Activity scanFinished = open(VibranceDFUScanFinishedActivity.class);
        assertEquals("Please turn on bluetooth to start firmware update", message(dialog()));
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(0);
        assertTrue(scanFinished.isFinishing());
    }

    @Test
    public void theCheckBringsBackALightLeftInBootloaderMode() {
        VibranceLight patio = light(PATIO, VibranceLight.COLOUR, 5);
        store(PATIO, VibranceLight.COLOUR, 5);
        // The light is replaced in Air by its bootloader. The check must bring the light back,
        // with the bootloader gone and the light reported at its version 5 as Update available.
        patio.goOutOfRange();
        Air.add(new VibranceBootloader(patio));

        Activity check = open(VibranceDFUScanActivity.class);
        assertTrue(Host.runUntil(() -> nextButton(check).isClickable(), 20000));
        assertTrue(patio.inRange);
        assertNull(bootloader());
        assertEquals("Update available", row(check, 0));
    }

    @Test
    public void eachLightsStatusComesFromItsAdvertisementOrItsBootloader() {
        // PATIO advertises 9 over a stored 5, GARDEN advertises -3 under a stored 9, POND is
        // stored but never added to Air, and DECK is stored at 4 but out of range until its
        // bootloader is added.
        light(PATIO, VibranceLight.COLOUR, 9);
        light(GARDEN, VibranceLight.COLOUR, -3);
        VibranceLight deck = light(DECK, VibranceLight.COLOUR, 5);
        deck.goOutOfRange();
        store(PATIO, VibranceLight.COLOUR, 5);
        store(GARDEN, VibranceLight.COLOUR, 9);
        store(POND, VibranceLight.COLOUR, 5); // out of range
        store(DECK, VibranceLight.COLOUR, 4);

        Activity check = open(VibranceDFUScanActivity.class);
        // the light restarts in bootloader mode once the check's recovery (10 s of the 20 s) is over
        assertTrue(Host.runUntil(() -> Integer.parseInt(ring(check).replace("%", "")) >= 70, 30000));
        // Only now does DECK's bootloader appear, at the wrapped address A4:C1:38:00:00:00.
        Air.add(new VibranceBootloader(deck));
        assertEquals("A4:C1:38:00:00:00", bootloader().address);
        assertTrue(Host.runUntil(() -> nextButton(check).isClickable(), 30000));

        // Stored versions follow the advertisement only for lights seen advertising: PATIO's 9 and
        // GARDEN's -3 are stored. POND was never seen and keeps 5, and DECK, found only through
        // its bootloader, keeps 4 yet shows Update available.
        assertEquals("Updated", row(check, 0));
        assertEquals("Update available", row(check, 1));
        assertEquals("Not connected", row(check, 2));
        assertEquals("Update available", row(check, 3));
        assertEquals(9, storedVersion(PATIO));
        assertEquals(-3, storedVersion(GARDEN));
        assertEquals(5, storedVersion(POND));
        assertEquals(4, storedVersion(DECK));
    }

    @Test
    public void updateNowIsOfferedOnlyWhenALightCanBeUpdated() {
        // No lights are added to Air, so the statuses alone decide whether the button is
        // clickable.
        store(PATIO, VibranceLight.COLOUR, 5);
        store(GARDEN, VibranceLight.COLOUR, 5);
        VibranceDFUStatus status = VibranceDFUStatus.sharedInstance();
        status.status[0] = VibranceDFUStatus.Status.UPDATED;
        status.status[1] = VibranceDFUStatus.Status.NOT_CONNECTED;
        Activity none = open(VibranceDFUScanFinishedActivity.class);
        // With one light Updated and the other Not connected, Update Now is not clickable; a
        // single UPDATE_AVAILABLE makes it clickable.
        assertFalse(none.findViewById(R.id.light_dfu_scan_finished_button_update_now).isClickable());
        assertEquals("Not connected", row(none, 1));

        status.status[1] = VibranceDFUStatus.Status.UPDATE_AVAILABLE;
        Activity one = open(VibranceDFUScanFinishedActivity.class);
        assertTrue(one.findViewById(R.id.light_dfu_scan_finished_button_update_now).isClickable());
    }
}
