/*
 * Supplies the concrete Room database behind LockDatabase. createOpenHelper wires a callback that
 * creates the four entity tables plus Room's bookkeeping table on a new file, drops the entity
 * tables when asked, and after a migration checks each table's columns against the expected shape.
 * On open it stores the live database and starts the invalidation tracker, which watches the same
 * four table names. clearAllTables empties every table in one transaction, then checkpoints and
 * vacuums the file. Each DAO accessor builds its implementation on the first call and returns that
 * same object afterwards.
 */
package tw.com.lordelia.smartdoorlock.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

import tw.com.lordelia.smartdoorlock.data.dao.EventLogDao;
import tw.com.lordelia.smartdoorlock.data.dao.EventLogDao_Impl;
import tw.com.lordelia.smartdoorlock.data.dao.GeoFenceDao;
import tw.com.lordelia.smartdoorlock.data.dao.GeoFenceDao_Impl;
import tw.com.lordelia.smartdoorlock.data.dao.MasterLockDao;
import tw.com.lordelia.smartdoorlock.data.dao.MasterLockDao_Impl;
import tw.com.lordelia.smartdoorlock.data.dao.UserLockDao;
import tw.com.lordelia.smartdoorlock.data.dao.UserLockDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockDatabase_Impl extends LockDatabase {
  // Each DAO field is volatile so a thread reading it outside the lock in the accessors below sees
  // a fully built object; each stays null until first requested.
  private volatile MasterLockDao _masterLockDao;

  private volatile UserLockDao _userLockDao;

  private volatile GeoFenceDao _geoFenceDao;

  private volatile EventLogDao _eventLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 here and the first string after the delegate match the version in
    // LockDatabase's annotation and the hash that createAllTables writes into room_master_table,
    // so a file built from this schema passes the check on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every identifier is back-quoted, which is what lets column names contain spaces,
        // apostrophes and non-ASCII text; any hand-written SQL against these tables must quote
        // them the same way.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MasterSmartLock` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lock's ID` BLOB, `lock's name` BLOB, `user's index` INTEGER NOT NULL, `user's ID` BLOB, `user's name` BLOB, `user's code` INTEGER NOT NULL, `擴充欄位` TEXT, `lock's real name` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserSmartLock` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lock's ID` BLOB, `lock's name` BLOB, `user's index` INTEGER NOT NULL, `user's ID` BLOB, `user's code` INTEGER NOT NULL, `擴充欄位` TEXT, `lock's real name` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GeoFence` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lock's ID` BLOB, `is enable geofence` INTEGER NOT NULL, `lock's lat` REAL NOT NULL, `lock's lon` REAL NOT NULL, `Geofence 半徑` INTEGER NOT NULL, `是否使用 WiFi 輔助` INTEGER NOT NULL, `wifi SSID` TEXT, `是否透過語音助理開鎖` INTEGER NOT NULL, `是否透過推播通知開鎖` INTEGER NOT NULL, `擴充欄位` TEXT, `auto unlock` INTEGER NOT NULL, `wait_first_event` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EventLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `logNumber` TEXT, `lockName` TEXT, `logDate` TEXT, `logTime` TEXT, `logContent` TEXT)");
        // room_master_table holds a single row with key 42, whose hash Room reads when the file is
        // opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the row with key 42 instead of failing on the primary key
        // if it already exists.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ecd9b9db8e6e44129f5b1d72bcd96a52\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `MasterSmartLock`");
        _db.execSQL("DROP TABLE IF EXISTS `UserSmartLock`");
        _db.execSQL("DROP TABLE IF EXISTS `GeoFence`");
        _db.execSQL("DROP TABLE IF EXISTS `EventLog`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks comes from the RoomDatabase base class and is null-checked before use;
        // LockDatabase.getDatabase adds no callbacks to its builder, so through that path nothing
        // runs here.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and change tracking is started before any user callback runs, so
        // a callback that queries already sees tracking in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
      // in the file; the first mismatch throws, naming the entity and printing both shapes. For
      // example, a migrated MasterSmartLock that lacks the `user's name` column compares unequal
      // and raises IllegalStateException.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Capacity 9 matches the column count; each Column is name, SQL type, not-null flag and
        // primary-key position, where 1 marks uid as the first key column and 0 means not part of
        // the key.
        final HashMap<String, TableInfo.Column> _columnsMasterSmartLock = new HashMap<String, TableInfo.Column>(9);
        _columnsMasterSmartLock.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsMasterSmartLock.put("lock's ID", new TableInfo.Column("lock's ID", "BLOB", false, 0));
        _columnsMasterSmartLock.put("lock's name", new TableInfo.Column("lock's name", "BLOB", false, 0));
        _columnsMasterSmartLock.put("user's index", new TableInfo.Column("user's index", "INTEGER", true, 0));
        _columnsMasterSmartLock.put("user's ID", new TableInfo.Column("user's ID", "BLOB", false, 0));
        _columnsMasterSmartLock.put("user's name", new TableInfo.Column("user's name", "BLOB", false, 0));
        _columnsMasterSmartLock.put("user's code", new TableInfo.Column("user's code", "INTEGER", true, 0));
        _columnsMasterSmartLock.put("擴充欄位", new TableInfo.Column("擴充欄位", "TEXT", false, 0));
        _columnsMasterSmartLock.put("lock's real name", new TableInfo.Column("lock's real name", "TEXT", false, 0));
        // No foreign keys or indices are declared for this table, so both sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMasterSmartLock = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMasterSmartLock = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMasterSmartLock = new TableInfo("MasterSmartLock", _columnsMasterSmartLock, _foreignKeysMasterSmartLock, _indicesMasterSmartLock);
        final TableInfo _existingMasterSmartLock = TableInfo.read(_db, "MasterSmartLock");
        if (! _infoMasterSmartLock.equals(_existingMasterSmartLock)) {
          throw new IllegalStateException("Migration didn't properly handle MasterSmartLock(tw.com.lordelia.smartdoorlock.data.entities.MasterLock).\n"
                  + " Expected:\n" + _infoMasterSmartLock + "\n"
                  + " Found:\n" + _existingMasterSmartLock);
        }
        // Same layout as MasterSmartLock minus the `user's name` column, giving 8 columns.
        final HashMap<String, TableInfo.Column> _columnsUserSmartLock = new HashMap<String, TableInfo.Column>(8);
        _columnsUserSmartLock.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsUserSmartLock.put("lock's ID", new TableInfo.Column("lock's ID", "BLOB", false, 0));
        _columnsUserSmartLock.put("lock's name", new TableInfo.Column("lock's name", "BLOB", false, 0));
        _columnsUserSmartLock.put("user's index", new TableInfo.Column("user's index", "INTEGER", true, 0));
        _columnsUserSmartLock.put("user's ID", new TableInfo.Column("user's ID", "BLOB", false, 0));
        _columnsUserSmartLock.put("user's code", new TableInfo.Column("user's code", "INTEGER", true, 0));
        _columnsUserSmartLock.put("擴充欄位", new TableInfo.Column("擴充欄位", "TEXT", false, 0));
        _columnsUserSmartLock.put("lock's real name", new TableInfo.Column("lock's real name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserSmartLock = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserSmartLock = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserSmartLock = new TableInfo("UserSmartLock", _columnsUserSmartLock, _foreignKeysUserSmartLock, _indicesUserSmartLock);
        final TableInfo _existingUserSmartLock = TableInfo.read(_db, "UserSmartLock");
        if (! _infoUserSmartLock.equals(_existingUserSmartLock)) {
          throw new IllegalStateException("Migration didn't properly handle UserSmartLock(tw.com.lordelia.smartdoorlock.data.entities.UserLock).\n"
                  + " Expected:\n" + _infoUserSmartLock + "\n"
                  + " Found:\n" + _existingUserSmartLock);
        }
        // Thirteen columns: latitude and longitude are non-null REAL, lock's ID is a nullable
        // BLOB, the two TEXT columns listed are nullable, and the rest are non-null INTEGER.
        final HashMap<String, TableInfo.Column> _columnsGeoFence = new HashMap<String, TableInfo.Column>(13);
        _columnsGeoFence.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsGeoFence.put("lock's ID", new TableInfo.Column("lock's ID", "BLOB", false, 0));
        _columnsGeoFence.put("is enable geofence", new TableInfo.Column("is enable geofence", "INTEGER", true, 0));
        _columnsGeoFence.put("lock's lat", new TableInfo.Column("lock's lat", "REAL", true, 0));
        _columnsGeoFence.put("lock's lon", new TableInfo.Column("lock's lon", "REAL", true, 0));
        _columnsGeoFence.put("Geofence 半徑", new TableInfo.Column("Geofence 半徑", "INTEGER", true, 0));
        _columnsGeoFence.put("是否使用 WiFi 輔助", new TableInfo.Column("是否使用 WiFi 輔助", "INTEGER", true, 0));
        _columnsGeoFence.put("wifi SSID", new TableInfo.Column("wifi SSID", "TEXT", false, 0));
        _columnsGeoFence.put("是否透過語音助理開鎖", new TableInfo.Column("是否透過語音助理開鎖", "INTEGER", true, 0));
        _columnsGeoFence.put("是否透過推播通知開鎖", new TableInfo.Column("是否透過推播通知開鎖", "INTEGER", true, 0));
        _columnsGeoFence.put("擴充欄位", new TableInfo.Column("擴充欄位", "TEXT", false, 0));
        _columnsGeoFence.put("auto unlock", new TableInfo.Column("auto unlock", "INTEGER", true, 0));
        _columnsGeoFence.put("wait_first_event", new TableInfo.Column("wait_first_event", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeoFence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeoFence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeoFence = new TableInfo("GeoFence", _columnsGeoFence, _foreignKeysGeoFence, _indicesGeoFence);
        final TableInfo _existingGeoFence = TableInfo.read(_db, "GeoFence");
        if (! _infoGeoFence.equals(_existingGeoFence)) {
          throw new IllegalStateException("Migration didn't properly handle GeoFence(tw.com.lordelia.smartdoorlock.data.entities.GeoFence).\n"
                  + " Expected:\n" + _infoGeoFence + "\n"
                  + " Found:\n" + _existingGeoFence);
        }
        // EventLog keys on id rather than uid, and all of its other columns are nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsEventLog = new HashMap<String, TableInfo.Column>(6);
        _columnsEventLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEventLog.put("logNumber", new TableInfo.Column("logNumber", "TEXT", false, 0));
        _columnsEventLog.put("lockName", new TableInfo.Column("lockName", "TEXT", false, 0));
        _columnsEventLog.put("logDate", new TableInfo.Column("logDate", "TEXT", false, 0));
        _columnsEventLog.put("logTime", new TableInfo.Column("logTime", "TEXT", false, 0));
        _columnsEventLog.put("logContent", new TableInfo.Column("logContent", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventLog = new TableInfo("EventLog", _columnsEventLog, _foreignKeysEventLog, _indicesEventLog);
        final TableInfo _existingEventLog = TableInfo.read(_db, "EventLog");
        if (! _infoEventLog.equals(_existingEventLog)) {
          throw new IllegalStateException("Migration didn't properly handle EventLog(tw.com.lordelia.smartdoorlock.data.entities.EventLog).\n"
                  + " Expected:\n" + _infoEventLog + "\n"
                  + " Found:\n" + _existingEventLog);
        }
      }
    }, "ecd9b9db8e6e44129f5b1d72bcd96a52", "d44803acba275d3f3f7d288f3583f56d");
    // The file name comes from the configuration, which LockDatabase fills from DBNAME, and the
    // callback above runs when the file is created, opened or upgraded.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen on the builder decides which SQLite helper is used; the helper returned
    // here does not open the file until a database is first requested from it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above; an observer of a table not listed here
    // would never be notified of changes.
    return new InvalidationTracker(this, "MasterSmartLock","UserSmartLock","GeoFence","EventLog");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes run in one transaction so they commit together or not at all;
      // setTransactionSuccessful is reached only if every DELETE succeeded.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MasterSmartLock`");
      _db.execSQL("DELETE FROM `UserSmartLock`");
      _db.execSQL("DELETE FROM `GeoFence`");
      _db.execSQL("DELETE FROM `EventLog`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally, so it commits or rolls back even when a DELETE throws, and
      // the checkpoint and VACUUM after it still run in that case.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file before VACUUM rebuilds it;
      // the cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an enclosing transaction
      // is still open, for example when clearAllTables is called from within another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: the unlocked read returns quickly once the field is set, and the
  // second null check inside synchronized(this) stops two threads from each building an
  // implementation. If threads A and B both see null, A enters the lock and assigns the field; B
  // then enters, finds it set, and returns the same object.
  @Override
  public MasterLockDao masterLockDao() {
    if (_masterLockDao != null) {
      return _masterLockDao;
    } else {
      synchronized(this) {
        if(_masterLockDao == null) {
          _masterLockDao = new MasterLockDao_Impl(this);
        }
        return _masterLockDao;
      }
    }
  }

  // Same build-once pattern as masterLockDao; it locks on this database object, so it briefly
  // contends with the other accessors only while a DAO is first being built.
  @Override
  public UserLockDao userLockDao() {
    if (_userLockDao != null) {
      return _userLockDao;
    } else {
      synchronized(this) {
        if(_userLockDao == null) {
          _userLockDao = new UserLockDao_Impl(this);
        }
        return _userLockDao;
      }
    }
  }

  // Same build-once pattern; the GeoFence implementation is created at most once per database
  // object.
  @Override
  public GeoFenceDao geoFenceDao() {
    if (_geoFenceDao != null) {
      return _geoFenceDao;
    } else {
      synchronized(this) {
        if(_geoFenceDao == null) {
          _geoFenceDao = new GeoFenceDao_Impl(this);
        }
        return _geoFenceDao;
      }
    }
  }

  // Same build-once pattern for the event log implementation; after the first call this returns
  // without taking the lock.
  @Override
  public EventLogDao eventLogDao() {
    if (_eventLogDao != null) {
      return _eventLogDao;
    } else {
      synchronized(this) {
        if(_eventLogDao == null) {
          _eventLogDao = new EventLogDao_Impl(this);
        }
        return _eventLogDao;
      }
    }
  }
}
