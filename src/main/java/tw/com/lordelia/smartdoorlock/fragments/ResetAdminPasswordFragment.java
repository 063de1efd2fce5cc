/*
 * Lets the user set a new admin password in two fields, send it to the lock and see a success or
 * failure dialog. Each field has its own AdminPasswordWatcher and presenter whose callback records
 * a completion flag, and Confirm is enabled only while both flags are true. Confirm checks that
 * the password is legal, then that both entries are equal, and only then hides the keyboard, shows
 * loading and sends the bytes through the activity's w_24. Dialogs come from observing
 * ResetAdminPasswordViewModel, and onStart calls resetResult each time the page starts.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.SuccessDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Result;
import tw.com.lordelia.smartdoorlock.model.AdminPasswordWatcher;
import tw.com.lordelia.smartdoorlock.presenter.AdminPasswordPresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.view.AdminPasswordLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.ResetAdminPasswordViewModel;

public final class ResetAdminPasswordFragment extends BaseFragment {

    public final static String TAG = "TAG_RESET_ADMIN_PASSWORD";

    private AdvancedSettingsActivity activity;

    /**
     * Completion flags for the two fields, written only by their view callbacks and read by
     * setConfirmEnabled; both start false, so Confirm starts disabled.
     */
    private boolean isPasswordCompleted = false;
    private boolean isPasswordAgainCompleted = false;

    private EditText editNewPassword;
    private EditText editNewPasswordAgain;
    private Button btnConfirm;

    private ResetAdminPasswordViewModel viewModel;

    @SuppressWarnings("Convert2Lambda")
    private AdminPasswordLengthView adminPasswordView = isCompleted -> {

        LogWrapper.showLog(Log.DEBUG, "@adminPasswordView", isCompleted + "");

        isPasswordCompleted = isCompleted;
        setConfirmEnabled();

    };

    @SuppressWarnings("Convert2Lambda")
    private AdminPasswordLengthView adminPasswordAgainView = isCompleted -> {

        LogWrapper.showLog(Log.DEBUG, "@adminPasswordAgainView", isCompleted + "");

        isPasswordAgainCompleted = isCompleted;
        setConfirmEnabled();

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireActivity throws if the fragment is not attached, and the cast needs an
        // AdvancedSettingsActivity host, which supplies the keyboard, loading and w_24 calls.
        activity = (AdvancedSettingsActivity) requireActivity();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //init viewModel.
        viewModel= ViewModelProviders.of(activity).get(ResetAdminPasswordViewModel.class);

        // The fragment is the lifecycle owner, so the observer is removed when the fragment is
        // destroyed. A dialog appears only when the rtc-over value is true and a result is stored.
        // A false value or a null result returns quietly, and any Result other than SUCCESS or
        // ERROR does nothing.
        viewModel.getIsRtcOverLiveData().observe(this, rtcIsOver -> {

            if (!rtcIsOver) {
                return;
            }

            Result result = viewModel.getLiveDataResult().getValue();
            if (result == null) {
                return;
            }

            switch (result) {

                case SUCCESS:
                    //顯示成功dialog
                    showSuccessDialog();
                    break;

                case ERROR:
                    //顯示錯誤dialog
                    showFailedDialog();
                    break;

            }

        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_admin_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editNewPassword = view.findViewById(R.id.editNewPassword);
        editNewPasswordAgain = view.findViewById(R.id.editNewPasswordAgain);

        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(clickListenerLambda);

        //為了限制輸入位置及長度
        if (getContext() != null) {

            // Separate presenter and watcher pairs per field keep the two flags apart; without a
            // context neither is attached, both flags stay false and Confirm stays disabled.
            AdminPasswordPresenter presenter = new AdminPasswordPresenter(adminPasswordView);
            AdminPasswordWatcher watcher = new AdminPasswordWatcher(getContext(), presenter);
            editNewPassword.addTextChangedListener(watcher);

            AdminPasswordPresenter presenterAgain = new AdminPasswordPresenter(adminPasswordAgainView);
            AdminPasswordWatcher watcherAgain = new AdminPasswordWatcher(getContext(), presenterAgain);
            editNewPasswordAgain.addTextChangedListener(watcherAgain);

        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The button state is applied from the current flags after the stored result is reset.
        viewModel.resetResult();

        setConfirmEnabled();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    //////////////////////////////////////////////////////////////////////////////////////// Dialog ////////////////////////////////////////////////////////////////////////////////////

    /**
     * 顯示重置完成對話框
     */
    private void showSuccessDialog() {

        SuccessDialog successDialog = SuccessDialog.newInstance(requireFragmentManager());

        // The dialog's callback hands this page's TAG to replaceFragmentDecidedByActivity, so the
        // activity chooses the page that follows.
        SuccessDialog.GetResult successDialogGetResult = () -> replaceFragmentDecidedByActivity(TAG);

        successDialog.init(requireContext(), R.string.dialog_message_reset_successfully, successDialogGetResult);

        successDialog.show();

    }

    /**
     * 顯示錯誤對話框
     */
    private void showFailedDialog() {

        OneButtonDialog oneButtonDialog = OneButtonDialog.newInstance(requireFragmentManager());

        // The only button just dismisses the dialog; both fields keep their text, so the user can
        // retry without retyping.
        View.OnClickListener listener = view1 -> oneButtonDialog.dismiss();

        oneButtonDialog.init(requireContext(), R.array.dialog_save_error, R.string.confirm, listener);

        oneButtonDialog.show();

    }

    private void setConfirmEnabled() {

        // For example, first field complete and second not gives a disabled grey button; both
        // complete gives an enabled dark one.
        if (isPasswordCompleted && isPasswordAgainCompleted) {
            btnConfirm.setEnabled(true);
            btnConfirm.setBackgroundResource(R.drawable.button_almost_black_background);
        } else {
            btnConfirm.setEnabled(false);
            btnConfirm.setBackgroundResource(R.drawable.button_darker_gray_background);
        }

    }

    @SuppressWarnings("Convert2Lambda")
    private View.OnClickListener clickListenerLambda = view -> {

        // The button is disabled while the click is handled so repeated taps are ignored. At the
        // end it follows the two completion flags again, so fields cleared after a validation
        // error leave it off.
        view.setEnabled(false);

        switch (view.getId()) {

            case R.id.btnConfirm:

                String password = editNewPassword.getText().toString();
                String passwordAgain = editNewPasswordAgain.getText().toString();

                // Legality is checked before equality, so an illegal password shows the password
                // error even when both entries match; both branches empty both fields.
                if (Tools.isAdminPasswordIllegal(password)) {

                    //顯示錯誤訊息
                    showErrorDialog(R.array.dialog_password_error);
                    editNewPassword.setText("");
                    editNewPasswordAgain.setText("");

                } else if (Tools.arePasswordsNotEqual(password, passwordAgain)) {

                    //兩次輸入的密碼不相同
                    showErrorDialog(R.array.dialog_confirming_password_failed);
                    editNewPassword.setText("");
                    editNewPasswordAgain.setText("");

                } else {

                    // Reached only when the password is legal and both entries match; no dialog is
                    // shown here, since success and failure dialogs come only from the observer
                    // set in onActivityCreated.
                    activity.hideSoftKeyboard();

                    //顯示讀取動畫
                    activity.showLoading();

                    //執行藍芽傳送w24，改變密碼
                    activity.w_24(password.getBytes());

                }

                break;

        }

        setConfirmEnabled();

    };

    @Override
    public String getFragmentTag() {
        return TAG;
    }

}
