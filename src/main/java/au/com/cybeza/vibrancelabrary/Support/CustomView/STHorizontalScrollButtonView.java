/*
 * Builds and manages a horizontally scrolling row of selectable tiles. Each tile is a vertical
 * stack: a large top button with an icon laid over it, and a smaller name button beneath. The
 * constructors only add the empty horizontal container, so addZoneButtons (or setCount, which
 * calls it) must run before any index-based method, because the view arrays stay null until then.
 * A tap on a top button asks the listener whether to proceed, then updates selectedIndex and
 * recolours every tile through setSelectedAtIndex before reporting the new selection. Taps on
 * bottom buttons only forward their index to the listener.
 */
package au.com.cybeza.vibrancelabrary.Support.CustomView;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.cybeza.vibrancelabrary.R;

/**
 *  STHorizontalScrollButtonView is a customised horizontal scroll view
 *  that displays a row of selectable buttons, each with a name button below it.
 */
public class STHorizontalScrollButtonView extends HorizontalScrollView {

    private final String TAG = getClass().getSimpleName();

    /**
     * Index of the highlighted tile. Both taps and setSelectedAtIndex write it, and it is reset to
     * 1 after each rebuild.
     */
    public int selectedIndex;
    /**
     * Number of tiles that addZoneButtons builds. It must be at least 2, because every rebuild
     * ends by selecting index 1.
     */
    private int count=5;

    private LinearLayout linearLayout;
    /**
     * Parallel arrays indexed by tile position, all three recreated together on every call to
     * addZoneButtons.
     */
    Button [] buttons;
    ImageView [] imageViews;
    Button [] bottomButtons;
    /**
     * OnSTButtonWillClick receives the current and tapped indices and can veto the selection by
     * returning false. Its result is unboxed in an if, so it must not return null.
     */
    public interface  OnSTButtonClickListener{
        Boolean OnSTButtonWillClick(int selectedIndex , int clickedIndex);
        void OnSTButtonClicked(int selectedIndex);
        void OnSTBottomButtonClicked(int bottomButtonIndex);
    }
    OnSTButtonClickListener stButtonClickListener;

    public STHorizontalScrollButtonView(Context context) {
        super(context);
        setUpScrollViewContent(context);
    }

