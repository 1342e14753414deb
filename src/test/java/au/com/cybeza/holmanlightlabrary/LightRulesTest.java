/*
 * Checks the rules underneath the light jobs at a lower level than the job tests. These are the
 * bytes of each command packet, the packet order sent on connect and while a new light blinks, how
 * slots, connections and stored rows line up when a light is added or deleted, the preset row,
 * reconnecting after leaving range, and commands on slots with no connection. connection(slot)
 * reads the shared connection array directly. sent() turns the packets a light took into
 * mode.param strings, so whole sequences can be compared as lists. Each test starts from restart()
 * and ends with forget().
 */
package au.com.cybeza.holmanlightlabrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetoothConnection;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;
import standin.OldLight;

import static au.com.cybeza.holmanlightlabrary.Lights.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.OldLight.COLOUR;
import static standin.OldLight.WHITE;

/** The rules the light jobs rest on: the packets, the connection sequences, the slots on add and delete. */
@RunWith(RobolectricTestRunner.class)
public class LightRulesTest {
    /** A field that keeps the time of day of the default packet. */
    private static final int T = -1;

    @Before
    public void setUp() {
        restart();
    }

    @After
    public void tearDown() {
        forget();
    }

    private static LightBluetoothConnection connection(int slot) {
        // Slot n of this array is the connection for stored row n, as the add and delete tests
        // below check.
        return LightBluetooth.HolmanLight.lightBluetoothConnections[slot];
    }

    /** Each packet the light took but keep-alives, as "mode.param". */
    private static List<String> sent(OldLight light) {
        List<String> sent = new ArrayList<>();
        for (List<Integer> command : light.commands()) {
            // Fields 0 and 1 of a command are its mode and parameter, so a command starting 2, 1
            // becomes "2.1".
            sent.add(command.get(0) + "." + command.get(1));
        }
        return sent;
    }

    @Test
    public void eachCommandIsOneChecksummedPacketOfItsModeAndValues() {
        OldLight light = light(1, COLOUR);
        LightDeviceInfo info = save(light);
        // The times set here come back in the two timer packets as 6, 30, 22, 15.
        info.onHour = 6;
        info.onMin = 30;
        info.offHour = 22;
        info.offMin = 15;
        main();
        // The connect packets from main() are cleared, so that command i is the packet at index i.
        light.packets.clear();
        LightBluetoothConnection c = connection(0);
        // The runnables change the shared info as they go, so their order matters. The plain
        // sendBrightness at index 3 reads the type 2 and brightness 55 left by index 2.
        Runnable[] commands = {c::sendOn, () -> {
            info.brightness = 0;
            c.sendOn();
        }, () -> {
            info.type = 2;
            info.brightness = 55;
            c.sendOn();
        }, c::sendBrightness, () -> {
            info.flashSwitch = 1;
            c.sendBrightness();
        }, () -> {
            info.type = 1;
            info.flashSwitch = 0;
            c.sendBrightness();
        }, () -> c.sendColor(100), () -> c.sendColorToQueue(200), () -> c.sendKelvin(48),
                () -> c.sendFlashOn(true), () -> c.sendFlashOn(false), () -> c.sendFlashSpeed(2),
                () -> c.sendFlashStyle(7), () -> c.sendTimerOn(true), () -> c.sendTimerOn(false),
                () -> c.situationOn(false)};
        // Each row lists fields 0 to 6 of a packet. Brightness 0 turns sendOn into 2.2 instead of
        // 2.1, and type 2 moves on and brightness to mode 4. With flashSwitch 1, brightness is
        // sent as 6.6 with the level in field 4. The timer packets carry 1 for on or 2 for off,
        // then the four times.
        int[][] expected = {{2, 1, 0, 0, 0, 0, 0}, {2, 2, 0, 0, 0, 0, 0}, {4, 1, 0, 0, 0, 0, 0},
                {4, 5, 0, 55, 0, 0, 0}, {6, 6, 0, 0, 55, 0, 0}, {2, 5, 0, 55, 0, 0, 0}, {2, 4, 100, T, 0, 0, 0},
                {2, 4, 200, T, 0, 0, 0}, {4, 4, 48, T, 0, 0, 0}, {6, 1, T, T, 0, 0, 0}, {6, 2, T, T, 0, 0, 0},
                {6, 5, 0, 2, 0, 0, 0}, {6, 4, 7, T, 0, 0, 0}, {9, 4, 1, 6, 30, 22, 15}, {9, 4, 2, 6, 30, 22, 15},
                {5, 2, 0, 0, 0, 0, 0}};

        for (int i = 0; i < commands.length; i++) {
            commands[i].run();
            idle(200);
            List<List<Integer>> taken = light.commands();
            // Exactly one packet must be added by each command within 200 ms.
            assertEquals("command " + i, i + 1, taken.size());
            for (int field = 0; field < 7; field++) {
                // Fields marked T are skipped, and field f is reported as packet byte f + 4.
                if (expected[i][field] != T) {
                    assertEquals("command " + i + " byte " + (field + 4), expected[i][field], (int) taken.get(i).get(field));
                }
            }
        }
        assertEquals(0, light.rejected);
    }

