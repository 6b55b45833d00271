/*
 * Supplies a pager with its three guide pages: getCount fixes the count at three, and getItem
 * builds a new page fragment whenever the pager asks for a position.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quarinex.ivyapp.sugrsmartivy.main.guide.GuideFirstFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.guide.GuideSeconedFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.guide.GuideThirdFragment;

/**
 * The three guide pages, in order.
 */
public class GuideFragmentAdapter extends FragmentPagerAdapter {

    public GuideFragmentAdapter(FragmentManager fm) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed; the pages
        // beside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return GuideFirstFragment.newFragment();
            case 1:
                return GuideSeconedFragment.newFragment();
            // Position 2 lands here, and so would any higher one, but getCount keeps the pager to
            // positions 0 to 2.
            default:
                return GuideThirdFragment.newFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
