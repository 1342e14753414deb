/*
 * Drives the screens of the older light module end to end under Robolectric. Each test saves
 * OldLight objects with save(), opens the main screen with main(), taps views and lets time pass
 * with idle(ms). It then checks three places: the views, the stored rows read through stored(),
 * and the state the light object records. Lights fill the main screen's slots in the order they
 * were saved, and screens opened by a tap are reached with next(). The helpers turnWheel, pick and
 * help turn wheel touches, picker turns and help visits into single calls.
 */
package au.com.cybeza.holmanlightlabrary;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import au.com.cybeza.holmanlightlabrary.Color.LightColorAdaptor;
import au.com.cybeza.holmanlightlabrary.Music.LightMusicActivity;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;
import au.com.cybeza.vibrancelabrary.Music.VibranceMusicListActivity;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SquareButton;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import standin.OldLight;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static au.com.cybeza.holmanlightlabrary.Lights.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.OldLight.COLOUR;
import static standin.OldLight.WHITE;

/** Each job of the older light module, from the view a user taps to the screen, the database and the light. */
@RunWith(RobolectricTestRunner.class)
public class LightJobsTest {

    @Before
    public void setUp() {
        // Every test begins from restart(). The add test calls it again mid-way and expects a new
        // main screen to rebuild from what was stored.
        restart();
    }

    @After
    public void tearDown() {
        forget();
    }

    @Test
    public void myLightsShowTheSavedLightsWhichReconnectWithTheirLastSetting() {
        // The lights are saved in order, so red fills slot 0 and white fills slot 1. The infos
        // returned by save are changed before main() opens, and the checks below expect both the
        // screen and the lights to show the changed values.
        OldLight red = light(1, COLOUR);
        OldLight white = light(2, WHITE);
        LightDeviceInfo a = save(red);
        a.brightness = 60;
        a.lastColor = 84;
        LightDeviceInfo b = save(white);
        b.brightness = 30;
        b.flashSwitch = 1;
        b.flashIndex = 1;

        Activity main = main().get();

        assertEquals("Light L1A21", text(main, 0, R.id.button_name));
        assertEquals("60", text(main, 0, R.id.light_thrumb));
        // A light with flash off shows the normal top view and a circle in the colour its
        // lastColor data maps to. The flashing light shows the flash top view instead.
        assertEquals(View.VISIBLE, slot(main, 0, R.id.viewTop_normal).getVisibility());
        assertEquals(LightColorAdaptor.colorDataToColor(84),
                ((TopCircleView) slot(main, 0, R.id.topCircleView_main_color)).getCircleColor());
        assertEquals(View.VISIBLE, slot(main, 1, R.id.viewTop_flash).getVisibility());
        assertEquals("30", text(main, 1, R.id.light_thrumb));
        assertTrue(btIconOn(main, 0) && btIconOn(main, 1));
        // The flash icon is dimmed to alpha 48 with flash off and is fully opaque, 255, with flash
        // on.
        assertEquals(48, ((ImageView) slot(main, 0, R.id.imageView_icon_flash)).getImageAlpha());
        assertEquals(255, ((ImageView) slot(main, 1, R.id.imageView_icon_flash)).getImageAlpha());
        // With two saved lights, slot 2 is shown as the place to add one and slot 3 stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(SLOTS[2]).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(SLOTS[3]).getVisibility());

        // On connect each light gets its stored setting. Red is on and steady at 60 with colour
        // 84; white flashes at 30 with style 1, taken from flashIndex.
        assertTrue(red.on && !red.flash);
        assertEquals(60, red.brightness);
        assertEquals(84, red.colour);
        assertTrue(white.on && white.flash);
        assertEquals(30, white.brightness);
        assertEquals(1, white.flashStyle);
        // The white light ends at kelvin 192, although its saved kelvin was left at the default 0.
        assertEquals(192, white.kelvin);
        assertEquals(0, red.rejected + white.rejected);
    }