    @Test
    public void aSavedLightGetsItsLastSettingAndANewOneTheIdentifyBlinkOnePacketATick() {
        OldLight saved = light(1, WHITE);
        LightDeviceInfo info = save(saved);
        // A saved white light flashing with style 1 gets, on connect and in this order: on as
        // white, brightness in flash mode, kelvin, flash on and flash style.
        info.brightness = 40;
        info.flashSwitch = 1;
        info.flashIndex = 1;
        OldLight fresh = light(2, COLOUR);
        Activity main = main().get();
        assertEquals(List.of("4.1", "6.6", "4.4", "6.1", "6.4"), sent(saved));
        assertEquals(40, saved.brightness);
        assertEquals(192, saved.kelvin);

        // Slot 1 is the add slot, and its top-left button finds and connects the unsaved colour
        // light.
        slot(main, 1, R.id.button_top_left).performClick();
        idle(1000);
        assertTrue(fresh.isConnected());
        idle(1500);
        // No more than 12 packets 2.5 s after the tap shows the blink is paced, not sent at once.
        assertTrue(sent(fresh).size() <= 12);
        idle(3000);
        // The blink starts with on, kelvin, colour and two mode 5 packets, then 25 alternating 5.1
        // and 5.2. Index 24 is even, so the blink ends on 5.1 and the light is left on.
        List<String> blink = new ArrayList<>(List.of("2.1", "4.4", "2.4", "5.1", "5.4"));
        for (int i = 0; i < 25; i++) {
            blink.add(i % 2 == 0 ? "5.1" : "5.2");
        }
        assertEquals(blink, sent(fresh));
        assertTrue(fresh.on);
        // The new colour light also ends at kelvin 192 and colour 0.
        assertEquals(192, fresh.kelvin);
        assertEquals(0, fresh.colour);
        assertEquals(0, saved.rejected + fresh.rejected);
    }

    @Test
    public void aNewLightTakesTheSlotAfterTheSavedOnesOnlyTheFirstInAScanAndCancelLetsItGo() {
        OldLight saved = light(1, COLOUR);
        save(saved);
        OldLight second = light(2, COLOUR);
        OldLight third = light(3, WHITE);
        ActivityController<LightMainActivity> mainScreen = main();
        Activity main = mainScreen.get();

        // Only the first light of a search is taken: the second light connects in slot 1, and the
        // third stays unconnected.
        slot(main, 1, R.id.button_top_left).performClick();
        idle(1000);
        assertTrue(second.isConnected());
        assertFalse(third.isConnected());
        assertEquals(second.address, connection(1).mGatt.getDevice().getAddress());
        // The new light is named after its slot, Light Source 2, in the in-memory list only; the
        // stored count is still 1.
        assertEquals("Light Source 2", db().lightDeviceInfos[1].name);
        assertEquals(1, storedCount());
        // Cancel on the config screen disconnects the light and stores nothing.
        tap(next(main), "Cancel");
        idle(300);
        assertFalse(second.isConnected());
        assertEquals(1, storedCount());

        // The second search finds the light again, and Done inserts it as row 1 with its address
        // as uuid.
        slot(main, 1, R.id.button_top_left).performClick();
        idle(1000);
        assertTrue(second.isConnected());
        mainScreen.pause();
        tap(next(main), "Done");
        mainScreen.resume();
        assertEquals(2, storedCount());
        assertEquals(second.address, stored()[1].uuid);
        assertEquals("Light Source 2", text(main, 1, R.id.button_name));
        assertTrue(btIconOn(main, 1));
        assertEquals(View.VISIBLE, main.findViewById(SLOTS[2]).getVisibility());

        // With slot 1 now saved, the top-right button of the next add slot, slot 2, picks up the
        // third light and names it Light Source 3.
        slot(main, 2, R.id.button_top_Right).performClick();
        idle(1000);
        assertTrue(third.isConnected());
        assertEquals(third.address, connection(2).mGatt.getDevice().getAddress());
        assertEquals("Light Source 3", db().lightDeviceInfos[2].name);
    }

