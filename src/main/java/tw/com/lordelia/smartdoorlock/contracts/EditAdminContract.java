/*
 * Declares the admin edit screen's view and presenter. The presenter only asks for the name
 * dialog, while the view shows that dialog with a NameWatcher callback, refreshes the shown name
 * or shows an error.
 */
package tw.com.lordelia.smartdoorlock.contracts;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.dialog.EditUsernameDialog;
import tw.com.lordelia.smartdoorlock.util.BasePresenter;

/**
 * 管理者編輯畫面的 View 與 Presenter 介面
 */
public interface EditAdminContract {
    interface View {
        void refreshUsername(@NonNull String name);

        void showErrorDialog();

        void showUsernameDialog(@NonNull EditUsernameDialog.NameWatcher callback);
    }

    interface Presenter extends BasePresenter {
        void showEditNameDialog();
    }
}
