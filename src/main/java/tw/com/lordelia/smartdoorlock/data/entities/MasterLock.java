/*
 * Room entity for the MasterSmartLock table. It holds a lock's ID, custom name and device name,
 * one user's index, ID, name and code, and a free-form extension string. IDs and names are byte
 * arrays, while the device name is a String. It has the same columns as UserLock plus user's name,
 * and its user_code starts at -1 instead of 0.
 */
package tw.com.lordelia.smartdoorlock.data.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Column names contain spaces, apostrophes and non-ASCII text; Room quotes them in generated SQL.
 * Renaming any of them changes the schema.
 */
@Entity(tableName = MasterLock.TABLE_NAME)
public class MasterLock {
    /**
     * The table name differs from the class name, so queries must use "MasterSmartLock" or this
     * constant.
     */
    public static final String TABLE_NAME = "MasterSmartLock";

    // 唯一ID
    @PrimaryKey(autoGenerate = true)
    private int uid;

    // 鎖的ID
    @ColumnInfo(name = "lock's ID")
    private byte[] lock_id;

    // 鎖的自訂名稱
    @ColumnInfo(name = "lock's name")
    private byte[] name;

    // 鎖的實際名稱
    @ColumnInfo(name = "lock's real name")
    private String lock_device_name;

    // user index
    @ColumnInfo(name = "user's index")
    private byte user_index;

    // user ID
    @ColumnInfo(name = "user's ID")
    private byte[] user_id;

    // user's name
    @ColumnInfo(name = "user's name")
    private byte[] user_name;

    // user's code，預設 -1
    @ColumnInfo(name = "user's code")
    private byte user_code = -1;

    // 擴充欄位
    @ColumnInfo(name = "擴充欄位")
    private String extension;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Returns the stored array reference, so edits by the caller change this entity.
     */
    public byte[] getLock_id() {
        return lock_id;
    }

    public void setLock_id(byte[] lock_id) {
        this.lock_id = lock_id;
    }

    /**
     * The custom name is raw bytes. Whoever calls setName decides the text encoding; this class
     * does not.
     */
    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public byte getUser_index() {
        return user_index;
    }

    public void setUser_index(byte user_index) {
        this.user_index = user_index;
    }

    public byte[] getUser_id() {
        return user_id;
    }

    public void setUser_id(byte[] user_id) {
        this.user_id = user_id;
    }

    public byte[] getUser_name() {
        return user_name;
    }

    public void setUser_name(byte[] user_name) {
        this.user_name = user_name;
    }

    /**
     * On a newly constructed object this is -1 until it is set or loaded from a row. That lets a
     * missing code be told apart from code 0.
     */
    public byte getUser_code() {
        return user_code;
    }

    /**
     * Any byte value is accepted, including -1, which then looks the same as the unset default.
     */
    public void setUser_code(byte user_code) {
        this.user_code = user_code;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getLock_device_name() {
        return lock_device_name;
    }

    public void setLock_device_name(String lock_device_name) {
        this.lock_device_name = lock_device_name;
    }
}
