/*
 * Robolectric tests of the add-device scan flow, where advertising CarMountDevices are discovered
 * from the scan screen. The scan screen then opens either the found list or the nothing-found
 * screen. The first test checks that an advertiser that is not a mount stays off the list, that a
 * refresh adds a newly advertised mount and that tapping a row starts the connect screen with its
 * address and name. The other tests check that back pressed during the delay before the found list
 * cancels it, and that nothing found offers a way back to scanning.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standins.CarMountDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J8: add, scan, found list or nothing found. */
@RunWith(RobolectricTestRunner.class)
public class ScanDevicesTest {
    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void scanListsEachMountOnceAndATapConnects() throws Exception {
        Application app = BlePhone.ready();
        // Of these two advertisers only the first must be listed, which is why the count below is
        // 1.
        new CarMountDevice("EOT Connect 7F", "C0:FF:EE:00:00:01", 1, "SSQ11-11.108.0.4.999").advertise();
        new CarMountDevice("JBL Flip 4", "C0:FF:EE:00:00:02", 1, "1.0").advertise();
        BlePhone.open(new Intent(app, AddDevicesActivity.class)).findViewById(R.id.scan).performClick();
        // Tapping scan starts the scan screen, and the scan screen starts the found screen once it
        // finds a mount; next() returns them in that order.
        assertEquals(ScanDevicesActivity.class, BlePhone.next().getClass());
        FoundDevicesActivity found = (FoundDevicesActivity) BlePhone.next();
        RecyclerView list = found.findViewById(R.id.recycle_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // A further advertiser appears before the refresh; the adapter must reach two items, and
        // the second wait lets both rows be laid out before one is tapped by position.
        new CarMountDevice("iOttie EOT connect 2", "C0:FF:EE:00:00:03", 1, "SSQ11-11.108.0.4.999").advertise();
        found.onRefresh();
        BlePhone.until(() -> list.getAdapter().getItemCount() == 2);
        BlePhone.until(() -> list.getChildCount() == 2);
        // Position 0 is the first advertised mount, so the connect intent must carry its address
        // and name as tag_address and tag_name.
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent connect = BlePhone.nextIntent();
        assertEquals(ConnectDevicesActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("C0:FF:EE:00:00:01", connect.getStringExtra("tag_address"));
        assertEquals("EOT Connect 7F", connect.getStringExtra("tag_name"));
    }

    @Test
    public void backBeforeTheFoundPageOpensStaysBack() throws Exception {
        Application app = BlePhone.ready();
        new CarMountDevice("EOT Connect 7F", "C0:FF:EE:00:00:01", 1, "SSQ11-11.108.0.4.999").advertise();
        Activity scan = BlePhone.open(new Intent(app, ScanDevicesActivity.class));
        // The wait ends once the scan screen has registered an LE scan callback with the shadow
        // adapter, that is, once scanning has begun.
        BlePhone.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the mount is found; the page opens 3 s later
        // Activities started so far are cleared, so the final assertNull catches only what starts
        // after back is pressed.
        shadowOf(app).clearNextStartedActivities();
        scan.onBackPressed();
        // Four seconds covers the 3 s delay with margin; no activity may start once back has been
        // pressed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingFoundOffersToTryAgain() throws Exception {
        Application app = BlePhone.ready();
        new CarMountDevice("JBL Flip 4", "C0:FF:EE:00:00:02", 1, "1.0").advertise();
        // With only an advertiser that is not a mount, the scan must end on NoDevicesActivity.
        BlePhone.open(new Intent(app, ScanDevicesActivity.class));
        Activity none = BlePhone.next();
        assertEquals(NoDevicesActivity.class, none.getClass());
        none.findViewById(R.id.try_again).performClick();
        assertEquals(ScanDevicesActivity.class.getName(), BlePhone.nextIntent().getComponent().getClassName());
    }
}
