/*
 * Runs the door-direction check, either while adding a new lock or from advanced settings, chosen
 * by setCaller before the view is created. Tapping the start animation calls
 * startToCheckDoorDirection, which switches to the waiting layout and calls w_07 on the host
 * activity cast in onViewCreated. setDoorDirectionSuccess stores the outcome and stops the
 * one-second refresh of the application's last-touch time, and onRtcOver then renders it through
 * onDoorDirectionOver, so the outcome must be stored before onRtcOver is called. The result
 * button's tag records success and decides whether a tap moves on or retries.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Date;
import java.util.Locale;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;

public final class DoorDirectionFragment extends BaseFragment {

    /**
     * Returned by getFragmentTag and passed to replaceFragmentDecidedByActivity when leaving this
     * screen.
     */
    public static final String TAG = "TAG_DOOR_DIRECTION";

    /**
     * Created in onCreate on the main thread, so RefreshTimeOut runs on the main looper.
     */
    private Handler mHandler;

    /**
     * Only created in advanced-settings mode and replaced by each new check; for a new lock it
     * stays null.
     */
    private RefreshTimeOut refreshTimeOut;

    /**
     * Defaults to NEW_LOCK; onViewCreated reads it to pick the animation and the activity cast, so
     * setCaller must come before the view is created.
     */
    private Caller caller = Caller.NEW_LOCK;

    // New lock
    private NewLockActivity newLockActivity;

    // Advanced settings
    private AdvancedSettingsActivity advancedSettingsActivity;

    private View layoutStep1;
    private View layoutStep2;
    private View layoutResult;

    private LottieAnimationView lottieAVStart;
    private LottieAnimationView lottieAVDots;
    private LottieAnimationView lottieAVResult;

    private TextView txtResult;
    private Button btnNextOrCheckAgainOrDone;
    private Button btnCancel;

    /**
     * Stored by setDoorDirectionSuccess and read by onRtcOver; reset to false whenever the result
     * button is pressed.
     */
    private boolean isDoorDirectionSuccess = false;

    private View.OnClickListener clickListenerLambda = view -> {

        // Disabling the tapped view while it is handled keeps a double tap from starting two
        // checks or two navigations; it is re-enabled at the end.
        view.setEnabled(false);

        switch (view.getId()) {

            case R.id.lottieAVStart:
                startToCheckDoorDirection();
                break;

            case R.id.btnNextOrCheckAgainOrDone:

                isDoorDirectionSuccess = false;

                // The tag is set only in onDoorDirectionOver: true after success moves on
                // (auto-unlock step for a new lock, the activity's choice in advanced settings),
                // false runs the check again.
                if ((boolean) btnNextOrCheckAgainOrDone.getTag()) {

                    switch (caller) {

                        case NEW_LOCK:
                            replaceFragment("TAG_AUTO_UNLOCK", true);
                            break;

                        case ADVANCED_SETTINGS:
                            replaceFragmentDecidedByActivity(TAG);
                            break;

                    }

                }

                else startToCheckDoorDirection();

                break;

            case R.id.btnCancel:
                replaceFragmentDecidedByActivity(TAG);
                break;

        }

        view.setEnabled(true);

    };

    // ----- Lifecycle -----

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mHandler = new Handler();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_door_direction, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        layoutStep1 = view.findViewById(R.id.layoutStep1);
        layoutStep2 = view.findViewById(R.id.layoutStep2);
        layoutResult = view.findViewById(R.id.layoutResult);

        lottieAVStart = view.findViewById(R.id.lottieAVStart);
        lottieAVStart.setOnClickListener(clickListenerLambda);

        // Only the language code is compared, so every zh locale gets the Chinese animation and
        // every other language the English one.
        String language = Locale.getDefault().getLanguage();
        switch (caller) {

            case NEW_LOCK:
                lottieAVStart.setAnimation(R.raw.anim_door_direction_pink_en);
                if (language.equals("zh"))
                    lottieAVStart.setAnimation(R.raw.anim_door_direction_pink);

                newLockActivity = (NewLockActivity) getActivity();
                break;

            case ADVANCED_SETTINGS:
                lottieAVStart.setAnimation(R.raw.anim_door_direction_turquoise_en);
                if (language.equals("zh"))
                    lottieAVStart.setAnimation(R.raw.anim_door_direction_turquoise);

                advancedSettingsActivity = (AdvancedSettingsActivity) getActivity();
                break;

        }

        lottieAVDots = view.findViewById(R.id.lottieAVDots);
        lottieAVResult = view.findViewById(R.id.lottieAVResult);

        txtResult = view.findViewById(R.id.txtResult);

        btnNextOrCheckAgainOrDone = view.findViewById(R.id.btnNextOrCheckAgainOrDone);
        btnNextOrCheckAgainOrDone.setOnClickListener(clickListenerLambda);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(clickListenerLambda);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Resumes the animation of whichever step is visible; the result animation is not
        // replayed.
        if (layoutStep1.getVisibility() == View.VISIBLE)
            lottieAVStart.playAnimation();

        else if (layoutStep2.getVisibility() == View.VISIBLE)
            lottieAVDots.playAnimation();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A check left unanswered must not keep refreshing the touch time once the screen is gone.
        mHandler.removeCallbacks(refreshTimeOut);
    }

    private void startToCheckDoorDirection() {

        // Hides the start and result views, the action buttons and the banner button so nothing
        // can be tapped while waiting for the lock.
        layoutStep1.setVisibility(View.INVISIBLE);
        layoutStep2.setVisibility(View.VISIBLE);
        layoutResult.setVisibility(View.INVISIBLE);

        btnNextOrCheckAgainOrDone.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);

        setBannerButtonVisibility(false, false);

        lottieAVDots.playAnimation();

        switch (caller) {

            case NEW_LOCK:
                newLockActivity.w_07();
                break;

            case ADVANCED_SETTINGS:
                // In advanced settings, the application's last-touch time is refreshed every
                // second while waiting. setDoorDirectionSuccess or onDestroy stops it.
                refreshTimeOut = new RefreshTimeOut();
                // The first refresh runs one second after the check starts; from then on
                // RefreshTimeOut reposts itself.
                mHandler.postDelayed(refreshTimeOut, 1000);
                advancedSettingsActivity.w_07();
                break;

        }

    }

    public void onDoorDirectionOver(boolean doorDirectionGot) {

        // Stops the waiting dots, fills the result views, and only at the end swaps step 2 for the
        // result layout.
        lottieAVDots.cancelAnimation();

        if (doorDirectionGot) {

            lottieAVResult.setAnimation(R.raw.anim_done);
            lottieAVResult.playAnimation();

            txtResult.setText(R.string.checking_door_direction_done);

            btnNextOrCheckAgainOrDone.setTag(true);

            switch (caller) {

                case NEW_LOCK:
                    btnNextOrCheckAgainOrDone.setText(R.string.next_step);
                    break;

                case ADVANCED_SETTINGS:
                    btnNextOrCheckAgainOrDone.setText(R.string.done);
                    break;

            }

        }

        else {

            lottieAVResult.setAnimation(R.raw.anim_failed);
            lottieAVResult.playAnimation();

            txtResult.setText(R.string.failed_to_get_door_direction);

            btnNextOrCheckAgainOrDone.setText(R.string.check_door_direction_again);

            btnNextOrCheckAgainOrDone.setTag(false);

            // Only advanced settings offers Cancel after a failure; a new lock can only retry.
            if (caller == Caller.ADVANCED_SETTINGS)
                btnCancel.setVisibility(View.VISIBLE);

        }

        layoutStep2.setVisibility(View.INVISIBLE);
        layoutResult.setVisibility(View.VISIBLE);
        btnNextOrCheckAgainOrDone.setVisibility(View.VISIBLE);

        switch (caller) {

            // The banner button is shown again in both modes; only the second argument differs,
            // true for a new lock and false for advanced settings.
            case NEW_LOCK:
                setBannerButtonVisibility(true, true);
                break;

            case ADVANCED_SETTINGS:
                setBannerButtonVisibility(true, false);
                break;

        }

    }

    public void setCaller(@NonNull Caller caller) {
        this.caller = caller;
    }

    /**
     * Stores the new door direction status and stops the touch-time refresh.
     *
     * @param doorDirectionStatus New door direction status
     */
    public void setDoorDirectionSuccess(boolean doorDirectionStatus) {
        isDoorDirectionSuccess = doorDirectionStatus;
        mHandler.removeCallbacks(refreshTimeOut);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void onRtcOver() {
        // Renders whatever setDoorDirectionSuccess last stored; if it was never called, the
        // field's initial false shows the failure layout.
        onDoorDirectionOver(isDoorDirectionSuccess);
    }

    private class RefreshTimeOut implements Runnable {

        // ----- Implements Runnable -----

        @Override
        public void run() {

            // Reposting the same Runnable keeps a single chain that one removeCallbacks call in
            // setDoorDirectionSuccess or onDestroy can cancel.
            MainApplication.getInstance().setLastTouchTime(new Date(System.currentTimeMillis()).getTime());
            mHandler.postDelayed(this, 1000);

        }

    }
}
