/*
 * Checks the rules the screens rest on: the byte layout of each packet the app sends, the commands
 * a light gets when it connects, which light the finder picks, and how a scene's run time is
 * worked out. It also checks how a light's table is named, saved and dropped, and how two custom
 * views draw. Light tests go through the simulated radio, which records each write as a UUID and a
 * copy of its bytes. commands() reads the command byte back from those records.
 */
package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import au.com.cybeza.vibrancelabrary.Color.STColor;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibrancePacket;
import au.com.cybeza.vibrancelabrary.Support.CustomView.BorderTextView;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;
import standin.Air;
import standin.VibranceLight;

import static au.com.cybeza.vibrancelabrary.Run.*;
import static org.junit.Assert.*;

/** The rules the jobs rest on: packets, the connect handshake, the finder's choice, the run time. */
@RunWith(RobolectricTestRunner.class)
public class VibranceRulesTest {

    @Before
    public void setUp() {
        restart();
    }

    @Test
    public void packetLayouts() {
        // Every packet is 20 bytes with its command in the second byte, and the default scene and
        // the flash scene differ only in that byte (0x2D to set, 0x2E to play) and in the byte
        // after 3B, where flashIndex 5 appears.
        assertEquals("002D00027F1200173B00FF00000000006400FF00", hex(VibrancePacket.setScene(new VibranceScene(0), new VibranceShow(0))));
        VibranceScene flash = new VibranceScene(0);
        flash.flashSwitch = 1;
        flash.flashIndex = 5;
        assertEquals("002E00027F1200173B05FF00000000006400FF00", hex(VibrancePacket.playScene(flash, new VibranceShow(0))));
        VibranceScene scene = new VibranceScene(2);
        scene.startColor = new STColor(0x12AB34);
        scene.speed = 300;
        scene.maxIntensity = 127;
        scene.flashIndex = 4;
        VibranceShow show = new VibranceShow(2);
        show.enable = 0b111;
        show.weekDay = 0b1000001;
        // The colour 0x12AB34 appears as three bytes in order, speed 300 (0x012C) as 2C 01, low
        // byte first, and maxIntensity 127 as 7F.
        assertEquals("002E0203411200173B0012AB340000002C017F00", hex(VibrancePacket.playScene(scene, show)));
        // The passcode follows command 0x22 high byte first, then zeros; off is command 0x2E with
        // FF, and device info is a bare 0x1F, both padded with zeros to 20 bytes.
        assertEquals("00221234" + zeros(16), hex(VibrancePacket.passcode(0x1234)));
        assertEquals("002EFF" + zeros(17), hex(VibrancePacket.off()));
        assertEquals("001F" + zeros(18), hex(VibrancePacket.getDeviceInfo()));
        Calendar now = Calendar.getInstance();
        byte[] time = VibrancePacket.currentTime();
        // The clock packet holds the year high byte first and a month counted from 1, so
        // Calendar's month, counted from 0, gets 1 added.
        assertEquals(0x24, time[1]);
        assertEquals(now.get(Calendar.YEAR), (time[2] & 0xFF) << 8 | (time[3] & 0xFF));
        assertEquals(now.get(Calendar.MONTH) + 1, time[4]);
        assertEquals(now.get(Calendar.DATE), time[5]);
        assertEquals(20, time.length);
    }

    @Test
    public void handshakeSendsClockScenesAndPasscodeOnlyWhenNoneAndDropsOldFirmware() {
        VibranceLight known = light(1, VibranceLight.COLOUR);
        known.passcode = 0x0102;
        store(known, "Patio", 0x0102);
        VibranceLight older = store(light(2, VibranceLight.WHITE), "Shed", 0);
        older.firmwareVersion = 7;
        VibranceMainActivity main = main().get();

        // A light that already holds a passcode gets device info, the clock, four set-scene
        // packets and one play, with no passcode packet, and keeps its own passcode.
        assertEquals(Arrays.asList(0x1F, 0x24, 0x2D, 0x2D, 0x2D, 0x2D, 0x2E), commands(known));
        assertEquals(0x0102, known.passcode);
        assertTrue(btIconOn(main, 0));
        // Firmware 7 ends the handshake after the clock: the link drops, no passcode is written,
        // the version is still stored and the panel shows its update cover.
        assertEquals(Arrays.asList(0x1F, 0x24), commands(older));
        assertFalse(older.isConnected());
        assertEquals(0, older.passcode);
        assertEquals(7, stored("select FW_VERSION from VIBRANCE_INFO_DB where UUID = ?", older.address));
        assertEquals(View.VISIBLE, panel(main, 1, R.id.vibrance_slider_dfu_cover).getVisibility());
        assertFalse(btIconOn(main, 1));
    }

    @Test
    public void theFinderTakesTheFirstFreeLightNeitherStoredNorHeldByAnotherPhone() {
        VibranceLight stored = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceLight held = light(2, VibranceLight.COLOUR);
        held.passcode = 0x0707;
        VibranceLight free = light(3, VibranceLight.WHITE);
        VibranceMainActivity main = main().get();
        panel(main, 1, R.id.button_top_left).performClick();
        // the stored light's links are stopped while finding: its slider writes to no light
        View slider = panel(main, 0, R.id.customVerticalSeekBar);
        touch(slider, MotionEvent.ACTION_DOWN, 5, sliderY(slider, 50));
        touch(slider, MotionEvent.ACTION_UP, 5, sliderY(slider, 50));
        // Three seconds cover three advertising rounds, as the radio advertises once each second.
        idle(3000);

        // The held light already has a passcode from another phone and gets no write, while the
        // free light is chosen and plays effect 5 before the config screen opens with a default
        // name.
        assertTrue(held.written.isEmpty());
        assertEquals(5, free.playing.effect);
        Activity config = next(main);
        assertTrue(config instanceof VibranceConfigActivity);
        assertEquals("Light Source 2", text(config.findViewById(R.id.editText_name)));
        // The found light is recorded in device slot 1 with its type and address.
        assertEquals(VibranceLight.WHITE, db().deviceInfos[1].type);
        assertEquals(free.address, db().deviceInfos[1].mac);
    }

