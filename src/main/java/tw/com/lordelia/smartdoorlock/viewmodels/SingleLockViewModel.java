/*
 * Holds each editable setting of one lock as its own LiveData, so each form field can be bound and
 * observed separately, plus the passcode index as a plain byte. init seeds them with blank or
 * false values before a screen binds, apart from the auto-unlock action and the Wi-Fi name, which
 * stay null until set. Every LiveData setter uses setValue, so the setters, init and the two
 * lazily seeding getters need the main thread. showData writes a one-shot dump of the current
 * values to the debug log.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class SingleLockViewModel extends BaseViewModel {
    /**
     * LiveData holds the array reference; changing its bytes in place notifies nobody, so pass a
     * new array to setId.
     */
    private final MutableLiveData<byte[]> liveDataId = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataName = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataNickname = new MutableLiveData<>();
    private final MutableLiveData<Boolean> liveDataIsCurrentOne = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataAdminPassword = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataUsername = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataPasscode = new MutableLiveData<>();
    private final MutableLiveData<List<String>> liveDataUserCode = new MutableLiveData<>();
    private final MutableLiveData<Boolean> liveDataAutoUnlockAction = new MutableLiveData<>();
    private final MutableLiveData<Boolean> liveDataAutoUnlock = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataGeofenceMeters = new MutableLiveData<>();
    private final MutableLiveData<Boolean> liveDataWiFiSupport = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataWiFiName = new MutableLiveData<>();
    private final MutableLiveData<String> liveDataWiFiSSID = new MutableLiveData<>();
    private final MutableLiveData<Boolean> liveDataAssistantSupport = new MutableLiveData<>();
    private final MutableLiveData<Boolean> liveDataNotificationSupport = new MutableLiveData<>();

    /**
     * Not LiveData, so changes are not observed; init resets it to zero.
     */
    private byte passcodeIndex = 0x00;

    public SingleLockViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Must run on the main thread. Calling it again wipes any loaded lock back to these defaults.
     */
    public void init() {
        setId(new byte[0]);
        setName("");
        setNickname("");
        setCurrentOne(false);
        setAdminPassword("");
        setUsername("");
        setPasscode("");
        setUserCode(new ArrayList<>());
        setAutoUnlock(false);
        // The default radius is stored as the string "700", not as a number.
        setGeofenceMeters("700");
        setSupportedByWiFi(false);
        setWiFiSSID("");
        setSupportedByAssistant(false);
        setSupportedByNotification(false);
        setPasscodeIndex((byte) 0x00);
    }

    //  Id

    @NonNull
    public MutableLiveData<byte[]> getLiveDataId() {
        return liveDataId;
    }

    @MainThread
    public void setId(@NonNull byte[] id) {
        liveDataId.setValue(id);
    }

    //  Name

    @NonNull
    public MutableLiveData<String> getLiveDataName() {
        return liveDataName;
    }

    @MainThread
    public void setName(@NonNull String name) {
        liveDataName.setValue(name);
    }

    //  Nickname

    @NonNull
    public MutableLiveData<String> getLiveDataNickname() {
        return liveDataNickname;
    }

    @MainThread
    public void setNickname(@NonNull String nickname) {
        liveDataNickname.setValue(nickname);
    }

    //  IsCurrentOne

    @NonNull
    public MutableLiveData<Boolean> getLiveDataIsCurrentOne() {
        // Null until init or setCurrentOne runs.
        return liveDataIsCurrentOne;
    }

    @MainThread
    public void setCurrentOne(boolean currentOne) {
        // Autoboxed, so the stored value is never null once set.
        liveDataIsCurrentOne.setValue(currentOne);
    }

    //  AdminPassword

    @NonNull
    public MutableLiveData<String> getLiveDataAdminPassword() {
        return liveDataAdminPassword;
    }

    @MainThread
    public void setAdminPassword(@NonNull String adminPassword) {
        liveDataAdminPassword.setValue(adminPassword);
    }

    //  UserName

    @NonNull
    public MutableLiveData<String> getLiveDataUsername() {
        return liveDataUsername;
    }

    @MainThread
    public void setUsername(@NonNull String username) {
        liveDataUsername.setValue(username);
    }

    //  Passcode

    @NonNull
    public MutableLiveData<String> getLiveDataPasscode() {
        return liveDataPasscode;
    }

    @MainThread
    public void setPasscode(@NonNull String passcode) {
        liveDataPasscode.setValue(passcode);
    }

    //  User Code

    @NonNull
    public MutableLiveData<List<String>> getLiveDataUserCode() {

        // Seeds an empty list on first read, so callers and showData can use the value without a
        // null check.
        if (liveDataUserCode.getValue() == null)
            setUserCode(new ArrayList<>());

        return liveDataUserCode;
    }

    @MainThread
    public void setUserCode(@NonNull List<String> userCode) {
        // The list is stored as given; adding to it afterwards does not notify observers until it
        // is set again.
        liveDataUserCode.setValue(userCode);
    }

    //  Auto Unlock Action

    @NonNull
    public MutableLiveData<Boolean> getLiveDataAutoUnlockAction() {
        return liveDataAutoUnlockAction;
    }

    @MainThread
    public void setAutoUnlockAction(boolean autoUnlockAction) {
        liveDataAutoUnlockAction.setValue(autoUnlockAction);
    }

    //  Auto Unlock

    @NonNull
    public MutableLiveData<Boolean> getLiveDataAutoUnlock() {
        return liveDataAutoUnlock;
    }

    @MainThread
    public void setAutoUnlock(boolean autoUnlock) {
        liveDataAutoUnlock.setValue(autoUnlock);
    }

    //  Geofence Meters

    @NonNull
    public MutableLiveData<String> getLiveDataGeofenceMeters() {
        return liveDataGeofenceMeters;
    }

    @MainThread
    public void setGeofenceMeters(@NonNull String meters) {
        // Holds whatever text the caller gives; nothing here checks that it is numeric.
        liveDataGeofenceMeters.setValue(meters);
    }

    //  Supported by Wi-Fi

    @NonNull
    public MutableLiveData<Boolean> getLiveDataWiFiSupport() {

        // The first read seeds false, so observers see a definite value even before init.
        if (liveDataWiFiSupport.getValue() == null)
            setSupportedByWiFi(false);

        return liveDataWiFiSupport;
    }

    @MainThread
    public void setSupportedByWiFi(boolean wifiSupport) {
        liveDataWiFiSupport.setValue(wifiSupport);
    }

    //  Wi-Fi Name

    @NonNull
    public MutableLiveData<String> getLiveDataWiFiName() {
        return liveDataWiFiName;
    }

    /**
     * Not marked NonNull, so null can be stored and shown.
     */
    @MainThread
    public void setWiFiName(String wifiName) {
        liveDataWiFiName.setValue(wifiName);
    }

    //  Wi-Fi SSID

    public MutableLiveData<String> getLiveDataWiFiSSID() {
        return liveDataWiFiSSID;
    }

    /**
     * Also accepts null.
     */
    @MainThread
    public void setWiFiSSID(String ssid) {
        liveDataWiFiSSID.setValue(ssid);
    }

    //  Supported by Assistant

    @NonNull
    public MutableLiveData<Boolean> getLiveDataAssistantSupport() {
        return liveDataAssistantSupport;
    }

    @MainThread
    public void setSupportedByAssistant(boolean assistantSupport) {
        liveDataAssistantSupport.setValue(assistantSupport);
    }

    //  Supported by Notification

    @NonNull
    public MutableLiveData<Boolean> getLiveDataNotificationSupport() {
        return liveDataNotificationSupport;
    }

    @MainThread
    public void setSupportedByNotification(boolean notification) {
        liveDataNotificationSupport.setValue(notification);
    }

    //  Passcode Index

    public byte getPasscodeIndex() {
        return passcodeIndex;
    }

    /**
     * Any byte is accepted; no range is enforced.
     */
    public void setPasscodeIndex(byte passcodeIndex) {
        this.passcodeIndex = passcodeIndex;
    }

    //  Show Data

    public void showData() {

        //  Secrets are masked so they never reach the log.
        String lockName = "Lock Name: " + getLiveDataName().getValue();
        // Only presence is logged: "abc" prints as "Admin Password: ***" and an unset value as
        // "null", so neither the content nor the length appears.
        String adminPassword = "\nAdmin Password: " + (getLiveDataAdminPassword().getValue() == null ? "null" : "***");
        String passcode = "\nPasscode: " + (getLiveDataPasscode().getValue() == null ? "null" : "***");
        String lockNickname = "\nLock Nickname: " + getLiveDataNickname().getValue();
        String userName = "\nUsername: " + getLiveDataUsername().getValue();
        // Relies on the getter's seeding; a null list would throw here.
        String userCodeList = "\nUser Code: " + getLiveDataUserCode().getValue().toString();
        String autoUnlock = "\nAuto Unlock: " + getLiveDataAutoUnlock().getValue();
        String meters = "\nMeters: " + getLiveDataGeofenceMeters().getValue();
        // This getter may seed false as a side effect, so showData can change state and needs the
        // main thread.
        String wifi = "\nWi-Fi Support: " + getLiveDataWiFiSupport().getValue();
        String wifiName = "\nWi-Fi Name: " + getLiveDataWiFiName().getValue();
        String wifiSSID = "\nWi-Fi SSID: " + getLiveDataWiFiSSID().getValue();
        String assistant = "\nAssistant Support: " + getLiveDataAssistantSupport().getValue();
        String notification = "\nNotification Support: " + getLiveDataNotificationSupport().getValue();

        // Unset values appear as "null" through string concatenation instead of throwing.
        LogWrapper.showLog(Log.DEBUG, "SingleLockViewModel#showData", lockName + adminPassword + passcode
                + lockNickname + userName + userCodeList + autoUnlock + meters + wifi + wifiName + wifiSSID + assistant + notification);
    }
}
