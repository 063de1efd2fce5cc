/*
 * Shows a lock's date and time, battery percentage and sound volume, and lets the user choose a
 * new volume and send it through the hosting AdvancedSettingsActivity. Each onStart shows loading
 * and calls w_31; the activity then delivers results through setLockVolumeStatus,
 * setLockBatteryPercentage and setLockTime, and each of the first two requests the next reading
 * (w_32, then w_33) while the last stops the loading indicator. Values go into a fragment-scoped
 * LockStatusViewModel whose LiveData observers update the views. currentVolume records which
 * volume icon is highlighted; tapping an icon changes only that local choice, and the Setting
 * button sends it as a code with w_34.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.enumerations.Time;
import tw.com.lordelia.smartdoorlock.enumerations.Volume;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;
import tw.com.lordelia.smartdoorlock.viewmodels.LockStatusViewModel;

public final class LockStatusFragment extends BaseFragment {

    public static final String TAG = "TAG_LOCK_STATUS";

    private AdvancedSettingsActivity activity;
    private LockStatusViewModel viewModel;

    private TextView txtDate;
    private TextView txtTime;
    private TextView txtAmPm;
    private TextView txtBatteryPercentage;
    private ImageView imgVolume2;
    private ImageView imgVolume1;
    private ImageView imgVolume0;

    /**
     * The highlighted volume; observeVolume reads it to switch the old icon off before storing the
     * new one, and the Setting button turns it into the code it sends.
     */
    private Volume currentVolume;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cast once in onCreate, so the host must be an AdvancedSettingsActivity or the cast
        // throws ClassCastException.
        activity = (AdvancedSettingsActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtDate = view.findViewById(R.id.txtDate);
        txtTime = view.findViewById(R.id.txtTime);
        txtAmPm = view.findViewById(R.id.txtAmPm);
        txtBatteryPercentage = view.findViewById(R.id.txtBatteryPercentage);

        imgVolume2 = view.findViewById(R.id.imgVolume2);
        imgVolume2.setOnClickListener(clickListenerLambda);
        imgVolume1 = view.findViewById(R.id.imgVolume1);
        imgVolume1.setOnClickListener(clickListenerLambda);
        imgVolume0 = view.findViewById(R.id.imgVolume0);
        imgVolume0.setOnClickListener(clickListenerLambda);

        view.findViewById(R.id.btnSetting).setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers are registered here, after onViewCreated has bound the views that their
        // callbacks write to.
        setupViewModels();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each return to the foreground re-reads the lock's status, starting with w_31.
        activity.showLoading();
        activity.w_31();
    }

    @Override
    public String getFragmentTag() {
        return LockStatusFragment.TAG;
    }

    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.imgVolume2:
                // Choosing an icon only changes the highlight locally; nothing reaches the lock
                // until the Setting button is pressed.
                if (currentVolume != Volume.LOUDER) {
                    observeVolume(Volume.LOUDER);
                }
                break;
            case R.id.imgVolume1:
                if (currentVolume != Volume.NORMAL) {
                    observeVolume(Volume.NORMAL);
                }
                break;
            case R.id.imgVolume0:
                if (currentVolume != Volume.MUTE) {
                    observeVolume(Volume.MUTE);
                }
                break;
            case R.id.btnSetting:
                activity.showLoading();
                // Builds the volume code from currentVolume: LOUDER gives 0, NORMAL gives 1 (first
                // test only), MUTE gives 2 (both tests), e.g. MUTE is not LOUDER so +1, and equals
                // MUTE so +1 again.
                int number = 0;
                if (currentVolume != Volume.LOUDER) {
                    number++;
                }
                if (currentVolume == Volume.MUTE) {
                    number++;
                }
                activity.w_34((byte) number);
                break;
        }
        view.setEnabled(true);
    };

    private void setupViewModels() {

        // Scoped to this fragment, not the activity, so the status data is not shared with other
        // fragments.
        viewModel = ViewModelProviders.of(this).get(LockStatusViewModel.class);

        // requestVolume(NORMAL) runs before currentVolume is read back from the view model, so the
        // first observeVolume has a previous volume to switch off.
        viewModel.requestVolume(Volume.NORMAL);

        currentVolume = viewModel.getLiveDataVolume().getValue();

        viewModel.getLiveDataTime().observe(this, this::observeTime);
        viewModel.getLiveDataBatteryPercentage().observe(this, this::observeBatteryPercentage);
        // The volume observer routes through observeVolume as well, so values arriving from the
        // view model update the icons the same way a tap does.
        viewModel.getLiveDataVolume().observe(this, this::observeVolume);
    }

    /**
     *
     * @param data A HashMap includes date, hour of day and minute.
     */
    private void observeTime(@NonNull HashMap<Time, String> data) {
        String date = data.get(Time.DATE);
        String hour = data.get(Time.HOUR_OF_DAY);
        String minute = data.get(Time.MINUTE);

        // The views change only when the map carries all three entries; a partial map leaves the
        // previous display untouched.
        if (date != null && hour != null && minute != null) {
            // Index 0 of the result is shown as the time text and index 1 as the AM/PM marker.
            String[] timeAmPm = DateTimeTool.getTimeWithAmPm(hour, minute);

            txtDate.setText(date);
            txtTime.setText(timeAmPm[0]);
            txtAmPm.setText(timeAmPm[1]);
        }
    }

    private void observeBatteryPercentage(@NonNull String percentage) {
        txtBatteryPercentage.setText(percentage);
    }

    private void observeVolume(@NonNull Volume volume) {

        // The first switch uses the old currentVolume to turn its icon off; the second highlights
        // the new one, so choosing the same volume turns its icon off and straight back on.
        switch (currentVolume) {
            case MUTE:
                imgVolume0.setImageResource(R.drawable.icon_volume_0_off);
                imgVolume0.setBackground(null);
                break;
            case NORMAL:
                imgVolume1.setImageResource(R.drawable.icon_volume_1_off);
                imgVolume1.setBackground(null);
                break;
            case LOUDER:
                imgVolume2.setImageResource(R.drawable.icon_volume_2_off);
                imgVolume2.setBackground(null);
                break;
        }

        currentVolume = volume;

        switch (volume) {
            case MUTE:
                imgVolume0.setImageResource(R.drawable.icon_volume_0_on);
                imgVolume0.setBackgroundResource(R.drawable.volume_background_1);
                break;
            case NORMAL:
                imgVolume1.setImageResource(R.drawable.icon_volume_1_on);
                imgVolume1.setBackgroundResource(R.drawable.volume_background_1);
                break;
            case LOUDER:
                imgVolume2.setImageResource(R.drawable.icon_volume_2_on);
                imgVolume2.setBackgroundResource(R.drawable.volume_background_1);
                break;
        }
    }

    /**
     * Called with the volume read from the lock; stores it, refreshes currentVolume from the view
     * model, then asks for the battery reading with w_32.
     */
    public void setLockVolumeStatus(Volume volume) {
        viewModel.requestVolume(volume);
        currentVolume = viewModel.getLiveDataVolume().getValue();

        activity.w_32();
    }

    /**
     * Stores the battery text and asks for the time with w_33, the last read in the chain.
     */
    public void setLockBatteryPercentage(String batteryPercentage) {
        viewModel.requestBatteryPercentage(batteryPercentage);
        activity.w_33();
    }

    /**
     * The time is the final reading after w_31, so loading stops here.
     */
    public void setLockTime(HashMap<Time, String> dateTime) {
        viewModel.requestTime(dateTime);
        activity.stopShowLoading();
    }

    /**
     * Called after the lock's clock has been set; passes the new time to the view model and clears
     * the loading indicator.
     */
    public void onSettingRtcOver(HashMap<Time, String> dateTime) {
        viewModel.transmitTime(dateTime);
        activity.stopShowLoading();
    }

    /**
     * Records the volume reported after a setting completes, without touching the icons.
     */
    public void onSettingVolumeOver(Volume volume) {
        currentVolume = volume;
    }

    /**
     * Sends the current volume to the view model once the RTC step is over, then stops the loading
     * indicator.
     */
    public void onRtcOver() {
        viewModel.transmitVolume(currentVolume);
        activity.stopShowLoading();
    }
}
