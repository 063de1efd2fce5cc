/*
 * Routes Bluetooth LE GATT broadcasts to one handler given at construction. onReceive matches the
 * intent's action string exactly and calls one handler method per known action, passing the
 * "byteData" extra for data events. A null action is logged and dropped, and unknown actions are
 * ignored silently.
 */
package tw.com.lordelia.smartdoorlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class GattUpdateReceiver extends BroadcastReceiver {
    public interface GattUpdateHandler {
        void onServicesDiscovered();

        void onDataAvailable(byte[] byteArrayExtra);

        void onKeepLiferCalled();

        void onGattConnected();

        void onGattDisconnected();
    }

    private String TAG = GattUpdateReceiver.class.getSimpleName();

    private GattUpdateHandler handler;

    /**
     * The handler is set only here, and onReceive calls it without a null check.
     */
    public GattUpdateReceiver(@NonNull GattUpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "wtf action is null!");
            return;
        }

        switch (action) {
            case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
                LogWrapper.showLog(Log.WARN, TAG, "gatt is connected");
                handler.onGattConnected();
                break;
            case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                LogWrapper.showLog(Log.WARN, TAG, "gatt is disconnected");
                handler.onGattDisconnected();
                break;
            case "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                handler.onServicesDiscovered();
                break;
            case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE":
                // getByteArrayExtra returns null when the intent has no "byteData" extra, so
                // onDataAvailable can receive null.
                handler.onDataAvailable(intent.getByteArrayExtra("byteData"));
                break;
            case "KEEP_LIFE_DATA":
                handler.onKeepLiferCalled();
                break;
            default:
                break;
        }
    }
}
