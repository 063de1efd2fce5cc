/*
 * Process-wide singleton that keeps static references to some activities, records the time of the
 * last touch and runs an inactivity timer. A Runnable on a Handler created in onCreate runs about
 * once a second. When more than THIRTY_SECONDS pass after the last touch, it ends the main
 * activity's connection and closes the admin password screen if connected, and stops the new-user
 * GATT server. Activities register themselves through the static setters, and other code records
 * activity through setLastTouchTime. The class also observes the process lifecycle and passes
 * foreground/background changes to one replaceable listener.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class MainApplication extends Application implements LifecycleObserver {

    private static MainApplication instance;
    public static MainActivity mainActivity;
    private static NewUserActivity newUserActivity;
    private static AdminPasswordActivity adminPasswordActivity;
    private ValueChangeListener visibilityChangeListener;
    /**
     * Milliseconds since the epoch; it starts at creation time, so the first timeout can come
     * thirty seconds after launch if no touch is recorded.
     */
    private long lastTouchTime = new Date(System.currentTimeMillis()).getTime();
    private Handler handler;
    private BluetoothDevice newLock;


    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // 監聽 App 訊號
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // The no-argument Handler binds to the looper of the current thread, here the thread
        // running Application.onCreate, so the timer runs on the main thread alongside the
        // activities it touches.
        handler = new Handler();
        Runnable timeOutListener = new Runnable() {

            @Override
            public void run() {

                long currentTime = new Date(System.currentTimeMillis()).getTime();
                // Elapsed whole seconds; it is logged whenever it is a multiple of 10, for example
                // at 0, 10 and 20 seconds after a touch.
                int difference = (int) ((currentTime - lastTouchTime) / 1000);
                if (difference % 10 == 0)
                    LogWrapper.showLog(Log.INFO, "is over", String.valueOf(difference));
                handler.postDelayed(this, BleConstants.ONE_SECOND);

                // The admin password screen is closed only when the main activity is connected,
                // but the new-user GATT server is stopped whether or not it is. Resetting
                // lastTouchTime afterwards means the timeout fires again only after another thirty
                // seconds without a touch.
                if (currentTime - lastTouchTime > BleConstants.THIRTY_SECONDS) {
                    // 中斷連線
                    if (MainApplication.getMainActivity() != null && MainApplication.mainActivity.mConnected) {
                        LogWrapper.showLog(Log.INFO, "is 30s time out", "doing disconnect..");
                        MainApplication.getMainActivity().doDisconnect();

                        // 關閉 username/password activity
                        if (MainApplication.getAdminPasswordActivity() != null) {
                            MainApplication.getAdminPasswordActivity().finish();
                        }
                    }
                    // 關閉新增使用者 GattServer
                    if (MainApplication.getNewUserActivity() != null) {
                        MainApplication.getNewUserActivity().doDisconnectGattServer();
                    }

                    lastTouchTime = currentTime;
                }
                if (currentTime - lastTouchTime > BleConstants.ONE_MINUTE) {
                    setLastTouchTime(new Date(System.currentTimeMillis()).getTime() - BleConstants.THIRTY_SECONDS);
                }
            }
        };


        // The first tick runs one second after start; each tick then schedules the next one.
        handler.postDelayed(timeOutListener, BleConstants.ONE_SECOND);
    }

    /**
     * Callers record user activity here, and the timer measures inactivity from this value in
     * milliseconds.
     */
    public void setLastTouchTime(long time) {
        lastTouchTime = time;
    }

    @NonNull
    public static synchronized MainApplication getInstance() {
        return instance;
    }

    @NonNull
    public static synchronized MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainActivity mainActivity) {
        MainApplication.mainActivity = mainActivity;
    }

    public static NewUserActivity getNewUserActivity() {
        return newUserActivity;
    }

    public static void setNewUserActivity(NewUserActivity newUserActivity) {
        MainApplication.newUserActivity = newUserActivity;
    }

    public static AdminPasswordActivity getAdminPasswordActivity() {
        return adminPasswordActivity;
    }

    public static void setAdminPasswordActivity(AdminPasswordActivity adminPasswordActivity) {
        MainApplication.adminPasswordActivity = adminPasswordActivity;
    }

    public void setOnVisibilityChangeListener(ValueChangeListener mListener) {
        this.visibilityChangeListener = mListener;
    }

    public interface ValueChangeListener {
        void onChanged(Boolean isChanged);
    }

    /**
     * true means the app went to the background and false means it came to the foreground; with no
     * listener set, the change is dropped.
     */
    private void isAppInBackground(Boolean isInBackground) {
        if (visibilityChangeListener != null) {
            visibilityChangeListener.onChanged(isInBackground);
        }
    }

    /**
     * Process-level ON_START arrives when the first activity of the app starts, and ON_STOP
     * arrives after the last one has stopped, not on each activity switch.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        LogWrapper.showLog(Log.INFO, "MainApplication", "Foreground");
        isAppInBackground(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        LogWrapper.showLog(Log.INFO, "MainApplication", "Background");
        isAppInBackground(true);
    }

    @Nullable
    public BluetoothDevice getNewLock() {
        return newLock;
    }

    public void setNewLock(BluetoothDevice newLock) {
        this.newLock = newLock;
    }
}
