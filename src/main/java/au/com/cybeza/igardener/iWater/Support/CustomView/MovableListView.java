/*
 * A ListView whose three constructors and onInterceptTouchEvent override only pass through to
 * ListView, so its layout and its handling of touches on child rows match a plain ListView.
 */
package au.com.cybeza.igardener.iWater.Support.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MovableListView extends ListView {
    public MovableListView(Context context) {
        super(context);
    }

    public MovableListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MovableListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
