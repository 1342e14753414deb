/*
 * Holds border settings: orientation, width and style as plain ints, plus a colour that starts as
 * white. Style is given to the constructor and the rest come from setters. Nothing here draws the
 * border or checks the values.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.graphics.Color;

public class Border {
    private int orientation;
    private int width;
    private int style;
    private int color = Color.WHITE;

    public Border(int style) {
        this.style = style;
    }

    public int getColor() {
        return color;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getStyle() {
        return style;
    }

    public int getWidth() {
        return width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
