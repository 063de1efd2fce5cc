/*
 * Stores two boolean flags in the app-private "SmartDoorLock_SP" preferences file, reached through
 * the application instance. Each flag reads as true until a setter writes a value.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.lordelia.smartdoorlock.activities.MainApplication;

public final class SharedPreferencesHelper {
    private static final String SHARED_PREFERENCE_NAME = "SmartDoorLock_SP";

    private SharedPreferencesHelper() {
        // Prevent instantiation
    }

    private static SharedPreferences getSharedPreferences() {
        return MainApplication.getInstance()
                .getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public interface SharedPreferencesKeys {
        String FIRST_TIME_TO_REQUEST_LOCATION_PERMISSION =
                "SP_FIRST_TIME_TO_REQUEST_LOCATION_PERMISSION";

        String DISPLAY_ADDING_TIPS = "SP_DISPLAY_ADDING_TIPS";
    }

    public static void setFirstTimeToRequestLocationPermission(boolean firstTime) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        getSharedPreferences().edit()
                .putBoolean(SharedPreferencesKeys.FIRST_TIME_TO_REQUEST_LOCATION_PERMISSION, firstTime).apply();
    }

    public static boolean firstTimeToRequestLocationPermission() {
        // The default of true means a fresh install is treated as the first request.
        return getSharedPreferences().getBoolean(SharedPreferencesKeys.FIRST_TIME_TO_REQUEST_LOCATION_PERMISSION, true);
    }

    public static void setDisplayAddingTips(boolean display) {
        getSharedPreferences().edit().putBoolean(SharedPreferencesKeys.DISPLAY_ADDING_TIPS, display).apply();
    }

    public static boolean displayAddingTips() {
        return getSharedPreferences().getBoolean(SharedPreferencesKeys.DISPLAY_ADDING_TIPS, true);
    }
}
