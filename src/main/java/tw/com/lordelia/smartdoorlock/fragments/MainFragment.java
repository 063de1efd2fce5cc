/*
 * Drives the main lock screen, which shows the saved lock's name, a lock image, a Lottie animation
 * and the Bluetooth, battery and holiday indicators. The animation view's tag holds the screen's
 * current LockStatus. Taps call doW_40 or ask MainActivity to reconnect, and status codes arrive
 * through syncUiWhitLockStatus or syncLockStatus to set a new tag. changeLockStatus and
 * onAnimationEnd then advance the tag one step per animation and call mainActivity.w_40 or w_12 at
 * the waiting steps. onCreate and onViewCreated must run before any public update method, because
 * those use the view model, the activity and the bound views.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.BluetoothHelper;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.enumerations.BatteryState;
import tw.com.lordelia.smartdoorlock.enumerations.LockStatus;
import tw.com.lordelia.smartdoorlock.interfaces.HandleFragment;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

/**
 * The lock's state lives in lottieAVLock's tag rather than in a field. Every reader casts getTag()
 * to LockStatus and switches on it, so the tag must always hold a non-null LockStatus, which
 * onViewCreated ensures by starting it at DISCONNECTED.
 */
public final class MainFragment extends BaseFragment {
    // 藍芽連線與控制
    private MainActivity mainActivity;
    /**
     * Obtained with ViewModelProviders.of(getActivity()), so the LockData it holds is shared at
     * activity scope. Battery and holiday flags are written into that object in place by
     * batteryCheck and onHolidayCheck.
     */
    private LockViewModel viewModel;
    private LockDatabase db;

    /**
     * Request code matched in onActivityResult, where a RESULT_OK result redraws the lock name
     * from the view model.
     */
    private static final int REQUEST_EDIT_LOCK_NAME = 601;

    /**
     * Returned by getFragmentTag and passed to displayOtherFragment when the edit-name icon is
     * tapped.
     */
    public static final String TAG = "TAG_MAIN";

    /**
     * 用於切換至其他 Fragment 的回呼。
     */
    private HandleFragment handleFragmentCallback;

    /**
     * Besides playing animations, this view's tag is the screen state; the listener below shows
     * how each tag moves to the next.
     */
    private LottieAnimationView lottieAVLock;

    // View
    private View layoutEnableBluetooth, layoutLockStatus;
    private TextView txtLockName, txtDoorStatus, txtLowBatteryAlert, txtOnHoliday;
    private ImageView imgEditLockName, imgLock, imgLowBattery;

    // Lambda
    private View.OnClickListener clickListenerLambda = (view) -> {
        // The clicked view is disabled while the switch runs and re-enabled at the end. Each
        // branch only starts an animation, a dialog or a call and then returns, so re-enabling
        // happens right away within the same click.
        view.setEnabled(false);

        switch (view.getId()) {
            case R.id.imgEditLockName: {
                // handleFragmentCallback must already be set through setHandleFragmentCallback,
                // because it is dereferenced here without a null check.
                handleFragmentCallback.displayOtherFragment(TAG);

                break;
            }

            case R.id.layoutEnableBluetooth:
                showEnableBluetoothDialog();
                break;

            case R.id.lottieAVLock:
                // While the enable-Bluetooth prompt is visible, a tap on the lock only reopens
                // that dialog. A tap during a running animation is ignored, so a transition in
                // progress is never restarted or overlapped.
                if (layoutEnableBluetooth.getVisibility() == View.VISIBLE) {

                    showEnableBluetoothDialog();
                } else if (!lottieAVLock.isAnimating()) {
                    // When not connected, a reconnect is tried only if a lock is loaded and its
                    // address is not empty; otherwise the tap does nothing.
                    if (!mainActivity.mConnected) {
                        LockData lock = viewModel.getLiveDataLock().getValue();

                        if (lock != null && !lock.getAddress().equals("")) {
                            LogWrapper.showLog(Log.INFO, "clickListenerLambda", "嘗試連線至上個鎖體...");

                            mainActivity.autoConnectToPreviousLock();
                        }
                    } else if (viewModel.getLiveDataLock().getValue() != null) {
                        // A lock in holiday mode is not locked or unlocked from here; an error
                        // dialog is shown instead.
                        if (viewModel.getLiveDataLock().getValue().isOnHoliday()) {
                            showErrorDialog(R.array.dialog_is_on_holiday);
                        } else {
                            // Passes the current tag. doW_40 acts only on OPENED and CLOSED, so
                            // taps in the loading or waiting states have no effect.
                            doW_40((LockStatus) lottieAVLock.getTag());
                        }
                    }
                }
                break;
        }
        view.setEnabled(true);
    };

            /**
             * Each finished animation moves the tag one step. For example, an unlock from CLOSED
             * goes like this: doW_40 sets CLOSED_TO_OPENING, whose end loops the red loading
             * animation as OPENING and calls w_40. The UNLOCK_OVER code then gives
             * OPENING_TO_OPENED, whose end settles on OPENED and refreshes the indicators.
             */
            private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    // TRY_TO_CONNECT has no break and falls into CONNECTING, so both clear the
                    // status text when their animation starts; other tags leave the text as it is.
                    LockStatus status = (LockStatus) lottieAVLock.getTag();

