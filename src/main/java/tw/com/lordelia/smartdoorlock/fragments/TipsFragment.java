/*
 * Shows the tips layout and, when the "Got it" button is pressed, asks the HandleFragment callback
 * to remove the fragment by its tag. The callback is a plain field set through
 * setHandleFragmentCallback after creation. A fragment recreated by the system holds null there
 * until it is set again, and the click then does nothing.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.interfaces.HandleFragment;

/**
 * First-run tips, shown full screen while the app has no lock. "Got it" removes this fragment
 * through the callback, which then opens the add chooser.
 */
public final class TipsFragment extends BaseFragment {
    /**
     * getFragmentTag returns this value, and remove receives it to identify the fragment.
     */
    public static final String TAG = "TAG_TIPS";

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private HandleFragment handleFragmentCallback;

    public TipsFragment() {}

    public static TipsFragment newInstance() {
        return new TipsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnGotIt).setOnClickListener(v -> {
            // The null check makes a click before the callback is set do nothing instead of
            // throwing.
            if (handleFragmentCallback != null) handleFragmentCallback.remove(TAG);
        });
    }

    public void setHandleFragmentCallback(HandleFragment handleFragmentCallback) {
        this.handleFragmentCallback = handleFragmentCallback;
    }
}
