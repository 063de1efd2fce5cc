/*
 * Robolectric tests for joining an existing lock as a new user with an invitation passcode,
 * through NewUserActivity. openLockList fills the instance fields: FrontDoor is paired with an
 * owner and has a guest slot holding the passcode, two more locks are in range, and the main
 * screen is connected to one of them. It then opens NewUserActivity from the intent MainActivity
 * recorded and reaches the lock list. Each step waits through `on` until a given fragment is shown
 * and resumed, then clicks one of its views with AppDriver.tap. The tests check the lock's user
 * slot and log, the UserLock and GeoFence rows, and dialogs by their message text.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.fragments.AssistantFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFeaturesFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFragment;
import tw.com.lordelia.smartdoorlock.fragments.LockListFragment;
import tw.com.lordelia.smartdoorlock.fragments.LockNicknameFragment;
import tw.com.lordelia.smartdoorlock.fragments.NotificationFragment;
import tw.com.lordelia.smartdoorlock.fragments.PasscodeFragment;
import tw.com.lordelia.smartdoorlock.fragments.SettingStartFragment;
import tw.com.lordelia.smartdoorlock.fragments.WiFiFragment;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.PlayLocationHost;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;
import tw.com.lordelia.smartdoorlock.support.GeoDriver;

/** Job 8: joining a lock as a new user with the invitation passcode the admin handed out. */
@RunWith(RobolectricTestRunner.class)
public class NewUserJoinTest {
    /**
     * Address of the phone's own lock Home, which the main screen is connected to.
     */
    private static final String HOME_ADDRESS = "C2:9F:1D:8A:B5:5B";
    /**
     * Address of the factory-fresh lock that advertises next to the other two.
     */
    private static final String FRESH_ADDRESS = "C2:9F:1D:8A:B5:5C";
    /**
     * The invitation stored in Guest's slot; the first test types it in lower case and still
     * joins.
     */
    private static final String PASSCODE = "K7M3QX";

    /** FrontDoor, holding the invitation for Guest in {@link #slot}. */
    private SimulatedLock lock;
    /**
     * Index that addUser returned for Guest; it is set again in each test by openLockList.
     */
    private int slot;
    private ActivityController<MainActivity> main;
    private ActivityController<NewUserActivity> newUser;
    private NewUserActivity activity;

    /**
     * Drops the shared database instance after every test.
     */
    @After
    public void closeDatabase() {
        LockDatabase.destoryInstance();
    }

    @Test
    public void joinsWithThePasscodeThenConnectsAsThatUserAndUnlocks() throws Exception {
        RecyclerView list = openLockList();
        // Three locks advertise, but only FrontDoor is listed.
        assertEquals(1, list.getChildCount());
        assertEquals("FrontDoor", ((TextView) list.getChildAt(0).findViewById(R.id.txtLockName)).getText().toString());

        connectAndEnterPasscode(PASSCODE.toLowerCase());
        EditText nickname = (EditText) on(LockNicknameFragment.class, R.id.editLockNickname);
        // The nickname field starts with the lock's own device name.
        assertEquals("FrontDoor", nickname.getText().toString());
        nickname.setText("Office");
        AppDriver.tap(activity, on(LockNicknameFragment.class, R.id.btnNext));
        // Turning auto unlock on leads to the Wi-Fi, assistant and notification pages.
        AppDriver.tap(activity, on(AutoUnlockFragment.class, R.id.toggleButton));
        AppDriver.tap(activity, on(AutoUnlockFragment.class, R.id.btnNext));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The fix is delivered before the Wi-Fi page, and its latitude is later found in the fence
        // row.
        shadowOf(locationManager).simulateLocation(here);
        // No Wi-Fi yet; then a network is joined, and lost again (no BSSID): Wi-Fi is refused.
        TextView wifiName = (TextView) on(WiFiFragment.class, R.id.txtWiFiNameValue);
        assertEquals(activity.getString(R.string.wifi_not_connecting), wifiName.getText().toString());
        // A connection with a BSSID shows the network's name; the null call that follows reports a
        // connection with none.
        joinWiFi("24:A4:3C:9E:21:07");
        assertTrue(wifiName.getText().toString().contains("HomeNet"));
        joinWiFi(null);
        // Turning Wi-Fi on without a BSSID and going on brings up the Wi-Fi-support refusal.
        AppDriver.tap(activity, on(WiFiFragment.class, R.id.toggleButton));
        AppDriver.tap(activity, on(WiFiFragment.class, R.id.btnNext));
        assertDialog(R.array.dialog_wifi_support_failed);
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        // A second toggle leaves Wi-Fi off, so Next can go on to the assistant page.
        AppDriver.tap(activity, on(WiFiFragment.class, R.id.toggleButton));
        AppDriver.tap(activity, on(WiFiFragment.class, R.id.btnNext));
        AppDriver.tap(activity, on(AssistantFragment.class, R.id.btnNext));
        // Notification unlock is switched on here and read back later as the fence's
        // unlock-via-notification flag.
        AppDriver.tap(activity, on(NotificationFragment.class, R.id.toggleButton));
        AppDriver.tap(activity, on(NotificationFragment.class, R.id.btnNext));
        AppDriver.tap(activity, on(AutoUnlockFeaturesFragment.class, R.id.btnDone));
        // Pending tasks are allowed to finish before the screen is expected to close.
        AppDriver.awaitAsyncTasks();
        AppDriver.runUntil(activity::isFinishing, Duration.ofSeconds(1));

        LockDatabase db = LockDatabase.getDatabase(activity);
        List<UserLock> rows = AppDriver.onWorker(() -> db.userLockDao().getAll());
        // Exactly one row is stored, under the chosen nickname, with the lock's device name,
        // Guest's slot and the slot's user id.
        assertEquals(1, rows.size());
        assertEquals("Office", new String(rows.get(0).getName()));
        assertEquals("FrontDoor", rows.get(0).getLock_device_name());
        assertEquals(slot, rows.get(0).getUser_index());
        assertArrayEquals(lock.getUser(slot).getId(), rows.get(0).getUser_id());
        // After a successful join, the slot no longer holds the passcode.
        assertNull(lock.getUser(slot).getPasscode());
        GeoFence fence = AppDriver.onWorker(() -> db.geoFenceDao().getByLockID(lock.getAddress().getBytes()));
        assertTrue(fence.isEnabled());
        assertEquals(25.03, fence.getLock_lat(), 1e-9);
        assertTrue(fence.isUnlock_via_notification());
        // The fence's uid, written as a string, must be one of the request ids registered with the
        // location host.
        assertTrue(PlayLocationHost.getRegisteredRequestIds().contains("" + fence.getUid()));

        backToMain();
        MainActivity mainActivity = main.get();
        // The main screen must reconnect and then get three seconds to read the lock before its
        // name is checked.
        AppDriver.runUntil(() -> mainActivity.mConnected, Duration.ofSeconds(10));
        AppDriver.runFor(Duration.ofSeconds(3));
        assertEquals("Office", ((TextView) mainActivity.findViewById(R.id.txtLockName)).getText().toString());
        // Once the join is over, no location listeners remain registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        AppDriver.tap(mainActivity, mainActivity.findViewById(R.id.lottieAVLock));
        AppDriver.runUntil(() -> !lock.isLocked(), Duration.ofSeconds(10));
        // The unlock is logged by the lock as its latest entry, of type 0x01 and named after the
        // joined user.
        SimulatedLock.LogEntry last = lock.getLog().get(lock.getLog().size() - 1);
        assertEquals(0x01, last.getType());
        assertEquals("Guest", last.getName());
    }

