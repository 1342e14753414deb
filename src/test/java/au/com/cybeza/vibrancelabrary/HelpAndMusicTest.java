/*
 * Drives the Help screen and the Music screens under Robolectric. It checks the intents they start
 * and the state of the audio service, not any real browser, mail app or sound. Each test starts
 * from restart(), so singletons such as the database and the shared audio player begin empty. The
 * music tests wire MediaPlayerService by hand. A created service's binder is registered with the
 * shadow application so that bindService reaches it. The captured start intent is then handed to
 * onStartCommand, and the player is read from the service's private field.
 */
package au.com.cybeza.vibrancelabrary;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import au.com.cybeza.vibrancelabrary.Music.MediaPlayerService;
import au.com.cybeza.vibrancelabrary.Music.VibranceAudioPlayer;
import au.com.cybeza.vibrancelabrary.Music.VibranceMusicActivity;
import au.com.cybeza.vibrancelabrary.Music.VibranceMusicListActivity;
import standin.MediaLibrary;
import standin.VibranceLight;

import static au.com.cybeza.vibrancelabrary.Run.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Help (its page, the manual, the e-mail bug report) and Music from My Lights. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndMusicTest {
    /**
     * The tests reach the shadow application through this field to set binding and unbind
     * behaviour and to read started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this, a database handle, audio player or help data left by an earlier test in
        // the same run would shape this one.
        restart();
    }

    @Test
    public void helpShowsMyLightsPageOpensTheManualAndMailsTheLog() {
        // Help is opened from My Lights, so the asserted page is the one that screen chooses.
        Activity help = help(main().get());
        assertEquals("file:///android_asset/html/My_Lights_Help_v5b.html", loadedUrl(help, R.id.webView_help));
        tap(help, "Manual");
        // getNextStartedActivity removes the intent it returns, so each tap is checked against the
        // intent only it produced.
        Intent manual = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(Uri.parse("https://www.lighting.example/Manuals/Lighting-2018-ANDROID.pdf"), manual.getData());

        tap(help, "Email");
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent arrives wrapped in a chooser, and the SEND intent itself is the
        // chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@lighting.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://au.com.cybeza.igardener.fileprovider/log/igardener.txt", log.toString());
        // Without the read grant flag, the receiving mail app could not open the content URI
        // attached as the log.
        assertNotEquals(0, mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Even in a fresh test the log file must already hold something, so the attachment is
        // never empty.
        assertTrue(new hk.com.welviro.welviro.FTLog().getLogFile(help).length() > 0);
    }

    @Test
    public void musicPlaysThePickedSongThroughItsServiceAndLeavingStopsIt() {
        // Songs go in as Blue, Amber, Coral, yet row 0 is expected to be Amber, so the list must
        // be sorted by title: Amber, Blue, Coral. Row 2 is then Coral, which the player must end
        // up playing.
        MediaLibrary library = MediaLibrary.install("Blue", "Amber", "Coral");
        VibranceLight light = store(light(1, VibranceLight.COLOUR), "Patio", 0);
        VibranceMainActivity main = main().get();
        // as on a phone: an unbind does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        // Two visits check that leaving and reopening the music screen works a second time. The
        // service and the started-service queue are renewed on each pass.
        for (int visit = 0; visit < 2; visit++) {
            tap(main, "Music");
            ActivityController<VibranceMusicActivity> music = Robolectric.buildActivity(VibranceMusicActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            tap(music.get(), "Play List");
            // Pausing before reading the next activity follows the order Android uses when the
            // list opens over the music screen.
            music.pause();
            Activity list = next(music.get());
            assertTrue(list instanceof VibranceMusicListActivity);
            // Stopping the music screen must neither finish it nor drop the link that My Lights
            // made to the stored light.
            music.stop();
            assertFalse(music.get().isFinishing());
            assertTrue(light.isConnected());
            ListView songs = list.findViewById(R.id.listView_music_list);
            assertEquals(3, songs.getCount());
            assertEquals("Amber", text(songs.getAdapter().getView(0, null, songs).findViewById(R.id.textView_music_list_item_title)));
            tapRow(songs, 2);
            tap(list, "Done");
            // Restart then resume returns to the music screen, as happens when Done closes the
            // list.
            music.restart().resume();

            // A new service instance is made on each visit, and registering its binder makes the
            // screen's bindService connect to it.
            ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                    service.get().onBind(null));
            tap(music.get(), "Play");
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
            // Robolectric records startService but does not run it, so the captured intent is
            // passed to onStartCommand directly.
            service.get().onStartCommand(started, 0, 1);
            // The player is read by reflection under the field name mediaPlayer, so renaming that
            // field breaks this test.
            MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
            assertTrue(player.isPlaying());
            assertEquals(DataSource.toDataSource(library.path("Coral")), shadowOf(player).getDataSource());

            // Destroying the music screen must make the service stop itself, not just unbind from
            // it.
            music.pause().stop().destroy();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            // Clearing keeps the second visit's getNextStartedService from returning the first
            // visit's intent.
            shadowOf(app).clearStartedServices();
        }
    }

    @Test
    public void musicRecreatedWhilePlayingStaysOpenAndPlaysAgain() {
        // The binder is registered before the screen exists, so the first Play can bind at once.
        MediaLibrary.install("Blue");
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
        ActivityController<VibranceMusicActivity> music = Robolectric.buildActivity(VibranceMusicActivity.class).setup();
        tap(music.get(), "Play");
        Activity old = music.get();
        // Cleared so the check after recreation sees only an intent started by the new instance.
        shadowOf(app).clearStartedServices();
        music.recreate();
        idle(100);
        // Recreation is not leaving the screen, so the old instance must not be finishing.
        assertFalse(old.isFinishing());
        tap(music.get(), "Play");
        assertNotNull(shadowOf(app).getNextStartedService());
        // The static player's context must no longer be the old, recreated activity.
        assertNotSame(old, ReflectionHelpers.getField(VibranceAudioPlayer.vibranceAudioPlayer, "context"));
    }

    @Test
    public void withNoSongsPlayDoesNothingAndTheListIsEmpty() {
        // No MediaLibrary is installed here, so there are no songs. Play must start no service,
        // and the list must have no rows.
        VibranceMainActivity main = main().get();
        tap(main, "Music");
        Activity music = next(main);
        tap(music, "Play");
        assertNull(shadowOf(app).getNextStartedService());
        tap(music, "Play List");
        Activity list = next(music);
        assertEquals(0, ((ListView) list.findViewById(R.id.listView_music_list)).getCount());
    }
}
