/*
 * Runs a full firmware update through DFURunner against a simulated light and collects every
 * listener report in order: progress percentages, completion, failure or recovery. It waits up to
 * a minute for completion. It checks that progress went from 0 through 15 to 100 just before the
 * completed report, and that the update zip was copied into external files. Finally, the light
 * must come back in range with the asset's firmware version.
 */
package hk.com.briridor.stdfulibrary.Support.DFU;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import au.com.cybeza.vibrancelabrary.DFU.Dfu;
import standin.Host;
import standin.VibranceLight;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DFURunnerTest {

    @Test
    public void theRunnerUpdatesTheLightWithTheAssetZip() {
        Dfu.restart();
        Context context = RuntimeEnvironment.getApplication();
        VibranceLight light = Dfu.light("A4:C1:38:00:00:21", VibranceLight.COLOUR, 4);
        // The list is synchronized because the runner may report from another thread while the
        // test reads it.
        List<Object> reports = Collections.synchronizedList(new ArrayList<>());

        DFURunner runner = new DFURunner(context, VibranceLight.SERVICE.toString(), light.address);
        runner.setDFURunnerListener(new DFURunner.OnDFURunnerListener() {
            public void onProgressChanged(int progressPercentage) {
                reports.add(progressPercentage);
            }

            public void onDFUCompleted() {
                reports.add("completed");
            }

            public void onDFUFailed(int errorCode) {
                reports.add("failed " + errorCode);
            }

            public void onDFURecoveryFinished() {
                reports.add("recovered");
            }
        });
        runner.start();

        assertTrue(Host.runUntil(() -> reports.contains("completed"), 60000));
        assertEquals(0, reports.get(0));
        // indexOf gives -1 if 15 never came, and get(-1) then throws, so this also checks that 15
        // was reported.
        assertEquals(15, reports.get(reports.indexOf(15)));
        assertEquals(List.of(100, "completed"), reports.subList(reports.size() - 2, reports.size()));
        assertTrue(new File(context.getExternalFilesDir(null), "dfu_0271_v5_rgb.zip").isFile());
        assertTrue(Host.runUntil(() -> light.inRange, 5000));
        assertEquals(5, light.firmwareVersion); // the asset's version
    }
}