    @Test
    public void wrongPasscodeAndANameAlreadyStoredAreRefused() throws Exception {
        openLockList();
        // The wrong passcode is sent over the connection, and one second is given for the refusal.
        connectAndEnterPasscode("ZZ99ZZ");
        AppDriver.runFor(Duration.ofSeconds(1));
        assertDialog(R.array.dialog_passcode_fail);
        // After the refusal the overlay is down and the passcode field is empty, so it can be
        // typed in again.
        assertFalse(overlayUp());
        assertEquals("", ((EditText) on(PasscodeFragment.class, R.id.editPasscode)).getText().toString());

        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        ((EditText) on(PasscodeFragment.class, R.id.editPasscode)).setText(PASSCODE);
        AppDriver.tap(activity, on(PasscodeFragment.class, R.id.btnNext));
        ((EditText) on(LockNicknameFragment.class, R.id.editLockNickname)).setText("Home");
        AppDriver.awaitAsyncTasks();
        AppDriver.tap(activity, on(LockNicknameFragment.class, R.id.btnNext));
        AppDriver.runFor(Duration.ofSeconds(1));
        assertDialog(R.array.dialog_lock_name_fail);
        // Waits again for the nickname page, checking that the refusal kept the user on that page.
        on(LockNicknameFragment.class, R.id.editLockNickname);
        // The refused nickname does not use up the invitation: the slot still holds the passcode.
        assertEquals(PASSCODE, lock.getUser(slot).getPasscode());
    }

