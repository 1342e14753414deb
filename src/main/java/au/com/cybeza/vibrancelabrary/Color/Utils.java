package au.com.cybeza.vibrancelabrary.Color;

import android.graphics.Color;

/**
 * Angles of the colour wheel. An angle is in degrees, 0 to 360, clockwise on the screen from the
 * right of the centre, and it is the hue of the colour: 0 red, 120 green, 240 blue.
 */
public class Utils {

    public static float getAngle(float cx, float cy, float x, float y) {
        float angle = (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * @return the colour as 0xRRGGBB, with no alpha.
     */
    public static int getColorByAngle(float angle) {
        return Color.HSVToColor(new float[]{angle % 360, 1, 1}) & 0xffffff;
    }

    public static float getAngleFromColor(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb | 0xff000000, hsv);
        return hsv[0];
    }
}
