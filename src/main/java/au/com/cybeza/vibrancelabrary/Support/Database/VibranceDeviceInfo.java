/*
 * Holds a device's MAC address with a name, type, passcode and firmware version, which the
 * constructor sets to "NAME" and zeros.
 */
package au.com.cybeza.vibrancelabrary.Support.Database;

/**
 *
 * Vibrance entity that stores the information of lamp.
 *
 */
public class VibranceDeviceInfo {
    public String mac;
    public String name;
    public int type;
    public int passcode;
    public int fwVersion;
    public VibranceDeviceInfo(String mac) {
        this.mac = mac;
        this.name = "NAME";
        this.type = 0;
        this.passcode = 0;
        this.fwVersion = 0;
    }
}
