/*
 * Asks the Play services settings client whether the device location settings support a BLE scan,
 * then reports back through a BluetoothStates callback. If BLE is usable, it calls bleIsUsable. If
 * the user can fix the settings through a system dialog, it hands over the resolvable exception
 * with showEnableLocationDialog. Any other failure, or a result without BLE, gives no callback.
 * The check runs asynchronously, so callbacks arrive after displayLocationSettingsRequest returns.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import tw.com.lordelia.smartdoorlock.blecore.interfaces.BluetoothStates;

public final class LocationSettingsRequestHelper {
    private LocationSettingsRequestHelper() {
        // Prevent instantiation
    }

    public static void displayLocationSettingsRequest
            (@NonNull Activity activity, @NonNull BluetoothStates bluetoothStates) {
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        getLocationSettingsResponse(settingsClient)
                .addOnCompleteListener(getOnCompleteListener(bluetoothStates));
    }

    public static void displayLocationSettingsRequest
            (@NonNull Fragment fragment, @NonNull BluetoothStates bluetoothStates) {
        // fragment.getActivity() is null when the fragment is not attached, so call this only
        // while it is attached.
        SettingsClient settingsClient =
                LocationServices.getSettingsClient(fragment.getActivity());
        getLocationSettingsResponse(settingsClient)
                .addOnCompleteListener(getOnCompleteListener(bluetoothStates));
    }

    private static Task<LocationSettingsResponse>
            getLocationSettingsResponse(@NonNull SettingsClient settingsClient) {
        // The request only describes the needed settings for checkLocationSettings; no location
        // updates are started. The interval is 10 s, and the fastest interval is 1 s.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(10 * 1000)
                .setFastestInterval(1000);
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setNeedBle(true)
                .build();
        return settingsClient.checkLocationSettings(locationSettingsRequest);
    }

    private static
            OnCompleteListener<LocationSettingsResponse> getOnCompleteListener(@NonNull final BluetoothStates bluetoothStates) {
        return task -> {
            try {
                // getResult rethrows a failed task's ApiException as a checked exception. Other
                // failure types are wrapped in RuntimeExecutionException and are not caught here.
                LocationSettingsResponse locationSettingsResponse =
                        task.getResult(ApiException.class);
                if (locationSettingsResponse != null &&
                        locationSettingsResponse.getLocationSettingsStates().isBleUsable()) {
                    bluetoothStates.bleIsUsable();
                }
            } catch (ApiException exception) {
                // RESOLUTION_REQUIRED means the exception carries a resolution dialog, which is
                // why the cast to ResolvableApiException holds. Other status codes are ignored.
                if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    bluetoothStates.showEnableLocationDialog
                            ((ResolvableApiException) exception);
                }
            }
        };
    }
}
