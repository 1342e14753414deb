/*
 * A TextView that loads a Helvetica asset font chosen by the font_type XML attribute and spaces
 * its letters out. Every setText call goes through applyLetterSpacing, which keeps the plain text
 * in originalText and displays a version with a scaled non-breaking space between letters. getText
 * returns the plain text only after setLetterSpacing has been called.
 */
package au.com.cybeza.igardener;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomerTextView extends TextView {
    private final String TAG = getClass().getSimpleName();

    private float letterSpacing = LetterSpacing.BIGGEST;
    // No initializer: it would run after the TextView constructor's setText and clear the text.
    private CharSequence originalText;
    private Boolean canSetSpace = false;

    public static final String HELVETICA = "fonts/helvetica-normal.ttf";
    public static final String HELVETICA_BOLD = "fonts/helvetica-Bold.ttf";

    public static int NORMAL = 0, BOLD = 1;

    public CustomerTextView(Context context) {
        super(context);
    }

    public CustomerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(canSetSpace){
            originalText = super.getText();
            invalidate();
        }
        setType(context, attrs);

    }

    public CustomerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context, attrs);
    }

    private void applyLetterSpacing() {
        if(this != null && originalText != null) {
            // Builds the spaced text: "abc" becomes a, space, b, space, c, so the spaces fall on
            // the odd indices 1 and 3.
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < originalText.length(); i++) {
                builder.append(originalText.charAt(i) + "");
                if(i+1 < originalText.length()) {
                    builder.append("\u00A0");
                }
            }
            SpannableString finalText = new SpannableString(builder.toString());

            if(builder.toString().length() > 1) {
                for(int i = 1; i < builder.toString().length(); i += 2) {
                    // Each space is scaled to (letterSpacing + 1) / 10 of its width; at BIGGEST
                    // 0.2 that is 0.12, and at NORMAL 0 it is 0.1.
                    finalText.setSpan(new ScaleXSpan((letterSpacing+1)/10), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            super.setText(finalText, BufferType.SPANNABLE);
        }
    }

    private void setType(Context context, AttributeSet attrs){
        Typeface typefaceFont = null;
        // Read with no namespace; 1 picks the bold font and any other value the regular one.
        int fontType = attrs.getAttributeIntValue(null, "font_type", NORMAL);
        if(fontType == BOLD){
            typefaceFont = Typeface.createFromAsset(context.getAssets(), HELVETICA_BOLD);

        }else{
            typefaceFont = Typeface.createFromAsset(context.getAssets(), HELVETICA);
        }
        this.setTypeface(typefaceFont);
        // Padding is cleared after the font is set, overriding any padding given in XML.
        this.setPadding(0,0,0,0);
    }

    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    @Override
    public CharSequence getText() {
        // canSetSpace is still null while the TextView constructor runs, because field
        // initializers run after it; in that case, as with false, the displayed spaced text is
        // returned.
        return canSetSpace == null ? super.getText() : canSetSpace ? originalText : super.getText();
    }

    public void setFont(Context context, String assetPath) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), assetPath);
        this.setTypeface(tf);
    }

    public void setLetterSpacing(float letterSpacing) {
        this.canSetSpace = true;
        this.letterSpacing = letterSpacing;
        applyLetterSpacing();
    }

    public void setText(CharSequence text, BufferType type) {
        // Overriding this overload also catches the other setText forms, which route to it; the
        // type argument is ignored and the result is always set as spannable.
        this.originalText = text;
        applyLetterSpacing();
    }

    public class LetterSpacing{
        public static final float NORMAL = 0.0f;
        public static final float NORMALBIG = 0.025f;
        public static final float BIG = 0.05f;
        public static final float BIGGEST = 0.2f;
    }
}
