/*
 * Drives renaming the admin. showEditNameDialog hands the view a watcher. When the dialog reports
 * a different name, the watcher writes it into the shared UserData, shows the activity's loading
 * state and asks the fragment to send the edit. onSettingUsernameOver then refreshes the view from
 * that same UserData object, so the order is update, send, refresh.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.contracts.EditAdminContract;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.dialog.EditUsernameDialog;
import tw.com.lordelia.smartdoorlock.fragments.EditAdminFragment;

/**
 * The presenter of editing admin
 */
public final class EditAdminPresenter implements EditAdminContract.Presenter {

    private EditAdminContract.View view;
    private UserData userData;
    /**
     * Set only by the three-argument constructor, and read on the watcher's name-change path.
     */
    private EditAdminFragment fragment;

    public EditAdminPresenter(@NonNull EditAdminContract.View view,
                              @NonNull UserData userData) {
        this.view = view;
        this.userData = userData;
    }

    public EditAdminPresenter(@NonNull EditAdminContract.View view,
                              @NonNull UserData userData,
                              EditAdminFragment fragment) {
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
                // An unchanged name returns early, so no loading indicator or request is started.
                if (oldName.equals(newName)) {
                    return;
                }

                userData.setName(newName);

                fragment.activity.showLoading();
                fragment.doEditAdminName();
            }

            @Override
            public void showErrorDialog() {
                view.showErrorDialog();
            }
        };

        view.showUsernameDialog(watcher);
    }

    public void onSettingUsernameOver() {
        view.refreshUsername(userData.getName());
    }

}
