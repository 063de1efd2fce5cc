/*
 * Maps a geofencing status code to a fixed English message for logging, with its own text for each
 * of the three known codes.
 */
package tw.com.lordelia.smartdoorlock.geofencecore;

import com.google.android.gms.location.GeofenceStatusCodes;

public final class GeofenceErrorMessage {

    private GeofenceErrorMessage() {

    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence Not Available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Geofence Too Many Geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Geofence Too Many Pending Intents";
            // Any other value, success included, falls back to this generic message.
            default:
                return "Unknown Geofence Error";
        }
    }
}
