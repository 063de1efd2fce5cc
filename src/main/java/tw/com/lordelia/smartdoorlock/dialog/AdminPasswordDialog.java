/*
 * Shows a modal prompt for an administrator password and reports through a PasswordHelper whether
 * the typed text passed Tools.isAdminPasswordIllegal. Callers create it with newInstance, which
 * stores the FragmentManager and tag, then call init before show(). init inflates the layout,
 * wires the Confirm and Cancel buttons and keeps an AlertDialog.Builder that onCreateDialog turns
 * into the dialog. Without init the builder stays null and onCreateDialog falls back to the base
 * class's default dialog. Confirm does not dismiss, so the helper decides what happens next.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public final class AdminPasswordDialog extends BaseDialogFragment {
    /**
     * Set only by newInstance and read by show(), so callers do not pass a manager again.
     */
    private FragmentManager fragmentManager;
    private AlertDialog.Builder builder;

    // 判斷用 Tag
    private String tag = "";

    //---------------------------------------------------------------------------------------------
    //  Brief   :   建構子
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public AdminPasswordDialog() {    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //              getSupportFragmentManager() in Activity
    //  Return  :   AdminPasswordDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static AdminPasswordDialog newInstance(@NonNull FragmentManager fragmentManager) {
        // Uses the tag "dialog" when none is given.
        return newInstance(fragmentManager, "dialog");
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   提供給外部 new class 使用
    //  Params  :   fragmentManager getChildFragmentManager() in Fragment
    //                              getSupportFragmentManager() in Activity
    //              tag             分辨 Tag
    //  Return  :   AdminPasswordDialog
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public static AdminPasswordDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {
        // Fields are assigned directly on the new object rather than through fragment arguments,
        // so they exist only on this instance.
        AdminPasswordDialog dialog = new AdminPasswordDialog();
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
        // After the system recreates the fragment through the empty constructor, builder is null
        // again and this branch is skipped.
        if (builder != null) {
            return createAlertDialog(builder);
        }
        return super.onCreateDialog(savedInstanceState);    // 本來的預設值
    }

    //---------------------------------------------------------------------------------------------
    //  Brief   :   初始化
    //  Params  :   context     getContext()
    //              helper      回傳是否合格
    //  Return  :   none
    //  Throw   :   none
    //---------------------------------------------------------------------------------------------
    public void init(@NonNull final Context context, @NonNull final PasswordHelper helper) {
        // The unattached ConstraintLayout only serves as a parent for inflate, so the XML layout
        // params are resolved. Passing false for attachToRoot leaves the view free to hand to the
        // builder.
        ConstraintLayout layout = new ConstraintLayout(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_admin_password, layout, false);

        // 管理者密碼
        editAdminPassword = view.findViewById(R.id.editAdminPassword);

        // Confirm hides the keyboard first, then validates. The dialog stays open either way and
        // the helper gets the verdict.
        view.findViewById(R.id.btnConfirm).setOnClickListener((View v) -> {
            hideSoftKeyboard(editAdminPassword);

            // The text is checked exactly as typed. For a failing value, the helper runs first and
            // then the field is cleared so the user can retype.
            if (Tools.isAdminPasswordIllegal(editAdminPassword.getText().toString())) {
                helper.isLegal(false);
                // 重設 editText
                editAdminPassword.setText("");
            } else {
                // A passing password only triggers the callback; reading or using the text is left
                // to the helper.
                helper.isLegal(true);
            }
        });

        // Cancel dismisses without calling the helper, so callers get no notice of cancellation.
        view.findViewById(R.id.btnCancel).setOnClickListener((View v) -> {
            hideSoftKeyboard(editAdminPassword);
            dismiss();
        });

        // Touches on the dialog body go to a BleOnTouchListener, the same as in the other dialogs
        // here.
        view.setOnTouchListener(new BleOnTouchListener());
        // The builder is created last and kept; onCreateDialog later passes it to
        // createAlertDialog.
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
     * Public and assigned in init, so it is null until init runs. Callers can read the typed text
     * from it inside the callback.
     */
    public EditText editAdminPassword;

    /**
     * Receives false when Tools.isAdminPasswordIllegal flags the text, true otherwise.
     */
    public interface PasswordHelper {
        void isLegal(boolean bIsLegal);
    }
}
