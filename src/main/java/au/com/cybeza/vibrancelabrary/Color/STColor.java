/*
 * Splits a 0xRRGGBB integer into red, green and blue bytes plus an opaque Android colour,
 * recomputing all of them on each setHexColor call.
 */
package au.com.cybeza.vibrancelabrary.Color;

import android.graphics.Color;

/**
 * [STColor] The save color data structure.
 */
public class STColor {

    public int hexColor;
    public int red;
    public int green;
    public int blue;
    public int javaColor;
    private final String TAG = getClass().getSimpleName();

    public STColor(int hex) {
        setHexColor(hex);
    }

    public int getHexColor() {
        return hexColor;
    }

    public void setHexColor(int hex) {
        hexColor = hex;
        // Example: 0x12AB34 gives red 0x12, green 0xAB and blue 0x34.
        red = (hex >> 16) & 0xFF;
        green = (hex >> 8) & 0xFF;
        blue = (hex) & 0xFF;
        javaColor = Color.argb(255, red, green, blue);
    }
}
