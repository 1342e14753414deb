package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for an irrigation controller of the iWater module, not a real one. It advertises the
 * controller service with its type, power, MAC and pass code at the offsets the app reads, offers
 * three other services before the controller service (the app takes the fourth one), keeps the
 * pass code, clock, zone profiles and watering that the app writes, and answers its reads from
 * them. Type, zone count, firmware version, battery and power are settings, set before the app
 * connects.
 */
public class IWaterController extends StandInDevice {
    public static final UUID SERVICE = UUID.fromString("C521F000-0D70-4D4F-8E43-40D84C50AB38");
    public static final UUID COMMAND = shortUuid(0xC001);
    public static final UUID PASS_CODE = shortUuid(0xC002);
    public static final UUID MAC = shortUuid(0xF003);
    public static final UUID DEVICE_INFO = shortUuid(0xF004);
    public static final UUID CLOCK = shortUuid(0xF005);
    public static final UUID WATERING = shortUuid(0xF006);

    /** Zones of each type 1..13 (index = type; 11 is no type). */
    private static final int[] ZONES = {0, 2, 4, 1, 1, 2, 4, 4, 8, 6, 1, 0, 1, 4};

    // settings
    public int type;
    public int zones;
    public int firmwareVersion;
    public boolean batteryOk = true;
    /** Advertised power: DC (signed, 75 and up full, below 0 none) and AC (100 and up full). */
    public int dcPower = 90;
    public int acPower = 120;
    /** Dial position 1..12 (11 = RUN). */
    public int dial = 11;

    // state
    public int passCode;
    public byte[] clock = new byte[8];
    public byte[][] profiles;
    public boolean watering;
    public int wateringZone;
    /** Manual run time of the last start, in minutes. */
    public int manualMinutes;

    /** An unclaimed controller (pass code 0) of the type, with its zones and a firmware in range. */
    public IWaterController(String address, int type) {
        super(address);
        this.type = type;
        this.zones = ZONES[type];
        this.firmwareVersion = (type == 8 || type == 9) ? 18 : 25;
    }

    public byte[] profile(int zone) {
        return profiles == null ? null : profiles[zone - 1];
    }

    public static UUID profileUuid(int zone) {
        return shortUuid(0xE000 + zone);
    }

    private byte[] mac() {
        byte[] mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    @Override
    public byte[] advertisement() {
        byte[] record = new byte[46];
        byte[] head = {2, 0x01, 0x06, 7, 0x09, 'I', 'R', 'R', 'I', 'G', '1', 17, 0x07};
        System.arraycopy(head, 0, record, 0, head.length);
        putUuid(record, 13, SERVICE);
        record[29] = 16;
        record[30] = (byte) 0xFF; // manufacturer data, bytes 31..45
        record[33] = (byte) type;
        record[35] = (byte) dcPower;
        record[36] = (byte) acPower;
        System.arraycopy(mac(), 0, record, 37, 6);
        record[43] = (byte) (dial & 0x0F);
        record[44] = (byte) (passCode >> 8);
        record[45] = (byte) passCode;
        return record;
    }

    @Override
    protected List<BluetoothGattService> createServices() {
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>(Arrays.asList(
                characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(PASS_CODE, readWrite),
                characteristic(MAC, read),
                characteristic(DEVICE_INFO, read),
                characteristic(CLOCK, readWrite),
                characteristic(WATERING, readWrite)));
        profiles = new byte[zones][];
        for (int zone = 1; zone <= zones; zone++) {
            profiles[zone - 1] = new byte[20];
            characteristics.add(characteristic(profileUuid(zone), readWrite));
        }
        return Arrays.asList(
                service(shortUuid(0x1800), characteristic(shortUuid(0x2A00), read)),
                service(shortUuid(0x1801)),
                service(shortUuid(0xFE59)),
                service(SERVICE, characteristics.toArray(new BluetoothGattCharacteristic[0])));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(PASS_CODE)) {
            passCode = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
        } else if (uuid.equals(CLOCK)) {
            clock = value.clone();
        } else if (uuid.equals(WATERING)) {
            watering = (value[0] & 1) == 1;
            wateringZone = value[1];
            manualMinutes = (value[2] & 0xFF) * 60 + (value[3] & 0xFF);
        } else {
            for (int zone = 1; zone <= profiles.length; zone++) {
                if (uuid.equals(profileUuid(zone))) {
                    profiles[zone - 1] = value.clone();
                }
            }
        }
    }

    /** The rain sensor is on when a zone's profile has its rain switch (byte 2, bit 3) on. */
    private boolean rainSensorOn() {
        for (byte[] profile : profiles) {
            if ((profile[2] & 0x08) != 0) {
                return true;
            }
        }
        return false;
    }

    private byte[] deviceInfo() {
        byte[] info = new byte[11];
        info[0] = (byte) (firmwareVersion >> 8);
        info[1] = (byte) firmwareVersion;
        info[2] = 2;                            // protocol
        info[3] = (byte) type;
        info[4] = (byte) dial;
        info[5] = (byte) (batteryOk ? 90 : 60); // 9 V battery, tenths of a volt
        info[6] = 120;                          // valve supply
        info[7] = 115;                          // connected valve
        int flags = 0x20;                       // dial position valid
        if (watering) {
            flags |= 0x01;
        }
        if (rainSensorOn()) {
            flags |= 0x02;
        }
        if (batteryOk) {
            flags |= 0x80;                      // 9 V battery OK (protocol 2)
        }
        info[8] = (byte) flags;
        info[9] = (byte) (watering ? wateringZone + 1 : 0);
        info[10] = (byte) (batteryOk ? 1 : 0);
        return info;
    }

    @Override
    protected void refresh() {
        characteristic(PASS_CODE).setValue(new byte[]{(byte) (passCode >> 8), (byte) passCode});
        characteristic(MAC).setValue(mac());
        characteristic(DEVICE_INFO).setValue(deviceInfo());
        characteristic(CLOCK).setValue(clock.clone());
        for (int zone = 1; zone <= profiles.length; zone++) {
            characteristic(profileUuid(zone)).setValue(profiles[zone - 1].clone());
        }
    }
}
