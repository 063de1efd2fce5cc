/*
 * Asks the user to type a lock's name to confirm deleting it and passes the result to a
 * NameWatcher. init inflates the layout, fills the message with the given lock name through a
 * format string resource, and wires Confirm to check the typed text with Tools.isNameIllegal. A
 * failing name calls showErrorDialog with an array resource; a passing one is logged and sent to
 * doLockDelete. Confirm does not dismiss, so the watcher controls what follows. As in the sibling
 * dialogs, newInstance and init must both run before show().
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public final class DeleteLockDialog extends BaseDialogFragment {
    private FragmentManager fragmentManager;
    private AlertDialog.Builder builder;

    // 判斷用 Tag
    private String tag = "";

    //---------------------------------------------------------------------------------------------
    //  Brief   :   建構子
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public DeleteLockDialog() {   }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //                              getSupportFragmentManager() in Activity
    //  Return  :   DeleteLockDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static DeleteLockDialog newInstance(@NonNull FragmentManager fragmentManager) {
        // The default tag is the string "dailog", so a lookup by tag must use that exact spelling.
        return newInstance(fragmentManager, "dailog");
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //                              getSupportFragmentManager() in Activity
    //              tag             分辨 Tag
    //  Return  :   DeleteLockDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static DeleteLockDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {
        // Fields are set directly on the new object, so they exist only on this instance.
        DeleteLockDialog dialog = new DeleteLockDialog();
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
        // The builder exists only after init; otherwise the base class's default dialog is
        // returned.
        if (builder != null)
            return createAlertDialog(builder);

        return super.onCreateDialog(savedInstanceState);    // 本來的預設值
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   初始化
    //  Params  :   context     getContext()
    //              nameWatcher 判斷正確性
    //              lockName    鎖的名字
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public void init(@NonNull final Context context, @NonNull final NameWatcher nameWatcher, @NonNull String lockName) {
        // The unattached ConstraintLayout is only the parent inflate needs to resolve layout
        // params.
        ConstraintLayout layout = new ConstraintLayout(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_delete_lock, layout, false);

        EditText delLockName = view.findViewById(R.id.delLockName);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        // lockName is the format argument of the string resource, which is resolved through the
        // application instance rather than the passed context.
        txtMessage.setText(MainApplication.getInstance().getString(R.string.type_lock_name_if_want_delete, lockName));

        // Confirm only checks the typed text with Tools.isNameIllegal. lockName appears just in
        // the message, and doLockDelete receives what was typed.
        view.findViewById(R.id.btnConfirm).setOnClickListener((View view1) -> {
            hideSoftKeyboard(delLockName);
            // The text is taken as typed, with no trimming, before validation.
            String typedName = delLockName.getText().toString();

            // 判斷名字的正確性
            if (Tools.isNameIllegal(typedName)) {
                // The watcher gets the array resource id of the error content; the dialog stays
                // open and the text field is kept.
                nameWatcher.showErrorDialog(R.array.dialog_lock_or_username_error);
            } else {
                // Logs the typed name at INFO level under the tag "@del" before the delete is
                // requested.
                LogWrapper.showLog(Log.INFO, "@del", typedName);
                nameWatcher.doLockDelete(typedName);      // 執行鎖的刪除
            }
        });

        // Cancel hides the keyboard and dismisses without calling the watcher.
        view.findViewById(R.id.btnCancel).setOnClickListener((View v) -> {
            hideSoftKeyboard(delLockName);
            dismiss();
        });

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
        // Does nothing when the instance was made with the constructor instead of newInstance,
        // because the manager is then null.
        if (this.fragmentManager != null) {
            show(this.fragmentManager, this.tag);
        }
    }

    /**
     * Confirm calls exactly one of these two methods per tap, depending on whether the typed name
     * passes the check.
     */
    public interface NameWatcher {
        // 執行鎖的刪除
        void doLockDelete(@NonNull String lockName);
        // 顯示錯誤訊息
        void showErrorDialog(int arrayResId);
    }
}
