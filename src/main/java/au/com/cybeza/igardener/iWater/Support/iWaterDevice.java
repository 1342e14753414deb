/*
 * Models one irrigation device for display. A type code, read from a scan record or passed from
 * stored values, drives setDeviceData, which fills the display name, model, zone count, firmware
 * range, rain-sensor support and drawables. Separate methods turn signal strength, battery, update
 * status and AC/DC power readings into drawable resource ids. The byte-array constructor reads
 * type, power and MAC from fixed offsets and keeps the record for setDial.
 */
package au.com.cybeza.igardener.iWater.Support;

import android.util.Log;

import au.com.cybeza.igardener.R;

public class iWaterDevice  {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Raw advertisement bytes. Only the byte-array constructor sets this field, and setDial reads
     * offset 43 from it.
     */
    private byte[] scanRecord;

    public static final int DEVICE_TYPE_2CH_MANIFOLD_SOLAR = 1;
    public static final int DEVICE_TYPE_4CH_MANIFOLD_SOLAR = 2;
    /**
     * Code 11 has no case in setDeviceData, so a device with that type keeps its default name,
     * zero zones and zero drawables.
     */
    public  static final int DEVICE_TYPE_TAP_TIMER_RELAY = 3;
    public static final int DEVICE_TYPE_TAP_TIMER_COIL = 4;
    public static final int DEVICE_TYPE_2CH_VALVE_BOX = 5;
    public static final int DEVICE_TYPE_4CH_VALVE_BOX = 6;
    public static final int DEVICE_TYPE_4CH_LD_CONTROLLER_COIL = 7;
    public static final int DEVICE_TYPE_8CH_AC_CONTROLLER = 8;
    public static final int DEVICE_TYPE_6CH_AC_CONTROLLER = 9;
    public static final int DEVICE_TYPE_TAP_TIMER_MOTOR_DRV8837 = 10;
    public static final int DEVICE_TYPE_NO_SUCH_TYPE =11;
    public static final int DEVICE_TYPE_TAP_TIMER_MOTOR_H_BRIDGE = 12;
    public static final int DEVICE_TYPE_4CH_LD_CONTROLLER_MOTOR = 13;

    /**
     * setDeviceStatus maps each of these four codes to its own update icon.
     */
    public  static final int DEVICE_STATUS_NEW_DEVICE = 0;
    public  static final int DEVICE_STATUS_REQUIRES_UPDATE = 1;
    public static final int DEVICE_STATUS_LAST_UPDATE = 2;
    public static final int DEVICE_STATUS_UPDATE_FAILED = 3;

    /**
     * setDeviceData copies the DC pair into earliestFirmWareVersion and lastFirmWareVersion for
     * every known type except 8 and 9, which get the AC pair.
     */
    public static final int FIRMWARE_EARLIEST_VERSION_DC = 20;
    public static final int FIRMWARE_LAST_VERSION_DC =30;

    public static final int FIRMWARE_EARLIEST_VERSION_AC = 17;
    public static final int FIRMWARE_LAST_VERSION_AC = 18;

    /**
     * Stays as the default when the type matches no case in setDeviceData. The byte-array
     * constructor copies it into customName.
     */
    public String deviceName = "Holman Device";
    public String fullDeviceName = "";
    public int totalZone = 0;
    public String model = "";
    public String customName;
    public String uuid;
    public String mac;
    public int  type;
    public Boolean isSelected;
    public int RSSI;
    public Boolean isHighBattery;
    public int dial;
    public int passCode;
    public String lastUpdate;
    public String batteryStatusString;
    public int deviceStatus;
    public int updateImage;
    public int icon;
    public int image;
    public int earliestFirmWareVersion;
    public int lastFirmWareVersion;
    public Boolean isRainSensorSupport;
    public int powerDC;
    public int imageDC;

    public int powerAC;
    public int imageAC;



