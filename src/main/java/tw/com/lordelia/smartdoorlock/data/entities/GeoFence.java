/*
 * Room entity that stores one geofence setup per row: a lock ID as raw bytes, the lock's latitude
 * and longitude, a radius, and flags for enabling the fence, Wi-Fi assistance with an SSID, two
 * unlock triggers and automatic unlock. Room reads and writes the private fields through the
 * public getter and setter pairs, whose names follow the field names. A newly constructed object
 * has every flag off, coordinates at 0.0, a radius of 700, an empty SSID, and a null lock ID and
 * extension.
 */
package tw.com.lordelia.smartdoorlock.data.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = GeoFence.TABLE_NAME)
public class GeoFence {
    public static final String TABLE_NAME = "GeoFence";

    // 主鍵
    @PrimaryKey(autoGenerate = true)
    private int uid;

    // 對應 Lock ID
    @ColumnInfo(name = "lock's ID")
    private byte[] lock_id;

    // 是否使用 GeoFence
    @ColumnInfo(name = "is enable geofence")
    private boolean enabled = false;

    // 對應鎖的經緯度
    @ColumnInfo(name = "lock's lat")
    private double lock_lat = 0.0;

    /**
     * Pairs with lock_lat above. Both default to 0.0, so a location that was never set reads as
     * the point (0, 0) rather than null.
     */
    @ColumnInfo(name = "lock's lon")
    private double lock_lon = 0.0;

    // 設定圓型範圍大小
    @ColumnInfo(name = "Geofence 半徑")
    private int radius = 700;

    // 是否需要 WiFi 偵測
    @ColumnInfo(name = "是否使用 WiFi 輔助")
    private boolean wifi_assistant = false;
    // 指定 SSID
    @ColumnInfo(name = "wifi SSID")
    private String wifi_ssid = "";

    // 是否透過語音助理開鎖
    @ColumnInfo(name = "是否透過語音助理開鎖")
    private boolean unlock_via_launch_app = false;
    // 是否需要在進入距離後透過推播通知
    @ColumnInfo(name = "是否透過推播通知開鎖")
    private boolean unlock_via_notification = false;

    // 是否自動開鎖
    @ColumnInfo(name = "auto unlock")
    private boolean autoUnlock = false;

    // 擴充資料
    @ColumnInfo(name = "擴充欄位")
    private String extension;

    /**
     * Unlike most columns here, this column's name is the same as the field name. It is false on
     * new objects.
     */
    @ColumnInfo(name = "wait_first_event")
    private boolean wait_first_event = false;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes this entity's
     * lock ID.
     */
    public byte[] getLock_id() {
        return lock_id;
    }

    /**
     * Keeps the caller's array by reference and accepts null, since nothing is checked.
     */
    public void setLock_id(byte[] lock_id) {
        this.lock_id = lock_id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getLock_lat() {
        return lock_lat;
    }

    public void setLock_lat(double lock_lat) {
        this.lock_lat = lock_lat;
    }

    public double getLock_lon() {
        return lock_lon;
    }

    public void setLock_lon(double lock_lon) {
        this.lock_lon = lock_lon;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Stores any int unchanged, including zero or negative values. The 700 default only holds for
     * objects that never call this.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public boolean isWifi_assistant() {
        return wifi_assistant;
    }

    public void setWifi_assistant(boolean wifi_assistant) {
        this.wifi_assistant = wifi_assistant;
    }

    public String getWifi_ssid() {
        return wifi_ssid;
    }

    /**
     * The SSID starts as an empty string, but this setter can store null because no check is made.
     */
    public void setWifi_ssid(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }

    public boolean isUnlock_via_launch_app() {
        return unlock_via_launch_app;
    }

    public void setUnlock_via_launch_app(boolean unlock_via_launch_app) {
        this.unlock_via_launch_app = unlock_via_launch_app;
    }

    public boolean isUnlock_via_notification() {
        return unlock_via_notification;
    }

    public void setUnlock_via_notification(boolean unlock_via_notification) {
        this.unlock_via_notification = unlock_via_notification;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isAutoUnlock() {
        return autoUnlock;
    }

    public void setAutoUnlock(boolean autoUnlock) {
        this.autoUnlock = autoUnlock;
    }

    public boolean isWait_first_event() {
        return wait_first_event;
    }

    public void setWait_first_event(boolean wait_first_event) {
        this.wait_first_event = wait_first_event;
    }
}
