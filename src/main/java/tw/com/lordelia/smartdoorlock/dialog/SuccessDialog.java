/*
 * Shows a success message from a string resource with one confirm button, which calls
 * GetResult.onSuccess and then closes the dialog. init must run before show, otherwise
 * onCreateDialog has no builder and returns the base class's dialog. show works only for instances
 * made with newInstance.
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

public final class SuccessDialog extends BaseDialogFragment {

    /**
     * Null unless given through newInstance, which leaves show() doing nothing.
     */
    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public SuccessDialog() {

    }

    public static SuccessDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static SuccessDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        SuccessDialog dialog = new SuccessDialog();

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

    public void init(@NonNull Context context, int messageResId, @NonNull final GetResult result) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_success, new ConstraintLayout(context), false);

        ((TextView) root.findViewById(R.id.txtMessage)).setText(messageResId);

        root.findViewById(R.id.btnConfirm).setOnClickListener(view -> {

            // onSuccess runs first, so the callback executes while the dialog is still showing. An
            // exception there skips dismiss.
            result.onSuccess();

            dismiss();
        });

        // A fresh BleOnTouchListener handles touches on the root view.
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

    public interface GetResult {

        void onSuccess();
    }
}
