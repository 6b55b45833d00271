/*
 * Robolectric tests of the firmware update screen, each built on an OtaRig that try-with-resources
 * closes. The rig supplies the connect intent, the s3 server and the device. update() taps the
 * update button and grants the storage permission the screen asks for, and title() reads the
 * result page's title. Tests wait on that title to tell success, failure and a lost connection
 * apart. The cases cover a full download and transfer, the cancel dialog back to the main screen,
 * state kept across recreation, a failed download, a hash mismatch, a connection dropped
 * mid-transfer and a rejected frame, each with the retry its result page offers.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.update.OtaRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the firmware update screen as the connect flow opens it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void updateDownloadsChecksAndTransfersToTheSuccessPage() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            // rig.connect() gives the intent the connect flow hands over, and the screen must show
            // the offered version and its notes from it.
            NewVersionActivity screen = rig.open(NewVersionActivity.class, rig.connect());
            assertEquals("SSQ11-11.108.0.4.999", ((TextView) screen.findViewById(R.id.firmware_version)).getText().toString());
            assertEquals("Better voice pickup in the car.", ((TextView) screen.findViewById(R.id.what_news)).getText().toString());
            update(rig, screen);
            // The success title shows only on the final page, so this wait covers the download,
            // the hash check and the transfer.
            BlePhone.until(() -> "Set-Up Successful".equals(title(screen)));
            // The downloading fragment is still found by its tag after success, and its bar must
            // have reached 100.
            ProgressBar bar = screen.getSupportFragmentManager().findFragmentByTag("downloading").getView().findViewById(R.id.progress);
            assertEquals(100, bar.getProgress());
            rig.assertTransferred();
        }
    }

    @Test
    public void cancelWalksTheAlexaStepsBackToMyDevice() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            NewVersionActivity screen = rig.open(NewVersionActivity.class, rig.connect());
            // Cancel opens a dialog as the first child fragment of the first page.
            screen.findViewById(R.id.cancel).performClick();
            ShadowLooper.idleMainLooper();
            Fragment page = screen.getSupportFragmentManager().getFragments().get(0);
            Fragment dialog = page.getChildFragmentManager().getFragments().get(0);
            // One cancel, then two update taps, walk the same dialog fragment through its steps to
            // the leave prompt; the test holds a single reference because the dialog only changes
            // its text.
            for (int button : new int[]{R.id.dialog_cancel, R.id.dialog_updata, R.id.dialog_updata}) {
                dialog.getView().findViewById(button).performClick();
            }
            assertEquals(screen.getString(R.string.about_leave), ((TextView) dialog.getView().findViewById(R.id.text_view1)).getText().toString());
            // Cancelling the leave prompt must start MainActivity in the my_device state for this
            // address and finish the update screen.
            dialog.getView().findViewById(R.id.dialog_cancel).performClick();
            Intent back = BlePhone.nextIntent();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("my_device", back.getStringExtra("tag_state"));
            assertEquals(OtaRig.ADDRESS, back.getStringExtra("tag_address"));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void recreatedScreenKeepsTheOfferAndTheOpenStep() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            ActivityController<NewVersionActivity> controller = Robolectric.buildActivity(NewVersionActivity.class, rig.connect()).setup();
            // Recreating right after setup checks that the offered version is kept by the new
            // instance.
            controller.recreate();
            assertEquals("SSQ11-11.108.0.4.999", ((TextView) controller.get().findViewById(R.id.firmware_version)).getText().toString());
            controller.get().findViewById(R.id.cancel).performClick();
            ShadowLooper.idleMainLooper();
            // One cancel on the first dialog step moves it on; after the second recreate, the
            // restored dialog must still show the step it had reached.
            alexaStep(controller.get()).getView().findViewById(R.id.dialog_cancel).performClick();
            controller.recreate();
            NewVersionActivity screen = controller.get();
            assertEquals(screen.getString(R.string.want_connect), ((TextView) alexaStep(screen).getView().findViewById(R.id.text_view1)).getText().toString());
            // The test built this controller itself, so it drives the activity to destroy here.
            controller.pause().stop().destroy();
        }
    }

    private static Fragment alexaStep(NewVersionActivity screen) {
        // The dialog is read as the first child of the page tagged newversion; because the lookup
        // starts from the screen, it sees the current instance after a recreate.
        return screen.getSupportFragmentManager().findFragmentByTag("newversion").getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void downloadErrorShowsType4AndRetryDownloadsAgain() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            NewVersionActivity screen = rig.open(NewVersionActivity.class, rig.connect());
            // The failStatus of 403 makes the download fail; it is reset to 0 before the retry so
            // that the second download succeeds.
            rig.s3.failStatus = 403;
            update(rig, screen);
            BlePhone.until(() -> "Set-Up Failed".equals(title(screen)));
            rig.s3.failStatus = 0;
            // On the failure page, ok retries in place, and the retry must end on the success page
            // with the image transferred.
            screen.getSupportFragmentManager().findFragmentByTag("succussorfailed").getView().findViewById(R.id.ok).performClick();
            BlePhone.until(() -> "Set-Up Successful".equals(title(screen)));
            rig.assertTransferred();
        }
    }

    @Test
    public void hashMismatchShowsType4AndSendsNothing() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            Intent intent = rig.connect();
            // The FWHash extra is replaced by its upper-case form, which the test expects to count
            // as a mismatch with the downloaded file.
            NewVersionActivity screen = rig.open(NewVersionActivity.class, intent.putExtra("FWHash", intent.getStringExtra("FWHash").toUpperCase()));
            update(rig, screen);
            BlePhone.until(() -> "Set-Up Failed".equals(title(screen)));
            // One download request, and nothing written to partition 0, show that the failure came
            // before any transfer.
            assertEquals(1, rig.s3.requests.size());
            assertNull(rig.device.getPartition(0));
        }
    }

    @Test
    public void deviceLostMidTransferOffersReconnect() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            NewVersionActivity screen = rig.open(NewVersionActivity.class, rig.connect());
            // The device keeps back its answer to the first data packet, so the drop lands mid-transfer.
            rig.device.holdNextData();
            update(rig, screen);
            // Waiting until the device is holding makes sure the drop lands after the transfer has
            // begun.
            BlePhone.until(rig.device::isHolding);
            rig.device.dropConnection();
            BlePhone.until(() -> "Connection Lost".equals(title(screen)));
            // After a lost connection, ok must start the connect screen for the same address
            // instead of retrying on this screen.
            screen.getSupportFragmentManager().findFragmentByTag("succussorfailed").getView().findViewById(R.id.ok).performClick();
            Intent reconnect = BlePhone.nextIntent();
            assertEquals(ConnectDevicesActivity.class.getName(), reconnect.getComponent().getClassName());
            assertEquals(OtaRig.ADDRESS, reconnect.getStringExtra("tag_address"));
        }
    }

    @Test
    public void deviceRejectingAFrameOffersRetry() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            NewVersionActivity screen = rig.open(NewVersionActivity.class, rig.connect());
            // The device is set to reject before the update so that the transfer fails; before the
            // retry it is set again with 0 as the second argument.
            rig.device.reject(0x03, 1);
            update(rig, screen);
            BlePhone.until(() -> "Set-Up Failed".equals(title(screen)));
            // The wait lets the failed run's OTA threads end before the retry starts new ones.
            OtaRig.otaThreadsEnded();
            rig.device.reject(0x03, 0);
            screen.getSupportFragmentManager().findFragmentByTag("succussorfailed").getView().findViewById(R.id.ok).performClick();
            BlePhone.until(() -> "Set-Up Successful".equals(title(screen)));
            // There is one storage request for each attempt, so two show that the retry downloaded
            // again.
            assertEquals(2, rig.s3.requests.size());
        }
    }

    /** Update, then the storage permission the screen asks for is granted. */
    static void update(OtaRig rig, NewVersionActivity screen) {
        screen.findViewById(R.id.update).performClick();
        // The click must request READ_EXTERNAL_STORAGE first; Robolectric does not deliver the
        // result on its own, so the test grants it and calls onRequestPermissionsResult itself
        // with request code 1.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The title of the latest result page, or null before one. */
    static String title(NewVersionActivity screen) {
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("succussorfailed");
        // Returns null while no result page exists or its view is not yet created, so waits can
        // poll it before the first result appears.
        return page == null || page.getView() == null ? null : ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
    }
}
