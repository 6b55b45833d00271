package com.quarinex.ivyapp.sugrsmartivy.base;

import android.os.Message;

import com.quarinex.ivyapp.sugrsmartivy.main.device.AddDevicesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth messages a screen's handler still receives once the screen has been collected. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHandlerTest {
    @Test
    public void messagesAfterTheScreenIsGoneAreDropped() {
        // BLE not supported, Bluetooth off, and a message handed on to the screen.
        for (int what : new int[]{8193, 8194, 8196}) {
            BaseActivity.MyHandler handler = new BaseActivity.MyHandler(Robolectric.buildActivity(AddDevicesActivity.class).get());
            handler.mActivityReference.clear();
            handler.handleMessage(Message.obtain(handler, what));
        }
    }
}
