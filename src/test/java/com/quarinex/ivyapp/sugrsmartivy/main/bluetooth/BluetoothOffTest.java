/*
 * Opens the main screen on a phone with BLE whose adapter is off, where BlueToothFragment must be
 * shown. turnOn taps its "turn on" text, checks that the system enable request was started, sets
 * the adapter to match the answer, pauses the screen and then delivers the result. It returns the
 * page left in common_frame. An accepted request gives MyDevicesNoneFragment or MyDevicesFragment
 * depending on the myDevice table, and a refusal keeps the Bluetooth page and shows a toast. leave
 * destroys the screen after every test.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesNoneFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the main screen with Bluetooth off shows BlueToothFragment, which asks to turn it on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {
    @Rule
    public final AppReset reset = new AppReset();
    /**
     * Kept in a field so leave can destroy the screen that turnOn built.
     */
    private ActivityController<MainActivity> controller;

    /** The device list keeps a network receiver in a singleton until paused. */
    @After
    public void leave() {
        // Each test calls turnOn, which assigns the controller before anything else can fail.
        controller.destroy();
    }

    /**
     * Opens the main screen as the app does on a phone with BLE but Bluetooth off, taps "turn on"
     * and answers the system's request with resultCode while the screen is paused behind it;
     * returns the page the Bluetooth-off page chose.
     */
    private Fragment turnOn(int resultCode) {
        Application app = BlePhone.ready();
        // The adapter is turned off before the activity is built, because MainActivity chooses its
        // page during setup.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getMainIntent(AppManager.getContext(), MainActivity.MY_DEVICE)).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.common_frame);
        assertTrue(page instanceof BlueToothFragment);
        // Earlier started intents are cleared so the next one read is the one the tap starts.
        shadowOf(main).clearNextStartedActivities();
        page.getView().findViewById(R.id.common_text_view).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        BluetoothManager bluetooth = (BluetoothManager) AppManager.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is on only when the user accepted, as it would be after the system dialog.
        shadowOf(bluetooth.getAdapter()).setEnabled(resultCode == Activity.RESULT_OK);
        // The screen is paused behind the system dialog when the result arrives, and the page must
        // be chosen in that state.
        controller.pause();
        shadowOf(main).receiveResult(request, resultCode, null);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.common_frame);
    }

    @Test
    public void turnedOnWithNoDeviceShowsTheNoDevicesPage() {
        assertTrue(turnOn(Activity.RESULT_OK) instanceof MyDevicesNoneFragment);
        // The choice must survive the screen resuming afterwards.
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.common_frame) instanceof MyDevicesNoneFragment);
    }

    @Test
    public void turnedOnWithADeviceShowsTheDeviceList() {
        // The row goes into myDevice, so an accepted request leads to the device list instead of
        // the no-devices page.
        AppManager.getTableOperate().insert("myDevice", new DeviceBean("EOT Connect 1", "00:11:22:33:44:55"));
        assertTrue(turnOn(Activity.RESULT_OK) instanceof MyDevicesFragment);
    }

    @Test
    public void refusalShowsTheToastAndStays() {
        assertTrue(turnOn(Activity.RESULT_CANCELED) instanceof BlueToothFragment);
        // The latest toast must carry the open_bluetooth string.
        assertTrue(AppManager.getContext().getString(R.string.open_bluetooth).equals(ShadowToast.getTextOfLatestToast()));
    }
}
