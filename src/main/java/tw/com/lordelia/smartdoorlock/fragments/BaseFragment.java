/*
 * Shared base for the app's screens: it keeps the attached Context between onAttach and onDetach,
 * routes permission and activity results into empty hook methods that subclasses override, and
 * builds the Bluetooth, location-permission and error dialogs. Navigation helpers forward to an
 * ActivityPresenter, so setActivityPresenter must run before replaceFragment,
 * replaceFragmentDecidedByActivity, setBannerButtonVisibility or finishActivity. The location flow
 * starts at showRequestLocationPermissionsDialog. It shows either a rationale dialog that requests
 * the permission or a dialog that opens app settings. The system's answer returns through
 * onRequestPermissionsResult into grantingFineLocationSuccessfully or
 * failingOnGrantingFineLocation.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BluetoothHelper;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.utinities.DangerousPermissionHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.SharedPreferencesHelper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.util.Log.INFO;

public abstract class BaseFragment extends Fragment {

/**
 * Set in onAttach and cleared in onDetach; the dialog builders and showEnableBluetoothDialog read
 * it, so they need the fragment attached.
 */
private Context context;
/**
 * Only assigned through setActivityPresenter; every navigation helper below dereferences it.
 */
private ActivityPresenter activityPresenter;

	// ----- Log -----
	
    /**
     * 代表自己的 TAG
     *
     * @return 將自己的 class 名稱當成 TAG 名稱
     */
	public String getLogTag() {

	    // getSimpleName returns the runtime subclass name, e.g. DoorDirectionFragment, so each
	    // subclass logs under its own tag without overriding this.
	    return this.getClass().getSimpleName();

    }

    // ----- Lifecycle -----

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.context = context;

    }

    // ----- Runtime Permission -----

    void grantingFineLocationSuccessfully() { }
    /**
     * Called from onRequestPermissionsResult when the fine-location entry was not granted; empty
     * here so subclasses override only the outcomes they care about.
     */
    void failingOnGrantingFineLocation() { }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks the parallel permissions and grantResults arrays by index; entries other than
        // ACCESS_FINE_LOCATION fall through the switch, requestCode is not checked, and an empty
        // array calls no hook.
        for (int i = 0; i < permissions.length; i++) {

            String permission = permissions[i];

            switch (permission) {

                case ACCESS_FINE_LOCATION:

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        grantingFineLocationSuccessfully();

                    else
                        failingOnGrantingFineLocation();

                    break;

            }

        }

    }

    // ----- Let User Enable The GPS -----

    /**
     * 在開啟 GPS 裝置成功後要執行的動作
     */
    void enablingLocationSettingsSuccessfully() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results whose request code equals 6 are handled; of those, RESULT_OK calls
        // enablingLocationSettingsSuccessfully and RESULT_CANCELED only logs.
        final int GPS_SETTING_RESULT = 6;

        if (requestCode == GPS_SETTING_RESULT) {

            switch (resultCode) {

                case Activity.RESULT_CANCELED:
                    LogWrapper.showLog(INFO, getLogTag(), "RESOLUTION_REQUIRED: CANCELED!!");
                    break;

                case Activity.RESULT_OK:
                    LogWrapper.showLog(INFO, getLogTag(), "RESOLUTION_REQUIRED: OK!!");
                    enablingLocationSettingsSuccessfully();
                    break;

            }

        }

    }

    // -----

    public abstract String getFragmentTag();

    @Override
    public void onDetach() {

        super.onDetach();

        // Dropping the Context stops the fragment holding its Activity after detach, so the dialog
        // builders must not run after this point.
        context = null;

    }

    // ----- Permission -----

    private OneButtonDialog createLocationPermissionsRationaleDialog() {

        OneButtonDialog oneButtonDialog = OneButtonDialog.newInstance(getFragmentManager());

        // The first two array entries become the dialog's two texts, the second after the app name
        // is formatted into it, so the array needs at least two entries.
        String[] rationaleArray = context.getResources().getStringArray(R.array.dialog_request_location_permission);
        rationaleArray[1] = String.format(rationaleArray[1], getString(R.string.app_name));

        View.OnClickListener onButtonClickListener =
                view -> {
                    oneButtonDialog.dismiss();
                    // Requesting the permission needs a host activity, so if the fragment has lost
                    // it the click only dismisses the dialog.
                    if (getActivity() != null) {
                        DangerousPermissionHelper.requestFineLocationPermission(BaseFragment.this);
                    }
                };

        oneButtonDialog.init(
                context,
                rationaleArray[0],
                rationaleArray[1],
                getString(R.string.dialog_message_allow_location_permission),
                onButtonClickListener);

        return oneButtonDialog;

    }

    private OneButtonDialog createGoToAppSettingsDialog() {

        OneButtonDialog oneButtonDialog = OneButtonDialog.newInstance(getFragmentManager());

        String[] rationaleArray = context.getResources().
                getStringArray(R.array.dialog_request_location_permission_from_app_settings);

        rationaleArray[1] = String.format(rationaleArray[1], getString(R.string.app_name));

        View.OnClickListener onButtonClickListener =
                view -> {
                    oneButtonDialog.dismiss();
                    // This dialog is reached when the permission can no longer be requested from
                    // the app, so the button opens the system settings page from
                    // Tools.getAppSettingsIntent.
                    startActivity(Tools.getAppSettingsIntent());
                };

        oneButtonDialog.init(
                context,
                rationaleArray[0],
                rationaleArray[1],
                getString(R.string.dialog_message_app_settings),
                onButtonClickListener);

        return oneButtonDialog;

    }

    // ----- Respond -----

    void bluetoothDisabled() { }
    void bluetoothEnabled(@NonNull Context context) { }

    // ----- Dialogs -----

    final void showEnableBluetoothDialog() {

        final TwoButtonsDialog twoButtonsDialog = TwoButtonsDialog.newInstance(getFragmentManager());

        View.OnClickListener confirmClickListener =
                view -> {

                    twoButtonsDialog.dismiss();

                    // The boolean from enableBluetooth picks the hook; bluetoothEnabled receives
                    // the fragment's attached context field, not the clicked view's context.
                    if (BluetoothHelper.enableBluetooth(view.getContext()))
                        BaseFragment.this.bluetoothEnabled(context);

                    else
                        BaseFragment.this.bluetoothDisabled();

                };

        View.OnClickListener denyClickListener =
                view -> {

                    twoButtonsDialog.dismiss();
                    // Denying reports bluetoothDisabled just like a failed enable, so subclasses
                    // handle both through one path.
                    BaseFragment.this.bluetoothDisabled();

                };

        twoButtonsDialog.init(
                context,
                R.array.dialog_enable_bluetooth,
                R.string.enable, R.string.deny,
                confirmClickListener,
                denyClickListener);

        twoButtonsDialog.show();

    }

    final void showRequestLocationPermissionsDialog() {

        // Casts the attached Context to Activity, so the host must be an Activity.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                (Activity) context, ACCESS_FINE_LOCATION);

        // On the very first request, or when Android says a rationale should be shown, the
        // rationale dialog leads to a fresh request; otherwise the user is sent to app settings.
        // The first-time flag is cleared before showing, so this branch is taken for that reason
        // at most once.
        if (SharedPreferencesHelper.firstTimeToRequestLocationPermission() ||
                showRationale) {

            SharedPreferencesHelper.setFirstTimeToRequestLocationPermission(false);
            createLocationPermissionsRationaleDialog().show();

        } else createGoToAppSettingsDialog().show();

    }

    /**
     * 顯示 OneButtonDialog，點選確定後只要關閉 Dialog 不做其他動作。
     *
     * @param resId 所有 Array 的 ID
     */
    final void showErrorDialog(int resId) {

        // Skipped when detached; unlike the builders above this creates the dialog directly, fills
        // it from one resource array and shows it under the "dialog" tag.
        if (getContext() != null) {

            OneButtonDialog oneButtonDialog = new OneButtonDialog();

            oneButtonDialog.init(getContext(), resId, R.string.confirm,
                    view -> oneButtonDialog.dismiss());

            oneButtonDialog.show(getFragmentManager(), "dialog");

        }

    }

    // ----- Helpers for child classes -----

    final void setActivityPresenter(@NonNull ActivityPresenter activityPresenter) {

        this.activityPresenter = activityPresenter;

    }

    /**
     * Forwards to the presenter; the tag names the target screen, e.g. DoorDirectionFragment
     * passes "TAG_AUTO_UNLOCK".
     */
    final void replaceFragment(@NonNull String tag, boolean addToBackStack) {

        activityPresenter.replaceFragment(tag, addToBackStack);

    }

    final void replaceFragmentDecidedByActivity(@NonNull String fragmentTag) {

        activityPresenter.replaceFragmentDecidedByActivity(fragmentTag);

    }

    final void setBannerButtonVisibility(boolean bannerButtonVisibility, boolean replaceable) {
        activityPresenter.setBannerButtonVisibility(bannerButtonVisibility, replaceable);
    }

    final void hideSoftKeyboard() {

        InputMethodManager inputMethodManager;

        // Both a host activity and a focused view are required because the window token comes from
        // the focused view; focus is cleared afterwards so the field does not stay active once the
        // keyboard closes.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {

            inputMethodManager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);

            getActivity().getCurrentFocus().clearFocus();

        }

    }

    final void finishActivity() {

        activityPresenter.finishActivity();

    }
}
