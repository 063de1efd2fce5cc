/*
 * Lets the user rename an entry in a dialog prefilled with the old name, and validates the text
 * with Tools.isNameIllegal before handing the new and old names to a NameWatcher. On an illegal
 * name the watcher is asked to show an error and the dialog stays open. On a legal one the change
 * is reported and the dialog closes. init must run before show so that onCreateDialog has a
 * builder to build from.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public final class EditUsernameDialog extends BaseDialogFragment {

    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public EditUsernameDialog() {

    }

    public static EditUsernameDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static EditUsernameDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        EditUsernameDialog dialog = new EditUsernameDialog();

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

    public void init(@NonNull Context context, @NonNull final String oldName, @NonNull final NameWatcher nameWatcher) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_edit_username, new ConstraintLayout(context), false);

        final EditText editUsername = root.findViewById(R.id.editUsername);

        // Because of the prefill, confirming without edits passes a newName equal to oldName. No
        // comparison is made here.
        editUsername.setText(oldName);

        root.findViewById(R.id.btnConfirm).setOnClickListener(btnConfirmOnClickListener -> {

            // Both buttons hide the keyboard first so it does not linger after the dialog goes
            // away.
            hideSoftKeyboard(editUsername);

            final String newName = editUsername.getText().toString();

            // This branch has no dismiss, so the user keeps the typed text and can correct it.
            if (Tools.isNameIllegal(newName)) {

                nameWatcher.showErrorDialog();

            } else {

                LogWrapper.showLog(Log.INFO, "@init", newName);

                // oldName is the value captured when init ran, not re-read from the field.
                nameWatcher.afterNameChanged(newName, oldName);

                dismiss();
            }
        });

        root.findViewById(R.id.btnCancel).setOnClickListener(btnCancelOnClickListener -> {

            hideSoftKeyboard(editUsername);

            dismiss();
        });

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

    public interface NameWatcher{

        void afterNameChanged(@NonNull String newName, @NonNull String oldName);

        void showErrorDialog();
    }
}
