/*
 * Forwards messages to android.util.Log at the given priority while the constant switch is on. A
 * null tag or message, or a priority other than VERBOSE, DEBUG, INFO, WARN or ERROR (for example
 * ASSERT), drops the message silently.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import android.util.Log;

public final class LogWrapper {
    /**
     * Compile-time switch for all logging here; setting it to false turns both methods into
     * no-ops.
     */
    private static final boolean HAS_ENABLE = true;

    private LogWrapper() {
        // Prevent instantiation
    }

    public static void showLog(int priority, String tag, String message) {
        if (HAS_ENABLE && tag != null && message != null) {
            switch (priority) {
                case Log.VERBOSE:
                    Log.v(tag, message);
                    break;

                case Log.DEBUG:
                    Log.d(tag, message);
                    break;

                case Log.INFO:
                    Log.i(tag, message);
                    break;

                case Log.WARN:
                    Log.w(tag, message);
                    break;

                case Log.ERROR:
                    Log.e(tag, message);
                    break;
            }
        }
    }

    public static void showLog(int priority, String tag, String message, Throwable tr) {
        // This variant also drops the whole message when the throwable is null, rather than
        // logging it without a stack trace.
        if (HAS_ENABLE && tag != null && message != null && tr != null) {
            switch (priority) {
                case Log.VERBOSE:
                    Log.v(tag, message, tr);
                    break;

                case Log.DEBUG:
                    Log.d(tag, message, tr);
                    break;

                case Log.INFO:
                    Log.i(tag, message, tr);
                    break;

                case Log.WARN:
                    Log.w(tag, message, tr);
                    break;

                case Log.ERROR:
                    Log.e(tag, message, tr);
                    break;
            }
        }
    }
}
