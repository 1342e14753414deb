/*
 * Keeps the help page for the current screen as an asset URL: callers pick a screen with
 * setHelpIndex, which sets helpPathString, and then read that string, usually through the one
 * instance from shareHelpData.
 */
package au.com.cybeza.holmanlightlabrary.Help;

public class LightHelpData {

    //String for Help Path
    public String helpPathString;
    private int helpIndex;

    public static final int HELP_INDEX_MY_LIGHT = 0 ;
    public static final int HELP_INDEX_EDIT_MY_LIGHT = 1;
    public static final int HELP_INDEX_COLOR = 2;
    public static final int HELP_INDEX_FX = 3 ;
    public static final int HELP_INDEX_TIMER = 4 ;

    /**
     * Created on the first shareHelpData call and reused after that; the public constructor can
     * still make separate instances.
     */
    public static LightHelpData helpData;

    public LightHelpData() {

        // Starts on the My Lights page, so helpPathString is set as soon as an instance exists.
        setHelpIndex(HELP_INDEX_MY_LIGHT);
    }

    public static LightHelpData shareHelpData(){
        if(helpData == null){
            helpData = new LightHelpData();
        }
        return helpData;
    }

    public void setHelpIndex(int index) {
        // An index outside 0 to 4 is still stored but matches no case, so helpPathString keeps its
        // previous page.
        this.helpIndex = index;

        // Pick the help page for the selected screen
        switch (helpIndex) {
            case HELP_INDEX_MY_LIGHT: {
                helpPathString = "file:///android_asset/html/My_Lights_Help_v2.html";
                break;
            }
            case HELP_INDEX_EDIT_MY_LIGHT: {
                helpPathString = "file:///android_asset/html/Edit_My_Lights_Help_v2.html";
                break;
            }
            case HELP_INDEX_COLOR: {
                helpPathString = "file:///android_asset/html/Colour_Selector_Help_v1.html";
                break;
            }
            case HELP_INDEX_FX: {
                helpPathString = "file:///android_asset/html/Select_Fx_Help_v2.html";
                break;
            }
            case HELP_INDEX_TIMER: {
                helpPathString = "file:///android_asset/html/Select_Timer_Help_v1.html";
                break;
            }
        }

    }
}
