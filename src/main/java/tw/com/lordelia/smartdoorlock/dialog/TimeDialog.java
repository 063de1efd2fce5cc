/*
 * Lets the user choose an hour and a minute on two NumberPicker wheels and returns the chosen
 * labels through GetTime. The label arrays come from app resources read through MainApplication,
 * not from the Context passed to init. initializeNumberPicker sets up each wheel so that its value
 * is an index into its array, and the confirm handler maps both indices back to strings. init must
 * run before show so that onCreateDialog has a builder to turn into the dialog.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.annotation.SuppressLint;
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

public final class TimeDialog extends BaseDialogFragment {

    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public TimeDialog() {

    }

    public static TimeDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static TimeDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        TimeDialog dialog = new TimeDialog();

        dialog.fragmentManager = fragmentManager;

        dialog.tag = tag;

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle instanceState) {

        if (builder != null) {

            return createAlertDialog(builder);
        }

        return super.onCreateDialog(instanceState);
    }

    @NonNull
    private String[] generateDisplayedHours() {

        // Read from the application-wide resources, so the labels follow the application's
        // configuration rather than the Context given to init.
        return MainApplication.getInstance().getResources().getStringArray(R.array.default_hours);
    }

    @NonNull
    private String[] generateDisplayedMinutes() {

        return MainApplication.getInstance().getResources().getStringArray(R.array.default_minutes);
    }

    @NonNull
    private String[] generateDisplayedMinutesForCodeSleep() {

        // Returns the same default_minutes array as generateDisplayedMinutes, so both values of
        // isCodeSleepMode show the same minute list.
        return MainApplication.getInstance().getResources().getStringArray(R.array.default_minutes);
    }

    @NonNull
    private String[] generateDisplayedAmPm() {

        return DateTimeTool.AM_PM;
    }

    /**
     * Shared by both wheels. It blocks focus on the inner text field so nothing can be typed, and
     * sets the range 0 to length-1 before the labels so their count matches. It also turns off
     * wrapping at the ends and starts on the index that Tools.getCurrentIndex returns for
     * currentDefaultVal. An empty array would set a max of -1, which NumberPicker rejects.
     */
    private void initializeNumberPicker(@NonNull final NumberPicker numberPicker,
                                        @NonNull final String[] displayedValues,
                                        @NonNull final String currentDefaultVal) {

        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker.setMinValue(0);

        numberPicker.setMaxValue(displayedValues.length - 1);

        numberPicker.setWrapSelectorWheel(false);

        numberPicker.setDisplayedValues(displayedValues);

        numberPicker.setValue(Tools.getCurrentIndex(displayedValues, currentDefaultVal));
    }

    public void init(@NonNull Context context,
                     @NonNull String defaultHour,
                     @NonNull String defaultMinute,
                     @NonNull final GetTime getTime,
                     @NonNull final boolean isCodeSleepMode) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_time, new ConstraintLayout(context), false);

        // The hour and minute arrays are kept in locals because the confirm handler indexes them
        // with the pickers' values.
        final String[] displayedHours = generateDisplayedHours();

        final String[] displayedMinutes;

        // isCodeSleepMode only chooses which generator supplies the minute labels.
        if(isCodeSleepMode){

            displayedMinutes = generateDisplayedMinutesForCodeSleep();

        }else{

            displayedMinutes = generateDisplayedMinutes();
        }

        final NumberPicker pickerHour = root.findViewById(R.id.pickerHour);

        initializeNumberPicker(pickerHour, displayedHours, defaultHour);

        final NumberPicker pickerMinute = root.findViewById(R.id.pickerMinute);

        initializeNumberPicker(pickerMinute, displayedMinutes, defaultMinute);

        root.findViewById(R.id.btnConfirm).setOnClickListener(view -> {

            // For example, with hours {"00","01","02"} and minutes {"00","30"}, wheels on indices
            // 2 and 1 give getTime("02", "30"), after which the dialog closes.
            final String selectedHour = displayedHours[pickerHour.getValue()];

            final String selectedMinute = displayedMinutes[pickerMinute.getValue()];

            getTime.getTime(selectedHour, selectedMinute);

            dismiss();
        });

        // Cancel uses the inherited listener and never calls getTime.
        root.findViewById(R.id.btnCancel).setOnClickListener(defaultClickListener);

        root.setOnTouchListener(new BleOnTouchListener());

        builder = new AlertDialog.Builder(context);

        builder.setView(root);
    }

    public void setTag(@NonNull String tag) {

        this.tag = tag;
    }

    public void show() {

        if (fragmentManager != null){

            show(fragmentManager, tag);
        }
    }

    public interface GetTime {

        void getTime(@NonNull String hour, @NonNull String minute);
    }
}
