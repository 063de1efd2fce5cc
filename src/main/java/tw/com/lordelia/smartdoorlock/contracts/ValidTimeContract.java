/*
 * Declares the view and presenter for editing a user's valid times. Presenter calls take booleans,
 * a kind string and an int dayOffset. The matching view calls receive finished strings for date,
 * hour, minute and days, and never a dayOffset. The view then lays those strings out or opens a
 * date, time or days dialog with a callback.
 */
package tw.com.lordelia.smartdoorlock.contracts;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.dialog.DateAndTimeDialog;
import tw.com.lordelia.smartdoorlock.dialog.DaysDialog;
import tw.com.lordelia.smartdoorlock.dialog.TimeDialog;
import tw.com.lordelia.smartdoorlock.util.BasePresenter;

/**
 * 開始結束時間編輯畫面的 View 與 Presenter 介面
 */
public interface ValidTimeContract {
    interface View {
        void showDateAndTimeDialog(@NonNull String title, @NonNull String date, @NonNull String time,
                                   @NonNull DateAndTimeDialog.GetDateHourMinute callback);

        /**
         * The days list pairs a label with an on/off flag, the same shape UserData keeps in
         * daysTemp.
         */
        void showDaysDialog(@NonNull ArrayList<Pair<String, Boolean>> daysTemp, @NonNull DaysDialog.GetDays callback);

        void showDaysLayout(boolean isChecked, @NonNull String days);

        void showEndLayout(boolean isChecked, @NonNull String date, @NonNull String hour, @NonNull String minute);

        void showStartEndTimeLayout(boolean isChecked, @NonNull String startDate, @NonNull String startTime,
                                    @NonNull String endDate, @NonNull String endTime);

        void showStartLayout(boolean isChecked, @NonNull String date, @NonNull String hour, @NonNull String minute);

        void showTimeDialog(@NonNull String title, @NonNull String time, @NonNull TimeDialog.GetTime callback);
    }

    interface Presenter extends BasePresenter {
        /**
         * Fixed names for the two ends of a range; a String like these fits the vKind parameter of
         * showDateAndTimeDialog and showTimeDialog.
         */
        String START_TIME = "START_TIME";
        String END_TIME = "END_TIME";

        void initializeDaysTemp();

        void showDateAndTimeDialog(@NonNull String vKind, int dayOffset);

        void showDaysDialog();

        void showDaysLayout(boolean isChecked);

        void showEndLayout(boolean isChecked, int dayOffset);

        void showStartEndTimeLayout(boolean isChecked, int dayOffset);

        /**
         * Unlike showEndLayout and showStartEndTimeLayout, this presenter call takes no dayOffset.
         */
        void showStartLayout(boolean isChecked);

        void showTimeDialog(@NonNull String vKind, int dayOffset);
    }
}
