package com.quarinex.ivyapp.sugrsmartivy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEService;
import com.quarinex.ivyapp.sugrsmartivy.main.device.ConnectDevicesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standins.CarMountDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the BLE tests run on: LE feature, Bluetooth on, location on and granted, and the app's
 * BLE service bound as the app's first screen binds it. Also waits for the app's threads.
 */
public class BlePhone {
    /** Screens that are open; the system destroys each once it finishes. */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    public static Application ready() {
        SCREENS.clear();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); // a phone has been up a while
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The system's part of bindService: it creates the service and hands its binder over.
        Intent bind = new Intent(app, BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BLEService.class).onBind(bind));
        BLEPripheralManager.getInstance().init(app);
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** Connects the device through the app's BLE manager, as a tap on a found device does. */
    public static void connect(CarMountDevice device) throws InterruptedException {
        BLEPripheralManager.getInstance().connect(device.getAddress(), null);
        until(() -> BLEPripheralManager.getInstance().getmBleService().getmAmotaRxChar() != null);
    }

    /** Connects the device as the user does, through the connect screen; returns what it opens next. */
    public static Intent connectAsUser(CarMountDevice device, String name) throws InterruptedException {
        open(ConnectDevicesActivity.getConnectIntent(RuntimeEnvironment.getApplication(), name, device.getAddress()));
        return nextIntent();
    }

    /** Runs the main looper (10 ms of its clock a step) until done, at most 20 s of real time. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (ActivityController<?> screen : new ArrayList<>(SCREENS)) {
                if (screen.get().isFinishing()) {
                    SCREENS.remove(screen);
                    screen.pause().stop().destroy();
                }
            }
            Thread.sleep(2);
        }
    }

    /** Waits for the next screen the app opens, and opens it. */
    public static Activity next() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return open(intent[0]);
    }

    /** The user leaves: every open screen is closed, the newest first. */
    public static void closeAll() {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            if (!SCREENS.get(i).get().isDestroyed()) {
                SCREENS.get(i).pause().stop().destroy();
            }
        }
        SCREENS.clear();
    }

    /** The system's handle on an open screen (to stop it, as leaving the app does). */
    public static ActivityController<?> screen(Activity activity) {
        for (ActivityController<?> screen : SCREENS) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError("not open: " + activity);
    }

    public static Intent nextIntent() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            SCREENS.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
