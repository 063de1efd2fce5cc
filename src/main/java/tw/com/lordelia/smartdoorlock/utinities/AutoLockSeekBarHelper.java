/*
 * Converts between an auto-lock delay in seconds and a seek bar progress index. Each instance
 * reads the minimum, the maximum and the step size from integer resources when it is constructed,
 * so the application instance must exist by then.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;

public final class AutoLockSeekBarHelper {
    private final int MAX_SECONDS =
            MainApplication.getInstance().getResources().getInteger(R.integer.default_max_seconds);
    private final int MIN_SECONDS =
            MainApplication.getInstance().getResources().getInteger(R.integer.default_min_seconds);
    private final int STEP =
            MainApplication.getInstance().getResources().getInteger(R.integer.default_step);

    public int getMax() {
        return ((MAX_SECONDS - MIN_SECONDS) / STEP);
    }

    public int convertSecondsIntoProgress(int seconds) {
        // Integer division rounds down, so a delay between two steps maps to the lower step. For
        // example, with a minimum of 5 and a step of 5, 12 seconds gives progress 1.
        return ((seconds - MIN_SECONDS) / STEP);
    }

    public int convertProgressIntoSeconds(int progress) {
        // Inverse of convertSecondsIntoProgress: progress 0 gives the minimum, and each further
        // unit adds one step.
        return (MIN_SECONDS + progress * STEP);
    }
}
