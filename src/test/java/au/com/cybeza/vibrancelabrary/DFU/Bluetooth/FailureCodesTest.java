/*
 * Starts seven firmware updates at once, each at an address set up to fail at a different step,
 * and records what each one reports. update() drives VibranceDFUController and run() drives
 * DFURunner. Both append every callback to a per-address list in reports, which uses thread-safe
 * collections because the cases run side by side. The test then waits up to 60 s for all expected
 * reports and compares each list, in order, with its failure codes and, for DFURunner, the
 * recovered marker.
 */
package au.com.cybeza.vibrancelabrary.DFU.Bluetooth;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import au.com.cybeza.vibrancelabrary.DFU.Dfu;
import au.com.cybeza.vibrancelabrary.R;
import hk.com.briridor.stdfulibrary.Support.DFU.DFURunner;
import standin.Air;
import standin.Host;
import standin.VibranceLight;

import static org.junit.Assert.*;

/**
 * Each step of an update fails with its own code, then the recovery runs. The cases run side by
 * side, as they wait out the steps' real 10-20 s timers.
 */
@RunWith(RobolectricTestRunner.class)
public class FailureCodesTest {
    /**
     * The addresses step by two, so each light's bootloader, which takes the light's address plus
     * one, never lands on another case's address. ABSENT and RUNNER_ABSENT are never added to Air,
     * so nothing answers at them.
     */
    static final String ABSENT = "A4:C1:38:00:00:11";
    static final String IGNORES_F5 = "A4:C1:38:00:00:13";
    static final String ABORTED = "A4:C1:38:00:00:15";
    static final String SWITCHED_OFF = "A4:C1:38:00:00:17";
    static final String RUNNER_ABSENT = "A4:C1:38:00:00:19";
    static final String RUNNER_NO_DFU_SERVICE = "A4:C1:38:00:00:1B";
    static final String RUNNER_RETRIED = "A4:C1:38:00:00:1D";

    final Context context = RuntimeEnvironment.getApplication();
    /** What each light's update reported: failure codes, and for DFURunner "recovered". */
    final Map<String, List<Object>> reports = new ConcurrentHashMap<>();
    /**
     * Holds progress for ABORTED only; the test waits for 91 in it to know the recovery has begun
     * before aborting.
     */
    final List<Integer> abortedProgress = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        Dfu.restart();
    }

    List<Object> reports(String address) {
        // computeIfAbsent creates the list on first use, which also adds the key. That is why the
        // final wait tests ABSENT, IGNORES_F5 and SWITCHED_OFF through reports.keySet(), which
        // only a callback fills, before reading their sizes.
        return reports.computeIfAbsent(address, a -> Collections.synchronizedList(new ArrayList<>()));
    }

    VibranceDFUController update(String address) {
        // Each controller gets its own listener that closes over its address, so the seven cases'
        // reports never mix.
        VibranceDFUController controller = new VibranceDFUController(context, address, R.raw.dfu_0271_v9_rgb);
        controller.setDFUListener(new VibranceDFUController.OnDFUListener() {
            public void onDFUFailed(int errorCode) {
                reports(address).add(errorCode);
            }

            public void onDFUFinished() {
                reports(address).add("updated");
            }

            public void onDFUProgress(int percent) {
                if (address.equals(ABORTED)) {
                    abortedProgress.add(percent);
                }
            }
        });
        controller.start();
        return controller;
    }

    void run(String address) {
        DFURunner runner = new DFURunner(context, VibranceLight.SERVICE.toString(), address);
        runner.setDFURunnerListener(new DFURunner.OnDFURunnerListener() {
            public void onProgressChanged(int progressPercentage) {
                // aborted once its recovery runs, then started again
                if (address.equals(RUNNER_RETRIED) && progressPercentage > 85 && reports(address).size() == 1) {
                    reports(address).add("aborted");
                    runner.abort();
                    runner.start();
                }
            }

            public void onDFUCompleted() {
                reports(address).add("updated");
            }

            public void onDFUFailed(int errorCode) {
                reports(address).add(errorCode);
            }

            public void onDFURecoveryFinished() {
                reports(address).add("recovered");
            }
        });
        runner.start();
    }

    /**
     * The light never acts on the request to enter its bootloader, because enterBootloader is left
     * empty. It starts at firmware 5, below the 9 that the other updated lights reach.
     */
    static VibranceLight ignoringF5(String address) {
        VibranceLight light = new VibranceLight(address, VibranceLight.COLOUR) {
            @Override
            protected void enterBootloader() {
            }
        };
        light.firmwareVersion = 5;
        Air.add(light);
        return light;
    }

    @Test
    public void eachStepFailsWithItsCode() {
        VibranceLight ignoresF5 = ignoringF5(IGNORES_F5);
        ignoringF5(ABORTED);
        VibranceLight switchedOff = Dfu.light(SWITCHED_OFF, VibranceLight.COLOUR, 5);
        // Exposes only the first of the light's services, so DFURunner finds a light but not the
        // service it needs.
        Air.add(new VibranceLight(RUNNER_NO_DFU_SERVICE, VibranceLight.COLOUR) {
            @Override
            protected List<BluetoothGattService> createServices() {
                return super.createServices().subList(0, 1);
            }
        });
        update(ABSENT);
        update(IGNORES_F5);
        VibranceDFUController aborted = update(ABORTED);
        update(SWITCHED_OFF);
        run(RUNNER_ABSENT);
        run(RUNNER_NO_DFU_SERVICE);
        run(RUNNER_RETRIED);

        // switched off as it comes back updated, before the app sees its version
        assertTrue(Host.runUntil(() -> switchedOff.firmwareVersion == 9 && switchedOff.inRange, 60000));
        switchedOff.goOutOfRange();
        // aborted (as the screen does when Bluetooth goes off) while its recovery runs: its scan
        // has moved the ring to 91, so the recovery has begun
        assertTrue(Host.runUntil(() -> abortedProgress.contains(91), 60000));
        // An abort gives no callback at all, so ABORTED's report list must stay empty.
        aborted.abort();
        // The wait ends when every case has reported all that the asserts below expect: one entry
        // for each controller, two for each runner and four for the retried one.
        assertTrue(Host.runUntil(() -> reports.keySet().containsAll(List.of(ABSENT, IGNORES_F5, SWITCHED_OFF))
                && reports(RUNNER_ABSENT).size() == 2 && reports(RUNNER_NO_DFU_SERVICE).size() == 2
                && reports(RUNNER_RETRIED).size() == 4, 60000));

        assertEquals(Collections.singletonList(7001), reports(ABSENT)); // the reset's code is kept
        assertEquals(Collections.singletonList(2005), reports(IGNORES_F5));
        // The light that ignored the request is left disconnected after its failure.
        assertFalse(ignoresF5.isConnected());
        assertEquals(Collections.singletonList(7002), reports(SWITCHED_OFF));
        assertEquals(List.of(2001, "recovered"), reports(RUNNER_ABSENT));
        assertEquals(List.of(2002, "recovered"), reports(RUNNER_NO_DFU_SERVICE));
        // One failure, the abort, then a second failure whose recovery completes.
        assertEquals(List.of(2001, "aborted", 2001, "recovered"), reports(RUNNER_RETRIED));
        assertEquals(Collections.emptyList(), reports(ABORTED));
    }
}
