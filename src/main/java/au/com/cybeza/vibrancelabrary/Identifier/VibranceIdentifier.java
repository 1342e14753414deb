/*
 * Holds shared constants for the lights: service and characteristic UUID strings, command codes,
 * device type values, effect numbers, a firmware version number and an all-off value.
 */
package au.com.cybeza.vibrancelabrary.Identifier;

public class VibranceIdentifier {

    public static final String SERVICE_UUID = "A876F000-7F10-4D70-B606-7DF77C3EEE0C";
    public static final int VIBRANCE_LAST_FIRMWARE_VERSION = 9;

    //....(Call backs ) .....................................................................
    public static final String UUID_TX = "A876F003-7F10-4D70-B606-7DF77C3EEE0C";
    public static final String UUID_RX = "0000F004-0000-1000-8000-00805F9B34FB";

    //....(Commands ) .....................................................................
    public static final int COMMAND_SET_SCENE = 0x2D;
    /**
     * Command codes are distinct single-byte values in the range 0x1E to 0x2F. The two EEPROM
     * codes are the exceptions, 0x64 for write and 0x65 for read.
     */
    public static final int COMMAND_PLAY_SCENE = 0x2E;
    public static final int COMMAND_READ_DEVICE_INFO = 0x1F;
    public static final int COMMAND_CONFIG_DEVICE = 0x23;
    public static final int COMMAND_SET_CONFIG = 0x20;
    public static final int COMMAND_GET_CONFIG = 0x21;
    public static final int COMMAND_SET_PASSCODE = 0x22;
    public static final int COMMAND_SET_CLOCK = 0x24;
    public static final int COMMAND_GET_CLOCK = 0x25;
    public static final int COMMAND_GET_SCENE = 0x2F;
    public static final int COMMAND_DISCONNECT_BLUETOOTH = 0x1E;

    public static final int COMMAND_READ_EEPROM = 0x65;
    public static final int COMMAND_WRITE_EEPROM = 0x64;

    //.....(Device Type)  ...........................................................
    public static final int TYPE_WW = 0;
    /**
     * Type values are not consecutive, since 2 has no constant here. Code that uses a type as an
     * array index or loop bound must allow for that gap.
     */
    public static final int TYPE_RGB = 1;
    public static final int TYPE_WW_CW = 3;

    //.......... Vibrance Functions  ..............................................
    public static final int VIBRANCE_FX_NONE = 0;
    /**
     * Effect numbers run from 0 to 6 without gaps, and 0 is the no-effect case.
     */
    public static final int VIBRANCE_FX_COLOR_LOOP = 1;
    public static final int VIBRANCE_FX_CROSS_FADE = 2;
    public static final int VIBRANCE_FX_RANDOM_COLOR = 3;
    public static final int VIBRANCE_FX_RANDOM_INTENSITY = 4;
    public static final int VIBRANCE_FX_FLASH = 5;
    public static final int VIBRANCE_FX_FADE_IN_AND_ZERO = 6;

    /**
     * 255 is the largest unsigned byte value and sits outside every type and effect value above,
     * so it never equals any of them.
     */
    public static final int ALL_OFF = 255;
}
