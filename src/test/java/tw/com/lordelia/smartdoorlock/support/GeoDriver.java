package tw.com.lordelia.smartdoorlock.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.broadcastreceivers.GeofenceBroadcastReceiver;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.service.jobintentservices.GeofenceTransitionsJobIntentService;
import tw.com.lordelia.smartdoorlock.stubs.PlayLocationHost;

/** The hosts of the auto-unlock jobs: Play services' transitions, the job they queue, started activities. */
public final class GeoDriver {
    private static final int JOB_ID = 1001;

    private GeoDriver() {
    }

    /** The phone reports a Wi-Fi connection to HomeNet at {@code bssid} (null: none given). */
    public static void joinWiFi(String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID("HomeNet");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    /** A fix where the phone is, as a provider reports it. */
    public static Location here(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Play services reports a transition of the fence; the receiver queues job 1001 and, as
     * JobScheduler would, the service is created and handed the work (Robolectric's JobScheduler
     * keeps the job but drops its work item, so the work is the intent the receiver got).
     */
    public static void deliver(String requestId, int transition, Location where) throws Exception {
        handOver(requestId, transition, where);
        settle();
    }

    /** As {@link #deliver}, but returns as the job ends, without waiting for other queued work. */
    public static void handOver(String requestId, int transition, Location where) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // JobIntentService keeps its enqueuer, with the JobScheduler it took, for the life of the
        // process; each test is a new process, so one kept from an earlier test is dropped.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        PlayLocationHost.deliverTransition(requestId, transition, where);
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = scheduler.getPendingJob(JOB_ID);
        assertNotNull("the receiver queued no job", job);
        assertEquals(GeofenceTransitionsJobIntentService.class.getName(), job.getService().getClassName());
        Intent work = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getComponent() != null
                    && GeofenceBroadcastReceiver.class.getName().equals(sent.getComponent().getClassName())) {
                work = sent;
            }
        }
        assertNotNull(work);
        ServiceController<GeofenceTransitionsJobIntentService> service =
                Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create();
        Method onHandleWork = GeofenceTransitionsJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Intent handed = work;
        AppDriver.onWorker(() -> onHandleWork.invoke(service.get(), handed));
        scheduler.cancel(JOB_ID);
        service.destroy();
    }

    /**
     * Runs the main looper, then waits until the app's AsyncTask work has run: each round waits for
     * what is queued, so work that queues more work (up to three deep) is done too. Then runs what
     * that work posted.
     */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 3; round++) {
            AppDriver.awaitAsyncTasks();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and starts the activity the app started next, as Android would. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The texts of the notifications posted, oldest first. */
    public static List<String> notificationTexts() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The title of the one-button dialog shown over {@code activity}, or null. */
    public static String dialogTitle(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog == null || dialog.getDialog() == null) {
            return null;
        }
        return ((TextView) dialog.getDialog().findViewById(R.id.txtTitle)).getText().toString();
    }

    /** The stored fence of the lock at {@code address}. */
    public static GeoFence fence(String address) throws Exception {
        LockDatabase db = LockDatabase.getDatabase(RuntimeEnvironment.getApplication());
        return AppDriver.onWorker(() -> db.geoFenceDao().getByLockID(address.getBytes()));
    }

    /** Changes the stored fence of the lock at {@code address}. */
    public static void updateFence(String address, Consumer<GeoFence> change) throws Exception {
        LockDatabase db = LockDatabase.getDatabase(RuntimeEnvironment.getApplication());
        AppDriver.onWorker(() -> {
            GeoFence fence = db.geoFenceDao().getByLockID(address.getBytes());
            change.accept(fence);
            db.geoFenceDao().update(fence);
            return null;
        });
    }
}
