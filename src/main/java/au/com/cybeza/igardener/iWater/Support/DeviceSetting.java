/*
 * Holds one zone's watering settings for a device, keyed by device uuid and zone number. The
 * fields cover day-schedule mode with weekday flags, interval and odd-day values, a cycle with
 * start, stop, run and delay times, rain sensor values, manual run length, and three start slots
 * each with a time, run time and sync flag. The constructor fills every field with defaults.
 */
package au.com.cybeza.igardener.iWater.Support;

public class DeviceSetting {
    public static final int DEVICE_SETTING_MODE_7_DAYS = 1;
    public static final int DEVICE_SETTING_MODE_ODD_DAYS = 2;
    public static final int DEVICE_SETTING_MODE_EVEN_DAYS = 3;
    public static final int DEVICE_SETTING_MODE_ODD_DAYS_31 = 4;
    public static final int DEVICE_SETTING_MODE_INTERVAL = 5;
    public static final int DEVICE_SETTING_MODE_CYCLE = 6;



    public String uuidZone;
    public String uuid;
    public int zone;

    //day schedule
    public int mode;
    public int mon;
    public int tue;
    public int wed;
    public int thu;
    public int fri;
    public int sat;
    public int sun;
    public int intervalDay;
    public int nextStartDay;
    public int odd31;


    //cycle schedule
    public int cycleSwitch;
    public int cycleStartHour;
    public int cycleStartMin;
    public int cycleStopHour;
    public int cycleStopMin;
    public int cycleRunTimeHour;
    public int cycleRunTimeMin;
    public int cycleRunTimeSec;
    public int cycleDelayTimeHour;
    public int cycleDelayTimeMin;
    public int cycleDelayTimeSec;

    //rain sensor
    public int rainSwitch;
    public int rainDay;

    //manual water
    public int manualHour;
    public int manualMin;


    //single schedule
    public int[] startSwitches = new int[3];
    public int[] startHours = new int[3];
    public int[] startMins = new int[3];

    //specific schedule
    public int[] runTimeHours = new int[3];
    public int[] runTimeMins = new int[3];


    public int[] isSynceds = new int[3];

    //NOTE: uuid here is iwater device uuid
    public DeviceSetting(String uuid,int zone){
        // The device uuid and zone number are joined with no separator, e.g. uuid "AB" with zone 2
        // gives "AB2".
        uuidZone = uuid+String.valueOf(zone);
        this.uuid = uuid;
        this.zone = zone;
        // Mode 1 is DEVICE_SETTING_MODE_7_DAYS, and every weekday flag starts at 1.
        mode = 1;
        mon = 1;
        tue = 1;
        wed = 1;
        thu = 1;
        fri = 1;
        sat = 1;
        sun = 1;
        intervalDay = 1;
        nextStartDay = 0;
        odd31 = 0;
        cycleSwitch = 0;
        cycleStartHour = 0;
        cycleStartMin = 0;
        cycleStopHour = 0;
        cycleStopMin = 0;
        cycleRunTimeHour = 0;
        cycleRunTimeMin = 0;
        cycleRunTimeSec = 0;
        cycleDelayTimeHour = 0;
        cycleDelayTimeMin = 0;
        cycleDelayTimeSec = 0;

        // New zones start with rainSwitch and rainDay at 1, a manual time of 0 h 1 min, all three
        // start slots off at 00:00 with zero run time, and every slot's sync flag at 1.
        rainSwitch = 1;
        rainDay = 1;
        manualHour = 0;
        manualMin = 1;
        for(int i=0;i<isSynceds.length;i++) {
            startSwitches[i] = 0;
            startHours[i] = 0;
            startMins[i] = 0;
            runTimeHours[i] = 0;
            runTimeMins[i] = 0;
            isSynceds[i] = 1;
        }
    }
}
