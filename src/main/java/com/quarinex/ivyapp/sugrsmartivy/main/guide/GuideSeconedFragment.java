/*
 * Shows the second onboarding page from a static layout with no view setup, and newFragment
 * returns a fresh instance on each call.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.guide;

import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;

public class GuideSeconedFragment extends BaseFragment {

    public static GuideSeconedFragment newFragment(){
        return  new GuideSeconedFragment();
    }
    @Override
    protected int setLayoutId() {
        return R.layout.fragment_guide_seconde;
    }
    @Override
    protected void initView(View view) {

    }
}
