/*
 * Maps a help topic index to the asset HTML page to show, and keeps it in one lazily created
 * shared instance that the help screen reads. Setting the index updates the path at once, and a
 * new instance starts on the first topic.
 */
package au.com.cybeza.vibrancelabrary.Help;

public class VibranceHelpData {

    public static final int HELP_INDEX_MY_LIGHT = 0;
    public static final int HELP_INDEX_EDIT_MY_LIGHT = 1;
    public static final int HELP_INDEX_COLOR = 2;
    public static final int HELP_INDEX_FX = 3;
    public static final int HELP_INDEX_TIMER = 4;
    public static final int HELP_INDEX_CONFIG = 5;

    public String helpPathString;
    private int helpIndex;

    public static VibranceHelpData helpData;

    public VibranceHelpData(){
        setHelpIndex(HELP_INDEX_MY_LIGHT);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so a chosen
     * topic persists across help screens.
     */
    static public VibranceHelpData shareHelpData() {
        if (helpData == null) {
            helpData = new VibranceHelpData();
        }
        return helpData;
    }

    public void setHelpIndex(int index) {
        helpIndex = index;
        // An index outside 0 to 5 matches no case. It is still stored, but helpPathString keeps
        // the previous page, e.g. setHelpIndex(9) after setHelpIndex(2) still gives the colour
        // page.
        switch (helpIndex) {
            case HELP_INDEX_MY_LIGHT:
                helpPathString = "file:///android_asset/html/My_Lights_Help_v5b.html";
                break;
            case HELP_INDEX_EDIT_MY_LIGHT:
                helpPathString = "file:///android_asset/html/Edit_My_Lights_Help_v2a.html";
                break;
            case HELP_INDEX_COLOR:
                helpPathString = "file:///android_asset/html/Colour_Selector_Help_v3.html";
                break;
            case HELP_INDEX_FX:
                helpPathString = "file:///android_asset/html/Select_Fx_Help_v2a.html";
                break;
            case HELP_INDEX_TIMER:
                helpPathString = "file:///android_asset/html/Edit_My_Scene_Help_v3.html";
                break;
            case HELP_INDEX_CONFIG:
                helpPathString = "file:///android_asset/html/Device_Configuration_Help_v3.html";
                break;
        }
    }

}
