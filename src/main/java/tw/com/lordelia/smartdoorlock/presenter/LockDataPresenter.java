/*
 * Wraps one LockData record that is built up while a lock is configured. newLockDataInstance
 * creates the record, setters fill its name, admin password, user codes, door direction, geofence
 * distance and feature flags, and getters read them back. showData writes a debug summary of the
 * record. Every accessor forwards to the current record, so newLockDataInstance must run first,
 * and calling it again drops the earlier values. No value is validated here.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.util.BasePresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class LockDataPresenter implements BasePresenter {

    /**
     * Null until newLockDataInstance runs; any accessor called before then throws
     * NullPointerException.
     */
    private LockData lockData;

    /**
     * Replaces the reference, so values set earlier can no longer be reached through this
     * presenter.
     */
    public void newLockDataInstance() {
        lockData = new LockData();
    }

    public String getLockName() {
        return lockData.getName();
    }

    public void setLockName(@NonNull String lockName) {
        lockData.setName(lockName);
    }

    public void setAdminPassword(@NonNull String adminPassword) {
        lockData.setAdminPassword(adminPassword);
    }

    public String getUsername() {
        return lockData.getUsername();
    }

    public void setUsername(@NonNull String username) {
        lockData.setUsername(username);
    }

    public void setUserCode(@NonNull ArrayList<String> userCode) {
        lockData.setUserCode(userCode);
    }

    /**
     * The int is passed on unchanged, with no range check here.
     */
    public void setDoorDirection(int doorDirection) {
        lockData.setDoorDirection(doorDirection);
    }

    public boolean isAutoUnlock() {
        return lockData.isAutoUnlock();
    }

    public void setAutoUnlock(boolean autoUnlock) {
        lockData.setAutoUnlock(autoUnlock);
    }

    /**
     * The geofence distance is kept as a String in both directions, not parsed as a number.
     */
    public String getGeofenceMeters() {
        return lockData.getGeofenceMeters();
    }

    public void setGeofenceMeters(@NonNull String GeofenceMeters) {
        lockData.setGeofenceMeters(GeofenceMeters);
    }

    public boolean isWifiSupport() {
        return lockData.isWifiSupport();
    }

    public void setWifiSupport(boolean wifiSupport) {
        lockData.setWifiSupport(wifiSupport);
    }

    public boolean isAssistantSupport() {
        return lockData.isAssistantSupport();
    }

    public void setAssistantSupport(boolean assistantSupport) {
        lockData.setAssistantSupport(assistantSupport);
    }

    public boolean isNotificationSupport() {
        return lockData.isNotificationSupport();
    }

    public void setNotificationSupport(boolean notificationSupport) {
        lockData.setNotificationSupport(notificationSupport);
    }

    public void setPasscode(@NonNull String passcode) {
        lockData.setPasscode(passcode);
    }

    public String getPasscode() {
        return lockData.getPasscode();
    }

    public void setNickname(@NonNull String nickname) {
        lockData.setNickname(nickname);
    }

    public String getNickname() {
        return lockData.getNickname();
    }

    @Override
    public void start() {
    }

    /**
     * Builds one newline-separated string, each line a label then a value, and logs it at DEBUG
     * level through LogWrapper under the tag LockDataPresenter#showData.
     */
    public void showData() {
        String nameString = "Lock Name: " + lockData.getName();
        // Secrets are masked so they never reach the log
        String passString = "\nAdmin Password: ***";
        String code = "\nPasscode: ***";
        String alias = "\nLock Nickname: " + lockData.getNickname();
        String name = "\nUsername: " + lockData.getUsername();
        // Concatenation uses the string form of whatever getUserCode returns.
        String userCode = "\nUser Code: " + lockData.getUserCode();
        String auto = "\nAuto Unlock: " + lockData.isAutoUnlock();
        String meters = "\nMeters: " + lockData.getGeofenceMeters();
        String wifi = "\nWi-Fi Support: " + lockData.isWifiSupport();
        String google = "\nAssistant Support: " + lockData.isAssistantSupport();
        String notification = "\nNotification Support: " + lockData.isNotificationSupport();

        // The order here fixes the order of lines in the log; only the admin password and passcode
        // are hidden.
        String log = nameString + passString + code + alias + name + userCode + auto + meters + wifi + google + notification;

        LogWrapper.showLog(Log.DEBUG, "LockDataPresenter#showData", log);
    }

}
