package stubdevice;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app of a phone, which Robolectric lacks (the library looks
 * for the installed, Google-signed com.google.android.gms package): it is there and up to date,
 * so GoogleApiAvailability reports SUCCESS, as on a phone with Play services.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
