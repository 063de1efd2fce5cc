/*
 * Collects a lock passcode while a new user is being added, checks it with the lock and opens the
 * nickname page once the check succeeds. Typed text passes through PassCodeWatcher, which forces
 * upper case and feeds a NameLengthPresenter built on nameLengthView, which toggles Next. Next
 * stores the upper-cased passcode in the activity-scoped SingleLockViewModel and sends it through
 * the activity's w_14. onPasscodeVerificationOver then stops the loading animation and either
 * saves the returned index and advances, or clears the field.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.NewUserActivity;
import tw.com.lordelia.smartdoorlock.model.NameWatcher;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;
import tw.com.lordelia.smartdoorlock.view.NameLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class PasscodeFragment extends BaseFragment {

    public final static String TAG = "TAG_PASSCODE";

    private NewUserActivity activity;

    private SingleLockViewModel singleLockViewModel;

    private Button btnNext;
    private EditText editPasscode;

    /**
     * Enables Next only when the text starts with the decimal digits of the
     * default_passcode_length resource; if that value were 6, "6A1B" would enable it and "A61B"
     * would not.
     */
    @SuppressWarnings("Convert2Lambda")
    private NameLengthView nameLengthView = text -> {

        //開頭必須為預設密碼長度的數字
        if (text.startsWith(getResources().getInteger(R.integer.default_passcode_length) + "")) {
            setNextEnabled(true);
        } else {
            setNextEnabled(false);
        }

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化ViewModel
        setupViewModels();

        // The cast ties this page to NewUserActivity, which the click handler and the verification
        // result use for loading and sending.
        activity = (NewUserActivity) getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passcode, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(clickListenerLambda);

        editPasscode = view.findViewById(R.id.editPasscode);

        //filter for passcode (for length)
        if (getContext() != null) {
            // The watcher is attached only when a context exists; without it, typing never reaches
            // nameLengthView and Next stays as onStart left it.
            NameLengthPresenter nameLengthPresenter = new NameLengthPresenter(nameLengthView);
            PassCodeWatcher passCodeWatcher = new PassCodeWatcher(getContext(), nameLengthPresenter);
            editPasscode.addTextChangedListener(passCodeWatcher);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Next starts disabled, and the restored passcode set below goes through the same watcher
        // as typed text.
        setNextEnabled(false);

        //已經輸入過此頁的密碼
        //但是edittext已被清空後返回，所以重新獲得輸入過得密碼
        editPasscode.setText(singleLockViewModel.getLiveDataPasscode().getValue());

    }

    @Override
    public void onPause() {
        super.onPause();


    }

    private void setupViewModels() {

        // The view model is scoped to the host activity, so the passcode and index saved here stay
        // in the one instance the activity holds.
        if (getActivity() != null) {
            //初始化ViewModel
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);

        }

    }

    private void setNextEnabled(boolean isEnabled) {

        if (isEnabled) {
            btnNext.setEnabled(true);
            btnNext.setBackgroundResource(R.drawable.button_almost_black_background);
        } else {
            btnNext.setEnabled(false);
            btnNext.setBackgroundResource(R.drawable.button_darker_gray_background);
        }

    }

    @SuppressWarnings("Convert2Lambda")
    private View.OnClickListener clickListenerLambda = view -> {

        // The button is off while the tap is handled and is turned back on at the end whatever the
        // outcome.
        view.setEnabled(false);

        switch (view.getId()) {

            case R.id.btnNext:

                //顯示讀取動畫
                activity.showLoading();

                //passcode convert to upper case
                String passcodeToUpperCase = editPasscode.getText().toString().toUpperCase();

                //save this passcode to business model
                singleLockViewModel.setPasscode(passcodeToUpperCase);

                //w14
                activity.w_14(passcodeToUpperCase.getBytes());

                break;

        }

        view.setEnabled(true);

    };

    /**
     * 驗證密碼結果
     * @param isResultOK 是否驗證成功?
     */
    public void onPasscodeVerificationOver(final boolean isResultOK, final byte passcodeIndex) {

        // Both branches stop the loading animation that the Next click started. On success the
        // index is stored before the nickname page replaces this one. On failure the field is
        // emptied so the user has to enter the passcode again.
        if (isResultOK) {

            singleLockViewModel.setPasscodeIndex(passcodeIndex);

            //關閉讀取動畫
            activity.stopShowLoading();

            //go next
            replaceFragment("TAG_LOCK_NICKNAME", true);

        } else {

            //驗證錯誤，關閉讀取動畫
            activity.stopShowLoading();

            //顯示錯誤提示
            showErrorDialog(R.array.dialog_passcode_fail);

            //這個密碼不正確，所以將editbox清除內容
            editPasscode.setText("");

        }

    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private class PassCodeWatcher extends NameWatcher {

        public PassCodeWatcher(@NonNull Context context, @NonNull NameLengthPresenter nameLengthPresenter) {
            super(context, nameLengthPresenter);
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);

            // The setText below calls afterTextChanged again, but that second pass finds the text
            // already upper case and stops, so it cannot loop. For example, "ab" becomes "AB", and
            // the cursor moves to position 2 at its end.
            if ( s.length() > 0 && (!s.toString().equals(s.toString().toUpperCase())) ) {
                editPasscode.setText(s.toString().toUpperCase());
                editPasscode.setSelection(s.toString().length());
            }

        }
    }

}
