/*
 * Plain mutable record for one scene, keyed by an int, holding run time, flash settings, speed,
 * start and stop colours, maximum intensity and the selected preset.
 */
package au.com.cybeza.vibrancelabrary.Support.Database;

import au.com.cybeza.vibrancelabrary.Color.STColor;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;

/**
 *
 * Store information of single scene.
 */

public class VibranceScene {
    // key
    public int key;

    // scene content
    public int runTime;
    public int flashSwitch;
    public int flashIndex;
    public int speed;

    public STColor startColor;
    public STColor stopColor;

    public int maxIntensity;
    public int selectedPreset;

    /**
     * Defaults are run time 0, flashSwitch 0, the colour-loop effect, speed 100, colours 0xFF0000
     * to 0x000000, intensity 255 and preset -1.
     */
    public VibranceScene(int key){
        this.key = key;
        this.runTime = 0;
        this.flashSwitch = 0;
        this.flashIndex = VibranceIdentifier.VIBRANCE_FX_COLOR_LOOP;
        this.speed = 100;
        this.startColor = new STColor(0xFF0000);
        this.stopColor = new STColor(0x000000);
        this.maxIntensity = 255;
        this.selectedPreset = -1;
    }


}
