/*
 * Robolectric tests of the menu dialog that the main screen's left button opens. openMain builds
 * MainActivity, idles the looper and clears the activities started during setup, so tap() returns
 * only what a menu entry starts. tap() opens the menu, clicks one entry and reads the next started
 * activity. The tests check close, the device list in edit mode, the two web pages, the FAQ, and
 * the text_view4 entry both with its target package missing and with it installed and launchable.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the menu opened by the main screen's left button, entry by entry. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule
    public final AppReset reset = new AppReset();
    /**
     * The package id that the text_view4 entry looks for and builds its store link from.
     */
    private static final String ALEXA = "com.amazon.dee.app";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ShadowLooper.idleMainLooper();
        // Setup itself may start activities, so they are cleared here to keep tap() from returning
        // one of them.
        shadowOf(main).clearNextStartedActivities();
    }

    /** The device list keeps a network receiver in a singleton until paused. */
    @After
    public void leave() {
        controller.pause();
    }

    private MenuDialog menu() {
        // Searches the activity's top-level fragments for the dialog and returns null once it is
        // dismissed, which the tests assert after close.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuDialog) {
                return (MenuDialog) f;
            }
        }
        return null;
    }

    /** Opens the menu, taps the entry and returns the screen it opened, if any. */
    private Intent tap(int entry) {
        main.findViewById(R.id.common_left).performClick();
        ShadowLooper.idleMainLooper();
        // menu() must find the dialog at this point; if the left button did not show it, this line
        // throws NullPointerException.
        menu().getView().findViewById(entry).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void everyEntryDoesItsJob() {
        AppManager.getTableOperate().insert("historyDevice", new DeviceBean("EOT Connect 1", "00:11:22:33:44:55"));
        // Close and the first entry both start nothing and dismiss the menu; the first entry puts
        // the device list into common_frame with tag_state true and its done button shown.
        assertNull(tap(R.id.common_close));
        assertNull(menu());
        assertNull(tap(R.id.text_view1));
        assertNull(menu());
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.common_frame);
        assertTrue(list instanceof MyDevicesFragment && list.getArguments().getBoolean("tag_state"));
        assertTrue(list.getView().findViewById(R.id.common_done).isShown());
        // Terms and help both open WebActivity with the page given in tag_url; the fifth entry
        // opens FAQActivity.
        Intent terms = tap(R.id.text_view2);
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("https://www.brand.example/Company/Legal", terms.getStringExtra("tag_url"));
        assertEquals("https://brand-help.example/hc/en-us", tap(R.id.text_view3).getStringExtra("tag_url"));
        assertEquals(FAQActivity.class.getName(), tap(R.id.text_view5).getComponent().getClassName());
    }

    @Test
    public void alexaNotInstalledOpensItsStorePage() {
        // With no package installed, the entry must fall back to an ACTION_VIEW of the store page
        // for that package id.
        Intent store = tap(R.id.text_view4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + ALEXA, store.getDataString());
    }

    @Test
    public void alexaInstalledOpensTheAlexaApp() {
        // The test installs the package and also registers a launcher activity for ACTION_MAIN in
        // that package.
        PackageInfo alexa = new PackageInfo();
        alexa.packageName = ALEXA;
        shadowOf(main.getPackageManager()).installPackage(alexa);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = ALEXA;
        launcher.activityInfo.name = ALEXA + ".Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ALEXA), launcher);
        // When installed, the entry must open an ACTION_VIEW of the accessory-settings URL and
        // leave the main screen running.
        Intent app = tap(R.id.text_view4);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway", app.getDataString());
        assertFalse(main.isFinishing());
    }
}
