/*
 * Shows an on/off setting for assistant support, backed by the activity-scoped
 * SingleLockViewModel, and then moves on to another page. The toggle writes straight into the view
 * model, and its starting state is read back from the same view model's live data. The next button
 * replaces this page with the one tagged "TAG_NOTIFICATION".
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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class AssistantFragment extends BaseFragment {

    public static final String TAG = "TAG_ASSISTANT";
    private SingleLockViewModel singleLockViewModel;

    /**
     * Each toggle change is stored at once; this page has no separate save step.
     */
    private CompoundButton.OnCheckedChangeListener
            toggleButtonListenerLambda = (buttonView, isChecked) ->
            singleLockViewModel.setSupportedByAssistant(isChecked);

    private View.OnClickListener
            clickListenerLambda = view -> {
        view.setEnabled(false);
        if (view.getId() == R.id.btnNext) {
            replaceFragment("TAG_NOTIFICATION", true);
        }
        view.setEnabled(true);
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate so the view model exists before onViewCreated reads from it.
        setupViewModels();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_features, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.txtDescription)).setText(R.string.gray_area_assistant);
        ((TextView) view.findViewById(R.id.txtRemind)).setText(R.string.gray_area_assistant_remind);
        ((TextView) view.findViewById(R.id.txtFeature)).setText(R.string.assistant_settings);

        ToggleButton toggleButton = view.findViewById(R.id.toggleButton);
        toggleButton.setOnCheckedChangeListener(toggleButtonListenerLambda);
        // The listener is attached before setChecked. If the stored value differs from the
        // toggle's current state, the listener fires and writes that same value back to the view
        // model.
        toggleButton.setChecked(singleLockViewModel.getLiveDataAssistantSupport().getValue());

        view.findViewById(R.id.btnNext).setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViewModels() {
        FragmentActivity activity = getActivity();
        // If no activity is attached, the field stays null.
        if (activity != null) {
            // Scoping to the activity gives every fragment of that activity the same view model
            // instance.
            singleLockViewModel = ViewModelProviders.of(activity)
                    .get(SingleLockViewModel.class);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
