/*
 * Connects a CarMountDevice as a user would and checks the intent the connect flow starts, the
 * requests the FirmwareServer received, the GATT attempts and the myDevice and historyDevice
 * tables. connect returns the started intent: NewVersionActivity with FWVersion, updateNote and
 * tag_address when an update is offered, otherwise an intent whose int extra "type" is 1 for a
 * device that needs no update or a server error page, and 2 for a connection failure. setUp starts
 * a fresh server per test so request counts start at zero. tearDown closes every screen, stops the
 * server and clears the static beta flag.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standins.CarMountDevice;
import standins.FirmwareServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J9: connect, record the device, read its version and ask the firmware server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceTest {
    @Rule
    public final AppReset reset = new AppReset();
    /**
     * The same name is given to each device and passed by connect as the name the user picked.
     */
    private static final String NAME = "EOT Connect 7F", ADDRESS = "C0:FF:EE:00:00:01";
    private FirmwareServer server;
    private TableOperate db;

    @Before
    public void setUp() throws Exception {
        BlePhone.ready();
        server = FirmwareServer.start(FirmwareServer.CATALOGUE);
        db = AppManager.getTableOperate();
    }

    @After
    public void tearDown() {
        BlePhone.closeAll(); // so no screen of this test answers to the next one's connection
        server.stop();
        // isBeta is static and outlives the test, so it is cleared here as well as in every other
        // place that sets it.
        MyDevicesFragment.isBeta = false;
    }

    @Test
    public void protocol1DeviceIsOfferedTheUpdate() throws Exception {
        Intent update = connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.2.999", "a-2.1", "x-0.9"));
        assertEquals(NewVersionActivity.class.getName(), update.getComponent().getClassName());
        // The server offers 0.4 to a device at 0.2, along with its note, and the address travels
        // with the offer.
        assertEquals("SSQ11-11.108.0.4.999", update.getStringExtra("FWVersion"));
        assertEquals("Better voice pickup in the car.", update.getStringExtra("updateNote"));
        assertEquals(ADDRESS, update.getStringExtra("tag_address"));
        assertEquals(1, server.getRequests().size());
        // Exactly one request was made, and it carries the device's own version.
        assertEquals("SSQ11-11.108.0.2.999", server.getRequests().get(0).getString("sVersion"));
        // With isBeta false the request asks with type "www".
        assertEquals("www", server.getRequests().get(0).getString("type"));
        assertEquals(ADDRESS, only(db.queryAll("myDevice", DeviceBean.class)));
    }

    @Test
    public void legacyDeviceIsOfferedTheUpdate() throws Exception {
        Intent update = connect(new CarMountDevice(NAME, ADDRESS, CarMountDevice.LEGACY, "SSQ11-11.108.0.2.999"));
        assertEquals("SSQ11-11.108.0.4.999", update.getStringExtra("FWVersion"));
        // A LEGACY protocol device still reports the same version to the server.
        assertEquals("SSQ11-11.108.0.2.999", server.getRequests().get(0).getString("sVersion"));
    }

    @Test
    public void oddBuildAsksForTheFixedVersionOnTheBetaChannel() throws Exception {
        MyDevicesFragment.isBeta = true;
        Intent update = connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.5.999"));
        // A device at build 5 is asked for as build 0 on the beta channel, and the offer is build
        // 6.
        assertEquals("SSQ11-11.108.0.0.999", server.getRequests().get(0).getString("sVersion"));
        assertEquals("beta", server.getRequests().get(0).getString("type"));
        assertEquals("SSQ11-11.108.0.6.999", update.getStringExtra("FWVersion"));
    }

    @Test
    public void upToDateDeviceGetsType1() throws Exception {
        // getIntExtra returns 0 when the extra is absent, so 0 would mean no type was set.
        assertEquals(1, connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.4.999")).getIntExtra("type", 0));
    }

    @Test
    public void deviceThatRefusesTheSessionGetsType2() throws Exception {
        CarMountDevice device = new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.2.999");
        connect(device).getIntExtra("type", 0); // learns protocol 1 first
        device.reject(0x08, 6);
        assertEquals(2, connect(device).getIntExtra("type", 0));
        // Sleeping past the wait makes it end inside this test rather than during the next one.
        Thread.sleep(3100); // the app's 3 s wait for a good answer to the refused command runs out
    }

    @Test
    public void deviceOutOfRangeIsTriedTenTimesMoreThenType2() throws Exception {
        CarMountDevice device = new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.2.999");
        device.setInRange(false);
        assertEquals(2, connect(device).getIntExtra("type", 0));
        // 11 GATT objects means one first attempt plus 10 retries; no version was read, so the
        // server was never asked.
        assertEquals(11, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void bluetoothOffGivesType2WithoutConnecting() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(2, connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.2.999")).getIntExtra("type", 0));
        // With the adapter off, the flow fails with no GATT attempt at all.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void serverErrorPageGivesType1() throws Exception {
        // No such path on the server: it answers 404 with an HTML page.
        System.setProperty(FirmwareServer.PROPERTY, System.getProperty(FirmwareServer.PROPERTY) + "missing/");
        // Appending "missing/" to the server address property makes the request hit an absent
        // path; the 404 HTML page still yields type 1.
        assertEquals(1, connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.2.999")).getIntExtra("type", 0));
    }

    @Test
    public void versionWithALetterForTheBuildAsksNothing() throws Exception {
        // The connect screen is opened directly, because no resulting screen is expected to be
        // started.
        BlePhone.open(ConnectDevicesActivity.getConnectIntent(RuntimeEnvironment.getApplication(), NAME,
                new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.b.999").getAddress()));
        // The log line "array_length: 5" marks that the connect screen has read the version; after
        // it, no request may have been sent.
        BlePhone.until(() -> ShadowLog.getLogsForTag(ConnectDevicesActivity.TAG).stream().anyMatch(log -> log.msg.equals("array_length: 5")));
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void firstDeviceLeavesTheHistory() throws Exception {
        // A history row with the same address is removed once that device becomes the current one.
        db.insert("historyDevice", new DeviceBean(NAME, ADDRESS));
        connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.4.999"));
        assertEquals(ADDRESS, only(db.queryAll("myDevice", DeviceBean.class)));
        assertEquals(0, db.queryAll("historyDevice", DeviceBean.class).size());
    }

    @Test
    public void previousDeviceMovesToTheHistory() throws Exception {
        // A different current device is moved to history when the new one connects.
        db.insert("myDevice", new DeviceBean("EOT Connect 01", "C0:FF:EE:00:00:09"));
        connect(new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.4.999"));
        assertEquals(ADDRESS, only(db.queryAll("myDevice", DeviceBean.class)));
        assertEquals("C0:FF:EE:00:00:09", only(db.queryAll("historyDevice", DeviceBean.class)));
    }

    /**
     * Fails unless there is exactly one row, and returns that row's address.
     */
    private static String only(ArrayList<DeviceBean> rows) {
        assertEquals(1, rows.size());
        return rows.get(0).getDeviceAddress();
    }

    private Intent connect(CarMountDevice device) throws Exception {
        // connectAsUser returns the intent the flow started after connecting.
        return BlePhone.connectAsUser(device, NAME);
    }
}
