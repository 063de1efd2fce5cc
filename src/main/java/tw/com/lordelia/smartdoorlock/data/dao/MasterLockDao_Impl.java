/*
 * Stores and reads MasterLock rows in the MasterSmartLock table through Room. The constructor
 * builds three statement adapters: insert-or-replace, delete by uid and update by uid. The write
 * methods run these adapters inside a transaction on the shared database, so a batch either
 * commits whole or rolls back. The read methods acquire a pooled query, bind at most one
 * byte-array argument, and map each cursor row column by column into a MasterLock. Every read
 * closes the cursor and releases the query in a finally block. Byte-array fields map to BLOB
 * columns, the two string fields to TEXT, and the index and code to integers.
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

import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;

/**
 * Implements MasterLockDao against one RoomDatabase; it holds no state besides the database and
 * the three adapters, all set once in the constructor.
 */
public final class MasterLockDao_Impl implements MasterLockDao {
  /**
   * Database that every method runs on; the writes open their transactions on it and the reads
   * query through it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MasterLock> __insertionAdapterOfMasterLock;

  private final EntityDeletionOrUpdateAdapter<MasterLock> __deletionAdapterOfMasterLock;

  private final EntityDeletionOrUpdateAdapter<MasterLock> __updateAdapterOfMasterLock;

  public MasterLockDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: the nine placeholders are bound in the column order of the INSERT below, so
    // the bind method and the column list must be changed together.
    this.__insertionAdapterOfMasterLock = new EntityInsertionAdapter<MasterLock>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so an entity that was never given a uid is
        // inserted without one; any other uid is inserted as is. OR REPLACE removes an existing
        // row that clashes on a key before inserting, rather than failing.
        return "INSERT OR REPLACE INTO `MasterSmartLock`(`uid`,`lock's ID`,`lock's name`,`user's index`,`user's ID`,`user's name`,`user's code`,`擴充欄位`,`lock's real name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MasterLock value) {
        // The primitive fields (uid, user index, user code) are bound with bindLong and are never
        // null, while each object field binds NULL when unset.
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
        // The byte user index widens to a long, so the stored integer stays in the range -128 to
        // 127.
        stmt.bindLong(4, value.getUser_index());
        if (value.getUser_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getUser_id());
        }
        if (value.getUser_name() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getUser_name());
        }
        stmt.bindLong(7, value.getUser_code());
        if (value.getExtension() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getExtension());
        }
        if (value.getLock_device_name() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLock_device_name());
        }
      }
    };
    // Delete adapter keyed only on uid; the other fields of the passed entity are ignored, so an
    // entity whose uid no row has deletes nothing.
    this.__deletionAdapterOfMasterLock = new EntityDeletionOrUpdateAdapter<MasterLock>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MasterSmartLock` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MasterLock value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfMasterLock = new EntityDeletionOrUpdateAdapter<MasterLock>(__db) {
      @Override
      public String createQuery() {
        // The uid is both set and used in the WHERE clause, bound from the same value, so the key
        // never changes; OR ABORT makes a constraint clash fail the statement with an exception
        // instead of replacing rows.
        return "UPDATE OR ABORT `MasterSmartLock` SET `uid` = ?,`lock's ID` = ?,`lock's name` = ?,`user's index` = ?,`user's ID` = ?,`user's name` = ?,`user's code` = ?,`擴充欄位` = ?,`lock's real name` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MasterLock value) {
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
        if (value.getUser_name() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getUser_name());
        }
        stmt.bindLong(7, value.getUser_code());
        if (value.getExtension() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getExtension());
        }
        if (value.getLock_device_name() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLock_device_name());
        }
        // Parameter 10 feeds the WHERE clause and must stay the uid so it matches parameter 1.
        stmt.bindLong(10, value.getUid());
      }
    };
  }

  @Override
  public void insert(final MasterLock masterLock) {
    // Each write runs in its own transaction: setTransactionSuccessful is reached only if the
    // adapter call returned, and endTransaction in finally commits in that case or rolls back if
    // an exception was thrown.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMasterLock.insert(masterLock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MasterLock masterLock) {
    __db.beginTransaction();
    try {
      // handle runs the DELETE for this one entity; a uid that matches no row is not an error.
      __deletionAdapterOfMasterLock.handle(masterLock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteLocks(final MasterLock... smartLocks) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the DELETE once per entity and sums the rows each removed, so three
      // locks of which one is already gone return 2; an empty array returns 0.
      _total = _total +__deletionAdapterOfMasterLock.handleMultiple(smartLocks);
      __db.setTransactionSuccessful();
      // The count is returned only after the transaction is marked successful, and endTransaction
      // still runs in finally before the caller sees it.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MasterLock... masterLocks) {
    __db.beginTransaction();
    try {
      // All entities update in one transaction, so if any UPDATE aborts, the rows already updated
      // in this call roll back too. The row count from handleMultiple is dropped because this
      // method returns void.
      __updateAdapterOfMasterLock.handleMultiple(masterLocks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<MasterLock> getAll() {
    // There is no WHERE or ORDER BY, so every row is returned, in whatever order SQLite yields.
    final String _sql = "select * from MasterSmartLock";
    // The second argument is the number of bind parameters, here zero; the query object comes from
    // a shared pool and must be released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name rather than by position, so they need not be in schema order;
      // getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("lock's name");
      final int _cursorIndexOfUserIndex = _cursor.getColumnIndexOrThrow("user's index");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user's ID");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user's name");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      // getCount pre-sizes the list; an empty table gives an empty list, never null.
      final List<MasterLock> _result = new ArrayList<MasterLock>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MasterLock _item;
        _item = new MasterLock();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _item.setLock_id(_tmpLock_id);
        final byte[] _tmpName;
        _tmpName = _cursor.getBlob(_cursorIndexOfName);
        _item.setName(_tmpName);
        final byte _tmpUser_index;
        // The integer is read as a short and then cut to its low 8 bits: a stored 5 stays 5, but a
        // stored 300 would come back as 44. Values written by the adapters above already fit a
        // byte, so they round-trip unchanged.
        _tmpUser_index = (byte) _cursor.getShort(_cursorIndexOfUserIndex);
        _item.setUser_index(_tmpUser_index);
        final byte[] _tmpUser_id;
        _tmpUser_id = _cursor.getBlob(_cursorIndexOfUserId);
        _item.setUser_id(_tmpUser_id);
        final byte[] _tmpUser_name;
        _tmpUser_name = _cursor.getBlob(_cursorIndexOfUserName);
        _item.setUser_name(_tmpUser_name);
        final byte _tmpUser_code;
        _tmpUser_code = (byte) _cursor.getShort(_cursorIndexOfUserCode);
        _item.setUser_code(_tmpUser_code);
        final String _tmpExtension;
        // getString and getBlob return null for a NULL column, so these fields stay null rather
        // than empty.
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _item.setExtension(_tmpExtension);
        final String _tmpLock_device_name;
        _tmpLock_device_name = _cursor.getString(_cursorIndexOfLockDeviceName);
        _item.setLock_device_name(_tmpLock_device_name);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MasterLock getByUserID(final byte[] user_id) {
    // The bound bytes must equal the stored ID exactly. With no ORDER BY it is not fixed which of
    // several matches comes first.
    final String _sql = "select * from MasterSmartLock where `user's ID` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ID binds NULL. "= NULL" is never true, so no row matches and the method returns
    // null.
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
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user's name");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      final MasterLock _result;
      // Only the first row is read; an empty result yields null rather than an exception.
      if(_cursor.moveToFirst()) {
        _result = new MasterLock();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _result.setLock_id(_tmpLock_id);
        final byte[] _tmpName;
        _tmpName = _cursor.getBlob(_cursorIndexOfName);
        _result.setName(_tmpName);
        final byte _tmpUser_index;
        _tmpUser_index = (byte) _cursor.getShort(_cursorIndexOfUserIndex);
        _result.setUser_index(_tmpUser_index);
        final byte[] _tmpUser_id;
        _tmpUser_id = _cursor.getBlob(_cursorIndexOfUserId);
        _result.setUser_id(_tmpUser_id);
        final byte[] _tmpUser_name;
        _tmpUser_name = _cursor.getBlob(_cursorIndexOfUserName);
        _result.setUser_name(_tmpUser_name);
        final byte _tmpUser_code;
        _tmpUser_code = (byte) _cursor.getShort(_cursorIndexOfUserCode);
        _result.setUser_code(_tmpUser_code);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _result.setExtension(_tmpExtension);
        final String _tmpLock_device_name;
        _tmpLock_device_name = _cursor.getString(_cursorIndexOfLockDeviceName);
        _result.setLock_device_name(_tmpLock_device_name);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose lock ID equals lock_id exactly, as getByUserID does, or null if
   * none does.
   */
  @Override
  public MasterLock getByLockId(final byte[] lock_id) {
    final String _sql = "select * from MasterSmartLock where `lock's ID` = ?";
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
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user's name");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      final MasterLock _result;
      if(_cursor.moveToFirst()) {
        _result = new MasterLock();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _result.setLock_id(_tmpLock_id);
        final byte[] _tmpName;
        _tmpName = _cursor.getBlob(_cursorIndexOfName);
        _result.setName(_tmpName);
        final byte _tmpUser_index;
        _tmpUser_index = (byte) _cursor.getShort(_cursorIndexOfUserIndex);
        _result.setUser_index(_tmpUser_index);
        final byte[] _tmpUser_id;
        _tmpUser_id = _cursor.getBlob(_cursorIndexOfUserId);
        _result.setUser_id(_tmpUser_id);
        final byte[] _tmpUser_name;
        _tmpUser_name = _cursor.getBlob(_cursorIndexOfUserName);
        _result.setUser_name(_tmpUser_name);
        final byte _tmpUser_code;
        _tmpUser_code = (byte) _cursor.getShort(_cursorIndexOfUserCode);
        _result.setUser_code(_tmpUser_code);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _result.setExtension(_tmpExtension);
        final String _tmpLock_device_name;
        _tmpLock_device_name = _cursor.getString(_cursorIndexOfLockDeviceName);
        _result.setLock_device_name(_tmpLock_device_name);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose lock name matches with LIKE ('%' and '_' act as wildcards, ASCII
   * case is ignored), or null if none does.
   */
  @Override
  public MasterLock getByLockName(final byte[] lock_name) {
    // The byte-array argument is bound as a BLOB, which LIKE compares as text. A null argument
    // binds NULL, which matches no row, so the method returns null.
    final String _sql = "select * from MasterSmartLock where `lock's name` like ?";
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
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user's name");
      final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("user's code");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfLockDeviceName = _cursor.getColumnIndexOrThrow("lock's real name");
      final MasterLock _result;
      if(_cursor.moveToFirst()) {
        _result = new MasterLock();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _result.setLock_id(_tmpLock_id);
        final byte[] _tmpName;
        _tmpName = _cursor.getBlob(_cursorIndexOfName);
        _result.setName(_tmpName);
        final byte _tmpUser_index;
        _tmpUser_index = (byte) _cursor.getShort(_cursorIndexOfUserIndex);
        _result.setUser_index(_tmpUser_index);
        final byte[] _tmpUser_id;
        _tmpUser_id = _cursor.getBlob(_cursorIndexOfUserId);
        _result.setUser_id(_tmpUser_id);
        final byte[] _tmpUser_name;
        _tmpUser_name = _cursor.getBlob(_cursorIndexOfUserName);
        _result.setUser_name(_tmpUser_name);
        final byte _tmpUser_code;
        _tmpUser_code = (byte) _cursor.getShort(_cursorIndexOfUserCode);
        _result.setUser_code(_tmpUser_code);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _result.setExtension(_tmpExtension);
        final String _tmpLock_device_name;
        _tmpLock_device_name = _cursor.getString(_cursorIndexOfLockDeviceName);
        _result.setLock_device_name(_tmpLock_device_name);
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
  @SuppressWarnings("unchecked")
  public List<byte[]> getAll_LockId() {
    final String _sql = "select `lock's ID` from MasterSmartLock";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The list holds one entry per row, with duplicates and order kept; a row whose lock ID is
      // NULL adds a null entry.
      final List<byte[]> _result = new ArrayList<byte[]>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final byte[] _item;
        // Column 0 is the only selected column, so a fixed index is used instead of a lookup by
        // name.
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
  @SuppressWarnings("unchecked")
  public List<byte[]> getAll_LockName() {
    final String _sql = "select `lock's name` from MasterSmartLock";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Same shape as getAll_LockId, for lock names: one byte array per row, which may be null.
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
  public String getLockRealName(final byte[] lock_id) {
    // Selects just the real-name column of the rows whose lock ID equals lock_id exactly.
    final String _sql = "select `lock's real name` from MasterSmartLock where `lock's ID` = ? ";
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
        // Only the first matching row counts. A null return means either that no row matched or
        // that the row's real name is NULL; the two cases cannot be told apart here.
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
