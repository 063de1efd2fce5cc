/*
 * Sends a package-scoped KEEP_LIFE_DATA broadcast every BleConstants.THIRTY_SECONDS from the time
 * it is started until it is destroyed; it cannot be bound.
 */
package tw.com.lordelia.smartdoorlock.blecore;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * MainActivity 存活期間執行的 started service，定時廣播 KEEP_LIFE_DATA。
 * 可能在 MainActivity 不存在時被重新啟動 (START_STICKY)，因此只使用 BleConstants 的常數。
 */
public class KeepLifeService extends Service {
    private static final String ACTION_KEEP_LIFE = "KEEP_LIFE_DATA";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable keepLife = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(ACTION_KEEP_LIFE);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // Reposts itself, so a single post keeps the cycle running until onDestroy removes it.
            handler.postDelayed(this, BleConstants.THIRTY_SECONDS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing first stops repeated starts from stacking several cycles, and each start
        // restarts the wait from zero.
        handler.removeCallbacks(keepLife);
        handler.postDelayed(keepLife, BleConstants.THIRTY_SECONDS);
        // A sticky restart may pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(keepLife);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
