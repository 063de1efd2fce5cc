/*
 * Edits the auto-unlock geofence settings of the lock currently selected in MainActivity. onCreate
 * registers a GATT broadcast receiver and borrows the selected lock, the BLE packet helper and the
 * AES key from MainActivity. It then shows the loading overlay and reads the lock's GeoFence row
 * on a background thread. Back on the UI thread it copies the stored settings into
 * SingleLockViewModel and places the first fragment. Fragments are swapped by name through
 * replaceFragment, which also sets the banner's back and close buttons, while w_11 arms the
 * decrypted-notification check in handleEvents. startGetLocation feeds currentLocation until
 * onDestroy removes the listener.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFeaturesFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFragment;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;
import tw.com.lordelia.smartdoorlock.fragments.FragmentFactory;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.utils.BlePacketHelper;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class AutoUnlockActivity extends BaseAppCompatActivity implements ActivityContract.View {
    public final String TAG = AutoUnlockActivity.class.getSimpleName();
    /**
     * Created with the activity and unregistered in onDestroy; it handles only the four GATT
     * actions checked in onReceive.
     */
    private BroadcastReceiver mGattUpdateReceiver = new GattUpdateReceiver();

    private ImageView imgClose;
    private ImageView imgBack;

    private ConstraintLayout loadingLayout;

    private SingleLockViewModel singleLockViewModel;
    private LockData currentLock;

    private FragmentHelper fragmentHelper;
    private ActivityPresenter activityPresenter;
    private BlePacketHelper blePacketHelper;
    /**
     * Shared with MainActivity rather than derived here, so notifications are decrypted with the
     * same key the connection uses.
     */
    private byte[] aesKey = null;
    /**
     * Holds the status passed to w_11; handleEvents acts on a decrypted notification only while it
     * equals 337, and it starts at 0.
     */
    public int NOTIFY_DO_THING_STATUS = 0;


    public GeoFence geofence;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auto_unlock);

        LogWrapper.showLog(Log.DEBUG, TAG, "註冊GattUpdateReceiver");
        // Receives only the actions in Tools.makeGattUpdateIntentFilter. The receiver is
        // registered once here, before the early returns below, and unregistered in onDestroy.
        registerReceiver(mGattUpdateReceiver, Tools.makeGattUpdateIntentFilter());

        // 接收使用者所選取的鎖
        MainActivity mainActivity = MainApplication.getMainActivity();
        // This is the LiveData value at this moment and can be null; the null check below guards
        // it.
        currentLock = mainActivity.getLocksViewModel().getLiveDataLock().getValue();

        setupViewModels();

        activityPresenter = new ActivityPresenter(this);
        fragmentHelper = new FragmentHelper(getSupportFragmentManager());

        blePacketHelper = mainActivity.blePacketHelper;
        aesKey = mainActivity.aesKey;

        loadingLayout = findViewById(R.id.loadings_auto);
        showLoading();
        // With no selected lock, or one with an empty address, no geofence is loaded and no
        // fragment is placed here.
        if (currentLock == null) return;

        String address = currentLock.getAddress();
        if (address.isEmpty()) return;


        LockDatabase db = LockDatabase.getDatabase(getApplicationContext());

        // The Room query runs off the main thread; the view model updates and the fragment
        // transaction are posted back with runOnUiThread.
        AsyncTask.execute(() -> {
            // The lock id used as the key is the address string's bytes in the platform's default
            // charset.
            geofence = db.geoFenceDao().getByLockID(address.getBytes());
            LogWrapper.showLog(Log.DEBUG, TAG, "loaction:" + geofence.getLock_lat() + ", " + geofence.getLock_lon());
            runOnUiThread(() ->
            {
                // A non-zero latitude counts as a saved geofence; otherwise the view model keeps
                // the values set by init().
                if (geofence.getLock_lat() != 0) {
                    singleLockViewModel.setId(currentLock.getIdentification());
                    singleLockViewModel.setName(currentLock.getName());
                    singleLockViewModel.setCurrentOne(true);

                    singleLockViewModel.setAutoUnlock(geofence.isEnabled());
                    // String concatenation turns the radius into its text form, for example a
                    // radius of 100 becomes "100".
                    singleLockViewModel.setGeofenceMeters("" + geofence.getRadius());

                    singleLockViewModel.setSupportedByWiFi(geofence.isWifi_assistant());
                    singleLockViewModel.setSupportedByAssistant(geofence.isUnlock_via_launch_app());
                    singleLockViewModel.setSupportedByNotification(geofence.isUnlock_via_notification());
                }
                // The first screen is placed without the back stack, so pressing back there
                // finishes the activity.
                replaceFragment("TAG_AUTO_UNLOCK", false);
            });
        });
    }

    private void setupViewModels()
    {
        // The view model is scoped to this activity, so it outlives configuration changes for as
        // long as the activity lives.
        singleLockViewModel = ViewModelProviders.of(this).get(SingleLockViewModel.class);
        singleLockViewModel.init();
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        // Listeners are attached here because setContentView triggers onContentChanged while
        // onCreate is still running.
        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListenerLambda);

        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(clickListenerLambda);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onBackPressed()
    {
        // Back first unwinds fragments pushed with addToBackStack and only then leaves the
        // activity.
        if (fragmentHelper.getBackStackEntryCount() > 0) popBackStack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LogWrapper.showLog(Log.DEBUG, TAG, "註銷GattUpdateReceiver");
        // Unregistering here pairs with the registration in onCreate; removeUpdates then stops any
        // location requests made by startGetLocation.
        unregisterReceiver(mGattUpdateReceiver);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void finishActivity()
    {
        finish();
    }

    @Override
    public void replaceFragmentDecidedByActivity(@NonNull String extra)
    {
    }

    @Override
    public void setBannerButtonVisibility(boolean isBackVisible, boolean isCloseVisible)
    {
        imgBack.setVisibility(isBackVisible ? View.VISIBLE : View.INVISIBLE);
        imgClose.setVisibility(isCloseVisible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * The factory builds the fragment with the shared presenter, and each name then chooses
     * animation and banner buttons. For example, "TAG_WIFI" with addToBackStack true slides in
     * with back and close shown, so back pops to the previous screen. The first screen gets no
     * animation and a hidden back button. A name without a case is built but never shown.
     */
    @Override
    public void replaceFragment(@NonNull String fragmentName, boolean addToBackStack)
    {
        BaseFragment fragment = FragmentFactory.newInstance(fragmentName, activityPresenter);

        switch (fragmentName) {
            case "TAG_AUTO_UNLOCK":
            {
                AutoUnlockFragment autoUnlockFragment = (AutoUnlockFragment) fragment;
                // Marks the fragment as opened for editing an existing geofence; the cast assumes
                // the factory returns this type for this name.
                autoUnlockFragment.setCaller(Caller.EDITING_GEOFENCE);

                replaceFragment(autoUnlockFragment, addToBackStack, false, false, true);
                break;
            }
            case "TAG_WIFI":
            {
                replaceFragment(fragment, addToBackStack, true, true, true);
                break;
            }
            case "TAG_ASSISTANT":
            {
                replaceFragment(fragment, addToBackStack, true, true, true);
                break;
            }
            case "TAG_NOTIFICATION":
            {
                replaceFragment(fragment, addToBackStack, true, true, true);
                break;
            }
            case "TAG_AUTO_UNLOCK_FEATURES":
            {
                AutoUnlockFeaturesFragment autoUnlockFeaturesFragment = (AutoUnlockFeaturesFragment) fragment;
                autoUnlockFeaturesFragment.setCaller(Caller.EDITING_GEOFENCE);

                replaceFragment(fragment, addToBackStack, true, true, true);
                break;
            }
        }
    }

    private void replaceFragment(@NonNull BaseFragment fragment,
                                 boolean addToBackStack, boolean withAnimation,
                                 boolean isBackVisible, boolean isCloseVisible)
    {
        // The slide animation applies only when withAnimation is true; the first screen passes
        // false so it appears without a transition.
        final int transition = withAnimation ? FragmentHelper.HORIZONTAL_SLIDE_IN_AND_OUT : FragmentHelper.NO_ANIMATION;
        fragmentHelper.replace(R.id.fragmentContainer, fragment, addToBackStack, transition);

        setBannerButtonVisibility(isBackVisible, isCloseVisible);
    }

    private void popBackStack()
    {
        // The pop runs immediately, so the entry count read next already reflects it.
        fragmentHelper.popBackStackImmediate();

        // At the bottom of the stack the banner goes back to the first screen's layout, with back
        // hidden and close shown.
        if (fragmentHelper.getBackStackEntryCount() == 0) setBannerButtonVisibility(false, true);
    }

    private View.OnClickListener clickListenerLambda = view ->
    {
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.imgClose:
                // Closing asks for confirmation; the dialog is not cancelable, so it ends only
                // through its buttons.
                TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(getSupportFragmentManager());
                dialog.init(this, R.array.dialog_cancel_setting_auto_unlock,
                        R.string.confirm, R.string.cancel,
                        v ->
                        {
                            dialog.dismiss();
                            finish();
                        }, null);
                dialog.setCancelable(false);
                dialog.show();
                break;

            case R.id.imgBack:
                // Back in the banner mirrors onBackPressed: pop a fragment if one is stacked,
                // otherwise finish.
                if (fragmentHelper.getBackStackEntryCount() > 0) popBackStack();
                else finish();
                break;
        }

        view.setEnabled(true);
    };

    public void showLoading() {
        runOnUiThread(() ->
        {
            if (loadingLayout.getVisibility() == View.VISIBLE) return;
            loadingLayout.setVisibility(View.VISIBLE);
        });
    }

    public void stopShowLoading() {
        runOnUiThread(() ->
        {
            if (loadingLayout.getVisibility() == View.INVISIBLE) return;
            loadingLayout.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * A disconnect tells MainActivity to drop the lock connection and closes this screen, while
     * data broadcasts hand their "byteData" payload to handleEvents; the connected and
     * services-discovered actions are only logged.
     */
    private final class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                LogWrapper.showLog(Log.ERROR, TAG, "已連線");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                LogWrapper.showLog(Log.ERROR, TAG, "中斷連線或是連線時發生錯誤導致連線失敗");
                MainApplication.mainActivity.disconnectToLock();
                finishActivity();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                LogWrapper.showLog(Log.DEBUG, TAG, "探索到Gatt Services");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                handleEvents(intent.getByteArrayExtra("byteData"));
            }
        }
    }

    /**
     * Decrypts the payload with aesKey and returns early when its first byte is BleConstants.N40.
     * When the status armed by w_11 is 337, it decrypts the payload again under a different log
     * label. If that result starts with N33 and byte 7 is 0x02, it shows the RTC error dialog,
     * which finishes the activity when dismissed; any other packet finishes the activity at once.
     */
    private void handleEvents(@NonNull byte[] data) {
            byte[] de_packet = Encryptor.aesDecrypt(aesKey, data, "解密");
            if (de_packet[0] == BleConstants.N40) {
                return;
            }
            if (NOTIFY_DO_THING_STATUS == 337) {
                de_packet = Encryptor.aesDecrypt(aesKey, data, "N33_7");
                if (de_packet[0] == BleConstants.N33 && de_packet[7] == 0x02) {
                    blePacketHelper.showRtcErrorDialog(
                            getSupportFragmentManager(),
                            this, () -> finishActivity());
                } else {
                    finishActivity();
                }
            }
    }

    /**
     * The status is stored before the packet is sent, so a notification answering it is already
     * handled under the new status.
     */
    public void w_11(boolean enableNotify, int status) {
        NOTIFY_DO_THING_STATUS = status;
        blePacketHelper.w_11(enableNotify);
    }

    /**
     * Stays null until the first location fix arrives after startGetLocation.
     */
    public Location currentLocation = null;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix from either provider overwrites the previous one, so this holds whichever
            // arrived last.
            currentLocation = location;
            LogWrapper.showLog(Log.INFO, "onLocationChanged", currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

            LogWrapper.showLog(Log.INFO, "onProviderEnabled", "onProviderEnabled");

        }

        @Override
        public void onProviderDisabled(String provider) {

            LogWrapper.showLog(Log.INFO, "onProviderDisabled", "onProviderDisabled");

        }
    };

    /**
     * Lint's permission check is suppressed, so callers must already hold location permission
     * before calling this.
     */
    @SuppressLint("MissingPermission")
    public void startGetLocation() {
        LogWrapper.showLog(Log.INFO, "startGetLocation", "嘗試取得地理位置！");
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Zero minimum time and distance ask for every update. GPS and network both feed the same
        // listener, which keeps only the latest fix.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener);
    }

}
