/*
 * Offers a choice between adding a lock and adding a user, each handled by its own activity
 * launched from MainActivity. Before either launch, the current lock's GATT connection is torn
 * down, its update receiver is unregistered, and the activity's isDoNotReScan flag is set. After
 * any of the three buttons, cancel included, the fragment asks the HandleFragment callback set by
 * its host to remove it by TAG.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.activities.NewUserActivity;
import tw.com.lordelia.smartdoorlock.interfaces.HandleFragment;

public final class NewLockOrUserFragment extends BaseFragment {
    public static final String TAG = "TAG_NEW_LOCK_OR_USER";


    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Set by the host through setHandleFragmentCallback. If it was never set, clicks still run but
     * the fragment is not removed.
     */
    private HandleFragment handleFragmentCallback;

    public NewLockOrUserFragment() {}

    public static NewLockOrUserFragment newInstance() {
        return new NewLockOrUserFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_lock_or_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnCancel).setOnClickListener(this.clickListenerLambda);
        view.findViewById(R.id.newLockLayout).setOnClickListener(this.clickListenerLambda);
        view.findViewById(R.id.newUserLayout).setOnClickListener(this.clickListenerLambda);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private View.OnClickListener clickListenerLambda = view -> {
        // The view is disabled while the click is handled and re-enabled at the end.
        view.setEnabled(false);
        Intent intent;
        switch (view.getId()) {
            case R.id.newLockLayout: // 新增門鎖
                if (getActivity() != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    disconnectCurrentLock(activity);
                    // The flag is set on MainActivity before the new activity starts.
                    activity.isDoNotReScan = true;

                    intent = new Intent();
                    intent.setClass(getActivity(), NewLockActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.newUserLayout: // 新增使用者
                if (getActivity() != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    disconnectCurrentLock(activity);
                    // Same teardown and flag as for a new lock, followed by the user activity
                    // instead.
                    activity.isDoNotReScan = true;

                    intent = new Intent();
                    intent.setClass(getActivity(), NewUserActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.btnCancel: // 取消當前功能
                // Cancel does no work of its own; it only reaches the removal below.
                break;
        }

        // Runs for every button, so the chooser closes whether or not an activity was launched.
        if (handleFragmentCallback != null) handleFragmentCallback.remove(TAG);

        view.setEnabled(true);
    };


    public void setHandleFragmentCallback(HandleFragment handleFragmentCallback) {
        this.handleFragmentCallback = handleFragmentCallback;
    }

    /**
     * Tears down in a fixed order: the GATT server connection first, then the lock connection,
     * then the broadcast receiver for GATT updates.
     */
    private void disconnectCurrentLock(@NonNull MainActivity activity) {
        activity.doDisconnectGattServer();
        activity.disconnectToLock();
        activity.unregisterGattUpdateReceiver();
    }
}
