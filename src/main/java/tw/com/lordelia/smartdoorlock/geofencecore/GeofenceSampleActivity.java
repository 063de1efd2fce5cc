/*
 * Registers a fixed set of test geofences each time the screen resumes, as long as fine location
 * permission is granted or the platform is older than Android 6.0. addGeofences turns the test
 * coordinates into circular geofences, getGeofencingRequest wraps them, and
 * getGeofencePendingIntent supplies a single cached broadcast to GeofenceBroadcastReceiver, which
 * queues transitions for the job service. The text view reports success, while failure is only
 * logged.
 */
package tw.com.lordelia.smartdoorlock.geofencecore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.BaseAppCompatActivity;
import tw.com.lordelia.smartdoorlock.utils.Constants;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public class GeofenceSampleActivity extends BaseAppCompatActivity {
    private GeofencingClient geofencingClient;
    /**
     * Built on first use and then reused, so every registration from this activity points at the
     * same broadcast.
     */
    private PendingIntent geofencePendingIntent;
    private TextView txtGeofenceDetails;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged fires from setContentView in onCreate, so the view exists before the
        // success listener started in onPostResume writes to it.
        txtGeofenceDetails = findViewById(R.id.txtGeofenceDetails);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Without the permission the method returns quietly: the user is not asked for it and no
        // geofences are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ArrayList<Geofence> geofences = addGeofences();
        geofencingClient = LocationServices.getGeofencingClient(this);
        // Add geofences
        geofencingClient.addGeofences(getGeofencingRequest(geofences), getGeofencePendingIntent())
                .addOnSuccessListener(this, v -> {
                    // Runs on the main thread because the listener was registered with the
                    // activity, so the text view can be set directly.
                    txtGeofenceDetails.setText("Geofences added");
                    LogWrapper.showLog(Log.INFO, getLogTag(), "Geofences added");
                })
                .addOnFailureListener(this, e -> {
                    // The exception itself is not logged, only this fixed message, and the text
                    // view keeps its previous text.
                    LogWrapper.showLog(Log.ERROR, getLogTag(), "Failed to add geofences");
                });
    }

    @NonNull
    private GeofencingRequest getGeofencingRequest(@NonNull ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Trigger an enter event right away if the device is already inside a geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    @NonNull
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent get updated with the latest intent.
        geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    private ArrayList<Geofence> addGeofences() {
        ArrayList<Geofence> geofences = new ArrayList<>();
        HashMap<String, LatLng> data = GeofenceTestData.getMapData();
        for (String key: data.keySet()) {
            LatLng latLng = data.get(key);
            // One geofence per map entry, whose request ID is the map key that the job service
            // later joins into its status text; only enter and exit are requested, so these
            // geofences never produce dwell events.
            geofences.add(new Geofence.Builder()
                    .setRequestId(key)
                    .setCircularRegion(latLng.latitude, latLng.longitude, Constants.GEOFENCE_RADIUS_IN_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        return geofences;
    }
}
