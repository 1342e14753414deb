/*
 * Drives the three scene editors through Robolectric against simulated lights, checking what each
 * editor plays on a light while editing and what Done or Cancel leaves in the database. Each test
 * stores one or two lights, starts the main activity, and opens an editor from a light's panel or
 * a scene button. It then follows next() into whichever activity was started last. While editing,
 * the light's playing state shows each change at once. Done writes the scene rows, while Cancel
 * plays the stored scene again and leaves the rows as they were.
 */
package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.cybeza.vibrancelabrary.Color.Utils;
import au.com.cybeza.vibrancelabrary.Color.VibranceColorActivity;
import au.com.cybeza.vibrancelabrary.Flash.VibranceFlashActivity;
import au.com.cybeza.vibrancelabrary.Support.CustomView.CustomTimePicker;
import au.com.cybeza.vibrancelabrary.Timer.VibranceTimerActivity;
import standin.VibranceLight;

import static au.com.cybeza.vibrancelabrary.Run.*;
import static org.junit.Assert.*;

/** The scene editors opened from My Lights: colour, Fx and the scene timer. */
@RunWith(RobolectricTestRunner.class)
public class SceneEditorsTest {

    @Before
    public void setUp() {
        restart();
    }

    @Test
    public void colourWheelPresetsAndWhitePlayThenDoneStoresCancelReplays() {
        // The scene rows read back below are in table A4C138000001, which holds this first light's
        // scenes keyed by SCENE_KEY.
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        panel(main, 0, R.id.button_top_Right).performClick();
        Activity colour = next(main);
        assertTrue(colour instanceof VibranceColorActivity);

        View wheel = colour.findViewById(R.id.iv_colorpicker);
        // Touch points are in the wheel's own coordinates: down 10 px right of the centre, then a
        // move to 10 px straight below it.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f;
        int written = light.written.size();
        touch(wheel, MotionEvent.ACTION_DOWN, cx + 10, cy);
        touch(wheel, MotionEvent.ACTION_MOVE, cx, cy + 10);
        // Half a second of idle lets the drag's writes go out, and at least three must reach the
        // light, so colour is sent while the finger moves and not only on release.
        idle(500);
        assertTrue(light.written.size() - written >= 3);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy + 10);
        idle(200);
        // The release point lies straight below the centre, and the colour played must be the one
        // Utils gives for 90 degrees.
        int green = Utils.getColorByAngle(90);
        assertEquals(green, light.playing.colour);

        colour.findViewById(R.id.button_selected_button).performClick();
        preset(colour, R.id.vibrance_colour_selector_white_button);
        assertEquals(0xFFFFFF, light.playing.colour);
        // Preset 1 leaves white playing, and after Done its COLOR_2 column still reads -1, while
        // preset 0 brings back the wheel colour.
        preset(colour, R.id.button_preset_1);
        assertEquals(0xFFFFFF, light.playing.colour);
        preset(colour, R.id.button_preset_0);
        assertEquals(green, light.playing.colour);
        assertTrue(helpPage(colour).endsWith("Colour_Selector_Help_v3.html"));
        tap(colour, "Done");
        assertTrue(colour.isFinishing());
        // Done keeps the last colour played as the scene's start colour, records preset 0 as
        // selected, and keeps the wheel colour in the shared preset table.
        assertEquals(green, stored("select START_COLOR from A4C138000001 where SCENE_KEY = 0"));
        assertEquals(0, stored("select SELECTED_PRESET from A4C138000001 where SCENE_KEY = 0"));
        assertEquals(green, stored("select COLOR_1 from VIBRANCE_PRESET_DB"));
        assertEquals(-1, stored("select COLOR_2 from VIBRANCE_PRESET_DB"));

