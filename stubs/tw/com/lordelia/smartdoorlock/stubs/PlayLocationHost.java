// Test stand-in for Google Play services' location host (the service behind play-services-location
// 17.0.0), which does not exist under Robolectric. It answers from the emulated phone's location
// state and keeps the registered geofences; tests deliver geofence transitions through it.
package tw.com.lordelia.smartdoorlock.stubs;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The location host's state: the registered geofences, each with the PendingIntent it was added
 * with. Robolectric calls no resetter on a custom shadow, so the fences belong to the Application
 * of the test that added them and a new test starts with none.
 */
public final class PlayLocationHost {
    // The extras GeofencingEvent.fromIntent reads.
    private static final String EXTRA_TRANSITION =
            "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_LIST =
            "com.google.android.location.intent.extra.geofence_list";
    private static final String EXTRA_TRIGGERING_LOCATION =
            "com.google.android.location.intent.extra.triggering_location";

    private static final Map<String, Fence> fences = new LinkedHashMap<>();

    private static Application owner;

    private PlayLocationHost() {
        // Prevent instantiation
    }

    /**
     * Sends the PendingIntent registered with the fence requestId, as Play services does on a
     * transition (Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL). The receiver runs when
     * the main looper is idled.
     */
    public static void deliverTransition(@NonNull String requestId, int transition,
                                         @NonNull Location triggering)
            throws PendingIntent.CanceledException {
        Fence fence;
        synchronized (PlayLocationHost.class) {
            fence = fences().get(requestId);
        }
        if (fence == null) {
            throw new IllegalArgumentException("No geofence registered as " + requestId);
        }
        ArrayList<byte[]> geofenceList = new ArrayList<>();
        geofenceList.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence.geofence));
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra(EXTRA_TRANSITION, transition);
        fillInIntent.putExtra(EXTRA_GEOFENCE_LIST, geofenceList);
        fillInIntent.putExtra(EXTRA_TRIGGERING_LOCATION, triggering);
        fence.pendingIntent.send(RuntimeEnvironment.getApplication(), 0, fillInIntent);
    }

    /** Request ids of the registered fences, in the order they were first added. */
    @NonNull
    public static synchronized List<String> getRegisteredRequestIds() {
        return new ArrayList<>(fences().keySet());
    }

    static synchronized void addGeofences(@NonNull GeofencingRequest geofencingRequest,
                                          @NonNull PendingIntent pendingIntent) {
        // A fence added again under the same request id replaces the earlier one.
        for (Geofence geofence : geofencingRequest.getGeofences()) {
            fences().put(geofence.getRequestId(), new Fence(geofence, pendingIntent));
        }
    }

    static synchronized void removeGeofences(@NonNull List<String> requestIds) {
        fences().keySet().removeAll(requestIds);
    }

    static boolean hasFineLocationPermission() {
        return RuntimeEnvironment.getApplication()
                .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Location is on when the GPS or the network provider is enabled. */
    static boolean isLocationOn() {
        LocationManager locationManager = locationManager();
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @NonNull
    static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    private static Map<String, Fence> fences() {
        Application application = RuntimeEnvironment.getApplication();
        if (owner != application) {
            fences.clear();
            owner = application;
        }
        return fences;
    }

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Fence(@NonNull Geofence geofence, @NonNull PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }
}
