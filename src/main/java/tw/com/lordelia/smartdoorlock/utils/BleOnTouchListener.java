/*
 * Touch listener that logs each touch and stores the current epoch-millisecond time as the
 * application's last touch time.
 */
package tw.com.lordelia.smartdoorlock.utils;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class BleOnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogWrapper.showLog(Log.INFO, "BleOnTouchListener", "Touched!");
        MainApplication.getInstance().setLastTouchTime(new Date(System.currentTimeMillis()).getTime());
        // Returning false leaves the event unconsumed, so the view still handles it.
        return false;
    }
}
