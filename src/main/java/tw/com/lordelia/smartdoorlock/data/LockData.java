/*
 * Keeps the state of one door lock as mutable fields with getters and setters, and serves as that
 * lock's UserCode and AutoUnlockSettings object through the overridden accessors. Every field has
 * a default, so a new instance can be read before any setter runs: strings are empty, flags false,
 * numbers 0, rssi the BLE default and battery state NORMAL. No method checks or converts values;
 * each setter only stores what it is given.
 */
package tw.com.lordelia.smartdoorlock.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.data.interfaces.AutoUnlockSettings;
import tw.com.lordelia.smartdoorlock.data.interfaces.UserCode;
import tw.com.lordelia.smartdoorlock.enumerations.BatteryState;

/**
 * 門鎖的資料內容
 */
public final class LockData implements UserCode, AutoUnlockSettings {
    private String id = "";                                             //ID
    /**
     * Starts as a zero-length array rather than null, so callers can read its length before any
     * setter runs.
     */
    private byte[] identification = new byte[0];                        //辨識碼
    private String indexID = "";                                        //裝置的index ID

    private String name = "";                                           //門鎖名稱
    private String address = "";
    private String nickname = "";                                       //自訂名稱
    private boolean isOpened = false;
    private boolean isCurrent = false;
    private String adminPassword = "";

    private String username = "";
    /**
     * Plain int with default 0; no range or meaning is enforced here, so any value the caller sets
     * is kept.
     */
    private int doorDirection = 0;                                      //開門方向
    private String passcode = "";
    /**
     * Backs the UserCode interface. It starts as an empty ArrayList, getUserCode returns this same
     * list, and setUserCode swaps the reference rather than copying.
     */
    private List<String> userCode = new ArrayList<>();                    //使用者碼
    //自動開門
    private boolean autoUnlock = false;
    /**
     * Radius kept as text, not a number, so any reader must parse it and cope with the empty
     * default.
     */
    private String geofenceMeters = "";                                 //地理圍欄距離半徑(公尺)
    private boolean wifiSupport = false;
    private boolean assistantSupport = false;
    private boolean notificationSupport = false;

    //預設為-999，代表尚未取得訊號強度
    private int rssi = BleConstants.RSSI_DEFAULT_VALUE;
    private boolean tryToConnect = false;

    private boolean isOnHoliday = false;
    //電池電量是否過低
    private boolean isWeekBattery = false;
    /**
     * Stored as a single signed byte with default 0; the setter takes any byte value without
     * checks.
     */
    private byte unlockUserCode = 0;
    private boolean deletAble = false;

    /**
     * Held separately from name and nickname, with no link kept among the three.
     */
    private String lockRealName = "";

    /**
     * Battery state and the low-battery flag above have separate setters, and neither one updates
     * the other.
     */
    private BatteryState batteryState = BatteryState.NORMAL;

    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public byte[] getIdentification() {
        // Returns the stored array itself, so changes a caller makes to it alter this lock's value
        // too.
        return identification;
    }

    public void setIdentification(byte[] identification) {
        this.identification = identification;
    }

    public String getIndexID() {
        return indexID;
    }

    public void setIndexID(String indexID) {
        this.indexID = indexID;
    }

    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(@NonNull String address) {
        this.address = address;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(@NonNull String nickname) {
        this.nickname = nickname;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(@NonNull String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(@NonNull String username) {
        this.username = username;
    }

    public int getDoorDirection() {
        return doorDirection;
    }

    public void setDoorDirection(int doorDirection) {
        this.doorDirection = doorDirection;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(@NonNull String passcode) {
        this.passcode = passcode;
    }

    @Override
    public List<String> getUserCode() {
        return userCode;
    }

    @Override
    public void setUserCode(@NonNull List<String> userCode) {
        this.userCode = userCode;
    }

    @Override
    public boolean isAutoUnlock() {
        return autoUnlock;
    }

    @Override
    public void setAutoUnlock(boolean autoUnlock) {
        this.autoUnlock = autoUnlock;
    }

    @Override
    public String getGeofenceMeters() {
        return geofenceMeters;
    }

    @Override
    public void setGeofenceMeters(@NonNull String geofenceMeters) {
        this.geofenceMeters = geofenceMeters;
    }

    @Override
    public boolean isWifiSupport() {
        return wifiSupport;
    }

    @Override
    public void setWifiSupport(boolean wifiSupport) {
        this.wifiSupport = wifiSupport;
    }

    @Override
    public boolean isAssistantSupport() {
        return assistantSupport;
    }

    @Override
    public void setAssistantSupport(boolean assistantSupport) {
        this.assistantSupport = assistantSupport;
    }

    @Override
    public boolean isNotificationSupport() {
        return notificationSupport;
    }

    @Override
    public void setNotificationSupport(boolean notificationSupport) {
        this.notificationSupport = notificationSupport;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Writing the default value back marks the signal strength as not yet known again.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isTryToConnect() {
        return tryToConnect;
    }

    public void setTryToConnect(boolean tryToConnect) {
        this.tryToConnect = tryToConnect;
    }

    public boolean isOnHoliday() {
        return isOnHoliday;
    }

    public void setOnHoliday(boolean onHoliday) {
        isOnHoliday = onHoliday;
    }

    public boolean isWeekBattery() {
        return isWeekBattery;
    }

    public void setWeekBattery(boolean weekBattery) {
        isWeekBattery = weekBattery;
    }

    public byte getUnlockUserCode() {
        return unlockUserCode;
    }

    public void setUnlockUserCode(byte unlockUserCode) {
        this.unlockUserCode = unlockUserCode;
    }

    public boolean isDeletAble() {
        return deletAble;
    }

    public void setDeletAble(boolean deletAble) {
        this.deletAble = deletAble;
    }

    public String getLockRealName() {
        return lockRealName;
    }

    public void setLockRealName(String lockRealName) {
        this.lockRealName = lockRealName;
    }

    public BatteryState getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(BatteryState batteryState) {
        this.batteryState = batteryState;
    }
}
