/*
 * Exercises auto-unlock under Robolectric: the AutoUnlockActivity pages that turn a lock's
 * geofence on or off, the handling of geofence transitions delivered for a stored fence, and the
 * unlocks that follow when the lock advertises again. Tests store the lock and its fence through
 * AppDriver and GeoDriver, launch MainActivity, and wait until PlayLocationHost lists the fence
 * uid before delivering transitions under that id. The fence flags wait_first_event and autoUnlock
 * carry state from one transition to the next; the tests read them back from the database after
 * each step, and notificationTexts shows what was posted.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFeaturesFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFragment;
import tw.com.lordelia.smartdoorlock.geofencecore.GeofenceSampleActivity;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.PlayLocationHost;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;
import tw.com.lordelia.smartdoorlock.support.GeoDriver;

/** Auto-unlock: its settings, the geofence transitions, and the unlocks they lead to. */
@RunWith(RobolectricTestRunner.class)
public class GeoAutoUnlockTest {
    private static final String ADDRESS = SimulatedLock.DEFAULT_ADDRESS;
    /**
     * Home fence position given to the fence and to the simulated location fix.
     */
    private static final double LAT = 25.033;
    private static final double LON = 121.565;
    /**
     * Address of a second stored lock, used where a fence belonging to another lock is needed.
     */
    private static final String GARAGE = "AA:BB:CC:DD:EE:FF";
    /**
     * Stored as the fence's Wi-Fi ssid value and passed to joinWiFi.
     */
    private static final String BSSID = "0a:1b:2c:3d:4e:5f";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        LockDatabase.destoryInstance();
    }

    private static SimulatedLock lock() {
        // A paired lock installed on the emulated phone; each test builds its own.
        return EmulatedPhone.setUp(SimulatedLock.paired(ADDRESS, "FrontDoor", "Owner", "123456", AppDriver.ADMIN_ID));
    }

    /** The lock stored with an enabled fence at home, which the app registers at its start. */
    private static ActivityController<MainActivity> startWithFence(SimulatedLock lock, boolean viaNotification)
            throws Exception {
        // Stores the lock and enables its fence before launch. The helper then waits up to ten
        // seconds for the fence uid, as decimal text, to appear among the registered request ids.
        AppDriver.storeOwnLock(lock, "Home");
        GeoDriver.updateFence(ADDRESS, f -> {
            f.setEnabled(true);
            f.setLock_lat(LAT);
            f.setLock_lon(LON);
            f.setUnlock_via_notification(viaNotification);
        });
        ActivityController<MainActivity> main = AppDriver.launchMain();
        String uid = uid();
        AppDriver.runUntil(() -> PlayLocationHost.getRegisteredRequestIds().contains(uid), Duration.ofSeconds(10));
        return main;
    }

    private static String uid() throws Exception {
        // The uid as a decimal string, the form used as the request id.
        return GeoDriver.fence(ADDRESS).getUid() + "";
    }

    private static ActivityController<AutoUnlockActivity> openSettings(ActivityController<MainActivity> main) {
        // Main is paused before the started activity is taken and stopped after it, as in a real
        // switch of screens.
        main.get().findViewById(R.id.itemAutoUnlock).performClick();
        main.pause();
        ActivityController<AutoUnlockActivity> settings = GeoDriver.started(AutoUnlockActivity.class);
        main.stop();
        AppDriver.runUntil(() -> shown(settings.get()) != null, Duration.ofSeconds(5));
        return settings;
    }

    private static Fragment shown(AutoUnlockActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void click(AutoUnlockActivity activity, int id) {
        // Clicks go to the shown fragment's view, followed by half a second of running so page
        // changes complete.
        shown(activity).requireView().findViewById(id).performClick();
        AppDriver.runFor(Duration.ofMillis(500));
    }

    private static void dropAndComeBack(SimulatedLock lock, ActivityController<MainActivity> main) {
        // After the app sees the disconnect and two more seconds pass, advertise lets its next
        // scan find the lock again.
        lock.dropConnection();
        AppDriver.runUntil(() -> !main.get().mConnected, Duration.ofSeconds(5));
        AppDriver.runFor(Duration.ofSeconds(2));
        lock.advertise();
    }

    /** The receivers registered for the app's GATT broadcasts, on every screen. */
    private String text(int id, Object... args) {
        // Formats a string resource with args from the application's resources.
        return app.getString(id, args);
    }

    @Test
    public void settingsOnStoreTheFenceAtTheFixRegisterItAndCheckTheClock() throws Exception {
        SimulatedLock lock = lock();
        ActivityController<AutoUnlockActivity> screen = openSettings(AppDriver.launchConnected(lock, "Home"));
        AutoUnlockActivity settings = screen.get();
        // Leaving the screen and coming back registers its receiver no second time.
        long receivers = AppDriver.gattReceivers();
        screen.pause().stop().restart().start().resume();
        assertEquals(receivers, AppDriver.gattReceivers());

        click(settings, R.id.toggleButton);
        click(settings, R.id.btnNext);
        // The simulated fix is what the fence stores as its position.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(GeoDriver.here(LAT, LON));
        click(settings, R.id.btnNext);          // Wi-Fi off
        click(settings, R.id.btnNext);          // assistant off
        click(settings, R.id.toggleButton);     // notification on
        click(settings, R.id.btnNext);
        assertTrue(shown(settings) instanceof AutoUnlockFeaturesFragment);
        assertEquals(text(R.string.on), ((TextView) settings.findViewById(R.id.txtNotificationSettings)).getText().toString());
        click(settings, R.id.btnDone);
        // Waits up to five seconds for the screen to finish, which happens after the lock answers
        // the clock step.
        AppDriver.runUntil(settings::isFinishing, Duration.ofSeconds(5));   // after the lock's clock reply

        GeoFence fence = GeoDriver.fence(ADDRESS);
        assertTrue(fence.isEnabled() && fence.isUnlock_via_notification() && fence.isWait_first_event());
        assertEquals(LAT, fence.getLock_lat(), 1e-9);
        assertEquals(LON, fence.getLock_lon(), 1e-9);
        // The stored fence has a radius of 700, is enabled with unlock by notification, and waits
        // for a first event.
        assertEquals(700, fence.getRadius());
        // The singleton list shows exactly one request, the fence's uid, is registered.
        assertEquals(Collections.singletonList(fence.getUid() + ""), PlayLocationHost.getRegisteredRequestIds());
        screen.pause().stop().destroy();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Once the screen is destroyed, no GPS location request is left open.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void settingsThatCannotRegisterTheFenceShowTheSaveErrorAndSurviveBeingRecreated() throws Exception {
        SimulatedLock lock = lock();
        ActivityController<MainActivity> main = AppDriver.launchConnected(lock, "Home");
        main.get().findViewById(R.id.itemAutoUnlock).performClick();
        main.pause();
        ActivityController<AutoUnlockActivity> controller = GeoDriver.started(AutoUnlockActivity.class);
        main.stop();
        AppDriver.runUntil(() -> shown(controller.get()) != null, Duration.ofSeconds(5));
        // Recreating keeps the auto-unlock page as the shown fragment.
        controller.recreate();                  // e.g. the phone turned: the page keeps its host
        GeoDriver.settle();
        AutoUnlockActivity settings = controller.get();
        assertTrue(shown(settings) instanceof AutoUnlockFragment);

        click(settings, R.id.toggleButton);
        click(settings, R.id.btnNext);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(GeoDriver.here(LAT, LON));
        for (int step = 0; step < 3; step++) {  // Wi-Fi, assistant, notification: all off
            click(settings, R.id.btnNext);
        }
        assertTrue(shown(settings) instanceof AutoUnlockFeaturesFragment);
        // With both providers off, saving cannot register the fence: the save-error dialog appears
        // and no request id is registered.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(settings, R.id.btnDone);
        String saveError = app.getResources().getStringArray(R.array.dialog_save_error)[0];
        AppDriver.runUntil(() -> saveError.equals(GeoDriver.dialogTitle(settings)), Duration.ofSeconds(5));
        assertTrue(PlayLocationHost.getRegisteredRequestIds().isEmpty());

        // A recreate after the failure comes back on the first page, not the features page.
        controller.recreate();
        GeoDriver.settle();
        assertTrue(shown(controller.get()) instanceof AutoUnlockFragment);
        controller.pause().stop().destroy();    // its Wi-Fi page listens through a static field
    }

    @Test
    public void settingsOffRemoveTheFenceAndAClockOutOfStepAsksToAdjustIt() throws Exception {
        SimulatedLock lock = lock();
        ActivityController<MainActivity> main = startWithFence(lock, true);
        AppDriver.runUntil(() -> main.get().mConnected, Duration.ofSeconds(10));
        // Put out of step only after connecting, so the clock check on saving asks for an
        // adjustment.
        lock.putClockOutOfStep();
        AutoUnlockActivity settings = openSettings(main).get();

        // The toggle starts on because startWithFence enabled the fence.
        assertTrue(((ToggleButton) settings.findViewById(R.id.toggleButton)).isChecked());
        // Turning the toggle off makes the next Next go straight to the features page.
        click(settings, R.id.toggleButton);
        click(settings, R.id.btnNext);
        assertTrue(shown(settings) instanceof AutoUnlockFeaturesFragment);
        click(settings, R.id.btnDone);
        String adjust = app.getResources().getStringArray(R.array.dialog_adjust_time)[0];
        AppDriver.runUntil(() -> adjust.equals(GeoDriver.dialogTitle(settings)), Duration.ofSeconds(5));

        GeoFence fence = GeoDriver.fence(ADDRESS);
        // Saving with the toggle off disables the fence, clears unlock by notification, resets its
        // latitude to 0 and leaves no registered request.
        assertFalse(fence.isEnabled() || fence.isUnlock_via_notification());
        assertEquals(0, fence.getLock_lat(), 0);
        assertTrue(PlayLocationHost.getRegisteredRequestIds().isEmpty());
    }

    @Test
    public void enterAfterTheFirstEventNotifiesAndArmsTheUnlock() throws Exception {
        startWithFence(lock(), false);
        String uid = uid();

        // The first ENTER only clears wait_first_event: the fence is not armed and nothing is
        // posted.
        GeoDriver.deliver(uid, Geofence.GEOFENCE_TRANSITION_ENTER, GeoDriver.here(LAT, LON));
        assertFalse(GeoDriver.fence(ADDRESS).isWait_first_event());
        assertFalse(GeoDriver.fence(ADDRESS).isAutoUnlock());
        assertTrue(GeoDriver.notificationTexts().isEmpty());

        // The second ENTER arms the fence and posts one entry notice naming Home.
        GeoDriver.deliver(uid, Geofence.GEOFENCE_TRANSITION_ENTER, GeoDriver.here(LAT, LON));
        assertTrue(GeoDriver.fence(ADDRESS).isAutoUnlock());
        assertEquals(Collections.singletonList(text(R.string.notice_geo_fence_entry, "Home")), GeoDriver.notificationTexts());
    }

    @Test
    public void exitIsAlsoAFirstEventThenNotifiesAndArmsWhileDwellDoesNothing() throws Exception {
        startWithFence(lock(), false);
        String uid = uid();

        // EXIT also counts as the first event; the DWELL that follows neither arms the fence nor
        // notifies.
        GeoDriver.deliver(uid, Geofence.GEOFENCE_TRANSITION_EXIT, GeoDriver.here(LAT + 0.1, LON));
        assertFalse(GeoDriver.fence(ADDRESS).isWait_first_event());
        GeoDriver.deliver(uid, Geofence.GEOFENCE_TRANSITION_DWELL, GeoDriver.here(LAT, LON));
        assertFalse(GeoDriver.fence(ADDRESS).isAutoUnlock());
        assertTrue(GeoDriver.notificationTexts().isEmpty());

        GeoDriver.deliver(uid, Geofence.GEOFENCE_TRANSITION_EXIT, GeoDriver.here(LAT + 0.1, LON));
        assertEquals(Collections.singletonList(text(R.string.notice_geo_fence_exit, "Home")), GeoDriver.notificationTexts());
        assertTrue(GeoDriver.fence(ADDRESS).isAutoUnlock());       // EXIT arms too, as the code has it
    }

    @Test
    public void aTransitionIsHandledBeforeItsJobEnds() throws Exception {
        startWithFence(lock(), false);
        String uid = uid();
        CountDownLatch jobEnded = new CountDownLatch(1);
        // The blocked task holds SERIAL_EXECUTOR until the latch opens, so anything queued behind
        // it cannot run before the assert; the check passing shows the handover updated the fence
        // without going through that executor.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {            // work queued now runs only after the job
            try {
                jobEnded.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            GeoDriver.handOver(uid, Geofence.GEOFENCE_TRANSITION_ENTER, GeoDriver.here(LAT, LON));
            assertFalse(GeoDriver.fence(ADDRESS).isWait_first_event());
        } finally {
            // Released in finally so the executor is freed even when the assert fails.
            jobEnded.countDown();
        }
    }

    @Test
    public void armedFenceUnlocksTheLockOnTheNextScanOnce() throws Exception {
        SimulatedLock lock = lock();
        ActivityController<MainActivity> main = AppDriver.launchConnected(lock, "Home");
        // Armed directly, with no transitions.
        GeoDriver.updateFence(ADDRESS, f -> {
            f.setEnabled(true);
            f.setAutoUnlock(true);
        });

        dropAndComeBack(lock, main);
        // The next scan after the lock advertises unlocks it; up to 15 seconds are allowed.
        AppDriver.runUntil(() -> !lock.isLocked(), Duration.ofSeconds(15));
        List<SimulatedLock.LogEntry> log = lock.getLog();
        assertEquals(0x14, log.get(log.size() - 1).getType());     // geofence unlock (W40 4)
        String success = text(R.string.notice_geo_fence_auto_unlock_success, "Home");
        // After the success notice, the fence is disarmed, so it unlocks only once.
        AppDriver.runUntil(() -> GeoDriver.notificationTexts().contains(success), Duration.ofSeconds(5));
        GeoDriver.settle();
        assertFalse(GeoDriver.fence(ADDRESS).isAutoUnlock());
    }

    @Test
    public void tappingAnEnterNotificationAfterAnotherOneOpensTheAppAndArmsItsFence() throws Exception {
        SimulatedLock lock = lock();
        // This fence never has unlock by notification set, so its notifications do not unlock.
        AppDriver.storeOwnLock(new SimulatedLock(GARAGE), "Garage");      // its fence: no unlock from a tap
        GeoDriver.updateFence(GARAGE, f -> {
            f.setEnabled(true);
            f.setLock_lat(LAT);
            f.setLock_lon(LON + 0.01);
        });
        ActivityController<MainActivity> main = startWithFence(lock, true);
        String home = uid();
        String garage = GeoDriver.fence(GARAGE).getUid() + "";
        // Both fences get two ENTERs: the first clears the wait and the second arms and notifies.
        for (int i = 0; i < 2; i++) {                        // the first events only clear the wait
            GeoDriver.deliver(home, Geofence.GEOFENCE_TRANSITION_ENTER, GeoDriver.here(LAT, LON));
            GeoDriver.deliver(garage, Geofence.GEOFENCE_TRANSITION_ENTER, GeoDriver.here(LAT, LON));
        }
        // Disarmed so the check at the end shows the tap armed it again.
        GeoDriver.updateFence(ADDRESS, f -> f.setAutoUnlock(false));   // the ENTER armed it, now used up

        String entry = text(R.string.notice_geo_fence_entry, "Home");
        // Sends the content intent of only the notification whose text is Home's entry notice.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (entry.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification.contentIntent.send();
            }
        }
        main.pause().stop().destroy();                       // the tap clears the task
        MainActivity opened = GeoDriver.started(MainActivity.class).get();
        // The started MainActivity carries Home's fence uid under GeoFenceUid.
        assertEquals(Integer.parseInt(home), opened.getIntent().getIntExtra("GeoFenceUid", -1));
        GeoDriver.settle();
        assertTrue(GeoDriver.fence(ADDRESS).isAutoUnlock());
    }

    @Test
    public void codeTypedOnTheLockThatMatchesTheStoredCodeUnlocksIt() throws Exception {
        SimulatedLock lock = lock();
        // The same code is set for user 1 on the lock before launch, so the app stores it at
        // login.
        lock.getUser(1).setUserCode((byte) 0xE3);
        ActivityController<MainActivity> main = AppDriver.launchConnected(lock, "Home");  // learns E3 at login

        lock.typeUserCode((byte) 0xE3);
        dropAndComeBack(lock, main);
        AppDriver.runUntil(() -> !lock.isLocked(), Duration.ofSeconds(15));
        List<SimulatedLock.LogEntry> log = lock.getLog();
        // The last log entry has type 0x01.
        assertEquals(0x01, log.get(log.size() - 1).getType());
    }

    @Test
    public void typedCodeMustMatchTheStoredOneAndTheLocksOwnCode() throws Exception {
        SimulatedLock lock = lock();
        lock.getUser(1).setUserCode((byte) 0xE3);
        ActivityController<MainActivity> main = AppDriver.launchConnected(lock, "Home");

        // A code that differs from the stored one leaves the app disconnected after the lock comes
        // back.
        lock.typeUserCode((byte) 0xE5);                       // not the stored code: no connection
        dropAndComeBack(lock, main);
        AppDriver.runFor(Duration.ofSeconds(3));
        assertFalse(main.get().mConnected);

        // The lock now holds E7 while the app stores E3. Typing E3 lets the app connect, report
        // the change in a dialog and store E7, while the lock stays locked.
        lock.getUser(1).setUserCode((byte) 0xE7);             // changed on the lock, the app still has E3
        lock.typeUserCode((byte) 0xE3);
        lock.advertise();
        String updated = app.getResources().getStringArray(R.array.dialog_user_code_updated)[0];
        AppDriver.runUntil(() -> updated.equals(GeoDriver.dialogTitle(main.get())), Duration.ofSeconds(15));
        assertTrue(lock.isLocked());
        GeoDriver.settle();
        LockDatabase db = LockDatabase.getDatabase(app);
        assertEquals((byte) 0xE7, AppDriver.onWorker(() -> db.masterLockDao().getByLockId(ADDRESS.getBytes())).getUser_code());
    }

    @Test
    public void joiningTheStoredWiFiArmsItsEnabledFences() throws Exception {
        SimulatedLock lock = lock();
        LockDatabase db = LockDatabase.getDatabase(app);
        // Never given setEnabled(true), this fence sits on the same Wi-Fi value; only Home's fence
        // is checked afterwards.
        GeoFence other = new GeoFence();                     // another lock's fence on that Wi-Fi, off
        other.setLock_id(GARAGE.getBytes());
        other.setWifi_assistant(true);
        other.setWifi_ssid(BSSID);
        AppDriver.onWorker(() -> {
            db.geoFenceDao().insert(other);
            return null;
        });
        AppDriver.storeOwnLock(lock, "Home");
        GeoDriver.updateFence(ADDRESS, f -> {
            f.setEnabled(true);
            f.setWifi_assistant(true);
            f.setWifi_ssid(BSSID);
        });
        AppDriver.launchMain();

        // Joining the stored Wi-Fi arms Home's enabled fence.
        GeoDriver.joinWiFi(BSSID);
        GeoDriver.settle();
        assertTrue(GeoDriver.fence(ADDRESS).isAutoUnlock());
    }

    @Test
    public void sampleScreenRegistersItsTestFences() {
        lock();
        Application app = RuntimeEnvironment.getApplication();
        // Searches the app's launcher entries for GeofenceSampleActivity; the test fails if it has
        // none.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent start = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(GeofenceSampleActivity.class.getName())) {
                start = new Intent(launcher).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry", start);
        GeofenceSampleActivity sample = Robolectric.buildActivity(GeofenceSampleActivity.class, start).setup().get();
        AppDriver.runFor(Duration.ofSeconds(1));
        // After a second, the sample screen reports its fences added, and the sorted request ids
        // are its five names.
        assertEquals("Geofences added", ((TextView) sample.findViewById(R.id.txtGeofenceDetails)).getText().toString());
        List<String> ids = PlayLocationHost.getRegisteredRequestIds();
        Collections.sort(ids);
        assertEquals(Arrays.asList("CSC", "IKEA", "KMPL", "TCB", "Tesla Supercharger"), ids);
    }
}
