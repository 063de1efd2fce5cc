/*
 * Callback for Wi-Fi connection details and for turning Wi-Fi on or off.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import android.net.wifi.WifiInfo;

/*
 * 程式類別：WifiListener
 */
public interface WifiListener {

	void getWiFiInfo(WifiInfo info);

	void enableWifi();

	void disableWifi();

}
