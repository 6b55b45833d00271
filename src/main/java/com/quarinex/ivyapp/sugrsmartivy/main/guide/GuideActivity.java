/*
 * Hosts the onboarding pages in a ViewPager fed by GuideFragmentAdapter, with a PointIndicator
 * bound to the same pager for the page dots. A page-change listener swaps the subtitle under the
 * pager and shows the affiliates line only on the second page. The listener sets texts only on
 * page changes, so the layout supplies what is visible before the first swipe.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.guide;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.adapter.GuideFragmentAdapter;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomBoldTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.guideview.PointIndicator;
import com.quarinex.ivyapp.sugrsmartivy.widget.guideview.StatusBarUtils;

/**
 * 引导页，通过ViewPager展示各个引导Fragment
 */

public class GuideActivity extends BaseActivity {

    /**
     * Kept as fields so the anonymous page listener can update them on every page change.
     */
    private CustomBoldTextView subtilte;
    private CustomLightTextView affoliates;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_guide);
        StatusBarUtils.with(this).init();//沉浸式状态栏的工具类
        final ViewPager viewPager = findViewById(R.id.vp_guide);
        viewPager.setAdapter(new GuideFragmentAdapter(getSupportFragmentManager()));
        //设置在viewpager上的指示器
        PointIndicator indicator = findViewById(R.id.point_guide_indicater);
        indicator.bindViewPager(viewPager);
        //下面是根据滑动分别设置TextView上面的文字
        subtilte = findViewById(R.id.tv_guide_subtitle);
        affoliates = findViewById(R.id.tv_guid_affoliates);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 2 are handled; any further page leaves the texts of the last
                // handled page in place.
                switch (position){
                    case 0:
                        subtilte.setText(getString(R.string.setting_device));
                        affoliates.setVisibility(View.GONE);
                        break;
                    case 1:
                        subtilte.setText(getString(R.string.connecting_alexa));
                        // Position 1 is the only page that shows the affiliates line; positions 0
                        // and 2 hide it with GONE, which also frees its space.
                        affoliates.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        subtilte.setText(getString(R.string.things_know));
                        affoliates.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
