/*
 * Runs a factory reset of the current lock behind an admin password check. The reset button opens
 * an AdminPasswordDialog: a correct entry shows loading and hands the typed password bytes to
 * activity.w_16, and a wrong one shows an error. The activity then reports back through
 * onFactoryResetOver or onPwdFail. onFactoryResetOver forwards to the activity-scoped
 * FactoryResetViewModel, whose observed result either clears the lock in MainActivity's view
 * model, overwrites the saved MAC preference and finishes the activity, or shows a failure dialog.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.activities.BaseAppCompatActivity;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.dialog.AdminPasswordDialog;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Result;
import tw.com.lordelia.smartdoorlock.viewmodels.FactoryResetViewModel;

public final class FactoryResetFragment extends BaseFragment {
    public static final String TAG = "TAG_FACTORY_RESET";

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Taken from MainApplication rather than from the host, because the success path updates state
     * held by MainActivity while this fragment lives in AdvancedSettingsActivity.
     */
    private MainActivity mainActivity;
    private AdvancedSettingsActivity activity;

    private FactoryResetViewModel viewModel;

    private AdminPasswordDialog dialog;

    public FactoryResetFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = MainApplication.getMainActivity();
        // getActivity is cast without a null check, so the host must be an
        // AdvancedSettingsActivity.
        activity = (AdvancedSettingsActivity) getActivity();
        setupViewModels();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_factory_reset, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View btnReset = view.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // ================================ Setup ================================
    private void setupViewModels() {
        if (getActivity() != null) {
            viewModel = ViewModelProviders.of(getActivity()).get(FactoryResetViewModel.class);
            // resetResult is called before observing, because LiveData delivers its current value
            // to a new observer and a leftover SUCCESS would otherwise finish the activity at
            // once.
            viewModel.resetResult();
            viewModel.getLiveDataResult().observe(this, result -> observeResult(result));
        }
    }
    // ================================ Method ================================
    private void showAdminPasswordDialog() {
        if (getContext() != null && getFragmentManager() != null) {
            // check password helper
            AdminPasswordDialog.PasswordHelper passwordHelper = isCorrect -> {
                if (isCorrect) {
                    if (getActivity() != null) {
                        ((BaseAppCompatActivity) getActivity()).hideSoftKeyboard();
                    }
                    activity.showLoading();
                    // The entered text is turned into bytes with the platform default charset. The
                    // dialog field is read here and again in onPwdFail, so it must still refer to
                    // this dialog when the activity reports a failure.
                    byte[] pwdBytes = dialog.editAdminPassword.getText().toString().getBytes();
                    if (pwdBytes != null) {
                        activity.w_16(pwdBytes);
                    }
                } else {
                    showErrorDialog(R.array.dialog_password_error); // show error message
                }
            };
            // Stored in a field rather than a local, because the helper above and onPwdFail both
            // read its password field after this method returns.
            dialog = AdminPasswordDialog.newInstance(getFragmentManager());
            dialog.setCancelable(false);
            dialog.init(getContext(), passwordHelper);
            dialog.show();
        }
    }

    // ================================ Observe ================================
    private void observeResult(@NonNull Result result) {
        switch (result) {
            case SUCCESS:
                // On success, the lock held by MainActivity is replaced with a new LockData and
                // the stored LastMacAddress entry is overwritten before this activity finishes.
                mainActivity.getLocksViewModel().setLock(new LockData());
                mainActivity.getSharedPreferences("LordeLia", Context.MODE_PRIVATE).edit()
                        .putString("LastMacAddress", "")
                        .apply();
                finishActivity();
                break;
            case ERROR:
                showResetFailed();
                break;
            default:
                break;
        }
    }

    // ================================ Action ================================
    public void onFactoryResetOver(boolean isOver) {
        // isAfterResetLock is set only for a finished reset, and loading is stopped only for an
        // unfinished one; both cases still reach the view model.
        if (isOver) {
            mainActivity.isAfterResetLock = true;
        }
        if (!isOver) {
            activity.stopShowLoading();
        }
        viewModel.factoryReset(isOver);
    }

    public void onPwdFail() {
        // Call only after showAdminPasswordDialog has run, since this uses the dialog field that
        // it sets.
        dialog.editAdminPassword.setText("");
        activity.stopShowLoading();
        if (getFragmentManager() != null && getContext() != null) {
            activity.blePacketHelper.showAdminPasswordErrorDialog(getFragmentManager(), getContext());
        }
    }

    private void showResetFailed() {
        // Uses the activity's fragment manager and the activity as context, so it does not depend
        // on this fragment's own manager.
        FragmentManager fm = activity.getSupportFragmentManager();
        OneButtonDialog dialog = OneButtonDialog.newInstance(fm);

        View.OnClickListener listener = v -> {
            dialog.dismiss();
        };
        dialog.init(activity,
                R.array.dialog_reset_fail,
                R.string.confirm, listener);
        dialog.show();
    }

    /**
     * The button is disabled only while this synchronous handler runs; the dialog it opens cannot
     * be cancelled.
     */
    private View.OnClickListener clickListenerLambda = v -> {
        v.setEnabled(false);
        switch(v.getId()) {
            case R.id.btnReset:
                showAdminPasswordDialog();
                break;
        }
        v.setEnabled(true);
    };
}
