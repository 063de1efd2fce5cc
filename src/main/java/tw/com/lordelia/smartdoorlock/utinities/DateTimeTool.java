/*
 * Builds date and time strings from the device calendar for pickers and display. getDate is the
 * common formatter for year, month and day, and getDatesOfYears applies it to one entry per day.
 * getDateFromBytes builds the same layout from bytes 8 to 11 of a byte array by writing each byte
 * as two hex digits. getTimeWithAmPm pairs an hour and minute text with an AM or PM label.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import tw.com.lordelia.smartdoorlock.enumerations.Time;

public final class DateTimeTool {
    /**
     * The separator is File.separator, which is "/" on Android, so dates look like YYYY/MM/DD.
     */
    public static final String   DATE_SEPARATOR = File.separator;
    public static final String[] AM_PM    = {"AM", "PM"};

    @NonNull
    public static HashMap<Time, String> getDateAndTime
            (int hoursFromNow, boolean isHalfHour) {
        GregorianCalendar calendar = new GregorianCalendar();
        // Adding to HOUR rolls the calendar into the next or previous day when needed, and the
        // date is read after the shift, so they stay consistent.
        calendar.add(Calendar.HOUR, hoursFromNow);
        String date = getDate(calendar);
        String hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) + "";
        // The minutes are "30" when isHalfHour is set and "00" otherwise. The hour is never
        // padded, so 9 o'clock gives "9".
        String minute = isHalfHour ? "30" : "00";
        HashMap<Time, String> dateAndTime = new HashMap<>();
        dateAndTime.put(Time.DATE, date);
        dateAndTime.put(Time.HOUR_OF_DAY, hourOfDay);
        dateAndTime.put(Time.MINUTE, minute);
        return dateAndTime;
    }

    @NonNull
    public static String[] getDatesOfYears(int yearsInFuture) {
        GregorianCalendar calendar = new GregorianCalendar();
        long milliSecondsNow = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, yearsInFuture);
        long milliSecondsAfterYears = calendar.getTimeInMillis();
        long difference = milliSecondsAfterYears - milliSecondsNow;
        // The millisecond gap between today and the same day yearsInFuture years on is converted
        // to whole days, with any partial day truncated. One year gives 365 or 366 days.
        int differenceInDays = (int) TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        GregorianCalendar jumpCalendar = new GregorianCalendar();
        String[] dates = new String[differenceInDays];
        for (int i = 0; i < dates.length; i++) {
            // Entry 0 is today, and each later entry moves the same calendar forward by one day.
            if (i > 0) {
                jumpCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            dates[i] = DateTimeTool.getDate(jumpCalendar);
        }
        return dates;
    }

    public static int getDayOfWeek() {
        GregorianCalendar calendar = new GregorianCalendar();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the result is 0 for Sunday
        // through 6 for Saturday.
        return (calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }

    @NonNull
    public static String[] getTimeWithAmPm(@NonNull String hour, @NonNull String minute) {
        String[] timeWithAmPm = new String[2];
        int hours = Integer.parseInt(hour);
        // Only the label is chosen here; the hour text itself is not converted to 12-hour form.
        // For example, "15" and "00" give {"15:00", "PM"}, and "0" gives AM. parseInt throws on
        // text that is not a number.
        if (hours > 12) {
            timeWithAmPm[1] = AM_PM[1];
        } else if (hours == 0) {
            timeWithAmPm[1] = AM_PM[0];
        } else if (hours == 12) {
            timeWithAmPm[1] = AM_PM[1];
        } else {
            timeWithAmPm[1] = AM_PM[0];
        }
        timeWithAmPm[0] = hour + ":" + minute;
        return timeWithAmPm;
    }

    @NonNull
    public static String getDate(@NonNull GregorianCalendar calendar) {
        int[] ymd = new int[3];
        ymd[0] = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added. Month and day are padded to two digits; the
        // year is not.
        ymd[1] = calendar.get(Calendar.MONTH) + 1;
        ymd[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return ymd[0] + DATE_SEPARATOR + addZero(ymd[1]) + DATE_SEPARATOR + addZero(ymd[2]);
    }

    @NonNull
    public static String getDateFromBytes(@NonNull byte[] bytes) {
        String[] ymd = new String[3];
        // The array must hold at least 12 bytes. Each byte is written as two hex digits, so bytes
        // 0x12 and 0x34 give year text "1234", and 0x1A gives "1A".
        String yearHigh = byteToStr(bytes[8]);
        String yearLow = byteToStr(bytes[9]);
        ymd[0] = yearHigh + yearLow;
        ymd[1] = byteToStr(bytes[10]);
        ymd[2] = byteToStr(bytes[11]);
        return ymd[0] + DATE_SEPARATOR + ymd[1] + DATE_SEPARATOR + ymd[2];
    }

    private static String addZero(int number) {
        return (number < 10) ? "0" + number : "" + number;
    }

    public static String byteToStr(byte item) {
        // A byte formatted with %02X is shown unsigned, so -1 gives "FF" and 5 gives "05".
        return String.format("%02X", item);
    }
}
