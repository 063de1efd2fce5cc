package tw.com.lordelia.smartdoorlock.data;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import tw.com.lordelia.smartdoorlock.data.dao.EventLogDao;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;

/** Saved event logs, as EventLogsFragment stores them and the history screens read them. */
@RunWith(RobolectricTestRunner.class)
public class EventLogDatabaseTest {

    @After
    public void closeDatabase() {
        LockDatabase.destoryInstance();
    }

    @Test
    public void savedLogsAreListedOncePerSaveNewestFirstAndDeletedBySave() throws Exception {
        EventLogDao dao = LockDatabase.getDatabase(RuntimeEnvironment.getApplication()).eventLogDao();
        onWorker(() -> {
            dao.insertAll(batch("20261201080000", "Front", 2));
            dao.insertAll(batch("20261202090000", "Back", 3));
            return null;
        });

        List<EventLogForList> list = onWorker(dao::getAllForList);
        assertEquals(2, list.size());
        assertEquals("20261202090000", list.get(0).getLogNumber());
        assertEquals("Back", list.get(0).getLockName());

        List<EventLog> back = onWorker(() -> dao.getByLogNumber("20261202090000"));
        assertEquals(3, back.size());
        assertEquals("log 2", back.get(2).getLog_content());

        assertEquals(3, (int) onWorker(() -> dao.deleteLogs(back)));
        assertEquals(2, onWorker(dao::getAll).size());
    }

    private static List<EventLog> batch(String number, String lockName, int count) {
        List<EventLog> logs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            EventLog log = new EventLog();
            log.setLog_number(number);
            log.setLock_name(lockName);
            log.setLog_date("2026/12/0" + (i + 1));
            log.setLog_time("08:0" + i);
            log.setLog_content("log " + i);
            logs.add(log);
        }
        return logs;
    }

    /** Room refuses queries on the main thread, so the app runs them in the background. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