    @Test
    public void aDeletedLightLeavesTheLaterOnesOneSlotDownWithTheirConnections() {
        OldLight first = light(1, COLOUR);
        OldLight second = light(2, COLOUR);
        OldLight third = light(3, WHITE);
        save(first);
        save(second);
        save(third);
        ActivityController<LightMainActivity> mainScreen = main();
        Activity main = mainScreen.get();
        slot(main, 0, R.id.button_name).performClick();
        mainScreen.pause();
        Activity edit = next(main);
        tapRow(edit, R.id.listView_edit_my_light, 0);
        Activity config = next(edit);

        // Deleting row 0 starts main again with CLEAR_TOP, the way LightConfigActivity builds the
        // intent.
        tap(config, "Delete");
        Intent back = shadowOf(config).getNextStartedActivity();
        assertEquals(LightMainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Only the first light is disconnected. The rows move up one, and the old last in-memory
        // slot is null.
        idle(300);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected() && third.isConnected());
        assertEquals(2, storedCount());
        assertEquals(second.address, stored()[0].uuid);
        assertEquals(third.address, stored()[1].uuid);
        assertNull(db().lightDeviceInfos[2]);

        // The started intent is handed to the paused main screen by hand through newIntent, and
        // main is then resumed.
        mainScreen.newIntent(back).resume();
        // Names move down a slot with the rows, slot 2 becomes the add slot and slot 3 is hidden.
        assertEquals("Light L1A22", text(main, 0, R.id.button_name));
        assertEquals("Light L1A23", text(main, 1, R.id.button_name));
        assertEquals("Add Light Source", text(main, 2, R.id.button_name));
        assertEquals(View.VISIBLE, slot(main, 2, R.id.viewTop_add).getVisibility());
        assertEquals(View.INVISIBLE, slot(main, 2, R.id.viewTop_normal).getVisibility());
        assertTrue(btIconOn(main, 0) && btIconOn(main, 1));
        assertEquals(View.INVISIBLE, main.findViewById(SLOTS[3]).getVisibility());
        // The slot 0 slider now drives the second light, so the connections moved down with their
        // rows.
        View slider = slot(main, 0, R.id.customVerticalSeekBar);
        touch(slider, MotionEvent.ACTION_DOWN, 10, sliderY(slider, 35));
        idle(300);
        assertEquals(35, second.brightness);

        // A search from the new add slot opens config for a light named Light Source 3, which
        // comes from the slot, not from the light.
        slot(main, 2, R.id.button_top_left).performClick();
        idle(6000);
        assertTrue(next(main) instanceof LightConfigActivity);
        assertEquals("Light Source 3", db().lightDeviceInfos[2].name);
    }

    @Test
    public void thePresetRowIsStoredWithNoLightSavedAndGetAllDeviceReadsTheSavedLights() {
        // The preset row is stored with no light saved, and updatePreset reports true.
        db().presets[0] = 85;
        assertTrue(db().updatePreset());
        assertEquals(85, storedPresets()[0]);

        save(light(1, COLOUR));
        // The getAllDevice cursor and count() agree on one row, and the cursor is closed after
        // use.
        Cursor all = db().getAllDevice();
        assertEquals(1, all.getCount());
        all.close();
        assertEquals(1, db().count());
    }

    @Test
    public void aSavedLightThatLeavesRangeIsConnectedAgainWhenItComesBackWithinTheAttemptOrAfterIt() {
        OldLight light = light(1, COLOUR);
        save(light).brightness = 60;
        Activity main = main().get();
        // In each round the light leaves range for 20 s, then 40 s, and the icon must show the
        // light as lost while it is away.
        for (long away : new long[]{20_000, 40_000}) {
            light.goOutOfRange();
            idle(away);
            assertFalse(btIconOn(main, 0));
            // The light's brightness is set to 0 before it returns, so the 60 seen after reconnect
            // proves the saved setting was sent again.
            light.brightness = 0;
            light.inRange = true;
            idle(3000);
            assertTrue(light.isConnected() && btIconOn(main, 0));
            assertEquals(60, light.brightness);
        }
    }

    @Test
    public void aSavedLightThatIsNotConnectedTakesCommandsAndItsDisconnectReport() {
        for (int n = 1; n <= 4; n++) {
            save(light(n, COLOUR));
        }
        Activity main = main().get();
        // Home drops every connection, leaving all four slots with a null gatt.
        tap(main, "Home");
        idle(300);

        for (int slot = 0; slot < 4; slot++) {
            assertNull(connection(slot).mGatt);
            // Each send is made with no gatt, and the test passes only if none of these calls
            // throws.
            connection(slot).sendOn();
            connection(slot).sendBrightness();
            connection(slot).sendTimerOn(true);
            connection(slot).sendLastSetting();
        }
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:51:00:00:09")
                .connectGatt(main, false, new BluetoothGattCallback() {
                });
        // A disconnect report given to slot 0's callback through a separate gatt must leave that
        // slot marked not connected.
        connection(0).gattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(connection(0).isConnected);
    }
}
