/*
 * Declares the user edit screen's view and presenter. The presenter exposes two requests, deleting
 * the user and editing the name. The view opens each dialog with a callback type from that
 * dialog's class and reports outcomes through success, failure, error and deletedSuccessfully.
 */
package tw.com.lordelia.smartdoorlock.contracts;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.dialog.DoSomethingDialog;
import tw.com.lordelia.smartdoorlock.dialog.EditUsernameDialog;
import tw.com.lordelia.smartdoorlock.dialog.SuccessDialog;
import tw.com.lordelia.smartdoorlock.util.BasePresenter;

/**
 * 使用者編輯畫面的 View 與 Presenter 介面
 */
public interface EditUserContract {
    interface View {
        void deletedSuccessfully();

        void refreshUsername(@NonNull String name);

        void showDeleteUserDialog(@NonNull DoSomethingDialog.ConfirmSomething callback);

        void showErrorDialog();

        void showFailureDialog();

        void showSuccessDialog(@NonNull SuccessDialog.GetResult callback);

        void showUsernameDialog(@NonNull EditUsernameDialog.NameWatcher callback);
    }

    interface Presenter extends BasePresenter {
        void showDeleteUserDialog();

        void showEditNameDialog();
    }
}
