package com.quarinex.ivyapp.sugrsmartivy.widget.faq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView that lets a touch stop a fling in progress. Without this, a touch during a
 * fling under a collapsing AppBarLayout is ignored until the fling ends.
 */
public class WorkaroundNestedScrollView extends NestedScrollView {

    public WorkaroundNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Brings the scroller up to date so super sees whether a fling is still running.
            computeScroll();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
