/*
 * Turns a ScrollView into a looping vertical picker of two-digit labels from 00 to maxNumber. A
 * vertical LinearLayout holds three back-to-back copies of the label run, and reaching the top or
 * the last row jumps the scroll back into the middle copy. After a touch is released, the position
 * is polled every 100 ms until it stops moving; the view then animates to the nearest row, derives
 * selectedNumber from the offset, notifies the stopped listener and re-centres on the middle copy.
 * Each label is made as tall as the picker, measured on the first global layout, so one label
 * fills the view.
 */
package au.com.cybeza.igardener.iWater.Support.CustomView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CustomNumberPicker extends ScrollView {

    private static final String TAG = "ScrollViewExtension";

    private LinearLayout linearLayout;
    /**
     * Height of one label row in px, equal to the picker's height. It is 0 until the first layout,
     * and every scroll offset is a multiple of it.
     */
    private float numberViewHeight;
    /**
     * Holds totalNumberViewArrayAmount * numberCount labels; the label at index i shows i %
     * numberCount.
     */
    private CustomerTextView[] customerTextViews;
    private OnScrollViewListener mOnScrollViewListener;
    private boolean enableScrolling = true;

    // Built here so that every constructor has it.
    private Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int newPosition = getScrollY();
            // An unchanged position since the check newCheck ms earlier means scrolling has
            // stopped; otherwise the new position is recorded and another check is scheduled.
            if (initialPosition - newPosition == 0) {

                float currentY = getScrollY();
                // Rounds down to the top of the current row. For example, with row and view height
                // 200 the centring offset (200 - 200) / 2 is 0, so currentY 1130 gives row top
                // 1000 and, being below 1000 + 100, snaps to 1000, while 1170 snaps to 1200.
                float currentScrollPosition = currentY - (currentY % numberViewHeight);

                if (currentY >= (currentScrollPosition + (numberViewHeight / 2))) {
                    // if in lower region
                    scrollToYIndex((int) (currentScrollPosition + numberViewHeight - (scrollViewHeight() - numberViewHeight) / 2));
                } else if (currentY < (currentScrollPosition + (numberViewHeight / 2))) {
                    // if in higher region
                    scrollToYIndex((int) (currentScrollPosition- (scrollViewHeight() - numberViewHeight) / 2));
                }
            } else {
                initialPosition = getScrollY();
                CustomNumberPicker.this.postDelayed(scrollerTask, newCheck);
            }
        }
    };
    /**
     * Scroll Y recorded at the previous poll; the runnable compares it with the current value.
     */
    private int initialPosition;
    /**
     * Delay in ms between polls of the scroll position.
     */
    private int newCheck = 100;

    /**
     * Zero-based label index; set by goToMiddleView and recomputed when a snap animation ends.
     */
    public int selectedNumber;
    /**
     * Labels per copy, maxNumber + 1. It stays 0 with the context-only constructor, so no labels
     * are built.
     */
    public int numberCount;
    /**
     * Number of copies of the label run; (3 - 1) / 2 makes copy 1 the middle one.
     */
    private int totalNumberViewArrayAmount = 3;

    /**
     * The XML constructors replace the default 20 with custom_text_size, which is 0 when that
     * attribute is absent.
     */
    public int pickerTextSize = 20;

    private Boolean isViewHeightget = false;


    public interface OnScrollStoppedListener{
        void onScrollStopped();
    }

    private OnScrollStoppedListener onScrollStoppedListener;

    public interface OnScrollViewListener {
        void onScrollChanged(CustomNumberPicker serviceScrollView, int x, int y, int oldx, int oldy);
    }

    public CustomNumberPicker(Context context) {
        super(context);
        setUpScrollViewContent(context);
    }

    /**
     * Text size and label count must be read before setUpScrollViewContent, because the labels are
     * built from them there.
     */
    public CustomNumberPicker(Context context, AttributeSet attr) {
        super(context, attr);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        getTextSizeInXml(attr);
        getMaxNumberInXml(attr);
        setUpScrollViewContent(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        getTextSizeInXml(attr);
        getMaxNumberInXml(attr);
        setUpScrollViewContent(context);
    }

    private void getMaxNumberInXml(AttributeSet attr){
        // maxNumber is the highest label, so 59 gives 60 labels, 00 to 59.
        numberCount = attr.getAttributeIntValue(null, "maxNumber", 0) + 1;
    }

    private void getTextSizeInXml(AttributeSet attr){
        pickerTextSize = attr.getAttributeIntValue(null, "custom_text_size", 0);
    }


    private CustomerTextView setUpNumberTextView(Context context, int text){
        CustomerTextView textView = new CustomerTextView(context);
        // The "00" pattern pads to at least two digits: 5 becomes "05", while 123 stays "123".
        NumberFormat numberFormat = new DecimalFormat("00");
        textView.setLetterSpacing(8);
        textView.setGravity(Gravity.CENTER);
        textView.setText(numberFormat.format(text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,pickerTextSize);
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.black));
        return textView;
    }

    public void addNumberToView(Context context){

        // Clears earlier labels so that a repeat call rebuilds the run instead of appending to it.
        if(linearLayout.getChildCount() != 0){
            linearLayout.removeAllViews();
        }

        // For example, maxNumber 59 yields 180 labels: 00 to 59 three times.
        customerTextViews = new CustomerTextView[(totalNumberViewArrayAmount) * (numberCount)];

        for(int i = 0 ; i < customerTextViews.length ; i++) {
            customerTextViews[i] = setUpNumberTextView(context, i%numberCount);
            linearLayout.addView(customerTextViews[i]);
        }
        goToMiddleView(0);
    }

    /**
     * Target scroll = start of the middle copy (1 * row height * numberCount) + row height *
     * number - (view height - row height) / 2. With row 200, 60 labels and number 5 this is 12000
     * + 1000 - 0 = 13000. Before layout all heights are 0, so the immediate scroll goes to 0 and
     * the listener redoes it once sizes are known.
     */
    public void goToMiddleView(final int number){

            // Heights are 0 until layout, so the first global layout sizes every label to the
            // picker height and scrolls again; each listener removes itself on the first layout
            // it sees, and isViewHeightget makes it do nothing after that first sizing.
            ViewTreeObserver vto = this.getViewTreeObserver();
            final int numberViewMiddleIndex = (totalNumberViewArrayAmount - 1) / 2;
            final CustomNumberPicker picker = this;
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    picker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(!isViewHeightget) {
                        numberViewHeight = picker.getHeight();
                        for (int i = 0; i < customerTextViews.length; i++) {
                            customerTextViews[i].setHeight((int) CustomNumberPicker.this.numberViewHeight);
                        }

                        isViewHeightget = true;
                        Log.i(TAG, "onGlobalLayout: numberViewHeight" + String.valueOf(numberViewHeight));
                        selectedNumber = number;
                        CustomNumberPicker.this.scrollTo(0, (int) (numberViewMiddleIndex * numberViewHeight * numberCount + (numberViewHeight * number) - ((scrollViewHeight() - numberViewHeight) / 2)));
                    }
                }
            });
            selectedNumber = number;
            this.scrollTo(0, (int) (numberViewMiddleIndex * numberViewHeight * numberCount + (numberViewHeight * number) - ((scrollViewHeight() - numberViewHeight) / 2)));
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isEnableScrolling()) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * With row height 200 and 60 labels, the lower bound is 3 * 200 * 60 - 200 = 35800, the top of
     * the final row.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        //loop the view
        if (t <= 0) {
            // Reaching the top, or the last row of the third copy, re-centres onto the row of
            // the middle copy that shows the same label: 0 at the top, numberCount - 1 at the end.
            goToMiddleView(0);
        } else if (t >= (totalNumberViewArrayAmount * (numberViewHeight * numberCount) - numberViewHeight)) {
            goToMiddleView(numberCount - 1);
        }

        // The scroll listener is notified of every change, including the one that reached a loop
        // boundary.
        if (mOnScrollViewListener != null) {
            mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isEnableScrolling()){
            switch (ev.getAction()){
                case MotionEvent.ACTION_UP:
                    // Polling starts only on finger release; super still handles the drag and any
                    // fling that follows.
                    this.startScrollerTask();
            }
            return super.onTouchEvent(ev);
        }else{
            return false;
        }
    }

    /**
     * Animates scrollX to 0 and scrollY to toValue together over 250 ms. ObjectAnimator resolves
     * these property names to the View's setScrollX and setScrollY.
     */
    public void scrollToYIndex(int toValue){
        ObjectAnimator scrollX = ObjectAnimator.ofInt(this, "scrollX", 0);
        ObjectAnimator scrollY = ObjectAnimator.ofInt(this, "scrollY", toValue);
        AnimatorSet tAnim = new AnimatorSet();
        tAnim.setDuration(250);
        tAnim.playTogether(scrollX, scrollY);
        tAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                float maxY = numberViewHeight * numberCount;
                float scrollY = getScrollY();
                Log.i("scrollY: ",String.valueOf(scrollY));
                Log.i("maxY: ",String.valueOf(maxY));
                // Offset within a copy divided by row height. For example, row 200, 60 labels and
                // scrollY 13000 give 13000 % 12000 = 1000, and 1000 / 200 = 5.
                selectedNumber = (int)((scrollY % maxY) / numberViewHeight);
                if(selectedNumber > 59){
                    selectedNumber = 0;
                }
                Log.i("selectedNumber: ",String.valueOf(selectedNumber));
                // The listener runs before re-centring, so it can read the new selectedNumber
                // while the view is still at the snapped offset.
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
                // Moves to the same label in the middle copy, leaving a full copy of room to
                // scroll in either direction.
                goToMiddleView(selectedNumber);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        tAnim.start();
    }

    public float scrollViewHeight(){
        // The picker's own height in px, which is 0 before the first layout.
        return getHeight();
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }


    public void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener) {
        this.onScrollStoppedListener = onScrollStoppedListener;
    }

    public void setOnScrollViewListener(OnScrollViewListener mOnScrollViewListener) {
        this.mOnScrollViewListener = mOnScrollViewListener;
    }

    /**
     * Builds an image scaled to fill its bounds and returns it without adding it to the picker.
     */
    public ImageView setUpNumberImageView(Context context, int imageResource){
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(imageResource);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    public void setUpScrollViewContent(Context context){
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addNumberToView(context);

        // ScrollView accepts only one direct child, so this layout must be that sole child and
        // this method can run only once per instance.
        addView(linearLayout);
    }

    public void startScrollerTask(){
        // Records the starting position before the first check, so the runnable has a value to
        // compare against newCheck ms later.
        initialPosition = getScrollY();
        CustomNumberPicker.this.postDelayed(scrollerTask, newCheck);
    }
}