    @Test
    public void aRefusedBindLeavesTheScreenUsableAndAnOutOfStepClockGivesTheNotice() throws Exception {
        openLockList();
        connectAndEnterPasscode(PASSCODE);
        AppDriver.tap(activity, on(LockNicknameFragment.class, R.id.btnNext));
        // Auto unlock stays off, so Done binds at once without needing a location fix.
        AppDriver.tap(activity, on(AutoUnlockFragment.class, R.id.btnNext));
        lock.setBindFailing(true);
        // The bind fails on the first Done, and the clock that is out of step only shows after the
        // second one succeeds.
        lock.putClockOutOfStep();
        AppDriver.tap(activity, on(AutoUnlockFeaturesFragment.class, R.id.btnDone));
        AppDriver.runFor(Duration.ofSeconds(1));
        // A refused bind takes the overlay down and stores no row, so Done can be tapped again.
        assertFalse(overlayUp());
        LockDatabase db = LockDatabase.getDatabase(activity);
        assertTrue(AppDriver.onWorker(() -> db.userLockDao().getAll()).isEmpty());

        lock.setBindFailing(false);
        AppDriver.tap(activity, on(AutoUnlockFeaturesFragment.class, R.id.btnDone));
        AppDriver.awaitAsyncTasks();
        AppDriver.runFor(Duration.ofSeconds(1));
        // The successful bind stores the row at once, but the screen stays open until the
        // adjust-time notice is dismissed.
        assertDialog(R.array.dialog_adjust_time);
        assertFalse(activity.isFinishing());
        assertEquals(1, AppDriver.onWorker(() -> db.userLockDao().getAll()).size());
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        // Dismissing the notice is what closes the screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * FrontDoor holds Guest's invitation. The phone's own lock Home and a factory-fresh lock are in
     * range too; the main screen is connected to Home. Add → new user opens NewUserActivity, as
     * MainActivity starts it, and Start goes on to the lock list while all three advertise.
     */
    private RecyclerView openLockList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FrontDoor is the lock that setUp installs and returns; it is paired with an owner and
        // the shared admin id.
        lock = EmulatedPhone.setUp(SimulatedLock.paired(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner",
                "123456", AppDriver.ADMIN_ID));
        // Guest gets a new slot holding the invitation passcode, and the returned slot index is
        // kept for the assertions.
        slot = lock.addUser("Guest", (byte) 0xFF, PASSCODE, null);
        // Home and the fresh lock are only installed, so they can be seen and advertise without
        // being the emulated phone's main lock.
        SimulatedLock home = SimulatedLock.paired(HOME_ADDRESS, "Home", "Owner", "123456", AppDriver.ADMIN_ID).install(app);
        SimulatedLock fresh = new SimulatedLock(FRESH_ADDRESS).install(app);
        main = AppDriver.launchConnected(home, "Home");
        MainActivity mainActivity = main.get();

        AppDriver.tap(mainActivity, mainActivity.findViewById(R.id.imgAdd));
        AppDriver.runFor(Duration.ofSeconds(1));
        AppDriver.tap(mainActivity, mainActivity.findViewById(R.id.newUserLayout));
        // The main screen is paused before the new-user screen is built and stopped after it, in
        // the order Android uses when one activity starts another.
        main.pause();
        newUser = Robolectric.buildActivity(NewUserActivity.class, shadowOf(mainActivity).getNextStartedActivity()).setup();
        main.stop();
        activity = newUser.get();
        AppDriver.tap(activity, on(SettingStartFragment.class, R.id.btnStart));
        RecyclerView list = (RecyclerView) on(LockListFragment.class, R.id.recSearchResult);
        // Two seconds pass on the list before each lock advertises once.
        AppDriver.runFor(Duration.ofSeconds(2));
        home.advertise();
        fresh.advertise();
        lock.advertise();
        AppDriver.runFor(Duration.ofSeconds(1));
        return list;
    }

    /** Picks FrontDoor from the list and, once connected, sends {@code passcode}. */
    private void connectAndEnterPasscode(String passcode) {
        RecyclerView list = (RecyclerView) on(LockListFragment.class, R.id.recSearchResult);
        // Row 0 is FrontDoor, the only lock listed; tapping it connects before the passcode page
        // is shown.
        AppDriver.tap(activity, list.getChildAt(0));
        ((EditText) on(PasscodeFragment.class, R.id.editPasscode)).setText(passcode);
        AppDriver.tap(activity, on(PasscodeFragment.class, R.id.btnNext));
    }

    /** The phone reports a Wi-Fi connection to HomeNet at {@code bssid} (null: none given). */
    private void joinWiFi(String bssid) {
        // GeoDriver reports the phone's Wi-Fi connection; a null BSSID reports a connection
        // without one.
        GeoDriver.joinWiFi(bssid);
        AppDriver.runFor(Duration.ofMillis(500));
    }

    /** NewUserActivity has finished: MainActivity comes back to the front. */
    private void backToMain() {
        // NewUserActivity is paused, the main screen comes back, and only then is NewUserActivity
        // stopped and destroyed, as when it finishes.
        newUser.pause();
        main.restart().resume();
        newUser.stop().destroy();
    }

    /** Runs until {@code page} is the step shown, and returns its view {@code id}. */
    private View on(Class<? extends Fragment> page, int id) {
        // Checks the class and the resumed state, so a page that is still being replaced is not
        // taken for the new step.
        AppDriver.runUntil(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            return page.isInstance(shown) && shown.isResumed();
        }, Duration.ofSeconds(5));
        // An extra 500 ms lets the page's start-up work settle before its view is used.
        AppDriver.runFor(Duration.ofMillis(500));
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(id);
    }

    private boolean overlayUp() {
        return activity.findViewById(R.id.loadings_new_user).getVisibility() == View.VISIBLE;
    }

    private void assertDialog(int arrayId) {
        // Entry 1 of the dialog's string-array resource is its message, which must match the
        // latest dialog, and that dialog must still be showing.
        String[] expected = activity.getResources().getStringArray(arrayId);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(expected[1], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    }
}
