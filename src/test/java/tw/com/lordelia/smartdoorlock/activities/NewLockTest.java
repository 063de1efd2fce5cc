/*
 * Robolectric tests that drive the new-lock setup wizard against a simulated lock, from the main
 * screen's add menu to the stored lock the main screen then connects to. Each test installs a
 * SimulatedLock through EmulatedPhone, launches MainActivity with its tips turned off, and builds
 * NewLockActivity from the intent MainActivity recorded. Steps go forward by clicking views and
 * letting AppDriver advance time until a given fragment sits in the fragment container. Dialogs
 * are checked by their title, which is the first entry of a string-array resource, and then
 * answered through one of their buttons. After each test the shared database instance is dropped.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.enumerations.LockStatus;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFeaturesFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFragment;
import tw.com.lordelia.smartdoorlock.fragments.DoorDirectionFragment;
import tw.com.lordelia.smartdoorlock.fragments.LockListFragment;
import tw.com.lordelia.smartdoorlock.fragments.LockSettingsFragment;
import tw.com.lordelia.smartdoorlock.fragments.SettingStartFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserCodeFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserSettingsFragment;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.PlayLocationHost;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;
import tw.com.lordelia.smartdoorlock.utinities.SharedPreferencesHelper;

/** Job 7: adding a new lock through the setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class NewLockTest {

    /**
     * Runs after every test, so a database instance opened by one test is not carried into the
     * next.
     */
    @After
    public void closeDatabase() {
        LockDatabase.destoryInstance();
    }

    @Test
    public void wizardPairsTheLockStoresItAndTheMainScreenConnectsToIt() throws Exception {
        // setUp hands back the lock it installed, so later assertions read its pairing, name,
        // users and address directly.
        SimulatedLock lock = EmulatedPhone.setUp(new SimulatedLock(SimulatedLock.DEFAULT_ADDRESS));
        ActivityController<MainActivity> main = launchMain();
        ActivityController<NewLockActivity> wizard = openWizard(main);
        NewLockActivity activity = wizard.get();
        // Leaving the wizard and coming back registers its receiver no second time.
        long receivers = AppDriver.gattReceivers();
        wizard.pause().stop().restart().start().resume();
        assertEquals(receivers, AppDriver.gattReceivers());

        // The lock is not stored yet, so no already-reset confirmation is expected before
        // connecting.
        connectFromTheList(activity, lock, false);
        // A plain name and two matching letter-and-digit passwords pass every check that the
        // second test shows being refused.
        fillLockSettings(activity, "Front Door Lock", "abc123", "abc123");
        AppDriver.runUntil(() -> shown(activity) instanceof UserSettingsFragment, Duration.ofSeconds(5));
        ((EditText) activity.findViewById(R.id.editUsername)).setText("Mary Chen Wang");
        activity.findViewById(R.id.btnNext).performClick();
        AppDriver.runUntil(() -> shown(activity) instanceof UserCodeFragment, Duration.ofSeconds(5));
        // Four left/right taps enter the admin's user code, and the value the lock records is
        // later compared with the stored row's user code.
        for (int id : new int[]{R.id.btnL, R.id.btnR, R.id.btnL, R.id.btnL}) {
            activity.findViewById(id).performClick();
        }
        activity.findViewById(R.id.btnNextOrConfirm).performClick();
        AppDriver.runUntil(() -> shown(activity) instanceof DoorDirectionFragment, Duration.ofSeconds(5));

        // The lock cannot find the door direction: the screen offers to check again.
        lock.setDoorDirectionFailing(true);
        // The failing flag is set before the start animation is tapped, so the first
        // door-direction check fails.
        activity.findViewById(R.id.lottieAVStart).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        TextView button = activity.findViewById(R.id.btnNextOrCheckAgainOrDone);
        // The same button changes its label with the result: after a failed check it offers to
        // check again.
        assertEquals(activity.getString(R.string.check_door_direction_again), button.getText().toString());
        lock.setDoorDirectionFailing(false);
        button.performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        // Once the check succeeds, the button shows the next-step label and the next click leaves
        // the page.
        assertEquals(activity.getString(R.string.next_step), button.getText().toString());
        button.performClick();
        AppDriver.runUntil(() -> shown(activity) instanceof AutoUnlockFragment, Duration.ofSeconds(5));

        // Turning auto unlock on makes Done need a location fix before the lock is bound.
        activity.findViewById(R.id.toggleButton).performClick();
        activity.findViewById(R.id.btnNext).performClick();
        for (int step = 0; step < 3; step++) { // Wi-Fi, assistant, notification: all left off
            // One second is given for each page to appear before its Next button is clicked.
            AppDriver.runFor(Duration.ofSeconds(1));
            activity.findViewById(R.id.btnNext).performClick();
        }
        AppDriver.runFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof AutoUnlockFeaturesFragment);
        // Auto unlock is on, but the phone has no fix yet: the lock is not bound.
        activity.findViewById(R.id.btnDone).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        // No location has been simulated yet, so Done brings up the location-failure dialog and
        // the lock stays unbound.
        assertEquals(title(R.array.dialog_get_location_fail), answerLatestDialog(R.id.button));
        // The fix carries the current time and is delivered through the shadow LocationManager's
        // listeners.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(here);
        AppDriver.runFor(Duration.ofMillis(500));
        // Receiving the fix alone does not bind the lock; only the second Done does.
        assertFalse(lock.isPaired());
        activity.findViewById(R.id.btnDone).performClick();
        // The phone leaves the app and comes back while the lock is bound: the fix Done took is saved.
        wizard.pause().resume();
        // The app's insert task waits 2 s of real time before it reads the rows back.
        AppDriver.runUntil(activity::isFinishing, Duration.ofSeconds(60));

        // The lock's own state is checked first, and then the rows the app wrote for it.
        assertTrue(lock.isPaired());
        assertEquals("Front Door Lock", lock.getName());
        assertEquals("abc123", lock.getAdminPassword());
        SimulatedLock.User admin = lock.getUser(1);
        assertEquals("Mary Chen Wang", admin.getName());
        LockDatabase db = LockDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // Stored rows are keyed by the lock's address as bytes, so the same key finds both the
        // MasterLock and the GeoFence.
        byte[] lockId = lock.getAddress().getBytes();
        // Database reads go through AppDriver.onWorker instead of running on the test thread.
        MasterLock stored = AppDriver.onWorker(() -> db.masterLockDao().getByLockId(lockId));
        assertEquals("Front Door Lock", new String(stored.getName()));
        assertEquals("Mary Chen Wang", new String(stored.getUser_name()));
        assertArrayEquals(admin.getId(), stored.getUser_id());
        // The admin takes user slot 1, the same slot read with getUser(1) above.
        assertEquals(1, stored.getUser_index());
        assertEquals(admin.getUserCode(), stored.getUser_code());
        GeoFence fence = AppDriver.onWorker(() -> db.geoFenceDao().getByLockID(lockId));
        assertTrue(fence.isEnabled());
        // The fence center must match the simulated fix to within 1e-6 degrees.
        assertEquals(25.0330, fence.getLock_lat(), 1e-6);
        assertEquals(121.5654, fence.getLock_lon(), 1e-6);
        // The fence's uid, written as a string, must be one of the request ids registered with the
        // location host.
        assertTrue(PlayLocationHost.getRegisteredRequestIds().contains(String.valueOf(fence.getUid())));

        wizard.pause().stop().destroy();
        // Destroying the wizard must leave no GPS location requests behind.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // openWizard stopped the main screen, so it is restarted here as it would be when the
        // wizard closes.
        main.restart().start().resume();
        // The lock animation's tag turning CLOSED shows that the main screen has connected and
        // read the lock's state.
        AppDriver.runUntil(() -> main.get().findViewById(R.id.lottieAVLock).getTag() == LockStatus.CLOSED,
                Duration.ofSeconds(15));
        assertEquals("Front Door Lock", ((TextView) main.get().findViewById(R.id.txtLockName)).getText().toString());
        // The main screen remembers the lock's address as the last one it used.
        assertEquals(lock.getAddress(), main.get().getSharedPreferences("LordeLia", Context.MODE_PRIVATE)
                .getString("LastMacAddress", null));
    }

    @Test
    public void aStoredLockIsConfirmedBeforeConnectingAndBadSettingsAreRefused() throws Exception {
        SimulatedLock lock = EmulatedPhone.setUp(new SimulatedLock(SimulatedLock.DEFAULT_ADDRESS));
        ActivityController<MainActivity> main = launchMain();
        ActivityController<NewLockActivity> wizard = openWizard(main);
        NewLockActivity activity = wizard.get();
        // A lock already stored under this name triggers the confirmation dialog on connect and
        // makes "Front Door" a name that is already taken.
        AppDriver.storeOwnLock(lock, "Front Door");

        connectFromTheList(activity, lock, true);

        // A name with punctuation is refused with the lock-or-username error.
        fillLockSettings(activity, "Front-Door!", "abc123", "abc123");
        assertEquals(title(R.array.dialog_lock_or_username_error), answerLatestDialog(R.id.button));
        // A password with a hyphen is refused, and the password field is cleared, as the next
        // assertion checks.
        fillLockSettings(activity, "Back Door", "abc-12", "abc-12");
        assertEquals(title(R.array.dialog_password_error), answerLatestDialog(R.id.button));
        assertEquals("", ((EditText) activity.findViewById(R.id.editAdminPassword)).getText().toString());
        // Two passwords that differ by one character give the confirmation-failed dialog.
        fillLockSettings(activity, "Back Door", "abc123", "abc124");
        assertEquals(title(R.array.dialog_confirming_password_failed), answerLatestDialog(R.id.button));
        // A valid name that equals the stored lock's name gives the name-taken dialog.
        fillLockSettings(activity, "Front Door", "abc123", "abc123");
        assertEquals(title(R.array.dialog_lock_name_fail), answerLatestDialog(R.id.button));
        // After all four refusals the wizard is still on the settings page, and the lock has not
        // been given a name.
        assertTrue(shown(activity) instanceof LockSettingsFragment);
        assertEquals("", lock.getName());

        LockDatabase.destoryInstance();         // the app, ended in the background, comes back here
        // Recreating the activity with no database instance left sends the wizard back to its
        // start page.
        wizard.recreate();
        AppDriver.runFor(Duration.ofSeconds(1));
        assertTrue(shown(wizard.get()) instanceof SettingStartFragment);
    }

    @Test
    public void startAsksForBluetoothThePermissionAndLocationBeforeTheLockList() {
        EmulatedPhone.setUp(new SimulatedLock(SimulatedLock.DEFAULT_ADDRESS));
        ActivityController<MainActivity> main = launchMain();
        NewLockActivity activity = openWizard(main).get();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth, the fine-location permission and both location providers all start off, so
        // Start has to ask for each in turn.
        shadowOf(adapter).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        activity.findViewById(R.id.btnStart).performClick();
        AppDriver.runFor(Duration.ofMillis(500));
        // The Bluetooth dialog comes first, and its right button turns the adapter on.
        assertEquals(title(R.array.dialog_enable_bluetooth), answerLatestDialog(R.id.btnRight));
        assertTrue(adapter.isEnabled());
        // The permission dialog's button leads to a runtime request for fine location only.
        assertEquals(title(R.array.dialog_request_location_permission), answerLatestDialog(R.id.button));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records permission requests but does not answer them, so the granted result
        // is delivered by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.runFor(Duration.ofMillis(500));
        // With location settings off, the next dialog starts a settings resolution through an
        // IntentSender.
        assertEquals(title(R.array.dialog_enable_location_settings), answerLatestDialog(R.id.button));
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is switched on before RESULT_OK comes back, so the check that follows the result
        // finds location enabled.
        shadowOf(activity).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        // The lock list appears only after all three requests have been met.
        AppDriver.runUntil(() -> shown(activity) instanceof LockListFragment, Duration.ofSeconds(5));
    }

    /** The main screen, once its adding tips have been dismissed for good. */
    private static ActivityController<MainActivity> launchMain() {
        // Clearing the flag before launch keeps the adding tips from covering the main screen; the
        // screen then gets two seconds to settle.
        SharedPreferencesHelper.setDisplayAddingTips(false);
        ActivityController<MainActivity> main = AppDriver.launchMain();
        AppDriver.runFor(Duration.ofSeconds(2));
        return main;
    }

    /** The main screen's add button, then "new lock": the wizard starts. */
    private static ActivityController<NewLockActivity> openWizard(ActivityController<MainActivity> main) {
        // The add button opens a menu, and one second passes before its new-lock entry is clicked.
        main.get().findViewById(R.id.imgAdd).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        main.get().findViewById(R.id.newLockLayout).performClick();
        // Robolectric records started activities without launching them, so the wizard is built
        // from the recorded intent while the main screen is stopped by hand.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return Robolectric.buildActivity(NewLockActivity.class, started).setup();
    }

    /** Start, the lock list, a tap on the advertised lock (confirming a stored one), the key exchange. */
    private static void connectFromTheList(NewLockActivity activity, SimulatedLock lock, boolean stored) {
        activity.findViewById(R.id.btnStart).performClick();
        AppDriver.runUntil(() -> shown(activity) instanceof LockListFragment, Duration.ofSeconds(5));
        RecyclerView list = activity.findViewById(R.id.recSearchResult);
        // The lock advertises again on each poll until the list shows exactly one row.
        AppDriver.runUntil(() -> {
            lock.advertise();
            return list.getChildCount() == 1;
        }, Duration.ofSeconds(5));
        list.getChildAt(0).performClick();
        if (stored) {
            // For a lock already stored, the confirmation dialog appears before any connection is
            // made, which the next assertion checks.
            AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null, Duration.ofSeconds(10));
            assertFalse(lock.isConnected());
            assertEquals(title(R.array.dialog_lock_already_reset), answerLatestDialog(R.id.btnRight));
        }
        // Up to ten seconds are allowed for the connection and key exchange to reach the settings
        // page.
        AppDriver.runUntil(() -> shown(activity) instanceof LockSettingsFragment, Duration.ofSeconds(10));
    }

    /**
     * Waits for the overlay, fills the three fields, clicks Next and gives any refusal dialog 500
     * ms to appear.
     */
    private static void fillLockSettings(NewLockActivity activity, String name, String password, String again) {
        // The screen loads the stored lock names behind its loading overlay.
        AppDriver.runUntil(() -> activity.findViewById(R.id.loadings).getVisibility() != View.VISIBLE,
                Duration.ofSeconds(10));
        ((EditText) activity.findViewById(R.id.editLockName)).setText(name);
        ((EditText) activity.findViewById(R.id.editAdminPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editAdminPasswordAgain)).setText(again);
        // Next must be enabled for every input used here, so each refusal comes from a dialog and
        // not from a disabled button.
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());
        activity.findViewById(R.id.btnNext).performClick();
        AppDriver.runFor(Duration.ofMillis(500));
    }

    /** The title of the dialog on top, which is then answered with its button {@code buttonId}. */
    private static String answerLatestDialog(int buttonId) {
        // The title is read before the click, because answering may dismiss the dialog; 300 ms
        // then pass for whatever follows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString();
        dialog.findViewById(buttonId).performClick();
        AppDriver.runFor(Duration.ofMillis(300));
        return title;
    }

    /** The receivers registered for the app's GATT broadcasts, on every screen. */
    private static String title(int arrayId) {
        // Returns entry 0 of a string-array resource; the dialogs used here keep their title
        // there.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(arrayId)[0];
    }

    private static Fragment shown(NewLockActivity activity) {
        // Returns the fragment in the wizard's container, or null when none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
