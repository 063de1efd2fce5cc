/*
 * Shows a yes/no confirmation whose message comes from a string resource, and runs a
 * ConfirmSomething callback only when the user confirms. The usual order is newInstance, init,
 * show. init prepares an AlertDialog.Builder that onCreateDialog turns into the dialog, and the
 * base dialog is used when no builder was set.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;

public final class DoSomethingDialog extends BaseDialogFragment {

    /**
     * Null unless supplied through newInstance, in which case show() does nothing.
     */
    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public DoSomethingDialog() {

    }

    public static DoSomethingDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static DoSomethingDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        DoSomethingDialog dialog = new DoSomethingDialog();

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

    public void init(@NonNull Context context, int resId, @NonNull final ConfirmSomething confirmSomething) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_confirm_something, new ConstraintLayout(context), false);

        ((TextView) root.findViewById(R.id.txtSomething)).setText(resId);

        // The callback runs before dismiss, so it executes while the dialog is still showing. If
        // it throws, dismiss is skipped.
        root.findViewById(R.id.btnConfirm).setOnClickListener(view -> {

            confirmSomething.confirm();

            dismiss();
        });

        // Cancel uses the listener inherited from BaseDialogFragment and never calls confirm.
        root.findViewById(R.id.btnCancel).setOnClickListener(defaultClickListener);

        // A new BleOnTouchListener receives touches on the dialog's root view.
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

    public interface ConfirmSomething{

        void confirm();
    }
}
