package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE device (not a real one): it advertises, accepts the app's
 * connections under Robolectric's Bluetooth shadows, offers its GATT services in the order given,
 * keeps its own state, changes it from what the app writes and answers from it. {@link Air}
 * carries advertisements, connections, writes, reads and notifications between it and the app.
 * A device keeps the value of each readable characteristic current in {@link #refresh()}, which
 * runs when the app connects and after each write.
 */
public abstract class StandInDevice {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    /** Out of range, a device neither advertises nor answers a connection. */
    public boolean inRange = true;
    public int rssi = -50;
    /** Every characteristic write the app made, in order: [uuid, bytes]. */
    public final List<Object[]> written = new ArrayList<>();

    BluetoothGatt gatt;
    private List<BluetoothGattService> services;

    protected StandInDevice(String address) {
        this.address = address;
    }

    /** The raw advertisement and scan response, as ScanRecord.getBytes() gives them. */
    protected abstract byte[] advertisement();

    /** The GATT services, in the order that getServices() lists them. */
    protected abstract List<BluetoothGattService> createServices();

    /** Called after the app wrote the value to the characteristic. */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    /** Sets the values of readable characteristics from the device's state. */
    protected void refresh() {
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    public boolean isConnected() {
        return gatt != null;
    }

    final List<BluetoothGattService> services() {
        if (services == null) {
            services = createServices();
        }
        return services;
    }

    /** Forgets the GATT table, so that the next connection finds the one createServices() gives now. */
    protected void resetServices() {
        services = null;
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** Sends a notification of the characteristic to the connected app. */
    protected void notifyApp(UUID uuid, byte[] value) {
        Air.notifyApp(this, characteristic(uuid), value);
    }

    /** The device drops the link (as on a reset or power loss). */
    protected void dropLink() {
        Air.dropLink(this);
    }

    /** The device goes out of range (or loses power): the link drops and it no longer advertises. */
    public void goOutOfRange() {
        inRange = false;
        dropLink();
    }

    /** The last bytes the app wrote to the characteristic, or null. */
    public byte[] lastWritten(UUID uuid) {
        for (int i = written.size() - 1; i >= 0; i--) {
            if (written.get(i)[0].equals(uuid)) {
                return (byte[]) written.get(i)[1];
            }
        }
        return null;
    }

    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A characteristic; one that notifies gets its client configuration descriptor. */
    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** Puts a 128-bit UUID into an advertisement at the offset, least significant byte first. */
    protected static void putUuid(byte[] record, int offset, UUID uuid) {
        for (int i = 0; i < 8; i++) {
            record[offset + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            record[offset + 8 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
    }

    protected static UUID shortUuid(int uuid16) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", uuid16));
    }
}
