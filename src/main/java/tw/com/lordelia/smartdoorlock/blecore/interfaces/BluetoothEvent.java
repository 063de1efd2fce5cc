package tw.com.lordelia.smartdoorlock.blecore.interfaces;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

/**
 * Scan-result callback of BluetoothLeService. Results arrive on the main thread.
 */
public interface BluetoothEvent {
    /**
     * @param scanRecord       [名稱長度][廣播名稱...]; empty when the device advertises no name
     * @param manufacturerData manufacturer-specific data without the 2-byte company ID; empty when
     *                         there is none
     */
    void onScanResult(BluetoothDevice device, @NonNull byte[] scanRecord, int rssi, @NonNull byte[] manufacturerData);
}
