/*
 * Edits a lock's button-lock flag and auto-lock delay, showing the delay in seconds next to a seek
 * bar. onStart sets the seek bar range from AutoLockSettingsViewModel and asks the host to read
 * the settings through w_42; the view model's live data then feed two observers that set the
 * toggles and the delay. Confirm stores the auto-lock choice and seconds in the view model and
 * sends the button-lock byte through w_43. The view model converts between seconds and seek bar
 * progress in both directions.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.viewmodels.AutoLockSettingsViewModel;

public final class AutoLockFragment extends BaseFragment {

    public static final String TAG = "TAG_AUTO_LOCK";
    private AdvancedSettingsActivity activity;
    private ToggleButton toggleButtonLock;
    private ToggleButton toggleButton;
    private View layoutAutoLock;
    private TextView txtSeconds;
    private SeekBar seekBar;
    private AutoLockSettingsViewModel viewModel;
    /**
     * Shows the delay controls only while auto lock is on, and GONE also frees their space.
     * Because the observer calls setChecked, the panel follows the loaded setting too.
     */
    private CompoundButton.OnCheckedChangeListener toggleButtonListenerLambda =
            (buttonView, isChecked) -> {
                if (isChecked) {
                    layoutAutoLock.setVisibility(View.VISIBLE);
                } else {
                    layoutAutoLock.setVisibility(View.GONE);
                }
            };
    private CompoundButton.OnCheckedChangeListener toggleButtonLockListenerLambda =
            (buttonView, isChecked) -> {
            };
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label always holds seconds rather than raw progress, so confirm can parse it
            // directly.
            int seconds = viewModel.convertProgressIntoSeconds(progress);
            txtSeconds.setText(seconds + "");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        if (view.getId() == R.id.btnConfirm) {
            // The button-lock toggle is reduced to one byte: 0x01 when checked, 0x00 otherwise.
            byte buttonLock = (byte) (toggleButtonLock.isChecked() ? 0x01 : 0x00);
            boolean isAutoLock = toggleButton.isChecked();
            // Reads the delay back from the label, which both the seek bar listener and the
            // observer keep current.
            int seconds = Integer.parseInt(txtSeconds.getText().toString());

            // Here the auto-lock state and seconds go only to the view model; the device call
            // below carries just the button-lock byte.
            viewModel.syncAutoLockSettings(
                    isAutoLock, seconds);

            activity.showLoading();
            // Send to device
            activity.w_43(buttonLock);
        }
        view.setEnabled(true);
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an AdvancedSettingsActivity, which provides
        // showLoading, w_42 and w_43.
        activity = (AdvancedSettingsActivity) requireActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auto_lock, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toggleButtonLock = view.findViewById(R.id.toggleButtonLock);
        toggleButtonLock.setOnCheckedChangeListener(toggleButtonLockListenerLambda);
        toggleButton = view.findViewById(R.id.toggleButton);
        toggleButton.setOnCheckedChangeListener(toggleButtonListenerLambda);
        layoutAutoLock = view.findViewById(R.id.layoutAutoLock);
        txtSeconds = view.findViewById(R.id.txtSeconds);
        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        view.findViewById(R.id.btnConfirm).setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here because onStart runs after this and needs getMax. The observers are tied to
        // this fragment's view, so a recreated view does not add a second pair.
        viewModel = ViewModelProviders.of(activity).get(AutoLockSettingsViewModel.class);
        viewModel.resetResult();
        viewModel.getLiveDataButtonLockSettings().observe(getViewLifecycleOwner(),
                this::observeButtonLockSettings);
        viewModel.getLiveDataAutoLockSettings().observe(getViewLifecycleOwner(),
                this::observeAutoLockSettings);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set seekBar' parameters
        seekBar.setMax(viewModel.getMax());

        // Every start shows the loading indicator and requests the current settings again, so
        // returning to the page reloads them.
        activity.showLoading();
        activity.w_42();
    }

    private void observeButtonLockSettings(@NonNull Boolean isEnable) {
        this.toggleButtonLock.setChecked(isEnable);
    }

    private void observeAutoLockSettings(@NonNull Pair<Boolean, Integer> pair) {
        // Each half of the pair is applied only when non-null, so a partial update leaves the
        // other control unchanged.
        if (pair.first != null) {
            this.toggleButton.setChecked(pair.first);
        }
        if (pair.second != null) {
            this.txtSeconds.setText(String.valueOf(pair.second));
            // When the value changes, setting the progress fires onProgressChanged, which rewrites
            // the label from the converted progress. If the conversion rounds, the label ends up
            // at the rounded seconds.
            int progress = viewModel.convertSecondsIntoProgress(pair.second);
            seekBar.setProgress(progress);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
