/*
 * Shared constants plus a time-based id source.
 */
package tw.com.lordelia.smartdoorlock.utils;

public final class Constants {
    private Constants() {
    }

    public static final int GEOFENCE_RADIUS_IN_METERS = 200;

    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_01";

    public static int getId() {
        // The int cast keeps only the low 32 bits of the millisecond clock, so ids can be negative
        // and repeat about every 49.7 days.
        return (int) System.currentTimeMillis();
    }

    public static final int GEOFENCE_JOB_ID = 1001;

    public static final int LOG_MAX_COUNT = 20;

    public static final double FOOT_TO_METER = 0.3048;

    public static final double METER_TO_FOOT = 3.28084;
}
