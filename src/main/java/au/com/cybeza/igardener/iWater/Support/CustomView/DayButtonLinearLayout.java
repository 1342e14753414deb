/*
 * Lays out five fixed-label buttons in one row, sizing them from the screen's metrics with a 20dp
 * left inset. The buttons act as a single-choice group: a click marks only the clicked button as
 * selected, stores its index in selectedDayButton, and calls the will and did listener methods
 * before and after that change. The context-only constructor builds no buttons.
 */
package au.com.cybeza.igardener.iWater.Support.CustomView;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import au.com.cybeza.igardener.CustomButton;
import au.com.cybeza.igardener.R;

public class DayButtonLinearLayout extends LinearLayout {

    /**
     * Five buttons, matching the five cases of the label switch.
     */
    public final int totalDayButton = 5;
    public CustomButton[] dayButtons = new CustomButton[totalDayButton];

    /**
     * Index of the last clicked button. It is 0 before any click, even though no button is marked
     * selected then.
     */
    public int selectedDayButton = 0;

    int dayButtonHeight;
    int dayButtonWidth;

    /**
     * Will fires before the selection changes and Did after it. Both receive the previously
     * selected index, or 0 when none was selected.
     */
    public interface OnDayButtonClickListener {
        void OnDayButtonWillClick(int oldSelectedButton, int newSelectedButton);
        void OnDayButtonDidClicked(int oldSelectedButton, int newSelectedButton);
    }

    OnDayButtonClickListener dayButtonClickListener;

    public void setOnDayButtonClickListener(OnDayButtonClickListener listener){
        this.dayButtonClickListener = listener;
    }

    public DayButtonLinearLayout(Context context) {
        super(context);
    }

    public DayButtonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDayButton(context);
    }

    public DayButtonLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDayButton(context);
    }

    private void setDayButton(final Context context){
        for(int i = 0 ; i < dayButtons.length ; i++){
            dayButtons[i] = new CustomButton(context);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        final int sideLength = dpToPx(20);

        // Candidate sizes in px. For example, a 1080x1920 screen with a 55 px inset gives width
        // (1080 - 110) / 5.3 = 183 and height 1920 / 10.52 = 182.
        int width = (int) ((displayMetrics.widthPixels - (sideLength * 2))/5.3);
        int height = (int) ((displayMetrics.heightPixels)/10.52);

        dayButtonHeight = height;
        dayButtonWidth = height;

        // The smaller candidate is used for both sides so that each button is square; in the
        // example that is 182.
        if(dayButtonHeight > width){
            dayButtonWidth = width;
            dayButtonHeight = width;
        }else{
            dayButtonWidth = height;
            dayButtonHeight = height;
        }

        // Spreads the leftover width over the four gaps: (970 - 5 * 182) / 4 = 15 in the example.
        // Each button is at most 1/5.3 of the available width, so five of them never exceed it and
        // the gap is not negative.
        int margin = (int)((displayMetrics.widthPixels - (sideLength * 2) - (dayButtons.length  * dayButtonWidth))/(dayButtons.length - 1));

        for(int i = 0 ; i < dayButtons.length ; i++) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dayButtonWidth, dayButtonHeight);

            // The first button is offset by the side inset; each later one is offset by the shared
            // gap.
            if(i==0) {
                layoutParams.setMargins(sideLength, 0, 0, 0);
            }else{
                layoutParams.setMargins(margin,0,0,0);
            }
            dayButtons[i].setPadding(0,0,0,0);
            dayButtons[i].setGravity(Gravity.CENTER);
            dayButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,9);
            dayButtons[i].setLayoutParams(layoutParams);
            dayButtons[i].setBackgroundResource(R.drawable.button_day);
            dayButtons[i].setTextColor(ContextCompat.getColor(context, R.color.white));

            switch (i){
                case 0:
                    dayButtons[i].setText("7\nDAYS");
                    break;
                case 1:
                    dayButtons[i].setText("INTERVAL\nDAYS");
                    break;
                case 2:
                    dayButtons[i].setText("ODD\nDAYS");
                    break;
                case 3:
                    dayButtons[i].setText("EVEN\nDAYS");
                    break;
                case 4:
                    dayButtons[i].setText("CYCLE");
                    break;
            }

            final int finalI = i;
            dayButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Finds the currently selected button, keeping the last one found, or 0 if
                    // none is selected.
                    int oldButton = 0;
                    for(int y = 0 ; y < dayButtons.length ; y++){
                        if(dayButtons[y].isSelected()){
                            oldButton = y;
                        }
                    }
                    // Clicking the button that is already selected still fires both callbacks,
                    // with the old and new indexes equal.
                    for(int x = 0 ; x < dayButtons.length ; x++){
                        if(x == finalI){
                            if(dayButtonClickListener != null){
                                dayButtonClickListener.OnDayButtonWillClick(oldButton, x);
                            }
                            selectedDayButton = x;
                            dayButtons[x].setSelected(true);
                            if(dayButtonClickListener != null){
                                dayButtonClickListener.OnDayButtonDidClicked(oldButton, x);
                            }
                        }else {
                            dayButtons[x].setSelected(false);
                        }
                    }
                }
            });
            addView(dayButtons[i]);
        }

        this.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by horizontal dpi over 160, not by the density bucket. For example, xdpi 440
        // turns 20dp into 20 * 2.75 = 55 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Inverse of dpToPx, using the same xdpi / 160 factor, rounded to the nearest whole dp.
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
