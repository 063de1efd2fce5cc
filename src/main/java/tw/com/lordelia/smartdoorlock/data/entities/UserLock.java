/*
 * Room entity for the UserSmartLock table. Its columns match MasterLock's except that it has no
 * user's name column. Each row links a lock ID and names with a user's index, ID and code, plus an
 * extension string. Byte arrays are stored and returned by reference through the getter and setter
 * pairs Room uses.
 */
package tw.com.lordelia.smartdoorlock.data.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Column names match MasterLock's, but this entity lives in its own table, so rows in the two are
 * independent.
 */
@Entity(tableName = UserLock.TABLE_NAME)
public class UserLock {
    /**
     * Distinct from MasterLock's "MasterSmartLock", which keeps user-lock rows apart from
     * master-lock rows.
     */
    public static final String TABLE_NAME = "UserSmartLock";

    // 唯一 ID
    @PrimaryKey(autoGenerate = true)
    private int uid;

    // 鎖的 ID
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

    // user's code
    @ColumnInfo(name = "user's code")
    private byte user_code;

    // 擴充欄位
    @ColumnInfo(name = "擴充欄位")
    private String extension;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public byte[] getLock_id() {
        return lock_id;
    }

    public void setLock_id(byte[] lock_id) {
        this.lock_id = lock_id;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    /**
     * The index is a signed byte, so values above 127 read back as negative numbers.
     */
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

    /**
     * Unlike MasterLock, no default is set, so a new object reports code 0 until it is assigned or
     * loaded.
     */
    public byte getUser_code() {
        return user_code;
    }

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
