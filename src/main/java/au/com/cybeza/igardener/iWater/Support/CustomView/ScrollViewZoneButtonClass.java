/*
 * Builds a horizontally scrolling row of numbered square zone buttons, one per zone in totalZone,
 * whose size is derived from the device's real screen size. Each constructor calls
 * setUpScrollViewContent, which creates the inner LinearLayout that addZoneButtons fills, so
 * addZoneButtons must not run before it. A click first asks the optional listener whether the
 * change may happen. If allowed, the click clears every button, selects the clicked one, stores
 * its 1-based number in zone and reports it back. Every rebuild starts with zone 1 selected.
 */
package au.com.cybeza.igardener.iWater.Support.CustomView;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import au.com.cybeza.igardener.CustomButton;
import au.com.cybeza.igardener.R;

public class ScrollViewZoneButtonClass extends HorizontalScrollView {
    /**
     * Callback pair for a click: OnZoneButtonWillClick can veto the change by returning false, and
     * OnZoneButtonClicked follows only when the change was allowed, with the new 1-based zone.
     */
    public interface OnZoneButtonClickListener {
        Boolean OnZoneButtonWillClick(int previousZone, int zone);
        void OnZoneButtonClicked(int zone);
    }
    /**
     * Currently selected zone, counted from 1 to match the button labels.
     */
    public int zone;
    /**
     * Static, so it is shared by every instance, and a change takes effect only at the next
     * addZoneButtons call.
     */
    public static int totalZone = 8;
    OnZoneButtonClickListener zoneButtonClickListener;
    CustomButton[] zoneButtons;
    private LinearLayout linearLayout;


    /**
     * Keeps the selected flag and the text colour together: white text when selected, black when
     * not.
     */
    private void setZoneButtonSelected(CustomButton zoneButton, Boolean isSelected) { //Zone switch
        if(isSelected) {
            zoneButton.setSelected(true);
            zoneButton.setTextColor(ContextCompat.getColor(zoneButton.getContext(), R.color.white));
        }
        else {
            zoneButton.setSelected(false);
            zoneButton.setTextColor(ContextCompat.getColor(zoneButton.getContext(), R.color.black));
        }
    }

