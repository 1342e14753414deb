package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a light of the newer light module (vibrancelabrary), not a real one. It advertises
 * service A876F000 with its firmware version at byte 35 of the scan record and, at bytes 38-39,
 * whether a phone holds it (it has a pass code). It takes the app's 20-byte commands on 0000F004,
 * keeps what they set (pass code, clock, stored scenes, the scene playing, all off) and answers the
 * device-info request on A876F003 from its settings: type, firmware version and pass code.
 */
public class VibranceLight extends StandInDevice {
    public static final UUID SERVICE = UUID.fromString("A876F000-7F10-4D70-B606-7DF77C3EEE0C");
    public static final UUID COMMAND = UUID.fromString("0000F004-0000-1000-8000-00805F9B34FB");
    public static final UUID ANSWER = UUID.fromString("A876F003-7F10-4D70-B606-7DF77C3EEE0C");
    public static final UUID DFU_SERVICE = UUID.fromString("46A60001-CA26-425A-9BC6-D917829D2906");
    public static final UUID ENTER_DFU = DFU_SERVICE;
    public static final int COLOUR = 1;
    public static final int WHITE = 0;

    /** Settings of the light: its type (1 colour, else white), firmware version and pass code. */
    public int type;
    public int firmwareVersion = 9;
    public int passcode;

    /** The clock the app set: year, month, day, hour, minute, second; null until set. */
    public int[] clock;
    /** The stored scenes by key (00 2D), null where none was stored. */
    public final Scene[] scenes = new Scene[32];
    /** The scene last played (00 2E), and whether it plays (false after all off). */
    public Scene playing;
    public boolean on = true;

    /** One scene as the light keeps it. */
    public static class Scene {
        public int key;
        /** bit 0 start time on, bit 1 stop time on */
        public int timers;
        /** bit 0 Monday ... bit 6 Sunday */
        public int weekDays;
        public int startHour, startMin, stopHour, stopMin;
        /** 0 none, 1 colour loop, 2 cross fade, 3 random colour, 4 random intensity, 5 flash, 6 fade */
        public int effect;
        /** 0xRRGGBB */
        public int colour, stopColour;
        /** in 1/100 s */
        public int speed;
        public int intensity;

        static Scene of(byte[] packet) {
            Scene scene = new Scene();
            scene.key = packet[2] & 0xFF;
            scene.timers = packet[3] & 0xFF;
            scene.weekDays = packet[4] & 0xFF;
            scene.startHour = packet[5] & 0xFF;
            scene.startMin = packet[6] & 0xFF;
            scene.stopHour = packet[7] & 0xFF;
            scene.stopMin = packet[8] & 0xFF;
            scene.effect = packet[9] & 0xFF;
            scene.colour = rgb(packet, 10);
            scene.stopColour = rgb(packet, 13);
            scene.speed = (packet[16] & 0xFF) | (packet[17] & 0xFF) << 8;
            scene.intensity = packet[18] & 0xFF;
            return scene;
        }

        private static int rgb(byte[] packet, int at) {
            return (packet[at] & 0xFF) << 16 | (packet[at + 1] & 0xFF) << 8 | (packet[at + 2] & 0xFF);
        }
    }

    /** The app names a scene table after the address. */
    public VibranceLight(String address, int type) {
        super(address);
        this.type = type;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name());
    }

    private String name() {
        return "VL" + address.replace(":", "").substring(6);
    }

    @Override
    protected byte[] advertisement() {
        byte[] record = new byte[62];
        // advertising data, 31 bytes: flags; the 128-bit service; the name (8 characters)
        byte[] data = {2, 0x01, 0x06, 17, 0x07};
        System.arraycopy(data, 0, record, 0, data.length);
        putUuid(record, 5, SERVICE);
        byte[] name = name().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        record[21] = (byte) (name.length + 1);
        record[22] = 0x09;
        System.arraycopy(name, 0, record, 23, name.length);
        // scan response from byte 31: manufacturer data (company FFFF) with the firmware version,
        // the type and whether a phone holds the light
        byte[] response = {8, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) firmwareVersion, (byte) type, 0,
                0, (byte) (passcode != 0 ? 1 : 0)};
        System.arraycopy(response, 0, record, 31, response.length);
        return record;
    }

    @Override
    protected List<BluetoothGattService> createServices() {
        return Arrays.asList(
                service(SERVICE,
                        characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                        characteristic(ANSWER, BluetoothGattCharacteristic.PROPERTY_NOTIFY)),
                service(DFU_SERVICE,
                        characteristic(ENTER_DFU, BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(ENTER_DFU) && characteristic.getService().getUuid().equals(DFU_SERVICE)) {
            if (value.length > 0 && value[0] == (byte) 0xF5) {
                enterBootloader();
            }
            return;
        }
        if (!characteristic.getUuid().equals(COMMAND) || value.length < 20 || value[0] != 0) {
            return;
        }
        switch (value[1]) {
            case 0x1F: // device info
                byte[] answer = new byte[20];
                answer[1] = 0x1F;
                answer[2] = (byte) type;
                answer[5] = (byte) firmwareVersion;
                answer[11] = (byte) (passcode >> 8);
                answer[12] = (byte) passcode;
                notifyApp(ANSWER, answer);
                break;
            case 0x22: // pass code
                passcode = (value[2] & 0xFF) << 8 | (value[3] & 0xFF);
                break;
            case 0x24: // clock
                clock = new int[]{(value[2] & 0xFF) << 8 | (value[3] & 0xFF), value[4], value[5], value[6], value[7], value[8]};
                break;
            case 0x2D: // store a scene
                Scene stored = Scene.of(value);
                if (stored.key < scenes.length) {
                    scenes[stored.key] = stored;
                }
                break;
            case 0x2E: // play a scene, or all off
                if (value[2] == (byte) 0xFF) {
                    on = false;
                } else {
                    playing = Scene.of(value);
                    on = true;
                }
                break;
            default:
                break;
        }
    }

    /** F5 on 46A60001: the light drops the link and restarts as its bootloader. */
    protected void enterBootloader() {
        goOutOfRange();
        Air.add(new VibranceBootloader(this));
    }

    /** The link drops (a short power cut) and the light is back at once. */
    public void restart() {
        dropLink();
    }
}
