/*
 * Runs real firmware transfers of one update file against an OtaRig device and checks what the
 * device received. transfer connects the rig, takes the BLE service from BLEPripheralManager,
 * resets the AmOtaManager singleton, adds the versions the device claims, starts the update and
 * waits for "success" or "failed 1". The callback logs progress values, failures with their reason
 * and success in order into events, which the assertions read afterwards. assertPartition compares
 * each partition the device stored with a slice of the same file.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.ble;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.update.OtaRig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules an update rests on: framing and CRC, partition choice, beta, hash, failure reasons. */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    @Rule
    public final AppReset reset = new AppReset();
    /**
     * The file is read twice: by the manager during the transfer and directly by assertPartition;
     * the path is relative to the working directory.
     */
    private static final String FILE = "stubs/firmware/update_IY01_SSQ11-11.108.0.4.999_1_20190620.zip";
    /**
     * Callbacks arrive on the update's threads while the test thread polls, so the list is safe
     * for concurrent use.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AmOtaManager.AmotaCallback callback = new AmOtaManager.AmotaCallback() {
        public void progressUpdate(int progress) { events.add(String.valueOf(progress)); }
        // Start is not logged, so events holds only progress and outcomes, which the exact list
        // comparisons depend on.
        public void updateStart() { }
        public void updateFailed(int reason) { events.add("failed " + reason); }
        public void updateSuccess() { events.add("success"); }
    };

    @After
    public void tearDown() {
        // The manager is a singleton that keeps registered callbacks, so this one is removed
        // before the next test adds its own.
        AmOtaManager.getInstance().removeAmotaCallbacks(callback);
    }

    @Test
    public void aPartitionTheDeviceHasIsSkippedButItsVersionStillSet() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            transfer(rig, "IY01-A-11.108.0.4");
            // The device already has this partition's version, so partition 0 is never sent, while
            // partition 1 is.
            assertNull(rig.device.getPartition(0));
            assertPartition(rig, 1, 0x36c, 300);
            // The skipped partition's version still appears among the device's versions, between
            // the base version and the other partition's version.
            assertEquals(Arrays.asList("SSQ11-11.108.0.4.999", "IY01-A-11.108.0.4", "IY01-X-sap-2.0.4"), rig.device.getVersions());
            // progress is measured against the end of the last partition sent
            assertEquals("100", events.get(events.size() - 2));
        }
    }

    @Test
    public void betaSendsEveryPartitionInFramesTheDeviceAccepts() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            // isBeta is a static flag; with it set, partition 0 is sent although the device claims
            // its version.
            MyDevicesFragment.isBeta = true;
            transfer(rig, "IY01-A-11.108.0.4");
            // 700 bytes go as packets of 512 and 188, each framed with its length, command and CRC
            assertPartition(rig, 0, 0x7c, 700);
            // Partition 0's slice ends at 0x7c + 52 + 700 = 876, which equals 0x36c, the offset of
            // partition 1.
            assertPartition(rig, 1, 0x36c, 300);
        }
    }

    @Test
    public void aRejectedFrameFailsWithReason1AndNoServiceWithReason2() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            // The device is set to reject with the values 0x09 and 5; the transfer must then end
            // with exactly one "failed 1".
            rig.device.reject(0x09, 5);
            transfer(rig);
            // on the device's answer only, not again when the wait for a good answer ends
            OtaRig.otaThreadsEnded();
            assertEquals(Arrays.asList("failed 1"), events);
            events.clear();
            // With no service, characteristic or callback the start fails with reason 2, which
            // reaches the callback still registered from the earlier transfer.
            AmOtaManager.getInstance().amOtaStart(FILE, null, null, null);
            BlePhone.until(() -> events.contains("failed 2"));
        }
    }

    @Test
    public void aRefusedResetFailsWithoutSuccess() throws Exception {
        try (OtaRig rig = new OtaRig()) {
            // Rejecting with 0x04 and 5 lets progress reach 100, but the last event must be
            // "failed 1", with no success after it.
            rig.device.reject(0x04, 5);
            transfer(rig);
            // Waiting for the update threads to end first means no late event can change the list
            // after it is read.
            OtaRig.otaThreadsEnded();
            assertEquals(Arrays.asList("100", "failed 1"), events.subList(events.size() - 2, events.size()));
        }
    }

    /** Connects the device as the app does, tells the manager which versions it has and sends the file. */
    private void transfer(OtaRig rig, String... deviceHas) throws Exception {
        rig.connect();
        BLEService service = BLEPripheralManager.getInstance().getmBleService();
        AmOtaManager ota = AmOtaManager.getInstance();
        // The reset runs before addDevicesVersion, so the versions given to this call are the ones
        // added after it.
        ota.reset();
        for (String version : deviceHas) {
            ota.addDevicesVersion(version);
        }
        ota.amOtaStart(FILE, service, service.getmAmotaRxChar(), callback);
        // Only success or reason 1 ends this wait; a failure with any other reason does not.
        BlePhone.until(() -> events.contains("success") || events.contains("failed 1"));
    }

    private static void assertPartition(OtaRig rig, int type, int offset, int size) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(FILE));
        // For example, partition 1 compares file bytes 0x36c + 52 = 928 up to 928 + 300 = 1228
        // with what the device stored.
        assertArrayEquals(Arrays.copyOfRange(file, offset + 52, offset + 52 + size), rig.device.getPartition(type).data.toByteArray());
    }
}
