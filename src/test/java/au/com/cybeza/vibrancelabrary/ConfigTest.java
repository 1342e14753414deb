/*
 * Drives the configuration screen of the light stored as Patio through Robolectric, reaching it as
 * a user would: the first panel on the main screen, then the first row of Edit my light. setUp
 * clears app state and stores the light before each test. config() returns the opened screen after
 * checking that it is the right screen and that the name is filled in. The tests cover renaming
 * with Done, Cancel, and three ways a delete can end: a connected light is reset and forgotten, an
 * out-of-range light is forgotten after a warning, and a light lost mid-delete times out into that
 * same warning.
 */
package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.VibranceLight;

import static au.com.cybeza.vibrancelabrary.Run.*;
import static org.junit.Assert.*;

/** The device configuration screen of a stored light, opened from Edit my light. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Compared character for character with the dialog message, so it must match the screen's text
     * exactly, spacing included.
     */
    private static final String OUT_OF_RANGE = "Device out of Bluetooth range.If you delete it then reconnecting"
            + " will require a hardware reset. Are you sure?";

    private VibranceLight light;
    private ActivityController<VibranceMainActivity> main;

    @Before
    public void setUp() {
        // Runs first so nothing stored or started by an earlier test is seen here.
        restart();
        // The light is stored at index 0, which config(), storedName(0) and panel(..., 0, ...) all
        // address.
        light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
    }

    @Test
    public void renameThenDoneStoresTheName() {
        Activity config = config();
        assertTrue(config.findViewById(R.id.button_config_cancel).isEnabled());
        assertEquals("Colour (4 pin)", text(config.findViewById(R.id.textView_type)));
        assertTrue(helpPage(config).endsWith("Device_Configuration_Help_v3.html"));
        ((EditText) config.findViewById(R.id.editText_name)).setText("Deck");
        tap(config, "Done");

        // Done both saves and closes: the name is read back from the store, and resuming main
        // shows it on the panel, so the main screen rereads the name when it comes back.
        assertTrue(config.isFinishing());
        assertEquals("Deck", storedName(0));
        main.resume();
        assertEquals("Deck", text(panel(main.get(), 0, R.id.button_name)));
    }

    @Test
    public void cancelKeepsTheName() {
        Activity config = config();
        ((EditText) config.findViewById(R.id.editText_name)).setText("Deck");
        tap(config, "Cancel");
        assertTrue(config.isFinishing());
        // Cancel closes without saving, so the stored name is still the one from setUp.
        assertEquals("Patio", storedName(0));
    }

    @Test
    public void deleteAConnectedLightResetsItThenForgetsIt() {
        Activity config = config();
        // A non-zero passcode before the delete and zero after it shows the delete reached the
        // light and reset it, rather than only dropping the stored row.
        assertNotEquals(0, light.passcode);
        tap(config, "Delete");
        assertEquals("Confirm to delete?", message(dialog()));
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);

        assertEquals(0, light.passcode);
        assertFalse(light.on);
        assertFalse(light.isConnected());
        assertTrue(config.isFinishing());
        // Both the row in VIBRANCE_INFO_DB and the table named A4C138000001 must be gone; with the
        // light forgotten, panel 0 falls back to Add Light Source.
        assertEquals(0, stored("select count(*) from VIBRANCE_INFO_DB"));
        assertEquals(0, stored("select count(*) from sqlite_master where name = 'A4C138000001'"));
        main.resume();
        assertEquals("Add Light Source", text(panel(main.get(), 0, R.id.button_name)));
    }

    @Test
    public void deleteAnOutOfRangeLightAsksThenForgetsItHere() {
        // Set before the screen opens, so Delete shows the OUT_OF_RANGE warning instead of the
        // plain confirmation.
        light.inRange = false;
        Activity config = config();
        tap(config, "Delete");
        assertEquals(OUT_OF_RANGE, message(dialog()));
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertTrue(config.isFinishing());
        assertEquals(0, stored("select count(*) from VIBRANCE_INFO_DB"));
    }

    @Test
    public void aLightLostDuringTheDeleteTimesOutAfter5sIntoTheOutOfRangeDialog() {
        Activity config = config();
        tap(config, "Delete");
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        // The light leaves range right after the confirm, so the reset cannot finish: after 4000
        // ms no dialog is up yet, and the warning must appear within the next 10000 ms.
        light.goOutOfRange();
        Host.runFor(4000);
        assertNull(dialog());
        assertTrue(Host.runUntil(() -> dialog() != null, 10000));

        assertEquals(OUT_OF_RANGE, message(dialog()));
        // Until the warning is confirmed, the screen stays open and the row remains (count 1);
        // only the positive button removes it.
        assertFalse(config.isFinishing());
        assertEquals(1, stored("select count(*) from VIBRANCE_INFO_DB"));
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(config.isFinishing());
        assertEquals(0, stored("select count(*) from VIBRANCE_INFO_DB"));
    }

    @Test
    public void aDeleteThatTimedOutIsNotCompletedByTheWritesOfTheNextLink() {
        Activity config = config();
        tap(config, "Delete");
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        light.goOutOfRange();
        assertTrue(Host.runUntil(() -> dialog() != null, 10000));
        // Declining the timed-out delete and letting the light reconnect must leave everything as
        // it was: after the link is back and 2000 ms pass, the screen is still open, the row is
        // kept and the light stays connected.
        button(dialog(), DialogInterface.BUTTON_NEGATIVE).performClick();
        light.inRange = true;
        assertTrue(Host.runUntil(() -> light.isConnected(), 10000));
        idle(2000);

        assertFalse(config.isFinishing());
        assertEquals(1, stored("select count(*) from VIBRANCE_INFO_DB"));
        assertTrue(light.isConnected());
    }

    /** My Lights, then the light's name, then Name in Edit my light. */
    private Activity config() {
        // Kept in the field so tests can resume main after the config screen closes.
        main = main();
        panel(main.get(), 0, R.id.button_name).performClick();
        // Pauses main as leaving it would, so the later main.resume() calls in tests are a real
        // return to it.
        main.pause();
        Activity edit = next(main.get());
        tapRow(edit, R.id.listView_edit_my_light, 0);
        // Each next() starts the screen the previous one asked for; the instanceof and name checks
        // fail early if the path lands anywhere else.
        Activity config = next(edit);
        assertTrue(config instanceof VibranceConfigActivity);
        assertEquals("Patio", text(config.findViewById(R.id.editText_name)));
        return config;
    }
}
