/*
 * Exercises the main screen's everyday jobs against a simulated lock stored under the name "Home":
 * connecting at start, locking and unlocking, manual turns, clock correction, switching and
 * deleting stored locks, renaming, idle and background disconnects, and Bluetooth being switched
 * off. Most tests call start(), which installs the lock on the emulated phone and launches
 * MainActivity already connected, then poke views and wait with AppDriver.runFor or runUntil
 * before checking both the screen and the lock's own state. Screen state is read through
 * MainScreenDriver helpers such as shows, loading and message. The database singleton is dropped
 * after each test.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.OTHER_ADDRESS;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.confirmName;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.dialog;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.loading;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.lock;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.lockView;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.message;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.openDrawer;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.openRename;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.row;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.shows;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.text;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.dialog.DeleteLockDialog;
import tw.com.lordelia.smartdoorlock.dialog.DirectCorrectionRtcDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.enumerations.LockStatus;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;

/** The main screen's jobs with a stored lock, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own lock object, and
     * settings made on it before start() are what the app reads at connect.
     */
    private final SimulatedLock lock = lock(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner", AppDriver.ADMIN_ID);

    @After
    public void closeDatabase() {
        // Drops the shared database so stored locks from one test do not appear in the next.
        LockDatabase.destoryInstance();
    }

    /**
     * Installs the field's lock on the emulated phone and launches the main screen connected to it
     * under the name "Home"; the controller is returned so lifecycle steps can be driven.
     */
    private ActivityController<MainActivity> start() throws Exception {
        EmulatedPhone.setUp(lock);
        return AppDriver.launchConnected(lock, "Home");
    }

    @Test
    public void startConnectsToTheLastLockAndShowsWhatItReports() throws Exception {
        // A battery of fifteen percent is expected to show the low-battery icon and alert text;
        // holiday mode shows its label.
        lock.setBatteryPercent(15);
        lock.setHoliday(true);
        MainActivity activity = start().get();

        assertTrue(lock.isConnected());
        assertEquals("Home", text(activity, R.id.txtLockName));
        assertTrue(shows(activity, LockStatus.CLOSED));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLowBattery).getVisibility());
        assertEquals(activity.getString(R.string.low_battery_alert), text(activity, R.id.txtLowBatteryAlert));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtOnHoliday).getVisibility());
        assertFalse(loading(activity));
    }

    @Test
    public void tapOnTheLockUnlocksItAndTheNextTapLocksIt() throws Exception {
        MainActivity activity = start().get();

        lockView(activity).performClick();
        // Each tap waits until the new state is shown and the loading indicator has gone, and then
        // checks the lock itself.
        AppDriver.runUntil(() -> shows(activity, LockStatus.OPENED) && !loading(activity), Duration.ofSeconds(10));
        assertFalse(lock.isLocked());
        lockView(activity).performClick();
        AppDriver.runUntil(() -> shows(activity, LockStatus.CLOSED) && !loading(activity), Duration.ofSeconds(10));
        assertTrue(lock.isLocked());
        assertNull(message(activity));
    }

    @Test
    public void boltTurnedByHandIsShown() throws Exception {
        MainActivity activity = start().get();

        // The lock changes state on its own, with no tap in the app, and the screen is expected to
        // follow within five seconds.
        lock.turnByHand(true);
        AppDriver.runUntil(() -> shows(activity, LockStatus.OPENED), Duration.ofSeconds(5));
        lock.turnByHand(false);
        AppDriver.runUntil(() -> shows(activity, LockStatus.CLOSED), Duration.ofSeconds(5));
    }

    @Test
    public void clockOutOfStepIsCorrectedWithTheAdminPassword() throws Exception {
        MainActivity activity = start().get();
        // The clock goes out of step after connecting, so the error only appears on the next
        // command, here the unlock tap.
        lock.putClockOutOfStep();

        lockView(activity).performClick();
        AppDriver.runUntil(() -> dialog(activity, TwoButtonsDialog.class) != null, Duration.ofSeconds(10));
        assertEquals(message(activity, R.array.dialog_rtc_error), message(activity));
        // The left button of the clock-error dialog opens the password dialog for direct
        // correction.
        dialog(activity, TwoButtonsDialog.class).getDialog().findViewById(R.id.btnLeft).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        DirectCorrectionRtcDialog correction = dialog(activity, DirectCorrectionRtcDialog.class);
        // The layout's btnCancel is this dialog's confirm button.
        correction.editAdminPassword.setText("654321");
        correction.getDialog().findViewById(R.id.btnCancel).performClick();
        AppDriver.runFor(Duration.ofSeconds(2));
        assertEquals(message(activity, R.array.dialog_admin_password_error), message(activity));
        assertEquals("", correction.editAdminPassword.getText().toString());
        assertFalse(lock.isClockInStep());

        // With the password the test expects to be accepted, the clock is corrected and the dialog
        // closes.
        correction.editAdminPassword.setText("123456");
        correction.getDialog().findViewById(R.id.btnCancel).performClick();
        AppDriver.runFor(Duration.ofSeconds(2));
        assertTrue(lock.isClockInStep());
        assertNull(dialog(activity, DirectCorrectionRtcDialog.class));
    }

    @Test
    public void drawerSwitchesToAnotherStoredLockOnceItIsInRange() throws Exception {
        SimulatedLock other = lock(OTHER_ADDRESS, "BackDoor", "Owner", AppDriver.ADMIN_ID);
        EmulatedPhone.setUp(lock);
        // The second lock is installed on the phone and stored, but it is not advertising yet.
        other.install(RuntimeEnvironment.getApplication());
        AppDriver.storeOwnLock(other, "Garage");
        MainActivity activity = start().get();
        assertTrue(lock.isConnected());

        openDrawer(activity);
        // Picking a lock that is not advertising leaves the current connection in place.
        row(activity, "Garage").findViewById(R.id.rootView).performClick();
        AppDriver.runFor(Duration.ofSeconds(3));
        assertTrue(lock.isConnected());
        assertFalse(other.isConnected());

        // Once the second lock advertises, the same tap switches over: the first lock is
        // disconnected, the name shown changes, and the new address becomes the last one saved in
        // shared preferences.
        other.advertise();
        AppDriver.runFor(Duration.ofSeconds(1));
        row(activity, "Garage").findViewById(R.id.rootView).performClick();
        AppDriver.runUntil(() -> other.isConnected() && shows(activity, LockStatus.CLOSED), Duration.ofSeconds(15));
        assertFalse(lock.isConnected());
        assertEquals("Garage", text(activity, R.id.txtLockName));
        assertEquals(OTHER_ADDRESS, activity.getSharedPreferences("LordeLia", Context.MODE_PRIVATE)
                .getString("LastMacAddress", null));
    }

    @Test
    public void trashCanDeletesAnotherLockOnlyWhenItsNameIsTyped() throws Exception {
        EmulatedPhone.setUp(lock);
        AppDriver.storeOwnLock(lock(OTHER_ADDRESS, "BackDoor", "Owner", AppDriver.ADMIN_ID), "Garage");
        MainActivity activity = start().get();
        LockDatabase db = LockDatabase.getDatabase(activity);

        openDrawer(activity);
        // In delete mode only the other stored lock gets a delete button; the current one stays
        // hidden.
        activity.findViewById(R.id.vTrashCan).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, row(activity, "Home").findViewById(R.id.vDelete).getVisibility());
        assertEquals(View.VISIBLE, row(activity, "Garage").findViewById(R.id.vDelete).getVisibility());
        row(activity, "Garage").findViewById(R.id.vDelete).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        DeleteLockDialog delete = dialog(activity, DeleteLockDialog.class);
        TextView typed = delete.getDialog().findViewById(R.id.delLockName);
        // A name one letter short is refused with the delete-failed dialog, and the row stays in
        // the database.
        typed.setText("Garag");
        delete.getDialog().findViewById(R.id.btnConfirm).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        assertEquals(message(activity, R.array.dialog_lock_delete_fail), message(activity));
        assertNotNull(AppDriver.onWorker(() -> db.masterLockDao().getByLockId(OTHER_ADDRESS.getBytes())));

        // The exact name removes that lock's master row and its geofence row, keeps the current
        // lock, drops its drawer row and closes the dialog.
        typed.setText("Garage");
        delete.getDialog().findViewById(R.id.btnConfirm).performClick();
        AppDriver.runFor(Duration.ofSeconds(2));
        assertNull(AppDriver.onWorker(() -> db.masterLockDao().getByLockId(OTHER_ADDRESS.getBytes())));
        assertNull(AppDriver.onWorker(() -> db.geoFenceDao().getByLockID(OTHER_ADDRESS.getBytes())));
        assertNotNull(AppDriver.onWorker(() -> db.masterLockDao().getByLockId(SimulatedLock.DEFAULT_ADDRESS.getBytes())));
        assertNull(row(activity, "Garage"));
        assertNull(dialog(activity, DeleteLockDialog.class));
        assertFalse(loading(activity));
    }

    @Test
    public void pencilRenamesTheCurrentLock() throws Exception {
        MainActivity activity = start().get();

        // A name with a space is accepted, and it is shown and stored as the name bytes.
        confirmName(openRename(activity), "Front Door");
        AppDriver.runFor(Duration.ofSeconds(3));
        assertEquals("Front Door", text(activity, R.id.txtLockName));
        assertTrue(shows(activity, LockStatus.CLOSED));
        assertFalse(loading(activity));
        LockDatabase db = LockDatabase.getDatabase(activity);
        assertEquals("Front Door", new String(AppDriver.onWorker(() ->
                db.masterLockDao().getByLockId(SimulatedLock.DEFAULT_ADDRESS.getBytes())).getName()));
    }

    @Test
    public void thirtySecondsWithoutATouchDisconnectAndATapOnTheLockReconnects() throws Exception {
        MainActivity activity = start().get();
        MainApplication app = MainApplication.getInstance();

        // The idle timer reads the wall clock: the last touch is put 31 s back.
        app.setLastTouchTime(System.currentTimeMillis() - 31_000);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        AppDriver.runFor(Duration.ofSeconds(2));
        assertTrue(lock.isConnected());

        // This time no touch follows, so within two seconds the app disconnects and shows the lock
        // as disconnected with no loading indicator.
        app.setLastTouchTime(System.currentTimeMillis() - 31_000);
        AppDriver.runFor(Duration.ofSeconds(2));
        assertFalse(lock.isConnected());
        assertTrue(shows(activity, LockStatus.DISCONNECTED));
        assertFalse(loading(activity));

        // A tap on the lock is what brings the connection back.
        lockView(activity).performClick();
        AppDriver.runUntil(() -> lock.isConnected() && shows(activity, LockStatus.CLOSED), Duration.ofSeconds(15));
    }

    @Test
    public void backgroundDisconnectsAndForegroundReconnects() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainApplication app = MainApplication.getInstance();

        // ProcessLifecycleOwner's ON_STOP / ON_START, as it sends them when the app's last
        // activity stops and starts again.
        controller.pause().stop();
        app.onEnterBackground();
        AppDriver.runFor(Duration.ofSeconds(2));
        assertFalse(lock.isConnected());

        // Returning runs in reverse order: the activity resumes first, then the app is told it is
        // in the foreground, and the connection must come back within fifteen seconds.
        controller.restart().resume();
        app.onEnterForeground();
        AppDriver.runUntil(() -> lock.isConnected() && shows(controller.get(), LockStatus.CLOSED), Duration.ofSeconds(15));
    }

    @Test
    public void bluetoothSwitchedOffShowsTheEnablePrompt() throws Exception {
        MainActivity activity = start().get();

        // The adapter is switched off and the state-change broadcast is sent by hand, so the
        // screen reacts as if Bluetooth had been turned off.
        BluetoothAdapter.getDefaultAdapter().disable();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppDriver.runFor(Duration.ofSeconds(1));
        assertFalse(activity.mConnected);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEnableBluetooth).getVisibility());

        // With Bluetooth off, tapping the lock shows the enable-Bluetooth dialog instead of
        // connecting.
        lockView(activity).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        assertEquals(message(activity, R.array.dialog_enable_bluetooth), message(activity));
    }
}
