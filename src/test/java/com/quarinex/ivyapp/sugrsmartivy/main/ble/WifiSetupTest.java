/*
 * Checks that BLEPripheralManager.sendMessage sends the Wi-Fi setup only while a device is
 * connected. It must return false before the service is bound and before connecting, true after
 * connecting with exactly one JSON message delivered, and false again after disconnect with
 * nothing further delivered.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.ble;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standins.CarMountDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15: Wi-Fi setup over BLE. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void sendsTheWifiSetupToTheConnectedDeviceOnly() throws Exception {
        BlePhone.ready();
        CarMountDevice device = new CarMountDevice("EOT Connect 7F", "C0:FF:EE:00:00:05", 1, "SSQ11-11.108.0.4.999");
        BLEPripheralManager manager = BLEPripheralManager.getInstance();
        // The phone is ready but nothing is connected, so the call refuses.
        assertFalse(manager.sendMessage("home", "pw"));

        BlePhone.connect(device);
        assertTrue(manager.sendMessage("home", "pw"));
        // Delivery is asynchronous, so the test waits until the device holds one message and then
        // runs the main looper's pending work.
        BlePhone.until(() -> device.getMessages().size() == 1);
        ShadowLooper.idleMainLooper();
        // The exact text sent: op, ssid and password keys in that order.
        assertEquals("{\"op\":\"setup_wifi\",\"ssid\":\"home\",\"password\":\"pw\"}", device.getMessages().get(0));

        manager.disconnect();
        // This call returns false at once after disconnect(); the unchanged count of 1 then shows
        // it sent nothing.
        assertFalse(manager.sendMessage("home", "pw"));
        BlePhone.until(() -> !device.isConnected());
        assertEquals(1, device.getMessages().size());
    }

    @Test
    public void beforeTheServiceIsBoundItIsFalse() {
        // Without BlePhone.ready no service is bound, and the call refuses.
        assertFalse(BLEPripheralManager.getInstance().sendMessage("home", "pw"));
    }
}
