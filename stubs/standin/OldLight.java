package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a light of the older light module (holmanlightlabrary), not a real one. It
 * advertises service 0x1000 under its name, takes the app's 12-byte packets on 0x1001, decodes
 * them, checks their header, name and checksum, and keeps what they command. It sends nothing back.
 */
public class OldLight extends StandInDevice {
    public static final UUID SERVICE = shortUuid(0x1000);
    public static final UUID RX = shortUuid(0x1001);
    public static final UUID TX = shortUuid(0x1002);
    public static final int COLOUR = 1;
    public static final int WHITE = 2;
    private static final int[] KEY = {0, 16, 24, 1, 129, 55, 169, 87, 35, 70, 23};

    /** Characters 1-4 are hex digits: they are the name field of every packet. */
    public final String name;
    /** A setting of the light: COLOUR or WHITE (a white light has no colour). */
    public final int type;

    public boolean on;
    public int brightness;
    public int colour;
    public int kelvin;
    public boolean flash;
    public int flashStyle;
    public int flashSpeed;
    public boolean timerOn;
    public int onHour, onMin, offHour, offMin;
    /** The clock the keep-alive packets set: hour, minute, second. */
    public int hour, minute, second;
    /** The identify mode of a new light, and how often it was switched on. */
    public boolean situation;
    public int blinks;
    /** Every packet taken, decoded: bytes 0-10 of the plain packet. */
    public final List<int[]> packets = new ArrayList<>();
    /** Packets with a wrong length, header, name or checksum, which the light ignores. */
    public int rejected;

    public OldLight(String address, String name, int type) {
        super(address);
        this.name = name;
        this.type = type;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
    }

    @Override
    protected byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x00, 0x10}, 0, 7); // flags; 16-bit service 0x1000
        out.write(nameBytes.length + 1);
        out.write(0x09); // complete local name
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    @Override
    protected List<BluetoothGattService> createServices() {
        return Collections.singletonList(service(SERVICE,
                characteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!characteristic.getUuid().equals(RX)) {
            return;
        }
        int[] p = decode(value);
        if (p == null) {
            rejected++;
            return;
        }
        packets.add(p);
        take(p);
    }

    /** The plain packet, or null if it is not one for this light. */
    private int[] decode(byte[] value) {
        if (value.length != 12) {
            return null;
        }
        int random = value[0] & 0xff;
        int[] p = new int[11];
        p[0] = random;
        int sum = random;
        for (int i = 1; i <= 10; i++) {
            p[i] = (((value[i] & 0xff) - KEY[i]) & 0xff) ^ random;
            sum += p[i];
        }
        boolean checksum = ((((sum & 0xff) ^ random) + 131) & 0xff) == (value[11] & 0xff);
        boolean mine = p[1] == 0xA1 && (p[2] << 8 | p[3]) == Integer.parseInt(name.substring(1, 5), 16);
        return checksum && mine ? p : null;
    }

    private void take(int[] p) {
        int mode = p[4];
        int param = p[5];
        if (mode == 0xFF) {
            hour = p[5];
            minute = p[6];
            second = p[7];
        } else if (mode == 2 || mode == 4) { // colour or kelvin
            if (param == 1) { // steady light on
                on = true;
                flash = false;
            } else if (param == 2) {
                on = false;
            } else if (param == 4) { // a steady colour or white ends the effect
                flash = false;
                if (mode == 4) {
                    kelvin = p[6];
                } else if (type == COLOUR) {
                    colour = p[6];
                }
            } else if (param == 5) {
                brightness = p[7];
            }
        } else if (mode == 5) { // situation: the identify blink
            if (param != 2 && !situation) {
                blinks++;
            }
            situation = param != 2;
        } else if (mode == 6) {
            if (param == 1 || param == 2) {
                flash = param == 1;
                on = param == 1;
            } else if (param == 4) {
                flashStyle = p[6];
            } else if (param == 5) {
                flashSpeed = p[7];
            } else if (param == 6) {
                brightness = p[8];
            }
        } else if (mode == 9 && param == 4) {
            timerOn = p[6] == 1;
            onHour = p[7];
            onMin = p[8];
            offHour = p[9];
            offMin = p[10];
        }
    }

    /** The packets taken that are not keep-alives, as {mode, param, p6, p7, p8, p9, p10}. */
    public List<List<Integer>> commands() {
        List<List<Integer>> commands = new ArrayList<>();
        for (int[] p : packets) {
            if (p[4] != 0xFF) {
                commands.add(List.of(p[4], p[5], p[6], p[7], p[8], p[9], p[10]));
            }
        }
        return commands;
    }
}
