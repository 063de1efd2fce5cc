// Test stand-in for the phone the app runs on, used only under Robolectric (the app's host): it
// turns on Bluetooth and location, grants the location permission the app asks for at start, puts
// a simulated lock in range, and creates the app's bound service when an activity binds it, as
// Android does. It replaces no class of the app.
package tw.com.lordelia.smartdoorlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.com.lordelia.smartdoorlock.blecore.services.BluetoothLeService;

public final class EmulatedPhone {

    private EmulatedPhone() {
    }

    /** Bluetooth LE and location on, the location permission granted, {@code lock} in range. */
    public static SimulatedLock setUp(SimulatedLock lock) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        return lock.install(app);
    }
}
