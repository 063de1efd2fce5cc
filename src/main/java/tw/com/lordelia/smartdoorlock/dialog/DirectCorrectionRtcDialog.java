/*
 * Shows a modal prompt for an admin password under an RTC-correction message and reports the
 * result of the password check to a CorrectionRtcHandler. Callers create it with newInstance, call
 * init to inflate the view and prepare an AlertDialog.Builder, then call show. onCreateDialog
 * turns that builder into the dialog. Neither button dismisses the dialog here, so closing it is
 * left to the handler or the caller.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public class DirectCorrectionRtcDialog extends BaseDialogFragment {

    /**
     * Set only by newInstance. It stays null when the public constructor is used directly, and
     * then show() does nothing.
     */
    private FragmentManager fragmentManager = null;

    private String tag = "";

    /**
     * These exposed view references are null until init runs. Callers can read them, for example
     * to get the typed password after isPasswordLegal(true).
     */
    public EditText editAdminPassword = null;

    public TextView txtMessage = null;

    public Button btnCancel = null, btnConfirm = null;

    private AlertDialog.Builder builder = null;

    /**
     * The fragment framework uses this empty public constructor to recreate the dialog. Fields set
     * by newInstance are plain fields, not saved arguments, so a recreated instance has no builder
     * and no FragmentManager.
     */
    public DirectCorrectionRtcDialog() {

    }

    public static DirectCorrectionRtcDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "rtc-dialog");
    }

    public static DirectCorrectionRtcDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        DirectCorrectionRtcDialog dialog = new DirectCorrectionRtcDialog();

        dialog.fragmentManager = fragmentManager;

        dialog.tag = tag;

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle instanceState) {

        // A builder exists only after init. Without one, for example after recreation, the base
        // class's default dialog is returned.
        if (builder != null) {

            return createAlertDialog(builder);
        }
        return super.onCreateDialog(instanceState);
    }

    public void init(@NonNull Context context, @NonNull final CorrectionRtcHandler correctionRtcHandler) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        // The throwaway ConstraintLayout only supplies layout params for the root's attributes.
        // Because attachToRoot is false, the view is not added to it, and the builder takes it as
        // its content.
        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_admin_password, new ConstraintLayout(context), false);

        editAdminPassword = root.findViewById(R.id.editAdminPassword);

        txtMessage = root.findViewById(R.id.txtMessage);

        txtMessage.setText(context.getString(R.string.dialog_message_rtc_correction));

        // The layout's two buttons are used in swapped roles here.
        btnCancel = root.findViewById(R.id.btnConfirm);

        btnCancel.setText(R.string.cancel);

        btnConfirm = root.findViewById(R.id.btnCancel);

        btnConfirm.setText(R.string.confirm);

        btnCancel.setOnClickListener(view -> correctionRtcHandler.onClickCancel());

        btnConfirm.setOnClickListener(view -> {

            hideSoftKeyboard(editAdminPassword);

            // An illegal password is reported as false and the field is cleared so the user
            // retypes it. A legal one is reported as true with the text left in place. The dialog
            // stays open in both cases.
            if (Tools.isAdminPasswordIllegal(editAdminPassword.getText().toString())) {

                correctionRtcHandler.isPasswordLegal(false);

                editAdminPassword.setText("");

            } else {

                correctionRtcHandler.isPasswordLegal(true);

            }
        });

        // Each init call replaces the builder, so the last init before the dialog is created
        // decides its content.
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

    public interface CorrectionRtcHandler {

        void isPasswordLegal(boolean isLegal);

        void onClickCancel();
    }
}
