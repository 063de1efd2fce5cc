package tw.com.lordelia.smartdoorlock.data.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity for the EventLog table: one row per event log entry saved to the phone. The rows of
 * one save share the same log_number.
 */
@Entity(tableName = EventLog.TABLE_NAME)
public class EventLog {
    /**
     * Room uses this name for the table. Renaming it needs a migration.
     */
    public static final String TABLE_NAME = "EventLog";

    // 唯一ID
    @PrimaryKey(autoGenerate = true)
    private int id;

    // 儲存批次編號 (yyyyMMddHHmmss)
    @ColumnInfo(name = "logNumber")
    private String log_number;

    // 鎖的名稱
    @ColumnInfo(name = "lockName")
    private String lock_name;

    // 日期
    @ColumnInfo(name = "logDate")
    private String log_date;

    // 時間
    @ColumnInfo(name = "logTime")
    private String log_time;

    // 內容
    @ColumnInfo(name = "logContent")
    private String log_content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLog_number() {
        return log_number;
    }

    public void setLog_number(String log_number) {
        this.log_number = log_number;
    }

    public String getLock_name() {
        return lock_name;
    }

    public void setLock_name(String lock_name) {
        this.lock_name = lock_name;
    }

    public String getLog_date() {
        return log_date;
    }

    public void setLog_date(String log_date) {
        this.log_date = log_date;
    }

    public String getLog_time() {
        return log_time;
    }

    public void setLog_time(String log_time) {
        this.log_time = log_time;
    }

    public String getLog_content() {
        return log_content;
    }

    public void setLog_content(String log_content) {
        this.log_content = log_content;
    }
}
