/*
 * Turns landmark entries, each a name mapped to a center point and a radius, into never-expiring
 * circular geofences that fire on enter and exit, and publishes the list through one LiveData. Two
 * loaders share the same build steps. One reads the built-in test map synchronously and publishes
 * with setValue. The other hands a callback to Landmark and publishes with postValue from inside
 * it. An empty result is never published, so observers keep whatever list they last received.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.lordelia.smartdoorlock.interfaces.SqliteCallback;
import tw.com.lordelia.smartdoorlock.model.Landmark;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class GeofencingViewModel extends BaseViewModel {

    //  Event mutableLiveData
    private MutableLiveData<ArrayList<Geofence>> liveDataGeofences = new MutableLiveData<>();

    /**
     * Replaced by each SQLite callback, so it holds the list from the latest load.
     */
    private ArrayList<Geofence> geofences = new ArrayList<>();

    public GeofencingViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ArrayList<Geofence>> getGeofencesLiveData() {
        return liveDataGeofences;
    }

    /**
     * setValue delivers at once and must be called on the main thread.
     */
    @MainThread
    private void setGeofences(@NonNull ArrayList<Geofence> geofenceArrayListSet) {
        liveDataGeofences.setValue(geofenceArrayListSet);
    }

    /**
     * postValue may be called from any thread; if two posts land before the main thread runs, only
     * the last one is delivered.
     */
    private void setGeofencesUsePost(@NonNull ArrayList<Geofence> geofenceArrayListSet) {
        liveDataGeofences.postValue(geofenceArrayListSet);
    }

    /**
     * Builds from the test map and publishes through setGeofences, so it must run on the main
     * thread.
     */
    public void getGeofenceListViaModel() {

        ArrayList<Geofence> geofenceList = new ArrayList<>();

        HashMap<String, Pair<LatLng, Integer>> hashMap = getLandmarkMap(getContext());

        for (Map.Entry<String, Pair<LatLng, Integer>> entry : hashMap.entrySet()) {

            Pair<LatLng, Integer> pairValue = entry.getValue();

            // An entry without a center or a radius is skipped, because reading latitude from a
            // null center would throw.
            if (pairValue.first == null || pairValue.second == null)
                continue;

            // The key becomes the request id and the Integer radius is unboxed; an entry "A" with
            // (25.0, 121.5) and 100 becomes fence "A", a circle of radius 100 around that point.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(entry.getKey())
                    .setCircularRegion(pairValue.first.latitude, pairValue.first.longitude, pairValue.second)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();

            geofenceList.add(geofence);
        }

        if (geofenceList.size() != 0)
            setGeofences(geofenceList);

    }

    //  Returns the built-in test landmarks.
    private HashMap<String, Pair<LatLng, Integer>> getLandmarkMap(Context context) {
        return Landmark.getTestLandmarkMap();
    }

    /**
     * Returns before any geofence exists; the list is built and posted inside the callback.
     */
    public void getGeofenceList() {

        SqliteCallback sqliteCallback = sqliteHashMap -> {

            // A fresh list on each load, so a list already posted is never changed and only the
            // current landmarks are posted.
            geofences = new ArrayList<>();

            for (Map.Entry<String, Pair<LatLng, Integer>> entry : sqliteHashMap.entrySet()) {

                Pair<LatLng, Integer> pairValue = entry.getValue();

                if (pairValue.first == null || pairValue.second == null)
                    continue;

                Geofence geofence = new Geofence.Builder()
                        .setRequestId(entry.getKey())
                        .setCircularRegion(pairValue.first.latitude, pairValue.first.longitude, pairValue.second)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build();

                geofences.add(geofence);
                LogWrapper.showLog(Log.INFO, "GeofencingViewModel", "add geofence=>" + geofence.getRequestId());
            }

            if (geofences.size() != 0)
                setGeofencesUsePost(geofences);
        };

        Landmark landmark = new Landmark(sqliteCallback);
        landmark.getLandmarkMap(getContext());
    }
}
