// Test stand-in for Google Play services' location host (the service behind play-services-location
// 17.0.0), which does not exist under Robolectric: answers the app's FusedLocationProviderClient
// calls.
package tw.com.lordelia.smartdoorlock.stubs;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of FusedLocationProviderClient. The task completes at once; its listeners
 * run on the main looper.
 */
@Implements(FusedLocationProviderClient.class)
public class PlayLocationHostFusedLocationProviderClient {

    /**
     * The newer of the enabled GPS and network providers' last known locations, or null when
     * there is none.
     */
    @Implementation
    protected Task<Location> getLastLocation() {
        Location gps = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null || (network != null && network.getTime() > gps.getTime())) {
            return Tasks.forResult(network);
        }
        return Tasks.forResult(gps);
    }

    /** Robolectric keeps a disabled provider's last location, which a phone does not report. */
    private static Location getLastKnownLocation(String provider) {
        LocationManager locationManager = PlayLocationHost.locationManager();
        if (!locationManager.isProviderEnabled(provider)) {
            return null;
        }
        return locationManager.getLastKnownLocation(provider);
    }
}
