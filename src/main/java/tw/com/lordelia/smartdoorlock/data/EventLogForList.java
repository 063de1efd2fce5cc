/*
 * Holds the two strings kept for one entry in the history list: a log number and a lock name.
 */
package tw.com.lordelia.smartdoorlock.data;

import androidx.annotation.NonNull;

/**
 * 歷史紀錄清單的資料內容
 */
public final class EventLogForList {
    /**
     * Both fields start as empty strings, so the getters return "" rather than null until a setter
     * runs.
     */
    private String logNumber = "";                            //歷史編號
    private String lockName = "";                             //門鎖名稱

    public String getLogNumber() {
        return logNumber;
    }

    public void setLogNumber(@NonNull String logNumber) {
        this.logNumber = logNumber;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(@NonNull String lockName) {
        this.lockName = lockName;
    }
}