    public void addZoneButtons(Context context) {
        if (linearLayout.getChildCount() != 0) { // Clear existing zone buttons before adding new ones
            linearLayout.removeAllViews();
        }
        // Uses the real display size, so the layout is sized from the full screen rather than from
        // this view's own measured size.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int spaceToLetf = dpToPx(20);

        // Button height starts at about a tenth of the screen height less a tenth of that, but it
        // may never exceed width/5.5. For example, a 960 px usable width and a 2160 px screen
        // height give 180 px, which is then capped to 174 px.
        double height  = size.y/10.8;
        double width  = size.x - spaceToLetf*2;

        Log.i("height: ", String.valueOf(height));
        Log.i("width: ", String.valueOf(width));
        int itemWidth = (int) width;
        double min = 5.5;
        int zoneButtonHeight = (int) (height - height/10);
        Log.i("zoneButtonHeight: ", String.valueOf(zoneButtonHeight));
        Log.i("setDayButton: zoneButtonHeight", String.valueOf(zoneButtonHeight));
        Log.i("setDayButton: width", String.valueOf(width));
        Log.i("setDayButton: padding", String.valueOf(width/min/4));
        Log.i("setDayButton: (width/6)", String.valueOf(width/min));

        if (zoneButtonHeight > (int) (width/min)) {
            zoneButtonHeight = (int) (width/min);
        }
        // With 174 px buttons, margin is 14 and padding is 28, so eight zones need 174*8 + 28*7 +
        // 28 = 1616 px. That is wider than 960 px, so the row scrolls instead of being centred.
        int margin = zoneButtonHeight/12;
        int padding = margin*2;
        int zoneTotalWidth = zoneButtonHeight * totalZone+padding*(totalZone-1)+margin*2;

        // A new array replaces the old one, so click handlers built in an earlier pass index into
        // this new set of buttons.
        zoneButtons = new CustomButton[totalZone];
        for (int i=0; i<zoneButtons.length; i++) {
            zoneButtons[i] =  new CustomButton(context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(zoneButtonHeight, zoneButtonHeight);
            // When the row is too wide, every button gets the same margins. Otherwise only the
            // first button gets a larger left margin that centres the row. For example, a 808 px
            // row in 960 px gets a left margin of (960-808+28)/2 = 90.
            if (zoneTotalWidth > itemWidth) {
                param.setMargins(margin,margin/2,margin,0);
            }else{
                if (i == 0) {
                    // Centre the row of buttons when it fits within the available width
                    param.setMargins((itemWidth-zoneTotalWidth+margin*2)/2, margin/2, margin, 0);
                }else{
                    param.setMargins(margin,margin/2,margin,0);
                }
            }
            zoneButtons[i].setPadding(0,0,0,0);
            zoneButtons[i].setLayoutParams(param);
            zoneButtons[i].setBackgroundResource(R.drawable.button_zone);
            zoneButtons[i].setText(String.valueOf(i+1));
            zoneButtons[i].setGravity(Gravity.CENTER);
            zoneButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);

            linearLayout.addView(zoneButtons[i]);
            // The loop index is copied to a final local so that the anonymous listener can capture
            // it.
            final int finalI = i;
            zoneButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Defaults to true, so the change goes ahead when no listener is set.
                    Boolean clickType = true;
                    // Read before zone is overwritten, so the veto callback sees both the old and
                    // the new zone.
                    int previousZone = zone;
                    // Only the pass where j equals the clicked index does any work. The local zone
                    // inside shadows the field and holds the 1-based number passed to the veto
                    // callback.
                    for (int j=0; j<totalZone; j++) {
                        if (j == finalI) {
                            int zone = j +1;
                            if (zoneButtonClickListener != null) {
                                clickType = zoneButtonClickListener.OnZoneButtonWillClick(previousZone, zone);
                            }
                            if (clickType == true) {
                                // Clears all buttons first so that exactly one stays selected.
                                for (int i = 0; i< zoneButtons.length; i++) {
                                    setZoneButtonSelected(zoneButtons[i], false);
                                }
                                ScrollViewZoneButtonClass.this.zone = j +1;
                                setZoneButtonSelected(zoneButtons[j], true);
                                if (zoneButtonClickListener != null) {
                                    zoneButtonClickListener.OnZoneButtonClicked(ScrollViewZoneButtonClass.this.zone);
                                }
                            }
                        }
                    }
                }
            });
        }
        // A rebuilt bar starts again at zone 1, so the field matches the selected button.
        zone = 1;
        setZoneButtonSelected(zoneButtons[0], true);
    }

    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline; for example, xdpi
     * 480 turns 20 dp into 60 px.
     */
    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
        return Math.round(dp* (displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Hiding collapses the bar to zero layout weight, and showing restores a weight of 1.1. The
     * cast requires this view's layout params to be LinearLayout.LayoutParams.
     */
    public void setHidden(Boolean isHidden) { // hide or show zone bar
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
        if (isHidden == true) {
            layoutParams.weight = 0.0f;
        }else{
            layoutParams.weight = 1.1f;
        }
        setLayoutParams(layoutParams);
    }

    public void setOnZoneButtonClickListener(final OnZoneButtonClickListener buttonClickListener) {
        zoneButtonClickListener = buttonClickListener;
    }

    public void setUpScrollViewContent(Context context){
        zone = 1;

        // create a LinearLayout in program using LayoutParams
        linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content width lets the row grow past the screen so the HorizontalScrollView can
        // scroll it.
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        addView(linearLayout);
        addZoneButtons(linearLayout.getContext());
    }

    public ScrollViewZoneButtonClass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpScrollViewContent(context);
    }

    public ScrollViewZoneButtonClass(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScrollViewContent(context);
    }

    public ScrollViewZoneButtonClass(Context context) {
        super(context);
        setUpScrollViewContent(context);
    }
}
