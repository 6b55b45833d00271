/*
 * Starts MainActivity and steps through the services it started until the push service appears. It
 * then delivers a message through PushTransport and reads the first posted notification. It stores
 * a history device, launches MainActivity with the intent inside the notification's PendingIntent
 * and checks that the device list fills the main frame.
 */
package com.quarinex.ivyapp.sugrsmartivy.sns.samples.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.PushTransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16: MainActivity starts the push service; a message handed to it becomes a notification that
 * opens MainActivity on the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void messageBecomesNotificationOpeningDeviceList() {
        Application app = BlePhone.ready();

        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent started;
        // If the push service was never started, getNextStartedService runs out and returns null,
        // so the test fails on started.getComponent().
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!MessageReceivingService.class.getName().equals(started.getComponent().getClassName()));

        PushTransport.deliver(app, "New firmware");
        // Only one notification is expected, so the first one is the message's.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New firmware", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AppManager.getTableOperate().insert("historyDevice", new DeviceBean("Mount", "00:11:22:33:44:55"));
        // The intent wrapped by the PendingIntent is launched directly, standing in for the tap on
        // the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.common_frame) instanceof MyDevicesFragment);
    }
}
