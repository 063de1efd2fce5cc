package tw.com.lordelia.smartdoorlock.blecore.interfaces;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Outcome of the location settings check made before BLE use.
 */
public interface BluetoothStates {
    void showEnableLocationDialog(@NonNull ResolvableApiException requestException);

    void bleIsUsable();
}
