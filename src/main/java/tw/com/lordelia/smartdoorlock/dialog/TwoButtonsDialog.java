/*
 * Builds a two-button dialog from a custom layout and shows it through a stored fragment manager.
 * A caller gets an instance from newInstance, calls one of the init overloads to inflate and fill
 * the view and create the AlertDialog builder, and then calls show. Later, onCreateDialog turns
 * that builder into the dialog. Every init overload ends in the string-based one, so the overloads
 * differ only in how they resolve text.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;

public final class TwoButtonsDialog extends BaseDialogFragment {

    /**
     * Tag passed to show; it stays empty unless newInstance or setTag sets it.
     */
    private String tag = "";
    private FragmentManager fragmentManager;
    private AlertDialog.Builder builder;

    /**
     * Uses the fixed tag "dialog".
     */
    public static TwoButtonsDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static TwoButtonsDialog newInstance(@NonNull FragmentManager fragmentManager,
                                               @NonNull String tag) {
        // The manager and tag are kept in plain fields, not in fragment arguments.
        TwoButtonsDialog dialog = new TwoButtonsDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.tag = tag;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Only init sets builder. If init ran before show, the framework gets the custom dialog;
        // otherwise the base class supplies its own dialog.
        if (builder != null) {
            return createAlertDialog(builder);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public void init(@NonNull Context context, int arrayId, int rightButtonId,
                     int leftButtonId, View.OnClickListener rightOnClickListener,
                     View.OnClickListener leftOnClickListener) {
        // Expects a string array whose first entry is the title and whose second entry is the
        // message. An array with fewer than two entries throws ArrayIndexOutOfBoundsException.
        String[] array = context.getResources().getStringArray(arrayId);
        String title = array[0];
        String message = array[1];
        String rightButtonText = context.getString(rightButtonId);
        String leftButtonText = context.getString(leftButtonId);

        init(context, title, message, rightButtonText, leftButtonText,
                rightOnClickListener, leftOnClickListener);
    }

    public void init(@NonNull Context context, int titleId, int messageId,
                     int rightButtonId, int leftButtonId,
                     View.OnClickListener rightOnClickListener,
                     View.OnClickListener leftOnClickListener) {
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        String rightButtonText = context.getString(rightButtonId);
        String leftButtonText = context.getString(leftButtonId);

        init(context, title, message, rightButtonText, leftButtonText,
                rightOnClickListener, leftOnClickListener);
    }

    public void init(@NonNull Context context, @NonNull String title, @NonNull String message,
                     @NonNull String rightButtonText, @NonNull String leftButtonText,
                     View.OnClickListener rightOnClickListener,
                     View.OnClickListener leftOnClickListener) {
        // The throwaway ConstraintLayout only serves as a parent for resolving layout params; with
        // attachToRoot false, the root is not added to it.
        View root = LayoutInflater.from(context)
                .inflate(R.layout.dialog_two_buttons,
                        new ConstraintLayout(context), false);
        ((TextView) root.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) root.findViewById(R.id.txtMessage)).setText(message);

        Button btnRight = root.findViewById(R.id.btnRight);
        btnRight.setText(rightButtonText);
        // A null listener falls back to the inherited defaultClickListener, so neither button is
        // left without a handler.
        if (rightOnClickListener == null) {
            btnRight.setOnClickListener(defaultClickListener);
        } else {
            btnRight.setOnClickListener(rightOnClickListener);
        }

        Button btnLeft = root.findViewById(R.id.btnLeft);
        btnLeft.setText(leftButtonText);
        if (leftOnClickListener == null) {
            btnLeft.setOnClickListener(defaultClickListener);
        } else {
            btnLeft.setOnClickListener(leftOnClickListener);
        }

        root.setOnTouchListener(new BleOnTouchListener());
        // Each init call replaces the builder, so the last call made before the dialog is created
        // wins.
        builder = new AlertDialog.Builder(context);
        builder.setView(root);
    }

    public void setTag(@NonNull String tag) {
        this.tag = tag;
    }

    public void show() {
        // Only newInstance supplies a manager; without one, show does nothing.
        if (fragmentManager != null) {
            show(fragmentManager, tag);
        }
    }
}
