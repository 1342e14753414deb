/*
 * Builds fixed 20-byte command frames for the Bluetooth device. Byte 0 is zero, byte 1 is a
 * command code from VibranceIdentifier, and the following bytes carry that command's arguments,
 * left zero where unused. setScene and playScene both go through deflautPacket and differ only in
 * the command byte, while the clock, passcode, off, disconnect and device-info frames are filled
 * in directly. The methods keep no state and return a new array on each call.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

import java.util.Calendar;

public class VibrancePacket {
    /**
     * Frame size shared by every builder. New byte arrays start zeroed, so any byte a builder does
     * not set is sent as zero.
     */
    private static int LENGHT = 20;

    /**
     * Passcode values for passcode(). Both fit its two-byte field.
     */
    public final static int PASSCODE_RESET  = 0X0000;
    public final static int PASSCODE_RANDOM = 0XFFFF;

    public static byte[] currentTime() {
        Calendar cal = Calendar.getInstance();
        byte[] packet = new byte[LENGHT];

        int year  = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date  = cal.get(Calendar.DATE);
        int hour  = cal.get(Calendar.HOUR_OF_DAY);
        int min   = cal.get(Calendar.MINUTE);
        int sec   = cal.get(Calendar.SECOND);

        packet[0] = 0x00;
        packet[1] = VibranceIdentifier.COMMAND_SET_CLOCK;

        // The year is sent high byte first in bytes 2-3, so a value of 0x07E8 gives 0x07 then
        // 0xE8.
        packet[2] = (byte)((year >> 8) & 0xFF);
        packet[3] = (byte)(year & 0xFF);
        // Calendar months start at 0, so adding 1 sends January as 1.
        packet[4] = (byte)(month + 1);
        packet[5] = (byte)(date);
        packet[6] = (byte)(hour);
        packet[7] = (byte)(min);
        packet[8] = (byte)(sec);

        return  packet;
    }

    public static byte[] passcode(int pass) {
        byte[] packet = new byte[LENGHT];

        packet[0] = 0x00;
        packet[1] = VibranceIdentifier.COMMAND_SET_PASSCODE;

        // The passcode is sent high byte first, and only its low 16 bits are kept, so
        // PASSCODE_RANDOM gives 0xFF, 0xFF.
        packet[2] = (byte) ((pass >> 8) & 0xFF);
        packet[3] = (byte) (pass & 0xFF);

        return  packet;
    }

    /**
     * Byte layout: 2 is the scene key, 3 the enable bits, 4 the weekday mask, 5-8 the start and
     * stop time, 9 the flash index, 10-15 the start and stop RGB, 16-17 the speed, 18 the maximum
     * intensity and 19 zero. Each int cast to byte keeps only its low 8 bits.
     */
    public static byte[] deflautPacket(int cmd, VibranceScene scene, VibranceShow show) {
        byte[] packet = new byte[LENGHT];

        packet[0] = 0x00;
        packet[1] =  (byte)cmd;

        packet[2]   = (byte)scene.key;

        packet[3] = 0x00;
        // Only the two low bits of enable are kept, so 7 is sent as 3.
        packet[3] |= (byte)(show.enable & 1);
        packet[3] |= (byte)(show.enable & 2);

        packet[4] = 0x00;
        // Together the seven masks keep bits 0-6 of weekDay, so 0xFF is sent as 0x7F.
        packet[4] |= (byte)(show.weekDay & 1);
        packet[4] |= (byte)(show.weekDay & 2);
        packet[4] |= (byte)(show.weekDay & 4);
        packet[4] |= (byte)(show.weekDay & 8);
        packet[4] |= (byte)(show.weekDay & 16);
        packet[4] |= (byte)(show.weekDay & 32);
        packet[4] |= (byte)(show.weekDay & 64);

        packet[5] = (byte)show.startHour;
        packet[6] = (byte)show.startMin;

        packet[7] = (byte)show.stopHour;
        packet[8] = (byte)show.stopMin;

        // The flash index is sent only when flashSwitch is exactly 1. Any other value sends 0.
        if(scene.flashSwitch == 1) {
            packet[9] = (byte) scene.flashIndex;
        } else {
            packet[9] = 0x00;
        }

        packet[10] = (byte)scene.startColor.red;
        packet[11] = (byte)scene.startColor.green;
        packet[12] = (byte)scene.startColor.blue;

        packet[13] = (byte)scene.stopColor.red;
        packet[14] = (byte)scene.stopColor.green;
        packet[15] = (byte)scene.stopColor.blue;

        // Speed goes low byte first, the opposite of the year and passcode: 300 (0x012C) gives
        // 0x2C then 0x01.
        packet[16] = (byte)scene.speed;
        packet[17] = (byte)(scene.speed >> 8);

        packet[18] = (byte)scene.maxIntensity;

        packet[19] = 0X00;

        return  packet;
    }

    /**
     * Turns everything off by playing the scene key ALL_OFF with the play-scene command.
     */
    public static byte[] off() {
        byte[] packet = new byte[LENGHT];

        packet[0] = 0x00;
        packet[1] = VibranceIdentifier.COMMAND_PLAY_SCENE;
        packet[2] = (byte) VibranceIdentifier.ALL_OFF;

        return  packet;
    }

    public static byte[] setScene(VibranceScene scene, VibranceShow show) {
        return VibrancePacket.deflautPacket(VibranceIdentifier.COMMAND_SET_SCENE, scene, show);
    }
    public static byte[] playScene(VibranceScene scene, VibranceShow show) {
        return VibrancePacket.deflautPacket(VibranceIdentifier.COMMAND_PLAY_SCENE, scene, show);
    }

    public static byte[] disconnect() {
        byte[] packet = new byte[LENGHT];

        packet[0] = 0x00;
        packet[1] = VibranceIdentifier.COMMAND_DISCONNECT_BLUETOOTH;

        // The array is already zero, so this loop does not change its contents.
        for(int i = 2; i < LENGHT; i++) {
            packet[i] = 0x00;
        }

        return  packet;
    }

    public static byte[] getDeviceInfo() {
        byte[] packet = new byte[LENGHT];

        packet[0] = 0x00;
        packet[1] = VibranceIdentifier.COMMAND_READ_DEVICE_INFO;

        for(int i = 2; i < LENGHT; i++) {
            packet[i] = 0x00;
        }

        return  packet;
    }
}
