/*
 * Supplies five fixed, named coordinate pairs as a map from ID string to LatLng, used as sample
 * geofence centers.
 */
package tw.com.lordelia.smartdoorlock.geofencecore;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class GeofenceTestData {
    // Holds the IDs and the latitude and longitude constants; a private inner class may declare
    // these static fields only because they are compile-time constants.
    private final class GeofenceLocation {
        static final String TCB_ID = "TCB";
        static final double TCB_LAT = 22.604879;
        static final double TCB_LNG = 120.300807;

        static final String CSC_ID = "CSC";
        static final double CSC_LAT = 22.605049;
        static final double CSC_LNG = 120.301917;

        static final String TESLA_SUPERCHARGER_ID = "Tesla Supercharger";
        static final double TESLA_SUPERCHARGER_LAT = 22.604131;
        static final double TESLA_SUPERCHARGER_LNG = 120.301758;

        static final String IKEA_ID = "IKEA";
        static final double IKEA_LAT = 22.605719;
        static final double IKEA_LNG = 120.303930;

        static final String KMPL_ID = "KMPL";
        static final double KMPL_LAT = 22.609983;
        static final double KMPL_LNG = 120.301835;
    }

    // Builds a fresh map on each call, so callers may change it freely; because it is a HashMap,
    // iteration follows hashing, not the order of the puts below.
    public static HashMap<String, LatLng> getMapData() {
        // The five keys are distinct, so all five entries survive.
        HashMap<String, LatLng> mapData = new HashMap<>();
        mapData.put(GeofenceLocation.TCB_ID, new LatLng(GeofenceLocation.TCB_LAT, GeofenceLocation.TCB_LNG));
        mapData.put(GeofenceLocation.CSC_ID, new LatLng(GeofenceLocation.CSC_LAT, GeofenceLocation.CSC_LNG));
        mapData.put(GeofenceLocation.TESLA_SUPERCHARGER_ID, new LatLng(GeofenceLocation.TESLA_SUPERCHARGER_LAT, GeofenceLocation.TESLA_SUPERCHARGER_LNG));
        mapData.put(GeofenceLocation.IKEA_ID, new LatLng(GeofenceLocation.IKEA_LAT, GeofenceLocation.IKEA_LNG));
        mapData.put(GeofenceLocation.KMPL_ID, new LatLng(GeofenceLocation.KMPL_LAT, GeofenceLocation.KMPL_LNG));
        return mapData;
    }

}
