package com.quarinex.ivyapp.sugrsmartivy.widget.guideview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

/**
 * A row of dots, one per page of a ViewPager. The dot of the current page is selected and
 * green, the others grey.
 */
public class PointIndicator extends LinearLayout {

    public PointIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes one dot per page of the pager's adapter and follows the selected page from now on.
     */
    public void bindViewPager(ViewPager viewPager) {
        removeAllViews();
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        int size = Utils.dp2px(getContext(), 8);
        int margin = Utils.dp2px(getContext(), 4);
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(new View(getContext()), params);
        }
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Utils.getColor(getContext(), i == position ? R.color.green_8CC63F : R.color.gray_D7D5D6));
            getChildAt(i).setBackground(dot);
            getChildAt(i).setSelected(i == position);
        }
    }
}
