/*
 * Reads and sets a lock's holiday mode, with AdvancedSettingsActivity sending the lock commands.
 * On each start it shows loading and calls w_35; setOnHolidayStatus stores the reported state in
 * OnHolidayViewModel and hides loading, and the view model's LiveData then sets the toggle.
 * Confirm sends the toggle state as a byte through w_36. onSettingHolidayModeOver records the
 * acknowledged state both in the view model and on the activity's currentLock.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.viewmodels.OnHolidayViewModel;

public final class OnHolidayFragment extends BaseFragment {

    public static final String TAG = "TAG_ON_HOLIDAY";

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private AdvancedSettingsActivity activity;
    private OnHolidayViewModel viewModel;
    private ToggleButton toggleButton;

    public OnHolidayFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws if the fragment is not attached, and the cast requires an
        // AdvancedSettingsActivity host.
        this.activity = (AdvancedSettingsActivity) requireActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_on_holiday, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toggleButton = view.findViewById(R.id.toggleButton);
        view.findViewById(R.id.btnConfirm).setOnClickListener(this.clickListenerLambda);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity. resetResult is called before the observer is
        // registered.
        this.viewModel = ViewModelProviders.of(this.activity).get(OnHolidayViewModel.class);
        this.viewModel.resetResult();
        this.viewModel.getLiveDataOnHoliday().observe(this, this::observeOnHoliday);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.activity.showLoading();
        // Runs on every start, so each return to this page shows loading and calls w_35 again.
        this.activity.w_35();
    }

    private void observeOnHoliday(@NonNull Boolean onHoliday) {
        this.toggleButton.setChecked(onHoliday);
    }

    /**
     * Unlike onSettingHolidayModeOver, this leaves currentLock unchanged and hides the loading
     * indicator.
     */
    public void setOnHolidayStatus(boolean onHoliday) {
        this.viewModel.setOnHoliday(onHoliday);
        activity.stopShowLoading();
    }

    // Lock 回應設定完成指令，此時視為全部設定完成
    public void onSettingHolidayModeOver(boolean onHoliday) {
        this.viewModel.setOnHoliday(onHoliday);
        activity.currentLock.setOnHoliday(onHoliday);
    }

    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);

        switch (view.getId()) {
            case R.id.btnConfirm: // 設定休假模式
                // The toggle's current state, which the user may have changed since the lock
                // reported, is what gets sent.
                boolean onHoliday = toggleButton.isChecked();
                this.activity.showLoading();
                // Encodes the state as one byte: checked becomes 1, unchecked becomes 0.
                this.activity.w_36((byte) ((onHoliday) ? 1 : 0));
                break;
        }

        view.setEnabled(true);
    };

}
