package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.device.ConnectDevicesActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.s3.SugrAWSS3Manager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the update dialogs on the main screen, with the update the connect flow found. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogsTest {
    @Rule
    public final AppReset reset = new AppReset();
    /**
     * Returned by failUpdate's computation scheduler handler, so a delayed step on that scheduler
     * runs only when a test calls advanceTimeBy on it.
     */
    private final TestScheduler failureTimer = new TestScheduler();
    /**
     * Filled by the global RxJava error handler that failUpdate installs; a copy-on-write list
     * because errors can arrive off the main thread, and tests expect it to stay empty.
     */
    private final List<Throwable> rxErrors = new CopyOnWriteArrayList<>();

    @Test
    public void availableDialogDownloadsAndUpdatesToSuccess() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = offer(rig);
            // The text comes from the intent's "updateNote" extra, passed through newDialog in
            // offer, into the dialog's content view.
            assertEquals("Better voice pickup in the car.", ((TextView) find(main, UpdateAvailableDialog.class).getView().findViewById(R.id.update_content)).getText().toString());
            click(find(main, UpdateAvailableDialog.class), R.id.update);
            // Download, transfer and device reset run off the main thread, so the test waits for
            // the success dialog rather than idling once.
            BlePhone.until(() -> find(main, UpdateSuccessDialog.class) != null);
            rig.assertTransferred();
            // The success dialog's update button dismisses it, so find no longer sees it as added.
            click(find(main, UpdateSuccessDialog.class), R.id.update);
            assertNull(find(main, UpdateSuccessDialog.class));
        }
    }

    @Test
    public void downloadFailedDialogRetriesTheDownload() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = offer(rig);
            rig.s3.failStatus = 403;
            click(find(main, UpdateAvailableDialog.class), R.id.update);
            BlePhone.until(() -> find(main, DownLoadFailedDialog.class) != null);
            rig.s3.failStatus = 0;
            click(find(main, DownLoadFailedDialog.class), R.id.update);
            BlePhone.until(() -> find(main, UpdateSuccessDialog.class) != null);
            rig.assertTransferred();
        }
    }

    @Test
    public void failedUpdateOffersRetryWhileConnected() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = offer(rig);
            // The device refuses one command of this code, so the first attempt fails; the later
            // call with count 0 lifts the refusal before the retry.
            rig.device.reject(0x03, 1);
            click(find(main, UpdateAvailableDialog.class), R.id.update);
            BlePhone.until(() -> find(main, UpdateFailedDialog.class) != null);
            rig.device.reject(0x03, 0);
            click(find(main, UpdateFailedDialog.class), R.id.update);
            // The retry starts the transfer 8 s after the progress dialog binds.
            BlePhone.until(() -> find(main, UpdateSuccessDialog.class) != null);
            // Only one S3 request in all, so the retry reuses the file from the first download
            // instead of fetching it again.
            assertEquals(1, rig.s3.requests.size());
        }
    }

    @Test
    public void failedUpdateOffersReconnectWhenTheDeviceIsGone() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = offer(rig);
            // The device keeps back its answer to the first data packet, so the drop lands mid-transfer.
            rig.device.holdNextData();
            click(find(main, UpdateAvailableDialog.class), R.id.update);
            // Dropping only once the device holds a packet makes the loss happen while the
            // transfer is running.
            BlePhone.until(rig.device::isHolding);
            rig.device.dropConnection();
            BlePhone.until(() -> find(main, UpdateFailedDialog.class) != null);
            click(find(main, UpdateFailedDialog.class), R.id.update);
            // With the device gone, the failure dialog's button starts ConnectDevicesActivity for
            // the same address under "tag_address" instead of retrying.
            Intent reconnect = BlePhone.nextIntent();
            assertEquals(ConnectDevicesActivity.class.getName(), reconnect.getComponent().getClassName());
            assertEquals(OtaRig.ADDRESS, reconnect.getStringExtra("tag_address"));
        }
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = offer(rig);
            // The device answers the first data packet only after the cancel, so the cancel lands mid-transfer.
            rig.device.holdNextData();
            click(find(main, UpdateAvailableDialog.class), R.id.update);
            // Waiting for both conditions makes sure the cancel button exists and the transfer is
            // stuck on the held packet when it is pressed.
            BlePhone.until(() -> rig.device.isHolding() && find(main, UpdateProgressDialog.class) != null);
            click(find(main, UpdateProgressDialog.class), R.id.cancel);
            // Releasing the held answer after the cancel lets the transfer thread go on and meet
            // the cancel.
            rig.device.release();
            // The device drops the unfinished partition on the cancel command.
            BlePhone.until(() -> rig.device.getPartition(0) == null);
            // Two seconds of main-looper time let any delayed posts run, then the checks show that
            // nothing followed the cancel: no second partition, no reset and no dialog.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            assertNull(rig.device.getPartition(1));
            assertEquals(0, rig.device.getResetCount());
            assertNull(find(main, UpdateProgressDialog.class));
            assertNull(find(main, UpdateSuccessDialog.class));
        }
    }

    @Test
    public void cancelWhileTheDeviceStaysSilentEndsTheStop() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = offer(rig);
            rig.device.holdNextData();
            click(find(main, UpdateAvailableDialog.class), R.id.update);
            BlePhone.until(() -> rig.device.isHolding() && find(main, UpdateProgressDialog.class) != null);
            click(find(main, UpdateProgressDialog.class), R.id.cancel);
            // The held answer never comes: the transfer times out, and the stop must end all the same.
            OtaRig.otaThreadsEnded();
        }
    }

    @Test
    public void aFailureInTheBackgroundIsShownOnReturn() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            // The screen goes to the background before the one second runs out, so the failure
            // fires while it is stopped, and the dialog must appear after home() restarts it.
            MainActivity main = failUpdate(rig);
            rig.background();
            failureTimer.advanceTimeBy(1, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            rig.home();
            assertEquals(new ArrayList<>(), rxErrors);
            assertNotNull(find(main, UpdateFailedDialog.class));
        }
    }

    @Test
    public void cancelRightAfterAFailureShowsNothingMore() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            MainActivity main = failUpdate(rig);
            // The cancel comes inside the one-second window, so advancing the timer afterwards
            // must show no failure dialog and raise no Rx error.
            click(find(main, UpdateProgressDialog.class), R.id.cancel);
            failureTimer.advanceTimeBy(1, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals(new ArrayList<>(), rxErrors);
            assertNull(find(main, UpdateFailedDialog.class));
        }
    }

    @Test
    public void downloadReportsProgressBeforeItCompletes() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            Intent update = rig.connect();
            rig.home();
            List<String> events = new CopyOnWriteArrayList<>();
            // Calls the S3 manager directly with the connect intent's URL and records every
            // callback as a string: state names, progress numbers, "error" or "offline".
            SugrAWSS3Manager.getInstance().downLoadS3File(update.getStringExtra("updateUrl"), new SugrAWSS3Manager.SugrS3ManagerDownloadListener() {
                public void onStateChanged(String id, TransferState state, String path) { events.add(state.name()); }
                public void onProgressChange(String id, int progress) { events.add(String.valueOf(progress)); }
                public void onError(String id, Exception ex) { events.add("error"); }
                public void onNetworkNOTAvailable() { events.add("offline"); }
            });
            // The sublist stops before the event just ahead of COMPLETED: with events 50, 100,
            // 100, COMPLETED, indexOf gives 3 and subList(0, 2) is 50, 100. So only a 100 reported
            // before the one sent with the completion passes.
            BlePhone.until(() -> events.contains("COMPLETED"));
            // The download's own progress, besides the 100 sent with the completion.
            assertTrue(events.subList(0, events.indexOf("COMPLETED") - 1).contains("100"));
        }
    }

    @After
    public void resetRx() {
        // Clears the scheduler and error handlers set in failUpdate, which are global and would
        // otherwise reach later tests in the same JVM.
        RxJavaPlugins.reset();
    }

    /**
     * Offers the update and has the device refuse its first command; returns once the progress
     * dialog waits its second before the failure dialog, on failureTimer.
     */
    private MainActivity failUpdate(OtaRig rig) throws Exception {
        MainActivity main = offer(rig);
        AtomicBoolean waiting = new AtomicBoolean();
        // The handler runs when the app asks RxJava for the computation scheduler, so waiting
        // turns true once the progress dialog starts its timed wait.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> {
            waiting.set(true);
            return failureTimer;
        });
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        rig.device.reject(0x06, 1);
        click(find(main, UpdateAvailableDialog.class), R.id.update);
        // Returns only after the scheduler is swapped, so the caller controls exactly when that
        // one second passes.
        BlePhone.until(waiting::get);
        return main;
    }

    /** The main screen, back in front after the connect, offers the update the server gave. */
    private static MainActivity offer(OtaRig rig) throws Exception {
        Intent update = rig.connect();
        MainActivity main = rig.home();
        shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built from the four extras of the intent that connect returned.
        UpdateAvailableDialog.newDialog(update.getStringExtra("updateUrl"), update.getStringExtra("updateNote"),
                update.getStringExtra("FWHash"), update.getStringExtra("FWVersion")).show(main.getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Returns the first added fragment of exactly this class, ignoring subclasses, or null once it
     * has been dismissed; the null checks in the tests rely on this.
     */
    private static <T extends Fragment> T find(FragmentActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static void click(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        // Runs the fragment transactions and posts the click caused, so the next find sees the
        // dialogs as they now stand.
        ShadowLooper.idleMainLooper();
    }
}
