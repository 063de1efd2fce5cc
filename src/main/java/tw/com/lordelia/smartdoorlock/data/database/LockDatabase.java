/*
 * Declares the Room database over four entity tables and keeps one shared instance of it.
 * getDatabase builds that instance on first use under the class lock, the abstract accessors hand
 * out the data-access objects, and destoryInstance closes it and clears the reference so the next
 * getDatabase call builds a new one.
 */
package tw.com.lordelia.smartdoorlock.data.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import tw.com.lordelia.smartdoorlock.data.dao.EventLogDao;
import tw.com.lordelia.smartdoorlock.data.dao.GeoFenceDao;
import tw.com.lordelia.smartdoorlock.data.dao.MasterLockDao;
import tw.com.lordelia.smartdoorlock.data.dao.UserLockDao;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;

@Database(entities = {MasterLock.class, UserLock.class, GeoFence.class, EventLog.class}, version = 1, exportSchema = false)
public abstract class LockDatabase extends RoomDatabase {
    public abstract MasterLockDao masterLockDao();
    public abstract UserLockDao userLockDao();
    public abstract GeoFenceDao geoFenceDao();
    public abstract EventLogDao eventLogDao();

    private static final String DBNAME = "LordeLiaSmartLock";

    // Shared by all callers; null until the first getDatabase call and null again after
    // destoryInstance.
    private static LockDatabase INSTANCE;

    public static synchronized LockDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context, LockDatabase.class, DBNAME).build();
        }
        return INSTANCE;
    }

    // Closes the open database before clearing the reference, so a later getDatabase opens a new
    // connection instead of handing back a closed one.
    public static void destoryInstance() {
        if (INSTANCE != null) {
            INSTANCE.close();
        }
        INSTANCE = null;
    }
}
