/*
 * Shows the first onboarding page from a static layout with no view setup, and newFragment returns
 * a fresh instance on each call.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.guide;

import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;

public class GuideFirstFragment extends BaseFragment {

    public static GuideFirstFragment newFragment(){
        return new GuideFirstFragment();
    }
    @Override
    protected int setLayoutId() {
        return R.layout.fragment_guide_first;
    }
    @Override
    protected void initView(View view) {
    }
}
