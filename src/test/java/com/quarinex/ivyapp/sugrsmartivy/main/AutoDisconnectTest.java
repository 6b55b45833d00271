/*
 * Checks that the connected mount is disconnected and moved from the myDevice table to
 * historyDevice when the screen turns off, when the main screen is paused and stopped, and when
 * back is pressed. setUp starts a FirmwareServer, connects a CarMountDevice as a user would, opens
 * MainActivity with the "my_device" tag and requires a live connection. Each test then triggers
 * one event, and assertMovedToHistory waits for the disconnect before reading both tables.
 * tearDown closes the screens and stops the server so the next test starts with neither.
 */
package com.quarinex.ivyapp.sugrsmartivy.main;

import android.app.Application;
import android.content.Intent;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standins.CarMountDevice;
import standins.FirmwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J14: screen off, leaving the app and back disconnect the mount and move it to history. */
@RunWith(RobolectricTestRunner.class)
public class AutoDisconnectTest {
    @Rule
    public final AppReset reset = new AppReset();
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private FirmwareServer server;
    private CarMountDevice device;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // ready returns the application, which the tests use to send system broadcasts.
        app = BlePhone.ready();
        server = FirmwareServer.start(FirmwareServer.CATALOGUE);
        device = new CarMountDevice("EOT Connect 7F", ADDRESS, 1, "SSQ11-11.108.0.4.999");
        BlePhone.connectAsUser(device, "EOT Connect 7F");
        main = (MainActivity) BlePhone.open(MainActivity.getMainIntent(app, "my_device"));
        ShadowLooper.idleMainLooper();
        // Without a live connection at this point, the later wait for a disconnect would end at
        // once and prove nothing.
        assertTrue(device.isConnected());
    }

    @After
    public void tearDown() {
        BlePhone.closeAll();
        server.stop();
    }

    @Test
    public void screenOffDisconnects() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertMovedToHistory();
    }

    @Test
    public void leavingTheAppDisconnects() throws Exception {
        // Pausing and stopping the main screen is what leaving the app looks like to it.
        BlePhone.screen(main).pause().stop();
        assertMovedToHistory();
    }

    @Test
    public void backDisconnectsAndGoesHome() throws Exception {
        main.onBackPressed();
        // Back sends the user to the home screen instead of only finishing the main screen.
        assertTrue(BlePhone.nextIntent().hasCategory(Intent.CATEGORY_HOME));
        assertMovedToHistory();
    }

    @Test
    public void otaStatus0BlocksAnd888Forces() throws Exception {
        // After state 0 a screen-off broadcast leaves the device connected; state 888 then causes
        // the disconnect with no further broadcast.
        main.onStateChanged(0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Running the receiver's posted work first means the connected check really follows the
        // broadcast and is not just early.
        ShadowLooper.idleMainLooper();
        assertTrue(device.isConnected());
        main.onStateChanged(888);
        assertMovedToHistory();
    }

    private void assertMovedToHistory() throws Exception {
        // The disconnect is asynchronous, so the tables are read only after the device reports it.
        BlePhone.until(() -> !device.isConnected());
        TableOperate db = AppManager.getTableOperate();
        assertEquals(0, db.queryAll("myDevice", DeviceBean.class).size());
        // The mount has to be the first row of historyDevice, not just any row.
        assertEquals(ADDRESS, db.queryAll("historyDevice", DeviceBean.class).get(0).getDeviceAddress());
    }
}
