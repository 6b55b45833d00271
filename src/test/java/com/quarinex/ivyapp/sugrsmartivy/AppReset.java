package com.quarinex.ivyapp.sugrsmartivy;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps the app's static singletons, which
 * hold the previous test's context, database and preferences. This rule drops them after each
 * test, so the next test's AppManager.onCreate builds them anew, as a new process would.
 */
public class AppReset extends ExternalResource {

    @Override
    protected void after() {
        set("util.SharedPreferencesUtils", "mInstances", null);
        set("util.NetworkManager", "instance", null);
        set("util.CustomFontManager", "singleton", null);
        set("main.database.db.MySQLiteOpenHelper", "helper", null);
        set("main.MainActivity", "deviceTag", null);
        set("main.device.ScanDevicesActivity", "isFirstReceiver", false);
        set("main.device.MyDevicesFragment", "isBeta", false);
        renew("main.ble.BLEPripheralManager$SingletoHolder", "main.ble.BLEPripheralManager");
        renew("main.ble.AmOtaManager$SingletoHolder", "main.ble.AmOtaManager");
        renew("main.s3.SugrAWSS3Manager$SingletoHolder", "main.s3.SugrAWSS3Manager");
    }

    private static void renew(String holder, String type) {
        try {
            Constructor<?> constructor = Class.forName(AppReset.class.getPackage().getName() + "." + type).getDeclaredConstructor();
            constructor.setAccessible(true);
            set(holder, "instance", constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(String type, String name, Object value) {
        try {
            Field field = Class.forName(AppReset.class.getPackage().getName() + "." + type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
