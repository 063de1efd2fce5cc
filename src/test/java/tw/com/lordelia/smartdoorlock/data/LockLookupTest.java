package tw.com.lordelia.smartdoorlock.data;

import static org.junit.Assert.assertEquals;
import static tw.com.lordelia.smartdoorlock.support.AppDriver.onWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;

/** Stored locks looked up by the 14-byte user ID each lock gave the phone, as a factory reset does. */
@RunWith(RobolectricTestRunner.class)
public class LockLookupTest {

    @After
    public void closeDatabase() {
        LockDatabase.destoryInstance();
    }

    @Test
    public void aUserIdFindsTheLockThatGaveItAndNoOther() throws Exception {
        LockDatabase db = LockDatabase.getDatabase(RuntimeEnvironment.getApplication());
        byte[] front = {0x41, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08, 0x09, 0x0A, 0x0B, 0x0C};
        byte[] back = {0x41, 0x00, 0x12, 0x23, 0x34, 0x45, 0x56, 0x67, 0x78, 0x08, 0x09, 0x0A, 0x0B, 0x0C};
        onWorker(() -> {
            store(db, "AA:BB:CC:DD:EE:01", front);
            store(db, "AA:BB:CC:DD:EE:02", back);
            return null;
        });

        assertEquals("AA:BB:CC:DD:EE:02", new String(onWorker(() -> db.masterLockDao().getByUserID(back)).getLock_id()));
        assertEquals("AA:BB:CC:DD:EE:02", new String(onWorker(() -> db.userLockDao().getByUserID(back)).getLock_id()));
    }

    /** Stores the lock at {@code address} with {@code userId} in both lock tables. */
    private static void store(LockDatabase db, String address, byte[] userId) {
        MasterLock master = new MasterLock();
        master.setLock_id(address.getBytes());
        master.setUser_id(userId);
        db.masterLockDao().insert(master);
        UserLock user = new UserLock();
        user.setLock_id(address.getBytes());
        user.setUser_id(userId);
        db.userLockDao().insert(user);
    }
}
