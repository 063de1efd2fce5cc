/*
 * One page of a settings sequence. It fills the shared other-features layout with gray-area
 * notification text, binds a toggle to the notification-support value in the activity-scoped
 * SingleLockViewModel, and moves on to the fragment tagged TAG_AUTO_UNLOCK_FEATURES when Next is
 * tapped. Each toggle change is written straight into the view model, so the choice carries over
 * to later pages that use the same view model.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class NotificationFragment extends BaseFragment {

    public static final String TAG = "TAG_NOTIFICATION";


    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private SingleLockViewModel singleLockViewModel;

    public NotificationFragment() {}


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Run in onCreate so the view model is set before onViewCreated reads the toggle's
        // starting value.
        setupViewModels();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The generic other-features layout is reused, and its three texts are replaced in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_other_features, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txtDescription, txtRemind, txtFeature;
        txtDescription = view.findViewById(R.id.txtDescription);
        txtDescription.setText(R.string.gray_area_notification);
        txtRemind = view.findViewById(R.id.txtRemind);
        txtRemind.setText(R.string.gray_area_notification_remind);
        txtFeature = view.findViewById(R.id.txtFeature);
        txtFeature.setText(R.string.notification_settings);

        ToggleButton toggleButton = view.findViewById(R.id.toggleButton);
        // The listener is attached before setChecked, so if the stored value changes the toggle's
        // state, it writes that same value back to the view model.
        toggleButton.setOnCheckedChangeListener(toggleButtonListenerLambda);
        toggleButton.setChecked(singleLockViewModel.getLiveDataNotificationSupport().getValue());

        view.findViewById(R.id.btnNext).setOnClickListener(this.clickListenerLambda);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViewModels() {
        if (getActivity() != null) {
            // Scoped to the activity, so every page of the sequence shares this instance.
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
        }
    }

    private CompoundButton.OnCheckedChangeListener toggleButtonListenerLambda = (buttonView, isChecked) -> singleLockViewModel.setSupportedByNotification(isChecked);

    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);

        switch (view.getId()) {
            // Navigation goes by the next fragment's tag string rather than by a fragment
            // instance.
            case R.id.btnNext: replaceFragment("TAG_AUTO_UNLOCK_FEATURES", true);
                break;
        }

        view.setEnabled(true);
    };
}