    @Test
    public void addALightFindsItMakesItBlinkAndDoneSavesIt() {
        OldLight light = light(1, COLOUR);
        // The light is out of range at first, so the first search must fail.
        light.inRange = false;
        Activity main = main().get();

        // While nothing is saved, slot 0's top-left button is the add button, and it shows the
        // finding view.
        slot(main, 0, R.id.button_top_left).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        // The search lasts 10 s. The no-device view then stays for 2 s before hiding.
        idle(10_000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_no_device_found).getVisibility());
        idle(2000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_no_device_found).getVisibility());
        slot(main, 0, R.id.button_top_left).performClick();
        idle(6000);
        // This tap comes 6 s into a new search. The finding view is still up 12 s after the
        // previous tap, past the 10 s seen above, which shows this tap keeps the search going.
        slot(main, 0, R.id.button_top_left).performClick();
        idle(6000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        idle(4000);

        // Only now is the light in range. The top-right button of the add slot also starts a
        // search, which connects within 1 s and hides the finding view.
        light.inRange = true;
        slot(main, 0, R.id.button_top_Right).performClick();
        idle(1000);
        assertTrue(light.isConnected());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_finding).getVisibility());
        idle(5000);
        // Five seconds after connecting, the new light must have blinked at least 13 times.
        assertTrue(light.blinks >= 13);
        assertEquals(0, light.rejected);

        // The config screen opens by itself for the unsaved light. The light is named after its
        // slot, so slot 0 gives Light Source 1.
        Activity config = next(main);
        assertTrue(config instanceof LightConfigActivity);
        EditText name = config.findViewById(R.id.editText_light_name);
        assertEquals("Light Source 1", name.getText().toString());
        name.setText("Patio");
        // The white button carries tag 2, so Done stores type 2.
        config.findViewById(R.id.button_light_type_white).performClick();
        tap(config, "Done");
        assertTrue(config.isFinishing());

        // Done inserts exactly one row, because the light's editing index equals count().
        assertEquals(1, storedCount());
        assertEquals("Patio", stored()[0].name);
        assertEquals(2, stored()[0].type);

        // After restart() a new main screen must show the stored name and a connected icon, so
        // both the row and the reconnect survive the restart.
        restart();
        Activity again = main().get();
        assertEquals("Patio", text(again, 0, R.id.button_name));
        assertTrue(btIconOn(again, 0));
    }

    @Test
    public void configRenamesAndChangesTheTypeOrCancels() {
        save(light(1, COLOUR));
        ActivityController<LightMainActivity> mainScreen = main();
        Activity main = mainScreen.get();
        // The name button of the saved light opens its edit screen.
        slot(main, 0, R.id.button_name).performClick();
        // Main is paused here so that resume() at the end runs a real pause-resume cycle. That is
        // where the slot is expected to redraw from the changed row.
        mainScreen.pause();
        Activity edit = next(main);

        // Rows 0 and 1 of the edit list both open the config screen for this light, since Done
        // after row 1 writes stored row 0.
        tapRow(edit, R.id.listView_edit_my_light, 0);
        Activity config = next(edit);
        ((EditText) config.findViewById(R.id.editText_light_name)).setText("Nope");
        config.findViewById(R.id.button_light_type_white).performClick();
        // Cancel on a saved light stores nothing, so the row keeps the name and type it was saved
        // with.
        tap(config, "Cancel");
        assertEquals("Light L1A21", stored()[0].name);
        assertEquals(1, stored()[0].type);

        tapRow(edit, R.id.listView_edit_my_light, 1);
        config = next(edit);
        ((EditText) config.findViewById(R.id.editText_light_name)).setText("Kitchen");
        config.findViewById(R.id.button_light_type_white).performClick();
        tap(config, "Done");
        assertEquals("Kitchen", stored()[0].name);
        assertEquals(2, stored()[0].type);

        // Done on the edit screen closes it, and only after resume does the main slot show
        // Kitchen.
        tap(edit, "Done");
        mainScreen.resume();
        assertEquals("Kitchen", text(main, 0, R.id.button_name));
        // The light is now white, so the slot's circle is drawn in plain white instead of a colour
        // from lastColor.
        assertEquals(Color.WHITE, ((TopCircleView) slot(main, 0, R.id.topCircleView_main_color)).getCircleColor());
    }

    @Test
    public void theBrightnessSliderStreamsTheLevelTurnsOffAtZeroAndIsStoredOnPause() {
        OldLight light = light(1, COLOUR);
        LightDeviceInfo info = save(light);
        // brightness 50 and lastColor 42 are set before main opens. 42 is the colour that must
        // come back when the light is turned on again from zero.
        info.brightness = 50;
        info.lastColor = 42;
        ActivityController<LightMainActivity> mainScreen = main();
        Activity main = mainScreen.get();
        // sliderY gives the y for a level on this slider, so touches can aim at 80, 40, 0 and 70.
        View slider = slot(main, 0, R.id.customVerticalSeekBar);

        // Down and move both send the level to the light within 300 ms, and the thumb label
        // follows.
        touch(slider, MotionEvent.ACTION_DOWN, 10, sliderY(slider, 80));
        idle(300);
        assertEquals(80, light.brightness);
        touch(slider, MotionEvent.ACTION_MOVE, 10, sliderY(slider, 40));
        idle(300);
        assertEquals(40, light.brightness);
        assertEquals("40", text(main, 0, R.id.light_thrumb));
        // Releasing at 0 turns the light off instead of leaving it on at brightness 0.
        touch(slider, MotionEvent.ACTION_UP, 10, sliderY(slider, 0));
        idle(300);
        assertFalse(light.on);
        assertEquals(0, light.brightness);
        // The log is cleared, and 600 ms of silence then shows that nothing keeps being sent once
        // the slider rests at zero.
        light.packets.clear();
        idle(600);
        assertTrue(light.commands().isEmpty());

        // A press and release at 70 turns the light back on with its last colour 42, not just a
        // new level.
        touch(slider, MotionEvent.ACTION_DOWN, 10, sliderY(slider, 70));
        touch(slider, MotionEvent.ACTION_UP, 10, sliderY(slider, 70));
        idle(300);
        assertTrue(light.on);
        assertEquals(70, light.brightness);
        assertEquals(42, light.colour);
        // The level is written to the stored row when main pauses, and the stored value is 70, the
        // last one set.
        mainScreen.pause();
        assertEquals(70, stored()[0].brightness);
        assertEquals(0, light.rejected);
    }

    @Test
    public void theTopButtonsOfALightWithFxOnSetTheFlashSpeed() {
        OldLight light = light(1, COLOUR);
        // With flashSwitch 1 set before main opens, the slot's top buttons set the flash speed:
        // left to 2 and right to 1. They do this instead of opening the colour screen as in the
        // colour test, and the flash stays on.
        save(light).flashSwitch = 1;
        Activity main = main().get();

        slot(main, 0, R.id.button_top_left).performClick();
        idle(300);
        assertEquals(2, light.flashSpeed);
        slot(main, 0, R.id.button_top_Right).performClick();
        idle(300);
        assertEquals(1, light.flashSpeed);
        assertTrue(light.flash);
    }

    @Test
    public void theColourWheelStreamsTheColourPresetsStoreAndPickItAndDoneStoresIt() {
        OldLight light = light(1, COLOUR);
        save(light);
        ActivityController<LightMainActivity> mainScreen = main();
        Activity main = mainScreen.get();
        // With flash off, top-left opens the colour screen. Preset 1 starts as dark grey
        // 0xFF303030.
        slot(main, 0, R.id.button_top_left).performClick();
        Activity colour = next(main);
        SquareButton swatch = colour.findViewById(R.id.button_selected_button);
        SquareButton preset0 = colour.findViewById(R.id.button_preset_0);
        assertEquals(0xFF303030, ((SquareButton) colour.findViewById(R.id.button_preset_1)).getColor());

        // The light data expected for 121 and 241 degrees, 85 and 170, match the angle scaled from
        // 360 to 255 and rounded down: 121 × 255 / 360 is 85.7.
        turnWheel(colour, 121, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        idle(300);
        assertEquals(85, light.colour);
        assertEquals(LightColorAdaptor.colorDataToColor(85), swatch.getColor());
        turnWheel(colour, 121, MotionEvent.ACTION_UP);
        // Tapping the selected swatch copies its colour into preset 0's background.
        swatch.performClick();
        assertEquals(LightColorAdaptor.colorDataToColor(85),
                ((GradientDrawable) preset0.getBackground()).getColor().getDefaultColor());

        // Turning to 241 sends 170. Tapping preset 0 then sends its stored 85 back.
        turnWheel(colour, 241, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        idle(300);
        assertEquals(170, light.colour);
        preset0.performClick();
        idle(300);
        assertEquals(85, light.colour);
        assertEquals(0xFF303030, ((GradientDrawable) colour.findViewById(R.id.button_preset_1).getBackground())
                .getColor().getDefaultColor());
        // Done stores the last colour, the chosen preset index 0 and the preset row.
        tap(colour, "Done");
        assertEquals(85, stored()[0].lastColor);
        assertEquals(0, stored()[0].selectedPreset);
        assertEquals(85, storedPresets()[0]);

        // Top-right opens the colour screen too. Cancel leaves the stored 85, although the light
        // was sent 170.
        slot(main, 0, R.id.button_top_Right).performClick();
        colour = next(main);
        turnWheel(colour, 241, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        idle(300);
        assertEquals(170, light.colour);
        tap(colour, "Cancel");
        assertTrue(colour.isFinishing());
        assertEquals(85, stored()[0].lastColor);
        assertEquals(0, light.rejected);
    }

    /** Touches the colour wheel at the angle, in degrees clockwise from the right of its centre. */
    private static void turnWheel(Activity colour, double degrees, int... actions) {
        View wheel = colour.findViewById(R.id.iv_colorpicker);
        // A third of the width puts the touch between the centre and the edge. For a 300 px wide
        // view the touch is 100 px from the centre.
        float radius = wheel.getWidth() / 3f;
        for (int action : actions) {
            // Screen y grows downward, so the sine adds to y and positive degrees turn clockwise,
            // the direction Utils.getAngle measures in.
            touch(wheel, action, wheel.getWidth() / 2f + radius * (float) Math.cos(Math.toRadians(degrees)),
                    wheel.getHeight() / 2f + radius * (float) Math.sin(Math.toRadians(degrees)));
        }
    }

    @Test
    public void fxSwitchesOnPicksAnEffectAndDoneStoresItOrCancelSendsTheStoredStateBack() {
        OldLight light = light(1, COLOUR);
        save(light).lastColor = 42;
        Activity main = main().get();
        // The name button opens the edit screen, where row 4 opens the effects screen.
        slot(main, 0, R.id.button_name).performClick();
        Activity edit = next(main);
        tapRow(edit, R.id.listView_edit_my_light, 4);
        Activity fx = next(edit);

        // Switching on makes the light flash with style 0 and shows Enable.
        fx.findViewById(R.id.imageButton_flash_switch).performClick();
        idle(400);
        assertTrue(light.flash);
        assertEquals(0, light.flashStyle);
        assertEquals("Enable", text(fx.findViewById(R.id.textView_flash_switch_status)));
        // Row 2 of the effect list sends style 3, and Done stores index 3 with the switch on.
        tapRow(fx, R.id.listView_flash, 2);
        idle(300);
        assertEquals(3, light.flashStyle);
        tap(fx, "Done");
        assertEquals(1, stored()[0].flashSwitch);
        assertEquals(3, stored()[0].flashIndex);

        tapRow(edit, R.id.listView_edit_my_light, 4);
        fx = next(edit);
        // Switching off in a new visit returns the light to steady light in its last colour 42.
        fx.findViewById(R.id.imageButton_flash_switch).performClick();
        idle(600);
        assertTrue(light.on && !light.flash);
        assertEquals(42, light.colour);
        // Cancel sends the stored state again: flashing with style 3. The stored switch stays 1.
        tap(fx, "Cancel");
        idle(400);
        assertTrue(light.flash);
        assertEquals(3, light.flashStyle);
        assertEquals(1, stored()[0].flashSwitch);
    }

    @Test
    public void theTimerOfAWhiteLightIsSentAndStoredOrRefusedWithTheAlert() {
        TimeZone zone = TimeZone.getDefault();
        // the local clock reads 12:00 now, so that the test does not depend on the hour it runs
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000 - System.currentTimeMillis() % 86_400_000), "noon"));
        // The zone set above uses an offset of 43_200_000 minus the milliseconds into the UTC day.
        // At 09:00 UTC, 32_400_000 ms in, the offset is +3 h, so local time reads 12:00.
        try {
            OldLight light = light(1, WHITE);
            save(light);
            Activity main = main().get();
            // Within 2 s of main opening, the light's clock must read hour 12, so the time of day
            // reaches the light on connect.
            idle(2000);
            assertEquals(12, light.hour);
            slot(main, 0, R.id.button_name).performClick();
            Activity edit = next(main);
            ListView rows = edit.findViewById(R.id.listView_edit_my_light);
            // The edit list of a white light has 8 rows, and row 5 opens the timer screen.
            assertEquals(8, rows.getAdapter().getCount());
            tapRow(edit, R.id.listView_edit_my_light, 5);
            Activity timer = next(edit);

            // The timer is switched on, then set to on at 13:05 and off at 22:30, both after the
            // 12:00 clock, so Done sends and stores it.
            timer.findViewById(R.id.imageButton_time_switch).performClick();
            pick(timer, R.id.numberPicker_on_hour, 13);
            pick(timer, R.id.numberPicker_on_min, 5);
            pick(timer, R.id.numberPicker_off_hour, 22);
            pick(timer, R.id.numberPicker_off_min, 30);
            tap(timer, "Done");
            idle(300);
            assertTrue(timer.isFinishing());
            assertTrue(light.timerOn);
            assertEquals(List.of(13, 5, 22, 30), List.of(light.onHour, light.onMin, light.offHour, light.offMin));
            assertEquals(1, stored()[0].timerSwitch);
            assertEquals(22, stored()[0].offHour);

            tapRow(edit, R.id.listView_edit_my_light, 5);
            timer = next(edit);
            // An on hour of 11 is before the 12:00 clock, so Done shows the alert, keeps the
            // screen open and leaves the stored 13.
            pick(timer, R.id.numberPicker_on_hour, 11);
            tap(timer, "Done");
            assertEquals("Timer must before 23:59 and after current time", message(dialog()));
            assertFalse(timer.isFinishing());
            assertEquals(13, stored()[0].onHour);
            // With the switch turned off, Done passes although the on hour is still 11, so the
            // check applies only while the timer is on. The light's timer goes off and 0 is
            // stored.
            timer.findViewById(R.id.imageButton_time_switch).performClick();
            tap(timer, "Done");
            idle(300);
            assertTrue(timer.isFinishing());
            assertFalse(light.timerOn);
            assertEquals(0, stored()[0].timerSwitch);
        } finally {
            // Restores the zone taken at the start, so later tests run on the real local clock.
            TimeZone.setDefault(zone);
        }
    }

    /** Turns the picker to the value, as a finger does. */
    private static void pick(Activity timer, int id, int value) {
        // setValueInternal with true notifies the picker's change listener, as a finger turn does.
        // The public setValue changes the value without notifying.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, timer.findViewById(id), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    @Test
    public void theMusicScreenTogglesPlayAndOpensTheSongList() {
        // No light is saved, and the Music button still opens the music screen.
        Activity main = main().get();
        tap(main, "Music");
        Activity music = next(main);
        assertTrue(music instanceof LightMusicActivity);
        View play = find(music, "Play");
        // Play toggles its selected state on each click.
        play.performClick();
        assertTrue(play.isSelected());
        play.performClick();
        assertFalse(play.isSelected());

        // Play List opens the song list of the other module.
        tap(music, "Play List");
        assertTrue(next(music) instanceof VibranceMusicListActivity);
    }

    @Test
    public void helpOnEachScreenShowsItsPage() {
        // White is saved first, into slot 0, and colour into slot 1. Slot 1's top-left button
        // opens the colour screen.
        save(light(1, WHITE));
        save(light(2, COLOUR));
        Activity main = main().get();
        // Each screen's Help opens the help screen on its own page: main, edit, effects on row 4,
        // timer on row 5, and colour.
        assertEquals("My_Lights_Help_v2", help(main));
        slot(main, 0, R.id.button_name).performClick();
        Activity edit = next(main);
        assertEquals("Edit_My_Lights_Help_v2", help(edit));
        tapRow(edit, R.id.listView_edit_my_light, 4);
        assertEquals("Select_Fx_Help_v2", help(next(edit)));
        tapRow(edit, R.id.listView_edit_my_light, 5);
        assertEquals("Select_Timer_Help_v1", help(next(edit)));
        slot(main, 1, R.id.button_top_left).performClick();
        assertEquals("Colour_Selector_Help_v1", help(next(main)));
    }

    /**
     * Opens Help, reads the URL the help web view loaded, goes Back and checks that the help
     * screen finished. The asset folder prefix and the .html ending are cut off, so the page file
     * My_Lights_Help_v2.html comes back as My_Lights_Help_v2.
     */
    private static String help(Activity screen) {
        tap(screen, "Help");
        Activity help = next(screen);
        String url = loadedUrl(help, R.id.webView_light_help);
        tap(help, "Back");
        assertTrue(help.isFinishing());
        return url.replace("file:///android_asset/html/", "").replace(".html", "");
    }

    @Test
    public void homeDisconnectsEveryLightAndReturnsToTheMenu() {
        OldLight one = light(1, COLOUR);
        OldLight two = light(2, WHITE);
        save(one);
        save(two);
        Activity main = main().get();
        assertTrue(one.isConnected() && two.isConnected());

        // Home finishes main and drops every connection, and both slots' icons show as not
        // connected.
        tap(main, "Home");
        idle(300);
        assertTrue(main.isFinishing());
        assertFalse(one.isConnected() || two.isConnected());
        assertFalse(btIconOn(main, 0) || btIconOn(main, 1));
    }
}
