/*
 * Shows a failure message from a string resource with a single confirm button. One init overload
 * leaves the button to the inherited default listener. The other calls GetResult.onFail and then
 * dismisses. Whichever init ran last owns the builder that onCreateDialog turns into the dialog,
 * and show works only when a FragmentManager came in through newInstance.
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

public final class FailureDialog extends BaseDialogFragment {

    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public FailureDialog() {

    }

    public static FailureDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static FailureDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        FailureDialog dialog = new FailureDialog();

        dialog.fragmentManager = fragmentManager;

        dialog.tag = tag;

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle instanceState) {

        // Without init the builder is null, and the base class's dialog is shown instead.
        if (builder != null) {

            return createAlertDialog(builder);
        }

        return super.onCreateDialog(instanceState);
    }

    /**
     * Used when the caller needs no notification. The confirm button's behaviour comes entirely
     * from defaultClickListener in BaseDialogFragment.
     */
    public void init(@NonNull Context context, int messageResId) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_failure, new ConstraintLayout(context), false);

        ((TextView) root.findViewById(R.id.txtMessage)).setText(messageResId);

        root.findViewById(R.id.btnConfirm).setOnClickListener(defaultClickListener);

        root.setOnTouchListener(new BleOnTouchListener());

        builder = new AlertDialog.Builder(context);

        builder.setView(root);
    }

    public void init(@NonNull Context context, int messageResId, @NonNull final GetResult result) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_failure, new ConstraintLayout(context), false);

        ((TextView) root.findViewById(R.id.txtMessage)).setText(messageResId);

        // onFail runs before dismiss, so the caller reacts while this dialog is still attached. If
        // onFail throws, dismiss is skipped.
        root.findViewById(R.id.btnConfirm).setOnClickListener(view -> {

            result.onFail();

            dismiss();
        });

        // Calling both init overloads leaves only the second one's view, because each replaces the
        // builder.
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

        void onFail();
    }
}
