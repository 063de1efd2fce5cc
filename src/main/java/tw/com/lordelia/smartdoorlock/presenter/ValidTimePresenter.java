/*
 * Presenter that keeps a start and end date-time, a start and end time of day, and a set of chosen
 * weekdays in a shared UserData, and sends them to the view as formatted text. The layout methods
 * fill empty fields from the current clock, write the values back and pass them to the view. The
 * dialog methods open a picker through the view and hand it a callback. When the callback accepts
 * a pick, it stores the value and redraws the matching layout. setUserData must run before any
 * other method, since each of them reads userData.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.contracts.ValidTimeContract;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.dialog.DaysDialog;
import tw.com.lordelia.smartdoorlock.dialog.TimeDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Time;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

import static tw.com.lordelia.smartdoorlock.enumerations.Time.DATE;
import static tw.com.lordelia.smartdoorlock.enumerations.Time.HOUR_OF_DAY;
import static tw.com.lordelia.smartdoorlock.enumerations.Time.MINUTE;

public final class ValidTimePresenter implements ValidTimeContract.Presenter {
    /**
     * Receives every rendered value and opens the pickers; set once in the constructor.
     */
    private ValidTimeContract.View view;
    /**
     * Holds all state this presenter reads and writes; stays null until setUserData is called.
     */
    private UserData userData;
    /**
     * @param view ValidTimeContract.View
     */
    public ValidTimePresenter(@NonNull ValidTimeContract.View view){
        this.view = view;
    }

    public void setUserData(@NonNull UserData userData) {
        this.userData = userData;
    }

    @Override
    public void initializeDaysTemp() {
        // Builds the list only on first use, so weekdays the user has already chosen survive later
        // calls.
        if(userData.getDaysTemp() == null) {
            ArrayList<Pair<String, Boolean>> daysTemp = new ArrayList<>();
            String[] daysOfWeekShort = MainApplication.getInstance().getResources().getStringArray(R.array.days_of_week_short);
            // One entry per short day name; only the entry whose index equals
            // DateTimeTool.getDayOfWeek() starts checked, e.g. a result of 2 checks the third
            // name.
            for (int i = 0; i < daysOfWeekShort.length; i++)
                daysTemp.add(Pair.create(daysOfWeekShort[i], DateTimeTool.getDayOfWeek() == i));

            userData.setDaysTemp(daysTemp);
        }
    }

    @Override
    public void showStartLayout(boolean isShow) {
        LogWrapper.showLog(Log.DEBUG, "#showStartLayout", "get");

        String date, hour, minute;

        // An empty stored start date means nothing is set yet, so the current date and time with
        // no day offset is used.
        if(userData.getStartDateRecurring().isEmpty()) {
            HashMap<Time, String> timeHashMap = DateTimeTool.getDateAndTime(0, false);
            date = timeHashMap.get(DATE);
            hour = timeHashMap.get(HOUR_OF_DAY);
            // Pads a single-digit hour, so "7" becomes "07" and stored hours have the same width
            // as picked ones.
            if (hour.length() == 1) {
                hour = "0" + hour;
            }
            minute = timeHashMap.get(MINUTE);
        }else {
            date = userData.getStartDateRecurring();
            hour = userData.getStartHourRecurring();
            minute = userData.getStartMinuteRecurring();
        }

        String[] timeWithAmPm = DateTimeTool.getTimeWithAmPm(hour, minute);

        // Writing the values back, even when they were just read, means later calls and the
        // dialogs find the start already filled.
        userData.setStartDateRecurring(date);
        userData.setStartHourRecurring(hour);
        userData.setStartMinuteRecurring(minute);

        view.showStartLayout(isShow, date, timeWithAmPm[0], timeWithAmPm[1]);
    }

    @Override
    public void showEndLayout(boolean isShow, int dayOffset) {
        String date, hour, minute;

        // Same as the start layout, except the default is shifted by dayOffset days from now.
        if(userData.getEndDateRecurring().isEmpty()) {
            HashMap<Time, String> timeHashMap = DateTimeTool.getDateAndTime(dayOffset, false);
            date = timeHashMap.get(DATE);
            hour = timeHashMap.get(HOUR_OF_DAY);
            if (hour.length() == 1) {
                hour = "0" + hour;
            }
            minute = timeHashMap.get(MINUTE);
        }else {
            date = userData.getEndDateRecurring();
            hour = userData.getEndHourRecurring();
            minute = userData.getEndMinuteRecurring();
        }

        String[] timeWithAmPm = DateTimeTool.getTimeWithAmPm(hour, minute);

        userData.setEndDateRecurring(date);
        userData.setEndHourRecurring(hour);
        userData.setEndMinuteRecurring(minute);

        view.showEndLayout(isShow, date, timeWithAmPm[0], timeWithAmPm[1]);
    }

    @Override
    public void showDateAndTimeDialog(@NonNull String type, int dayOffset) {
        String date = "";
        String hour = "";
        String minute = "";
        // Selects the value set the picker starts on; any other type leaves all three empty, so
        // they fall back to the clock below.
        switch(type){
            case START_TIME:
                date = userData.getStartDateRecurring();
                hour = userData.getStartHourRecurring();
                minute = userData.getStartMinuteRecurring();
                break;
            case END_TIME:
                date = userData.getEndDateRecurring();
                hour = userData.getEndHourRecurring();
                minute = userData.getEndMinuteRecurring();
                break;
        }
        // Takes a copy of both ends before the dialog opens; the callback compares against these
        // copies, not against values stored later.
        String startDate = userData.getStartDateRecurring();
        String startHour = userData.getStartHourRecurring();
        String startMin = userData.getStartMinuteRecurring();
        String endDate = userData.getEndDateRecurring();
        String endHour = userData.getEndHourRecurring();
        String endMin = userData.getEndMinuteRecurring();
        HashMap<Time, String> timeString = DateTimeTool.getDateAndTime(dayOffset, false);

        // Fills each empty field from the current time shifted by dayOffset, so the picker never
        // starts blank.
        if (date.isEmpty())
            date = timeString.get(DATE);
        if (hour.isEmpty()) {
            hour = timeString.get(HOUR_OF_DAY);
        }
        if (minute.isEmpty())
            minute = timeString.get(MINUTE);

        // Stored dates and the picked values must match this pattern when joined as date, space,
        // hour, colon, minute; otherwise parse throws and the pick is dropped.
        final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        // The callback rebuilds the picked moment in the same pattern so both sides can be
        // compared as Dates.
        view.showDateAndTimeDialog(date, hour, minute, (nDate, nHour, nMinute) -> {

            String afterDate = nDate + " " + nHour + ":" + nMinute;

            switch (type){
                case START_TIME:
                    String endDateAndTime = endDate + " " + endHour + ":" + endMin;

                    Date currentTime = new Date(System.currentTimeMillis());
                    try {
                        Date endDTime = DAY_FORMAT.parse(endDateAndTime);
                        Date afterDateDate = DAY_FORMAT.parse(afterDate);
                        // A new start is saved and the start layout redrawn only when it falls
                        // before the end copy; an equal or later pick is only logged and
                        // discarded.
                        switch (afterDateDate.compareTo(endDTime)) {
                            case -1:
                                LogWrapper.showLog(Log.INFO, "showDateAndTimeDialog", "設定日期早於結束日期");
                                userData.setStartDateRecurring(nDate);
                                userData.setStartHourRecurring(nHour);
                                userData.setStartMinuteRecurring(nMinute);
                                showStartLayout(true);
                                break;
                            case 0:
                                LogWrapper.showLog(Log.INFO, "showDateAndTimeDialog", "設定日期等於結束日期");
                                break;
                            case 1:
                                LogWrapper.showLog(Log.INFO, "showDateAndTimeDialog", "設定日期晚於結束日期");
                                break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case END_TIME:
                    String startDateAndTime = startDate + " " + startHour + ":" + startMin;

                    try {
                        Date startDTime = DAY_FORMAT.parse(startDateAndTime);
                        Date afterDateDate = DAY_FORMAT.parse(afterDate);

                        // Mirror of the start case: a new end is kept only when it falls after the
                        // start copy, and the end layout is then redrawn with the same dayOffset.
                        switch (afterDateDate.compareTo(startDTime)) {
                            case -1:
                                LogWrapper.showLog(Log.INFO, "showDateAndTimeDialog", "設定日期早於開始日期");
                                break;
                            case 0:
                                LogWrapper.showLog(Log.INFO, "showDateAndTimeDialog", "設定日期等於開始日期");
                                break;
                            case 1:
                                LogWrapper.showLog(Log.INFO, "showDateAndTimeDialog", "設定日期晚於開始日期");
                                userData.setEndDateRecurring(nDate);
                                userData.setEndHourRecurring(nHour);
                                userData.setEndMinuteRecurring(nMinute);
                                showEndLayout(true, dayOffset);
                                break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        });
    }

    private int parseInt(@NonNull String s){
        return Integer.parseInt(s);
    }

    @Override
    public void showDaysLayout(boolean isShow) {
        // Joins the names of checked entries, each followed by a space, so checking the first and
        // third of A, B, C gives "A C ".
        ArrayList<Pair<String, Boolean>> daysTemp = userData.getDaysTemp();
        StringBuilder weekLabel = new StringBuilder();
        for(Pair<String,Boolean> item : daysTemp) {
            if (item.second)
                weekLabel.append(item.first).append(" ");
        }
        view.showDaysLayout(isShow, weekLabel.toString());
    }

    @Override
    public void showStartEndTimeLayout(boolean isShow, int dayOffset) {
        // The one-element arrays act as mutable holders; each branch below writes slot 0 before it
        // is read.
        String[] startHour = {""};
        String[] startMinute = {""};
        // An empty start hour means no time of day has been set yet; the current hour and minute
        // are used and stored right away.
        if(userData.getStartHourTemp().isEmpty()) {
            HashMap<Time, String> timeStringHashMap = DateTimeTool.getDateAndTime(0, false);
            startHour[0] = timeStringHashMap.get(HOUR_OF_DAY);
            startMinute[0] = timeStringHashMap.get(MINUTE);
            if (startHour[0].length() == 1) {
                startHour[0] = "0" + startHour[0];
            }
            userData.setStartHourTemp(startHour[0]);
            userData.setStartMinuteTemp(startMinute[0]);
        }else {
            startHour[0] = userData.getStartHourTemp();
            startMinute[0] = userData.getStartMinuteTemp();
        }
        String[] startTime = DateTimeTool.getTimeWithAmPm(startHour[0], startMinute[0]);

        String[] endHour = {""};
        String[] endMinute = {""};
        // The end time of day defaults to the clock shifted by dayOffset, then is stored, so the
        // next call reads it back instead.
        if(userData.getEndHourTemp().isEmpty()) {
            HashMap<Time, String> timeStringHashMap = DateTimeTool.getDateAndTime(dayOffset, false);
            endHour[0] = timeStringHashMap.get(HOUR_OF_DAY);
            endMinute[0] = timeStringHashMap.get(MINUTE);
            if (endHour[0].length() == 1) {
                endHour[0] = "0" + endHour[0];
            }
            userData.setEndHourTemp(endHour[0]);
            userData.setEndMinuteTemp(endMinute[0]);
        }else {
            endHour[0] = userData.getEndHourTemp();
            endMinute[0] = userData.getEndMinuteTemp();
        }
        String[] endTime = DateTimeTool.getTimeWithAmPm(endHour[0], endMinute[0]);

        LogWrapper.showLog(Log.DEBUG, "showStartEndTimeLayout", "isShow:" + isShow + ", startTime:" + startTime[0] + " " + startTime[1]);
        LogWrapper.showLog(Log.DEBUG, "showStartEndTimeLayout", "isShow:" + isShow + ", endTime:" + endTime[0] + " " + endTime[1]);

        view.showStartEndTimeLayout(isShow, startTime[0], startTime[1], endTime[0], endTime[1]);
    }

    @Override
    public void showDaysDialog() {
        // The picker returns the whole list, which replaces the stored one before the days label
        // is rebuilt.
        DaysDialog.GetDays callBack = days -> {
            userData.setDaysTemp(days);
            showDaysLayout(true);
        };

        view.showDaysDialog(userData.getDaysTemp(), callBack);
    }

    @Override
    public void showTimeDialog(@NonNull String type, int dayOffset) {
        String hour = "";
        String minute = "";
        // Selects which stored time the picker starts on; the other end is read below for the
        // order check.
        switch (type){
            case START_TIME:
                hour = userData.getStartHourTemp();
                minute = userData.getStartMinuteTemp();
                break;
            case END_TIME:
                hour = userData.getEndHourTemp();
                minute = userData.getEndMinuteTemp();
                break;
        }

        // Copies both ends before the picker opens; the callback validates against these copies.
        String startHourTemp = userData.getStartHourTemp();
        String startMinuteTemp = userData.getStartMinuteTemp();
        String endHourTemp = userData.getEndHourTemp();
        String endMinuteTemp = userData.getEndMinuteTemp();
        HashMap<Time, String> currentTime = DateTimeTool.getDateAndTime(dayOffset, false);

        // Empty stored values fall back to the clock shifted by dayOffset, unpadded as the clock
        // gives them.
        String defaultHour = hour.isEmpty() ? currentTime.get(HOUR_OF_DAY) : hour;
        String defaultMinute = minute.isEmpty() ? currentTime.get(MINUTE) : minute;

        LogWrapper.showLog(Log.DEBUG, "showTimeDialog", "defaultHour: " + defaultHour + " defaultMinute: " + defaultMinute);

        TimeDialog.GetTime callback = (hourTemp, minuteTemp) -> {
            LogWrapper.showLog(Log.DEBUG, "showTimeDialog", "after hour: " + hourTemp + " after minute: " + minuteTemp);
            // Joining hour and minute turns a time into a comparable number, e.g. "09" and "30"
            // give 930, and "17" and "00" give 1700.
            String selectedTime = hourTemp + minuteTemp;
            int selectedTimeInt = parseInt(selectedTime);

            switch (type){
                case START_TIME:
                    String endTime = endHourTemp + endMinuteTemp;
                    int endTimeInt = parseInt(endTime);
                    // A start is accepted only if it is strictly earlier than the end, so 930
                    // against 1700 is stored, while 1700 or later returns without any change or
                    // redraw.
                    if(endTimeInt <= selectedTimeInt)
                        return;
                    userData.setStartHourTemp(hourTemp);
                    userData.setStartMinuteTemp(minuteTemp);
                    break;
                case END_TIME:
                    String startTime = startHourTemp + startMinuteTemp;
                    int startTimeInt = parseInt(startTime);
                    // An end is accepted only if it is strictly later than the start; an equal or
                    // earlier pick returns without saving.
                    if(startTimeInt >= selectedTimeInt)
                        return;
                    userData.setEndHourTemp(hourTemp);
                    userData.setEndMinuteTemp(minuteTemp);
                    break;
            }

            // Redraws with no day offset. The stored values are already set, so only the
            // empty-field defaults would use the offset.
            showStartEndTimeLayout(true, 0);
        };

        view.showTimeDialog(defaultHour, defaultMinute, callback);
    }

    @Override
    public void start() {

    }
}
