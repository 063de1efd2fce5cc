/*
 * Drives the saved event-log history screen end to end on a simulated phone: it writes two saves
 * into the event-log table, opens the history activity from the main screen's drawer, and checks
 * the list, the detail view, mailing and deletion. Both the reading of the saves and the reading
 * of one save's entries are held back on purpose with a latch on AsyncTask's executor, so each
 * step can be checked before and after its data arrive. The database singleton is torn down after
 * each test so the next one starts with no saves.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.dao.EventLogDao;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;

/** Job 30: the event logs saved on the phone, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryEventLogTest {

    /**
     * Log numbers of the two saves; SECOND sorts after FIRST, and the list is expected to show
     * SECOND on top.
     */
    private static final String FIRST = "20261201083000";
    private static final String SECOND = "20261202091500";

    @After
    public void closeDatabase() {
        // Drops the shared database instance so saves written here do not leak into another test.
        LockDatabase.destoryInstance();
    }

    @Test
    public void drawerOpensSavedLogsToListViewMailAndDelete() throws Exception {
        SimulatedLock lock = EmulatedPhone.setUp(SimulatedLock.paired(SimulatedLock.DEFAULT_ADDRESS,
                "FrontDoor", "Owner", "123456", AppDriver.ADMIN_ID));
        // The DAO is taken before launch so the rows exist before the history screen first reads
        // them.
        EventLogDao dao = LockDatabase.getDatabase(RuntimeEnvironment.getApplication()).eventLogDao();
        // The writes go through AppDriver.onWorker, and the lambda's return value is what onWorker
        // hands back, hence the null.
        AppDriver.onWorker(() -> {
            // Two saves, as EventLogsFragment.insertLogsToDB writes them: the lock's map, newest date first.
            dao.insertAll(save(FIRST, "2026/12/01", "08:05", "Locked", "2026/12/01", "08:00", "Unlocked",
                    "2026/11/30", "22:10", "Locked"));
            // A save with a single entry, so the list has two rows with different entry counts.
            dao.insertAll(save(SECOND, "2026/12/02", "09:00", "Unlocked"));
            return null;
        });
        MainActivity main = AppDriver.launchConnected(lock, "Home").get();

        main.findViewById(R.id.imgDrawerTrigger).performClick();
        main.findViewById(R.id.vHistoryList).performClick();
        // The drawer item only asks for the activity, so the test takes the started intent and
        // builds the activity from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryEventLogActivity.class.getName(), started.getComponent().getClassName());
        // The phone's background executor is busy, so the list is drawn before its rows are read.
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute uses the default serial executor, so this blocked runnable holds back
        // any AsyncTask work queued after it until the latch is released.
        AsyncTask.execute(() -> awaitQuietly(busy));
        ActivityController<HistoryEventLogActivity> controller =
                Robolectric.buildActivity(HistoryEventLogActivity.class, started).setup();
        HistoryEventLogActivity history = controller.get();
        AppDriver.runFor(Duration.ofMillis(300));
        // Cycles the activity through the background and back while its read is still waiting,
        // then the latch is released so the rows arrive after the restart.
        controller.pause().stop().restart().start().resume();   // left and back while it still reads
        busy.countDown();
        AppDriver.awaitAsyncTasks();

        // List: one row per save, newest first, told apart by the log number.
        RecyclerView list = history.findViewById(R.id.recHistoryLogs);
        // Waits up to two seconds for the adapter to lay out both rows before reading their text.
        AppDriver.runUntil(() -> list.getChildCount() == 2, Duration.ofSeconds(2));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(SECOND, text(list.getChildAt(0), R.id.txtLogNumber));
        assertEquals(FIRST, text(list.getChildAt(1), R.id.txtLogNumber));
        // Every row written by save() carries the lock name "Home", so that name is expected on
        // the FIRST row.
        assertEquals("Home", text(list.getChildAt(1), R.id.txtLockName));

        // Open: the entries of that save, one row per date with its entries under it. Mail tapped
        // before they are read sends the heading alone.
        CountDownLatch reading = new CountDownLatch(1);
        // Blocks the executor again so the entries of the opened save are not yet read when the
        // close button is tapped.
        AsyncTask.execute(() -> awaitQuietly(reading));
        // Row 1 is the FIRST save, the one with three entries over two dates.
        list.getChildAt(1).performClick();
        AppDriver.runFor(Duration.ofMillis(500));
        history.findViewById(R.id.imgClose).performClick();
        Intent early = shadowOf(history).getNextStartedActivity();
        // With no entries read yet, the mail body is only the email_content heading for "Home" and
        // FIRST.
        assertEquals(history.getString(R.string.email_content, "Home", FIRST),
                ((Intent) early.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        reading.countDown();
        AppDriver.awaitAsyncTasks();
        AppDriver.runFor(Duration.ofMillis(500));
        RecyclerView logs = history.findViewById(R.id.recLogs);
        assertEquals("Home", text(history.findViewById(R.id.fragmentContainer), R.id.txtLockName));
        // FIRST's three entries fall on two distinct dates, so two date rows; the first holds two
        // entries, in the order the rows were saved.
        assertEquals(2, logs.getChildCount());
        assertEquals("2026/12/01", text(logs.getChildAt(0), R.id.txtDate));
        LinearLayout firstDay = logs.getChildAt(0).findViewById(R.id.linearLogs);
        assertEquals(2, firstDay.getChildCount());
        assertEquals("08:00", text(firstDay.getChildAt(1), R.id.txtTime));
        assertEquals("Unlocked", text(firstDay.getChildAt(1), R.id.txtLog));
        assertEquals("2026/11/30", text(logs.getChildAt(1), R.id.txtDate));

        // Mail: the close button now mails the save.
        history.findViewById(R.id.imgClose).performClick();
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(history.getString(R.string.email_subject, "Home", FIRST),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is the heading followed by one "date time content" line per entry, each
        // ending in a newline, in save order.
        assertEquals(history.getString(R.string.email_content, "Home", FIRST)
                        + "2026/12/01 08:05 Locked\n2026/12/01 08:00 Unlocked\n2026/11/30 22:10 Locked\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Back to the list: the same two rows.
        assertNotNull(((ImageView) history.findViewById(R.id.imgBack)).getDrawable());
        // Back from the detail to the list; the list is then found through list(), which looks the
        // view up again instead of reusing the earlier reference.
        history.findViewById(R.id.imgBack).performClick();
        AppDriver.runUntil(() -> list(history).getChildCount() == 2, Duration.ofSeconds(2));

        // Delete: a long press asks, the confirmation removes that save from the list and the phone.
        list(history).getChildAt(1).performLongClick();
        AppDriver.runFor(Duration.ofMillis(300));
        // The confirmation is shown as a DialogFragment under the tag "dialog"; its text names the
        // log number being deleted.
        DialogFragment dialog = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(history.getString(R.string.dialog_history_log_delete_confirm, FIRST),
                ((TextView) dialog.getDialog().findViewById(R.id.txtMessage)).getText().toString());
        dialog.getDialog().findViewById(R.id.btnRight).performClick();
        // The dialog's removal from the fragment manager marks the end of the delete.
        AppDriver.runUntil(() -> history.getSupportFragmentManager().findFragmentByTag("dialog") == null,
                Duration.ofSeconds(2));
        assertEquals(1, list(history).getChildCount());
        assertEquals(SECOND, text(list(history).getChildAt(0), R.id.txtLogNumber));
        // Only FIRST's rows leave the database; SECOND's single row stays.
        assertEquals(0, AppDriver.onWorker(() -> dao.getByLogNumber(FIRST)).size());
        assertEquals(1, AppDriver.onWorker(() -> dao.getByLogNumber(SECOND)).size());

        // The close button is a close button again.
        history.findViewById(R.id.imgClose).performClick();
        // Back on the list, the close button finishes the activity instead of mailing.
        assertTrue(history.isFinishing());
    }

    /**
     * Blocks until the latch is released; on interrupt it returns at once and sets the thread's
     * interrupt flag again so the interrupt is not lost.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static RecyclerView list(HistoryEventLogActivity history) {
        return history.findViewById(R.id.recHistoryLogs);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rows of one save: date, time and content for each entry, in the lock's order. */
    private static List<EventLog> save(String logNumber, String... entries) {
        List<EventLog> rows = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 3) {
            EventLog row = new EventLog();
            row.setLog_number(logNumber);
            row.setLock_name("Home");
            row.setLog_date(entries[i]);
            row.setLog_time(entries[i + 1]);
            row.setLog_content(entries[i + 2]);
            rows.add(row);
        }
        return rows;
    }
}
