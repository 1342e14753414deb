package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the radio between the app and the stand-in devices (not a real one), under
 * Robolectric's Bluetooth shadows. Every second of the main looper's clock it delivers the
 * advertisement of each device in range to the app's running scans whose filters match it. It
 * takes the app's connectGatt to a device, offers the device's services in its order, hands the
 * app's writes to the device and the device's notifications to the app, and posts every callback
 * to the main looper, so that the app's call returns before its callback comes, as on a phone. A
 * callback reaches the app only if its link is still up when it comes.
 */
public final class Air {
    public static final long ADVERTISING_INTERVAL_MS = 1000;
    /** How long a phone keeps a direct connection attempt to a device that does not advertise. */
    public static final long CONNECT_TIMEOUT_MS = 30_000;
    /** The status of a direct connection attempt that timed out. */
    public static final int GATT_ERROR = 133;

    private static final List<StandInDevice> devices = new ArrayList<>();
    private static Application application;

    private Air() {
    }

    /** Brings the device up: Bluetooth on, the device advertising and taking connections. */
    public static void add(StandInDevice device) {
        forgetEarlierRuns();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (devices.isEmpty()) {
            shadowOf(adapter).setEnabled(true);
            handler().postDelayed(Air::tick, ADVERTISING_INTERVAL_MS);
        }
        devices.add(device);
        shadowOf(adapter.getRemoteDevice(device.address)).setGattConnectionInterceptor(gatt -> connect(device, gatt));
    }

    public static void remove(StandInDevice device) {
        devices.remove(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address)).setGattConnectionInterceptor(null);
    }

    public static List<StandInDevice> devices() {
        forgetEarlierRuns();
        return devices;
    }

    /** Each test has an application of its own; the devices of an earlier one are gone. */
    private static void forgetEarlierRuns() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            devices.clear();
        }
    }

    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    private static void tick() {
        advertise();
        if (!devices.isEmpty()) {
            handler().postDelayed(Air::tick, ADVERTISING_INTERVAL_MS);
        }
    }

    /** Delivers each advertisement now to every running scan whose filters match it. */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (StandInDevice device : new ArrayList<>(devices)) {
            if (!device.inRange) {
                continue;
            }
            BluetoothDevice remote = adapter.getRemoteDevice(device.address);
            ScanResult result = new ScanResult(remote, ScanRecord.parseFromBytes(device.advertisement()),
                    device.rssi, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The interceptor of connectGatt: it runs inside the app's call. */
    private static void connect(StandInDevice device, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        ReflectionHelpers.setField(shadow, "discoverableServices", new LinkedHashSet<BluetoothGattService>());
        for (BluetoothGattService service : device.services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadow.setGattCallback(new Link(device, shadow.getGattCallback()));
        long deadline = SystemClock.uptimeMillis() + CONNECT_TIMEOUT_MS;
        handler().post(() -> attempt(device, gatt, deadline));
    }

    /**
     * A direct connection attempt, as connectGatt(context, false, callback) makes on a phone: it
     * connects once the device advertises with Bluetooth on, and fails with status 133 at the
     * deadline; close() ends it.
     */
    private static void attempt(StandInDevice device, BluetoothGatt gatt, long deadline) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (shadow.isClosed()) {
            return;
        }
        if (device.inRange && devices.contains(device) && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            shadow.notifyConnection(device.address);
        } else if (SystemClock.uptimeMillis() >= deadline) {
            shadow.getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
        } else {
            handler().postDelayed(() -> attempt(device, gatt, deadline), ADVERTISING_INTERVAL_MS);
        }
    }

    static void notifyApp(StandInDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = device.gatt;
        if (gatt == null) {
            return;
        }
        Link link = (Link) shadowOf(gatt).getGattCallback();
        link.deliver(gatt, () -> {
            characteristic.setValue(value);
            link.app.onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    /** The device ends the link (0x13: the remote device ended the connection). */
    static void dropLink(StandInDevice device) {
        endLink(device, 0x13);
    }

    /** Bluetooth off ends every link (0x16: the local host ended the connection), as on a phone. */
    static void bluetoothOff() {
        for (StandInDevice device : new ArrayList<>(devices)) {
            endLink(device, 0x16);
        }
    }

    private static void endLink(StandInDevice device, int status) {
        BluetoothGatt gatt = device.gatt;
        if (gatt == null) {
            return;
        }
        Link link = (Link) shadowOf(gatt).getGattCallback();
        link.linkDown(gatt);
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
        link.post(() -> link.app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Stands between the shadow gatt, which calls back inside the app's call, and the app. */
    private static final class Link extends BluetoothGattCallback {
        final StandInDevice device;
        final BluetoothGattCallback app;

        Link(StandInDevice device, BluetoothGattCallback app) {
            this.device = device;
            this.app = app;
        }

        void post(Runnable runnable) {
            handler().post(runnable);
        }

        /** Posts the callback; it reaches the app only if the link is still up when it comes. */
        void deliver(BluetoothGatt gatt, Runnable callback) {
            post(() -> {
                if (linked(gatt)) {
                    callback.run();
                }
            });
        }

        void linkDown(BluetoothGatt gatt) {
            if (device.gatt == gatt) {
                device.gatt = null;
                device.onDisconnected();
            }
        }

        private boolean linked(BluetoothGatt gatt) {
            return device.gatt == gatt && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                device.gatt = gatt;
                device.refresh();
                device.onConnected();
            } else {
                linkDown(gatt);
            }
            post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(gatt, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!linked(gatt)) {
                return;
            }
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            deliver(gatt, () -> app.onCharacteristicWrite(gatt, characteristic, status));
            device.written.add(new Object[]{characteristic.getUuid(), value});
            device.onWrite(characteristic, value);
            device.refresh();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            deliver(gatt, () -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(gatt, () -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            deliver(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            deliver(gatt, () -> app.onMtuChanged(gatt, mtu, status));
        }
    }
}
