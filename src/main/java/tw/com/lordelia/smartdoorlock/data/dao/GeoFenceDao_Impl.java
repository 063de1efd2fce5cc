/*
 * Stores and loads GeoFence rows through a Room database. The constructor builds three statement
 * adapters once: one for insert-or-replace, one for delete by uid and one for update by uid. Each
 * write method runs its adapter inside its own transaction. The read methods take a pooled query,
 * look up the thirteen column positions by name, copy each row into a new GeoFence through its
 * setters, then close the cursor and release the query in a finally block. Booleans are written as
 * 1 or 0 and read back as true for any non-zero value. The adapters' column lists and bind order
 * must stay in step with the column names the readers look up.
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

import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;

/**
 * Implements GeoFenceDao over the one RoomDatabase passed to the constructor, which every adapter
 * and query shares.
 */
@SuppressWarnings("unchecked")
public final class GeoFenceDao_Impl implements GeoFenceDao {
  /**
   * Database that every statement and query runs against; it also owns the transactions each write
   * method opens and closes.
   */
  private final RoomDatabase __db;

  /**
   * Binds a whole GeoFence to the INSERT OR REPLACE statement; only insert uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfGeoFence;

  /**
   * Binds only the uid of a GeoFence to the DELETE statement; delete and deleteFences both use it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGeoFence;

  /**
   * Binds all thirteen fields, plus the uid a second time for the WHERE clause, to the UPDATE
   * statement; only update uses it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGeoFence;

  public GeoFenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeoFence = new EntityInsertionAdapter<GeoFence>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so an entity whose uid is still 0 writes NULL rather
        // than 0 into that column. OR REPLACE means a conflict with a stored row, such as the same
        // non-zero uid, removes that row and writes this one instead of failing.
        return "INSERT OR REPLACE INTO `GeoFence`(`uid`,`lock's ID`,`is enable geofence`,`lock's lat`,`lock's lon`,`Geofence 半徑`,`是否使用 WiFi 輔助`,`wifi SSID`,`是否透過語音助理開鎖`,`是否透過推播通知開鎖`,`擴充欄位`,`auto unlock`,`wait_first_event`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeoFence value) {
        // Parameter positions 1 to 13 follow the column order in createQuery; changing the order
        // on either side silently writes values into the wrong columns.
        stmt.bindLong(1, value.getUid());
        // A null lock ID is stored as SQL NULL. Any other lock ID is stored as raw bytes, which
        // getByLockID later compares byte for byte.
        if (value.getLock_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getLock_id());
        }
        final int _tmp;
        // Booleans go in as 1 or 0 because the columns hold integers; the readers turn any
        // non-zero value back into true.
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindDouble(4, value.getLock_lat());
        stmt.bindDouble(5, value.getLock_lon());
        // The int radius is widened to a long for binding, which loses nothing.
        stmt.bindLong(6, value.getRadius());
        final int _tmp_1;
        _tmp_1 = value.isWifi_assistant() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        // A null SSID is stored as NULL, and the = test in getBySSID never matches NULL. Such
        // fences can only be found through getAll, getByLockID or getByuId.
        if (value.getWifi_ssid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getWifi_ssid());
        }
        final int _tmp_2;
        _tmp_2 = value.isUnlock_via_launch_app() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isUnlock_via_notification() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // A null extension is stored as NULL and comes back as null from getString in the readers.
        if (value.getExtension() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getExtension());
        }
        final int _tmp_4;
        _tmp_4 = value.isAutoUnlock() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isWait_first_event() ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
      }
    };
    this.__deletionAdapterOfGeoFence = new EntityDeletionOrUpdateAdapter<GeoFence>(__db) {
      @Override
      public String createQuery() {
        // Only the uid picks the row to delete, so the other fields of the passed GeoFence are
        // ignored. A copy holding stale data still deletes the stored row.
        return "DELETE FROM `GeoFence` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeoFence value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfGeoFence = new EntityDeletionOrUpdateAdapter<GeoFence>(__db) {
      @Override
      public String createQuery() {
        // On a constraint violation, UPDATE OR ABORT throws, and update then leaves before
        // setTransactionSuccessful, so endTransaction rolls the whole batch back. The uid is both
        // set (parameter 1) and matched in the WHERE clause (parameter 14). A GeoFence whose uid
        // is not stored therefore changes no row and is not inserted.
        return "UPDATE OR ABORT `GeoFence` SET `uid` = ?,`lock's ID` = ?,`is enable geofence` = ?,`lock's lat` = ?,`lock's lon` = ?,`Geofence 半徑` = ?,`是否使用 WiFi 輔助` = ?,`wifi SSID` = ?,`是否透過語音助理開鎖` = ?,`是否透過推播通知開鎖` = ?,`擴充欄位` = ?,`auto unlock` = ?,`wait_first_event` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeoFence value) {
        stmt.bindLong(1, value.getUid());
        if (value.getLock_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getLock_id());
        }
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindDouble(4, value.getLock_lat());
        stmt.bindDouble(5, value.getLock_lon());
        stmt.bindLong(6, value.getRadius());
        final int _tmp_1;
        _tmp_1 = value.isWifi_assistant() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.getWifi_ssid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getWifi_ssid());
        }
        final int _tmp_2;
        _tmp_2 = value.isUnlock_via_launch_app() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isUnlock_via_notification() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        if (value.getExtension() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getExtension());
        }
        final int _tmp_4;
        _tmp_4 = value.isAutoUnlock() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isWait_first_event() ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
        // Parameter 14 reads the same getter as parameter 1, so this statement never changes a
        // row's key.
        stmt.bindLong(14, value.getUid());
      }
    };
  }

  @Override
  public void insert(final GeoFence geoFence) {
    // The adapter runs between beginTransaction and setTransactionSuccessful. If it throws, the
    // success mark is skipped and endTransaction in the finally block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGeoFence.insert(geoFence);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GeoFence geoFence) {
    __db.beginTransaction();
    try {
      // handle runs the uid-only DELETE; a GeoFence whose uid is not stored deletes nothing and
      // raises no error.
      __deletionAdapterOfGeoFence.handle(geoFence);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteFences(final GeoFence... fences) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the DELETE once per fence and adds up the rows each run removed. For
      // fences with uids 3, 3 and 9, where only 3 is stored, the total is 1, and an empty array
      // gives 0. All runs share this transaction, so an exception part way through leaves none of
      // them applied.
      _total += __deletionAdapterOfGeoFence.handleMultiple(fences);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GeoFence... fences) {
    __db.beginTransaction();
    try {
      // Every fence in the array is updated inside one transaction. The affected-row count from
      // handleMultiple is not returned, so a caller cannot tell whether any uid matched.
      __updateAdapterOfGeoFence.handleMultiple(fences);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GeoFence> getAll() {
    // There is no filter and no ORDER BY, so the list holds every row in whatever order SQLite
    // yields them. An empty table gives an empty list, not null.
    final String _sql = "select * from GeoFence";
    // acquire takes a pooled query object sized for the given number of bind arguments, none here;
    // the finally block releases it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, by name, before the loop. getColumnIndexOrThrow
      // throws IllegalArgumentException if a name is missing from the result, for example after a
      // column is renamed in the table but not here.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is enable geofence");
      final int _cursorIndexOfLockLat = _cursor.getColumnIndexOrThrow("lock's lat");
      final int _cursorIndexOfLockLon = _cursor.getColumnIndexOrThrow("lock's lon");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("Geofence 半徑");
      final int _cursorIndexOfWifiAssistant = _cursor.getColumnIndexOrThrow("是否使用 WiFi 輔助");
      final int _cursorIndexOfWifiSsid = _cursor.getColumnIndexOrThrow("wifi SSID");
      final int _cursorIndexOfUnlockViaLaunchApp = _cursor.getColumnIndexOrThrow("是否透過語音助理開鎖");
      final int _cursorIndexOfUnlockViaNotification = _cursor.getColumnIndexOrThrow("是否透過推播通知開鎖");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfAutoUnlock = _cursor.getColumnIndexOrThrow("auto unlock");
      final int _cursorIndexOfWaitFirstEvent = _cursor.getColumnIndexOrThrow("wait_first_event");
      // getCount presizes the list to the number of rows, so adding items never grows it.
      final List<GeoFence> _result = new ArrayList<GeoFence>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GeoFence _item;
        _item = new GeoFence();
        final int _tmpUid;
        // Every field is copied into a fresh GeoFence through its setter. The entity therefore
        // needs a no-argument constructor and a setter for each of the thirteen columns.
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _item.setLock_id(_tmpLock_id);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        // A stored 1 becomes true and 0 becomes false; any other non-zero integer, such as 2, also
        // becomes true.
        _tmpIsEnabled = _tmp != 0;
        _item.setEnabled(_tmpIsEnabled);
        final double _tmpLock_lat;
        _tmpLock_lat = _cursor.getDouble(_cursorIndexOfLockLat);
        _item.setLock_lat(_tmpLock_lat);
        final double _tmpLock_lon;
        _tmpLock_lon = _cursor.getDouble(_cursorIndexOfLockLon);
        _item.setLock_lon(_tmpLock_lon);
        final int _tmpRadius;
        _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final boolean _tmpWifi_assistant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWifiAssistant);
        _tmpWifi_assistant = _tmp_1 != 0;
        _item.setWifi_assistant(_tmpWifi_assistant);
        final String _tmpWifi_ssid;
        _tmpWifi_ssid = _cursor.getString(_cursorIndexOfWifiSsid);
        _item.setWifi_ssid(_tmpWifi_ssid);
        final boolean _tmpUnlock_via_launch_app;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUnlockViaLaunchApp);
        _tmpUnlock_via_launch_app = _tmp_2 != 0;
        _item.setUnlock_via_launch_app(_tmpUnlock_via_launch_app);
        final boolean _tmpUnlock_via_notification;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfUnlockViaNotification);
        _tmpUnlock_via_notification = _tmp_3 != 0;
        _item.setUnlock_via_notification(_tmpUnlock_via_notification);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _item.setExtension(_tmpExtension);
        final boolean _tmpAutoUnlock;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAutoUnlock);
        _tmpAutoUnlock = _tmp_4 != 0;
        _item.setAutoUnlock(_tmpAutoUnlock);
        final boolean _tmpWait_first_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWaitFirstEvent);
        _tmpWait_first_event = _tmp_5 != 0;
        _item.setWait_first_event(_tmpWait_first_event);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on both normal return and exception, so a
      // failing column lookup leaks neither.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GeoFence getByLockID(final byte[] lock_id) {
    // Lock IDs are compared as blobs: the bytes and the length must both match exactly, so an
    // array with one extra trailing byte never matches.
    final String _sql = "select * from GeoFence where `lock's ID` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL makes the comparison NULL for every row, so a null lock_id returns null and does
    // not throw.
    if (lock_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, lock_id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is enable geofence");
      final int _cursorIndexOfLockLat = _cursor.getColumnIndexOrThrow("lock's lat");
      final int _cursorIndexOfLockLon = _cursor.getColumnIndexOrThrow("lock's lon");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("Geofence 半徑");
      final int _cursorIndexOfWifiAssistant = _cursor.getColumnIndexOrThrow("是否使用 WiFi 輔助");
      final int _cursorIndexOfWifiSsid = _cursor.getColumnIndexOrThrow("wifi SSID");
      final int _cursorIndexOfUnlockViaLaunchApp = _cursor.getColumnIndexOrThrow("是否透過語音助理開鎖");
      final int _cursorIndexOfUnlockViaNotification = _cursor.getColumnIndexOrThrow("是否透過推播通知開鎖");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfAutoUnlock = _cursor.getColumnIndexOrThrow("auto unlock");
      final int _cursorIndexOfWaitFirstEvent = _cursor.getColumnIndexOrThrow("wait_first_event");
      final GeoFence _result;
      // Only the first matching row is mapped. If several fences share the lock ID, the rest are
      // ignored; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new GeoFence();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _result.setLock_id(_tmpLock_id);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        _result.setEnabled(_tmpIsEnabled);
        final double _tmpLock_lat;
        _tmpLock_lat = _cursor.getDouble(_cursorIndexOfLockLat);
        _result.setLock_lat(_tmpLock_lat);
        final double _tmpLock_lon;
        _tmpLock_lon = _cursor.getDouble(_cursorIndexOfLockLon);
        _result.setLock_lon(_tmpLock_lon);
        final int _tmpRadius;
        _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
        _result.setRadius(_tmpRadius);
        final boolean _tmpWifi_assistant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWifiAssistant);
        _tmpWifi_assistant = _tmp_1 != 0;
        _result.setWifi_assistant(_tmpWifi_assistant);
        final String _tmpWifi_ssid;
        _tmpWifi_ssid = _cursor.getString(_cursorIndexOfWifiSsid);
        _result.setWifi_ssid(_tmpWifi_ssid);
        final boolean _tmpUnlock_via_launch_app;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUnlockViaLaunchApp);
        _tmpUnlock_via_launch_app = _tmp_2 != 0;
        _result.setUnlock_via_launch_app(_tmpUnlock_via_launch_app);
        final boolean _tmpUnlock_via_notification;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfUnlockViaNotification);
        _tmpUnlock_via_notification = _tmp_3 != 0;
        _result.setUnlock_via_notification(_tmpUnlock_via_notification);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _result.setExtension(_tmpExtension);
        final boolean _tmpAutoUnlock;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAutoUnlock);
        _tmpAutoUnlock = _tmp_4 != 0;
        _result.setAutoUnlock(_tmpAutoUnlock);
        final boolean _tmpWait_first_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWaitFirstEvent);
        _tmpWait_first_event = _tmp_5 != 0;
        _result.setWait_first_event(_tmpWait_first_event);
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
  public GeoFence getByuId(final int uId) {
    final String _sql = "select * from GeoFence where uid like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // uId is widened to a long for binding, so every int value binds without loss.
    _statement.bindLong(_argIndex, uId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is enable geofence");
      final int _cursorIndexOfLockLat = _cursor.getColumnIndexOrThrow("lock's lat");
      final int _cursorIndexOfLockLon = _cursor.getColumnIndexOrThrow("lock's lon");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("Geofence 半徑");
      final int _cursorIndexOfWifiAssistant = _cursor.getColumnIndexOrThrow("是否使用 WiFi 輔助");
      final int _cursorIndexOfWifiSsid = _cursor.getColumnIndexOrThrow("wifi SSID");
      final int _cursorIndexOfUnlockViaLaunchApp = _cursor.getColumnIndexOrThrow("是否透過語音助理開鎖");
      final int _cursorIndexOfUnlockViaNotification = _cursor.getColumnIndexOrThrow("是否透過推播通知開鎖");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfAutoUnlock = _cursor.getColumnIndexOrThrow("auto unlock");
      final int _cursorIndexOfWaitFirstEvent = _cursor.getColumnIndexOrThrow("wait_first_event");
      final GeoFence _result;
      // As in getByLockID, only the first row found is mapped, and null is returned when no row
      // matches uId.
      if(_cursor.moveToFirst()) {
        _result = new GeoFence();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _result.setLock_id(_tmpLock_id);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        _result.setEnabled(_tmpIsEnabled);
        final double _tmpLock_lat;
        _tmpLock_lat = _cursor.getDouble(_cursorIndexOfLockLat);
        _result.setLock_lat(_tmpLock_lat);
        final double _tmpLock_lon;
        _tmpLock_lon = _cursor.getDouble(_cursorIndexOfLockLon);
        _result.setLock_lon(_tmpLock_lon);
        final int _tmpRadius;
        _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
        _result.setRadius(_tmpRadius);
        final boolean _tmpWifi_assistant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWifiAssistant);
        _tmpWifi_assistant = _tmp_1 != 0;
        _result.setWifi_assistant(_tmpWifi_assistant);
        final String _tmpWifi_ssid;
        _tmpWifi_ssid = _cursor.getString(_cursorIndexOfWifiSsid);
        _result.setWifi_ssid(_tmpWifi_ssid);
        final boolean _tmpUnlock_via_launch_app;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUnlockViaLaunchApp);
        _tmpUnlock_via_launch_app = _tmp_2 != 0;
        _result.setUnlock_via_launch_app(_tmpUnlock_via_launch_app);
        final boolean _tmpUnlock_via_notification;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfUnlockViaNotification);
        _tmpUnlock_via_notification = _tmp_3 != 0;
        _result.setUnlock_via_notification(_tmpUnlock_via_notification);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _result.setExtension(_tmpExtension);
        final boolean _tmpAutoUnlock;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAutoUnlock);
        _tmpAutoUnlock = _tmp_4 != 0;
        _result.setAutoUnlock(_tmpAutoUnlock);
        final boolean _tmpWait_first_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWaitFirstEvent);
        _tmpWait_first_event = _tmp_5 != 0;
        _result.setWait_first_event(_tmpWait_first_event);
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
  public List<GeoFence> getBySSID(final String ssid) {
    // Only fences whose SSID equals ssid exactly are returned. A null ssid matches no row and
    // gives an empty list.
    final String _sql = "select * from GeoFence where `wifi SSID` = ?";
    // One bind argument is reserved for the SSID; the branch below fills it with either NULL or
    // the string.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("lock's ID");
      final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is enable geofence");
      final int _cursorIndexOfLockLat = _cursor.getColumnIndexOrThrow("lock's lat");
      final int _cursorIndexOfLockLon = _cursor.getColumnIndexOrThrow("lock's lon");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("Geofence 半徑");
      final int _cursorIndexOfWifiAssistant = _cursor.getColumnIndexOrThrow("是否使用 WiFi 輔助");
      final int _cursorIndexOfWifiSsid = _cursor.getColumnIndexOrThrow("wifi SSID");
      final int _cursorIndexOfUnlockViaLaunchApp = _cursor.getColumnIndexOrThrow("是否透過語音助理開鎖");
      final int _cursorIndexOfUnlockViaNotification = _cursor.getColumnIndexOrThrow("是否透過推播通知開鎖");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("擴充欄位");
      final int _cursorIndexOfAutoUnlock = _cursor.getColumnIndexOrThrow("auto unlock");
      final int _cursorIndexOfWaitFirstEvent = _cursor.getColumnIndexOrThrow("wait_first_event");
      // Unlike the single-row lookups, this returns every matching fence, in no defined order, and
      // an empty list when none match.
      final List<GeoFence> _result = new ArrayList<GeoFence>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GeoFence _item;
        _item = new GeoFence();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpLock_id;
        _tmpLock_id = _cursor.getBlob(_cursorIndexOfLockId);
        _item.setLock_id(_tmpLock_id);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        _item.setEnabled(_tmpIsEnabled);
        final double _tmpLock_lat;
        _tmpLock_lat = _cursor.getDouble(_cursorIndexOfLockLat);
        _item.setLock_lat(_tmpLock_lat);
        final double _tmpLock_lon;
        _tmpLock_lon = _cursor.getDouble(_cursorIndexOfLockLon);
        _item.setLock_lon(_tmpLock_lon);
        final int _tmpRadius;
        _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final boolean _tmpWifi_assistant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWifiAssistant);
        _tmpWifi_assistant = _tmp_1 != 0;
        _item.setWifi_assistant(_tmpWifi_assistant);
        final String _tmpWifi_ssid;
        // Every row here passed the = test against the argument, so the SSID read back always
        // equals the ssid passed in.
        _tmpWifi_ssid = _cursor.getString(_cursorIndexOfWifiSsid);
        _item.setWifi_ssid(_tmpWifi_ssid);
        final boolean _tmpUnlock_via_launch_app;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUnlockViaLaunchApp);
        _tmpUnlock_via_launch_app = _tmp_2 != 0;
        _item.setUnlock_via_launch_app(_tmpUnlock_via_launch_app);
        final boolean _tmpUnlock_via_notification;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfUnlockViaNotification);
        _tmpUnlock_via_notification = _tmp_3 != 0;
        _item.setUnlock_via_notification(_tmpUnlock_via_notification);
        final String _tmpExtension;
        _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        _item.setExtension(_tmpExtension);
        final boolean _tmpAutoUnlock;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAutoUnlock);
        _tmpAutoUnlock = _tmp_4 != 0;
        _item.setAutoUnlock(_tmpAutoUnlock);
        final boolean _tmpWait_first_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWaitFirstEvent);
        _tmpWait_first_event = _tmp_5 != 0;
        _item.setWait_first_event(_tmpWait_first_event);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The same cleanup as getAll runs here: even an empty result closes the cursor and returns
      // the statement to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
