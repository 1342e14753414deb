package au.com.cybeza.vibrancelabrary.Support.Database;

/**
 *
 * Store information of single show.
 */

public class VibranceShow {

    // key
    public int key;

    // weekDay: each bit (set 1) represents a day of the week
    // BIT0 = Mon, BIT1 = Tue, BIT2 = Wed, BIT3 = Thu, BIT4 = Fri, BIT5 = Sat, BIT6 = Sun
    public int weekDay;

    // enable
    // BIT0: start time
    // BIT1: stop time
    public int enable;

    // startHour
    public int startHour;

    // startMin
    public int startMin;

    // stopHour
    public int stopHour;

    // stopMin
    public int stopMin;

    // sceneOrders
    // 32 element array
    // storing the scene order array
    public static final int MAX_COUNT_OF_SCENES = 32;
    public int[] sceneOrders;
    public int startScene;
    public int stopScene;
    public int totalScene;

    public VibranceShow(int key){
        this.sceneOrders = new int[MAX_COUNT_OF_SCENES];
        this.key = key;
        // 0xFF sets bits 0-7, so bits 0-6 select all seven days. The timer screen rebuilds the
        // value from bits 0-6 only when it saves.
        this.weekDay = 0xFF;
        // By default only the stop time (BIT1) is enabled.
        this.enable = 0b10;
        this.startHour = 18;
        this.startMin = 0;
        this.stopHour = 23;
        this.stopMin = 59;
        this.startScene = 0;
        this.stopScene = 0;
        this.totalScene = 1;
        // Scenes start in identity order: 0, 1, ..., 31.
        for(int i = 0; i < MAX_COUNT_OF_SCENES; i ++){
            this.sceneOrders[i] = i;
        }
    }
}