    /**
     * Picks one of six signal icons by descending thresholds, e.g. -75 gives signal_4 and -88
     * gives signal_2. Readings from -90 down to just above -120 fall through to the last test and
     * get signal_1. A reading of -120 or below, including the constructors' starting value, gives
     * signal_0.
     */
    public int RSSIImageSource(){
        return (RSSI>(-70))? R.drawable.signal_5:
                (RSSI<=(-70)&&RSSI>(-80))? R.drawable.signal_4:
                        (RSSI<=(-80)&&RSSI>(-87))? R.drawable.signal_3:
                                (RSSI<=(-87)&&RSSI>(-90))? R.drawable.signal_2:
                                        (RSSI<=(-80)&&RSSI>(-120))? R.drawable.signal_1:R.drawable.signal_0;
    }
    /**
     * isHighBattery is a boxed Boolean and is unboxed here, so it must be non-null. Both
     * constructors set it to false.
     */
    public int batteryImageSource(){
        return isHighBattery?R.drawable.battery_full:R.drawable.battery_low;
    }

    /**
     * type must be assigned before setDeviceData and setPowerAC, since both branch on it. This
     * constructor has no scan record, so setDial must not be called on instances made here.
     */
    public iWaterDevice(String devicePeripheralUUID, String deviceName, String mac, int deviceType, Boolean isSelected, int passCode, int deviceStatus, String lastUpdateDate){
        // customName takes the passed name, while deviceName is derived from the type by
        // setDeviceData.
        this.customName = deviceName;
        this.uuid = devicePeripheralUUID;
        this.mac = mac;
        this.type = deviceType;
        setDeviceData();
        this.isSelected = isSelected;
        this.RSSI = -120;
        this.isHighBattery = false;
        this.dial = 0;
        this.passCode = passCode;
        this.setDeviceStatus(deviceStatus);
        this.lastUpdate = lastUpdateDate;
        // -1 stands for an unknown reading. setPowerDC maps it to dc_nopower, and for the two AC
        // types setPowerAC maps it to ac_empty.
        setPowerAC(-1);
        setPowerDC(-1);

    }

    /**
     * Builds a device from a scan record. The record must reach offset 36 for the reads below, and
     * offset 42 when the type is positive, because setMac then copies bytes 37 to 42.
     */
    public iWaterDevice(String devicePeripheralUUID, byte[] bytes){
        this.uuid = devicePeripheralUUID;
        // Set before setDeviceData. Known types overwrite it, while an unknown type leaves it
        // true.
        this.isRainSensorSupport = true;
        this.scanRecord = bytes;
        // The byte is sign-extended, so values above 127 become negative. setDeviceData then
        // matches no case, and setMac skips the MAC.
        this.type = bytes[33];
        setDeviceData();
        setMac();
        // Must follow setDeviceData so the custom name starts as the model's display name.
        this.customName = deviceName;
        this.RSSI = -120;
        this.isHighBattery = false;
        this.dial = 0;
        this.passCode = 0;
        this.setDeviceStatus(DEVICE_STATUS_NEW_DEVICE);
        this.lastUpdate = "";
        // Both power bytes are sign-extended, so 0x80 and above arrive as negative numbers.
        // setPowerDC shows a negative value as no power.
        setPowerAC(bytes[36]);
        setPowerDC(bytes[35]);


    }


