/*
 * Declares Room access to the UserSmartLock table with the same operations as the master-lock
 * access object: replace on insert, delete and update matched by primary key, whole-table reads,
 * and single-row lookups by ID or name.
 */
package tw.com.lordelia.smartdoorlock.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import tw.com.lordelia.smartdoorlock.data.entities.UserLock;

@Dao
public interface UserLockDao {
    /**
     * REPLACE deletes a clashing row and inserts the new one rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserLock new_lock);

    @Delete
    void delete(UserLock user);

    @Delete
    int deleteLocks(UserLock... locks);

    @Update
    void update(UserLock... update_users);

    @Query("select * from UserSmartLock")
    List<UserLock> getAll();

    /**
     * The bytes must equal the stored ID exactly. A null or unmatched ID returns null, and only
     * the first match is returned.
     */
    @Query("select * from UserSmartLock where `user's ID` = :user_id")
    UserLock getByUserID(byte[] user_id);

    @Query("select * from UserSmartLock where `lock's ID` = :lock_id")
    UserLock getByLockId(byte[] lock_id);

    /**
     * LIKE uses the bytes as the pattern, and only the first match is returned.
     */
    @Query("select * from UserSmartLock where `lock's name` like :lock_name")
    UserLock getByLockName(byte[] lock_name);

    @Query("select `lock's ID` from UserSmartLock")
    List<byte[]> getAll_LockId();

    @Query("select `lock's name` from UserSmartLock")
    List<byte[]> getAll_LockName();

    /**
     * Returns null both when no row matches and when the real name is NULL.
     */
    @Query("select `lock's real name` from UserSmartLock where `lock's ID` = :lock_id ")
    String getLockRealName(byte[] lock_id);
}
