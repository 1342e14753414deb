/*
 * Holds one shared help selection. A single instance is created lazily and maps one of four index
 * constants to a bundled HTML asset path in helpPathString, so callers set the index and then read
 * the path. A new instance starts on the device-management page.
 */
package au.com.cybeza.igardener.iWater.Help;

public class HelpData {
    public static HelpData helpData;
    public static final int HELP_INDEX_SCHEDULE =0;
    public static final int HELP_INDEX_MANUAL_WATER =1;
    public static final int HELP_INDEX_RAIN_SENSOR =2;
    public static final int HELP_INDEX_MANAGE_MY_DEVICE =3;

    public String helpPathString;
    private int helpIndex;
    public  HelpData(){
        setHelpIndex(HELP_INDEX_MANAGE_MY_DEVICE);
    }
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static HelpData shareHelpData(){
        if(helpData== null){
            helpData = new HelpData();
        }
        return helpData;
    }
    /**
     * An index outside the four constants matches no case, so helpIndex changes but helpPathString
     * keeps its previous value.
     */
    public void setHelpIndex(int index){
        helpIndex = index;
        switch (helpIndex){
            case HELP_INDEX_SCHEDULE:
                helpPathString = "file:///android_asset/html/Zone_Management_Help_v3.html";
                break;
            case HELP_INDEX_MANUAL_WATER:
                helpPathString = "file:///android_asset/html/Manual_Watering_Help_v4.html";
                break;
            case HELP_INDEX_RAIN_SENSOR:
                helpPathString = "file:///android_asset/html/Rain_Sensor_Help_v2.html";
                break;
            case HELP_INDEX_MANAGE_MY_DEVICE:
                helpPathString = "file:///android_asset/html/Manage_My_Devices_Help_v2.html";
                break;
        }
    }

}