        // Reopening the editor, white plays while editing, and Cancel replays the stored colour
        // without touching the scene row that Done wrote.
        panel(main, 0, R.id.button_top_left).performClick();
        colour = next(main);
        preset(colour, R.id.vibrance_colour_selector_white_button);
        assertEquals(0xFFFFFF, light.playing.colour);
        tap(colour, "Cancel");
        assertEquals(green, light.playing.colour);
        assertEquals(green, stored("select START_COLOR from A4C138000001 where SCENE_KEY = 0"));
    }

    @Test
    public void fxSwitchEffectAndSpeedPlayThenDoneStoresCancelReplays() {
        VibranceLight colour = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceLight white = store(light(2, VibranceLight.WHITE), "Shed", 0);
        VibranceMainActivity main = main().get();

        Activity fx = fx(main, 0);
        ListView effects = fx.findViewById(R.id.listView_flash);
        // A colour light offers six effects; the white light opened below offers four.
        assertEquals(6, effects.getCount());
        // With the flash switch off, tapping a row plays nothing new and the effect stays 0; the
        // switch then plays effect 1, and row 4, Flash, plays effect 5.
        tapRow(effects, 4);
        assertEquals(0, colour.playing.effect);
        fx.findViewById(R.id.imageButton_flash_switch).performClick();
        idle(100);
        assertEquals(1, colour.playing.effect);
        tapRow(effects, 4);
        assertEquals("Flash", effects.getItemAtPosition(4));
        assertEquals(5, colour.playing.effect);
        SeekBar speed = fx.findViewById(R.id.vibrance_horizontal_SeekBar);
        touch(speed, MotionEvent.ACTION_DOWN, speed.getWidth() / 4f, 5);
        touch(speed, MotionEvent.ACTION_UP, speed.getWidth() / 4f, 5);
        idle(100);
        // The speed bar runs backwards: the played and stored speed is 400 minus the progress, in
        // hundredths of a second, so a touch a quarter along lands between 250 and 350; for
        // example, progress 100 gives 300, shown as 3.00s.
        int seconds100 = 400 - speed.getProgress();
        assertTrue(seconds100 > 250 && seconds100 < 350);
        assertEquals(seconds100, colour.playing.speed);
        assertEquals(String.format("%.2fs", seconds100 / 100f), text(fx.findViewById(R.id.light_textView_speed)));
        assertTrue(helpPage(fx).endsWith("Select_Fx_Help_v2a.html"));
        // Done keeps the effect playing and stores the switch, the index and the speed in scene 0
        // of the colour light only.
        tap(fx, "Done");
        assertEquals(1, stored("select FLASH_SWITCH from A4C138000001 where SCENE_KEY = 0"));
        assertEquals(5, stored("select FLASH_INDEX from A4C138000001 where SCENE_KEY = 0"));
        assertEquals(seconds100, stored("select SPEED from A4C138000001 where SCENE_KEY = 0"));
        assertEquals(5, colour.playing.effect);

        // Panel 1 holds the second stored light, the white one, whose rows are in A4C138000002.
        fx = fx(main, 1);
        effects = fx.findViewById(R.id.listView_flash);
        assertEquals(4, effects.getCount());
        fx.findViewById(R.id.imageButton_flash_switch).performClick();
        tapRow(effects, 0);
        assertEquals("Cross Fade", effects.getItemAtPosition(0));
        // On the white light, row 0, Cross Fade, plays effect 2, so effect numbers do not follow
        // row plus one on every light type.
        assertEquals(2, white.playing.effect);
        // Cancel returns the light to effect 0, and its stored switch stays 0.
        tap(fx, "Cancel");
        assertEquals(0, white.playing.effect);
        assertEquals(0, stored("select FLASH_SWITCH from A4C138000002 where SCENE_KEY = 0"));
    }

    @Test
    public void timerDoneStoresTheShowAndRunTimeAndSendsTheSceneToEveryLight() {
        VibranceLight colour = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceLight white = store(light(2, VibranceLight.WHITE), "Shed", 0);
        VibranceMainActivity main = main().get();
        // Tapping 2 and then Scene 2 opens the timer for the second scene, which is key 1 in both
        // the show table and each light's scene table.
        tap(main, "2");
        tap(main, "Scene 2");
        Activity timer = next(main);
        assertTrue(timer instanceof VibranceTimerActivity);

        timer.findViewById(R.id.vibrance_imageButton_start_time_switch).performClick();
        // The editor starts at 18:00 to 23:59, as the run-time test shows, so these turns give a
        // start of 20:00 and a stop that wraps from 23 to 01 and from 59 to 57.
        turn(timer.findViewById(R.id.numberPicker_on_hour), 2);
        turn(timer.findViewById(R.id.numberPicker_off_hour), 2);
        turn(timer.findViewById(R.id.numberPicker_off_min), -2);
        timer.findViewById(R.id.imageButtonSat).performClick();
        timer.findViewById(R.id.imageButtonSun).performClick();
        assertTrue(helpPage(timer).endsWith("Edit_My_Scene_Help_v3.html"));
        tap(timer, "Done");

        // The show row is one for all lights, while each light's own table gets its run time in
        // its scene row.
        assertEquals(3, stored("select ENABLE from VIBRANCE_SHOW_DB where SHOW_KEY = 1"));
        assertEquals(0x1F, stored("select WEEK_DAY from VIBRANCE_SHOW_DB where SHOW_KEY = 1"));
        assertEquals(20, stored("select START_HOUR from VIBRANCE_SHOW_DB where SHOW_KEY = 1"));
        assertEquals(57, stored("select STOP_MIN from VIBRANCE_SHOW_DB where SHOW_KEY = 1"));
        // 20:00 to 01:57 the next day
        assertEquals(5 * 3600 + 57 * 60, stored("select RUN_TIME from A4C138000001 where SCENE_KEY = 1"));
        assertEquals(5 * 3600 + 57 * 60, stored("select RUN_TIME from A4C138000002 where SCENE_KEY = 1"));
        // Done also sends the scene to both lights, each of which holds it at index 1 with the
        // same timers, days and hours as the show row.
        for (VibranceLight light : new VibranceLight[]{colour, white}) {
            VibranceLight.Scene scene = light.scenes[1];
            assertEquals(3, scene.timers);
            assertEquals(0x1F, scene.weekDays);
            assertEquals(20, scene.startHour);
            assertEquals(1, scene.stopHour);
            assertEquals(57, scene.stopMin);
        }
    }

    @Test
    public void aTimePickerFromOneShowsItsOwnValue() {
        CustomTimePicker picker = new CustomTimePicker(RuntimeEnvironment.getApplication());
        picker.setMinValue(1);
        picker.setMaxValue(12);
        picker.setTwoDigitsWithSpaceString(12);
        // The label index is the value minus the minimum, so a picker from 1 to 12 must label its
        // first value, 1, as "0 1".
        assertEquals("0 1", picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()]);
    }

    /** Opens the Fx screen of the light in the panel, through Edit my light. */
    private static Activity fx(Activity main, int panel) {
        panel(main, panel, R.id.button_name).performClick();
        Activity edit = next(main);
        // Row 4 of the edit list opens the Fx screen, and each next() takes the activity the one
        // before it started.
        tapRow(edit, R.id.listView_edit_my_light, 4);
        Activity fx = next(edit);
        assertTrue(fx instanceof VibranceFlashActivity);
        return fx;
    }

    private static void preset(Activity colour, int frame) {
        // Every preset frame holds a button with the same id, so the lookup goes through the
        // frame, and the 200 ms idle lets the played colour reach the light.
        colour.findViewById(frame).findViewById(R.id.button_preset).performClick();
        idle(200);
    }
}
