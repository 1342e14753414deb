/*
 * Converts a colour value from 0 to 255 into an opaque ARGB colour by walking a hue wheel in six
 * bands of 42 steps: red to yellow, green, cyan, blue, magenta and back toward red. In each band
 * one channel ramps by 255/42 ≈ 6.0714 per step.
 */
package au.com.cybeza.holmanlightlabrary.Color;

import android.graphics.Color;

public class LightColorAdaptor {
    public static int colorDataToColor(int colorData) {
        int[] rgb = new int[3];

        if (colorData >= 0 && colorData < 42) {
            rgb[0] = 255;
            // For example, 21 gives 21 × 6.0714 = 127.5, truncated to 127, so the colour is (255,
            // 127, 0).
            rgb[1] = (int)(colorData * 6.071428571428571);
            rgb[2] = 0;
        }

        if (colorData >= 42 && colorData < 84) {
            rgb[0] = (int)(255 - (colorData - 42) * 6.071428571428571);
            rgb[1] = 255;
            rgb[2] = 0;
        }

        if (colorData >= 84 && colorData < 126) {
            rgb[0] = 0;
            rgb[1] = 255;
            rgb[2] = (int)((colorData - 84) * 6.071428571428571);
        }

        if (colorData >= 126 && colorData < 168) {
            rgb[0] = 0;
            rgb[1] = (int)(255 - (colorData - 126) * 6.071428571428571);
            rgb[2] = 255;
        }

        if (colorData >= 168 && colorData < 210) {
            rgb[0] = (int)((colorData - 168) * 6.071428571428571);
            rgb[1] = 0;
            rgb[2] = 255;
        }

        if (colorData >= 210 && colorData <= 255) {
            rgb[0] = 255;
            rgb[1] = 0;

            // The last band has 46 values, so the ramp overshoots: 253 gives 43 × 6.0714 ≈ 261,
            // which exceeds 255, so blue is set to 0. Values outside 0 to 255 match no band and
            // come out black.
            if ((colorData - 210) * 6.071428571428571 > 255) {
                rgb[2] = 0;
            } else {
                rgb[2] = (int)(255 - (colorData - 210) * 6.071428571428571);
            }
        }

        return Color.argb(255, rgb[0], rgb[1], rgb[2]);
    }
}
