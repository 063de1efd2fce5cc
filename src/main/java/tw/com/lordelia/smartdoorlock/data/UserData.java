/*
 * Holds one user of a lock: name, admin flag, passcode and validity kind. It keeps two sets of
 * start and end times, a recurring set with dates and a temporary set with hours and minutes only,
 * plus per-day flags, user codes and an index. It implements UserCode through the userCode list.
 * All times are strings with hour and minute held apart, and no method parses them, validates them
 * or relates them to validKind; each setter only assigns.
 */
package tw.com.lordelia.smartdoorlock.data;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.data.interfaces.UserCode;
import tw.com.lordelia.smartdoorlock.enumerations.ValidKind;

/**
 * 使用者的資料內容
 */
public final class UserData implements UserCode {
    private String id = "";                                         //ID

    private String lockName = "";                                   //門鎖名稱
    private String name = "";                                       //暱稱
    private boolean isAdmin = false;                                //是否為管理者
    /**
     * One field serves both roles, and within this class only isAdmin tells which kind of passcode
     * it holds.
     */
    private String passcode = "";                                   //使用者密碼或管理者密碼

    /**
     * Defaults to FOREVER. Nothing in this class clears the time fields when the kind changes, so
     * old times stay stored after a switch.
     */
    private ValidKind validKind = ValidKind.FOREVER;                //有效方式
    //循環時間限制(週期性)
    private String startDateRecurring = "";                         //開始循環的日期
    /**
     * Hour and minute are separate strings, so a time like 9:05 takes two fields, and any zero
     * padding is whatever the caller wrote.
     */
    private String startHourRecurring = "";                         //開始"小時"
    private String startMinuteRecurring = "";                       //開始"分鐘"
    private String endDateRecurring = "";                           //結束循環的日期
    private String endHourRecurring = "";                           //結束"小時"
    private String endMinuteRecurring = "";                         //結束"分鐘"
    //每週各天是否啟用
    private ArrayList<Pair<String, Boolean>> daysTemp;
    //開始、結束時間限制(臨時性)
    private String startHourTemp = "";                              //開始"小時"
    /**
     * The temporary range keeps no dates, only an hour and a minute for its start and end.
     */
    private String startMinuteTemp = "";                            //開始"分鐘"
    private String endHourTemp = "";                                //結束"小時"
    private String endMinuteTemp = "";                              //結束"分鐘"
    //使用者碼
    private List<String> userCode = new ArrayList<>();

    //索引
    private int index = 0;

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

    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(@NonNull String passcode) {
        this.passcode = passcode;
    }

    public ValidKind getValidKind() {
        return validKind;
    }

    public void setValidKind(ValidKind validKind) {
        this.validKind = validKind;
    }

    public String getStartDateRecurring() {
        return startDateRecurring;
    }

    public void setStartDateRecurring(String startDateRecurring) {
        this.startDateRecurring = startDateRecurring;
    }

    public String getStartHourRecurring() {
        return startHourRecurring;
    }

    public void setStartHourRecurring(String startHourRecurring) {
        this.startHourRecurring = startHourRecurring;
    }

    public String getStartMinuteRecurring() {
        return startMinuteRecurring;
    }

    public void setStartMinuteRecurring(String startMinuteRecurring) {
        this.startMinuteRecurring = startMinuteRecurring;
    }

    public String getEndDateRecurring() {
        return endDateRecurring;
    }

    public void setEndDateRecurring(String endDateRecurring) {
        this.endDateRecurring = endDateRecurring;
    }

    public String getEndHourRecurring() {
        return endHourRecurring;
    }

    public void setEndHourRecurring(String endHourRecurring) {
        this.endHourRecurring = endHourRecurring;
    }

    public String getEndMinuteRecurring() {
        return endMinuteRecurring;
    }

    public void setEndMinuteRecurring(String endMinuteRecurring) {
        this.endMinuteRecurring = endMinuteRecurring;
    }

    public ArrayList<Pair<String, Boolean>> getDaysTemp() {
        // Returns the stored list itself, possibly null; changes made through it alter this user's
        // data.
        return daysTemp;
    }

    public void setDaysTemp(ArrayList<Pair<String, Boolean>> daysTemp) {
        // Keeps the caller's list reference without copying.
        this.daysTemp = daysTemp;
    }

    public String getStartHourTemp() {
        return startHourTemp;
    }

    public void setStartHourTemp(String startHourTemp) {
        this.startHourTemp = startHourTemp;
    }

    public String getStartMinuteTemp() {
        return startMinuteTemp;
    }

    public void setStartMinuteTemp(String startMinuteTemp) {
        this.startMinuteTemp = startMinuteTemp;
    }

    public String getEndHourTemp() {
        return endHourTemp;
    }

    public void setEndHourTemp(String endHourTemp) {
        this.endHourTemp = endHourTemp;
    }

    public String getEndMinuteTemp() {
        return endMinuteTemp;
    }

    public void setEndMinuteTemp(String endMinuteTemp) {
        this.endMinuteTemp = endMinuteTemp;
    }

    @Override
    public List<String> getUserCode() {
        // Returns the live list, not a copy, so adding or removing codes through it changes this
        // user.
        return userCode;
    }

    @Override
    public void setUserCode(@NonNull List<String> userCode) {
        // Swaps in the caller's list; the previous list is no longer held here.
        this.userCode = userCode;
    }

    /**
     * The index starts at 0 and is never checked against any list size in this class.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
