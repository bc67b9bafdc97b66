package com.by.happypig.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.by.happypig.activity.FeedActivity;

/**
 * The feeding screen's food strip: a horizontal scroller around the row of foods. A sideways swipe
 * scrolls the row; once a food is being dragged (FeedActivity.flag is 0 until it is released) the
 * strip leaves the gesture to the food, so the drag is not taken over by the scroll.
 */
public class MoveImageHorizontalView extends HorizontalScrollView {

    public MoveImageHorizontalView(Context context) {
        super(context);
    }

    public MoveImageHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveImageHorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        return intercept && FeedActivity.flag != 0;
    }
}
