/*
 * Asks for the name of a new user in the user manager flow, with the same length counter and
 * Next-button rules as the lock setup's name step. On Next the keyboard is hidden, the name is
 * checked by Tools.isNameIllegal and stored in the shared UserViewModel. The activity is then
 * given the number of writes, and doW_05 runs with loading shown. The view model comes from the
 * activity and is fetched once the activity is created.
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
import tw.com.lordelia.smartdoorlock.activities.UserManagerActivity;
import tw.com.lordelia.smartdoorlock.model.NameWatcher;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.view.NameLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

public final class UsernameFragment extends BaseFragment{

    public static final String TAG = "TAG_USERNAME";

    private UserManagerActivity activity;
    private UserViewModel userViewModel;
    private TextView txtNameLengthCounter;
    private EditText editUsername;
    private Button btnNext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requireActivity throws if the fragment is not attached, so the activity field is set
        // whenever onCreate completes.
        activity = (UserManagerActivity) requireActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_username, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        txtNameLengthCounter = view.findViewById(R.id.txtNameLengthCounter);
        editUsername = view.findViewById(R.id.editUsername);
        if (getContext() != null){
            // When no context is available no watcher is attached, and the counter and Next button
            // are then set only by onStart.
            NameLengthPresenter nameLengthPresenter = new NameLengthPresenter(nameLengthView);
            NameWatcher nameWatcher = new NameWatcher(getContext(), nameLengthPresenter);
            editUsername.addTextChangedListener(nameWatcher);
        }
        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so it is shared with the activity's other fragments, such as
        // UserListFragment, which calls generateNewUser before opening this step.
        userViewModel = ViewModelProviders.of(activity).get(UserViewModel.class);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Next follows what the field holds, also when a typed name is kept from before. The
        // watcher keeps it in step from then on.
        setNextEnabled(editUsername.length() > 0);
        // Focus goes to the name field on each start.
        editUsername.requestFocus();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        if (view.getId() == R.id.btnNext){
            // The keyboard is hidden before any error dialog or loading view appears.
            activity.hideSoftKeyboard();
            String username = editUsername.getText().toString();
            if(Tools.isNameIllegal(username)){
                //顯示不合法字元的錯誤彈出視窗
                showErrorDialog(R.array.dialog_lock_or_username_error);
            }
            else{
                userViewModel.setUsername(username);
                // Byte count of the name in the platform charset, UTF-8 on Android: more than 10
                // bytes takes 2 writes, for example "abcdefghijk" at 11 bytes, while "abc" takes
                // 1.
                if (username.getBytes().length > 10) {
                    activity.needToWriteTimes = 2;
                }
                else{
                    activity.needToWriteTimes = 1;
                }
                // The name is already in the view model when doW_05 starts.
                activity.showLoading();
                activity.doW_05();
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
