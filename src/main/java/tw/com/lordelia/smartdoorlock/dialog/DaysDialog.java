/*
 * Shows seven weekday rows with checkboxes, restores their checked state from a list the caller
 * supplies, and returns the new states through a GetDays callback. Each row's view tag holds its
 * Boolean checked state; clickListenerLambda flips that tag and swaps the checkbox drawable to
 * match. init calls initializeDays to set up the rows, then wires Confirm to rebuild a list of
 * pairs from the short day labels and the row tags. As in the sibling dialogs, newInstance stores
 * the FragmentManager and tag for show(), and init must run first so onCreateDialog has a builder.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;

public final class DaysDialog extends BaseDialogFragment {
    private FragmentManager fragmentManager;
    private AlertDialog.Builder builder;

    // 判斷用 Tag
    private String tag = "";

    //---------------------------------------------------------------------------------------------
    //  Brief   :   建構子
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public DaysDialog() {   }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //              getSupportFragmentManager() in Activity
    //  Return  :   DaysDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static DaysDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //                              getSupportFragmentManager() in Activity
    //              tag             分辨 Tag
    //  Return  :   DaysDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static DaysDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {
        DaysDialog dialog = new DaysDialog();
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
        // The builder exists only after init; without it, the base class's default dialog is
        // returned.
        if (builder != null)
            return createAlertDialog(builder);

        return super.onCreateDialog(savedInstanceState);    // 本來的預設值
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   click listener lambda
    //  Params  :   view        被按的物件
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private View.OnClickListener clickListenerLambda = (View view) -> {
        // The row is disabled while its tag and drawable change, then enabled again before the
        // listener returns.
        view.setEnabled(false);
        // The tag must already be a Boolean. initializeDays sets it to false before any click,
        // because unboxing a null tag would throw.
        if ((boolean) view.getTag()) {
            // checkbox_0 goes with tag false and checkbox_1 with tag true, so the image always
            // shows the stored state.
            view.findViewById(R.id.vCheckbox).setBackgroundResource(R.drawable.checkbox_0);
            view.setTag(false);
        } else {
            view.findViewById(R.id.vCheckbox).setBackgroundResource(R.drawable.checkbox_1);
            view.setTag(true);
        }
        view.setEnabled(true);
    };

    //---------------------------------------------------------------------------------------------
    //  Brief   :   初始化 Days 的狀態
    //  Params  :   context
    //              view            layout
    //              daysAndStatus   上一次記錄的日期和狀態
    //  Return  :   ArrayList<View>
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    private ArrayList<View> initializeDays(@NonNull Context context, @NonNull View view, @NonNull ArrayList<Pair<String, Boolean>> daysAndStatus) {
        // Rows are collected in the order of daysLayoutIds so that Confirm can read them by the
        // same index.
        ArrayList<View> daysArray = new ArrayList<>();

        // The Sunday-to-Saturday order ties index i to the i-th full label, the i-th entry of
        // daysAndStatus and the i-th short label used on Confirm.
        int[] daysLayoutIds = {R.id.layoutSunday,
                R.id.layoutMonday,
                R.id.layoutTuesday,
                R.id.layoutWednesday,
                R.id.layoutThursday,
                R.id.layoutFriday,
                R.id.layoutSaturday};

        // days_of_week needs at least seven labels, one per layout id, or daysLabel[i] throws.
        String[] daysLabel = context.getResources().getStringArray(R.array.days_of_week);

        // Runs exactly seven times, once per entry in daysLayoutIds.
        for (int i = 0; i < daysLayoutIds.length; ++i) {
            View dayLayout =  view.findViewById(daysLayoutIds[i]);
            dayLayout.setOnClickListener(clickListenerLambda);
            // The tag is set to false before the state is restored, so the performClick below
            // flips it to true exactly once.
            dayLayout.setTag(false);    // 預設狀態
            ((TextView) dayLayout.findViewById(R.id.txtDay)).setText(daysLabel[i]);

            // 恢復狀態
            if (daysAndStatus.get(i).second) {
                // daysAndStatus needs at least seven entries in Sunday-first order, and only its
                // Boolean is read. A true entry is replayed as a click, which reuses the toggle to
                // set both the tag and the drawable; a null Boolean would throw on unboxing.
                dayLayout.performClick();
            }

            // Kept in the same Sunday-first order for Confirm to read.
            daysArray.add(dayLayout);
        }

        return daysArray;
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   初始化
    //  Params  :   context         getContext()
    //              daysAndStatus   上一次記錄的日期和狀態
    //              getDays         回傳資料
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public void init(final @NonNull Context context, @NonNull ArrayList<Pair<String, Boolean>> daysAndStatus, @NonNull final GetDays getDays) {
        ConstraintLayout layout = new ConstraintLayout(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_days, layout, false);

        // 星期
        final ArrayList<View> daysArray = initializeDays(context, view, daysAndStatus);

        // Confirm builds a new list rather than editing daysAndStatus, so the caller's list is
        // left as it was passed in.
        view.findViewById(R.id.btnConfirm).setOnClickListener((View v) -> {
            ArrayList<Pair<String, Boolean>> newDaysAndStatus = new ArrayList<>();
            // Returned pairs carry labels from days_of_week_short, not the full names shown. Pair
            // 0 combines the first short label with the Sunday row's tag.
            String[] daysLabel = context.getResources().getStringArray(R.array.days_of_week_short);

            // The loop length follows the short-label array; more than seven entries would make
            // daysArray.get(i) throw.
            for (int i = 0; i < daysLabel.length; ++i) {
                Pair<String, Boolean> day = Pair.create(daysLabel[i], (Boolean) daysArray.get(i).getTag());
                newDaysAndStatus.add(day);
            }

            // The callback runs before dismiss and gets a fresh list.
            getDays.getDays(newDaysAndStatus);
            dismiss();
        });

        // Cancel uses defaultClickListener from BaseDialogFragment and never calls getDays.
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
        // Does nothing when the instance was made with the constructor instead of newInstance.
        if (this.fragmentManager != null) {
            show(this.fragmentManager, this.tag);
        }
    }

    /**
     * Receives one pair per short label in Sunday-first row order; each pair holds the label and
     * whether that row was checked.
     */
    public interface GetDays {
        void getDays(@NonNull ArrayList<Pair<String, Boolean>> daysAndStatus);
    }
}
