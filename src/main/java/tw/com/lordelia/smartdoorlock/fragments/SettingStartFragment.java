/*
 * Starts the lock search: pressing Start checks that the device supports Bluetooth LE and has it
 * switched on, then obtains fine-location permission. On Android M and later it also asks for
 * location settings to be enabled before searching. Each step either proceeds or asks the user,
 * and the answers come back through overridden base-class hooks or bluetoothStateCallback. All of
 * them lead to goListFragmentThenStartScanning, which initialises the shared SingleLockViewModel,
 * swaps the prompt for a searching animation and after two seconds replaces this page with the
 * lock list.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Context;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.api.ResolvableApiException;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BluetoothHelper;
import tw.com.lordelia.smartdoorlock.blecore.interfaces.BluetoothStates;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.utinities.DangerousPermissionHelper;
import tw.com.lordelia.smartdoorlock.utinities.LocationSettingsRequestHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class SettingStartFragment extends BaseFragment {

    public final static String TAG = "TAG_SETTING_START";

    /**
     * 這支開啟頁面，是由哪裡開啟而來?
     */
    private Caller caller = Caller.NEW_LOCK;

    private TextView txtTips;
    private Button btnStart;
    private View layoutSearching;
    private LottieAnimationView lottieAVDots;

    //////////////////////////////////////////////////////////////////////////////////////////////// override method

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtTips = view.findViewById(R.id.txtTips);

        btnStart = view.findViewById(R.id.btnStart);
        btnStart.setOnClickListener(clickListenerLambda);

        layoutSearching = view.findViewById(R.id.layoutSearching);

        lottieAVDots = view.findViewById(R.id.lottieAVDots);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    //////////////////////////////////////////////////////////////////////////////////////////////// Call Back

    @SuppressWarnings("Convert2Lambda")
    private final BluetoothStates bluetoothStateCallback = new BluetoothStates() {

        @Override
        public void showEnableLocationDialog(@NonNull ResolvableApiException exception) {

            if (getContext() != null) {

                // The array needs at least two entries: the first fills the dialog as is, and the
                // second is formatted with the app name.
                String[] dialogMessages = getContext().getResources().getStringArray(R.array.dialog_enable_location_settings);

                dialogMessages[1] = String.format(dialogMessages[1], getString(R.string.app_name));

                //建立開啟定位的dialog
                OneButtonDialog oneButtonDialog = OneButtonDialog.newInstance(getFragmentManager());

                View.OnClickListener listener = view1 -> {

                    // The dialog is dismissed before the system resolution is launched; its result
                    // returns to this fragment with request code 6, and a failure to send is only
                    // printed.
                    oneButtonDialog.dismiss();

                    //彈出是否開啟定位對話框 (request code 6)
                    try {
                        IntentSender startIntentSenderFlow = exception.getResolution().getIntentSender();

                        startIntentSenderForResult(startIntentSenderFlow, 6, null, 0, 0, 0, null);

                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }

                };

                oneButtonDialog.init(getContext(), dialogMessages[0], dialogMessages[1], getString(R.string.confirm), listener);
                oneButtonDialog.show();

            }

        }

        @Override
        public void bleIsUsable() {

            LogWrapper.showLog(Log.INFO, TAG, "藍芽可用！");

            // Same outcome as enablingLocationSettingsSuccessfully: straight to the search page.
            goListFragmentThenStartScanning();

        }

    };

    @Override
    void bluetoothEnabled(@NonNull Context context) {

        // Bluetooth is now on, so the flow resumes at the permission check, as it does when
        // Bluetooth was already on when Start was pressed.
        checkFineLocationPermission(context);

    }

    @Override
    void bluetoothDisabled() {
        super.bluetoothDisabled();

    }

    @Override
    void grantingFineLocationSuccessfully() {

        // Once permission is granted, the flow goes on to the location settings request on M and
        // later, or straight to the search on older versions.
        enableLocationOrStartScanning();

    }

    @Override
    void enablingLocationSettingsSuccessfully() {

        goListFragmentThenStartScanning();

    }

    private void checkFineLocationPermission(@NonNull Context context) {

        if (DangerousPermissionHelper.hasFineLocationPermissionBeenGranted(context)) {

            //開啟定位

            enableLocationOrStartScanning();

        } else {

            //request granting fine location permissions

            showRequestLocationPermissionsDialog();

        }

    }

    /**
     * 如果是Marshmallow版以上，請求開啟定位，否則直接開始搜尋
     */
    private void enableLocationOrStartScanning() {

        // On versions below M the settings request is skipped and the search begins at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationSettingsRequestHelper.displayLocationSettingsRequest(this, bluetoothStateCallback);
        } else {
            //直接前往搜尋頁
            goListFragmentThenStartScanning();
        }

    }

    /**
     * Shared end point of every success path in this class: the start-button path, bleIsUsable and
     * enablingLocationSettingsSuccessfully.
     */
    final void goListFragmentThenStartScanning() {

        //init ViewModel
        ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class).init();

        // Banner buttons and Start are hidden so the flow cannot be started again during the
        // two-second wait.
        setBannerButtonVisibility(false, false);

        txtTips.setVisibility(View.INVISIBLE);
        btnStart.setVisibility(View.INVISIBLE);
        layoutSearching.setVisibility(View.VISIBLE);

        lottieAVDots.playAnimation();
        // Posted to the main thread; after 2000 ms the animation stops and the list page replaces
        // this one.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            lottieAVDots.cancelAnimation();

            //去搜尋頁
            replaceFragment("TAG_LOCK_LIST", false);

        }, 2000);

    }

    @SuppressWarnings("Convert2Lambda")
    private View.OnClickListener clickListenerLambda = view -> {

        view.setEnabled(false);

        switch (view.getId()) {

            case R.id.btnStart:

                Context context = view.getContext();

                /**
                 * 如果此裝置沒有支援藍芽功能，則無法使用...
                 */
                if (BluetoothHelper.isBluetoothLeSupported(context)) {

                    //判斷此裝置藍芽功能是否使用者開啟?
                    if (BluetoothHelper.isBluetoothEnabled(context)) {

                        //藍芽可使用

                        checkFineLocationPermission(context);

                    } else {

                        //藍芽未使用，彈出詢問是否開啟的dialog
                        showEnableBluetoothDialog();

                    }

                } else {

                    Toast.makeText(getContext(), "裝置不支援藍芽低功耗", Toast.LENGTH_LONG).show();

                }

                break;

        }

        // Re-enabled at the end of every tap, even when goListFragmentThenStartScanning has
        // already hidden the button.
        view.setEnabled(true);

    };


    //////////////////////////////////////////////////////////////////////////////////////////////// get & set

    public Caller getCaller() {
        return caller;
    }

    public void setCaller(Caller caller) {
        this.caller = caller;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }


}
