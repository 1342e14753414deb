/*
 * A Button that draws its label in a bundled Helvetica asset font, shown as written. When the
 * isSquareButton XML attribute is true, it measures itself as a square whose side is the smaller
 * of the width and height the parent offers.
 */
package au.com.cybeza.igardener;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
    private static final String TAG = "CustomButton";

    private Boolean isSquareButton = false;

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The one-argument constructor skips this read, so buttons built in code are never square.
        getIsSquareButtonInXml(attrs);
        setType(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        getIsSquareButtonInXml(attrs);
        setType(context);
    }

    public CustomButton(Context context) {
        super(context);
        setType(context);
    }

    private void getIsSquareButtonInXml(AttributeSet attrs){
        // Read with no namespace and defaulting to false when the attribute is absent.
        isSquareButton = attrs.getAttributeBooleanValue(null, "isSquareButton", false);
    }

    private void setType(Context context){
        Typeface typefaceFont = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica-normal.ttf");
        this.setTypeface(typefaceFont);
        this.setTransformationMethod(null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int height) {
        super.onMeasure(widthMeasureSpec, height);

        if (isSquareButton){
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);

            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(height);
            // A 300 by 200 offer gives a 200 by 200 button.
            int sideSize = (parentWidth > parentHeight ? parentHeight : parentWidth );
            setMeasuredDimension(sideSize, sideSize);
        }
    }
}
