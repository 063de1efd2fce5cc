/*
 * Collects a new lock's name and an admin password entered twice, validates them, and starts
 * writing them to the lock through the hosting NewLockActivity. Next is enabled only while both
 * password watchers report a complete password and the name field is non-empty; the two boolean
 * flags set by the AdminPasswordLengthView callbacks carry that state between edits. Lock names
 * from the master and user tables are loaded on a background thread once the views exist, with the
 * activity's loading indicator shown meanwhile. On Next the checks run in a fixed order: illegal
 * name, default name, illegal password, mismatched confirmation, then names already in the
 * database. An accepted entry goes into SingleLockViewModel and the activity's w_11 write; the
 * activity later calls onRtcOver, which continues with doW_03ThenW_04.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.model.AdminPasswordWatcher;
import tw.com.lordelia.smartdoorlock.model.NameWatcher;
import tw.com.lordelia.smartdoorlock.presenter.AdminPasswordPresenter;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.view.AdminPasswordLengthView;
import tw.com.lordelia.smartdoorlock.view.NameLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class LockSettingsFragment extends BaseFragment {

    public static final String TAG = "TAG_LOCK_SETTINGS";

    private SingleLockViewModel singleLockViewModel;

    private Button btnNext;
    private TextView txtNameLengthCounter;
    private EditText editLockName;
    private EditText editAdminPassword;
    private EditText editAdminPasswordAgain;

    /**
     * Cast in onCreateView, so the host must be a NewLockActivity or the cast throws
     * ClassCastException.
     */
    private NewLockActivity newLockActivity;
    /**
     * Both start as empty lists so lockDataCheck can call isEmpty before the load finishes; the
     * load later replaces them with the DAO results.
     */
    private List<byte[]> masterLockNameList = new ArrayList<>();
    private List<byte[]> userLockNameList = new ArrayList<>();

    private LockDatabase db;


    /**
     * A counter starting with "0" forces Next off; any other value defers to setNextEnabled(),
     * which also requires both password flags.
     */
    private NameLengthView nameLengthView = new NameLengthView() {
        @Override
        public void updateLength(@NonNull String length) {
            txtNameLengthCounter.setText(length);
            if (length.startsWith("0")) {
                setNextEnabled(false);
            } else {
                setNextEnabled();
            }
        }
    };

    /**
     * Each flag mirrors the last report from its watcher; both start false, so Next stays disabled
     * until both fields report complete.
     */
    private boolean isPasswordCompleted = false;
    private boolean isPasswordAgainCompleted = false;
    /**
     * The lambda parameter shadows the field, which is why the assignment is qualified with this.
     */
    private AdminPasswordLengthView adminPasswordView = isPasswordCompleted -> {
        LogWrapper.showLog(Log.DEBUG, "@adminPasswordView", "" + isPasswordCompleted);
        this.isPasswordCompleted = isPasswordCompleted;
        setNextEnabled();
    };
    private AdminPasswordLengthView adminPasswordAgainView = isPasswordAgainCompleted -> {
        LogWrapper.showLog(Log.DEBUG, "@adminPasswordAgainView", "" + isPasswordAgainCompleted);
        this.isPasswordAgainCompleted = isPasswordAgainCompleted;
        setNextEnabled();
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViewModels();

        // Uses the application context so the database handle is not tied to this fragment's host.
        db = LockDatabase.getDatabase(requireContext().getApplicationContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        newLockActivity = (NewLockActivity) getActivity();
        return inflater.inflate(R.layout.fragment_lock_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtNameLengthCounter = view.findViewById(R.id.txtNameLengthCounter);
        editLockName = view.findViewById(R.id.editLockName);
        if (getContext() != null) {
            NameLengthPresenter nameLengthPresenter = new NameLengthPresenter(nameLengthView);
            NameWatcher nameWatcher = new NameWatcher(getContext(), nameLengthPresenter);
            editLockName.addTextChangedListener(nameWatcher);
        }

        editAdminPassword = view.findViewById(R.id.editAdminPassword);
        editAdminPasswordAgain = view.findViewById(R.id.editAdminPasswordAgain);
        if (getContext() != null) {
            AdminPasswordPresenter adminPasswordPresenter = new AdminPasswordPresenter(adminPasswordView);
            AdminPasswordWatcher adminPasswordWatcher = new AdminPasswordWatcher(getContext(), adminPasswordPresenter);
            editAdminPassword.addTextChangedListener(adminPasswordWatcher);

            AdminPasswordPresenter adminPasswordAgainPresenter = new AdminPasswordPresenter(adminPasswordAgainView);
            AdminPasswordWatcher adminPasswordAgainWatcher = new AdminPasswordWatcher(getContext(), adminPasswordAgainPresenter);
            editAdminPasswordAgain.addTextChangedListener(adminPasswordAgainWatcher);
        }

        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(clickListenerLambda);

        // Called after the views are bound; the lists are empty until the background load returns.
        getLockNames();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Next is disabled first; setText then feeds the stored name through the name watcher,
        // which re-evaluates Next from the name and the password flags.
        setNextEnabled(false);
        // Restores the name from SingleLockViewModel, so a name accepted earlier or copied in by
        // another step reappears on return.
        editLockName.setText(singleLockViewModel.getLiveDataName().getValue());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private View.OnClickListener clickListenerLambda = view -> {
        // Disables the button while lockDataCheck runs, guarding against a second tap starting
        // another write.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.btnNext:
                lockDataCheck();
                break;
        }
        // Re-evaluated, as cleared password fields leave Next disabled.
        setNextEnabled();
    };

    private void setupViewModels() {
        if (getActivity() != null) {
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
        }
    }

    private void getLockNames() {
        newLockActivity.showLoading();
        AsyncTask.execute(() -> {
            // The lists are cleared and then replaced by new references from the DAO, so readers
            // see either the old empty lists or the loaded ones.
            masterLockNameList.clear();
            userLockNameList.clear();
            masterLockNameList = db.masterLockDao().getAll_LockName();
            userLockNameList = db.userLockDao().getAll_LockName();
            // stopShowLoading is posted to the UI thread because this lambda runs on the AsyncTask
            // executor, and views may only be changed on the main thread.
            newLockActivity.runOnUiThread(() -> newLockActivity.stopShowLoading());
        });
    }

    private void setNextEnabled(boolean enabled) {
        if (enabled) {
            btnNext.setEnabled(true);
            btnNext.setBackgroundResource(R.drawable.button_almost_black_background);
        } else {
            btnNext.setEnabled(false);
            btnNext.setBackgroundResource(R.drawable.button_darker_gray_background);
        }
    }

    /**
     * Without an argument, Next is derived from state: enabled only when both password flags are
     * true and the name field has at least one character.
     */
    private void setNextEnabled() {
        if (isPasswordCompleted && isPasswordAgainCompleted && editLockName.getText().toString().length() > 0) {
            btnNext.setEnabled(true);
            btnNext.setBackgroundResource(R.drawable.button_almost_black_background);
        } else {
            btnNext.setEnabled(false);
            btnNext.setBackgroundResource(R.drawable.button_darker_gray_background);
        }
    }

    private void lockDataCheck() {
        String lockName = editLockName.getText().toString();
        String password = editAdminPassword.getText().toString();
        String passwordAgain = editAdminPasswordAgain.getText().toString();

        // Each failed check shows one dialog and stops; the two password failures also clear both
        // password fields so the user re-enters them.
        if (Tools.isNameIllegal(lockName)) {
            showErrorDialog(R.array.dialog_lock_or_username_error);
        } else if (Tools.isNameEqualsDefaultName(lockName)) {
            showErrorDialog(R.array.dialog_default_name_error);
        } else if (Tools.isAdminPasswordIllegal(password)) {
            showErrorDialog(R.array.dialog_password_error);
            resetPassword();
        } else if (Tools.arePasswordsNotEqual(password, passwordAgain)) {
            showErrorDialog(R.array.dialog_confirming_password_failed);
            resetPassword();
        } else {
            if (!masterLockNameList.isEmpty()) {
                for (byte[] temp : masterLockNameList) {
                    // Compares default-charset bytes exactly, matching how names are stored, so a
                    // case difference alone does not count as a duplicate.
                    if (Arrays.equals(lockName.getBytes(), temp)) {
                        // Show failed dialog and return.
                        showErrorDialog(R.array.dialog_lock_name_fail);
                        return;
                    }
                }
            }

            if (!userLockNameList.isEmpty()) {
                for (byte[] temp : userLockNameList) {
                    if (Arrays.equals(lockName.getBytes(), temp)) {
                        // Show failed dialog and return.
                        showErrorDialog(R.array.dialog_lock_name_fail);
                        return;
                    }
                }
            }

            // Name and password are stored in the shared view model before the write starts, so
            // the activity can read them during w_11.
            singleLockViewModel.setName(lockName);
            singleLockViewModel.setAdminPassword(password);

            // A name longer than 10 bytes is written in two passes, otherwise one; "Front" is 5
            // bytes and needs 1, while four CJK characters are 12 UTF-8 bytes and need 2.
            newLockActivity.needToWriteTimes = lockName.getBytes().length > 10 ? 2 : 1;

            // The loading indicator goes up before w_11, and this fragment does not take it down
            // again on this path.
            newLockActivity.showLoading();
            newLockActivity.w_11();
        }
    }

    /**
     * Called from outside when the RTC step finishes; shows loading again and hands off to the
     * activity's W_03 then W_04 sequence.
     */
    public void onRtcOver() {
        newLockActivity.showLoading();
        newLockActivity.doW_03ThenW_04();
    }

    /**
     * Setting empty text passes through each AdminPasswordWatcher, so the password flags are
     * re-reported after the reset.
     */
    private void resetPassword() {
        editAdminPassword.setText("");
        editAdminPasswordAgain.setText("");
    }
}
