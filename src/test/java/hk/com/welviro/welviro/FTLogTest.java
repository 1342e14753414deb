/*
 * Writes two entries to a fresh log and checks that it begins with today's date in yyyy-MM-dd on a
 * line of its own. Each entry then follows in order, so the second write appends rather than
 * replacing the first.
 */
package hk.com.welviro.welviro;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FTLogTest {

    @Test
    public void aNewLogStartsWithTheDayAndKeepsItsFirstEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new FTLog().getLogFile(context);
        // Deleting the file first makes the first p call start a new log.
        file.delete();

        new FTLog().p(context, "first");
        new FTLog().p(context, "second");

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), lines.get(0));
        assertTrue(lines.get(1).endsWith(" first"));
        assertTrue(lines.get(2).endsWith(" second"));
    }
}
