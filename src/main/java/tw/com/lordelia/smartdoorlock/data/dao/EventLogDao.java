/*
 * Declares the reads and writes for EventLog rows, plus a summary list with one entry for each
 * logNumber.
 */
package tw.com.lordelia.smartdoorlock.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import tw.com.lordelia.smartdoorlock.data.EventLogForList;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;

@Dao
public interface EventLogDao {

    @Insert
    void insertAll(List<EventLog> eventLogList);

    /**
     * REPLACE means a row that collides on a unique key is removed and this one is written in its
     * place, unlike insertAll, which keeps the default abort policy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EventLog eventLog);

    @Delete
    void delete(EventLog eventLog);

    @Delete
    int deleteLogs(List<EventLog> eventLogs);

    @Update
    void update(EventLog... eventLogs);

    @Query("select * from EventLog")
    List<EventLog> getAll();

    @Query("select * from EventLog where logNumber like :logNumber")
    List<EventLog> getByLogNumber(String logNumber);

    /**
     * Returns one row for each distinct logNumber, in descending order.
     */
    @Query("select logNumber, lockName from EventLog group by logNumber order by logNumber desc")
    List<EventLogForList> getAllForList();
}
