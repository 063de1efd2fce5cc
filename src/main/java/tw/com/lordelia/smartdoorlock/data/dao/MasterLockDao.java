/*
 * Declares the Room queries and writes for MasterLock rows in the MasterSmartLock table. Lock
 * names and IDs are byte arrays, so lookups compare bytes rather than text.
 */
package tw.com.lordelia.smartdoorlock.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;

@Dao
public interface MasterLockDao {

    @Query("select * from MasterSmartLock")
    List<MasterLock> getAll();

    /**
     * REPLACE makes an insert that conflicts with a stored lock overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MasterLock p);

    @Query("select `lock's name` from MasterSmartLock")
    List<byte[]> getAll_LockName();

    @Query("select * from MasterSmartLock where `lock's name` like :lock_name")
    MasterLock getByLockName(byte[] lock_name);

    @Query("select `lock's real name` from MasterSmartLock where `lock's ID` = :lock_id ")
    String getLockRealName(byte[] lock_id);

    /**
     * Single-row lookups return one matching lock, or null when none matches.
     */
    @Query("select * from MasterSmartLock where `user's ID` = :user_id")
    MasterLock getByUserID(byte[] user_id);

    @Query("select * from MasterSmartLock where `lock's ID` = :lock_id")
    MasterLock getByLockId(byte[] lock_id);

    @Delete
    void delete(MasterLock p);

    /**
     * Returns how many rows were removed, so a lock that is not stored adds 0 to the count.
     */
    @Delete
    int deleteLocks(MasterLock ...lock);

    @Query("select `lock's ID` from MasterSmartLock")
    List<byte[]> getAll_LockId();

    @Update
    void update(MasterLock ...lock);
}
