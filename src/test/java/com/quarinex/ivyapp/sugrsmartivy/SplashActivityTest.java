/*
 * Starts SplashActivity under Robolectric in two cases. On a first launch it clears the saved
 * device table and goes to GuideActivity. On a later launch, flagged by FIRST_GUIDE in
 * preferences, it opens MainActivity on the my_device tab after 1.5 seconds. Both tests assert
 * that the splash finishes itself. AppReset drops the app's singletons after each test, so the
 * second test does not see the first one's database or preferences.
 */
package com.quarinex.ivyapp.sugrsmartivy;

import android.content.Intent;

import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.guide.GuideActivity;
import com.quarinex.ivyapp.sugrsmartivy.util.ConstantUtils;
import com.quarinex.ivyapp.sugrsmartivy.util.CustomFontManager;
import com.quarinex.ivyapp.sugrsmartivy.util.SharedPreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the app starts from its launcher activity with its Application. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void firstLaunchReadiesTheAppEmptiesMyDeviceAndOpensTheGuide() {
        // These checks run before the splash starts and show that the Application's own setup
        // already ran: its context and both fonts exist.
        assertTrue(AppManager.getContext() instanceof AppManager);
        assertNotNull(CustomFontManager.getInstance().getLightFont());
        assertNotNull(CustomFontManager.getInstance().getBoldFont());
        // A saved device is inserted so that the empty table afterwards proves the first launch
        // cleared it.
        AppManager.getTableOperate().insert("myDevice", new DeviceBean("EOT Connect 1", "00:11:22:33:44:55"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(0, AppManager.getTableOperate().queryAll("myDevice", DeviceBean.class).size());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchOpensMainOnMyDeviceAfterOneAndAHalfSeconds() {
        SharedPreferencesUtils.getInstances(AppManager.getContext()).put(ConstantUtils.FIRST_GUIDE, true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing opens at 1400 ms; the next 100 ms reaches 1500, where MainActivity must be
        // started.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("my_device", next.getStringExtra("tag_state"));
        assertTrue(splash.isFinishing());
    }
}
