/*
 * Opens the connection result screens with their intents and follows their buttons. On the success
 * screen, "yes" leads to MainActivity, and destroying that screen moves the stored mount from
 * myDevice to historyDevice. On the failed screen, "yes" retries by starting
 * ConnectDevicesActivity with the same address, and "no" starts MainActivity with tag_state
 * "my_device". tearDown closes the screens that BlePhone opened, so none remain for the next test.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** J10: the connection result screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectResultTest {
    @Rule
    public final AppReset reset = new AppReset();
    private static final String NAME = "EOT Connect 7F", ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;

    @Before
    public void setUp() {
        app = BlePhone.ready();
    }

    @After
    public void tearDown() {
        BlePhone.closeAll();
    }

    @Test
    public void doneReturnsToMainWhichRecordsTheMountInHistoryWhenClosed() throws Exception {
        TableOperate db = AppManager.getTableOperate();
        // The mount is stored as current first, so its move to history can be observed.
        db.insert("myDevice", new DeviceBean(NAME, ADDRESS));
        BlePhone.open(ConnectSuccessActivity.getConnectSuccessIntent(app, NAME, ADDRESS)).findViewById(R.id.common_yes).performClick();
        Activity main = BlePhone.next();
        assertEquals(MainActivity.class, main.getClass());
        // The move has happened by the time the main screen has been paused, stopped and
        // destroyed.
        BlePhone.screen(main).pause().stop().destroy();
        assertEquals(0, db.queryAll("myDevice", DeviceBean.class).size());
        // The history row must keep the device name as well as leave myDevice.
        assertEquals(NAME, db.queryAll("historyDevice", DeviceBean.class).get(0).getDeviceName());
    }

    @Test
    public void yesRetriesTheConnectAndNoReturnsToMain() throws Exception {
        // The same intent is opened twice, giving a fresh failed screen for each button.
        Intent failed = ConnectFailedActivity.getConnectFailedIntent(app, NAME, ADDRESS);
        BlePhone.open(failed).findViewById(R.id.common_yes).performClick();
        Intent retry = BlePhone.nextIntent();
        assertEquals(ConnectDevicesActivity.class.getName(), retry.getComponent().getClassName());
        // The retry carries the same address as the failed attempt.
        assertEquals(ADDRESS, retry.getStringExtra("tag_address"));
        BlePhone.open(failed).findViewById(R.id.common_no).performClick();
        Intent back = BlePhone.nextIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Going back passes tag_state "my_device" to the main screen.
        assertEquals("my_device", back.getStringExtra("tag_state"));
    }
}
