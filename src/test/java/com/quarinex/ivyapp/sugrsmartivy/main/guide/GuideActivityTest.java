/*
 * Robolectric test of the first-run guide. It builds the guide activity, moves its three-page
 * pager and checks that the subtitle, the affiliates text and the selected indicator dot follow
 * the current page. On the last page the FIRST_GUIDE preference must still be false; the start
 * button must set it, start the main screen on the device list and finish the guide.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.guide;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.util.ConstantUtils;
import com.quarinex.ivyapp.sugrsmartivy.util.SharedPreferencesUtils;
import com.quarinex.ivyapp.sugrsmartivy.widget.guideview.PointIndicator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void threePagesDriveTheTextsAndGetStartedOpensMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        PointIndicator indicator = guide.findViewById(R.id.point_guide_indicater);
        TextView subtitle = guide.findViewById(R.id.tv_guide_subtitle);
        View affiliates = guide.findViewById(R.id.tv_guid_affoliates);
        // The pager's adapter and the indicator must agree on three pages, one dot for each.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, indicator.getChildCount());

        // With smooth scrolling off the page switches at once, so the checks that follow need no
        // animation time.
        pager.setCurrentItem(1, false);
        assertEquals(guide.getString(R.string.connecting_alexa), subtitle.getText().toString());
        assertEquals(View.VISIBLE, affiliates.getVisibility());
        // Only the current page's dot is selected: dot 1 on, dot 0 off.
        assertTrue(indicator.getChildAt(1).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());

        pager.setCurrentItem(2, false);
        // The main looper is idled before the last page is checked, so any update posted by the
        // page change has run.
        ShadowLooper.idleMainLooper();
        assertEquals(guide.getString(R.string.things_know), subtitle.getText().toString());
        assertEquals(View.GONE, affiliates.getVisibility());
        // Reaching the last page alone must not mark the guide as seen; only the start button does
        // that.
        assertFalse(SharedPreferencesUtils.getInstances(AppManager.getContext()).getBoolean(ConstantUtils.FIRST_GUIDE));

        guide.findViewById(R.id.tv_guide_third_started).performClick();

        // The tap must store FIRST_GUIDE as true, start MainActivity in the my_device state and
        // finish the guide.
        assertTrue(SharedPreferencesUtils.getInstances(AppManager.getContext()).getBoolean(ConstantUtils.FIRST_GUIDE));
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("my_device", next.getStringExtra("tag_state"));
        assertTrue(guide.isFinishing());
    }
}
