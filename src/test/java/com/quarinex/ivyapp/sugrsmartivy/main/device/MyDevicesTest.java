/*
 * Robolectric tests of the device list on the main screen. setUp connects a CarMountDevice as the
 * user, inserts two history rows and starts a FirmwareServer with its catalogue. Each test reaches
 * the list through open(), which waits until the history recycler has laid out both rows. The
 * tests check the shown name, version and update label, the version sent to the server, a further
 * request on a connectivity broadcast, tapping and deleting history rows, deleting the connected
 * mount, and the eight-tap switch to beta checks. tearDown closes connections, stops the server
 * and clears the static beta flag.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;

import standins.CarMountDevice;
import standins.FirmwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11: my devices, with the mount connected and two mounts in the history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyDevicesTest {
    @Rule
    public final AppReset reset = new AppReset();
    /**
     * NAME is both the device's name and the name it is connected under, and the list's name field
     * must show it.
     */
    private static final String NAME = "EOT Connect 7F", ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private FirmwareServer server;
    private TableOperate db;
    private CarMountDevice device;

    @Before
    public void setUp() throws Exception {
        app = BlePhone.ready();
        server = FirmwareServer.start(FirmwareServer.CATALOGUE);
        db = AppManager.getTableOperate();
        // The last argument is the firmware version that the list must display and that the latest
        // server request must carry as sVersion.
        device = new CarMountDevice(NAME, ADDRESS, 1, "SSQ11-11.108.0.2.999");
        // The history rows are inserted in this order and become list positions 0 and 1, so
        // tapping position 1 reaches the second address and deleting position 0 leaves the second
        // row.
        db.insert("historyDevice", new DeviceBean("EOT Connect 01", "C0:FF:EE:00:00:08"));
        db.insert("historyDevice", new DeviceBean("EOT Connect 02", "C0:FF:EE:00:00:09"));
        // Connecting last means every test opens the list with the mount already connected.
        BlePhone.connectAsUser(device, NAME);
    }

    @After
    public void tearDown() {
        BlePhone.closeAll();
        server.stop();
        // isBeta is static on the fragment, so after the tap test it would stay true for every
        // later test unless it is cleared here.
        MyDevicesFragment.isBeta = false;
    }

    @Test
    public void showsTheMountItsHistoryAndTheUpdate() throws Exception {
        View view = open(false);
        TextView update = view.findViewById(R.id.common_update);
        // The update button turning enabled is taken as the sign that the version check has
        // answered, so the label assertion does not race it.
        BlePhone.until(update::isEnabled);
        assertEquals(app.getString(R.string.update_4), update.getText().toString());
        assertEquals(NAME, ((TextView) view.findViewById(R.id.common_name)).getText().toString());
        assertEquals("SSQ11-11.108.0.2.999", ((TextView) view.findViewById(R.id.version_name)).getText().toString());
        // asked counts the requests so far; its last entry is the check for the connected mount,
        // and the broadcast below must add exactly one request to that count.
        int asked = server.getRequests().size();
        assertEquals("SSQ11-11.108.0.2.999", server.getRequests().get(asked - 1).getString("sVersion"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BlePhone.until(() -> server.getRequests().size() == asked + 1);

        RecyclerView history = view.findViewById(R.id.recycle_view);
        assertEquals(2, history.getAdapter().getItemCount());
        // Position 1 is the second seeded row, so the screen it starts must carry that row's
        // address as tag_address.
        history.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals("C0:FF:EE:00:00:09", BlePhone.nextIntent().getStringExtra("tag_address"));
    }

    @Test
    public void aDisconnectAfterTheListIsGoneIsDropped() {
        // The test makes no assertion: it passes as long as handleMessage tolerates a handler
        // whose fragment reference has been cleared, rather than throwing.
        MyDevicesFragment.MyHandler handler = new MyDevicesFragment.MyHandler(new MyDevicesFragment());
        handler.mFragmentReference.clear(); // the page was replaced and collected
        handler.handleMessage(Message.obtain(handler, 8197));
    }

    @Test
    public void deleteForgetsTheMountAndDisconnects() throws Exception {
        // open(true) shows the list in edit mode, where the connected mount has its own delete
        // control.
        open(true).findViewById(R.id.common_delete).performClick();
        BlePhone.until(() -> !device.isConnected());
        // After the delete the myDevice table must be empty; the two seeded history rows occupy
        // indexes 0 and 1, so the mount's address must appear at index 2.
        assertEquals(0, db.queryAll("myDevice", DeviceBean.class).size());
        // MainActivity.disconnectDevice, which the delete calls, lists it under recent devices
        assertEquals(ADDRESS, db.queryAll("historyDevice", DeviceBean.class).get(2).getDeviceAddress());
    }

    @Test
    public void editModeDeletesAHistoryRow() throws Exception {
        RecyclerView history = open(true).findViewById(R.id.recycle_view);
        // In edit mode each history row has a delete control; deleting position 0 must remove the
        // first seeded row from both the adapter and the table.
        history.getLayoutManager().findViewByPosition(0).findViewById(R.id.common_delete2).performClick();
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("C0:FF:EE:00:00:09", db.queryAll("historyDevice", DeviceBean.class).get(0).getDeviceAddress());
    }

    @Test
    public void eightTapsSwitchTheCheckToBeta() throws Exception {
        View view = open(false);
        BlePhone.until(view.findViewById(R.id.common_update)::isEnabled);
        int asked = server.getRequests().size();
        // Exactly eight taps on the header; after them isBeta must be true and one new request
        // must go out, the one at index asked, with type beta.
        for (int i = 0; i < 8; i++) {
            view.findViewById(R.id.my_device).performClick();
        }
        assertTrue(MyDevicesFragment.isBeta);
        BlePhone.until(() -> server.getRequests().size() == asked + 1);
        assertEquals("beta", server.getRequests().get(asked).getString("type"));
    }

    /** Opens the main screen on my devices; edit mode as the menu's "my devices" entry shows it. */
    private View open(boolean edit) throws Exception {
        // The my_device state makes the main screen open on the device list.
        MainActivity main = (MainActivity) BlePhone.open(MainActivity.getMainIntent(app, "my_device"));
        if (edit) {
            // commitNow applies the replacement synchronously, so shown() finds the edit-mode
            // fragment straight away instead of the one the intent created.
            main.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.common_frame, MyDevicesFragment.newFragment(true)).commitNow();
        }
        // Tests tap rows through the layout manager, whose findViewByPosition returns null for
        // rows not yet laid out, so the wait requires a view with two children.
        BlePhone.until(() -> shown(main) != null && ((RecyclerView) shown(main).findViewById(R.id.recycle_view)).getChildCount() == 2);
        return shown(main);
    }

    private static View shown(MainActivity main) {
        // common_frame must already hold a fragment when this runs, while that fragment's view may
        // still be null, which is what the wait in open() tests for.
        return main.getSupportFragmentManager().findFragmentById(R.id.common_frame).getView();
    }
}
