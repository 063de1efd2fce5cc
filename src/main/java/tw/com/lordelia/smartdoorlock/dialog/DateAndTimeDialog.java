/*
 * Lets the user pick a date, hour and minute on three NumberPicker wheels and hands the chosen
 * strings to a GetDateHourMinute callback. Date labels come from DateTimeTool.getDatesOfYears with
 * a year count from resources; hour and minute labels come from string-array resources. init
 * builds the pickers, preselects each one by matching the caller's strings, and keeps an
 * AlertDialog.Builder that onCreateDialog turns into the dialog. newInstance stores the
 * FragmentManager and tag that show() needs. Confirm reads each picker's index back into the same
 * array it was built from, so the returned label matches what was shown.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

/**
 * As with the other dialogs here, init must run before show(); otherwise onCreateDialog returns
 * the base class's default dialog.
 */
public final class DateAndTimeDialog extends BaseDialogFragment {
    private FragmentManager fragmentManager;
    private AlertDialog.Builder builder;

    // 判斷用 Tag
    private String tag = "";

    //---------------------------------------------------------------------------------------------
    //  Brief   :   建構子
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public DateAndTimeDialog() {    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //              getSupportFragmentManager() in Activity
    //  Return  :   DateAndTimeDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static DateAndTimeDialog newInstance(@NonNull FragmentManager fragmentManager) {
        // Uses the tag "dialog" when none is given.
        return newInstance(fragmentManager, "dialog");
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //                              getSupportFragmentManager() in Activity
    //              tag             分辨 Tag
    //  Return  :   DateAndTimeDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static DateAndTimeDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {
        // Fields are set directly on the new object, so they exist only on this instance and not
        // after the system recreates it.
        DateAndTimeDialog dialog = new DateAndTimeDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.tag = tag;

        return dialog;
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   Base Fragment 的 method
    //  Params  :   savedInstanceState
    //  Return  :   Dialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // builder is non-null only after init; a recreated fragment comes back without it and
        // takes the default path.
        if (builder != null) {
            return createAlertDialog(builder);
        }
        return super.onCreateDialog(savedInstanceState);    // 本來的預設值
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   產生出所需要顯示的資料 date (year)
    //  Params  :   none
    //  Return  :   String[]
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private String[] generateDisplayedDates() {
        // This resource sets how many years of dates the date wheel offers; DateTimeTool turns
        // that count into the label strings.
        int n_of_years = MainApplication.getInstance().getResources().getInteger(R.integer.default_future_year);
        return DateTimeTool.getDatesOfYears(n_of_years);
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   產生出所需要顯示的資料 hour
    //  Params  :   none
    //  Return  :   String[]
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private String[] generateDisplayedHours() {
        // The order of this array is the picker order, and the Confirm handler indexes the same
        // array, so hour labels and values stay aligned.
        return MainApplication.getInstance().getResources().getStringArray(R.array.default_hours);
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   產生出所需要顯示的資料 minute
    //  Params  :   none
    //  Return  :   String[]
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private String[] generateDisplayedMinutes() {
        // Same pattern as the hours: the resource order defines both what is shown and what
        // Confirm returns.
        return MainApplication.getInstance().getResources().getStringArray(R.array.default_minutes);
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   產生出所需要顯示的資料 am pm
    //  Params  :   none
    //  Return  :   String[]
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private String[] generateDisplayedAmPm() {
        // Returns the DateTimeTool.AM_PM array itself, not a copy.
        return DateTimeTool.AM_PM;
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   初始化 number picker
    //  Params  :   numberPicker
    //              displayDataArray
    //              selected
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private void initializeNumberPicker(NumberPicker numberPicker, String[] displayDataArray, String selected) {
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are chosen by scrolling and not by typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);   // 不讓子元件取得焦點
        numberPicker.setMinValue(0);
        // Values run from 0 to length-1, so a picker value is directly an index into
        // displayDataArray; for example, 24 hour labels give values 0 to 23.
        numberPicker.setMaxValue(displayDataArray.length - 1);
        numberPicker.setWrapSelectorWheel(false);   // 不循環滾動
        numberPicker.setDisplayedValues(displayDataArray);  // 要放於 minValue 和 maxValue 下面
        // With wrapping off, NumberPicker clamps out-of-range values to the min or max, so an
        // index of -1 would show the first entry.
        numberPicker.setValue(Tools.getCurrentIndex(displayDataArray, selected));
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   初始化
    //  Params  :   context     getContext()
    //              selectedDate
    //              selectedHour
    //              selectedMinute
    //              getDateHourMinute
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public void init(@NonNull final Context context,
                     @NonNull String selectedDate,
                     @NonNull String selectedHour,
                     @NonNull String selectedMinute,
                     @NonNull final GetDateHourMinute getDateHourMinute)
    {
        // The unattached ConstraintLayout is only the parent that inflate needs to resolve layout
        // params; the view is then handed to the builder.
        ConstraintLayout layout = new ConstraintLayout(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_date_and_time, layout, false);

        final String[] datesArray = generateDisplayedDates();   // 這要在 confirm button 使用
        final String[] hoursArray = generateDisplayedHours();   // 這要在 confirm button 使用
        final String[] minutesArray = generateDisplayedMinutes();   // 這要在 confirm button 使用

        // 年 YYYY
        NumberPicker pickerYears = view.findViewById(R.id.pickerYear);
        // The date list is shown on the picker with id pickerYear, and the caller's selectedDate
        // must match one of its strings to be preselected.
        initializeNumberPicker(pickerYears, datesArray, selectedDate);

        // 時 HH
        NumberPicker pickerHours = view.findViewById(R.id.pickerHour);
        initializeNumberPicker(pickerHours, hoursArray, selectedHour);

        // 分 MM
        NumberPicker pickerMinutes = view.findViewById(R.id.pickerMinute);
        initializeNumberPicker(pickerMinutes, minutesArray, selectedMinute);

        view.findViewById(R.id.btnConfirm).setOnClickListener((View v) -> {
            // getValue is the index set up in initializeNumberPicker; for example, value 5 on the
            // hour wheel returns hoursArray[5].
            String date = datesArray[pickerYears.getValue()];
            String hour = hoursArray[pickerHours.getValue()];
            String minutes = minutesArray[pickerMinutes.getValue()];

            // The callback runs before dismiss, with the labels exactly as displayed.
            getDateHourMinute.getDateHourMinute(date, hour, minutes);
            dismiss();
        });

        // Cancel uses defaultClickListener from BaseDialogFragment and never calls
        // getDateHourMinute.
        view.findViewById(R.id.btnCancel).setOnClickListener(defaultClickListener);

        // Touches on the dialog body go to a BleOnTouchListener, as in the sibling dialogs.
        view.setOnTouchListener(new BleOnTouchListener());
        builder = new AlertDialog.Builder(context);
        builder.setView(view);
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   設定 tag，因為外部可能有其它判斷用
    //  Params  :   tag     判斷用 tag
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public void setTag(@NonNull String tag) {
        // Changes the tag that the next show() call uses.
        this.tag = tag;
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   顯示 Dialog
    //  Params  :   none
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public void show() {
        // Does nothing when the instance was made with the constructor instead of newInstance,
        // because the manager is then null.
        if (this.fragmentManager != null) {
            show(this.fragmentManager, this.tag);
        }
    }

    /**
     * Receives the display strings taken from the date, hour and minute arrays, not numeric
     * values.
     */
    public interface GetDateHourMinute {
        void getDateHourMinute(@NonNull String date, @NonNull String hour, @NonNull String minute);
    }
}
