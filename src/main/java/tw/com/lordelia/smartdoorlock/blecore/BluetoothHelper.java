/*
 * Static helpers over the system BluetoothManager that check Bluetooth LE support and adapter
 * state, and that turn Bluetooth on either directly or by asking the user.
 * displayBluetoothSettingsRequest combines them. When LE is supported but the adapter is off or
 * absent, it opens the system enable dialog with REQUEST_BLUETOOTH_ENABLE_CODE; otherwise it only
 * logs.
 */
package tw.com.lordelia.smartdoorlock.blecore;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class BluetoothHelper {

    private static BluetoothManager getBluetoothManager(@NonNull Context context) {
        return (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static BluetoothAdapter getBluetoothAdapter(@NonNull Context context) {
        return getBluetoothManager(context).getAdapter();
    }

    public static boolean isBluetoothLeSupported(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns false when the device has no adapter, so callers need not check for null.
     */
    public static boolean isBluetoothEnabled(@NonNull Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean enableBluetooth(@NonNull Context context) {
        return getBluetoothAdapter(context).enable();
    }

    /**
     * The user's answer comes back through the activity's onActivityResult with the same
     * requestCode.
     */
    public static void requestEnableBluetooth(@NonNull Activity activity, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity version, but the answer is delivered to the fragment's
     * onActivityResult.
     */
    public static void requestEnableBluetooth(@NonNull Fragment fragment, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        fragment.startActivityForResult(intent, requestCode);
    }

    /********************************** Runtime Request Logic *********************************/
    public static void displayBluetoothSettingsRequest(@NonNull Activity activity) {
        // 藍芽未開啟時請求開啟
        if (isBluetoothLeSupported(activity)) {
            LogWrapper.showLog(Log.INFO, activity.getClass().getSimpleName(), "Bluetooth LE is supported.");
            if (!isBluetoothEnabled(activity)) {
                LogWrapper.showLog(Log.WARN, activity.getClass().getSimpleName(), "Bluetooth is disabled.");
                requestEnableBluetooth(activity, BleConstants.REQUEST_BLUETOOTH_ENABLE_CODE);
            }
        } else {
            LogWrapper.showLog(Log.ERROR, activity.getClass().getSimpleName(), "Bluetooth LE isn't supported.");
        }
    }

}
