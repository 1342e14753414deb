package standin;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's system around the app under Robolectric, not a real one. It lets real
 * time pass with the main looper's clock in step (the app's FTTimer and the DFU service's worker
 * run on real threads); it starts the services the app asked for, which Robolectric only records,
 * each one with Robolectric's service controller, destroyed once it has stopped itself; and it
 * turns Bluetooth on and off as the user does.
 */
public final class Host {
    private static final long STEP_MS = 10;
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private static Application application;

    private Host() {
    }

    /**
     * Turns Bluetooth on or off as the user does: the phone's Bluetooth stack ends every running
     * scan and every link when it goes off, and the state change is broadcast.
     */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!on) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                scanner.stopScan(scan.scanCallback());
            }
        }
        shadowOf(adapter).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        if (!on) {
            Air.bluetoothOff();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass. */
    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /** Lets time pass until the condition holds, at most maxMs; tells whether it held. */
    public static boolean runUntil(BooleanSupplier condition, long maxMs) {
        long start = System.currentTimeMillis();
        long looperTime = 0; // how far the main looper's clock has been moved
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() - start >= maxMs) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // the clock follows the real time that passed, however long the last step took
            long elapsed = System.currentTimeMillis() - start;
            ShadowLooper.idleMainLooper(elapsed - looperTime, TimeUnit.MILLISECONDS);
            looperTime = elapsed;
        }
    }

    private static void step() {
        if (application != RuntimeEnvironment.getApplication()) {
            // each test has an application of its own; the services of an earlier one are gone
            application = RuntimeEnvironment.getApplication();
            running.clear();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(running)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                running.remove(service);
                service.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            running.add(service);
            service.startCommand(0, running.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
