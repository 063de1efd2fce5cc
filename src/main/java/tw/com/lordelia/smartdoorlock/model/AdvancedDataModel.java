/*
 * Mutable holder for a lock's advanced settings: the lock date and time as strings, volume,
 * grouped event logs, auto-lock and its delay, holiday and sleep flags, and the start and end of
 * the sleep window. Each field starts with a default and has a plain getter and setter, except the
 * event logs, which are appended to rather than replaced.
 */
package tw.com.lordelia.smartdoorlock.model;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.enumerations.Volume;

/*
 * 程式類別：AdvancedDataModel
 */
public final class AdvancedDataModel {
    /**
     * Date and time parts are kept as strings and are never parsed or checked here; all start
     * empty.
     */
    private String dateOfLock = "";
    private String hourOfLock = "";
    private String minuteOfLock = "";
    private Volume volume = Volume.NORMAL;
    /**
     * Each pair holds a key string and that key's logs; the list object is created once and never
     * replaced.
     */
    private ArrayList<Pair<String, ArrayList<EventLog>>> eventLogs = new ArrayList<>();
    private boolean autoLock = false;
    /**
     * The delay defaults to 10, and no range is enforced, so zero or negative values are stored as
     * given.
     */
    private int timeToLock = 10;
    private boolean onHoliday = false;
    private boolean sleep = false;
    private String sleepStartHour = "";
    private String sleepStartMinute = "";
    private String sleepEndHour = "";
    private String sleepEndMinute = "";

    public String getDateOfLock() {
        return dateOfLock;
    }

    public void setDateOfLock(String dateOfLock) {
        this.dateOfLock = dateOfLock;
    }

    public String getHourOfLock() {
        return hourOfLock;
    }

    public void setHourOfLock(String hourOfLock) {
        this.hourOfLock = hourOfLock;
    }

    public String getMinuteOfLock() {
        return minuteOfLock;
    }

    public void setMinuteOfLock(String minuteOfLock) {
        this.minuteOfLock = minuteOfLock;
    }

    public Volume getVolume() {
        return volume;
    }

    public void setVolume(@NonNull Volume volume) {
        this.volume = volume;
    }

    /**
     * Returns the live list, so changes the caller makes show up in this model.
     */
    public ArrayList<Pair<String, ArrayList<EventLog>>> getEventLogs() {
        return eventLogs;
    }

    /**
     * Appends rather than replaces: two calls with two entries each leave four entries, and the
     * list passed in is not kept itself.
     */
    public void setEventLogs(@NonNull ArrayList<Pair<String, ArrayList<EventLog>>> eventLogs) {
        this.eventLogs.addAll(eventLogs);
    }

    public boolean isAutoLock() {
        return autoLock;
    }

    public void enableAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    public int getTimeToLock() {
        return timeToLock;
    }

    public void setTimeToLock(int timeToLock) {
        this.timeToLock = timeToLock;
    }

    public boolean isOnHoliday() {
        return onHoliday;
    }

    public void enableOnHoliday(boolean onHoliday) {
        this.onHoliday = onHoliday;
    }

    public boolean isSleep() {
        return sleep;
    }

    public void enableSleep(boolean sleep) {
        this.sleep = sleep;
    }

    public String getSleepStartHour() {
        return sleepStartHour;
    }

    public void setSleepStartHour(String sleepStartHour) {
        this.sleepStartHour = sleepStartHour;
    }

    public String getSleepStartMinute() {
        return sleepStartMinute;
    }

    public void setSleepStartMinute(String sleepStartMinute) {
        this.sleepStartMinute = sleepStartMinute;
    }

    public String getSleepEndHour() {
        return sleepEndHour;
    }

    public void setSleepEndHour(String sleepEndHour) {
        this.sleepEndHour = sleepEndHour;
    }

    public String getSleepEndMinute() {
        return sleepEndMinute;
    }

    public void setSleepEndMinute(String sleepEndMinute) {
        this.sleepEndMinute = sleepEndMinute;
    }
}
