/*
 * First step of the auto-unlock flow: a toggle writes whether auto-unlock is on into the
 * activity-scoped SingleLockViewModel, and Next moves on. When the toggle is on, it switches to
 * the fragment tagged TAG_WIFI and asks the parent activity chosen by caller to start getting
 * location. When it is off, it goes straight to the AutoUnlockFeaturesFragment summary. The parent
 * activity is picked in onCreate, so setCaller must run before then.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AutoUnlockActivity;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.activities.NewUserActivity;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

/**
 * 啟用自動解鎖。
 */
@SuppressWarnings("ALL")
public final class AutoUnlockFragment extends BaseFragment {

    public static final String TAG = "TAG_AUTO_UNLOCK";

    private SingleLockViewModel singleLockViewModel;

    /**
     * Only the field matching caller is assigned in onCreate; the others stay null.
     */
    private NewLockActivity newLockActivity;
    private NewUserActivity newUserActivity;
    private AutoUnlockActivity autoUnlockActivity;

    private ToggleButton toggleButton;
    /**
     * Its enabled state follows the toggle, so it can be used only while auto-unlock is on.
     */
    private View layoutPickMeters;

    /**
     * Defaults to NEW_LOCK unless setCaller runs first. It is kept in the saved state, so a
     * fragment the system recreates keeps its caller.
     */
    private Caller caller = Caller.NEW_LOCK;

    /**
     * Unlike AutoUnlockFeaturesFragment, this fragment casts its parent activity here in onCreate,
     * after restoring caller from the saved state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            caller = (Caller) savedInstanceState.getSerializable("caller");
        }
        setupViewModels();

        // 設置父活動
        switch (caller) {
            case NEW_LOCK:
                newLockActivity = (NewLockActivity) getActivity();
                break;
            case NEW_USER:
                newUserActivity = (NewUserActivity) getActivity();
                break;
            case EDITING_GEOFENCE:
                autoUnlockActivity = (AutoUnlockActivity) getActivity();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_auto_unlock, container, false);
    }

    @Override
    public void onViewCreated( @NonNull View view,
                               @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toggleButton = view.findViewById(R.id.toggleButton);
        toggleButton.setOnCheckedChangeListener(toggleButtonListenerLambda);

        layoutPickMeters = view.findViewById(R.id.layoutPickMeters);
        layoutPickMeters.setOnClickListener(clickListenerLambda);

        view.findViewById(R.id.btnNext).setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onStart(){
        super.onStart();

        // Syncs the toggle with the view model on each start. setChecked triggers the listener,
        // which updates layoutPickMeters and writes the same value back. The value is unboxed, so
        // it must not be null.
        toggleButton.setChecked(singleLockViewModel.getLiveDataAutoUnlock().getValue());
        singleLockViewModel.showData();
        switch (caller) {
            case NEW_LOCK:
                break;
            case NEW_USER:
                break;
            case EDITING_GEOFENCE:
                // For geofence editing, hides the loading indicator shown by the parent activity.
                autoUnlockActivity.stopShowLoading();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("caller", caller);
    }

    // 設置視圖模型
    private void setupViewModels() {
        if (getActivity() != null) {
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void setCaller(@NonNull Caller caller) {
        this.caller = caller;
    }

    /**
     * 管理按鈕狀態，紀錄是否開啟自動解鎖。
     */
    private CompoundButton.OnCheckedChangeListener toggleButtonListenerLambda = (compoundButton, b) -> {
        // Keeps the pick-meters row usable only while auto-unlock is on, and records the choice
        // for the summary fragment.
        layoutPickMeters.setEnabled(b);
        singleLockViewModel.setAutoUnlock(b);
    };

    /**
     * 處理頁面上的點擊事件，進行下一步。
     */
    private View.OnClickListener clickListenerLambda = v -> {
        // Disables the tapped view while the click is handled; it is re-enabled at the end of this
        // handler.
        v.setEnabled(false);

        int id = v.getId();

        if (id == R.id.btnNext) {
            if (toggleButton.isChecked()) {
                // Location retrieval starts right after navigating. AutoUnlockFeaturesFragment
                // later requires the activity's currentLocation to be non-null when auto-unlock is
                // on.
                replaceFragment("TAG_WIFI", true);

                switch (caller) {
                    case NEW_LOCK:
                        newLockActivity.startGetLocation();
                        break;
                    case NEW_USER:
                        newUserActivity.startGetLocation();
                        break;
                    case EDITING_GEOFENCE:
                        autoUnlockActivity.startGetLocation();
                        break;
                }

            } else {
                // With auto-unlock off, no location is requested, and the flow skips directly to
                // the settings summary.
                replaceFragment(AutoUnlockFeaturesFragment.TAG, true);
            }
        }
        v.setEnabled(true);
    };
}
