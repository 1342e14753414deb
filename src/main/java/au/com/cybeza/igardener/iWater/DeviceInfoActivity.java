/*
 * Shows a detail screen for the first device in the shared database list and fills a fixed list of
 * rows with data read over Bluetooth. On create it builds the rows with empty readings and then
 * connects to the saved device. The read callback chains a passcode read, then a clock read, then
 * a device info read, and parses each reply into string fields. Parsing only stores text in those
 * fields. The rows are refreshed from the fields on the UI thread when the device disconnects,
 * which also hides the connecting overlay.
 */
package au.com.cybeza.igardener.iWater;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.BlueTooth;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;

import java.util.ArrayList;

public class DeviceInfoActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Rows in display order. updateDeviceInfo writes into them by position, so their order here
     * must match its switch.
     */
    private ArrayList<DeviceInfoItem> deviceInfoItems;
    DataBase dataBaseDeviceInfo;
    BlueTooth iWaterDeviceInfo;
    private DeviceListAdaptor deviceListAdaptor;

    /**
     * Display strings filled by the two parse methods and copied into rows by updateDeviceInfo.
     * They start empty, so the reading rows stay blank until the first read cycle ends.
     */
    String dial = "";
    String connectedValve = "";
    String voltageDC = "";
    String voltageValve = "";
    String valveVoltageOK = "";
    String battery9VVoltageOK = "";
    String versionFirmware = "";
    String versionProtocol = "";
    String rainSensorSwitch = "";
    String rainSensorStatus = "";
    String watering = "";
    String clock = "";
    String date = "";

    /**
     * Maps the dial byte to a label: 1 to 8 give "Valve n", and 9 to 12 give LOCK, OFF, RUN and
     * SYSTEST. Any other value, including 0, leaves "Not available".
     */
    private String dialPositionStringInPostion(int positon){
        String positionString = "Not available";
        switch (positon){
            case 1 :
                positionString = "Valve 1";
                break;
            case 2:{
                positionString = "Valve 2";
                break;
            }
            case 3:{
                positionString = "Valve 3";
                break;
            }
            case 4:{
                positionString = "Valve 4";
                break;
            }
            case 5:{
                positionString = "Valve 5";
                break;
            }
            case 6:{
                positionString = "Valve 6";
                break;
            }
            case 7:{
                positionString = "Valve 7";
                break;
            }
            case 8:{
                positionString = "Valve 8";
                break;
            }
            case 9:{
                positionString = "LOCK";
                break;
            }
            case 10:{
                positionString = "OFF";
                break;
            }
            case 11:{
                positionString = "RUN";
                break;
            }
            case 12:{
                positionString = "SYSTEST";
                break;
            }
        }

        return positionString;
    }

    /**
     * Turns a 1-based month into a three-letter name, e.g. 3 gives MAR. Values outside 1 to 12
     * give an empty string, so the date text then has nothing between its dashes.
     */
    private String getMonthStringByInt(int month){
        String monthString = "";

        switch (month) {
            case 1:
                monthString = "JAN";
                break;
            case 2:
                monthString = "FEB";
                break;
            case 3:
                monthString = "MAR";
                break;
            case 4:
                monthString = "APR";
                break;
            case 5:
                monthString = "MAY";
                break;
            case 6:
                monthString = "JUN";
                break;
            case 7:
                monthString = "JUL";
                break;
            case 8:
                monthString = "AUG";
                break;
            case 9:
                monthString = "SEP";
                break;
            case 10:
                monthString = "OCT";
                break;
            case 11:
                monthString = "NOV";
                break;
            case 12:
                monthString = "DEC";
                break;
            default:
                break;
        }

        return monthString;
    }

    /**
     * Weekdays are 0-based starting at Monday, so 0 gives MON and 6 gives SUN; any other value
     * gives an empty string.
     */
    private String getWeekDayStringByInt(int weekday){
        String weekdayString = "";

        switch (weekday) {
            case 0:
                weekdayString = "MON";
                break;
            case 1:
                weekdayString = "TUE";
                break;
            case 2:
                weekdayString = "WED";
                break;
            case 3:
                weekdayString = "THU";
                break;
            case 4:
                weekdayString = "FRI";
                break;
            case 5:
                weekdayString = "SAT";
                break;
            case 6:
                weekdayString = "SUN";
                break;
            default:
                break;
        }
        return weekdayString;
    }

    /**
     * Called from Bluetooth callbacks as well as from UI handlers, so the visibility change is
     * posted to the UI thread. INVISIBLE keeps the overlay's space in the layout.
     */
    private void setConnectingViewVisible(final Boolean visible){
        final RelativeLayout viewConnectingTabBar = this.findViewById(R.id.viewConnectingDeviceInfo);
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    viewConnectingTabBar.setVisibility(View.VISIBLE);
                } else {
                    viewConnectingTabBar.setVisibility(View.INVISIBLE);
                }
            }
        };
        runOnUiThread(myRunnable);
    }

    private void setDeviceImage(){
        // Like the other setup methods here, reads entry 0 of the shared device list, so the list
        // must hold at least one device before this screen opens.
        iWaterDevice iwaterDevice = dataBaseDeviceInfo.iWaterDevices.get(0);
        ImageView imageView = this.findViewById(R.id.imageViewDevicePhoto);
        imageView.setImageResource(iwaterDevice.image);

    }

    private void setRenameButton(){
        ImageButton button = this.findViewById(R.id.imageButtonRename);
        final CustomerTextView textViewDeviceInfoName = this.findViewById(R.id.textViewDeviceInfoName);
        textViewDeviceInfoName.setText(dataBaseDeviceInfo.iWaterDevices.get(0).customName);
        button.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Taps are ignored while connecting. Otherwise the rename alert is shown, and the
                // listener copies the chosen name into the header label.
                if (!iWaterDeviceInfo.isConnecting) {
                    dataBaseDeviceInfo.showRenameAlert(DeviceInfoActivity.this);
                    dataBaseDeviceInfo.setOnFinishedRenameListener(new DataBase.OnFinishedRenameListener() {
                        @Override
                        public void OnFinishedRename(String newName) {
                            textViewDeviceInfoName.setText(newName);
                        }
                    });
                }
            }
        });
    }

    private void setUpDeviceInfoListView(){

        iWaterDevice iwaterDevice = dataBaseDeviceInfo.iWaterDevices.get(0);
        final ListView listView = this.findViewById(R.id.listViewDeviceInfo);
        // Row positions: 0 name, 1 header, 2 model, 3 valve count, 4 to 9 live readings, 10
        // header, 11 MAC, 12 to 18 live readings. Rows 0 to 3 and 11 come from the stored record,
        // and the rest start from the current field values.
        deviceInfoItems = new ArrayList<DeviceInfoItem>();
        deviceInfoItems.add(new DeviceInfoItem("Name",iwaterDevice.deviceName,false));
        deviceInfoItems.add(new DeviceInfoItem("Device Infomation","",true));
        deviceInfoItems.add(new DeviceInfoItem("Model",iwaterDevice.model,false));
        deviceInfoItems.add(new DeviceInfoItem("Number of valves",String.valueOf(iwaterDevice.totalZone),false));
        deviceInfoItems.add(new DeviceInfoItem("Dial postion",dial,false));
        deviceInfoItems.add(new DeviceInfoItem("Connected valve",connectedValve,false));
        deviceInfoItems.add(new DeviceInfoItem("Valve Voltage",voltageValve,false));
        deviceInfoItems.add(new DeviceInfoItem("9V Battery Voltage",voltageDC,false));
        deviceInfoItems.add(new DeviceInfoItem("Valve voltage OK",valveVoltageOK,false));
        deviceInfoItems.add(new DeviceInfoItem("9V Battery Voltage OK",battery9VVoltageOK,false));
        deviceInfoItems.add(new DeviceInfoItem("Technical Information","",true));
        deviceInfoItems.add(new DeviceInfoItem("MAC Address",dataBaseDeviceInfo.iWaterDevices.get(0).mac,false));
        deviceInfoItems.add(new DeviceInfoItem("Firmware version",versionFirmware,false));
        deviceInfoItems.add(new DeviceInfoItem("Protocol version",versionProtocol,false));
        deviceInfoItems.add(new DeviceInfoItem("Rain sensor switch",rainSensorSwitch,false));
        deviceInfoItems.add(new DeviceInfoItem("Rain sensor status",rainSensorStatus,false));
        deviceInfoItems.add(new DeviceInfoItem("Watering",watering,false));
        deviceInfoItems.add(new DeviceInfoItem("Device clock",clock,false));
        deviceInfoItems.add(new DeviceInfoItem("Device date",date,false));

        deviceListAdaptor = new DeviceListAdaptor(this, deviceInfoItems);
        listView.setAdapter(deviceListAdaptor);

    }

    private void showDateByCharacteristic(BluetoothGattCharacteristic characteristic){
        final byte[] timeValues = characteristic.getValue();
        Log.i("time: ",iWaterDeviceInfo.bytesToHex(timeValues));

        // The year is big-endian in bytes 0 and 1, each masked so it does not sign-extend; e.g.
        // 0x08 and 0x00 give 2048. Bytes 2 to 7 hold month, day, weekday, hour, minute and second,
        // so the reply must be at least 8 bytes long.
        int year = (timeValues[0] << 8) & 0xff00|
                timeValues[1] & 0xff; // break into separate bytes
        int month = timeValues[2];
        int date = timeValues[3];
        int weekday = timeValues[4];
        int hour = timeValues[5];
        int minute = timeValues[6];
        int second = timeValues[7];
        // Each time part is zero-padded to two digits, e.g. 9, 5 and 7 give "09:05:07". The date
        // reads year-MON-dd followed by the weekday.
        clock = String.format("%02d",hour) + ":" + String.format("%02d",minute) + ":" + String.format("%02d",second);
        this.date = String.format("%d",year) + "-" + getMonthStringByInt(month) + "-" + String.format("%02d",date) + " " +getWeekDayStringByInt(weekday);

    }

    private void showdeviceInfoByCharacteristic(BluetoothGattCharacteristic characteristic){
        // The reply must be at least 11 bytes long. Bytes 5 to 7 are voltages in tenths of a volt,
        // so a raw 95 becomes 9.5.
        final byte[] infoValue = characteristic.getValue();
        byte fv1 =  infoValue[0];
        byte fv2 =  infoValue[1];
        byte protocol =  infoValue[2];
        byte deviceType = infoValue[3];
        byte positionValue =  infoValue[4];
        float voltageDC = (float) infoValue[5] / 10;
        float voltageValve = (float) infoValue[6] / 10;
        float voltageValveConnected = (float) infoValue[7] / 10;

        Log.i(TAG, "1 voltageDC: "+String.valueOf(infoValue[5]));
        Log.i(TAG, "2 voltageDC: "+String.valueOf(voltageDC));

        byte valveConnected = infoValue[7];
        // Byte 8 packs status bits: bit 0 is watering, bit 1 rain sensor enabled, bit 2 wet, and
        // bit 5 dial position valid. Bit 6 or bit 7 is the battery check, depending on the
        // protocol.
        byte flag = infoValue[8];
        byte connectedValve = infoValue[9];
        byte valveTest = infoValue[10];
        Log.i("flag: ",String.valueOf(flag));
        // The firmware number is fv1 as the high byte and fv2 as the low byte. Example: fv1 = 1
        // and fv2 = 2 give 258. Both are masked so that neither sign-extends.
        int result = 0;
        result |= (fv1 & 0xff) << 8;
        result |= (fv2 & 0xff);
        // Each test masks a single bit and passes the masked value to intToBoolean, so the
        // argument is either 0 or that bit's value, e.g. 4 for the wet bit.
        final boolean waterZoneIsOn =  dataBaseDeviceInfo.intToBoolean((flag & 1));
        final boolean rainSensorIsOn =  dataBaseDeviceInfo.intToBoolean((flag & 2));
        final boolean rainSensorIsWet =  dataBaseDeviceInfo.intToBoolean((flag & 4));
        final boolean dialPostionOn =  dataBaseDeviceInfo.intToBoolean((flag & 0x20));

        // A zero valve byte is shown as "---"; any other value prints as "0x" plus two hex digits,
        // e.g. 10 gives "0x0A".
        String connectedValveString = "---";
        if (connectedValve == 0){
            connectedValveString = "---";
        }else{
            connectedValveString = "0x" + String.format("%02X",connectedValve);
        }


        // By default the valve voltage row shows the connected-valve reading from byte 7. Only
        // protocol 1 or lower on the 8- or 6-channel AC controller types switches it to byte 6.
        String voltageValveConnectedString = String.valueOf(String.format("%.1f",voltageValveConnected)+"V");
        String voltageValveString =voltageValveConnectedString;

        if (protocol <= 1 && (deviceType == iWaterDevice.DEVICE_TYPE_8CH_AC_CONTROLLER || deviceType == iWaterDevice.DEVICE_TYPE_6CH_AC_CONTROLLER)) {

            voltageValveString = String.format("%.1f",voltageValve)+"V";
        }


        // The battery check bit moves with the protocol: at protocol 1 or lower it is bit 6, and
        // above that it is bit 7. Example: flag 0x40 gives 1 at protocol 1 but 0 at protocol 2.
        byte battery9VVoltageOK;
        if (protocol <= 1){
            battery9VVoltageOK = (byte)((flag >> 6) & 1);
            Log.i(TAG,"showdeviceInfoByCharacteristic versionProtocol <= 1: "+String.valueOf(battery9VVoltageOK));

        }else {
            battery9VVoltageOK = (byte)((flag >> 7) & 1);
            Log.i(TAG,"showdeviceInfoByCharacteristic versionProtocol > 1: "+String.valueOf(battery9VVoltageOK));

        }

        // The valve voltage check is bit 0 of byte 10. Both checks are shown as the digit 0 or 1.
        byte valveVoltageOK = (byte) (valveTest & 1);
        versionFirmware = String.valueOf(result);
        versionProtocol = String.valueOf(protocol);
        watering = waterZoneIsOn ? "Yes": "No";
        rainSensorSwitch = rainSensorIsOn ? "On": "Off";
        // The rain status is Wet or Dry only when the sensor switch bit is set; otherwise it is
        // N/A.
        rainSensorStatus = rainSensorIsOn ? rainSensorIsWet ? "Wet": "Dry" : "N/A";
        final String finalDialPostionString = dialPostionOn ? dialPositionStringInPostion(positionValue): "N/A";
        // Dial text appears only when bit 5 is set, e.g. flag 0x20 with position byte 3 gives
        // "Valve 3"; otherwise it is N/A.
        dial = dialPostionOn ? dialPositionStringInPostion(positionValue): "N/A";

        // A device is built from the reported type only to ask whether that model supports a rain
        // sensor. If it does not, both rain rows read N/A whatever the flag bits say.
        final iWaterDevice device = new iWaterDevice("NULL","NULL",  "NULL", deviceType , false, 0000, 0, "NULL");
        if ( !device.isRainSensorSupport){
            rainSensorSwitch = "N/A";
            rainSensorStatus = "N/A";
        }

        dial =finalDialPostionString;
        this.connectedValve = connectedValveString;
        this.voltageValve = voltageValveString;
        // Formatted with one decimal and a V suffix, e.g. 9.5 gives "9.5V".
        this.voltageDC = String.valueOf(String.format("%.1f",voltageDC)+"V");

        this.valveVoltageOK = String.valueOf(valveVoltageOK);
        this.battery9VVoltageOK = String.valueOf(battery9VVoltageOK);
        iWaterDeviceInfo.readDeviceInfo(true);
    }

    private void srollToTop() {
        final ScrollView scrollView = this.findViewById(R.id.scrollViewDeviceInfo);
        // Scrolling waits for layout so the content height is known. The listener then removes
        // itself, so later layout passes keep the user's scroll position.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * Closes the screen only when no connection is in progress; taps while connecting do nothing.
     */
    public void deviceInfoDackToMain(View view){
        if (!iWaterDeviceInfo.isConnecting) {
            this.finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database is fetched first because each setup step reads device 0 from it. Rows and
        // the adapter are built before setBlueTooth starts connecting, because the disconnect
        // callback updates them. The overlay is then shown for that first connection.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        dataBaseDeviceInfo = DataBase.shareDataBase(this);
        setRenameButton();
        setUpDeviceInfoListView();
        setDeviceImage();
        setBlueTooth();
        setConnectingViewVisible(true);
        srollToTop();
    }

    @Override
    protected void onPause(){
        // Every pause, including a move to another screen, forces the device link to disconnect.
        super.onPause();
        iWaterDeviceInfo.forceDisconnect();
    }

    public void refreshDeviceInfo (View view){
        // Ignored while connecting. Otherwise it shows the overlay and reconnects to the stored
        // device, and the listener set in setBlueTooth handles the replies again.
        if (!iWaterDeviceInfo.isConnecting) {
            setConnectingViewVisible(true);
            iWaterDeviceInfo.connectToSavedDevice(dataBaseDeviceInfo.iWaterDevices.get(0).uuid);
        }
    }

    public void setBlueTooth(){
        // The listener is registered before the connect call so that callbacks from the first
        // connection reach it.
        iWaterDeviceInfo = BlueTooth.initBlueTooth(this);
        iWaterDeviceInfo.setOnBlueToothConnectingListener(new BlueTooth.OnBlueToothConnectListener() {
            @Override
            public void OnBlueToothConnectionFinished() {

            }

            @Override
            public void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic) {
                // Reads run one after another: a passcode reply queues the clock read, and a clock
                // reply is parsed and queues the device info read. Any other characteristic is
                // parsed as device info. Parsing only fills fields, so nothing is shown yet.
                if (characteristic == iWaterDeviceInfo.characteristicPassCode) {
                    iWaterDeviceInfo.queueRequestCharacteristicValue(iWaterDeviceInfo.characteristicClock);
                } else if (characteristic == iWaterDeviceInfo.characteristicClock){
                    showDateByCharacteristic(characteristic);
                    iWaterDeviceInfo.queueRequestCharacteristicValue(iWaterDeviceInfo.characteristicDeviceInfo);
                }else {
                    showdeviceInfoByCharacteristic(characteristic);
                }
            }

            @Override
            public void OnBlueToothConnecting() {

            }

            @Override
            public void OnBlueToothConnectFailed() {
                // A failed connection only hides the overlay, and the rows keep their previous
                // text.
                setConnectingViewVisible(false);
            }

            @Override
            public void OnBlueToothDataDidDisconnected() {
                // A disconnect ends a read cycle, so the parsed fields are copied into the rows
                // and the overlay is hidden. Both run on the UI thread, where adapter updates must
                // happen.
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceInfo();
                        setConnectingViewVisible(false);
                    }
                };
                runOnUiThread(myRunnable);
            }
            @Override
            public void OnBlueToothFinishedAllAction() {

            }
        });
        iWaterDeviceInfo.connectToSavedDevice(dataBaseDeviceInfo.iWaterDevices.get(0).uuid);
    }

    public void updateDeviceInfo(){

        // Starts at row 4 because rows 0 to 3 come from the stored record. Rows 10 and 11 match no
        // case and keep their text. The case numbers must follow the order built in
        // setUpDeviceInfoListView.
        for (int i = 4;i<deviceInfoItems.size();i++) {
            DeviceInfoItem item = deviceInfoItems.get(i);
            switch(i){
                case 4:{
                    item.subTitle = dial;
                    break;
                }
                case 5:{
                    item.subTitle = connectedValve;
                    break;
                }
                case 6:{
                    item.subTitle = voltageValve;
                    break;
                }
                case 7:{
                    item.subTitle = voltageDC;
                    break;
                }
                case 8:{
                    item.subTitle = valveVoltageOK;
                    break;
                }
                case 9:{
                    item.subTitle = battery9VVoltageOK;
                    break;
                }
                case 12:{
                    item.subTitle = versionFirmware;
                    break;
                }
                case 13:{
                    item.subTitle = versionProtocol;
                    break;
                }
                case 14:{
                    item.subTitle = rainSensorSwitch;
                    break;
                }
                case 15:{
                    item.subTitle = rainSensorStatus;
                    break;
                }
                case 16:{
                    item.subTitle = watering;
                    break;
                }
                case 17:{
                    item.subTitle = clock;
                    break;
                }
                case 18:{
                    item.subTitle = date;
                    break;
                }
            }
            // The item is the same object already in the list, so this only stores it back.
            deviceInfoItems.set(i,item);

        }
        // Redraws the list so getView reads the new subtitles.
        deviceListAdaptor.notifyDataSetChanged();
    }

}
