/*
 * Opens MainActivity through Robolectric with a given tag and Bluetooth state and checks what it
 * shows. The checks cover the page placed in common_frame, the intro dialog added under the empty
 * tag on the first open only, the right button starting AddDevicesActivity and the left button
 * opening a MenuDialog. A last check follows the menu's "My Devices" entry through a full stop and
 * restart and requires exactly one page in the frame afterwards. controller prepares the phone and
 * runs setup, then idles the main looper, so pending fragment transactions have run before
 * anything is read.
 */
package com.quarinex.ivyapp.sugrsmartivy.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.bluetooth.BlueToothFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.device.AddDevicesActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesNoneFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.menu.MenuDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppReset reset = new AppReset();

    private static MainActivity open(String tag, boolean bluetoothOn) {
        // Drops the controller, so the caller can only inspect the screen and cannot drive its
        // lifecycle further.
        return controller(tag, bluetoothOn).get();
    }

    private static ActivityController<MainActivity> controller(String tag, boolean bluetoothOn) {
        BlePhone.ready();
        // The adapter state is set before the activity is built, because MainActivity chooses its
        // page during setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getMainIntent(RuntimeEnvironment.getApplication(), tag)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static Fragment shown(MainActivity main) {
        // The page is whatever fragment currently occupies common_frame; this returns null if
        // nothing was placed there.
        return main.getSupportFragmentManager().findFragmentById(R.id.common_frame);
    }

    /** The menu the left button opened, or null. */
    private static MenuDialog menu(MainActivity main) {
        // The menu is found by type among all fragments, not by tag; the first MenuDialog wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MenuDialog) {
                return (MenuDialog) fragment;
            }
        }
        return null;
    }

    @Test
    public void introOnceDeviceFragmentAndTheTwoTitleButtons() {
        AppManager.getTableOperate().insert("historyDevice", new DeviceBean("EOT Connect 1", "00:11:22:33:44:55"));
        MainActivity main = open(MainActivity.MY_DEVICE, true);
        // The intro is a MyDialogFragment added with the empty string as its tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("") instanceof MainActivity.MyDialogFragment);
        assertTrue(shown(main) instanceof MyDevicesFragment);

        main.findViewById(R.id.common_right).performClick();
        // The right button starts AddDevicesActivity; the started intent is read from the shadow's
        // queue.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddDevicesActivity.class.getName(), next.getComponent().getClassName());

        main.findViewById(R.id.common_left).performClick();
        // The menu dialog is committed asynchronously, so the looper is idled before it is looked
        // for.
        ShadowLooper.idleMainLooper();
        assertNotNull(menu(main));

        MainActivity again = open(MainActivity.MY_DEVICE, true);
        // This second open in the same test keeps the state left by the first, and the intro is
        // not added again.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void fragmentFollowsTheTagAndBluetooth() {
        assertTrue(shown(open(MainActivity.NO_MY_DEVICE, true)) instanceof MyDevicesNoneFragment);
        // Any tag other than the two known ones gives BlueToothFragment, and so does Bluetooth off
        // even with MY_DEVICE.
        assertTrue(shown(open("other", true)) instanceof BlueToothFragment);
        assertTrue(shown(open(MainActivity.MY_DEVICE, false)) instanceof BlueToothFragment);
        // A null tag still has to put some page in the frame.
        assertNotNull(shown(open(null, true)));
    }

    /** The menu's "My Devices" puts an untagged list in the frame; coming back must not add a second page. */
    @Test
    public void comingBackAfterTheMenusListLeavesOnePage() {
        AppManager.getTableOperate().insert("historyDevice", new DeviceBean("EOT Connect 1", "00:11:22:33:44:55"));
        ActivityController<MainActivity> controller = controller(MainActivity.MY_DEVICE, true);
        MainActivity main = controller.get();
        main.findViewById(R.id.common_left).performClick();
        ShadowLooper.idleMainLooper();
        // text_view1 is the menu's "My Devices" entry, which puts the untagged list in the frame.
        menu(main).getView().findViewById(R.id.text_view1).performClick();
        ShadowLooper.idleMainLooper();
        // A full pause, stop, restart, start and resume cycle, as when coming back to the app.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        ViewGroup frame = main.findViewById(R.id.common_frame);
        // One child means returning did not stack a second list on top of the untagged one.
        assertEquals(1, frame.getChildCount());
        assertTrue(shown(main) instanceof MyDevicesFragment);
        // The row inserted into historyDevice must appear in the list's text.
        assertTrue(shadowOf(frame).innerText().contains("EOT Connect 1"));
        controller.pause();
    }
}
