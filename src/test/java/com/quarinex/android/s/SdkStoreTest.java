/*
 * Checks under Robolectric that SugrStore values written through one SugrAndroid can be read back
 * through a newly built one for the same Application. It also checks that loading a key that was
 * never stored returns the caller's default.
 */
package com.quarinex.android.s;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * J18: the SDK's store keeps values per key for the app, and getInfo answers from the native library.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStoreTest {

    @Test
    public void storeKeepsValuesAndInfoComesFromNative() {
        Application app = RuntimeEnvironment.getApplication();
        SugrStore store = SugrAndroid.getInstance().init(app).getStore();
        // Each store call is expected to return 0.
        assertEquals(0, store.storeInt("count", 7));
        assertEquals(0, store.storeString("name", "mount"));
        // A new SugrAndroid rather than the singleton shows that the values outlive the instance
        // that wrote them.
        SugrStore again = new SugrAndroid().init(app).getStore();
        assertEquals(7, again.loadInt("count", -1));
        assertEquals("mount", again.loadString("name", null));
        assertEquals("local-app", again.getInfo(0x1237));
    }

    @Test
    public void absentKeysGiveTheDefaults() {
        SugrStore store = new SugrAndroid().init(RuntimeEnvironment.getApplication()).getStore();
        assertEquals(3, store.loadInt("absent", 3));
        assertEquals("none", store.loadString("absent", "none"));
    }
}
