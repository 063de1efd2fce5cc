/*
 * Registers and removes circular location fences with Google Play services, and reads the last
 * known location, all through one lazily created shared instance. Callers build each fence with
 * buildGeoFence. addGeofence or addGeofences then submit it in a request whose transitions are
 * broadcast to GeofenceBroadcastReceiver through one cached PendingIntent. Add and remove run only
 * when fine location permission is held, and they report their asynchronous outcome through an
 * optional TaskResult. reRegistrationGeoFences reads the stored fences on a background thread. For
 * each fence it removes the registration, then re-adds it if the fence is enabled, keyed by the
 * fence uid as text.
 */
package tw.com.lordelia.smartdoorlock.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.broadcastreceivers.GeofenceBroadcastReceiver;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.interfaces.TaskResult;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class GeofencingHelper {

    final String TAG = GeofencingHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call; later calls return it unchanged, so both clients stay
     * bound to the first context passed.
     */
    private static GeofencingHelper instance;

    private final GeofencingClient geofencingClient;

    private PendingIntent geofencePendingIntent;

    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Holds whatever the most recent getLastLocation callback delivered, which may be null.
     */
    private Location location;

    private GeofencingHelper(@NonNull Context context) {
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public static GeofencingHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new GeofencingHelper(context);
        }
        return instance;
    }

    private GeofencingRequest getGeofencingRequest(@NonNull ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With both initial triggers the service reports enter or exit straight after
        // registration, depending on whether the device is already inside or outside each fence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Built once and reused for every add, with request code 0 and FLAG_UPDATE_CURRENT, so all
     * fences deliver to the same receiver intent; it keeps the context of the first call.
     */
    private PendingIntent getGeofencePendingIntent(@NonNull Context context) {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        geofencePendingIntent = PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    public void addGeofence(@NonNull Context context, @NonNull Geofence geofence, @Nullable TaskResult taskResult) {
        ArrayList<Geofence> geofenceList = new ArrayList<>();
        geofenceList.add(geofence);
        addGeofences(context, geofenceList, taskResult);
    }

    /**
     * Without fine location permission the method returns at once and neither TaskResult callback
     * runs.
     */
    public void addGeofences(@NonNull Context context, @NonNull ArrayList<Geofence> geofenceList, @Nullable TaskResult taskResult) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            geofencingClient.addGeofences(getGeofencingRequest(geofenceList), getGeofencePendingIntent(context))
                    .addOnSuccessListener(result -> {
                        if (taskResult != null) {
                            taskResult.onComplete();
                        }
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        if (taskResult != null) {
                            taskResult.onFailure();
                        }
                    });
        }
    }

    public void removeGeofence(@NonNull Context context, @NonNull String requestId, @Nullable TaskResult taskResult) {
        ArrayList<String> requestIdList = new ArrayList<>();
        requestIdList.add(requestId);
        removeGeofences(context, requestIdList, taskResult);
    }

    /**
     * Fences are removed by request id only, matching the ids given to buildGeoFence; the same
     * permission rule as addGeofences applies.
     */
    public void removeGeofences(@NonNull Context context, @NonNull ArrayList<String> requestIdList, @Nullable TaskResult taskResult) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            geofencingClient.removeGeofences(requestIdList)
                    .addOnSuccessListener(result -> {
                        if (taskResult != null) {
                            taskResult.onComplete();
                        }
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        if (taskResult != null) {
                            taskResult.onFailure();
                        }
                    });
        }
    }

    @Nullable
    public Location getLastLocation(@NonNull Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(location -> this.location = location);
        }
        return this.location;
    }

    /**
     * Radius is in meters. The fence never expires and, besides enter and exit, reports dwell once
     * the device has stayed inside for 10 * 1000 = 10000 ms.
     */
    public static Geofence buildGeoFence(String requestId, double lat, double lon, float radius) {
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLoiteringDelay(10 * 1000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT |
                        Geofence.GEOFENCE_TRANSITION_DWELL)
                .build();
    }

    public void reRegistrationGeoFences(@NonNull LockDatabase lockDatabase, @NonNull Context context) {
        // The DAO reads and writes run on AsyncTask's background executor, off the calling thread;
        // an empty table ends the task before any client call.
        AsyncTask.execute(() -> {
            final List<GeoFence> geoFenceList = lockDatabase.geoFenceDao().getAll();
            if (geoFenceList.size() == 0) {
                return;
            }
            TaskResult addTaskResult = new TaskResult() {
                @Override
                public void onComplete() {
                    LogWrapper.showLog(Log.INFO, TAG, "註冊成功");
                }

                @Override
                public void onFailure() {
                    LogWrapper.showLog(Log.ERROR, TAG, "註冊失敗");
                }
            };
            TaskResult removeTaskResult = new TaskResult() {
                @Override
                public void onComplete() {
                    LogWrapper.showLog(Log.INFO, TAG, "註銷成功");
                }

                @Override
                public void onFailure() {
                    LogWrapper.showLog(Log.INFO, TAG, "註銷失敗");
                }
            };
            for (GeoFence geoFence : geoFenceList) {
                // Each stored fence, enabled or not, is first removed by its uid as text, the same
                // id later passed to buildGeoFence, so disabled fences lose any earlier
                // registration.
                removeGeofence(context, geoFence.getUid() + "", removeTaskResult);
                if (!geoFence.isEnabled()) {
                    continue;
                }
                // The wait_first_event flag is set and persisted before the fence is re-added.
                geoFence.setWait_first_event(true);
                lockDatabase.geoFenceDao().update(geoFence);
                // Stored radii are in feet and are converted to meters here; a 656 ft radius
                // becomes 656 * 0.3048 = 199.95 m.
                addGeofence(context, GeofencingHelper.buildGeoFence(
                        geoFence.getUid() + "",
                        geoFence.getLock_lat(),
                        geoFence.getLock_lon(),
                        (float) (geoFence.getRadius() * Constants.FOOT_TO_METER)
                        ), addTaskResult
                );
            }
        });
    }
}
