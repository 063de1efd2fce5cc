/*
 * Lets the user pick one string from a list on a NumberPicker wheel, and returns the chosen
 * string, not its index, through GetSingleItem. The picker's value is an index into the same
 * displayedValues array that the confirm handler later reads. As with the other dialogs, init
 * builds the view and builder, show displays it through the stored FragmentManager, and
 * onCreateDialog falls back to the base dialog if init never ran.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public final class SingleItemDialog extends BaseDialogFragment{

    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public SingleItemDialog() {

    }

    public static SingleItemDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static SingleItemDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        SingleItemDialog dialog = new SingleItemDialog();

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

    public void init(@NonNull Context context,
                     @NonNull final String[] displayedValues,
                     @NonNull String currentDefaultVal,
                     @NonNull final GetSingleItem getSingleItem) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_single_item, new ConstraintLayout(context), false);

        final NumberPicker picker = root.findViewById(R.id.numberPicker);

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // keyboard does not open and values cannot be typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker.setMinValue(0);

        // Indices run from 0 to length-1, one per label. An empty array gives a max of -1, which
        // NumberPicker rejects. The range is set before the labels so that their count matches it.
        picker.setMaxValue(displayedValues.length - 1);

        picker.setWrapSelectorWheel(false);

        picker.setDisplayedValues(displayedValues);

        // Tools.getCurrentIndex maps currentDefaultVal to the starting index.
        picker.setValue(Tools.getCurrentIndex(displayedValues, currentDefaultVal));

        final Button btnRight = root.findViewById(R.id.btnRight);

        btnRight.setText(R.string.confirm);

        btnRight.setOnClickListener(view -> {

            // For example, with {"1", "5", "10"} and the wheel on index 2, "10" is passed to
            // getItem and then the dialog closes. Cancel never calls getItem.
            getSingleItem.getItem(displayedValues[picker.getValue()]);

            this.dismiss();
        });

        final Button btnLeft = root.findViewById(R.id.btnLeft);

        btnLeft.setText(R.string.cancel);

        btnLeft.setOnClickListener(defaultClickListener);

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

    public interface GetSingleItem {

        void getItem(String item);
    }
}