    /**
     * Fields are changed only for a matching type. With no match the byte-array constructor keeps
     * deviceName at its default, and totalZone, icon and image stay 0. With no match the
     * stored-values constructor leaves isRainSensorSupport null.
     */
    public  void setDeviceData(){

        switch (this.type){
            case DEVICE_TYPE_2CH_MANIFOLD_SOLAR:
                deviceName = "Manifold Solar (2 Zones)";
                fullDeviceName = "2 way Self contained Tap Mounted Manifold DC Bluetooth Controller";
                totalZone = 2;
                model = "CO3112";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.co3012_co3014_icon;
                this.image = R.drawable.co3012_co3014;
                break;

            case DEVICE_TYPE_4CH_MANIFOLD_SOLAR:
                deviceName = "Manifold Solar (4 Zones)";
                fullDeviceName = "4 way Self contained Tap Mounted Manifold DC Bluetooth Controller";
                totalZone = 4;
                model = "CO3114";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.co3012_co3014_icon;
                this.image = R.drawable.co3012_co3014;
                break;
            case DEVICE_TYPE_TAP_TIMER_RELAY:
                deviceName = "Water Cell";
                fullDeviceName = "Single Station  Tank timer for use on Kobold DC battery misting Tank Pump Drive";
                totalZone = 1;
                model = "BTS1";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.co3013_icon;
                this.image = R.drawable.co3013;
                break;
            case DEVICE_TYPE_TAP_TIMER_COIL:
                deviceName = "Latching Valve Controller";
                fullDeviceName = "";
                totalZone = 1;
                model = "BTV1";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.btv1_icon;
                this.image = R.drawable.btv1;
                break;
            case DEVICE_TYPE_2CH_VALVE_BOX:
                deviceName = "Valve Box (2 Zones)";
                fullDeviceName = "2 Way 1\" wall mount valve system DC Solar Bluetooth Irrigation System";
                totalZone = 2;
                model = "CO3012";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.qc262_icon;
                this.image = R.drawable.qc262;
                break;
            case DEVICE_TYPE_4CH_VALVE_BOX:
                deviceName = "Valve Box (4 Zones)";
                fullDeviceName = "4 Way 1\" in ground valve box DC Solar Bluetooth Irrigation System";
                totalZone = 4;
                model = "CO3014";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.qc262_icon;
                this.image = R.drawable.qc262;
                break;
            case DEVICE_TYPE_4CH_LD_CONTROLLER_COIL:
                deviceName = "LD Controller (Coil)";
                fullDeviceName = "4 Station LD  DC Irrigation controller out door box for  4 way latching coil Manifold";
                totalZone = 4;
                model = "BTXL4";
                 earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                 lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.qc262_icon;
                this.image = R.drawable.qc262;
                break;
            // Only the two AC types, 8 and 9, report rain-sensor support and use the AC firmware
            // range.
            case DEVICE_TYPE_8CH_AC_CONTROLLER:
                deviceName = "AC Controller (8 Zones)";
                fullDeviceName = "8 Station SD AC Controller in out door inbuilt Transformer box";
                totalZone = 8;
                model = "BTX8";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_AC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_AC;
                this.isRainSensorSupport = true;
                this.icon = R.drawable.btx8_icon;
                this.image = R.drawable.btx8;
                break;
            case DEVICE_TYPE_6CH_AC_CONTROLLER:
                deviceName = "AC Controller (6 Zones)";
                fullDeviceName = "6 Station LD AC Controller in out door plug pack box";
                totalZone = 6;
                model = "BTX6";
                this.icon = R.drawable.btx6_icon;
                this.image = R.drawable.btx6;
                this.isRainSensorSupport = true;
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_AC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_AC;
                break;
            // Types 10 and 12 share deviceName, totalZone and drawables, so only fullDeviceName
            // and model tell them apart.
            case DEVICE_TYPE_TAP_TIMER_MOTOR_DRV8837:
                deviceName = "Single Tap Timer";
                fullDeviceName = "Single Tap Timer DRV8837";
                totalZone = 1;
                model = "BTX1B";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.qc262_icon;
                this.image = R.drawable.qc262;
                break;

            case DEVICE_TYPE_TAP_TIMER_MOTOR_H_BRIDGE:
                deviceName = "Single Tap Timer";
                fullDeviceName = "Single Tap Timer H-Bridge";
                totalZone = 1;
                model = "BTX1A";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.qc262_icon;
                this.image = R.drawable.qc262;
                break;

            case DEVICE_TYPE_4CH_LD_CONTROLLER_MOTOR:
                deviceName = "LD Controller (Motor)";
                fullDeviceName = "4 Station LD  DC Irrigation controller out door box for  single plug and play motor valves";
                totalZone = 4;
                model ="BTXM4";
                this.earliestFirmWareVersion = FIRMWARE_EARLIEST_VERSION_DC;
                this.lastFirmWareVersion = FIRMWARE_LAST_VERSION_DC;
                this.isRainSensorSupport = false;
                this.icon = R.drawable.qc262_icon;
                this.image = R.drawable.qc262;
                break;
        }
    }
    /**
     * ORs the low four bits of byte 43 into dial one bit at a time, the same as dial |=
     * scanRecord[43] & 0x0F. For example, 0x3A adds 0x0A. Bits already set in dial are kept.
     */
    public void setDial(){
        dial |=(scanRecord[43]&0x01);
        dial |=(scanRecord[43]&0x02);
        dial |=(scanRecord[43]&0x04);
        dial |=(scanRecord[43]&0x08);
    }
    /**
     * Type 0 and negative types skip the read, leaving mac as it was, which is null in the
     * byte-array constructor.
     */
    public void setMac(){
        if(type>0){
            mac = getMacAddress(scanRecord);
        }
    }
    /**
     * Writes each byte as two uppercase hex digits with no separators. Masking with 0xFF first
     * makes negative bytes map to 80 to FF, e.g. {0x0A, (byte)0xF3} gives "0AF3".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        char[] hexArray="0123456789ABCDEF".toCharArray();
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Copies scan-record bytes 37 to 42 in order, so the six-byte MAC becomes 12 hex characters
     * without colons.
     */
    public static String getMacAddress(byte[] scanRecord) {
        byte[] mac = new byte[6];
        mac[0] = scanRecord[37];
        mac[1] = scanRecord[38];
        mac[2] = scanRecord[39];
        mac[3] = scanRecord[40];
        mac[4] = scanRecord[41];
        mac[5] = scanRecord[42];
        return bytesToHex(mac);
    }
    /**
     * Reads bytes 44 and 45 as a big-endian unsigned 16-bit value. Masking the shifted high byte
     * with 0xFF00 drops its sign extension, e.g. 0x12 and 0x34 give 4660. The result is only
     * returned and logged, and the passCode field is left unchanged.
     */
    public  int getPassCodeInAdvertisingData(byte[] scanRecord) {
        int passCode = ((scanRecord[44])<<8&0xFF00)+(scanRecord[45]&0xFF);
        Log.i("passCode",String.valueOf(passCode));
        return passCode;
    }

