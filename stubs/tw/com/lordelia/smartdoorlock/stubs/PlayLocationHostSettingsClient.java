// Test stand-in for Google Play services' location host (the service behind play-services-location
// 17.0.0), which does not exist under Robolectric: answers the app's SettingsClient calls.
package tw.com.lordelia.smartdoorlock.stubs;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of SettingsClient. The task completes at once; its listeners run on the main
 * looper.
 */
@Implements(SettingsClient.class)
public class PlayLocationHostSettingsClient {

    /**
     * Succeeds while the GPS or the network provider is enabled, with the providers' and
     * Bluetooth's states. Otherwise fails with a ResolvableApiException (RESOLUTION_REQUIRED)
     * whose resolution opens the system location settings.
     */
    @Implementation
    protected Task<LocationSettingsResponse> checkLocationSettings(
            LocationSettingsRequest locationSettingsRequest) {
        if (!PlayLocationHost.isLocationOn()) {
            PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                    0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(
                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution)));
        }
        LocationManager locationManager = PlayLocationHost.locationManager();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        LocationSettingsStates states = new LocationSettingsStates(
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                bluetoothAdapter != null && bluetoothAdapter.isEnabled(),
                locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER),
                locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER),
                bluetoothAdapter != null);
        LocationSettingsResponse response = new LocationSettingsResponse();
        response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, states));
        return Tasks.forResult(response);
    }
}
