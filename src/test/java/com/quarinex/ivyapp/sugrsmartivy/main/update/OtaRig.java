package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.quarinex.ivyapp.sugrsmartivy.BlePhone;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEService;
import com.quarinex.ivyapp.sugrsmartivy.main.device.ConnectDevicesActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import s3stub.S3StandIn;
import standins.CarMountDevice;
import standins.FirmwareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone and the outside world of the update tests: Bluetooth on, the app's services bindable,
 * the firmware server, S3 and the car mount (protocol 1, older firmware) as stand-ins. The app is
 * opened on its main screen and connected to the mount as the user connects it.
 */
public class OtaRig implements AutoCloseable {
    public static final String ADDRESS = "C0:FF:EE:00:00:04";
    public final Application app = RuntimeEnvironment.getApplication();
    public final CarMountDevice device;
    public final FirmwareServer server;
    public final S3StandIn s3;
    public MainActivity main;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<?> leaving;
    private final List<ServiceController<?>> services = new ArrayList<>();

    public OtaRig() throws Exception {
        MyDevicesFragment.isBeta = false;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The system's part of bindService: it creates each service and hands its binder over.
        bindable(BLEService.class);
        bindable(UpdateService.class);
        BLEPripheralManager.getInstance().init(app);
        ShadowLooper.idleMainLooper();
        server = FirmwareServer.start(FirmwareServer.CATALOGUE);
        s3 = new S3StandIn(FirmwareServer.CATALOGUE, new File("target"));
        device = new CarMountDevice("EOT Connect 04", ADDRESS, 1, "SSQ11-11.108.0.2.999", "IY01-A-11.108.0.2", "IY01-X-sap-2.0.2");
    }

    private void bindable(Class<? extends Service> type) {
        Intent bind = new Intent(app, type);
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    /**
     * Opens the main screen, connects the mount from there and returns the intent of the update
     * screen; the main screen is then in the background.
     */
    public Intent connect() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, MainActivity.getMainIntent(app, "my_device")).setup();
        screens.add(home);
        main = home.get();
        home.pause();
        ConnectDevicesActivity connect = open(ConnectDevicesActivity.class, ConnectDevicesActivity.getConnectIntent(app, "EOT Connect 04", ADDRESS));
        home.stop();
        shadowOf(app).clearNextStartedActivities();
        Intent update = BlePhone.nextIntent();
        assertTrue(connect.isFinishing());
        // As on a phone, the finished connect screen stops only once the next screen has started.
        leaving = screens.remove(screens.size() - 1).pause();
        return update;
    }

    private void leave() {
        if (leaving != null) {
            leaving.stop().destroy();
            leaving = null;
        }
    }

    /** Brings the main screen back to the front. */
    public MainActivity home() {
        screens.get(0).restart().resume();
        leave();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Waits until no thread of the update manager (transfer, stop) is left running. */
    public static void otaThreadsEnded() throws InterruptedException {
        BlePhone.until(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains("AmOtaManager")));
    }

    /** Sends the main screen to the background, as the home key does; home() brings it back. */
    public void background() {
        screens.get(0).pause().stop().saveInstanceState(new android.os.Bundle());
    }

    /** The given screen's activity, driven to resumed. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        leave();
        return screen.get();
    }

    /** Both partitions of the file arrived whole and verified; the device took the new versions. */
    public void assertTransferred() throws Exception {
        BlePhone.until(() -> device.getResetCount() == 1);
        byte[] file = java.nio.file.Files.readAllBytes(new java.io.File("stubs/firmware/update_IY01_SSQ11-11.108.0.4.999_1_20190620.zip").toPath());
        assertArrayEquals(Arrays.copyOfRange(file, 0x7c + 52, 0x7c + 52 + 700), device.getPartition(0).data.toByteArray());
        assertArrayEquals(Arrays.copyOfRange(file, 0x36c + 52, 0x36c + 52 + 300), device.getPartition(1).data.toByteArray());
        assertTrue(device.getPartition(0).verified && device.getPartition(1).verified);
        assertEquals(Arrays.asList("SSQ11-11.108.0.4.999", "IY01-A-11.108.0.4", "IY01-X-sap-2.0.4"), device.getVersions());
    }

    /** Ends the screens and services, as the system does when the app goes away. */
    @Override
    public void close() throws Exception {
        BLEPripheralManager.getInstance().disconnect();
        ShadowLooper.idleMainLooper();
        leave();
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            if (screen.get().isDestroyed()) {
                continue;
            }
            if (((LifecycleOwner) screen.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            screen.stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop();
        s3.close();
    }
}
