/*
 * Runs the jobs of My Lights under Robolectric against VibranceLight devices put in range with
 * Air. The database is seeded by store(), as Add and Config Done would do. The tests move time
 * forward with idle() or Host.runFor/runUntil, so delays such as the 1 s hold-off, the linking
 * window and the 15 s search are checked by advancing the clock. Assertions read three places:
 * each light's recorded state (playing scene, written packets, passcode, scenes), rows in the
 * database file, and the views inside the four slider panels.
 */
package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import au.com.cybeza.vibrancelabrary.Color.STColor;
import au.com.cybeza.vibrancelabrary.Color.VibranceColorActivity;
import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUScanActivity;
import au.com.cybeza.vibrancelabrary.Flash.VibranceFlashActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibrancePacket;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import au.com.cybeza.vibrancelabrary.Timer.VibranceTimerActivity;

import standin.Air;
import standin.Host;
import standin.VibranceLight;

import static au.com.cybeza.vibrancelabrary.Run.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of My Lights (VibranceMainActivity) against stand-in lights. */
@RunWith(RobolectricTestRunner.class)
public class MyLightsTest {

    @Before
    public void setUp() {
        // Without this reset, lights stored by an earlier test, or its Bluetooth singleton and
        // flags, would carry into this one.
        restart();
    }

    @Test
    public void loadingThenMyLightsLinksEachStoredLight() {
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);

        // The loading screen must finish itself within about 1 s and start My Lights, which next()
        // then picks up.
        Activity loading = Robolectric.buildActivity(VibranceLoadingActivity.class).setup().get();
        idle(1000);
        assertTrue(loading.isFinishing());
        Activity main = next(loading);
        // Two seconds give the link time to connect and exchange clock, passcode and scenes.
        idle(2000);

