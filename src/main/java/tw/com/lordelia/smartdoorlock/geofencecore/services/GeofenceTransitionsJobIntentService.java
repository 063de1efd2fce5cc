/*
 * Handles the geofence transition broadcasts that GeofenceBroadcastReceiver queues under JOB_ID.
 * onHandleWork parses the intent into a GeofencingEvent and stops after logging if the event
 * carries an error code. For enter, exit or dwell, it builds a status line from the triggering
 * geofences' request IDs and passes that line to sendNotification.
 */
package tw.com.lordelia.smartdoorlock.geofencecore.services;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.geofencecore.GeofenceErrorMessage;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class GeofenceTransitionsJobIntentService extends JobIntentService {
    /**
     * Must stay the same for every enqueueWork call aimed at this service, since JobIntentService
     * ties a job ID to one service class.
     */
    public static final int JOB_ID = 1000;
    private final String logTag = getClass().getSimpleName();

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogWrapper.showLog(Log.INFO, logTag, "onHandleWork");
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An error event carries no transition, so the code is turned into text and the work ends
        // here.
        if (event.hasError()) {
            LogWrapper.showLog(Log.ERROR, logTag, GeofenceErrorMessage.getErrorString(event.getErrorCode()));
            return;
        }
        int geofenceTransition = event.getGeofenceTransition();
        // Any other transition value is only logged and produces no status text.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            LogWrapper.showLog(Log.ERROR, logTag, "Got Transition");
            sendNotification(getGeofenceTransitionDetails(geofenceTransition, event.getTriggeringGeofences()));
        } else {
            LogWrapper.showLog(Log.ERROR, logTag, "No Transition");
        }
    }

    /**
     * Puts a prefix chosen by the transition type before the request IDs joined with ", "; for
     * example, an enter event for TCB and IKEA yields "Entering: TCB, IKEA".
     */
    private String getGeofenceTransitionDetails(int geofenceTransition, List<Geofence> triggeringGeofences) {
        ArrayList<String> triggeringGeofenceList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofenceList.add(geofence.getRequestId());
        }
        String status;
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                LogWrapper.showLog(Log.WARN, logTag, "GEOFENCE_TRANSITION_ENTER");
                status = "Entering: " + TextUtils.join(", ", triggeringGeofenceList);
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                LogWrapper.showLog(Log.WARN, logTag, "GEOFENCE_TRANSITION_EXIT");
                status = "Exiting: " + TextUtils.join(", ", triggeringGeofenceList);
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                LogWrapper.showLog(Log.WARN, logTag, "GEOFENCE_TRANSITION_DWELL");
                status = "Dwell: " + TextUtils.join(", ", triggeringGeofenceList);
                break;
            // onHandleWork passes only the three known transitions, so this empty result is not
            // reached from there.
            default:
                status = "";
                break;
        }
        return status;
    }

    private void sendNotification(String string) {

    }
}
