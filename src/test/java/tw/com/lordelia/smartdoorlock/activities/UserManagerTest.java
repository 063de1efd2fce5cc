package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.RandomData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockValidTimeFragment;
import tw.com.lordelia.smartdoorlock.fragments.EditAdminFragment;
import tw.com.lordelia.smartdoorlock.fragments.EditUserFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserCodeFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserListFragment;
import tw.com.lordelia.smartdoorlock.fragments.UsernameFragment;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

/** The user manager behind the admin password: list, add and share, edit and delete users, edit the admin. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final TimeZone zone = TimeZone.getDefault();
    private SimulatedLock lock;
    private MainActivity main;
    private UserManagerActivity manager;
    private ActivityController<UserManagerActivity> managerController;

    @After
    public void tearDown() {
        LockDatabase.destoryInstance();
        TimeZone.setDefault(zone);
    }

    @Test
    public void gateRefusesAWrongPasswordThenListsTheLocksUsersSlotBySlot() throws Exception {
        startConnected();
        lock.addUser("Grandmother Wu", (byte) 0xFF, null, "ID-GRANDMOTHER".getBytes());
        lock.addUser("Ken", (byte) 0xFF, null, "ID-KEN-0000001".getBytes());
        main.findViewById(R.id.itemManage).performClick();
        ShadowActivity.IntentForResult gateIntent = shadowOf(main).getNextStartedActivityForResult();
        // Without one of its line colours the gate closes quietly.
        Intent noColour = new Intent(gateIntent.intent);
        noColour.removeExtra("EXTRA_NAME_COLOR_LINE_RIGHT");
        assertTrue(Robolectric.buildActivity(AdminPasswordActivity.class, noColour).setup().get().isFinishing());
        AdminPasswordActivity gate = Robolectric.buildActivity(AdminPasswordActivity.class, gateIntent.intent).setup().get();

        EditText password = gate.findViewById(R.id.editAdminPassword);
        password.setText("654321");
        gate.findViewById(R.id.btnConfirm).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        assertEquals("", password.getText().toString());
        assertEquals(gate.getResources().getStringArray(R.array.dialog_admin_password_error)[1],
                ((TextView) openDialog().findViewById(R.id.txtMessage)).getText().toString());
        assertFalse(gate.isFinishing());

        enterManager(gate, gateIntent);
        assertEquals(Arrays.asList("Owner", "Grandmother Wu", "Ken"), shownNames());
    }

    @Test
    public void addsAUserWithACodeAndATemporaryValidTimeThenSharesTheInvitation() throws Exception {
        startConnected();
        openManager();
        tap(R.id.btnAddUser);
        until(() -> shown() instanceof UsernameFragment);
        type(R.id.editUsername, "Nanny");
        // Sent to the background and back, the typed name still lets Next go on.
        managerController.pause().stop().restart().start().resume();
        assertTrue(manager.findViewById(R.id.btnNext).isEnabled());
        tap(R.id.btnNext);
        until(() -> shown() instanceof UserCodeFragment);
        tapAll(R.id.btnL, R.id.btnR, R.id.btnL, R.id.btnR);
        tap(R.id.btnNextOrConfirm);
        until(() -> shown() instanceof AutoUnlockValidTimeFragment);

        tap(R.id.layoutValidTimeTemporary);
        tap(R.id.layoutDays);
        Dialog days = openDialog();
        int[] week = {R.id.layoutSunday, R.id.layoutMonday, R.id.layoutTuesday, R.id.layoutWednesday,
                R.id.layoutThursday, R.id.layoutFriday, R.id.layoutSaturday};
        for (int i = 0; i < week.length; i++) {
            View day = days.findViewById(week[i]);
            if ((boolean) day.getTag() != (i == 1 || i == 3)) {
                day.performClick();
            }
        }
        tap(days.findViewById(R.id.btnConfirm));
        pickTime(R.id.layoutEndTime, 23, 30);
        pickTime(R.id.layoutStartTime, 8, 15);
        managerController.pause().stop().restart().start().resume();   // left and back: the choice stays
        AppDriver.runFor(Duration.ofMillis(300));
        tap(R.id.btnDone);
        until(() -> shown() instanceof UserListFragment && isShowing(R.array.dialog_share_data));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnRight));

        SimulatedLock.User nanny = lock.getUser(2);
        assertEquals("Nanny", nanny.getName());
        assertEquals((byte) 0xE5, nanny.getUserCode());
        assertArrayEquals(new byte[]{0x08, 0x15, 0x23, 0x30, 0, 1, 0, 1, 0, 0, 0, 0x04},
                Arrays.copyOfRange(nanny.getValidTime(), 4, 16));
        Intent share = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Lock: Home\nPasscode: " + nanny.getPasscode() + "\nUser code: LRLR",
                share.getStringExtra(Intent.EXTRA_TEXT));
        until(() -> !loading() && shownNames().equals(Arrays.asList("Owner", "Nanny")));
    }

    @Test
    public void refusesAnIllegalOrTakenNameATakenCodeAndAnEleventhUser() throws Exception {
        startConnected();
        lock.addUser("Nanny", (byte) 0xE5, "ABC234", null);
        for (int i = 3; i <= 9; i++) {
            lock.addUser("Guest " + i, (byte) 0xFF, null, null);
        }
        openManager();
        tap(R.id.btnAddUser);
        until(() -> shown() instanceof UsernameFragment);
        type(R.id.editUsername, "Nanny!");
        tap(R.id.btnNext);
        assertTrue(isShowing(R.array.dialog_lock_or_username_error));
        type(R.id.editUsername, "Nanny");
        tap(R.id.btnNext);
        until(() -> isShowing(R.array.dialog_username_error));
        assertTrue(shown() instanceof UsernameFragment);

        type(R.id.editUsername, "Grandpa");
        tap(R.id.btnNext);
        until(() -> shown() instanceof UserCodeFragment);
        tapAll(R.id.btnL, R.id.btnR, R.id.btnL, R.id.btnR);
        tap(R.id.btnNextOrConfirm);
        until(() -> isShowing(R.array.dialog_usercode_error) && !loading());
        assertEquals("", text(R.id.txtUserCode1));
        assertTrue(shown() instanceof UserCodeFragment);

        lock.addUser("Guest 10", (byte) 0xFF, null, null);
        assertNotNull(((ImageView) manager.findViewById(R.id.imgBack)).getDrawable());
        tap(R.id.imgBack);
        tap(R.id.imgBack);
        until(() -> shown() instanceof UserListFragment && !loading());
        tap(R.id.btnAddUser);
        assertTrue(isShowing(R.array.dialog_new_user_error));
        assertTrue(shown() instanceof UserListFragment);
        assertEquals(10, lock.getUsers().size());
    }

    @Test
    public void editsAUsersNameCodeAndValidTimeThenSharesAndDeletesIt() throws Exception {
        openNannysDetails((byte) 0xE3);
        assertEquals("Nanny", text(R.id.txtUsername));
        assertEquals("Forever", text(R.id.txtValidTime));
        assertEquals("LLRR", text(R.id.txtUserCode));
        assertEquals("ABC234", text(R.id.txtPasscode));

        rename("Nanny Lin");
        until(() -> "Nanny Lin".equals(lock.getUser(2).getName()) && !loading());
        assertEquals("Nanny Lin", text(R.id.txtUsername));

        tap(R.id.layoutUserCode);
        until(() -> shown() instanceof UserCodeFragment);
        tap(R.id.btnClearUserCode);
        tapAll(R.id.btnR, R.id.btnR, R.id.btnL, R.id.btnL);
        tap(R.id.btnNextOrConfirm);
        until(() -> shown() instanceof EditUserFragment && "RRLL".equals(text(R.id.txtUserCode)) && !loading());
        assertEquals((byte) 0xEC, lock.getUser(2).getUserCode());

        tap(R.id.layoutValidTime);
        until(() -> shown() instanceof AutoUnlockValidTimeFragment && !loading());
        tap(R.id.layoutValidTimeForOnce);
        tap(R.id.btnDone);
        until(() -> shown() instanceof EditUserFragment && "Once".equals(text(R.id.txtValidTime)) && !loading());
        assertEquals(0x02, lock.getUser(2).getValidKind());

        tap(R.id.imgShare);
        assertEquals("Lock: Home\nPasscode: ABC234\nUser code: RRLL",
                shadowOf(manager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.btnDeleteUser);
        tap(openDialog().findViewById(R.id.btnConfirm));
        until(() -> isShowing(R.string.dialog_message_deleted_successfully));
        assertNull(lock.getUser(2));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        until(() -> shown() instanceof UserListFragment && !loading());
        assertEquals(Arrays.asList("Owner"), shownNames());
    }

    @Test
    public void recurringValidTimeRunsFromNowToTheNextHourAndIsReadBackFromTheLock() throws Exception {
        // 07:30 here: the default end, 08:00, has a one-digit hour.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        int offset = Math.floorMod(7 * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 24 * 60);
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 * 60 ? offset - 24 * 60 : offset) * 60 * 1000, "Test"));
        Calendar today = new GregorianCalendar();
        int year = today.get(Calendar.YEAR);
        byte[] date = {bcd(year / 100), bcd(year % 100), bcd(today.get(Calendar.MONTH) + 1), bcd(today.get(Calendar.DAY_OF_MONTH))};
        byte[] expected = new byte[13];
        System.arraycopy(date, 0, expected, 0, 4);
        expected[4] = 0x07;
        System.arraycopy(date, 0, expected, 6, 4);
        expected[10] = 0x08;
        expected[12] = 0x03;

        openNannysDetails((byte) 0xFF);
        tap(R.id.layoutValidTime);
        until(() -> shown() instanceof AutoUnlockValidTimeFragment && !loading());
        tap(R.id.layoutValidTimeRecurring);
        tap(R.id.btnDone);
        until(() -> shown() instanceof EditUserFragment && "Recurring".equals(text(R.id.txtValidTime)) && !loading());
        assertArrayEquals(expected, Arrays.copyOfRange(lock.getUser(2).getValidTime(), 3, 16));

        tap(R.id.imgBack);
        until(() -> shown() instanceof UserListFragment && !loading());
        tap(rowOf(1));
        until(() -> shown() instanceof EditUserFragment && "Recurring".equals(text(R.id.txtValidTime)) && !loading());
        tap(R.id.layoutValidTime);
        until(() -> shown() instanceof AutoUnlockValidTimeFragment && !loading());
        View start = manager.findViewById(R.id.layoutStart);
        View end = manager.findViewById(R.id.layoutEnd);
        String day = String.format("%d/%02d/%02d", year, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(day + " 07:00", ((TextView) start.findViewById(R.id.txtDate)).getText() + " "
                + ((TextView) start.findViewById(R.id.txtTime)).getText());
        assertEquals(day + " 08:00", ((TextView) end.findViewById(R.id.txtDate)).getText() + " "
                + ((TextView) end.findViewById(R.id.txtTime)).getText());
        tap(R.id.btnDone);
        until(() -> shown() instanceof EditUserFragment && !loading());
        assertArrayEquals(expected, Arrays.copyOfRange(lock.getUser(2).getValidTime(), 3, 16));
    }

    @Test
    public void aRefusedDeleteAndAClockTheLockCannotSetEndInTheirFailureDialogs() throws Exception {
        openNannysDetails((byte) 0xE3);
        lock.setDeleteFailing(true);
        tap(R.id.btnDeleteUser);
        tap(openDialog().findViewById(R.id.btnConfirm));
        until(() -> isShowing(R.string.dialog_message_failed_to_delete) && !loading());
        assertEquals("Nanny", lock.getUser(2).getName());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));

        lock.setClockCorrectionFailing(true);
        lock.putClockOutOfStep();
        rename("Nanny Lin");
        until(() -> isShowing(R.array.dialog_save_error) && !loading());
        assertFalse(lock.isClockInStep());
    }

    @Test
    public void renamesTheAdminAndSetsItsUserCode() throws Exception {
        startConnected();
        openManager();
        tap(rowOf(0));
        until(() -> shown() instanceof EditAdminFragment && !loading() && "No user code".equals(text(R.id.txtAdminUserCode)));
        rename("Landlord Chen");
        until(() -> "Landlord Chen".equals(text(R.id.txtUsername)) && !loading());
        assertEquals("Landlord Chen", lock.getUser(1).getName());

        tap(R.id.layoutAdminUserCode);
        until(() -> shown() instanceof UserCodeFragment);
        tapAll(R.id.btnR, R.id.btnR, R.id.btnR, R.id.btnR);
        tap(R.id.btnNextOrConfirm);
        until(() -> shown() instanceof EditAdminFragment && "RRRR".equals(text(R.id.txtAdminUserCode)) && !loading());
        assertEquals((byte) 0xEF, lock.getUser(1).getUserCode());
    }

    @Test
    public void userNamesAndInvitationPasscodesKeepToTheirAlphabets() {
        assertFalse(Tools.isNameIllegal("O'Neil_2 Lin"));
        assertFalse(Tools.isNameIllegal("abcdefghijklmnopqrst"));
        assertTrue(Tools.isNameIllegal(""));
        assertTrue(Tools.isNameIllegal("abcdefghijklmnopqrstu"));
        assertTrue(Tools.isNameIllegal("Nanny-Lin"));
        assertTrue(Tools.isNameIllegal("王小明"));

        Set<Character> seen = new HashSet<>();
        for (int i = 0; i < 500; i++) {
            String passcode = new String(RandomData.randomWithOut01io(6), StandardCharsets.US_ASCII);
            assertTrue(passcode, passcode.matches("[2-9A-HJ-NP-Z]{6}"));
            for (char c : passcode.toCharArray()) {
                seen.add(c);
            }
        }
        assertEquals(32, seen.size());
    }

    // region Driving the app

    private void startConnected() throws Exception {
        lock = EmulatedPhone.setUp(SimulatedLock.paired(SimulatedLock.DEFAULT_ADDRESS, "FrontDoor", "Owner", "123456", AppDriver.ADMIN_ID));
        main = AppDriver.launchConnected(lock, "Home").get();
    }

    /** Taps "manage" on the main screen and passes the admin-password gate. */
    private void openManager() {
        main.findViewById(R.id.itemManage).performClick();
        ShadowActivity.IntentForResult gateIntent = shadowOf(main).getNextStartedActivityForResult();
        AdminPasswordActivity gate = Robolectric.buildActivity(AdminPasswordActivity.class, gateIntent.intent).setup().get();
        enterManager(gate, gateIntent);
    }

    /** Types the right password; the result goes back to MainActivity, which starts the manager. */
    private void enterManager(AdminPasswordActivity gate, ShadowActivity.IntentForResult gateIntent) {
        ((EditText) gate.findViewById(R.id.editAdminPassword)).setText("123456");
        gate.findViewById(R.id.btnConfirm).performClick();
        AppDriver.runUntil(gate::isFinishing, Duration.ofSeconds(3));
        shadowOf(main).receiveResult(gateIntent.intent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserManagerActivity.class.getName(), next.getComponent().getClassName());
        managerController = Robolectric.buildActivity(UserManagerActivity.class, next).setup();
        manager = managerController.get();
        until(() -> list().getAdapter() != null && !loading());
    }

    /** Nanny (slot 2, invited with passcode ABC234, the given code) on the edit screen. */
    private void openNannysDetails(byte code) throws Exception {
        startConnected();
        lock.addUser("Nanny", code, "ABC234", null);
        openManager();
        tap(rowOf(1));
        until(() -> shown() instanceof EditUserFragment && !loading() && "ABC234".equals(text(R.id.txtPasscode)));
    }

    private void rename(String name) {
        tap(R.id.layoutUsername);
        Dialog dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.editUsername)).setText(name);
        tap(dialog.findViewById(R.id.btnConfirm));
    }

    private void tap(View view) {
        AppDriver.tap(manager, view);
    }

    private void tap(int id) {
        tap(manager.findViewById(id));
    }

    private void tapAll(int... ids) {
        for (int id : ids) {
            tap(id);
        }
    }

    private void type(int id, String text) {
        ((EditText) manager.findViewById(id)).setText(text);
    }

    private void pickTime(int layout, int hour, int minute) {
        tap(layout);
        Dialog dialog = openDialog();
        ((NumberPicker) dialog.findViewById(R.id.pickerHour)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.pickerMinute)).setValue(minute);
        tap(dialog.findViewById(R.id.btnConfirm));
    }

    private static void until(BooleanSupplier done) {
        AppDriver.runUntil(done, Duration.ofSeconds(10));
    }

    private Fragment shown() {
        return manager.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private boolean loading() {
        return manager.findViewById(R.id.loadings_user_management).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) manager.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return manager.findViewById(R.id.recUsers);
    }

    private View rowOf(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 1000, 4000);
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rootView);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            names.add(((TextView) rowOf(i).findViewById(R.id.txtUsername)).getText().toString());
        }
        return names;
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Whether the latest dialog shows the message of {@code res} (a string, or a title/message array). */
    private boolean isShowing(int res) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        String message = manager.getResources().getResourceTypeName(res).equals("array")
                ? manager.getResources().getStringArray(res)[1] : manager.getString(res);
        return message.equals(((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
    }

    private static byte bcd(int value) {
        return (byte) (value / 10 << 4 | value % 10);
    }

    // endregion
}