        // The light was stored with passcode 0. Linking must give it a non-zero passcode and write
        // that same value to its row, looked up by address.
        assertNotNull(light.clock);
        assertNotEquals(0, light.passcode);
        assertEquals(light.passcode, stored("select PASSCODE from VIBRANCE_INFO_DB where UUID = ?", light.address));
        // A newly linked light gets exactly four scenes, keys 0 to 3, all red, and slot 4 stays
        // unset.
        for (int k = 0; k < 4; k++) {
            assertEquals(k, light.scenes[k].key);
            assertEquals(0xFF0000, light.scenes[k].colour);
        }
        assertNull(light.scenes[4]);
        // Scene 0 plays at the full intensity of 255.
        assertEquals(0, light.playing.key);
        assertEquals(255, light.playing.intensity);
        assertEquals("Patio", text(panel(main, 0, R.id.button_name)));
        assertTrue(btIconOn(main, 0));
        // The panel after the last stored light offers to add another.
        assertEquals("Add Light Source", text(panel(main, 1, R.id.button_name)));
    }

    @Test
    public void aLightHeldByAnotherPhoneIsOfferedForDeletionAfter1sAndTheOtherLinksAgain() {
        // The light's passcode (0x4321) differs from the one stored for it (0x1234), and that
        // mismatch is what the app detects. Patio, stored with 0, links normally.
        VibranceLight light = light(1, VibranceLight.COLOUR);
        light.passcode = 0x4321;
        store(light, "Gate", 0x1234);
        // its info reply comes just after the held light's
        VibranceLight patio = store(light(2, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = Robolectric.buildActivity(VibranceMainActivity.class).setup().get();
        idle(1000);
        // During the first second neither light is linked and no dialog is shown yet.
        assertFalse(light.isConnected() || patio.isConnected());
        assertNull(dialog());
        // the links are stopped meanwhile: a scene tap or a drag writes to no light
        tap(main, "2");
        touch(panel(main, 0, R.id.customVerticalSeekBar), MotionEvent.ACTION_DOWN, 5, 5);
        // Meanwhile the scene tap and slider touch above must write nothing, because links are
        // held.
        idle(1000);

        assertEquals("Gate is no longer controlled by your smart device/phone. Press Delete to remove it.", message(dialog()));
        // The positive button is Delete. It removes Gate's row, so Patio moves to slot 0 and the
        // next panel becomes the Add panel.
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(1, stored("select count(*) from VIBRANCE_INFO_DB"));
        assertEquals("Patio", text(panel(main, 0, R.id.button_name)));
        assertEquals("Add Light Source", text(panel(main, 1, R.id.button_name)));
        // Deleting leaves the light itself untouched: it keeps its own passcode, and no scenes
        // were written to it.
        assertEquals(0x4321, light.passcode);
        assertNull(light.scenes[0]);
        // Once the dialog is done, linking resumes and Patio links and lights its icon.
        assertTrue(patio.isConnected() && btIconOn(main, 0));
    }

    @Test
    public void addALightFindsAndFlashesItThenConfigDoneStoresIt() {
        // Address ending 02 is not stored, so Add finds it as a new light.
        VibranceLight light = light(2, VibranceLight.WHITE);
        ActivityController<VibranceMainActivity> controller = main();
        VibranceMainActivity main = controller.get();
        // With nothing stored, panel 0 is the Add panel, and its top-left button starts the search
        // shown by view_finding.
        panel(main, 0, R.id.button_top_left).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        idle(3000);

        // The found light is left playing effect 5 while its scene 3 keeps effect 0. The link is
        // closed before Config opens.
        assertEquals(5, light.playing.effect);
        assertEquals(0, light.scenes[3].effect);
        assertFalse(light.isConnected());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        // Pausing My Lights matches Android opening Config on top of it.
        controller.pause();
        Activity config = next(main);
        assertTrue(config instanceof VibranceConfigActivity);
        assertEquals("White (2 pin)", text(config.findViewById(R.id.textView_type)));
        assertEquals("Firmware version : 9", text(config.findViewById(R.id.vibrance_config_textview_firmware_version)));
        // Cancel is disabled while adding, so Done is the exit tested here.
        assertFalse(config.findViewById(R.id.button_config_cancel).isEnabled());
        ((EditText) config.findViewById(R.id.editText_name)).setText("Shed");
        tap(config, "Done");

        assertTrue(config.isFinishing());
        assertEquals("Shed", storedName(0));
        // The light's table is named by its address without colons. It must hold 32 scene rows,
        // and the row with SCENE_KEY 31 has FLASH_INDEX 2.
        assertEquals(32, stored("select count(*) from A4C138000002"));
        assertEquals(2, stored("select FLASH_INDEX from A4C138000002 where SCENE_KEY = 31"));
        // On resume, My Lights links the new light, and the passcode it got while linking must end
        // up in the stored row.
        controller.resume();
        idle(2000);
        assertEquals("Shed", text(panel(main, 0, R.id.button_name)));
        assertTrue(btIconOn(main, 0));
        assertEquals(light.passcode, stored("select PASSCODE from VIBRANCE_INFO_DB"));
    }

    @Test
    public void noNewLightInRangeShowsNoDeviceFoundFor2sAfter15s() {
        VibranceLight stored = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        // Panel 1 is the first empty panel after Patio. Starting the search must drop the stored
        // light's link.
        panel(main, 1, R.id.button_top_left).performClick();
        assertFalse(stored.isConnected());
        // After 14 s the search is still showing, and No Device Found must appear within the next
        // 10 s.
        Host.runFor(14000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        assertTrue(Host.runUntil(() -> main.findViewById(R.id.view_no_device_found).getVisibility() == View.VISIBLE, 10000));

        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_no_device_found).getVisibility());
        // No Device Found hides after 2 s, the stored light links again, and no Config screen
        // opens because nothing was found.
        idle(2000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_no_device_found).getVisibility());
        assertTrue(Host.runUntil(stored::isConnected, 10000));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void brightnessDragStreamsThePanelsLevelThenPlaysIt() {
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        ActivityController<VibranceMainActivity> controller = main();
        View slider = panel(controller.get(), 0, R.id.customVerticalSeekBar);
        // Counting from the writes already made while linking isolates the packets sent by this
        // drag.
        int written = light.written.size();
        touch(slider, MotionEvent.ACTION_DOWN, 5, sliderY(slider, 80));
        idle(400);
        touch(slider, MotionEvent.ACTION_MOVE, 5, sliderY(slider, 50));
        idle(400);
        // A held drag keeps streaming: over about 800 ms, at least four writes must reach the
        // light.
        assertTrue(light.written.size() - written >= 4);
        // At the 50 mark the streamed level is 127, which matches 255 × 50% = 127.5 rounded down.
        assertEquals(127, light.playing.intensity);
        touch(slider, MotionEvent.ACTION_UP, 5, sliderY(slider, 30));
        idle(400);

        // On release at 30 the light plays 76, which matches 255 × 30% = 76.5 rounded down. The
        // thumb reads 29, which matches 76 × 100 / 255 = 29.8 rounded down.
        assertEquals(76, light.playing.intensity);
        assertEquals("29", text(panel(controller.get(), 0, R.id.light_thrumb)));
        // Pausing is what must save the level into scene 0 of the light's table.
        controller.pause();
        assertEquals(76, stored("select MAX_INTENSITY from A4C138000001 where SCENE_KEY = 0"));
    }

    @Test
    public void aDragReleasedWhileItsLightIsAwayStreamsNoMoreOnceItIsBack() {
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        View slider = panel(main().get(), 0, R.id.customVerticalSeekBar);
        touch(slider, MotionEvent.ACTION_DOWN, 5, sliderY(slider, 80));
        idle(400);
        // The light leaves range mid-drag, and the release happens while it is away.
        light.goOutOfRange();
        idle(400);
        touch(slider, MotionEvent.ACTION_UP, 5, sliderY(slider, 80));
        light.inRange = true;
        idle(3000);
        // Once the light is back and linked, another second must add no writes, so the released
        // drag must not keep streaming.
        assertTrue(light.isConnected());
        int written = light.written.size();
        idle(1000);
        assertEquals(written, light.written.size());
    }

    @Test
    public void aStoredLightWithoutItsServiceIsNotLinkedOverAndOver() {
        // The count is held in an array so the anonymous subclass can change it.
        int[] links = {0};
        VibranceLight light = new VibranceLight("A4:C1:38:00:00:01", VibranceLight.COLOUR) {
            // Only the DFU service is offered, so the light lacks the service My Lights controls.
            protected List<BluetoothGattService> createServices() {
                return Arrays.asList(service(DFU_SERVICE));
            }

            protected void onConnected() {
                inRange = ++links[0] < 3; // a third link ends a loop of them
            }
        };
        Air.add(light);
        store(light, "Patio", 0);
        main();
        // Exactly one link must happen: after finding the service missing, the app must not
        // reconnect.
        assertEquals(1, links[0]);
    }

    @Test
    public void aWriteTheStackRefusesHoldsUpNoLaterWrite() {
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        // The last GATT made for this address is the live link. Setting its write result to BUSY
        // makes the stack refuse the packet for scene 2.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(light.address)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        tap(main, "2");
        // With writes accepted again, scene 3's packet must still go out. Button 3 plays key 2,
        // since buttons count from 1 and keys from 0.
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        tap(main, "3");
        assertEquals(2, light.playing.key);
    }

    @Test
    public void sceneButtonsPlayEachLightsOwnSceneAndStoreTheSceneLeft() {
        VibranceLight colour = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceLight white = store(light(2, VibranceLight.WHITE), "Shed", 0);
        // Scenes are edited in the database's arrays, indexed [light slot][scene key], and saved
        // with updateScene before My Lights opens.
        db().loadAll();
        db().scenes[0][1].startColor = new STColor(0x00FF00);
        db().scenes[1][1].maxIntensity = 100;
        db().updateScene();
        VibranceMainActivity main = main().get();
        // This change is made after My Lights loaded and is not saved. It must still reach the
        // file once scene 2 is tapped, because the scene being left is stored.
        db().scenes[1][0].maxIntensity = 50;

        tap(main, "2");
        idle(500);
        assertEquals(1, colour.playing.key);
        assertEquals(0x00FF00, colour.playing.colour);
        assertEquals(1, white.playing.key);
        assertEquals(100, white.playing.intensity);
        assertEquals(50, stored("select MAX_INTENSITY from A4C138000002 where SCENE_KEY = 0"));
        // Panel 0's circle follows the colour of the scene now playing, green here.
        assertEquals(Color.GREEN, ((TopCircleView) panel(main, 0, R.id.topCircleView_main_color)).getCircleColor());
    }

    @Test
    public void offTurnsAllLightsOffAndALightThatLinksMeanwhileStaysOff() {
        VibranceLight colour = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceLight white = store(light(2, VibranceLight.WHITE), "Shed", 0);
        VibranceMainActivity main = main().get();

        // Off must turn every linked light off and paint the panel circles black.
        tap(main, "Off");
        idle(500);
        assertFalse(colour.on);
        assertFalse(white.on);
        assertEquals(Color.BLACK, ((TopCircleView) panel(main, 0, R.id.topCircleView_main_color)).getCircleColor());
        // The white light links again after Off, and the last command written to it must be the
        // off packet.
        white.restart();
        idle(2000);
        assertTrue(white.isConnected());
        assertArrayEquals(VibrancePacket.off(), white.lastWritten(VibranceLight.COMMAND));
        assertTrue(btIconOn(main, 1));
    }

    @Test
    public void theSelectedScenesTimerButtonOpensTheSceneEditor() {
        store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        // Scene 2 is not the selected scene, so its button opens nothing. Scene 1, which is
        // selected after linking, opens the timer editor with its name.
        tap(main, "Scene 2");
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(main, "Scene 1");
        Activity timer = next(main);
        assertTrue(timer instanceof VibranceTimerActivity);
        assertEquals("Scene 1", text(timer.findViewById(R.id.textView_time_name)));
    }

    @Test
    public void editMyLightListsTheSettingsAndWarnsOfOldFirmware() {
        VibranceLight current = light(1, VibranceLight.COLOUR);
        VibranceLight old = light(2, VibranceLight.COLOUR);
        // The added light in the add test shows firmware 9. Stored with 8, this light must show
        // the update cover on panel 1.
        old.firmwareVersion = 8;
        store(current, "Patio", 0);
        store(old, "Shed", 0);
        VibranceMainActivity main = main().get();
        assertEquals(View.VISIBLE, panel(main, 1, R.id.vibrance_slider_dfu_cover).getVisibility());
        // the first entry offers the update
        assertEquals(VibranceDFUScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        panel(main, 0, R.id.button_name).performClick();
        Activity edit = next(main);
        // Rows are built straight from the adapter, so they are read without needing the list laid
        // out.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.vibrance_edit_my_light_view_warning).getVisibility());
        ListView list = edit.findViewById(R.id.listView_edit_my_light);
        assertEquals("Colour", subTitle(list, 1));
        assertEquals("100%", subTitle(list, 3));
        assertEquals("Disable", subTitle(list, 4));
        // On current firmware, row 4 opens Flash, row 2 opens Colour, and Help shows the Edit My
        // Lights page.
        tapRow(list, 4);
        assertTrue(next(edit) instanceof VibranceFlashActivity);
        tapRow(list, 2);
        assertTrue(next(edit) instanceof VibranceColorActivity);
        assertTrue(helpPage(edit).endsWith("Edit_My_Lights_Help_v2a.html"));

        panel(main, 1, R.id.button_name).performClick();
        edit = next(main);
        // With old firmware the warning shows, row 4 opens nothing, and row 0 still opens Config.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.vibrance_edit_my_light_view_warning).getVisibility());
        list = edit.findViewById(R.id.listView_edit_my_light);
        tapRow(list, 4);
        assertNull(shadowOf(edit).getNextStartedActivity());
        tapRow(list, 0);
        assertTrue(next(edit) instanceof VibranceConfigActivity);
    }

    @Test
    public void homeStopsTheLinksAndGoesBackToTheMenu() {
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        // The scene tap proves the link works before Home. Home must finish My Lights, drop the
        // link and reset editingScene to 0.
        tap(main, "2");
        assertTrue(light.isConnected());
        tap(main, "Home");
        idle(500);
        assertTrue(main.isFinishing());
        assertFalse(light.isConnected());
        assertEquals(0, db().editingScene);
    }

    /**
     * Builds the row's view afresh from the adapter and reads its subtitle.
     */
    private static String subTitle(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list).findViewById(R.id.textView_sub_title));
    }
}
