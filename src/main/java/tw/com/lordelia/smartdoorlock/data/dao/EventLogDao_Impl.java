/*
 * Implements EventLogDao on a RoomDatabase. Each write method has a prepared SQL adapter, and each
 * read method has its own Cursor loop. The constructor builds four adapters: two inserts that
 * differ only in conflict policy, one delete and one update, all binding EventLog getters to
 * positional parameters. Every write opens a transaction on the shared database, runs its adapter,
 * marks success and ends the transaction in finally, so an exception rolls back the whole call.
 * Every read acquires a pooled query, copies each row into a new object, and closes the cursor and
 * releases the query even on failure.
 */
package tw.com.lordelia.smartdoorlock.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.data.EventLogForList;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventLogDao_Impl implements EventLogDao {
  private final RoomDatabase __db;

  // Used by insert(): with REPLACE, a row whose unique key collides with an existing row is
  // deleted and the new row is written instead.
  private final EntityInsertionAdapter __insertionAdapterOfEventLog;

  // Used by insertAll(): with ABORT, a key collision throws, and inside the surrounding
  // transaction this undoes the whole batch.
  private final EntityInsertionAdapter __insertionAdapterOfEventLog_1;

  // Matches rows by id alone, so the other fields of the EventLog passed in play no part in the
  // delete.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEventLog;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfEventLog;

  public EventLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventLog = new EntityInsertionAdapter<EventLog>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an EventLog whose id was never set is not stored
        // under id 0 and the column's own key handling applies; getId() 0 binds NULL, getId() 7
        // binds 7.
        return "INSERT OR REPLACE INTO `EventLog`(`id`,`logNumber`,`lockName`,`logDate`,`logTime`,`logContent`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLog value) {
        stmt.bindLong(1, value.getId());
        // Each nullable String binds SQL NULL explicitly because bindString rejects null;
        // positions 2 to 6 must follow the column order in the query text.
        if (value.getLog_number() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLog_number());
        }
        if (value.getLock_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLock_name());
        }
        if (value.getLog_date() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLog_date());
        }
        if (value.getLog_time() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLog_time());
        }
        if (value.getLog_content() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLog_content());
        }
      }
    };
    // Same binding as the REPLACE adapter and only the conflict clause differs, so any column
    // change must be made in both.
    this.__insertionAdapterOfEventLog_1 = new EntityInsertionAdapter<EventLog>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `EventLog`(`id`,`logNumber`,`lockName`,`logDate`,`logTime`,`logContent`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLog value) {
        stmt.bindLong(1, value.getId());
        if (value.getLog_number() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLog_number());
        }
        if (value.getLock_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLock_name());
        }
        if (value.getLog_date() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLog_date());
        }
        if (value.getLog_time() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLog_time());
        }
        if (value.getLog_content() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLog_content());
        }
      }
    };
    this.__deletionAdapterOfEventLog = new EntityDeletionOrUpdateAdapter<EventLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `EventLog` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLog value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfEventLog = new EntityDeletionOrUpdateAdapter<EventLog>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: position 1 sets it and position 7 selects the row.
        return "UPDATE OR ABORT `EventLog` SET `id` = ?,`logNumber` = ?,`lockName` = ?,`logDate` = ?,`logTime` = ?,`logContent` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLog value) {
        stmt.bindLong(1, value.getId());
        if (value.getLog_number() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLog_number());
        }
        if (value.getLock_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLock_name());
        }
        if (value.getLog_date() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLog_date());
        }
        if (value.getLog_time() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLog_time());
        }
        if (value.getLog_content() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLog_content());
        }
        // Both id positions come from getId(), so update never changes an id, and an EventLog
        // whose id matches no row updates nothing and raises no error.
        stmt.bindLong(7, value.getId());
      }
    };
  }

  @Override
  public void insert(EventLog eventLog) {
    // endTransaction commits only if setTransactionSuccessful has run; if the adapter throws, that
    // step is skipped and the transaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventLog.insert(eventLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<EventLog> eventLogList) {
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so with ABORT a duplicate key in, say, the third
      // element throws and rolls back the first two inserts too.
      __insertionAdapterOfEventLog_1.insert(eventLogList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(EventLog eventLog) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfEventLog.handle(eventLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteLogs(List<EventLog> eventLogs) {
    __db.beginTransaction();
    try {
      // handleMultiple adds up the rows each per-id DELETE affected, so ids that are absent count
      // 0; deleting ids 3, 3 and 99 when only 3 exists returns 1.
      int _total = __deletionAdapterOfEventLog.handleMultiple(eventLogs);
      __db.setTransactionSuccessful();
      // finally still runs on this return, so the transaction ends before the caller gets the
      // count.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(EventLog... eventLogs) {
    __db.beginTransaction();
    try {
      // The total of affected rows is discarded, so callers cannot tell whether any row matched.
      __updateAdapterOfEventLog.handleMultiple(eventLogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventLog> getAll() {
    final String _sql = "select * from EventLog";
    // acquire takes a pooled query object with room for zero bound arguments; release in finally
    // hands it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved by name once, before the loop; a missing column throws here
      // rather than partway through the rows.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLogNumber = _cursor.getColumnIndexOrThrow("logNumber");
      final int _cursorIndexOfLockName = _cursor.getColumnIndexOrThrow("lockName");
      final int _cursorIndexOfLogDate = _cursor.getColumnIndexOrThrow("logDate");
      final int _cursorIndexOfLogTime = _cursor.getColumnIndexOrThrow("logTime");
      final int _cursorIndexOfLogContent = _cursor.getColumnIndexOrThrow("logContent");
      // getCount presizes the list, and an empty table yields an empty list, not null.
      final List<EventLog> _result = new ArrayList<EventLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventLog _item;
        _item = new EventLog();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpLog_number;
        // getString gives null for a NULL column, and the setter stores that null as is.
        _tmpLog_number = _cursor.getString(_cursorIndexOfLogNumber);
        _item.setLog_number(_tmpLog_number);
        final String _tmpLock_name;
        _tmpLock_name = _cursor.getString(_cursorIndexOfLockName);
        _item.setLock_name(_tmpLock_name);
        final String _tmpLog_date;
        _tmpLog_date = _cursor.getString(_cursorIndexOfLogDate);
        _item.setLog_date(_tmpLog_date);
        final String _tmpLog_time;
        _tmpLog_time = _cursor.getString(_cursorIndexOfLogTime);
        _item.setLog_time(_tmpLog_time);
        final String _tmpLog_content;
        _tmpLog_content = _cursor.getString(_cursorIndexOfLogContent);
        _item.setLog_content(_tmpLog_content);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs whether mapping succeeds or throws, so neither the cursor nor the pooled query is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EventLog> getByLogNumber(String logNumber) {
    // With LIKE, any % or _ in logNumber acts as a wildcard, and ASCII letters match regardless of
    // case, so "a1" also finds rows stored as "A1".
    final String _sql = "select * from EventLog where logNumber like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and LIKE NULL is never true, so the result is an empty list.
    if (logNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, logNumber);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLogNumber = _cursor.getColumnIndexOrThrow("logNumber");
      final int _cursorIndexOfLockName = _cursor.getColumnIndexOrThrow("lockName");
      final int _cursorIndexOfLogDate = _cursor.getColumnIndexOrThrow("logDate");
      final int _cursorIndexOfLogTime = _cursor.getColumnIndexOrThrow("logTime");
      final int _cursorIndexOfLogContent = _cursor.getColumnIndexOrThrow("logContent");
      final List<EventLog> _result = new ArrayList<EventLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventLog _item;
        _item = new EventLog();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpLog_number;
        _tmpLog_number = _cursor.getString(_cursorIndexOfLogNumber);
        _item.setLog_number(_tmpLog_number);
        final String _tmpLock_name;
        _tmpLock_name = _cursor.getString(_cursorIndexOfLockName);
        _item.setLock_name(_tmpLock_name);
        final String _tmpLog_date;
        _tmpLog_date = _cursor.getString(_cursorIndexOfLogDate);
        _item.setLog_date(_tmpLog_date);
        final String _tmpLog_time;
        _tmpLog_time = _cursor.getString(_cursorIndexOfLogTime);
        _item.setLog_time(_tmpLog_time);
        final String _tmpLog_content;
        _tmpLog_content = _cursor.getString(_cursorIndexOfLogContent);
        _item.setLog_content(_tmpLog_content);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EventLogForList> getAllForList() {
    // Grouping gives one row for each logNumber, sorted descending as text, so "9" comes before
    // "10". lockName is a bare column, so SQLite takes it from one row of the group without saying
    // which.
    final String _sql = "select logNumber, lockName from EventLog group by logNumber order by logNumber desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // This cursor has only the two selected columns, so only those are mapped into
      // EventLogForList.
      final int _cursorIndexOfLogNumber = _cursor.getColumnIndexOrThrow("logNumber");
      final int _cursorIndexOfLockName = _cursor.getColumnIndexOrThrow("lockName");
      final List<EventLogForList> _result = new ArrayList<EventLogForList>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventLogForList _item;
        _item = new EventLogForList();
        final String _tmpLogNumber;
        _tmpLogNumber = _cursor.getString(_cursorIndexOfLogNumber);
        _item.setLogNumber(_tmpLogNumber);
        final String _tmpLockName;
        _tmpLockName = _cursor.getString(_cursorIndexOfLockName);
        _item.setLockName(_tmpLockName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
