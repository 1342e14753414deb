package au.com.cybeza.holmanlightlabrary.Support.Database;

/**
 *
 * Light entity that stores the setting of one light. A light just found starts as a colour light
 * at full brightness, with flash and timer off and no preset selected.
 *
 */
public class LightDeviceInfo {
    public String uuid;
    public String name;
    public int type = 1;
    public int brightness = 100;
    public int flashSwitch;
    public int flashIndex;
    public int timerSwitch;
    public int onHour;
    public int onMin;
    public int offHour;
    public int offMin;
    public int lastColor;
    public int kelvin;
    public int selectedPreset = -1;

    public LightDeviceInfo(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
