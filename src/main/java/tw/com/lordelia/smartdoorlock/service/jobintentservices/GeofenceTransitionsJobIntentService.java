/*
 * Handles geofence transition events delivered as queued work. Each triggering fence's request id
 * is parsed as the uid of a GeoFence row. ENTER and EXIT read and update that row and post
 * notifications, while DWELL only logs. The first enter or exit while wait_first_event is set only
 * clears the flag and saves the row. Later, an entry posts a notification and, for an enabled
 * fence, sets autoUnlock and saves. An exit posts its notification, then runs the entry path
 * without notifying. All database calls run directly on the work thread.
 */
package tw.com.lordelia.smartdoorlock.service.jobintentservices;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.util.Pair;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.utils.Constants;
import tw.com.lordelia.smartdoorlock.utils.NotificationHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

/**
 * 當進出geofence時，會接收到此非同步工作
 */
public final class GeofenceTransitionsJobIntentService extends JobIntentService {
    private MainActivity mainActivity = MainApplication.getMainActivity();
    /**
     * The database is obtained from the application instance when the service object is created.
     */
    private LockDatabase db = LockDatabase.getDatabase(MainApplication.getInstance().getApplicationContext());

    public static void enqueueWork(@NonNull Context context, @NonNull Intent intent) {
        // JobIntentService needs the same job id for all work enqueued to this class, hence the
        // shared constant.
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, Constants.GEOFENCE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On error the whole event is dropped and no fence is processed.
        if (geofencingEvent.hasError()) { /*用來檢查是否有發生錯誤*/
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // The one transition type read above applies to every fence in this list.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        LogWrapper.showLog(Log.INFO, "GeoFence", "共觸發了" + triggeringGeofences.size() + "個 fence.");

        for (Geofence fence : triggeringGeofences) {
            String requestId = fence.getRequestId();
            switch (geofenceTransition) {
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    /*進入geofence範圍(持續停留)*/
                    LogWrapper.showLog(Log.WARN, "GeoFence", "DWELL!");
                    break;
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    /*進入geofence範圍*/
                    LogWrapper.showLog(Log.INFO, "GeoFence", "Enter!");
                    doAutoUnlockPrepare(requestId, true);       /*準備開門*/
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    LogWrapper.showLog(Log.INFO, "GeoFence", "EXIT!");
                    /*離開geofence範圍*/
                    onExitGeoFence(requestId);
                    break;
            }
        }

    }

    private boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * 進入GeoFence
     * */
    private void doAutoUnlockPrepare(@Nullable String requestId, boolean sendNotify) {
        // A null request id is ignored without logging.
        if (requestId == null)
            return;

        // The request id must be the decimal uid of a GeoFence row. Any other text makes
        // parseInt throw.
        GeoFence fence = db.geoFenceDao().getByuId(Integer.parseInt(requestId));

        if (fence == null) {
            LogWrapper.showLog(Log.ERROR, "#enterFence", "在資料庫中找不到符合的geofence");
            return;
        }

        // The first event is consumed: for example, a flagged fence gets ENTER, the flag is
        // cleared and saved, and nothing else happens; the next ENTER notifies and arms auto
        // unlock if the fence is enabled.
        if (fence.isWait_first_event()) {
            LogWrapper.showLog(Log.DEBUG, "@doAutoUnlockPrepare", "FirstEnter!");
            fence.setWait_first_event(false);
            db.geoFenceDao().update(fence);

            return;
        }

        // The notification comes before the enabled check, so a disabled fence still notifies on
        // entry.
        if (sendNotify)
            sendEnterNotify(requestId);

        if (!fence.isEnabled())
            return;

        // 開啟自動解鎖
        fence.setAutoUnlock(true);
        // Only autoUnlock changes here; a failure to parse or find the row returns before any
        // write.
        db.geoFenceDao().update(fence);
    }

    private void sendEnterNotify(String requestId) {
        // Reloads the fence, so it sees the row as saved at that time.
        GeoFence fence = db.geoFenceDao().getByuId(Integer.parseInt(requestId));
        if (fence == null) {
            LogWrapper.showLog(Log.ERROR, "#sendEnterNotify", "在資料庫中找不到符合的geofence");
            return;
        }

        String lockNickName = getLockNameFromFence(fence.getLock_id());
        if (lockNickName == null) {
            LogWrapper.showLog(Log.ERROR, "#sendEnterNotify", "setting fence's lock name fail... db do not have lock!");
            return;
        }

        // The third argument is the fence uid only when unlock_via_notification is set, otherwise
        // 0.
        NotificationHelper.sendNotification(
            this,
            Pair.create(getString(R.string.notice_title_auto_unlock),
                    getString(R.string.notice_geo_fence_entry,
                            lockNickName)),
            (fence.isUnlock_via_notification() ? fence.getUid() : 0));
    }

    /**
     * A master lock name wins over a user lock name, and null is returned when neither table has
     * the id. This method queries the database directly, so it is only called from the job's
     * background thread here.
     */
    private String getLockNameFromFence(byte[] id) {
        // Both tables are queried even when the master lock is found.
        MasterLock masterLock = db.masterLockDao().getByLockId(id);
        UserLock userLock = db.userLockDao().getByLockId(id);

        if (masterLock != null)
            return new String(masterLock.getName());
        else if (userLock != null)
            return new String(userLock.getName());

        return null;
    }


    private void onExitGeoFence(String requestId) {
        // As on entry, a request id that is not a decimal integer makes parseInt throw.
        GeoFence fence = db.geoFenceDao().getByuId(Integer.parseInt(requestId));
        if (fence == null) {
            LogWrapper.showLog(Log.ERROR, "onExitGeoFence", "在資料庫中找不到符合的geofence");
            return;
        }

        if (fence.isWait_first_event()) {
            LogWrapper.showLog(Log.DEBUG, "@onExitGeoFence", "FirstExit!");
            fence.setWait_first_event(false);
            db.geoFenceDao().update(fence);

            return;
        }

        // Without a lock name the method returns early, so auto unlock is not armed on this exit.
        String lockNickName = getLockNameFromFence(fence.getLock_id());
        if (lockNickName == null) {
            LogWrapper.showLog(Log.ERROR, "onExitGeoFence", "setting fence's lock name fail... db do not have lock!");
            return;
        }

        // The exit notification uses the overload without a fence uid.
        NotificationHelper.sendNotification(
                this,
                Pair.create(getString(R.string.notice_title_auto_unlock),
                        getString(R.string.notice_geo_fence_exit, lockNickName)));

        // The wait flag is already false here, so this arms auto unlock for an enabled fence
        // without the entry notification.
        doAutoUnlockPrepare(requestId, false);

    }
}
