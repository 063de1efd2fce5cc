package tw.com.lordelia.smartdoorlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. Each subclass builds an AlertDialog.Builder with its own layout in
 * init, and onCreateDialog turns it into the dialog here.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Only closes the dialog and sends no result.
     */
    protected final View.OnClickListener defaultClickListener = view -> dismiss();

    @NonNull
    protected Dialog createAlertDialog(@NonNull AlertDialog.Builder builder) {

        return builder.create();
    }

    /**
     * The EditText supplies the window token, since the dialog's window is not the activity's.
     */
    protected void hideSoftKeyboard(@NonNull EditText editText) {

        final InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {

            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Clears focus as well, so the keyboard is not reopened by a view that still holds it.
        editText.clearFocus();
    }
}
