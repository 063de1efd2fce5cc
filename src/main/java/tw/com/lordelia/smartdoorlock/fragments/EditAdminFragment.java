/*
 * Edits the lock's admin user: it shows the admin's name and user code from the activity-scoped
 * UserViewModel and lets the user rename the admin or open the user-code screen. onCreate takes
 * the host UserManagerActivity, the view model and an EditAdminPresenter in that order, since the
 * admin and the presenter are read from the view model. Each start shows a loader and after one
 * second asks the activity for the admin's code via w_13_forEdit_1; onGetEditAdminRespond applies
 * the answer and stops the loader. Names read back arrive in pieces through setUserName until
 * onUserNameGetOver displays and clears them.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.UserManagerActivity;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.contracts.EditAdminContract;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.dialog.EditUsernameDialog;
import tw.com.lordelia.smartdoorlock.presenter.EditAdminPresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

public final class EditAdminFragment extends BaseFragment implements EditAdminContract.View {

    public static final String TAG = "TAG_EDIT_ADMIN";

    private EditAdminPresenter editAdminPresenter;

    private UserViewModel userViewModel;

    /**
     * Taken from the view model in onCreate; its index drives the code request in onStart, and
     * onGetEditAdminRespond sets its user code.
     */
    public UserData admin;

    public UserManagerActivity activity;

    private TextView txtUsername;
    private TextView txtAdminUserCode;

    /**
     * Buffer for name pieces from setUserName; the empty string means nothing has been received
     * yet.
     */
    private String userName = "";

    private View.OnClickListener clickListenerLambda = v -> {

        v.setEnabled(false);

        switch (v.getId()) {

            case R.id.layoutUsername:
                editAdminPresenter.showEditNameDialog();
                break;

            case R.id.layoutAdminUserCode:
                replaceFragment("TAG_USER_CODE", true);
                break;
        }

        v.setEnabled(true);
    };

    // ----- Lifecycle -----

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = (UserManagerActivity) getActivity();

        // Order matters: admin and the presenter both read from userViewModel, so it must be set
        // up first.
        setupViewModels();
        admin = userViewModel.getUserData();
        setupPresenter();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_admin_or_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View scrollView = view.findViewById(R.id.scrollView);
        scrollView.setBackgroundColor(Color.WHITE);

        // The user-code row is made visible here because this screen lets the admin open the
        // user-code screen.
        view.findViewById(R.id.layoutAdminUserCode).setVisibility(View.VISIBLE);

        view.findViewById(R.id.layoutUsername).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutAdminUserCode).setOnClickListener(clickListenerLambda);

        txtUsername = view.findViewById(R.id.txtUsername);
        txtUsername.setText(userViewModel.getUserData().getName());

        txtAdminUserCode = view.findViewById(R.id.txtAdminUserCode);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so a name or code changed on another screen shows when
        // returning here.
        txtUsername.setText(userViewModel.getUserData().getName());
        txtAdminUserCode.setText(parseUserCode());

        activity.showLoading();

        // The index is narrowed to a byte for the request; values above 127 wrap negative, e.g.
        // 200 becomes -56 with the same bit pattern.
        byte adminIndex = (byte) admin.getIndex();

        /* Request the admin's user code (W_13) after a one second delay */
        new Handler().postDelayed(() -> activity.w_13_forEdit_1(adminIndex), 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // ----- Contract.View -----

    @Override
    public void showUsernameDialog(@NonNull EditUsernameDialog.NameWatcher nameWatcher) {

        // Without a context and a fragment manager no dialog can be shown, so the call returns
        // quietly.
        if (getContext() == null || getFragmentManager() == null) return;

        String currentName = txtUsername.getText().toString();

        EditUsernameDialog editUsernameDialog = EditUsernameDialog.newInstance(getFragmentManager());
        editUsernameDialog.init(getContext(), currentName, nameWatcher);

        editUsernameDialog.show();

    }

    @Override
    public void refreshUsername(@NonNull String userName) {

        txtUsername.setText(userName);

    }

    @Override
    public void showErrorDialog() {

        showErrorDialog(R.array.dialog_lock_or_username_error);

    }

    // -----

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    // ----- Initialization -----

    private void setupViewModels() {

        if (getActivity() != null) {

            userViewModel = ViewModelProviders.of(getActivity()).get(UserViewModel.class);

        }

    }

    private void setupPresenter() {

        editAdminPresenter = new EditAdminPresenter(this, userViewModel.getUserData(), this);

    }

    // -----

    private String parseUserCode() {
        String userCode = Tools.parseUserCode(userViewModel.getUserData().getUserCode());
        // An empty parsed code shows the no_user_code text instead of a blank label.
        if (userCode.isEmpty())
            userCode = getString(R.string.no_user_code);

        return userCode;
    }

    /**
     * If the index != 0xFF, the user code already exists: set the user code of the current user as
     * the user code corresponding to the index we got from the lock.
     */
    public void onGetEditAdminRespond(byte index) {
        // 0xFF cast to byte is -1, the value meaning no code. A missing list entry only logs. The
        // label refresh and loader stop below run in every case.
        if (index != (byte) 0xFF) {
            List<String> userCode = BleConstants.userCodeList.get(index);
            if (userCode != null)
                admin.setUserCode(userCode);

            else LogWrapper.showLog(Log.ERROR, "#onGetEditAdminRespond", "user code is null!!!");

        }
        txtAdminUserCode.setText(parseUserCode());
        activity.stopShowLoading();
    }

    public void doEditAdminName() {

        // The name's byte length in the default charset decides how many writes are needed, e.g. a
        // 12-byte name gives needToWriteTimes = 2; the count is set before doW_05_update starts.
        if (userViewModel.getUserData().getName().getBytes().length > 10)
            activity.needToWriteTimes = 2;

        else activity.needToWriteTimes = 1;

        activity.showLoading();
        activity.doW_05_update();

    }

    public void onSettingUsernameExisted() {
        showErrorDialog(R.array.dialog_username_error);
        activity.stopShowLoading();
    }

    public void onSettingUsernameOver() {editAdminPresenter.onSettingUsernameOver();}

    public void setUserName(String name) {
        // The first piece replaces the empty buffer and later pieces are appended, e.g. "Ad" then
        // "min" gives "Admin".
        if (this.userName.equals("")) {
            this.userName = name;
        }

        else {
            this.userName += name;
        }
    }

    public void onUserNameGetOver() {
        txtUsername.setText(userName);
        // Cleared after display so the next read builds a fresh name instead of appending to this
        // one.
        userName = "";
    }
}