    @Test
    public void runTimeIsTheSpanFromStartToStopOrAWholeDayWhenTheyMeet() {
        store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        tap(main, "Scene 1");
        tap(next(main), "Done");
        // Done on an untouched scene stores 5 h 59 min, the span from the editor's 18:00 start to
        // its 23:59 stop.
        assertEquals(5 * 3600 + 59 * 60, stored("select RUN_TIME from A4C138000001 where SCENE_KEY = 0"));

        tap(main, "Scene 1");
        Activity timer = next(main);
        timer.findViewById(R.id.vibrance_imageButton_start_time_switch).performClick();
        // Five hours on, and the minute turned back from 00 to 59, make the start 23:59, equal to
        // the stop, so the run time is a whole day, 86400 seconds, and not zero.
        turn(timer.findViewById(R.id.numberPicker_on_hour), 5);
        turn(timer.findViewById(R.id.numberPicker_on_min), -1);
        tap(timer, "Done");
        assertEquals(23, stored("select START_HOUR from VIBRANCE_SHOW_DB where SHOW_KEY = 0"));
        assertEquals(59, stored("select START_MIN from VIBRANCE_SHOW_DB where SHOW_KEY = 0"));
        assertEquals(24 * 3600, stored("select RUN_TIME from A4C138000001 where SCENE_KEY = 0"));
    }

    @Test
    public void aLightWhoseAddressStartsWithADigitIsStoredLinkedSavedAndDeleted() {
        // With an address that begins with a digit, the table name, the address without colons,
        // has to be quoted in SQL, as the queries below quote it.
        VibranceLight light = new VibranceLight("12:C1:38:00:00:01", VibranceLight.COLOUR);
        Air.add(light);
        store(light, "Patio", 0);
        ActivityController<VibranceMainActivity> main = main();
        assertTrue(light.isConnected());
        // A change to the in-memory scene must reach that table when the activity pauses.
        db().scenes[0][0].maxIntensity = 50;
        main.pause();
        assertEquals(50, stored("select MAX_INTENSITY from \"12C138000001\" where SCENE_KEY = 0"));
        // Deleting the device drops its table, so sqlite_master no longer lists it.
        db().deleteDeviceAtIndex(0);
        assertEquals(0, stored("select count(*) from sqlite_master where name = '12C138000001'"));
    }

    @Test
    public void theStoredLightsAndTheSceneCountAreReadAndWrittenInTheirTables() {
        store(light(1, VibranceLight.COLOUR), "Patio", 0);
        try (Cursor devices = db().getAllDevice()) {
            assertEquals(1, devices.getCount());
        }
        assertEquals(1, db().numberOfRows());
        // updateCount writes the scene count, and loadCountOfScene reads it back into
        // countOfScene.
        db().updateCount(6);
        db().loadCountOfScene();
        assertEquals(6, db().countOfScene);
    }

    @Test
    public void theColourCircleIsFilledOnEveryDrawAndABorderIsEvenOnAllSides() {
        List<Object> drawn = new ArrayList<>();
        // The Canvas subclass records the paint style of each circle and the bounds of each
        // rectangle instead of drawing them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(paint.getStyle());
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add(Arrays.asList(left, top, right, bottom));
            }
        };
        TopCircleView circle = new TopCircleView(RuntimeEnvironment.getApplication());
        circle.layout(0, 0, 100, 40);
        circle.draw(canvas);
        circle.setCircleColor(Color.BLUE);
        circle.draw(canvas);
        // Drawn before and after setCircleColor, the circle is filled and then stroked each time.
        assertEquals(Arrays.asList(Paint.Style.FILL, Paint.Style.STROKE, Paint.Style.FILL, Paint.Style.STROKE), drawn);

        drawn.clear();
        BorderTextView border = new BorderTextView(RuntimeEnvironment.getApplication());
        border.setStrokeWidth(2);
        border.layout(0, 0, 100, 40);
        border.draw(canvas);
        // With stroke width 2 on a 100 by 40 view, the second recorded call is a rectangle inset
        // by 2 on every side.
        assertEquals(Arrays.asList(2f, 2f, 98f, 38f), drawn.get(1));
    }

    /** The command byte of each write the light took on 0000F004. */
    private static List<Integer> commands(VibranceLight light) {
        List<Integer> commands = new ArrayList<>();
        for (Object[] write : light.written) {
            if (write[0].equals(VibranceLight.COMMAND)) {
                // Only writes to the command characteristic count; the byte at index 1 is widened
                // with its sign, so command values up to 0x7F come out as written.
                commands.add((int) ((byte[]) write[1])[1]);
            }
        }
        return commands;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte as two hex digits, a negative byte as its unsigned value, so each
            // byte gives two characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String zeros(int bytes) {
        // A new char array is all '\0', and replacing that with '0' gives two zero digits per
        // byte, so zeros(16) is 32 characters.
        return new String(new char[bytes * 2]).replace('\0', '0');
    }
}