                    switch (status) {
                        case TRY_TO_CONNECT: {
                        }
                        case CONNECTING: {
                            txtDoorStatus.setText("");
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    LockStatus status = (LockStatus) lottieAVLock.getTag();

                    switch (status) {
                        case TRY_TO_CONNECT: {
                            // The one-shot start-connect animation is followed by the connecting
                            // animation set to INFINITE repeat, so that loop does not end on its
                            // own.
                            lottieAVLock.setTag(LockStatus.CONNECTING);

                            lottieAVLock.setRepeatCount(LottieDrawable.INFINITE);
                            lottieAVLock.setRepeatMode(LottieDrawable.RESTART);

                            lottieAVLock.setAnimation(R.raw.anim_lock_gray_connecting);
                            lottieAVLock.playAnimation();

                            break;
                        }
                        case DISCONNECTED: {
                            // Once the disconnected animation ends, the name editor, status block
                            // and battery and holiday indicators are hidden.
                            imgEditLockName.setVisibility(View.INVISIBLE);
                            layoutLockStatus.setVisibility(View.INVISIBLE);
                            imgLowBattery.setVisibility(View.INVISIBLE);
                            txtLowBatteryAlert.setVisibility(View.INVISIBLE);
                            txtOnHoliday.setVisibility(View.INVISIBLE);

                            break;
                        }
                        case CLOSING_TO_CLOSED:
                        case OPEN_NEW_STATUS_CLOSE: {
                            // Reached after the loading-to-red animation, either from a normal
                            // lock action (CLOSING_TO_CLOSED) or from a refresh that found the
                            // lock closed (OPEN_NEW_STATUS_CLOSE). Both settle on CLOSED and
                            // redraw the indicators from the LockData that syncUiWhitLockStatus
                            // just updated.
                            lottieAVLock.setTag(LockStatus.CLOSED);

                            imgLock.setImageResource(R.drawable.lockbig_02_loading);

                            imgEditLockName.setVisibility(View.VISIBLE);
                            layoutLockStatus.setVisibility(View.VISIBLE);
                            txtDoorStatus.setText("");

                            syncIfOnHoliday();

                            syncBatteryStatus();

                            break;
                        }
                        case OPENED_TO_CLOSING: {
                            // OPENED_TO_CLOSING was set by doW_40. After the green-to-loading
                            // animation ends, the green loading animation loops as CLOSING until
                            // the next status code, and the lock action is passed to
                            // mainActivity.w_40.
                            imgLock.setImageResource(R.drawable.lockbig_01_loading);

                            lottieAVLock.setAnimation(R.raw.anim_lock_green_loading);
                            lottieAVLock.setRepeatCount(LottieDrawable.INFINITE);
                            lottieAVLock.setRepeatMode(LottieDrawable.RESTART);
                            lottieAVLock.playAnimation();

                            lottieAVLock.setTag(LockStatus.CLOSING);

                            // 上鎖
                            mainActivity.w_40(BleConstants.ACTION_BLOCKING);

                            break;
                        }
                        case CLOSED_TO_OPENING: {
                            imgLock.setImageResource(R.drawable.lockbig_02_loading);

                            lottieAVLock.setAnimation(R.raw.anim_lock_red_loading);
                            lottieAVLock.setRepeatCount(LottieDrawable.INFINITE);
                            lottieAVLock.setRepeatMode(LottieDrawable.RESTART);
                            lottieAVLock.playAnimation();

                            lottieAVLock.setTag(LockStatus.OPENING);

                            // Picks the unlock action from two one-shot flags on MainActivity. The
                            // user-code flag is checked before the geofence flag, and each is
                            // cleared when used; with neither set, ACTION_UNLOCK is sent.
                            if (mainActivity.isUserCodeUnlock) {
                                mainActivity.isUserCodeUnlock = false;
                                mainActivity.w_40(BleConstants.ACTION_UNLOCK_CODE);
                            } else if (mainActivity.isWaitFenceUnlock) {
                                mainActivity.isWaitFenceUnlock = false;
                                mainActivity.w_40(BleConstants.ACTION_UNLOCK_GEO);
                            } else {
                                mainActivity.w_40(BleConstants.ACTION_UNLOCK);
                            }

                            break;
                        }
                        case OPENING_TO_OPENED:
                        case CLOSE_NEW_STATUS_OPEN: {
                            // OPENING_TO_OPENED and CLOSE_NEW_STATUS_OPEN both end a
                            // loading-to-green animation and settle on OPENED.
                            lottieAVLock.setTag(LockStatus.OPENED);

                            imgLock.setImageResource(R.drawable.lockbig_01_loading);

                            imgEditLockName.setVisibility(View.VISIBLE);
                            layoutLockStatus.setVisibility(View.VISIBLE);
                            txtDoorStatus.setText("");

                            syncIfOnHoliday();

                            syncBatteryStatus();

                            break;
                        }
                        case OPENED_AFTER_CONNECT:
                        case OPENED: {
                            // changeLockStatus replaces OPENED_AFTER_CONNECT with OPENED before
                            // playing. This branch therefore settles both the red-to-green and
                            // gray-to-green animations by setting the static opened image and
                            // showing the indicators.
                            imgLock.setImageResource(R.drawable.lock_opened_0);

                            imgEditLockName.setVisibility(View.VISIBLE);
                            layoutLockStatus.setVisibility(View.VISIBLE);
                            txtDoorStatus.setText("");

                            syncIfOnHoliday();

                            syncBatteryStatus();

                            break;
                        }
                        case CLOSED_AFTER_CONNECT:
                        case CLOSED: {
                            // Closed counterpart of the branch above; it settles the green-to-red
                            // and gray-to-red animations on the static closed image.
                            imgLock.setImageResource(R.drawable.lock_closed_0);

                            imgEditLockName.setVisibility(View.VISIBLE);
                            layoutLockStatus.setVisibility(View.VISIBLE);
                            txtDoorStatus.setText("");

                            syncIfOnHoliday();

                            syncBatteryStatus();

                            break;
                        }
                        case OPEN_LOADING: {
                            // Refresh path from updateLockStatus. After green-to-loading ends, one
                            // pass of the green loading animation plays with the tag set to
                            // OPEN_WFNS.
                            lottieAVLock.setTag(LockStatus.OPEN_WFNS);

                            imgLock.setImageResource(R.drawable.lockbig_01_loading);

                            lottieAVLock.setAnimation(R.raw.anim_lock_green_loading);
                            lottieAVLock.setRepeatCount(0);
                            lottieAVLock.playAnimation();

                            break;
                        }
                        case OPEN_WFNS: {
                            // After that single pass, the same animation is switched to an endless
                            // loop and w_12 is called once. The loop runs while the tag stays
                            // OPEN_WFNS, until a lock code reported to syncUiWhitLockStatus moves
                            // it on.
                            lottieAVLock.setRepeatCount(LottieDrawable.INFINITE);
                            lottieAVLock.setRepeatMode(LottieDrawable.RESTART);
                            lottieAVLock.playAnimation();

                            mainActivity.w_12();

                            break;
                        }
                        case CLOSE_LOADING: {
                            // Mirror of OPEN_LOADING from the closed side, using the red loading
                            // animation and leading to CLOSE_WFNS.
                            lottieAVLock.setTag(LockStatus.CLOSE_WFNS);

                            imgLock.setImageResource(R.drawable.lockbig_02_loading);

                            lottieAVLock.setAnimation(R.raw.anim_lock_red_loading);
                            lottieAVLock.setRepeatCount(0);
                            lottieAVLock.playAnimation();

                            break;
                        }
                        // Same as OPEN_WFNS, starting from the closed state.
                        case CLOSE_WFNS: {
                            lottieAVLock.setRepeatCount(LottieDrawable.INFINITE);
                            lottieAVLock.setRepeatMode(LottieDrawable.RESTART);
                            lottieAVLock.playAnimation();

                            mainActivity.w_12();

                            break;
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database and activity are fetched before any view exists, because the click handler,
        // the animator listener and the background count queries all use them.
        db = LockDatabase.getDatabase(MainApplication.getInstance());

        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();

        setupViewModels();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize variables
        txtLockName = view.findViewById(R.id.txtLockName);

        imgEditLockName = view.findViewById(R.id.imgEditLockName);
        imgEditLockName.setOnClickListener(clickListenerLambda);

        imgLock = view.findViewById(R.id.imgLock);

        lottieAVLock = view.findViewById(R.id.lottieAVLock);
        lottieAVLock.addAnimatorListener(animatorListener);
        lottieAVLock.setOnClickListener(clickListenerLambda);
        // Each getTag cast and enum switch depends on this starting value, since a switch on a
        // null tag would throw.
        lottieAVLock.setTag(LockStatus.DISCONNECTED);

        layoutEnableBluetooth = view.findViewById(R.id.layoutEnableBluetooth);
        layoutEnableBluetooth.setOnClickListener(clickListenerLambda);

        layoutLockStatus = view.findViewById(R.id.layoutLockStatus);

        imgLowBattery = view.findViewById(R.id.imgLowBattery);
        txtDoorStatus = view.findViewById(R.id.txtDoorStatus);
        txtLowBatteryAlert = view.findViewById(R.id.txtLowBatteryAlert);
        txtOnHoliday = view.findViewById(R.id.txtOnHoliday);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the prompt and the view model flag pick up a Bluetooth change
        // made while the fragment was stopped.
        isBluetoothEnableNow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BleConstants.REQUEST_BLUETOOTH_ENABLE_CODE: // Bluetooth enable request
                // On RESULT_OK the prompt is hidden and the flag is set before the database query,
                // so the later syncLockStatus call passes its Bluetooth check. A cancelled request
                // changes nothing.
                if (resultCode == FragmentActivity.RESULT_OK) {
                    LogWrapper.showLog(Log.INFO, getLogTag(), "REQUEST_BLUETOOTH_ENABLE_CODE: OK");

                    layoutEnableBluetooth.setVisibility(View.INVISIBLE);
                    viewModel.setIsBluetoothEnable(true);

                    // The database is read off the main thread, and the status is applied back on
                    // the UI thread. If both lock tables are empty, the status is
                    // DO_NOT_HAVE_ANY_LOCK. Otherwise it is DISCONNECTED.
                    AsyncTask.execute(() -> {
                        List<MasterLock> masterLockList = db.masterLockDao().getAll();
                        List<UserLock> userLockList = db.userLockDao().getAll();

                        if (masterLockList.size() == 0 && userLockList.size() == 0) {
                            // Example: with zero master locks and zero user locks the text becomes
                            // do_not_have_any_lock. With one user lock the DISCONNECTED branch
                            // runs, which counts the locks again in updateDoorStatus.
                            mainActivity.runOnUiThread(() -> syncLockStatus(LockStatus.DO_NOT_HAVE_ANY_LOCK));
                        } else {
                            mainActivity.runOnUiThread(() -> syncLockStatus(LockStatus.DISCONNECTED));
                        }
                    });
                }
                break;

            case REQUEST_EDIT_LOCK_NAME: {
                // After an edit, the current lock's name is shown again by reusing the observer
                // method; a null lock leaves the old name in place.
                if (resultCode == FragmentActivity.RESULT_OK) {
                    LockData lock = viewModel.getLiveDataLock().getValue();

                    if (lock != null) {
                        observeLockData(lock);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag on MainActivity is true only between this fragment's onResume and onPause.
        mainActivity.isMainFragmentCanSee = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mainActivity.isMainFragmentCanSee = false;
    }

    /**
     * Hides the prompt, shows the status block and picks the text from the lock count. The prompt
     * must be hidden first, because updateDoorStatus returns without doing anything while it is
     * visible.
     */
    @Override
    public void bluetoothEnabled(@NonNull Context context) {
        // Show
        layoutEnableBluetooth.setVisibility(View.INVISIBLE);
        layoutLockStatus.setVisibility(View.VISIBLE);

        viewModel.setIsBluetoothEnable(true);

        // Update status
        updateDoorStatus();
    }

    /**
     * Swaps the status block for the enable-Bluetooth prompt and clears the view model flag. While
     * the flag is clear, syncLockStatus ignores every status except DISCONNECTED.
     */
    @Override
    public void bluetoothDisabled() {
        // Show
        layoutLockStatus.setVisibility(View.INVISIBLE);
        layoutEnableBluetooth.setVisibility(View.VISIBLE);

        viewModel.setIsBluetoothEnable(false);
    }

    // Initialize ViewModel
    private void setupViewModels() {
        if (getActivity() != null) {
            // Scoped to the activity, so this fragment and the activity share one LockViewModel
            // instance.
            viewModel = ViewModelProviders.of(getActivity()).get(LockViewModel.class);

            // With the fragment as lifecycle owner, values are delivered only while it is at least
            // started, which is after onViewCreated has bound txtLockName.
            viewModel.getLiveDataLock().observe(this, this::observeLockData);
        }
    }

    // Check if the Bluetooth is enable or not
    private void isBluetoothEnableNow() {
        // Without an activity nothing is checked. This method only ever shows the prompt; hiding
        // it is left to onActivityResult and bluetoothEnabled.
        if (getActivity() != null) {
            if (!BluetoothHelper.isBluetoothEnabled(getActivity())) {
                layoutEnableBluetooth.setVisibility(View.VISIBLE);
                viewModel.setIsBluetoothEnable(false);
            } else {
                viewModel.setIsBluetoothEnable(true);
            }
        }
    }

    /**
     * 設定切換至其他 Fragment 的回呼
     *
     * @param handleFragmentCallback implements HandleFragment
     */
    public void setHandleFragmentCallback(HandleFragment handleFragmentCallback) {
        this.handleFragmentCallback = handleFragmentCallback;
    }

    public void setTxtLockName(String lockName) {
        // Writes directly to the view, so it is valid only after onViewCreated.
        txtLockName.setText(lockName);
    }

    private void observeLockData(@NonNull LockData lock) {
        // Runs for each new LiveData value and again after a successful name edit; only the name
        // is redrawn.
        txtLockName.setText(lock.getName());
    }

    // Update the door status text by the number of saved locks
    private void updateDoorStatus() {
        // While the Bluetooth prompt is up, the status text is left unchanged.
        if (layoutEnableBluetooth.getVisibility() == View.VISIBLE) {
            return;
        }

        AsyncTask.execute(() -> {
            // Both tables are counted on a background thread and the text is applied on the UI
            // thread. Example: 0 user and 0 master locks give do_not_have_any_lock, while 1 and 0
            // give disconnect.
            int count = db.userLockDao().getAll().size();
            count += db.masterLockDao().getAll().size();

            // A copy is needed because a lambda can capture only effectively final locals, and
            // count is reassigned above.
            int finalCount = count;

            mainActivity.runOnUiThread(() -> {
                if (finalCount > 0) {
                    txtDoorStatus.setText(R.string.disconnect);
                } else {
                    txtDoorStatus.setText(R.string.do_not_have_any_lock);
                }
            });
        });
    }

    // Synchronize lock status
    public void syncLockStatus(LockStatus lockStatus) {
        // Refreshes the Bluetooth flag first, so the check below uses the adapter's current state.
        isBluetoothEnableNow();

        if (!viewModel.getIsBluetoothEnable()) {
            // With Bluetooth off, only DISCONNECTED is applied and TRY_TO_CONNECT and
            // DO_NOT_HAVE_ANY_LOCK are dropped. Unlike the enabled case, updateDoorStatus is not
            // called, so the status text stays empty.
            if (lockStatus == LockStatus.DISCONNECTED) {
                lottieAVLock.setTag(LockStatus.DISCONNECTED);

                txtDoorStatus.setText("");
                imgLock.setImageResource(R.drawable.lock_disconnected_0);
                lottieAVLock.setAnimation(R.raw.anim_lock_gray_connecting);
                lottieAVLock.setImageResource(R.drawable.lock_disconnected_0);
                imgLowBattery.setVisibility(View.INVISIBLE);

                layoutLockStatus.setVisibility(View.VISIBLE);
                imgEditLockName.setVisibility(View.INVISIBLE);
                txtLowBatteryAlert.setVisibility(View.INVISIBLE);
                txtOnHoliday.setVisibility(View.INVISIBLE);
            }

            return;
        }

        switch (lockStatus) {
            // Connecting goes through syncUiWhitLockStatus with the TRY_TO_CONNECT code, which
            // starts the start-connect animation; the listener then loops the connecting
            // animation.
            case TRY_TO_CONNECT: {
                txtDoorStatus.setText("");
                layoutLockStatus.setVisibility(View.VISIBLE);

                syncUiWhitLockStatus(BleConstants.TRY_TO_CONNECT, false, false);

                break;
            }
            case DISCONNECTED: {
                // Resets to the gray disconnected look, then counts the saved locks again to
                // choose the status text.
                lottieAVLock.setTag(LockStatus.DISCONNECTED);

                txtDoorStatus.setText("");
                imgLock.setImageResource(R.drawable.lock_disconnected_0);
                lottieAVLock.setAnimation(R.raw.anim_lock_gray_connecting);
                lottieAVLock.setImageResource(R.drawable.lock_disconnected_0);
                imgLowBattery.setVisibility(View.INVISIBLE);

                layoutLockStatus.setVisibility(View.VISIBLE);
                imgEditLockName.setVisibility(View.INVISIBLE);
                txtLowBatteryAlert.setVisibility(View.INVISIBLE);
                txtOnHoliday.setVisibility(View.INVISIBLE);

                updateDoorStatus();

                break;
            }
            case DO_NOT_HAVE_ANY_LOCK:
                // Only the text and the status block change; the tag and the animation are left as
                // they were.
                txtDoorStatus.setText(R.string.do_not_have_any_lock);
                layoutLockStatus.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * 根據鎖的狀態更新鎖體狀態，包含圖片與動畫。
     *
     * @param code 0x00-0x0c 或 0x90-0x94，表示鎖的狀態
     */
    public void syncUiWhitLockStatus(byte code, boolean updateRecord, boolean isMeaningless) {
        LockData lockData = viewModel.getLiveDataLock().getValue();
        // Read before anything changes, so the WFNS checks below see the state from before this
        // code arrived.
        LockStatus currentLockStatus = (LockStatus) lottieAVLock.getTag();

        // Battery and holiday flags are written to the LockData before the tag changes, so the
        // indicator redraws that follow read the new values. With no lock loaded, both checks are
        // skipped.
        if (lockData != null) {
            batteryCheck(lockData, code);

            onHolidayCheck(lockData, code);
        }

        switch (code) {
            case BleConstants.DISCONNECTED: {
                lottieAVLock.setTag(LockStatus.DISCONNECTED);

                imgLock.setImageResource(R.drawable.lock_disconnected_0);

                imgEditLockName.setVisibility(View.INVISIBLE);

                layoutLockStatus.setVisibility(View.INVISIBLE);
                imgLowBattery.setVisibility(View.INVISIBLE);
                txtLowBatteryAlert.setVisibility(View.INVISIBLE);

                break;
            }
            case BleConstants.BLOCKING:
            case BleConstants.BLOCKING_WEAK_BATTERY:
            case BleConstants.BLOCKING_HOLIDAY_MODE:
            case BleConstants.BLOCKING_WEAK_BATTERY_HOLIDAY_MODE:
            case BleConstants.BLOCKING_DEAD_BATTERY:
            case BleConstants.BLOCKING_DEAD_BATTERY_HOLIDAY_MODE:
            case BleConstants.UNLOCK_TO_BLOCK: {
                // For a closed code, a waiting refresh (OPEN_WFNS or CLOSE_WFNS) becomes the
                // matching NEW_STATUS_CLOSE tag; otherwise the tag is CLOSED, or
                // CLOSED_AFTER_CONNECT when isMeaningless is true. Example: OPEN_WFNS plus
                // BLOCKING_WEAK_BATTERY gives OPEN_NEW_STATUS_CLOSE, and changeLockStatus then
                // plays green-loading-to-red.
                if (currentLockStatus.equals(LockStatus.OPEN_WFNS)) {
                    lottieAVLock.setTag(LockStatus.OPEN_NEW_STATUS_CLOSE);
                } else if (currentLockStatus.equals(LockStatus.CLOSE_WFNS)) {
                    lottieAVLock.setTag(LockStatus.CLOSE_NEW_STATUS_CLOSE);
                } else {
                    lottieAVLock.setTag(LockStatus.CLOSED);

                    if (isMeaningless) {
                        lottieAVLock.setTag(LockStatus.CLOSED_AFTER_CONNECT);
                    }
                }

                if (lockData != null) lockData.setOpened(false);

                break;
            }
            case BleConstants.UNLOCK:
            case BleConstants.UNLOCK_WEAK_BATTERY:
            case BleConstants.UNLOCK_HOLIDAY_MODE:
            case BleConstants.UNLOCK_WEAK_BATTERY_HOLIDAY_MODE:
            case BleConstants.UNLOCK_DEAD_BATTERY:
            case BleConstants.UNLOCK_DEAD_BATTERY_HOLIDAY_MODE:
            case BleConstants.BLOCK_TO_UNLOCK: {
                // Same choice for open codes: OPEN_WFNS gives OPEN_NEW_STATUS_OPEN, CLOSE_WFNS
                // gives CLOSE_NEW_STATUS_OPEN, and otherwise the tag is OPENED or
                // OPENED_AFTER_CONNECT.
                if (currentLockStatus.equals(LockStatus.OPEN_WFNS)) {
                    lottieAVLock.setTag(LockStatus.OPEN_NEW_STATUS_OPEN);
                } else if (currentLockStatus.equals(LockStatus.CLOSE_WFNS)) {
                    lottieAVLock.setTag(LockStatus.CLOSE_NEW_STATUS_OPEN);
                } else {
                    lottieAVLock.setTag(LockStatus.OPENED);

                    if (isMeaningless) {
                        lottieAVLock.setTag(LockStatus.OPENED_AFTER_CONNECT);
                    }
                }

                if (lockData != null) lockData.setOpened(true);

                break;
            }
            case BleConstants.TRY_TO_CONNECT: {
                lottieAVLock.setTag(LockStatus.TRY_TO_CONNECT);

                imgLock.setImageResource(R.drawable.lockbig_03_loading);

                lottieAVLock.setRepeatCount(0);
                lottieAVLock.setAnimation(R.raw.anim_lock_gray_start_connect);
                lottieAVLock.playAnimation();

                break;
            }
            case BleConstants.UNLOCK_OVER: {
                // updateRecord picks the refresh-style tag over the end-of-action tag. With it
                // false, UNLOCK_OVER after an unlock gives OPENING_TO_OPENED and the
                // loading-to-green animation.
                if (updateRecord) {
                    lottieAVLock.setTag(LockStatus.OPEN_NEW_STATUS_OPEN);
                } else {
                    lottieAVLock.setTag(LockStatus.OPENING_TO_OPENED);
                }

                if (lockData != null) lockData.setOpened(true);

                break;
            }
            case BleConstants.BLOCKING_OVER: {
                if (updateRecord) {
                    lottieAVLock.setTag(LockStatus.CLOSE_NEW_STATUS_CLOSE);
                } else {
                    lottieAVLock.setTag(LockStatus.CLOSING_TO_CLOSED);
                }

                if (lockData != null) lockData.setOpened(false);

                break;
            }
        }

        // Runs for every code, including codes that set no tag. changeLockStatus falls to its
        // default and does nothing for tags without a case, such as TRY_TO_CONNECT and
        // DISCONNECTED.
        changeLockStatus();
    }

    /**
     * 更新鎖體狀態
     * */
    private void changeLockStatus() {
        // Picks the animation for the tag just set. The image behind the animation shows the state
        // being left (for OPENED, the closed image) while the one-shot animation plays, and
        // onAnimationEnd sets the final image.
        LockStatus status = (LockStatus) lottieAVLock.getTag();

        switch (status) {
            case OPENED: {
                imgLock.setImageResource(R.drawable.lock_closed_0);

                lottieAVLock.setTag(LockStatus.OPENED);
                lottieAVLock.setRepeatCount(0);

                // Change lock status
                lottieAVLock.setAnimation(R.raw.anim_lock_red_to_green);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSED: {
                imgLock.setImageResource(R.drawable.lock_opened_0);

                lottieAVLock.setTag(LockStatus.CLOSED);
                lottieAVLock.setRepeatCount(0);

                // Change lock status
                lottieAVLock.setAnimation(R.raw.anim_lock_green_to_red);
                lottieAVLock.playAnimation();

                break;
            }
            case OPENED_AFTER_CONNECT: {
                imgLock.setImageResource(R.drawable.lockbig_03_loading);

                // OPENED_AFTER_CONNECT becomes OPENED before playing, so the listener's OPENED
                // branch settles it; only the animation differs, starting from gray.
                lottieAVLock.setTag(LockStatus.OPENED);
                lottieAVLock.setRepeatCount(0);

                lottieAVLock.setAnimation(R.raw.anim_lock_gray_to_green);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSED_AFTER_CONNECT: {
                imgLock.setImageResource(R.drawable.lockbig_03_loading);

                // CLOSED_AFTER_CONNECT likewise becomes CLOSED, so the listener's CLOSED branch
                // settles it after the gray-to-red animation.
                lottieAVLock.setTag(LockStatus.CLOSED);
                lottieAVLock.setRepeatCount(0);

                lottieAVLock.setAnimation(R.raw.anim_lock_gray_to_red);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSING_TO_CLOSED: {
                imgLock.setImageResource(R.drawable.lockbig_01_loading);

                lottieAVLock.setTag(LockStatus.CLOSING_TO_CLOSED);
                lottieAVLock.setRepeatCount(0);

                lottieAVLock.setAnimation(R.raw.anim_lock_green_loading_to_red);
                lottieAVLock.playAnimation();

                break;
            }
            case OPENING_TO_OPENED: {
                imgLock.setImageResource(R.drawable.lockbig_02_loading);

                lottieAVLock.setTag(LockStatus.OPENING_TO_OPENED);
                lottieAVLock.setRepeatCount(0);

                lottieAVLock.setAnimation(R.raw.anim_lock_red_loading_to_green);
                lottieAVLock.playAnimation();

                break;
            }
            case OPEN_NEW_STATUS_OPEN: {
                LogWrapper.showLog(Log.INFO, "#changeLockStatus", "綠圈轉綠");

                // A refresh that found the lock still open. The waiting loop is cancelled, the
                // opened images are set directly with no transition, the indicators are shown and
                // mainActivity.stopShowLoading is called.
                lottieAVLock.cancelAnimation();

                imgLock.setImageResource(R.drawable.lock_opened_0);
                lottieAVLock.setImageResource(R.drawable.lock_opened_0);

                lottieAVLock.setTag(LockStatus.OPENED);

                layoutLockStatus.setVisibility(View.VISIBLE);
                txtDoorStatus.setText("");
                imgEditLockName.setVisibility(View.VISIBLE);

                syncIfOnHoliday();

                syncBatteryStatus();

                mainActivity.stopShowLoading();

                break;
            }
            case OPEN_NEW_STATUS_CLOSE: {
                // A refresh that found the lock changed. The transition plays once, and the
                // listener's end handling sets the new settled tag: CLOSED here and OPENED for the
                // case below.
                imgLock.setImageResource(R.drawable.lockbig_01_loading);

                lottieAVLock.setAnimation(R.raw.anim_lock_green_loading_to_red);
                lottieAVLock.setRepeatCount(0);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSE_NEW_STATUS_OPEN: {
                imgLock.setImageResource(R.drawable.lockbig_02_loading);

                lottieAVLock.setAnimation(R.raw.anim_lock_red_loading_to_green);
                lottieAVLock.setRepeatCount(0);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSE_NEW_STATUS_CLOSE: {
                LogWrapper.showLog(Log.INFO, "#changeLockStatus", "紅圈轉紅");

                // Closed counterpart of OPEN_NEW_STATUS_OPEN: the loop is cancelled, the closed
                // images are set directly and loading is stopped.
                lottieAVLock.cancelAnimation();

                imgLock.setImageResource(R.drawable.lock_closed_0);
                lottieAVLock.setImageResource(R.drawable.lock_closed_0);

                lottieAVLock.setTag(LockStatus.CLOSED);

                layoutLockStatus.setVisibility(View.VISIBLE);
                txtDoorStatus.setText("");
                imgEditLockName.setVisibility(View.VISIBLE);

                syncIfOnHoliday();

                syncBatteryStatus();

                mainActivity.stopShowLoading();

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 取得快沒電、沒電狀況
     *
     * @param code [ 0x00 - 0x0C ]
     */
    private void batteryCheck(@NonNull LockData lock, byte code) {
        // Example: UNLOCK_WEAK_BATTERY_HOLIDAY_MODE gives WEAK, and
        // BLOCKING_DEAD_BATTERY_HOLIDAY_MODE gives DEAD. Codes with no case here, such as
        // UNLOCK_TO_BLOCK, BLOCK_TO_UNLOCK, UNLOCK_OVER and BLOCKING_OVER, keep the previous
        // battery state.
        switch (code) {
            case BleConstants.DISCONNECTED: {
                lock.setBatteryState(BatteryState.NORMAL);
                break;
            }
            case BleConstants.BLOCKING:
            case BleConstants.UNLOCK: {
                lock.setBatteryState(BatteryState.NORMAL);
                break;
            }
            case BleConstants.BLOCKING_WEAK_BATTERY:
            case BleConstants.UNLOCK_WEAK_BATTERY: {
                lock.setBatteryState(BatteryState.WEAK);
                break;
            }
            case BleConstants.UNLOCK_HOLIDAY_MODE:
            case BleConstants.BLOCKING_HOLIDAY_MODE:
                lock.setBatteryState(BatteryState.NORMAL);
                break;
            case BleConstants.UNLOCK_WEAK_BATTERY_HOLIDAY_MODE:
            case BleConstants.BLOCKING_WEAK_BATTERY_HOLIDAY_MODE: {
                lock.setBatteryState(BatteryState.WEAK);
                break;
            }
            case BleConstants.BLOCKING_DEAD_BATTERY:
            case BleConstants.UNLOCK_DEAD_BATTERY:
            case BleConstants.BLOCKING_DEAD_BATTERY_HOLIDAY_MODE:
            case BleConstants.UNLOCK_DEAD_BATTERY_HOLIDAY_MODE: {
                lock.setBatteryState(BatteryState.DEAD);
                break;
            }
            case BleConstants.TRY_TO_CONNECT: {
                lock.setBatteryState(BatteryState.NORMAL);
                break;
            }
        }
    }

    /**
     * 取得度假狀況
     *
     * @param code [ 0x00 - 0x0C ]
     */
    private void onHolidayCheck(@NonNull LockData lock, byte code) {
        // The flag is true only for the HOLIDAY_MODE codes; disconnection and the plain, weak and
        // dead codes clear it. TRY_TO_CONNECT, the transition codes and the OVER codes leave it
        // unchanged.
        switch (code) {
            case BleConstants.DISCONNECTED:
            case BleConstants.BLOCKING:
            case BleConstants.UNLOCK:
            case BleConstants.BLOCKING_WEAK_BATTERY:
            case BleConstants.UNLOCK_WEAK_BATTERY: {
                lock.setOnHoliday(false);

                break;
            }
            case BleConstants.UNLOCK_HOLIDAY_MODE:
            case BleConstants.BLOCKING_HOLIDAY_MODE:
            case BleConstants.UNLOCK_WEAK_BATTERY_HOLIDAY_MODE:
            case BleConstants.BLOCKING_WEAK_BATTERY_HOLIDAY_MODE: {
                lock.setOnHoliday(true);

                break;
            }
            case BleConstants.BLOCKING_DEAD_BATTERY:
            case BleConstants.UNLOCK_DEAD_BATTERY: {
                lock.setOnHoliday(false);

                break;
            }
            case BleConstants.BLOCKING_DEAD_BATTERY_HOLIDAY_MODE:
            case BleConstants.UNLOCK_DEAD_BATTERY_HOLIDAY_MODE: {
                lock.setOnHoliday(true);

                break;
            }
        }
    }

    private void syncBatteryStatus() {
        LockData lock = viewModel.getLiveDataLock().getValue();
        BatteryState batteryState;

        // With no lock loaded, the indicators keep whatever they last showed. NORMAL hides both
        // views, while WEAK and DEAD set the icon and text before making them visible.
        if (lock == null) {
            LogWrapper.showLog(Log.ERROR, "#syncBatteryStatus", "lock is null.");
            return;
        } else {
            batteryState = lock.getBatteryState();
        }

        switch (batteryState) {
            case NORMAL: {
                imgLowBattery.setVisibility(View.INVISIBLE);
                txtLowBatteryAlert.setVisibility(View.INVISIBLE);

                break;
            }
            case WEAK: {
                imgLowBattery.setImageResource(R.drawable.icon_low_battery_0);
                txtLowBatteryAlert.setText(R.string.low_battery_alert);
                imgLowBattery.setVisibility(View.VISIBLE);
                txtLowBatteryAlert.setVisibility(View.VISIBLE);

                break;
            }
            case DEAD: {
                imgLowBattery.setImageResource(R.drawable.icon_dead_battery_0);
                txtLowBatteryAlert.setText(R.string.dead_battery_alert);
                imgLowBattery.setVisibility(View.VISIBLE);
                txtLowBatteryAlert.setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    private void syncIfOnHoliday() {
        LockData lock = viewModel.getLiveDataLock().getValue();

        // As in syncBatteryStatus, a null lock leaves the holiday label as it was.
        if (lock == null) {
            LogWrapper.showLog(Log.ERROR, "#syncIfOnHoliday", "lock is null.");
            return;
        }

        if (lock.isOnHoliday()) {
            txtOnHoliday.setVisibility(View.VISIBLE);
        } else {
            txtOnHoliday.setVisibility(View.INVISIBLE);
        }
    }

    public void showRequestLocationPermissions() {
        showRequestLocationPermissionsDialog(); // 呼叫父層方法來詢問使用者授權
    }

    /**
     * 鎖上、解鎖的判定
     *
     * @param lockStatus 當前鎖的狀態
     */
    public void doW_40(@NonNull LockStatus lockStatus) {
        // Plays the one-shot transition into loading and records the in-between tag. The lock
        // action itself is sent from onAnimationEnd once this animation finishes, and any other
        // status is ignored without showing loading.
        switch (lockStatus) {
            case OPENED: {
                mainActivity.showLoading();

                lottieAVLock.setTag(LockStatus.OPENED_TO_CLOSING);

                // 上鎖
                lottieAVLock.setAnimation(R.raw.anim_lock_green_to_loading);
                lottieAVLock.setRepeatCount(0);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSED: {
                mainActivity.showLoading();

                lottieAVLock.setTag(LockStatus.CLOSED_TO_OPENING);

                // 解鎖
                lottieAVLock.setAnimation(R.raw.anim_lock_red_to_loading);
                lottieAVLock.setRepeatCount(0);
                lottieAVLock.playAnimation();

                break;
            }
        }
    }

    public void updateLockStatus() {
        // Starts a status refresh from a settled state: OPENED becomes OPEN_LOADING and CLOSED
        // becomes CLOSE_LOADING. The listener then steps to the WFNS loop that calls w_12, and
        // other tags are only logged.
        LockStatus status = (LockStatus) lottieAVLock.getTag();

        LogWrapper.showLog(Log.INFO, "#updateLockStatus", status.toString());

        switch (status) {
            case OPENED: {
                imgLock.setImageResource(R.drawable.lock_opened_0);

                lottieAVLock.setTag(LockStatus.OPEN_LOADING);

                lottieAVLock.setAnimation(R.raw.anim_lock_green_to_loading);
                lottieAVLock.setRepeatCount(0);
                lottieAVLock.playAnimation();

                break;
            }
            case CLOSED: {
                imgLock.setImageResource(R.drawable.lock_closed_0);

                lottieAVLock.setTag(LockStatus.CLOSE_LOADING);

                lottieAVLock.setAnimation(R.raw.anim_lock_red_to_loading);
                lottieAVLock.setRepeatCount(0);
                lottieAVLock.playAnimation();

                break;
            }
        }
    }


    public void showConnectFailDialog() {
        // A set isIllegalUserLogin flag suppresses one dialog and is then cleared, so the next
        // failure shows the dialog again.
        if (mainActivity.isIllegalUserLogin) {
            mainActivity.isIllegalUserLogin = false;
            return;
        }

        // With no context, such as when the fragment is detached, no dialog is built.
        if (getContext() == null) {
            return;
        }

        OneButtonDialog dialog = new OneButtonDialog();
        dialog.init(getContext(), R.array.dialog_connect_lock_fail, R.string.confirm, (v) -> dialog.dismiss());

        // show can throw IllegalStateException, for example after the activity state has been
        // saved; the stack trace is printed and the dialog is dropped.
        try {
            dialog.show(getFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
