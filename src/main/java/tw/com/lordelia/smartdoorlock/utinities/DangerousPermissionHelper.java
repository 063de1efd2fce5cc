/*
 * Checks and requests the fine location permission for callers that hold either an Activity or a
 * Fragment. Both request paths use the same request code, so the result arrives in
 * onRequestPermissionsResult with that code. When the request comes from a fragment, the result
 * goes to the fragment; otherwise it goes to the activity.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class DangerousPermissionHelper {
    /**
     * Request code that both requestFineLocationPermission variants pass, and that result handlers
     * compare against.
     */
    public static final int REQUEST_CODE_FINE_LOCATION_PERMISSION         = 101;

    private DangerousPermissionHelper() {
        // Prevent instantiation
    }

    public static boolean hasFineLocationPermissionBeenGranted(@NonNull Context context) {
        return hasPermissionBeenGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean hasPermissionBeenGranted(Context context, String permission) {
        // Returns true only when the platform reports PERMISSION_GRANTED. A denied result, or one
        // that has not been asked yet, gives false.
        return (ContextCompat.checkSelfPermission(context, permission))
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestFineLocationPermission(@NonNull Activity activity) {
        requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                REQUEST_CODE_FINE_LOCATION_PERMISSION);
    }

    public static void requestFineLocationPermission(@NonNull Fragment fragment) {
        requestPermission(fragment, Manifest.permission.ACCESS_FINE_LOCATION,
                REQUEST_CODE_FINE_LOCATION_PERMISSION);
    }

    private static void requestPermission
            (@NonNull Activity activity, String permission, int requestCode) {
        // Activity path: the platform delivers the result to this activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity,
                new String[] { permission }, requestCode);
    }

    private static void requestPermission
            (@NonNull Fragment fragment, String permission, int requestCode) {
        // Fragment path: the result is routed back to this fragment's onRequestPermissionsResult,
        // not to the hosting activity.
        fragment.requestPermissions(new String[] { permission }, requestCode);
    }
}
