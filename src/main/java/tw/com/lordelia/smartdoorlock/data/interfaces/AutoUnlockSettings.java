/*
 * Contract for reading and writing auto-unlock options: the auto-unlock switch, flags for Wi-Fi,
 * assistant and notification support, and the geofence distance. The distance is passed as a
 * non-null String rather than a number, so implementations handle the parsing and formatting.
 */
package tw.com.lordelia.smartdoorlock.data.interfaces;

import androidx.annotation.NonNull;

public interface AutoUnlockSettings {
    boolean isAutoUnlock();

    void setAutoUnlock(boolean bAutoUnlock);

    boolean isWifiSupport();

    void setWifiSupport(boolean wifiSupport);

    boolean isAssistantSupport();

    void setAssistantSupport(boolean assistantSupport);

    boolean isNotificationSupport();

    void setNotificationSupport(boolean notificationSupport);

    String getGeofenceMeters();

    void setGeofenceMeters(@NonNull String geofenceMeters);
}
