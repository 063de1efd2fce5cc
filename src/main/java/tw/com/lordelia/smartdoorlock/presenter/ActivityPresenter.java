/*
 * Forwards every activity-level request to the view given at construction: closing the activity,
 * toggling the banner's right and left buttons, and swapping fragments by tag. It adds no logic or
 * state of its own.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;

/**
 * The presenter of activity
 */
public final class ActivityPresenter implements ActivityContract.Presenter {

    /**
     * The only state. Each forwarding method calls it, so it must be non-null before any call.
     */
    private ActivityContract.View view;

    public ActivityPresenter(ActivityContract.View view) {
        this.view = view;
    }

    @Override
    public void start() {
    }

    @Override
    public void finishActivity() {
        view.finishActivity();
    }

    @Override
    public void setBannerButtonVisibility(boolean rightButtonIsOn,
                                          boolean leftButtonIsOn) {
        view.setBannerButtonVisibility(rightButtonIsOn,
                leftButtonIsOn);
    }

    @Override
    public void replaceFragmentDecidedByActivity(@NonNull String rightButtonTag) {
        view.replaceFragmentDecidedByActivity(rightButtonTag);
    }

    @Override
    public void replaceFragment(@NonNull String buttonTag,
                                boolean addToBackStack) {
        view.replaceFragment(buttonTag,
                addToBackStack);
    }

}
