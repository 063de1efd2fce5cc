/*
 * Shows the advanced settings menu and routes each row tap to another page by fragment tag.
 * onCreate keeps the hosting AdvancedSettingsActivity, and onViewCreated attaches one shared
 * listener to all eight rows. That listener maps the tapped view's id to a tag, which it passes to
 * BaseFragment's replaceFragment along with true.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;

public final class AdvancedSettingsFragment extends BaseFragment {

    public static final String TAG = "TAG_ADVANCED_SETTINGS";
    private AdvancedSettingsActivity activity;
    /**
     * A row stays disabled while the switch runs and is re-enabled afterwards, so a double tap
     * cannot start two replacements.
     */
    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.layoutResetAdminPassword:
                replaceFragment("TAG_RESET_ADMIN_PASSWORD", true);
                break;
            case R.id.layoutLockStatus:
                replaceFragment("TAG_LOCK_STATUS", true);
                break;
            case R.id.layoutEventLogs:
                replaceFragment("TAG_EVENT_LOGS", true);
                break;
            case R.id.layoutAutoLock:
                // The auto lock row reuses AutoLockFragment.TAG, so it follows any change to that
                // constant; the other rows pass string literals that do not.
                replaceFragment(AutoLockFragment.TAG, true);
                break;
            case R.id.layoutDoorDirection:
                replaceFragment("TAG_DOOR_DIRECTION", true);
                break;
            case R.id.layoutOnHoliday:
                replaceFragment("TAG_ON_HOLIDAY", true);
                break;
            case R.id.layoutUserCodeSleep:
                replaceFragment("TAG_USER_CODE_SLEEP", true);
                break;
            case R.id.layoutFactoryReset:
                replaceFragment("TAG_FACTORY_RESET", true);
                break;
        }
        // An id with no matching case does nothing beyond re-enabling the view.
        view.setEnabled(true);
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws if the fragment is not attached, and the cast requires the host
        // to be an AdvancedSettingsActivity.
        activity = (AdvancedSettingsActivity) requireActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advanced_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All rows share the one listener, which tells them apart by view id.
        view.findViewById(R.id.layoutResetAdminPassword).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutLockStatus).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutEventLogs).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutAutoLock).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutDoorDirection).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutOnHoliday).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutUserCodeSleep).setOnClickListener(clickListenerLambda);
        view.findViewById(R.id.layoutFactoryReset).setOnClickListener(clickListenerLambda);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
