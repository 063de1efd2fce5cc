/*
 * Shows one user's details for the lock (name, valid-time kind, user code and temporary passcode)
 * and acts as the view for EditUserPresenter when renaming or deleting that user. Values first
 * come from the activity-scoped UserViewModel. onStart then asks the hosting UserManagerActivity
 * for the lock's copy, and onGetEditUserRespond writes the reply into the user object and redraws.
 * doEditUserName and doDeleteUser hand off to the activity's write calls, and the activity reports
 * back through onSettingUsernameExisted, onSettingUsernameOver, onDeleteUserOver and
 * onRtcOverFromDeleteUser. A name read back in pieces is gathered by setUserName until
 * onUserNameGetOver shows it.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.activities.UserManagerActivity;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.contracts.EditUserContract;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.dialog.DoSomethingDialog;
import tw.com.lordelia.smartdoorlock.dialog.EditUsernameDialog;
import tw.com.lordelia.smartdoorlock.dialog.FailureDialog;
import tw.com.lordelia.smartdoorlock.dialog.SuccessDialog;
import tw.com.lordelia.smartdoorlock.enumerations.ValidKind;
import tw.com.lordelia.smartdoorlock.presenter.EditUserPresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

public final class EditUserFragment extends BaseFragment implements EditUserContract.View {
    public static final String TAG = "TAG_EDIT_USER";
    private UserViewModel userViewModel;
    private TextView txtUsername;
    private TextView txtValidTime;
    private TextView txtUserCode;
    private TextView txtPasscode;
    /**
     * Cast in onCreate; hosting this fragment in another activity type throws ClassCastException
     * there.
     */
    public UserManagerActivity activity;
    /**
     * Taken from the view model in onCreate; onGetEditUserRespond writes the lock's reply into it.
     */
    public UserData user;
    /**
     * Buffer for a name that arrives in parts; filled by setUserName and cleared by
     * onUserNameGetOver.
     */
    private String userName = "";

    /**
     * Both start hidden in onViewCreated and are shown only when the lock reports a passcode or a
     * user code.
     */
    View layoutPasscode;
    View layoutShare;
    private MainApplication app = MainApplication.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UserManagerActivity) this.getActivity();
        // setupViewModels must come first because the next two steps read userViewModel; if the
        // fragment has no activity it stays null and getUserData throws.
        setupViewModels();
        user = userViewModel.getUserData();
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
        // Turns on the valid-time, share-area and user-code rows and the delete button, while the
        // passcode row and share layout start hidden until the lock's reply arrives.
        view.findViewById(R.id.layoutValidTime).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layoutShareArea).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnDeleteUser).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layoutUserCode).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layoutUsername).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutValidTime).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutUserCode).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.imgShare).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.btnDeleteUser).setOnClickListener(clickListenerLambda);
        layoutPasscode = view.findViewById(R.id.layoutPasscode);
        layoutPasscode.setVisibility(View.GONE);
        layoutShare = view.findViewById(R.id.layoutShare);
        layoutShare.setVisibility(View.GONE);

        txtUsername = view.findViewById(R.id.txtUsername);
        txtValidTime = view.findViewById(R.id.txtValidTime);
        txtUserCode = view.findViewById(R.id.txtUserCode);
        txtPasscode = view.findViewById(R.id.txtPasscode);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 顯示使用者資料
        txtUsername.setText(userViewModel.getUserData().getName());
        txtValidTime.setText(parseValidTime());
        txtUserCode.setText(parseUserCode());
        txtPasscode.setText(userViewModel.getUserData().getPasscode());

        activity.showLoading();
        // 要求鎖給使用者的 合法時間、使用者代碼、密碼
        byte index = (byte) user.getIndex();
        // The index is narrowed to a byte, so 200 becomes -56 with the same bit pattern 0xC8; the
        // request is sent one second later, and the loading indicator stays up until the reply
        // handler stops it.
        new Handler().postDelayed(()->
                activity.w_13_forEdit_1(index),1000
        );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private final View.OnClickListener clickListenerLambda = v -> {
        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.layoutUsername:
                this.editUserPresenter.showEditNameDialog();
                break;

            case R.id.layoutValidTime:
                replaceFragment("TAG_AUTO_UNLOCK_VALID_TIME", true);
                break;

            case R.id.layoutUserCode:
                replaceFragment("TAG_USER_CODE", true);
                break;

            case R.id.imgShare:
                share();
                break;

            case R.id.btnDeleteUser:
                this.editUserPresenter.showDeleteUserDialog();
                break;
        }
        v.setEnabled(true);
    };

    /**
     * Built in onCreate after the view model, since it is given the view model's user data.
     */
    private EditUserPresenter editUserPresenter;
    private void setupPresenter() {
        editUserPresenter = new EditUserPresenter(
                this, userViewModel.getUserData(), this
        );
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void showUsernameDialog(@NonNull EditUsernameDialog.NameWatcher nameWatcher) {
        // Dialogs are skipped when the fragment has no context or fragment manager, as happens
        // once it is detached.
        if(getContext() != null && getFragmentManager() != null) {
            // The dialog starts from the name currently on screen, which refreshUsername or
            // onUserNameGetOver may have set.
            String userName = txtUsername.getText().toString();
            EditUsernameDialog dialog = EditUsernameDialog.newInstance(getFragmentManager());
            dialog.init(getContext(), userName, nameWatcher);
            dialog.show();
        }
    }

    @Override
    public void refreshUsername(@NonNull String name) {
        txtUsername.setText(name);
    }

    @Override
    public void showErrorDialog() {
        showErrorDialog(R.array.dialog_lock_or_username_error);
    }

    @Override
    public void showDeleteUserDialog(@NonNull DoSomethingDialog.ConfirmSomething confirmSomething) {
        if(getContext() != null && getFragmentManager() != null) {
            DoSomethingDialog dialog = DoSomethingDialog.newInstance(getFragmentManager());
            dialog.init(getContext(), R.string.dialog_message_make_sure_to_delete_the_user, confirmSomething);
            dialog.show();
        }
    }

    @Override
    public void showSuccessDialog(@NonNull SuccessDialog.GetResult getResult) {
        if(getContext() != null && getFragmentManager() != null) {
            SuccessDialog dialog = SuccessDialog.newInstance(getFragmentManager());
            dialog.init(getContext(), R.string.dialog_message_deleted_successfully, getResult);
            dialog.show();
        }
    }

    @Override
    public void showFailureDialog() {
        if(getContext() != null && getFragmentManager() != null) {
            FailureDialog dialog = FailureDialog.newInstance(getFragmentManager());
            dialog.init(getContext(), R.string.dialog_message_failed_to_delete);
            dialog.show();
        }
    }

    /**
     * Result of the last delete, held from onDeleteUserOver until onRtcOverFromDeleteUser passes
     * it to the presenter.
     */
    private boolean isDeleteSuccess = false;
    @Override
    public void deletedSuccessfully() {
        replaceFragmentDecidedByActivity(TAG);
    }

    private void setupViewModels() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            userViewModel = ViewModelProviders.of(activity).get(UserViewModel.class);
        }
    }

    /**
     * A null kind throws NullPointerException at the switch; any kind not listed maps to an empty
     * string.
     */
    private String parseValidTime() {
        ValidKind validKind = userViewModel.getValidKind();

        switch (validKind) {
            default:
                return "";
            case TEMPORARY:
                return getString(R.string.valid_time_temporary);
            case RECURRING:
                return getString(R.string.valid_time_recurring);
            case FOR_ONCE:
                return getString(R.string.valid_time_for_once);
            case FOREVER:
                return getString(R.string.valid_time_forever);
        }
    }

    private String parseUserCode() {
        // An empty parsed code is shown as the no-user-code text rather than left blank.
        String code = Tools.parseUserCode(userViewModel.getUserData().getUserCode());
        return code.isEmpty() ? getString(R.string.no_user_code) : code;
    }

    private void share() {
        String lockName = userViewModel.getLiveDataLockName().getValue();
        String passcode = txtPasscode.getText().toString();
        String userCode = "";
        // The displayed user-code text is shared only when the user data holds a code, so the
        // placeholder text is never sent and an empty code is passed instead.
        if(userViewModel.getUserData().getUserCode().size() > 0)
            userCode = txtUserCode.getText().toString();

        // Installs the main activity's onVisibilityChangeNotDisconnectListener on the application
        // before starting the share intent.
        app.setOnVisibilityChangeListener(
                MainApplication.mainActivity.onVisibilityChangeNotDisconnectListener
        );
        startActivity(Tools.getShareIntent(
                Tools.generateShareData(
                        lockName, passcode,
                        userCode
                )
        ));

    }

    /**
     * Applies the lock's reply: 0xFF in code or userCode leaves that value as it is, and a first
     * passcode byte of -1 (0xFF) means no temporary passcode; tempPasscodes needs at least one
     * byte.
     */
    public void onGetEditUserRespond(byte code, byte userCode, byte[] tempPasscodes){
        // 有效時間類型
        if(code != (byte)0xFF) {
            // Codes 1 to 4 map to FOREVER, FOR_ONCE, RECURRING and TEMPORARY; any other value
            // keeps the current kind.
            switch (code) {
                case 0x01:
                    user.setValidKind(ValidKind.FOREVER);
                    break;
                case 0x02:
                    user.setValidKind(ValidKind.FOR_ONCE);
                    break;
                case 0x03:
                    user.setValidKind(ValidKind.RECURRING);
                    break;
                case 0x04:
                    user.setValidKind(ValidKind.TEMPORARY);
                    break;
                default:
                    break;
            }
        }

        // 使用者代碼
        if(userCode != (byte)0xFF) {
            user.setUserCode(BleConstants.userCodeList.get(userCode));
        }

        // 臨時密碼
        if(tempPasscodes[0] != -1)
        {
            // The whole array, not only a prefix, is decoded with the platform default charset.
            user.setPasscode(new String(tempPasscodes));
            layoutPasscode.setVisibility(View.VISIBLE);
        }
        else{
            user.setPasscode("");
            layoutPasscode.setVisibility(View.GONE);
        }

        // 分享
        if(userCode != (byte)0xFF || tempPasscodes[0] != -1)
        {
            // Share appears when either a user code or a passcode exists; nothing here hides it
            // again, only onViewCreated does.
            layoutShare.setVisibility(View.VISIBLE);
        }

        // 顯示使用者資料
        txtUsername.setText(userViewModel.getUserData().getName());
        txtValidTime.setText(parseValidTime());
        txtUserCode.setText(parseUserCode());
        txtPasscode.setText(userViewModel.getUserData().getPasscode());
        // Ends the loading indicator started in onStart.
        activity.stopShowLoading();
    }

    public void doDeleteUser(UserData userData){
        LogWrapper.showLog(Log.INFO,"#doDeleteUser","刪除..."+userData.getName());
        // Reset before sending w_22, so a result left over from an earlier delete is not reported
        // for this one and a delete with no reported result counts as failed.
        isDeleteSuccess = false;
        activity.w_22((byte) userData.getIndex());
    }

    public void onDeleteUserOver(boolean isDeleteSuccess){
        this.isDeleteSuccess = isDeleteSuccess;
    }

    /**
     * The stored result reaches the presenter only on this later callback, not in
     * onDeleteUserOver.
     */
    public void onRtcOverFromDeleteUser(){
        editUserPresenter.onDeleteUserOver(isDeleteSuccess);
    }

    public void doEditUserName(){
        String editUserName = userViewModel.getUserData().getName();
        // Length is counted in bytes of the platform default charset, UTF-8 on Android, so four
        // Chinese characters take 12 bytes and need two writes, while ten ASCII letters need one.
        LogWrapper.showLog(Log.INFO,"#doEditUserName",editUserName);

        // 如果使用者名稱長度超過10個單位，就要寫兩次。
        if(editUserName.getBytes().length > 10)
            activity.needToWriteTimes = 2;
        else
            activity.needToWriteTimes = 1;

        activity.showLoading();
        // needToWriteTimes is already set when doW_05_update starts, so the activity has the write
        // count from the first write on.
        activity.doW_05_update();
    }

    // 只有當輸入的名字已存在時才會呼叫
    public void onSettingUsernameExisted(){
        // Shows the name-exists dialog and ends the loading indicator shown by doEditUserName.
        showErrorDialog(R.array.dialog_username_error);
        activity.stopShowLoading();
    }

    public void onSettingUsernameOver(){
        editUserPresenter.onSettingUsernameOver();
    }

    public void setUserName(String name){
        // The first piece replaces the empty buffer and later pieces are appended, so "Ab" then
        // "cd" give "Abcd"; pieces must arrive in order before onUserNameGetOver.
        if(userName.equals(""))
            userName = name;
        else
            userName+=name;
    }

    public void onUserNameGetOver(){
        // Shows the gathered name and empties the buffer so the next read starts fresh.
        txtUsername.setText(userName);
        userName = "";
    }
}
