/*
 * Handles renaming and deleting one user through dialogs. The view shows each dialog with a
 * callback built here. That callback either updates the shared UserData or starts deletion through
 * the fragment while loading is shown. Results come back through onSettingUsernameOver, which
 * refreshes the name, or onDeleteUserOver, which reports the outcome.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.contracts.EditUserContract;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.dialog.DoSomethingDialog;
import tw.com.lordelia.smartdoorlock.dialog.EditUsernameDialog;
import tw.com.lordelia.smartdoorlock.dialog.SuccessDialog;
import tw.com.lordelia.smartdoorlock.fragments.EditUserFragment;

/**
 * The presenter of editing user
 */
public final class EditUserPresenter implements EditUserContract.Presenter {

    private EditUserContract.View view;
    private UserData userData;
    /**
     * Created at field initialization but reads view only when the success dialog delivers its
     * result, by which time the constructor has set view.
     */
    private final SuccessDialog.GetResult getResultCallback = () -> view.deletedSuccessfully();
    private EditUserFragment fragment;

    public EditUserPresenter(@NonNull EditUserContract.View view,
                             @NonNull UserData userData) {
        this.view = view;
        this.userData = userData;
    }

    public EditUserPresenter(@NonNull EditUserContract.View view,
                             @NonNull UserData userData,
                             EditUserFragment fragment) {
        this.view = view;
        this.userData = userData;
        this.fragment = fragment;
    }

    @Override
    public void start() {
    }

    @Override
    public void showEditNameDialog() {
        EditUsernameDialog.NameWatcher watcher = new EditUsernameDialog.NameWatcher() {
            @Override
            public void afterNameChanged(@NonNull String newName,
                                         @NonNull String oldName) {
                // The same name means nothing to save, so loading is never shown for it.
                if (oldName.equals(newName))
                    return;

                userData.setName(newName);

                fragment.activity.showLoading();
                fragment.doEditUserName();
            }

            @Override
            public void showErrorDialog() {
                view.showErrorDialog();
            }
        };

        view.showUsernameDialog(watcher);
    }

    @Override
    public void showDeleteUserDialog() {
        // Runs only once the user confirms; the fragment receives this presenter's UserData object
        // to delete.
        DoSomethingDialog.ConfirmSomething confirmation = () -> {
            fragment.activity.showLoading();
            fragment.doDeleteUser(userData);
        };

        view.showDeleteUserDialog(confirmation);
    }

    /**
     * On success, the success dialog's callback later tells the view the user was deleted; on
     * failure, only the failure dialog shows. Either way loading stops, ending what the
     * confirmation started.
     */
    public void onDeleteUserOver(boolean deleteUserIsDone) {
        if (deleteUserIsDone)
            view.showSuccessDialog(getResultCallback);
        else
            view.showFailureDialog();

        fragment.activity.stopShowLoading();
    }

    public void onSettingUsernameOver() {
        view.refreshUsername(userData.getName());
    }

}
