/*
 * Checks the main screen's refusals and login details against a simulated lock: unknown users, a
 * stored lock that is not present, a long user name, the lock refusing to unlock, and rename
 * rules. Each test installs a SimulatedLock through EmulatedPhone, launches MainActivity through
 * AppDriver, advances time with runFor or runUntil, and compares the shown dialog text with
 * MainScreenDriver.message for the expected message array. The database singleton is dropped after
 * each test.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.OTHER_ADDRESS;
import static tw.com.lordelia.smartdoorlock.support.AppDriver.awaitAsyncTasks;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.confirmName;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.lock;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.lockView;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.message;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.openRename;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.shows;
import static tw.com.lordelia.smartdoorlock.support.MainScreenDriver.text;

import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.enumerations.LockStatus;
import tw.com.lordelia.smartdoorlock.fragments.EditLockNameFragment;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;

/** The rules the main screen's jobs rest on: login replies, the lock's refusals, name checks. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    @After
    public void closeDatabase() {
        // Drops the shared database so each test starts from an empty store.
        LockDatabase.destoryInstance();
    }

    @Test
    public void userTheLockDoesNotKnowGetsTheIllegalUserDialogAndIsDisconnected() throws Exception {
        // The lock's user id differs from AppDriver.ADMIN_ID, which the other tests give a lock
        // they log in to, so this lock does not know the phone's user.
        SimulatedLock lock = EmulatedPhone.setUp(
                lock(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner", "SOMEONE-ELSE-1".getBytes()));
        AppDriver.storeOwnLock(lock, "Home");
        MainActivity activity = AppDriver.launchMain().get();

        AppDriver.runUntil(() -> message(activity) != null, Duration.ofSeconds(10));
        assertEquals(message(activity, R.array.dialog_illegal_user), message(activity));
        // The disconnect is checked a second after the dialog appears, on both the activity's flag
        // and the lock.
        AppDriver.runFor(Duration.ofSeconds(1));
        assertFalse(activity.mConnected);
        assertFalse(lock.isConnected());
    }

    @Test
    public void lockOutOfRangeGivesTheConnectFailedDialog() throws Exception {
        // The phone only holds the lock at DEFAULT_ADDRESS, while the only stored lock is at
        // OTHER_ADDRESS, so the app tries to reach a lock that never answers; the wait allows
        // fifteen seconds.
        EmulatedPhone.setUp(lock(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner", AppDriver.ADMIN_ID));
        AppDriver.storeOwnLock(lock(OTHER_ADDRESS, "BackDoor", "Owner", AppDriver.ADMIN_ID), "Garage");
        MainActivity activity = AppDriver.launchMain().get();

        AppDriver.runUntil(() -> message(activity) != null, Duration.ofSeconds(15));
        assertEquals(message(activity, R.array.dialog_connect_lock_fail), message(activity));
        assertTrue(shows(activity, LockStatus.DISCONNECTED));
    }

    @Test
    public void loginReadsALongUserNameInTwoPartsAndStoresTheLocksUserCode() throws Exception {
        SimulatedLock lock = EmulatedPhone.setUp(
                lock(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner of the house", AppDriver.ADMIN_ID));
        // A user code is set on the lock's user 1 and then expected in the stored master lock row
        // after login.
        lock.getUser(1).setUserCode((byte) 0xE3);
        MainActivity activity = AppDriver.launchConnected(lock, "Home").get();

        assertTrue(shows(activity, LockStatus.CLOSED));
        // The row is written through AsyncTask, so its queue is drained before the database is
        // read.
        awaitAsyncTasks();
        LockDatabase db = LockDatabase.getDatabase(activity);
        assertEquals((byte) 0xE3, AppDriver.onWorker(() ->
                db.masterLockDao().getByLockId(SimulatedLock.DEFAULT_ADDRESS.getBytes())).getUser_code());
    }

    @Test
    public void unlockTheLockRefusesShowsItsDialogAndTheLockStaysClosed() throws Exception {
        SimulatedLock lock = EmulatedPhone.setUp(lock(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner", AppDriver.ADMIN_ID));
        // A sixteen-byte valid time for user 1; the test expects the app to show
        // can_not_unlock_by_recurring for it and the lock to stay locked.
        byte[] recurringInThePast = new byte[16];
        recurringInThePast[15] = 0x03;
        lock.getUser(1).setValidTime(recurringInThePast);
        MainActivity activity = AppDriver.launchConnected(lock, "Home").get();

        lockView(activity).performClick();
        AppDriver.runUntil(() -> message(activity) != null, Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.can_not_unlock_by_recurring), message(activity));
        AppDriver.runUntil(() -> shows(activity, LockStatus.CLOSED), Duration.ofSeconds(5));
        assertTrue(lock.isLocked());
    }

    @Test
    public void renameRefusesAnUnchangedABadlyFormedTheDefaultAndAUsedName() throws Exception {
        SimulatedLock lock = EmulatedPhone.setUp(lock(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner", AppDriver.ADMIN_ID));
        AppDriver.storeOwnLock(lock(OTHER_ADDRESS, "BackDoor", "Owner", AppDriver.ADMIN_ID), "Garage");
        AppDriver.storeOwnLock(lock, "Home");
        MainActivity activity = AppDriver.launchConnected(lock, "Home").get();

        EditLockNameFragment edit = openRename(activity);
        // Confirming the unchanged name leaves the rename fragment in place and shows no dialog.
        confirmName(edit, "Home");
        AppDriver.runFor(Duration.ofSeconds(1));
        assertSame(edit, activity.getSupportFragmentManager().findFragmentById(R.id.fullScreenFragmentContainer));
        assertNull(message(activity));

        // The screen has closed by the time the used name is found; the refusal is still shown.
        EditLockNameFragment late = openRename(activity);
        ((TextView) late.getView().findViewById(R.id.editLockName)).setText("Garage");
        // Blocks AsyncTask's serial executor so the check for a used name only runs after the
        // rename screen has closed.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        late.getView().findViewById(R.id.btnConfirm).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        busy.countDown();
        awaitAsyncTasks();
        AppDriver.runFor(Duration.ofSeconds(3));
        // The used-name refusal still appears once the held-back work runs.
        assertEquals(message(activity, R.array.dialog_lockName_fail), message(activity));

        // Each pair is a name to confirm and the dialog text expected for it: a name with a slash,
        // the app's default lock name, and the name of the other stored lock.
        String[][] refusals = {
                {"Front/Door", message(activity, R.array.dialog_lock_or_username_error)},
                {activity.getString(R.string.default_lock_name), message(activity, R.array.dialog_default_name_error)},
                {"Garage", message(activity, R.array.dialog_lockName_fail)}};
        for (String[] refusal : refusals) {
            confirmName(openRename(activity), refusal[0]);
            AppDriver.runFor(Duration.ofSeconds(3));
            // The rejected name serves as the assertion message, so a failure shows which case
            // broke.
            assertEquals(refusal[0], refusal[1], message(activity));
            assertEquals("Home", text(activity, R.id.txtLockName));
        }
        LockDatabase db = LockDatabase.getDatabase(activity);
        // The stored name bytes are still "Home" after every refusal.
        assertEquals("Home", new String(AppDriver.onWorker(() ->
                db.masterLockDao().getByLockId(SimulatedLock.DEFAULT_ADDRESS.getBytes())).getName()));
    }
}
