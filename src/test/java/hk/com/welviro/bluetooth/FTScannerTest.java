/*
 * Checks that FTScanner finds a light again after Bluetooth is turned off and back on, without
 * being started a second time. The light advertises once a second and is found at first. While
 * Bluetooth is off nothing is found, and the light is found again once Bluetooth returns.
 */
package hk.com.welviro.bluetooth;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Air;
import standin.Host;
import standin.VibranceLight;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FTScannerTest {

    @Test
    public void scanningResumesWhenBluetoothComesBack() {
        Air.add(new VibranceLight("A4:C1:38:00:00:31", VibranceLight.COLOUR));
        // Copy-on-write, so the listener can add while the wait condition reads the list.
        List<String> found = new CopyOnWriteArrayList<>();
        FTScanner scanner = new FTScanner(RuntimeEnvironment.getApplication(), VibranceLight.SERVICE.toString());
        scanner.setScanningListener(new FTScanner.OnScanningListener() {
            public void onScanFinished() {
            }

            public void onScaningPercent(int percent) {
            }

            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                found.add(device.getAddress());
            }
        });
        assertTrue(scanner.start());
        assertTrue(Host.runUntil(() -> found.contains("A4:C1:38:00:00:31"), 5000));

        Host.bluetooth(false);
        found.clear();
        // 1.5 s covers at least one advertising round, and the radio skips its rounds while the
        // adapter is off.
        Host.runFor(1500);
        assertTrue(found.isEmpty());
        Host.bluetooth(true);
        assertTrue(Host.runUntil(() -> found.contains("A4:C1:38:00:00:31"), 5000));
    }
}
