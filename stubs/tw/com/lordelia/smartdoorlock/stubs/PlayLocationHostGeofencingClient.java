// Test stand-in for Google Play services' location host (the service behind play-services-location
// 17.0.0), which does not exist under Robolectric: answers the app's GeofencingClient calls.
package tw.com.lordelia.smartdoorlock.stubs;

import android.app.PendingIntent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Robolectric shadow of GeofencingClient. The tasks complete at once; their listeners run on the
 * main looper.
 */
@Implements(GeofencingClient.class)
public class PlayLocationHostGeofencingClient {

    /**
     * Fails with a SecurityException without the fine location permission, and with
     * GEOFENCE_NOT_AVAILABLE while location is off. Otherwise the fences are kept with the
     * PendingIntent.
     */
    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest geofencingRequest,
                                      PendingIntent pendingIntent) {
        if (!PlayLocationHost.hasFineLocationPermission()) {
            return Tasks.forException(new SecurityException(
                    "Geofence usage requires ACCESS_FINE_LOCATION permission"));
        }
        if (!PlayLocationHost.isLocationOn()) {
            return Tasks.forException(
                    new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        PlayLocationHost.addGeofences(geofencingRequest, pendingIntent);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        PlayLocationHost.removeGeofences(geofenceRequestIds);
        return Tasks.forResult(null);
    }
}