    public STHorizontalScrollButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScrollViewContent(context);
    }

    public STHorizontalScrollButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpScrollViewContent(context);
    }

    /**
     * Removes any existing tiles and builds count new ones, sizing them from the real display
     * height so the row scales with the screen.
     */
    public void addZoneButtons(Context context){
        if (linearLayout.getChildCount()!=0){linearLayout.removeAllViews();} //clear view before adding buttons in
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int sideMargin = 30;
        sideMargin = dpToPx(sideMargin);

        int totalHeight = (int) (size.y / 4.5); //height of the whole button row
        int btWidth = size.x - sideMargin * 2;   //screen width without side margins

        buttons = new Button[count];
        bottomButtons = new Button[count];
        imageViews = new ImageView[count];

        for (int i = 0; i < buttons.length; i++) {

            LinearLayout buttonContainer = new LinearLayout(context);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            int topMargin = (totalHeight)/10;
            // Tile width comes from the usable height. On a 1920 px tall display, totalHeight is
            // 426, topMargin is 42 and the tile height is 342; then (int)(342*0.7) is 239, and
            // 239*1.2 truncates to 286 px.
            int singleButtonWidth = (int) ((int)((totalHeight - topMargin * 2)*0.7)*1.2);
            LinearLayout.LayoutParams buttonContainerLayoutParams = new LinearLayout.LayoutParams(singleButtonWidth , totalHeight - topMargin * 2); //control single button width
            // Margins are raw pixels. The first tile gets a 60 px left inset, the last gets a 60
            // px right inset, and every other tile gets a 30 px gap from its left neighbour. With
            // a count of 1, only the first branch applies.
            if(i == 0){buttonContainerLayoutParams.setMargins(60,topMargin,0,0);}else if (i == count -1){ //set margin for the square button
                buttonContainerLayoutParams.setMargins(30,topMargin,60,0);
            }else{buttonContainerLayoutParams.setMargins(30,topMargin,0,0);}
            buttonContainer.setLayoutParams(buttonContainerLayoutParams);
            // The weights 0.70, 0.02 and 0.28 on the three children added below sum to this value,
            // splitting the tile height between the top button, a spacer and the bottom button.
            buttonContainer.setWeightSum(1);
            linearLayout.addView(buttonContainer);

                RelativeLayout relativeLayout = new RelativeLayout(context);
                LinearLayout.LayoutParams rParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,0.70f);
                relativeLayout.setLayoutParams(rParam);
                buttonContainer.addView(relativeLayout);

                buttons[i] = new Button(context);

                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                buttons[i].setLayoutParams(buttonLayoutParams);
                buttons[i].setBackgroundResource(R.drawable.st_horizontal_scroll_button_background);
                // Tile 0 is the off tile; every other tile is labelled with its index.
                String title = i == 0 ? "Off" : String.valueOf(i);
                buttons[i].setText(title);
                buttons[i].setAllCaps(false);
                buttons[i].setGravity(Gravity.CENTER);
                buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
                relativeLayout.addView(buttons[i]);

                // A final copy of the loop index for the click listener, since the anonymous class
                // cannot capture the changing loop variable.
                final int buttonIndex = i;
                int index1 = ((ViewGroup) buttons[buttonIndex].getParent()).indexOfChild(buttons[buttonIndex]); //get view index
                Log.i(TAG,"index1: "+String.valueOf(index1)); //debug

                buttons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loop only acts when j equals the tapped index, so it reduces to one
                        // veto check for this tile. Without a listener, the tap is always
                        // accepted.
                        int prevSelectedIndex = selectedIndex;//save prev value
                        for (int j = 0; j < count; j++) {
                            if (j == buttonIndex){
                                Boolean responseBool= true;
                                if (stButtonClickListener != null) {responseBool = stButtonClickListener.OnSTButtonWillClick(prevSelectedIndex,j);}
                                if(responseBool){
                                    selectedIndex = j;
                                    setSelectedAtIndex(j);
                                    if (stButtonClickListener != null) {stButtonClickListener.OnSTButtonClicked(selectedIndex);}
                                }
                            }
                        }
                    }
                });

                // The icon fills the same RelativeLayout as the button, so it overlays it;
                // setIconHiddenAtIndex toggles it later.
                imageViews[i] = new ImageView(context);

                RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT); //control imageView
                imageViews[i].setLayoutParams(imageViewLayoutParams);
                imageViews[i].setImageDrawable(getResources().getDrawable(R.drawable.timer_icon_top_right_corner));
                relativeLayout.addView(imageViews[i]);

                int index = ((ViewGroup) imageViews[buttonIndex].getParent()).indexOfChild(imageViews[buttonIndex]); //get view index
                Log.i(TAG,"index: "+String.valueOf(index)); //debug

                // On API 21 and above, raises the icon's elevation so it draws over the button.
                // Older versions rely on child order alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {imageViews[i].setZ(100);} //bring imageView infront of button

            View spacer = new View(context);
            LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,0.02f);
            spacer.setLayoutParams(vParam);
            buttonContainer.addView(spacer);

                bottomButtons[i] = new Button(context);

                LinearLayout.LayoutParams bottomButtonLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,0.28f); //control bottom button size
                bottomButtons[i].setPadding(0,0,0,0);
                bottomButtons[i].setLayoutParams(bottomButtonLayoutParams);
                bottomButtons[i].setBackgroundResource(R.drawable.vibrance_name_button);
                // Name labels follow the same scheme: All Off for tile 0, Scene n otherwise.
                String bottomButtonTitle = i == 0 ? "All Off" : "Scene "+String.valueOf(i);
                bottomButtons[i].setText(bottomButtonTitle);
                bottomButtons[i].setAllCaps(false);
                bottomButtons[i].setGravity(Gravity.CENTER);
                bottomButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                buttonContainer.addView(bottomButtons[i]);

                final int bottomButtonIndex = i;
                bottomButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bottom taps never change the selection; they only report the tile index.
                        if (stButtonClickListener != null) {stButtonClickListener.OnSTBottomButtonClicked(bottomButtonIndex);}
                    }
                });
        }
        // Every rebuild, including one from setCount, resets the highlight to tile 1 and
        // overwrites selectedIndex.
        setSelectedAtIndex(1); //select index 1 by default

    }

    /**
     * Assumes the parent is a LinearLayout, or the cast fails. Weight 0 gives this view no share
     * of the parent's spare space, and 1.1 restores its share.
     */
    public void setHidden(Boolean hideView){
        LinearLayout.LayoutParams scrollViewLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (hideView){
            scrollViewLayoutParams.weight = 0;
        }else{
            scrollViewLayoutParams.weight = 1.1f;
        }
        setLayoutParams(scrollViewLayoutParams);
    }

    public void setIconHiddenAtIndex(Boolean hidden,int index){
        // INVISIBLE hides the icon but keeps its space in the layout. The index must lie below the
        // current count.
        if(hidden){imageViews[index].setVisibility(INVISIBLE);}else{imageViews[index].setVisibility(VISIBLE);}
    }
    //call this function when press button
    public void setSelectedAtIndex(int buttonIndex){
        selectedIndex = buttonIndex;
        for (int j = 0; j < count; j++) {
            if (j == buttonIndex){
                buttons[j].setSelected(true);
                buttons[j].setTextColor(ContextCompat.getColor(buttons[selectedIndex].getContext(), R.color.white));
                bottomButtons[j].setTextColor(ContextCompat.getColor(buttons[selectedIndex].getContext(), R.color.white));
            }else{
                buttons[j].setSelected(false);
                buttons[j].setTextColor(ContextCompat.getColor(buttons[selectedIndex].getContext(), R.color.horizontal_scroll_button_font_color_deselected));
                bottomButtons[j].setTextColor(ContextCompat.getColor(buttons[selectedIndex].getContext(), R.color.horizontal_scroll_button_font_color_deselected));
            }
        }
    }

    /**
     * Disabling greys every bottom label. Enabling leaves the text colours as they are until
     * setSelectedAtIndex recolours them.
     */
    public void setBottomButtonEnable(boolean isEnable){
        for (int j = 0; j < count; j++) {
            bottomButtons[j].setEnabled(isEnable);
            if (!isEnable){
                bottomButtons[j].setTextColor(ContextCompat.getColor(buttons[j].getContext(), R.color.horizontal_scroll_button_font_color_deselected));
            }
        }
    }
    public void setOnSTButtonClickListener(OnSTButtonClickListener listener) {
        this.stButtonClickListener = listener;
    }

    /**
     * Replaces all tiles with value new ones. The listener survives the rebuild because it is held
     * in a field, but the selection returns to tile 1.
     */
    public void setCount(int value){
        count = value;
        addZoneButtons(linearLayout.getContext());
    }

    /**
     * Scales by horizontal physical dpi over 160: on a screen with an xdpi of 320, 30 dp becomes
     * 60 px.
     */
    public int dpToPx(int dp) {
        return Math.round((getContext().getResources().getDisplayMetrics().xdpi / 
DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

    /**
     * A HorizontalScrollView can host only one direct child, so every tile goes into this single
     * horizontal LinearLayout. Its WRAP_CONTENT width lets it grow past the view's width, which is
     * what makes the row scroll.
     */
    public void setUpScrollViewContent(Context context){
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        addView(linearLayout);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
}
