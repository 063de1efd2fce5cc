/*
 * Drives the advanced-settings screen under Robolectric against a SimulatedLock installed by
 * EmulatedPhone. Each test launches MainActivity already connected to the lock, passes the
 * admin-password gate through openSettings, opens one menu row with open, and then checks both the
 * views and the lock's own state. The activities and their controllers are kept in fields so the
 * helpers can move the lifecycle between the main screen, the gate and the settings screen;
 * openSettings must run before any helper that reads settings. setUpLock leaves the lock's clock
 * out of step, so most tests also check that finishing a job put it back in step.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;
import tw.com.lordelia.smartdoorlock.fragments.AdvancedSettingsFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoLockFragment;
import tw.com.lordelia.smartdoorlock.fragments.DoorDirectionFragment;
import tw.com.lordelia.smartdoorlock.fragments.EventLogsFragment;
import tw.com.lordelia.smartdoorlock.fragments.FactoryResetFragment;
import tw.com.lordelia.smartdoorlock.fragments.LockStatusFragment;
import tw.com.lordelia.smartdoorlock.fragments.OnHolidayFragment;
import tw.com.lordelia.smartdoorlock.fragments.ResetAdminPasswordFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserCodeSleepFragment;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;

/** Advanced settings (jobs 15–23): the admin gate, then each row of the menu on the simulated lock. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    /**
     * Upper bound given to every runUntil wait below that has no bound of its own.
     */
    private static final Duration WAIT = Duration.ofSeconds(5);

    /**
     * Built fresh before each test; the app talks to it and the assertions read its state back.
     */
    private SimulatedLock lock;
    /**
     * Controllers are kept next to their activities because openSettings and leaveSettings step
     * lifecycle states on them directly.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ActivityController<AdvancedSettingsActivity> settingsController;
    private AdvancedSettingsActivity settings;

    /**
     * Runs before each test, so every test starts from a lock paired with the admin user and the
     * password 123456 that the gate is given.
     */
    @Before
    public void setUpLock() {
        // A name longer than 10 bytes comes back in two parts (N28, N28-2).
        lock = EmulatedPhone.setUp(SimulatedLock.paired(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor",
                "Owner of the house", "123456", AppDriver.ADMIN_ID));
        // The lock's clock runs behind; only the clock step (W11) that ends a settings job sets it right.
        lock.putClockOutOfStep();
    }

    /**
     * Runs after each test to release the instance that LockDatabase.getDatabase hands out to the
     * app and to the reads in these tests.
     */
    @After
    public void closeDatabase() {
        LockDatabase.destoryInstance();
    }

    @Test
    public void lockStatusShowsTheLocksClockBatteryAndVolumeAndSetsTheVolume() throws Exception {
        // Set before connecting so the status page reads 57 from the lock.
        lock.setBatteryPercent(57);
        connectAndOpenSettings();

        open(R.id.layoutLockStatus, LockStatusFragment.class);
        // The shown time has minute precision, and the lock's clock may pass a minute boundary
        // between rendering and this read. For example, the screen shows 09:59 and getClock then
        // returns 10:00:00, so format(clock - 60_000) is the match.
        long clock = lock.getClock();
        String shown = text(settings, R.id.txtDate) + " " + text(settings, R.id.txtTime);
        assertTrue(shown, shown.equals(format(clock)) || shown.equals(format(clock - 60_000)));
        assertEquals("57%", text(settings, R.id.txtBatteryPercentage));

        // Picks the mute icon and saves; the wait ends only once the closing clock step has run
        // and the loading overlay is gone.
        tap(settings, R.id.imgVolume0);
        tap(settings, R.id.btnSetting);
        AppDriver.runUntil(() -> lock.isClockInStep() && !loading(), WAIT);
        assertEquals(0x02, lock.getVolume());

        // Read again, the mute level the lock now reports is the one lit.
        assertNotNull(((ImageView) settings.findViewById(R.id.imgBack)).getDrawable());
        tap(settings, R.id.imgBack);
        open(R.id.layoutLockStatus, LockStatusFragment.class);
        ImageView mute = settings.findViewById(R.id.imgVolume0);
        // The shadow records which resource the drawable was created from, so the check names the
        // on-state drawable rather than comparing images.
        assertEquals(R.drawable.icon_volume_0_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void autoLockAndInsideButtonAreReadFromTheLockAndSent() throws Exception {
        connectAndOpenSettings();

        open(R.id.layoutAutoLock, AutoLockFragment.class);
        // Before any change, the page shows what the simulated lock starts with: both switches off
        // and 30 seconds.
        assertFalse(toggle(R.id.toggleButton).isChecked());
        assertFalse(toggle(R.id.toggleButtonLock).isChecked());
        assertEquals("30", text(settings, R.id.txtSeconds));

        toggle(R.id.toggleButton).setChecked(true);
        toggle(R.id.toggleButtonLock).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.seekBar)).setProgress(8);
        tap(settings, R.id.btnConfirm);
        // A successful save returns to the menu; waiting for the overlay to hide as well makes
        // sure the lock has answered.
        AppDriver.runUntil(() -> current() instanceof AdvancedSettingsFragment && !loading(), WAIT);

        assertTrue(lock.isAutoLockOn());
        assertEquals(45, lock.getAutoLockSeconds());
        assertTrue(lock.isInsideButtonLock());
        assertTrue(lock.isClockInStep());
    }

    @Test
    public void holidayIsSetOnTheLockAndTheMainScreenThenRefusesToLockOrUnlock() throws Exception {
        connectAndOpenSettings();
        open(R.id.layoutOnHoliday, OnHolidayFragment.class);
        assertFalse(toggle(R.id.toggleButton).isChecked());
        toggle(R.id.toggleButton).setChecked(true);

        // A clock step the lock does not confirm (S=02, not 01) is a failed save.
        lock.setClockCorrectionFailing(true);
        // Message index 1 of dialog_save_error is shown and the page stays open with the toggle
        // still on, so the second Confirm below can retry the same save.
        tap(settings, R.id.btnConfirm);
        AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
        assertEquals(settings.getResources().getStringArray(R.array.dialog_save_error)[1], dialogMessage(settings));
        assertTrue(current() instanceof OnHolidayFragment);

        dialog(settings).dismiss();
        lock.setClockCorrectionFailing(false);
        tap(settings, R.id.btnConfirm);
        AppDriver.runUntil(() -> current() instanceof AdvancedSettingsFragment && !loading(), WAIT);
        assertTrue(lock.isHoliday());
        assertTrue(lock.isClockInStep());
        // Reopening the page reads the holiday flag back from the lock.
        open(R.id.layoutOnHoliday, OnHolidayFragment.class);
        assertTrue(toggle(R.id.toggleButton).isChecked());

        tap(settings, R.id.imgBack);
        leaveSettings();
        // The lock state is captured before the tap. It must be unchanged after two more seconds,
        // which shows no lock or unlock went out while the holiday dialog was up.
        boolean locked = lock.isLocked();
        tapLock();
        AppDriver.runUntil(() -> dialog(main) != null, WAIT);
        assertEquals(main.getResources().getStringArray(R.array.dialog_is_on_holiday)[1], dialogMessage(main));
        AppDriver.runFor(Duration.ofSeconds(2));
        assertEquals(locked, lock.isLocked());
    }

    @Test
    public void doorDirectionCheckFailsWithCheckAgainThenIsDone() throws Exception {
        connectAndOpenSettings();
        open(R.id.layoutDoorDirection, DoorDirectionFragment.class);

        // A failed check turns the main button into "check again" and shows Cancel.
        lock.setDoorDirectionFailing(true);
        tap(settings, R.id.lottieAVStart);
        AppDriver.runUntil(() -> settings.findViewById(R.id.layoutResult).getVisibility() == View.VISIBLE, WAIT);
        assertEquals(settings.getString(R.string.failed_to_get_door_direction), text(settings, R.id.txtResult));
        assertEquals(settings.getString(R.string.check_door_direction_again),
                text(settings, R.id.btnNextOrCheckAgainOrDone));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnCancel).getVisibility());

        lock.setDoorDirectionFailing(false);
        // Pressing the same button again reruns the check; it now succeeds and the button reads
        // Done.
        tap(settings, R.id.btnNextOrCheckAgainOrDone);
        AppDriver.runUntil(() -> settings.getString(R.string.done)
                .equals(text(settings, R.id.btnNextOrCheckAgainOrDone)), WAIT);
        assertEquals(settings.getString(R.string.checking_door_direction_done), text(settings, R.id.txtResult));
        assertTrue(lock.isClockInStep());

        // Done returns to the menu.
        tap(settings, R.id.btnNextOrCheckAgainOrDone);
        AppDriver.runUntil(() -> current() instanceof AdvancedSettingsFragment, WAIT);
    }

    @Test
    public void eventLogsAreReadInBatchesWithUserNamesAndSavedToThePhone() throws Exception {
        // 24 entries without a name, then an unlock from the main screen logged under the admin's.
        for (int i = 0; i < 24; i++) {
            // Alternates the argument (true for even i, false for odd), giving 12 entries of each
            // kind.
            lock.turnByHand(i % 2 == 0);
        }
        mainController = AppDriver.launchConnected(lock, "Home");
        main = mainController.get();
        tapLock();
        // Waits for the 25th entry, the unlock from the main screen, before copying the log into
        // onLock.
        AppDriver.runUntil(() -> lock.getLog().size() == 25, WAIT);
        AppDriver.runFor(Duration.ofSeconds(3));
        List<SimulatedLock.LogEntry> onLock = lock.getLog();
        assertTrue(openSettings("123456"));

        open(R.id.layoutEventLogs, EventLogsFragment.class);
        // See More becoming visible marks the end of a batch read.
        AppDriver.runUntil(() -> settings.findViewById(R.id.btnSeeMore).getVisibility() == View.VISIBLE, WAIT);
        tap(settings, R.id.imgClose);
        AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
        // Closing after the first batch offers to save 20 logs; after See More it offers 25.
        assertEquals(settings.getString(R.string.current_logs_save_content, "20"), dialogMessage(settings));
        dialog(settings).dismiss();

        tap(settings, R.id.btnSeeMore);
        AppDriver.runUntil(() -> settings.findViewById(R.id.btnSeeMore).getVisibility() == View.VISIBLE, WAIT);
        tap(settings, R.id.imgClose);
        AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
        assertEquals(settings.getString(R.string.current_logs_save_content, "25"), dialogMessage(settings));

        // Both saves are kept: the first batch (entries 1..20), then all 25.
        List<String> saved = new ArrayList<>();
        // onWorker runs the DAO read off the main thread and returns its list.
        for (EventLog row : AppDriver.onWorker(() -> LockDatabase.getDatabase(settings).eventLogDao().getAll())) {
            assertEquals("Home", row.getLock_name());
            saved.add(row.getLog_date() + " " + row.getLog_time() + " " + row.getLog_content());
        }
        List<String> expected = new ArrayList<>();
        // The 45 expected rows are the 20 from the first save plus the 25 from the second. i from
        // 0 to 19 takes onLock[i], and i from 20 to 44 takes onLock[i - 20]: for example, i=20
        // gives entry 0 and i=44 gives entry 24.
        for (int i = 0; i < 45; i++) {
            SimulatedLock.LogEntry entry = onLock.get(i < 20 ? i : i - 20);
            // Type 0x05 maps to the manual-unlock text, 0x06 to manual lock, and any other type to
            // unlock success; a named entry is prefixed with its name in curly quotes.
            String text = settings.getString(entry.getType() == 0x05 ? R.string.log_manually_unlock
                    : entry.getType() == 0x06 ? R.string.log_manually_lock : R.string.log_unlock_success);
            expected.add(format(entry.getTime()) + " " + (entry.getName() == null ? text
                    : "“" + entry.getName() + "” " + text));
        }
        // Both lists are sorted so the comparison does not depend on the order of the DAO's rows;
        // entries 1 to 20 appear twice in each list.
        saved.sort(null);
        expected.sort(null);
        assertEquals(expected, saved);
        assertTrue(lock.isClockInStep());

        // Back on the menu, the banner's right button closes the screen again.
        dialog(settings).dismiss();
        // Back leaves the event logs for the menu, where imgClose finishes the activity.
        tap(settings, R.id.imgBack);
        tap(settings, R.id.imgClose);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void userCodeSleepWindowIsSetOnTheLockAndReadBack() throws Exception {
        connectAndOpenSettings();
        open(R.id.layoutUserCodeSleep, UserCodeSleepFragment.class);
        assertFalse(toggle(R.id.toggleButton).isChecked());

        toggle(R.id.toggleButton).setChecked(true);
        // The window runs from 22:30 to 06:15 and so crosses midnight.
        pickTime(R.id.layoutStartTime, 22, 30);
        pickTime(R.id.layoutEndTime, 6, 15);
        tap(settings, R.id.btnConfirm);
        AppDriver.runUntil(() -> current() instanceof AdvancedSettingsFragment && !loading(), WAIT);
        // After a leading 0x01 byte, each hour and minute is written as a byte whose hex digits
        // equal its decimal digits: 22 becomes 0x22, 30 becomes 0x30 and 6 becomes 0x06.
        assertArrayEquals(new byte[]{0x01, 0x22, 0x30, 0x06, 0x15}, lock.getUserCodeSleep());
        assertTrue(lock.isClockInStep());

        open(R.id.layoutUserCodeSleep, UserCodeSleepFragment.class);
        assertTrue(toggle(R.id.toggleButton).isChecked());
        // Read back from the lock, the times are shown zero-padded.
        assertEquals("22:30", text(settings, R.id.txtStartTime));
        assertEquals("06:15", text(settings, R.id.txtEndTime));
    }

    @Test
    public void adminPasswordIsResetAfterFormatAndMatchChecksAndOnlyTheNewOneOpensTheGate() throws Exception {
        connectAndOpenSettings();
        open(R.id.layoutResetAdminPassword, ResetAdminPasswordFragment.class);

        // Five characters keep Confirm disabled. Six-character abc123 passes the format check,
        // since its refusal below is the mismatch one, while abc#12 is refused for its format.
        typeNewPassword("abc12", "abc12");
        assertFalse(settings.findViewById(R.id.btnConfirm).isEnabled());
        String[][] refused = {{"abc#12", "abc#12"}, {"abc123", "abc124"}};
        int[] errors = {R.array.dialog_password_error, R.array.dialog_confirming_password_failed};
        // Each refused pair must show index 1 of its own error array and clear the new-password
        // field. The dialog is dismissed and the app runs for half a second before the next
        // attempt.
        for (int i = 0; i < refused.length; i++) {
            typeNewPassword(refused[i][0], refused[i][1]);
            tap(settings, R.id.btnConfirm);
            AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
            assertEquals(settings.getResources().getStringArray(errors[i])[1], dialogMessage(settings));
            assertEquals("", text(settings, R.id.editNewPassword));
            dialog(settings).dismiss();
            AppDriver.runFor(Duration.ofMillis(500));
        }
        // Neither refusal reached the lock.
        assertEquals("123456", lock.getAdminPassword());

        typeNewPassword("NewPass99", "NewPass99");
        tap(settings, R.id.btnConfirm);
        AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
        assertEquals("NewPass99", lock.getAdminPassword());
        assertTrue(lock.isClockInStep());
        // Confirming the success dialog returns to the menu.
        dialog(settings).getDialog().findViewById(R.id.btnConfirm).performClick();
        AppDriver.runUntil(() -> current() instanceof AdvancedSettingsFragment && !loading(), WAIT);

        leaveSettings();
        // The gate now refuses the old password and opens with the new one.
        assertFalse(openSettings("123456"));
        assertTrue(openSettings("NewPass99"));
    }

    @Test
    public void factoryResetNeedsTheAdminPasswordKeepsTheLockWhenRefusedAndOtherwiseRemovesIt() throws Exception {
        connectAndOpenSettings();
        open(R.id.layoutFactoryReset, FactoryResetFragment.class);
        tap(settings, R.id.btnReset);
        AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
        // Kept so that later waits can detect a different dialog replacing it; the password dialog
        // stays open across the attempts.
        DialogFragment passwordDialog = dialog(settings);

        // Format, then a wrong password (W16 answers 00), then a reset the lock refuses (N39 00).
        String[] attempts = {"12ab", "654321", "123456"};
        int[] errors = {R.array.dialog_password_error, R.array.dialog_admin_password_error, R.array.dialog_reset_fail};
        lock.setFactoryResetFailing(true);
        for (int i = 0; i < attempts.length; i++) {
            ((EditText) passwordDialog.getDialog().findViewById(R.id.editAdminPassword)).setText(attempts[i]);
            passwordDialog.getDialog().findViewById(R.id.btnConfirm).performClick();
            // Error dialogs use the same "dialog" tag, so the lookup moving away from
            // passwordDialog marks the error dialog's arrival.
            AppDriver.runUntil(() -> dialog(settings) != passwordDialog && !loading(), WAIT);
            assertEquals(settings.getResources().getStringArray(errors[i])[1], dialogMessage(settings));
            dialog(settings).dismiss();
            AppDriver.runFor(Duration.ofMillis(500));
        }
        // After all three failures the lock is still paired, two rows remain across the two
        // tables, and the screen stays open.
        assertTrue(lock.isPaired());
        assertEquals(2, storedLocks());
        assertFalse(settings.isFinishing());

        lock.setFactoryResetFailing(false);
        ((EditText) passwordDialog.getDialog().findViewById(R.id.editAdminPassword)).setText("123456");
        passwordDialog.getDialog().findViewById(R.id.btnConfirm).performClick();
        // A reset the lock accepts finishes the screen by itself, so leaveSettings below skips
        // imgClose.
        AppDriver.runUntil(settings::isFinishing, WAIT);
        assertFalse(lock.isPaired());
        assertEquals(0, storedLocks());
        // The stored last address is emptied rather than removed.
        assertEquals("", main.getSharedPreferences("LordeLia", Context.MODE_PRIVATE).getString("LastMacAddress", null));

        leaveSettings();
        // The main screen then shows the no-lock text, is disconnected and has an empty lock name.
        AppDriver.runUntil(() -> main.getString(R.string.do_not_have_any_lock)
                .equals(text(main, R.id.txtDoorStatus)), WAIT);
        assertFalse(main.mConnected);
        assertEquals("", text(main, R.id.txtLockName));
    }

    // region Driving the app

    private void connectAndOpenSettings() throws Exception {
        // The app knows the lock under the name Home.
        mainController = AppDriver.launchConnected(lock, "Home");
        main = mainController.get();
        assertTrue(openSettings("123456"));
    }

    /**
     * Bottom item "settings", the admin-password gate with {@code password}, its result back to
     * MainActivity, then the screen MainActivity starts. False when the gate stays closed.
     */
    private boolean openSettings(String password) {
        tap(main, R.id.itemSettings);
        // The settings item starts the gate for a result. Robolectric records that start in both
        // its for-result queue and its plain queue, so taking it from both leaves only what
        // MainActivity starts later.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(request.intent, shadowOf(main).getNextStartedActivity());
        ActivityController<AdminPasswordActivity> gate =
                Robolectric.buildActivity(AdminPasswordActivity.class, request.intent).setup();
        ((EditText) gate.get().findViewById(R.id.editAdminPassword)).setText(password);
        tap(gate.get(), R.id.btnConfirm);
        // A finished gate means the password was accepted; a dialog means it was refused.
        AppDriver.runUntil(() -> gate.get().isFinishing() || dialog(gate.get()) != null, WAIT);
        boolean opened = gate.get().isFinishing();
        if (opened) {
            // The gate's result is handed to MainActivity by hand, as no real activity stack
            // delivers it.
            shadowOf(main).receiveResult(request.intent, shadowOf(gate.get()).getResultCode(),
                    shadowOf(gate.get()).getResultIntent());
        }
        // The gate is torn down in both cases before the outcome is checked.
        gate.pause().stop().destroy();
        if (!opened) {
            // When the gate is refused, MainActivity starts nothing.
            assertNull(shadowOf(main).getNextStartedActivity());
            return false;
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvancedSettingsActivity.class.getName(), started.getComponent().getClassName());
        // Main is paused and stopped after the settings screen is set up, as if it went to the
        // background; the helper returns once the menu fragment is shown.
        settingsController = Robolectric.buildActivity(AdvancedSettingsActivity.class, started).setup();
        settings = settingsController.get();
        mainController.pause().stop();
        AppDriver.runUntil(() -> current() instanceof AdvancedSettingsFragment, WAIT);
        return true;
    }

    /** Closes the settings screen from its menu: MainActivity comes back, then the finished screen goes. */
    private void leaveSettings() {
        // Skipped when the screen has already finished itself, as after a factory reset.
        if (!settings.isFinishing()) {
            tap(settings, R.id.imgClose);
        }
        assertTrue(settings.isFinishing());
        // The order follows a return to an activity on the platform: settings pauses, main
        // restarts and resumes, and then settings stops and is destroyed.
        settingsController.pause();
        mainController.restart().resume();
        settingsController.stop().destroy();
        AppDriver.runFor(Duration.ofSeconds(1));
    }

    /** Taps the lock on the main screen once its animation has settled. */
    private void tapLock() {
        LottieAnimationView view = main.findViewById(R.id.lottieAVLock);
        // Waits until the lock animation has stopped before tapping it.
        AppDriver.runUntil(() -> !view.isAnimating(), WAIT);
        tap(main, R.id.lottieAVLock);
    }

    private void open(int row, Class<? extends Fragment> screen) {
        tap(settings, row);
        // Waiting for the overlay to hide as well means the page's read from the lock has
        // finished.
        AppDriver.runUntil(() -> screen.isInstance(current()) && !loading(), WAIT);
    }

    private void pickTime(int layout, int hour, int minute) {
        tap(settings, layout);
        AppDriver.runUntil(() -> dialog(settings) != null, WAIT);
        // The picker lives in the dialog's window, not in the activity's views.
        View picker = dialog(settings).getDialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.pickerHour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.pickerMinute)).setValue(minute);
        picker.findViewById(R.id.btnConfirm).performClick();
        // Gives the dialog half a second to close and the page time to take the value.
        AppDriver.runFor(Duration.ofMillis(500));
    }

    private void typeNewPassword(String password, String again) {
        ((EditText) settings.findViewById(R.id.editNewPassword)).setText(password);
        ((EditText) settings.findViewById(R.id.editNewPasswordAgain)).setText(again);
    }

    private Fragment current() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private boolean loading() {
        return settings.findViewById(R.id.loadings_advanced_settings).getVisibility() == View.VISIBLE;
    }

    private ToggleButton toggle(int id) {
        return settings.findViewById(id);
    }

    /**
     * Sums the rows of the master-lock table and the geofence table.
     */
    private int storedLocks() throws Exception {
        LockDatabase db = LockDatabase.getDatabase(main);
        return AppDriver.onWorker(() -> db.masterLockDao().getAll().size() + db.geoFenceDao().getAll().size());
    }

    private static void tap(FragmentActivity activity, int id) {
        AppDriver.tap(activity, activity.findViewById(id));
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // Every dialog here is looked up under the tag "dialog"; the result is null when none is
        // shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String dialogMessage(FragmentActivity activity) {
        DialogFragment dialog = dialog(activity);
        assertNotNull(dialog);
        return ((TextView) dialog.getDialog().findViewById(R.id.txtMessage)).getText().toString();
    }

    /** The lock's clock as the app writes it: yyyy/MM/dd HH:mm. */
    private static String format(long millis) {
        // Locale.US keeps the output independent of the default locale.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(millis));
    }

    // endregion
}
