/*
 * Holds one history record as six independent string fields, each starting empty and exposed
 * through a plain getter and setter. Nothing here parses, validates or links the values, so the
 * date, time and content stay exactly as the caller supplied them.
 */
package tw.com.lordelia.smartdoorlock.data;

import androidx.annotation.NonNull;

/**
 * 歷史紀錄的資料內容
 */
public final class HistoryEventLogData {
    private String id = "";                                 //ID
    private String lockName = "";                           //門鎖名稱
    private String logNumber = "";                          //歷史編號
    /**
     * Date and time are stored apart and are never combined or compared here, so any ordering of
     * records must be built by the caller from these strings.
     */
    private String logDate = "";                            //日期
    private String logTime = "";                            //時間
    private String logContent = "";                         //歷史紀錄內容

    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(@NonNull String lockName) {
        this.lockName = lockName;
    }

    public String getLogNumber() {
        return logNumber;
    }

    public void setLogNumber(@NonNull String logNumber) {
        this.logNumber = logNumber;
    }

    public String getLogDate() {
        return logDate;
    }

    public void setLogDate(@NonNull String logDate) {
        this.logDate = logDate;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(@NonNull String logTime) {
        this.logTime = logTime;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(@NonNull String logContent) {
        this.logContent = logContent;
    }
}
