/*
 * Stand-in for Google Play services on the device (a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties): Play services answers that it is installed and
 * current, so the real GoogleApiAvailability.makeGooglePlayServicesAvailable completes successfully.
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
