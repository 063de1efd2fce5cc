/*
 * Stores and reads user-to-lock records in the UserSmartLock table through a Room database. The
 * constructor builds three statement adapters, each holding its SQL and the binding of UserLock
 * fields to placeholders. The insert, delete, deleteLocks and update methods run those adapters
 * inside a transaction, so a thrown exception rolls the write back. Each reader binds its key as a
 * blob, walks the Cursor, copies columns into a new UserLock or list by column name, and closes
 * the cursor and releases the query in a finally block. Byte arrays are stored as blobs, text
 * fields as strings and the two byte fields as integers.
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

import tw.com.lordelia.smartdoorlock.data.entities.UserLock;

@SuppressWarnings("unchecked")
public final class UserLockDao_Impl implements UserLockDao {
  /**
   * Shared by every adapter and query; all transactions and cursors in this class are opened on
   * it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUserLock;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserLock;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserLock;

  public UserLockDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE means a row that clashes on a unique or primary key is deleted and the new one
    // written in its place, so inserting a record with an existing uid overwrites it instead of
    // failing.
    this.__insertionAdapterOfUserLock = new EntityInsertionAdapter<UserLock>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so a new, unsaved record is bound without a key
        // value, while any nonzero uid is written as given.
        return "INSERT OR REPLACE INTO `UserSmartLock`(`uid`,`lock's ID`,`lock's name`,`user's index`,`user's ID`,`user's code`,`擴充欄位`,`lock's real name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserLock value) {
        // Placeholder numbers follow the column list order: uid, lock ID, lock name, user index,
        // user ID, user code, the column filled from getExtension, and lock real name.
        stmt.bindLong(1, value.getUid());
        // Each nullable field takes an explicit bindNull branch so a missing array or string is
        // stored as SQL NULL.
        if (value.getLock_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getLock_id());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getName());
        }
        // The user index is widened to a long for binding; getAll and the single-row readers
        // narrow it back to a byte.
        stmt.bindLong(4, value.getUser_index());
        if (value.getUser_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getUser_id());
        }
        stmt.bindLong(6, value.getUser_code());
        if (value.getExtension() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExtension());
        }
        if (value.getLock_device_name() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLock_device_name());
        }
      }
    };
    // Deletion matches on uid alone; every other field of the passed record is ignored, so a stale
    // copy with the right uid still removes the row.
    this.__deletionAdapterOfUserLock = new EntityDeletionOrUpdateAdapter<UserLock>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UserSmartLock` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserLock value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfUserLock = new EntityDeletionOrUpdateAdapter<UserLock>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash fail this statement and throw, which skips
        // setTransactionSuccessful in update and rolls back the whole batch.
        return "UPDATE OR ABORT `UserSmartLock` SET `uid` = ?,`lock's ID` = ?,`lock's name` = ?,`user's index` = ?,`user's ID` = ?,`user's code` = ?,`擴充欄位` = ?,`lock's real name` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserLock value) {
        stmt.bindLong(1, value.getUid());
        if (value.getLock_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getLock_id());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getName());
        }
        stmt.bindLong(4, value.getUser_index());
        if (value.getUser_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getUser_id());
        }
        stmt.bindLong(6, value.getUser_code());
        if (value.getExtension() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExtension());
        }
        if (value.getLock_device_name() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLock_device_name());
        }
        // The WHERE uid is bound from the same getter as the SET uid, so an update never changes a
        // row's key; a record whose uid matches no row updates nothing and raises no error.
        stmt.bindLong(9, value.getUid());
      }
    };
  }

  @Override
  public void insert(UserLock userLock) {
    // Opening the transaction before the adapter call means an exception reaches the finally block
    // without the success mark, and endTransaction then rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserLock.insert(userLock);
      // Marking success has to come after the write and before endTransaction; endTransaction
      // commits only when this mark is set.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(UserLock userLock) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfUserLock.handle(userLock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each record in the array in one transaction and returns how many rows were removed; an
   * empty array removes nothing and returns 0.
   */
  @Override
  public int deleteLocks(UserLock... locks) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the delete once per record and sums the affected row counts, so uids
      // that match no row add 0.
      _total += __deletionAdapterOfUserLock.handleMultiple(locks);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(UserLock... locks) {
    __db.beginTransaction();
    try {
      // Every record is updated in one transaction, and the affected row count from handleMultiple
      // is discarded.
      __updateAdapterOfUserLock.handleMultiple(locks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UserLock> getAll() {
    final String _sql = "select * from UserSmartLock";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // IllegalArgumentException from getColumnIndexOrThrow, and the finally block still closes
      // the cursor.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("lock's name");
      final int _cursorIndexOfUserIndex = _cursor.getColumnIndexOrThrow("user's index");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user's ID");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      // The list is presized to the cursor's row count, so it never grows while rows are added.
      final List<UserLock> _result = new ArrayList<UserLock>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserLock _item;
        _item = new UserLock();
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setLock_id(_cursor.getBlob(_cursorIndexOfLockId));
        _item.setName(_cursor.getBlob(_cursorIndexOfName));
        // The integer is read as a short and then cast to byte, keeping only the low 8 bits: a
        // stored -1 comes back as -1, but a stored 300 would come back as 44.
        _item.setUser_index((byte)(_cursor.getShort(_cursorIndexOfUserIndex)));
        _item.setUser_id(_cursor.getBlob(_cursorIndexOfUserId));
        _item.setUser_code((byte)(_cursor.getShort(_cursorIndexOfUserCode)));
        _item.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item.setLock_device_name(_cursor.getString(_cursorIndexOfLockDeviceName));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released; release returns the pooled
      // RoomSQLiteQuery, so _statement must not be used after this line.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserLock getByUserID(byte[] user_id) {
    // The bound blob must equal the stored ID byte for byte; a null key matches no row.
    final String _sql = "select * from UserSmartLock where `user's ID` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, user_id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("lock's name");
      final int _cursorIndexOfUserIndex = _cursor.getColumnIndexOrThrow("user's index");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user's ID");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      final UserLock _result;
      // Only the first row is read; without ORDER BY, which row comes first among several matches
      // is not fixed.
      if(_cursor.moveToFirst()) {
        _result = new UserLock();
        _result.setUid(_cursor.getInt(_cursorIndexOfUid));
        _result.setLock_id(_cursor.getBlob(_cursorIndexOfLockId));
        _result.setName(_cursor.getBlob(_cursorIndexOfName));
        _result.setUser_index((byte)(_cursor.getShort(_cursorIndexOfUserIndex)));
        _result.setUser_id(_cursor.getBlob(_cursorIndexOfUserId));
        _result.setUser_code((byte)(_cursor.getShort(_cursorIndexOfUserCode)));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setLock_device_name(_cursor.getString(_cursorIndexOfLockDeviceName));
      } else {
        // No matching row yields null instead of an empty UserLock, so callers must check for
        // null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserLock getByLockId(byte[] lock_id) {
    // Like getByUserID, this is an exact blob match on the lock ID; duplicates beyond the first
    // row are dropped.
    final String _sql = "select * from UserSmartLock where `lock's ID` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lock_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, lock_id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("lock's name");
      final int _cursorIndexOfUserIndex = _cursor.getColumnIndexOrThrow("user's index");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user's ID");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      final UserLock _result;
      if(_cursor.moveToFirst()) {
        _result = new UserLock();
        _result.setUid(_cursor.getInt(_cursorIndexOfUid));
        _result.setLock_id(_cursor.getBlob(_cursorIndexOfLockId));
        _result.setName(_cursor.getBlob(_cursorIndexOfName));
        _result.setUser_index((byte)(_cursor.getShort(_cursorIndexOfUserIndex)));
        _result.setUser_id(_cursor.getBlob(_cursorIndexOfUserId));
        _result.setUser_code((byte)(_cursor.getShort(_cursorIndexOfUserCode)));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setLock_device_name(_cursor.getString(_cursorIndexOfLockDeviceName));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserLock getByLockName(byte[] lock_name) {
    // LIKE compares the blob as text, so any '%' or '_' bytes in the key act as wildcards and
    // ASCII letters match regardless of case; a null key matches nothing.
    final String _sql = "select * from UserSmartLock where `lock's name` like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lock_name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, lock_name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("lock's name");
      final int _cursorIndexOfUserIndex = _cursor.getColumnIndexOrThrow("user's index");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user's ID");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      final UserLock _result;
      if(_cursor.moveToFirst()) {
        _result = new UserLock();
        _result.setUid(_cursor.getInt(_cursorIndexOfUid));
        _result.setLock_id(_cursor.getBlob(_cursorIndexOfLockId));
        _result.setName(_cursor.getBlob(_cursorIndexOfName));
        _result.setUser_index((byte)(_cursor.getShort(_cursorIndexOfUserIndex)));
        _result.setUser_id(_cursor.getBlob(_cursorIndexOfUserId));
        _result.setUser_code((byte)(_cursor.getShort(_cursorIndexOfUserCode)));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setLock_device_name(_cursor.getString(_cursorIndexOfLockDeviceName));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<byte[]> getAll_LockId() {
    // Only one column is selected, so each value is read at index 0; the list keeps one entry per
    // row, duplicates included.
    final String _sql = "select `lock's ID` from UserSmartLock";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<byte[]> _result = new ArrayList<byte[]>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final byte[] _item;
        _item = _cursor.getBlob(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<byte[]> getAll_LockName() {
    // Returns the lock name of every row in the same way, one entry per row with duplicates kept.
    final String _sql = "select `lock's name` from UserSmartLock";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<byte[]> _result = new ArrayList<byte[]>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final byte[] _item;
        _item = _cursor.getBlob(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getLockRealName(byte[] lock_id) {
    // Looks up one text column by exact lock ID match and returns it from the first matching row.
    final String _sql = "select `lock's real name` from UserSmartLock where `lock's ID` = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lock_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, lock_id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        // A lock ID with no row gives null, the same as getByLockId does for a whole record.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
