/*
 * Collects the user name during new-lock setup, showing a live length counter and enabling Next
 * only when the counter text does not start with "0". On Next the name is checked by
 * Tools.isNameIllegal and stored in SingleLockViewModel. The activity is then told how many writes
 * it needs, and doW_05 is called with loading shown. The name field is refilled from the view
 * model on each start.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.model.NameWatcher;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.view.NameLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class UserSettingsFragment extends BaseFragment{

    public static final String TAG = "TAG_USER_SETTINGS";

    /**
     * Set in onCreateView; the click handler writes needToWriteTimes on it and starts the write.
     */
    private NewLockActivity fragmentActivity;
    private SingleLockViewModel singleLockViewModel;
    private Button btnNext;
    private TextView txtNameLengthCounter;
    private EditText editUsername;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setupViewModels();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        fragmentActivity = (NewLockActivity) getActivity();
        return inflater.inflate(R.layout.fragment_user_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(clickListenerLambda);
        txtNameLengthCounter = view.findViewById(R.id.txtNameLengthCounter);
        editUsername = view.findViewById(R.id.editUsername);
        if (getContext() != null){
            // Text changes go from NameWatcher through NameLengthPresenter to nameLengthView,
            // which updates the counter and the Next button.
            NameLengthPresenter nameLengthPresenter = new NameLengthPresenter(nameLengthView);
            NameWatcher nameWatcher = new NameWatcher(getContext(), nameLengthPresenter);
            editUsername.addTextChangedListener(nameWatcher);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Next starts disabled on each start; only updateLength in nameLengthView turns it back
        // on.
        setNextEnabled(false);
        // Restores a name kept in the view model, for example when returning to this step.
        editUsername.setText(singleLockViewModel.getLiveDataUsername().getValue());
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    private void setupViewModels(){
        if (getActivity() != null){
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
        }
    }

    private View.OnClickListener clickListenerLambda = view -> {
        // The button is disabled while the click is handled and enabled again at the end, whether
        // the name was rejected or accepted.
        view.setEnabled(false);
        if (view.getId() == R.id.btnNext){
            String username = editUsername.getText().toString();
            if(Tools.isNameIllegal(username)){
                //顯示不合法字元的錯誤彈出視窗
                showErrorDialog(R.array.dialog_lock_or_username_error);
            }
            else{
                singleLockViewModel.setUsername(username);
                // getBytes uses the platform charset, UTF-8 on Android, so the limit is in bytes,
                // not characters: "abcdefghijk" is 11 bytes and needs 2 writes, and four Chinese
                // characters take 12 bytes and also need 2.
                if (username.getBytes().length > 10) {
                    fragmentActivity.needToWriteTimes = 2;
                }
                else{
                    fragmentActivity.needToWriteTimes = 1;
                }

                // The username is already in the view model when doW_05 runs.
                fragmentActivity.showLoading();
                fragmentActivity.doW_05();
            }
        }
        view.setEnabled(true);
    };

    /**
     * 設定計算中、文字錄入中與字數為0時的按鈕外觀和功能狀態
     */
    private void setNextEnabled(boolean bool){
        if (bool){
            btnNext.setEnabled(true);
            btnNext.setBackgroundResource(R.drawable.button_almost_black_background);
        }
        else{
            btnNext.setEnabled(false);
            btnNext.setBackgroundResource(R.drawable.button_darker_gray_background);
        }
    }

    //region 實作名稱長度更新的介面
    private NameLengthView nameLengthView = new NameLengthView(){
        @Override
        public void updateLength(@NonNull String text){
            txtNameLengthCounter.setText(text);
            // Any counter text beginning with "0" keeps Next disabled; every other text enables
            // it.
            if (text.startsWith("0")){
                setNextEnabled(false);
            }
            else{
                setNextEnabled(true);
            }
        }
    };
    //endregion

    @Override
    public String getFragmentTag(){
        return TAG;
    }
}