    /**
     * A status outside 0 to 3 still sets deviceStatus but leaves updateImage unchanged, which is 0
     * if it was never set.
     */
    public void setDeviceStatus(int status){
        deviceStatus = status;
        switch (deviceStatus){
            case DEVICE_STATUS_NEW_DEVICE:
                this.updateImage = R.drawable.menu_update_grey;
                break;
            case DEVICE_STATUS_REQUIRES_UPDATE:
                this.updateImage = R.drawable.menu_update_blue;
                break;
            case DEVICE_STATUS_LAST_UPDATE:
                this.updateImage = R.drawable.menu_update_green;
                break;
            case DEVICE_STATUS_UPDATE_FAILED:
                this.updateImage = R.drawable.menu_update_orange;
                break;
        }
    }

    /**
     * Calls for non-AC types are ignored, leaving powerAC and imageAC at 0. For AC types, 100 or
     * more gives ac_full and anything below, including -1, gives ac_empty. When reached, the
     * else-if test is always true.
     */
    public void setPowerAC(int power){
        if(this.type == DEVICE_TYPE_6CH_AC_CONTROLLER||this.type == DEVICE_TYPE_8CH_AC_CONTROLLER ){
            this.powerAC = power;
            if(powerAC>=100){
                this.imageAC =  R.drawable.ac_full;
            }else if(powerAC<100) {
                this.imageAC = R.drawable.ac_empty;
            }
        }

    }
    /**
     * Unlike setPowerAC, this applies to every type. 75 or more gives dc_full, 0 to 74 gives
     * dc_empty, and any negative value, such as the -1 default, gives dc_nopower.
     */
    public void setPowerDC(int power) {
        this.powerDC = power;
        Log.i(TAG, "setPowerDC: " + String.valueOf(power));
        if (powerDC >= 75) {
            this.imageDC = R.drawable.dc_full;
        } else if (powerDC < 75 && powerDC >= 0) {
            this.imageDC = R.drawable.dc_empty;
        } else {
            this.imageDC = R.drawable.dc_nopower;
        }
    }
}
