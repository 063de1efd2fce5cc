/*
 * Reacts to system Wi-Fi broadcasts. When the network becomes connected, it passes the current
 * WifiInfo to the main activity captured at construction and to a static listener. When Wi-Fi is
 * switched off or on, it notifies the listener. The three action checks are separate ifs, so each
 * broadcast runs at most the branch for its own action.
 */
package tw.com.lordelia.smartdoorlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.interfaces.WifiListener;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public class WiFiReceiver extends BroadcastReceiver {
    private static final String TAG = "wifiReceiver";

    private WifiManager wifiManager;
    /**
     * Read once when the receiver instance is created; if no activity exists then, this instance
     * never calls onWiFiConnected.
     */
    private MainActivity mainActivity = MainApplication.getMainActivity();
    /**
     * Static, so one listener is shared by every receiver instance; while it is null, no listener
     * callbacks are made.
     */
    public static WifiListener wifiListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Connection info is fetched on every broadcast, before the action is checked, so the SSID
        // used below is the one at handling time.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
        }

        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Only DISCONNECTED and CONNECTED are handled; intermediate states such as CONNECTING
            // do nothing.
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                LogWrapper.showLog(Log.INFO, TAG, "wifi斷開");
            } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                LogWrapper.showLog(Log.INFO, TAG, "連線到網路 " + wifiInfo.getSSID());
                if (mainActivity != null)
                    mainActivity.onWiFiConnected(wifiInfo);

                if (wifiListener != null)
                    wifiListener.getWiFiInfo(wifiInfo);
            }
        }

        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // The default is WIFI_STATE_DISABLED, so a broadcast missing the extra is treated as
            // Wi-Fi being turned off and calls disableWifi.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

            if (state == WifiManager.WIFI_STATE_DISABLED) {
                LogWrapper.showLog(Log.INFO, TAG, "系統關閉wifi");
                if (wifiListener != null)
                    wifiListener.disableWifi();
            } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                LogWrapper.showLog(Log.INFO, TAG, "系統開啟wifi");
                if (wifiListener != null)
                    wifiListener.enableWifi();
            }
        }
    }
}
