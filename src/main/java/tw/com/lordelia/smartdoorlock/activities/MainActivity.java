/*
 * Runs the main lock screen and manages the Bluetooth LE session with one lock at a time. It binds
 * BluetoothLeService, keeps a 20-second rescan loop going, and connects on request, to the last
 * used lock, to a newly added lock, or for user-code or geofence auto-unlock. GATT events reach
 * gattUpdateHandler through GattUpdateReceiver, and handleEvents then steps a numeric state
 * machine held in NOTIFY_DO_THING_STATUS: each w_ method sets the state under which the next
 * notification is decoded, then sends its packet. Stored locks are loaded from LockDatabase on
 * background threads into LockViewModel. The connection flags (mConnected, isTryToConnecting and
 * the auto-unlock flags) are shared by the scan, connect and disconnect paths, and
 * disconnectToLock resets them.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.BleScanHandler;
import tw.com.lordelia.smartdoorlock.blecore.BluetoothHelper;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.blecore.KeepLifeService;
import tw.com.lordelia.smartdoorlock.blecore.RandomData;
import tw.com.lordelia.smartdoorlock.blecore.interfaces.BluetoothStates;
import tw.com.lordelia.smartdoorlock.blecore.services.BluetoothLeService;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.enumerations.LockStatus;
import tw.com.lordelia.smartdoorlock.fragments.AdminPasswordFragment;
import tw.com.lordelia.smartdoorlock.fragments.EditLockNameFragment;
import tw.com.lordelia.smartdoorlock.fragments.MainFragment;
import tw.com.lordelia.smartdoorlock.fragments.NavigationDrawerFragment;
import tw.com.lordelia.smartdoorlock.fragments.NewLockOrUserFragment;
import tw.com.lordelia.smartdoorlock.fragments.TipsFragment;
import tw.com.lordelia.smartdoorlock.interfaces.HandleFragment;
import tw.com.lordelia.smartdoorlock.receivers.GattUpdateReceiver;
import tw.com.lordelia.smartdoorlock.receivers.WiFiReceiver;
import tw.com.lordelia.smartdoorlock.utils.BlePacketHelper;
import tw.com.lordelia.smartdoorlock.utils.GeofencingHelper;
import tw.com.lordelia.smartdoorlock.utils.NotificationHelper;
import tw.com.lordelia.smartdoorlock.utinities.DangerousPermissionHelper;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LocationSettingsRequestHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.SharedPreferencesHelper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

public final class MainActivity extends BaseAppCompatActivity implements EasyPermissions.PermissionCallbacks {

    public final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request codes: 1001 and 1002 tag the two admin-password screens opened from the drawer, so
     * onActivityResult knows which screen to open next. 100 tags the EasyPermissions location
     * request and is matched in onPermissionsGranted.
     */
    private final int REQUEST_USER_MANAGER = 1001;
    private final int REQUEST_ADVANCED_SETTINGS = 1002;
    private final int REQUEST_ACCESS_FINE_LOCATION = 100; // 定位權限
    private NavigationDrawerFragment fragment;
    private ServiceConnectionImpl serviceConnectionCallback = new ServiceConnectionImpl();
    /**
     * Set only in onServiceConnected, so it stays false between bindService and that callback;
     * unbindBluetoothLeService returns early in that window.
     */
    private boolean isBound = false;
    /**
     * Guards registering and unregistering mGattUpdateReceiver, which are called from onStart,
     * drawer items, activity results and onDestroy. Without it, a second unregisterReceiver call
     * would throw IllegalArgumentException.
     */
    private boolean isGattUpdateReceiverRegistered = false;
    public boolean mConnected = false; // 是否已與鎖連線成功
    private DrawerLayout drawerLayout;
    private LockDatabase db;
    private LockViewModel viewModel;
    public BluetoothLeService mBluetoothLeService;
    private BroadcastReceiver mGattUpdateReceiver;
    private BroadcastReceiver wiFiReceiver;
    public MainFragment mainFragment;
    /**
     * Filled with the lock's characteristics in initCharacteristic; blePacketHelper is rebuilt
     * around it on every service discovery.
     */
    public CharacteristicHelper characteristicHelper = new CharacteristicHelper(this);
    public BlePacketHelper blePacketHelper;
    /**
     * Holds the raw bytes of the first notification after w_01 and is used to decrypt every later
     * notification. It keeps the previous session's value until the next handshake replaces it.
     */
    public byte[] aesKey = null;
    /**
     * State for handleEvents. Each w_ method sets the value the next reply is decoded under (1, 2,
     * 12, 1301, 1302, 16, 33, 16001, 33001, 40), and 999 marks a finished exchange that the switch
     * ignores.
     */
    private int NOTIFY_DO_THING_STATUS = 0; // default
    public boolean isAfterNewLockOrNewUser = false; // 添加新鎖或新用戶完從fragment返回後再開啟
    public boolean isAfterResetLock = false; // 恢復原廠狀態後從fragment返回後再開啟
    private boolean todoAutoUnlock = false; // 連線後是否要執行自動開鎖
    public boolean isUserCodeUnlock = false; // 判斷是否為user Code自動開鎖
    public boolean isWaitFenceUnlock = false; // 判斷是否為geofence自動開鎖
    private boolean isTryToConnecting = false; // 判斷是否已經開始連線
    public boolean isMainFragmentCanSee = false;
    public boolean isIllegalUserLogin = false; // 判斷是否為非法用戶登入
    private boolean doNotDoW12 = false; // 從管理user和settings回來不能做W12登入
    private MainApplication app = MainApplication.getInstance();
    /**
     * Scan callback that each doStartScan hands to the service, tagged with Caller.MAIN_PAGE.
     */
    private BleScanHandler scanHandler = new BleScanHandler(this, Caller.MAIN_PAGE, null, null);

    public boolean isAppInBackground = true; // 判斷是否在背景
    public boolean isDoNotReScan = false; // 從AdminPassword跳至其他頁面

    /**
     * Self-rescheduling scan loop: doRestartScan posts the next run 20 s ahead before the
     * conditions are checked, so the loop keeps ticking even when a scan is skipped. At each tick
     * it picks this runnable or restartScanInBackground according to isAppInBackground.
     */
    public Runnable restartScan = () -> {
        doRestartScan();
        // 在前景、未連線也未嘗試連線、主畫面可見且允許重新掃描時，就重新執行掃描
        if (!isTryToConnecting && !mConnected && isMainFragmentCanSee && !isDoNotReScan) {
            doStopScan();
            doStartScan();
        }
    };

    /**
     * Background form of the loop; it drops the isMainFragmentCanSee condition, so scanning goes
     * on while the screen is hidden.
     */
    public Runnable restartScanInBackground = () -> {
        doRestartScan();
        // 在背景、未連線也未嘗試連線且允許重新掃描時，就重新執行掃描
        if (!isTryToConnecting && !mConnected && !isDoNotReScan) {
            doStopScan();
            doStartScan();
        }
    };

    /**
     * Installed on MainApplication in onCreate and onResume. A true value means the app went to
     * the background and drops any lock connection; a false value starts the delayed reconnect in
     * backToForeAutoConnect.
     */
    public MainApplication.ValueChangeListener onVisibilityChangeListener = b -> {
        LogWrapper.showLog(Log.INFO, "isAppInBackground", String.valueOf(b));
        if (b) {
            isAppInBackground = true;
            doDisconnect();
        } else {
            isAppInBackground = false;
            backToForeAutoConnect();
        }
    };

    /**
     * Variant that only records the background flag when the app is hidden and leaves any
     * connection open; on return to the foreground it reconnects in the same way.
     */
    public MainApplication.ValueChangeListener onVisibilityChangeNotDisconnectListener = b -> {
        LogWrapper.showLog(Log.INFO, "isAppInBackground", String.valueOf(b));
        if (!b) {
            isAppInBackground = false;
            backToForeAutoConnect();
        } else {
            isAppInBackground = true;
        }
    };

    private FragmentHelper fragmentHelper;
    private ConstraintLayout loadingLayout;
    /**
     * Created during construction on the main thread, so every delayed job posted here (rescans,
     * reconnects, the w_40 timeout) runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private boolean isLoading = false;

    /**
     * Touch listener for the loading overlay: while isLoading is true it consumes every touch, so
     * the controls beneath cannot be used; otherwise touches pass through.
     */
    private boolean onTouch(View view, MotionEvent event) {
        return isLoading;
    }

    /**
     * Handles drawer and toolbar clicks, disabling the view while the handler runs. The
     * drawer-trigger and add buttons first abort any pending connection attempt; the three drawer
     * items do nothing unless a lock is connected.
     */
    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.imgDrawerTrigger:
                cancelConnect();
                fragment.setTrashCanVisibility();
                drawerLayout.openDrawer(Gravity.START);
                // 開啟選單同時重新執行掃描
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    doStopScan();
                    doStartScan();
                }
                break;
            case R.id.imgAdd:
                cancelConnect();
                addLockOrUser();
                break;
            case R.id.itemAutoUnlock:
                if (!mConnected) break;
                Intent gotoAutoUnlockPage = new Intent();
                gotoAutoUnlockPage.setClass(this, AutoUnlockActivity.class);
                startActivity(gotoAutoUnlockPage);
                // Leaving for another screen unregisters the GATT receiver, which also stops
                // scanning; onStart registers it again on return.
                unregisterGattUpdateReceiver();
                break;
            // Manage and Settings both pass through AdminPasswordActivity for a result.
            // onActivityResult opens the real screen only on RESULT_OK, picking it by
            // REQUEST_USER_MANAGER or REQUEST_ADVANCED_SETTINGS.
            case R.id.itemManage:
                if (!mConnected) break;
                Intent gotoAdminPasswordManager = new Intent();
                gotoAdminPasswordManager.setClass(this, AdminPasswordActivity.class);
                gotoAdminPasswordManager.putExtra("EXTRA_NAME_TITLE", getString(R.string.user_manager));
                gotoAdminPasswordManager.putExtra("EXTRA_NAME_MESSAGE", getString(R.string.message_admin_password_user_manager));
                gotoAdminPasswordManager.putExtra("EXTRA_NAME_COLOR_LINE_LEFT", "#B5AF57");
                gotoAdminPasswordManager.putExtra("EXTRA_NAME_COLOR_LINE_RIGHT", "#DFD97D");
                startActivityForResult(gotoAdminPasswordManager, REQUEST_USER_MANAGER);
                break;
            case R.id.itemSettings:
                if (!mConnected) break;
                Intent gotoAdminPasswordSettings = new Intent();
                gotoAdminPasswordSettings.setClass(this, AdminPasswordActivity.class);
                gotoAdminPasswordSettings.putExtra("EXTRA_NAME_TITLE", getString(R.string.advanced_settings));
                gotoAdminPasswordSettings.putExtra("EXTRA_NAME_MESSAGE", getString(R.string.message_admin_password_advanced_settings));
                gotoAdminPasswordSettings.putExtra("EXTRA_NAME_COLOR_LINE_LEFT", "#78BDA7");
                gotoAdminPasswordSettings.putExtra("EXTRA_NAME_COLOR_LINE_RIGHT", "#9CE1CA");
                startActivityForResult(gotoAdminPasswordSettings, REQUEST_ADVANCED_SETTINGS);
                break;
        }
        view.setEnabled(true);
    };

    /**
     * Callback shared by the main, tips, add and edit-name fragments so they can close themselves
     * or ask for another page.
     */
    private HandleFragment handleFragmentCallback = new HandleFragment() {
        // Pops the top fragment first. Closing the tips page also records that tips must not
        // appear again, then goes straight to the add-lock-or-user page.
        @Override
        public void remove(@NonNull String fragmentTag) {
            fragmentHelper.popBackStackImmediate();
            switch (fragmentTag) {
                case "TAG_TIPS":
                    SharedPreferencesHelper.setDisplayAddingTips(false);
                    addLockOrUser();
                    break;
                default:
                    break;
            }
        }

        // Only TAG_MAIN leads anywhere: the main fragment's request opens the lock-name editor.
        @Override
        public void displayOtherFragment(@NonNull String fragmentTag) {
            switch (fragmentTag) {
                case "TAG_MAIN":
                    editLockName();
                    break;
                default:
            }
        }
    };

    /**
     * Order matters here. MainApplication must point at this activity before WiFiReceiver is
     * built, and the layout must be inflated before the drawer and main fragment are looked up.
     * The view model must exist before setupLockDataToVM posts the DB list into it. The service is
     * bound only if the adapter is on; otherwise the STATE_ON broadcast binds it later.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.showLog(Log.INFO, TAG, "onCreate");
        MainApplication.setMainActivity(this);
        db = LockDatabase.getDatabase(getApplicationContext());
        fragmentHelper = new FragmentHelper(getSupportFragmentManager());
        final IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter on/off broadcasts are received for the whole life of the activity and
        // unregistered only in onDestroy.
        registerReceiver(bluetoothReceiver, bluetoothFilter);
        wiFiReceiver = new WiFiReceiver(); // 建立於 setMainActivity 之後，連上 Wi-Fi 時才找得到 MainActivity
        final IntentFilter wiFiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wiFiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wiFiReceiver, wiFiFilter);
        setContentView(R.layout.activity_main);
        setupDrawerLayout();
        setupMainFragment();
        loadingLayout = findViewById(R.id.loadings_auto);
        // Gives the overlay the onTouch listener, which blocks touches while isLoading is true.
        loadingLayout.setOnTouchListener((v, e) -> onTouch(v, e));
        viewModel = ViewModelProviders.of(this).get(LockViewModel.class);
        setupLockDataToVM();
        setupViewModels();
        checkPermissions();
        if (BluetoothHelper.isBluetoothEnabled(this)) {
            bindBluetoothLeService();
        }
        // Chooses between a geofence-triggered unlock and the usual reconnect to the last lock,
        // based on the launch intent's extra.
        notifyUnlock();
        GeofencingHelper instance = GeofencingHelper.getInstance(MainActivity.this);
        mHandler.postDelayed(() -> {
            instance.reRegistrationGeoFences(db, getApplicationContext());// 當使用者打開app時，重新註冊geofence
        }, BleConstants.THREE_SECOND);
        app.setOnVisibilityChangeListener(onVisibilityChangeListener);
        // Created here but registered only in onStart.
        mGattUpdateReceiver = new GattUpdateReceiver(gattUpdateHandler);
        startService(new Intent(this, KeepLifeService.class));
        // Starts the 20-second rescan loop; onDestroy removes both of its runnables.
        doRestartScan();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogWrapper.showLog(Log.INFO, TAG, "onRestart");
        // With Bluetooth off, this returns before the flags below are handled, so
        // isAfterNewLockOrNewUser and isAfterResetLock stay set until a restart with Bluetooth on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) return; // 系統藍芽No
        if (!isBound) {
            bindBluetoothLeService();
        }

        // Returning to this screen allows rescanning again and restarts the scan.
        isDoNotReScan = false;
        doStopScan();
        doStartScan();
        if (isAfterNewLockOrNewUser) { // 添加一把新鎖或新使用者完成後回到MainActivity，連線到新鎖
            showLoading();
            LogWrapper.showLog(Log.INFO, "@onRestart", "AfterNewLockOrNewUser");
            isAfterNewLockOrNewUser = false;
            // Reloads the lock list from the DB so the new lock is in it, then connects three
            // seconds later; connection events clear the overlay shown above.
            setupLockDataToVM();
            newLockConnect(BleConstants.THREE_SECOND);
        } else if (isAfterResetLock) { // 恢復出廠設定後回到MainActivity
            LogWrapper.showLog(Log.INFO, "@onRestart", "AfterResetLock");
            isAfterResetLock = false;
            // After a factory reset, the lock list is emptied and any connection dropped.
            viewModel.setLockListInBackGroundThread(new ArrayList<>());
            doDisconnect();
            stopShowLoading();
        } else {
            stopShowLoading();
        }
    }

    /**
     * While still connected, the main fragment refreshes the lock status 100 ms later. This is
     * skipped once after returning from the user manager or advanced settings, where
     * onActivityResult set doNotDoW12.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogWrapper.showLog(Log.INFO, TAG, "onStarted.");
        registerGattUpdateReceiver();
        if (mConnected) {
            if (doNotDoW12) { // 如果從管理user和settings回來，不做W12
                doNotDoW12 = false;
                return;
            }
            showLoading();
            new Handler().postDelayed(() -> mainFragment.updateLockStatus(), 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setOnVisibilityChangeListener(onVisibilityChangeListener);
        isAppInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stopping aborts only a connection attempt still in progress; an established connection is
     * left to the visibility listener.
     */
    @Override
    protected void onStop() {
        super.onStop();
        cancelConnect();
    }

    @Override
    protected void onDestroy() {
        LogWrapper.showLog(Log.INFO, TAG, "onDestroy");
        stopService(new Intent(this, KeepLifeService.class));
        mHandler.removeCallbacks(restartScan);
        mHandler.removeCallbacks(restartScanInBackground);
        unregisterGattUpdateReceiver();
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(wiFiReceiver);
        unbindBluetoothLeService();
        MainApplication.setMainActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled Bluetooth-enable request finishes the activity. Any other result falls
        // through into the settings-dialog case and rechecks the location permission.
        switch (requestCode) {
            case BleConstants.REQUEST_BLUETOOTH_ENABLE_CODE:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                    break;
                }
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:
                LogWrapper.showLog(Log.INFO, TAG, "AppSettingsDialog#DEFAULT_SETTINGS_REQ_CODE");
                checkFineLocationPermission(this);
                break;
            case REQUEST_USER_MANAGER:
                if (resultCode == RESULT_OK) {
                    // Set before the next screen opens, so the following onStart skips its status
                    // refresh.
                    doNotDoW12 = true;
                    Intent gotoUserManager = new Intent();
                    gotoUserManager.setClass(this, UserManagerActivity.class);
                    startActivity(gotoUserManager);
                    unregisterGattUpdateReceiver();
                }
                break;
            case REQUEST_ADVANCED_SETTINGS:
                if (resultCode == RESULT_OK) {
                    doNotDoW12 = true;
                    Intent gotoAdvancedSettings = new Intent();
                    gotoAdvancedSettings.setClass(this, AdvancedSettingsActivity.class);
                    startActivity(gotoAdvancedSettings);
                    unregisterGattUpdateReceiver();
                }
                break;
        }
    }

    /**
     * Step1: 請求定位權限
     */
    private void checkPermissions() {
        // If the permission is already granted, this goes straight to the location-settings check;
        // otherwise EasyPermissions asks and reports back through onPermissionsGranted or
        // onPermissionsDenied.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            LogWrapper.showLog(Log.INFO, TAG, "We got location permission!");
            checkLocationShouldEnable();
        } else {
            // Do not have permissions, request them now
            LogWrapper.showLog(Log.ERROR, TAG, "We do not have location permission!");
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale), REQUEST_ACCESS_FINE_LOCATION, perms);
        }
    }

    /**
     * Step2
     * Handle the result of requestPermissions()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 記得將結果傳回去requestPermissions()
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Step3
     * 通過回調方法接收許可結果
     * 如果requestPermissions()在使用該方法的Activity或Fragment中調用
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            LogWrapper.showLog(Log.ERROR, TAG, "onPermissionsGranted!");
            checkFineLocationPermission(this);
        }
    }

    /**
     * Only a permanent denial leads anywhere: the app-settings dialog is shown, and its return
     * with DEFAULT_SETTINGS_REQ_CODE rechecks the permission in onActivityResult. An
     * IllegalStateException from show is printed and ignored.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            try {
                new AppSettingsDialog.Builder(this).build().show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when setContentView in onCreate installs the layout, so click listeners and the
     * drawer are wired before setupDrawerLayout runs. The drawer is locked closed, so swiping
     * cannot open it and the trigger button is the only way in.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        findViewById(R.id.imgDrawerTrigger).setOnClickListener(clickListenerLambda);
        findViewById(R.id.imgAdd).setOnClickListener(clickListenerLambda);
        findViewById(R.id.itemAutoUnlock).setOnClickListener(clickListenerLambda);
        findViewById(R.id.itemManage).setOnClickListener(clickListenerLambda);
        findViewById(R.id.itemSettings).setOnClickListener(clickListenerLambda);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(drawerListener);
    }

    /**
     * Back closes an open drawer first and only otherwise falls to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the cached view model, creating it through ViewModelProviders if asked for before
     * onCreate assigned it.
     */
    @Override
    public LockViewModel getLocksViewModel() {
        if (viewModel != null) return viewModel;
        viewModel = ViewModelProviders.of(this).get(LockViewModel.class);
        return viewModel;
    }

    private void setupDrawerLayout() {
        fragment = new NavigationDrawerFragment();
        fragmentHelper.add(R.id.navigationDrawerFragmentContainer, fragment, false, FragmentHelper.NO_ANIMATION);
    }

    private void setupMainFragment() {
        // The main fragment is declared in the layout, so it is found by id rather than added.
        mainFragment = ((MainFragment) fragmentHelper.findFragmentById(R.id.mainFragment));
        mainFragment.setHandleFragmentCallback(handleFragmentCallback);
    }

    private void setupViewModels() {
        // disconnectToLock calls this again, so this activity's earlier observers go first.
        viewModel.getLiveDataLockList().removeObservers(this);
        viewModel.getLiveDataLock().removeObservers(this);
        viewModel.getLiveDataLockList().observe(this, list -> {
            observeLockList(list);
        });
        viewModel.getLiveDataLock().observe(this, lock -> {
            observeLockData(lock);
        });
    }

    /**
     * Closing the drawer takes the drawer fragment's lock list out of delete mode.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            LogWrapper.showLog(Log.DEBUG, "drawerListener", "drawerClosed!");
            if (fragment != null) fragment.cancelLocksDeleteAble();

        }
    };

    // 當選單中的列表資料變動時觸發
    private void observeLockList(@NonNull ArrayList<LockData> newLockDataList) {
    }

    // 選單中的鎖被點選時觸發
    private void observeLockData(@NonNull LockData data) {
        // Fires when a lock is chosen: the drawer closes and, for the current lock, its address is
        // saved as LastMacAddress. autoConnectToPreviousLock reads that value and deleteLock
        // clears it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawers();
        if (data.isCurrent()) {
            getSharedPreferences("LordeLia", MODE_PRIVATE).edit().putString("LastMacAddress", data.getAddress()).apply();
        }
    }

    // 從DB讀取所有鎖的資料更新到viewModel
    private void setupLockDataToVM() {

        // Rebuilds the full lock list on a background thread, master locks first and then user
        // locks, and posts it with setLockListInBackGroundThread.
        AsyncTask.execute(() -> {
            ArrayList<LockData> list = new ArrayList<>();
            List<MasterLock> masterLocks = db.masterLockDao().getAll();
            LogWrapper.showLog(Log.INFO, "db's masterLocks: ", masterLocks.size() + ".");
            List<UserLock> userLocks = db.userLockDao().getAll();
            LogWrapper.showLog(Log.INFO, "db's userLocks:   ", userLocks.size() + ".");
            for (MasterLock masterLock : masterLocks) {
                LockData data = new LockData();
                // Names and addresses are stored as bytes and become Strings with the platform
                // charset, which matches the getBytes calls used for lookups elsewhere.
                data.setName(new String(masterLock.getName()));
                data.setAddress(new String(masterLock.getLock_id()));
                data.setIndexID(String.valueOf(masterLock.getUser_index()));
                data.setIdentification(masterLock.getUser_id());
                // A stored user code with no entry in BleConstants.userCodeList gives an empty
                // list instead of null.
                List<String> userCodes = BleConstants.userCodeList.get(masterLock.getUser_code());
                if (userCodes == null) userCodes = new ArrayList<>();
                data.setUserCode(userCodes);
                list.add(data);
            }
            for (UserLock userLock : userLocks) {
                LockData data = new LockData();
                data.setName(new String(userLock.getName()));
                data.setAddress(new String(userLock.getLock_id()));
                data.setIndexID(String.valueOf(userLock.getUser_index()));
                data.setIdentification(userLock.getUser_id());
                List<String> userCodes = BleConstants.userCodeList.get(userLock.getUser_code());
                if (userCodes == null) userCodes = new ArrayList<>();
                data.setUserCode(userCodes);
                list.add(data);
            }
            viewModel.setLockListInBackGroundThread(list);
        });
    }

    /**
     * The tips, add and edit-name pages all replace the full-screen container and go on the back
     * stack, which is what HandleFragment.remove pops.
     */
    private void displayTips() {
        TipsFragment fragment = TipsFragment.newInstance();
        fragment.setHandleFragmentCallback(handleFragmentCallback);
        fragmentHelper.replace(R.id.fullScreenFragmentContainer, fragment, true, FragmentHelper.NO_ANIMATION);
    }

    private void addLockOrUser() {
        NewLockOrUserFragment fragment = NewLockOrUserFragment.newInstance();
        fragment.setHandleFragmentCallback(handleFragmentCallback);
        fragmentHelper.replace(R.id.fullScreenFragmentContainer, fragment, true, FragmentHelper.FADE_IN_AND_OUT);
    }

    private void editLockName() {
        EditLockNameFragment fragment = EditLockNameFragment.newInstance();
        fragment.setHandleFragmentCallback(handleFragmentCallback);
        fragmentHelper.replace(R.id.fullScreenFragmentContainer, fragment, true, FragmentHelper.VERTICAL_SLIDE_IN_AND_OUT);
    }

    /**
     * Keeps mBluetoothLeService and isBound in step with the binding; a new connection starts
     * scanning at once.
     */
    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogWrapper.showLog(Log.INFO, getLogTag(), "onServiceConnected - ComponentName: " + componentName);
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            isBound = true;
            doStartScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogWrapper.showLog(Log.INFO, getLogTag(), "onServiceDisconnected - ComponentName: " + componentName);
            mBluetoothLeService = null;
            isBound = false;
        }
    }

    private void bindBluetoothLeService() {
        LogWrapper.showLog(Log.INFO, getLogTag(), "bindBluetoothLeService");
        Intent gattService = new Intent(this, BluetoothLeService.class);
        bindService(gattService, serviceConnectionCallback, BIND_AUTO_CREATE);
    }

    private void unbindBluetoothLeService() {
        if (!isBound) return;
        LogWrapper.showLog(Log.ERROR, getLogTag(), "unbindBluetoothLeService");
        // The service reference is cleared here because onServiceDisconnected is not called for a
        // deliberate unbind.
        unbindService(serviceConnectionCallback);
        mBluetoothLeService = null;
        isBound = false;
    }

    private void registerGattUpdateReceiver() {
        if (isGattUpdateReceiverRegistered) return;
        isGattUpdateReceiverRegistered = true;
        LogWrapper.showLog(Log.DEBUG, TAG, "註冊GattUpdateReceiver");
        registerReceiver(mGattUpdateReceiver, Tools.makeGattUpdateIntentFilter());
    }

    public void unregisterGattUpdateReceiver() {
        // The scan is stopped before the registration check, so every call halts it even when the
        // receiver is already unregistered.
        doStopScan();
        if (!isGattUpdateReceiverRegistered) return;
        isGattUpdateReceiverRegistered = false;
        unregisterReceiver(mGattUpdateReceiver);
        LogWrapper.showLog(Log.DEBUG, TAG, "註銷GattUpdateReceiver");
    }

    /**
     * On adapter off, this unbinds the service (only while the main screen is visible), updates
     * the screen and resets state through disconnectToLock. On adapter on, it rebinds under the
     * same visibility condition, and the new binding restarts scanning in onServiceConnected.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            final int blueState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (blueState) {
                case BluetoothAdapter.STATE_OFF:
                    LogWrapper.showLog(Log.WARN, getLogTag(), "STATE_OFF，藍芽已關閉");
                    if (isMainFragmentCanSee) unbindBluetoothLeService();
                    mainFragment.bluetoothDisabled();
                    disconnectToLock();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    LogWrapper.showLog(Log.WARN, getLogTag(), "STATE_TURNING_OFF");
                    // Scanning is stopped while the adapter is still turning off.
                    doStopScan();
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogWrapper.showLog(Log.WARN, getLogTag(), "STATE_ON，藍芽已啟動");
                    if (isMainFragmentCanSee) bindBluetoothLeService();
                    mainFragment.bluetoothEnabled(MainActivity.this);
                    viewModel.setIsBluetoothEnable(true);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    LogWrapper.showLog(Log.WARN, getLogTag(), "STATE_TURNING_ON");
                    break;
                default:
                    break;
            }
        }
    };

    //-----------------------------------------------------------------------------------------//
    public void doStartScan() {
        // Does nothing until the service is bound. Each start re-registers scanHandler and, on
        // Android 6.0 and later, reruns the location-settings check, so a disabled location
        // setting raises its dialog again with each scan.
        if (mBluetoothLeService == null) return;
        mBluetoothLeService.setBluetoothEventCallback(scanHandler);
        mBluetoothLeService.startScan("", "", 0L);
        checkLocationShouldEnable();
    }

    public void doStopScan() {
        if (mBluetoothLeService == null) return;
        mBluetoothLeService.stopScan();
    }

    private void checkFineLocationPermission(@NonNull Context context) {
        // Reached after the permission result and after returning from app settings. If the
        // permission is granted, this goes on to the location-settings check; otherwise the main
        // fragment shows its own permission request.
        if (DangerousPermissionHelper.hasFineLocationPermissionBeenGranted(context)) {
            checkLocationShouldEnable();
        } else {
            mainFragment.showRequestLocationPermissions();
        }
    }

    private void checkLocationShouldEnable() {
        // LocationSettingsRequestHelper reports one of two outcomes. A resolvable exception leads
        // to a one-button dialog whose confirm launches the system resolution; otherwise BLE is
        // usable, which is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationSettingsRequestHelper.displayLocationSettingsRequest(this, new BluetoothStates() {
                @Override
                public void showEnableLocationDialog(@NonNull ResolvableApiException requestException) {
                    String[] message = getApplicationContext().getResources()
                            .getStringArray(R.array.dialog_enable_location_settings);
                    // The second message string takes the app name as its format argument.
                    message[1] = String.format(message[1], getString(R.string.app_name));
                    OneButtonDialog dialog = OneButtonDialog.newInstance(getSupportFragmentManager());

                    View.OnClickListener onClick = v -> {
                        dialog.dismiss();
                        try {
                            PendingIntent pendingIntent = requestException.getResolution();
                            // Request code 6 matches no case in onActivityResult, so the
                            // resolution's result is not acted on there.
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    6, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    };

                    dialog.init(MainActivity.this, message[0], message[1], getString(R.string.confirm), onClick);
                    try {
                        dialog.show();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void bleIsUsable() {
                    LogWrapper.showLog(Log.INFO, TAG, "@bleIsUsable");
                }
            });
        }
    }

    private void newLockConnect(long milliseconds) {
        // After the delay, adds the device saved by the add-lock flow to the view model, finds the
        // list entry with the same address and connects to it on the UI thread. Nothing happens if
        // there is no service or the adapter is disabled.
        mHandler.postDelayed(() -> {
            if (mBluetoothLeService == null) {
                LogWrapper.showLog(Log.ERROR, "#newLockConnect", "mBluetoothLeService is null!");
                return;
            }
            if (!mBluetoothLeService.isBleAdapterEnabled()) return;
            BluetoothDevice newLock = app.getNewLock();
            if (newLock != null) {
                viewModel.addDeviceToList(newLock);
                @SuppressWarnings("ConstantConditions") ArrayList<LockData> list =
                        viewModel.getLiveDataLockList().getValue();

                if (list == null || list.isEmpty()) {
                    LogWrapper.showLog(Log.ERROR, "#newLockConnect", "list is null or empty!");
                    return;
                }

                for (LockData lock : list) {
                    if (lock.getAddress().equals(newLock.getAddress())) {
                        LogWrapper.showLog(Log.DEBUG, "#newLockConnect", lock.getName());
                        runOnUiThread(() -> doConnectToGattServer(lock.getAddress(), lock));
                        break;
                    }
                }
                // Reached only when the list was non-empty; a null or empty list returns above and
                // leaves the saved device in place.
                app.setNewLock(null);
            } else {
                LogWrapper.showLog(Log.ERROR, "#newLockConnect", "newLock is null!");
            }
        }, milliseconds);
    }

    private void backToForeAutoConnect() {
        // One second after returning to the foreground, and only if the main screen is visible,
        // counts the stored locks off the main thread. Zero locks sets the no-lock status;
        // otherwise it reconnects to the last used lock on the UI thread.
        mHandler.postDelayed(() -> {
            if (!isMainFragmentCanSee) return;
            AsyncTask.execute(() -> {
                List<MasterLock> masterLocks = db.masterLockDao().getAll();
                List<UserLock> userLocks = db.userLockDao().getAll();
                int total = masterLocks.size() + userLocks.size();
                if (total == 0)
                    runOnUiThread(() -> mainFragment.syncLockStatus(LockStatus.DO_NOT_HAVE_ANY_LOCK));
                else runOnUiThread(() -> autoConnectToPreviousLock());
            });
        }, BleConstants.ONE_SECOND);
    }

    public void autoConnectToPreviousLock() {
        // Needs a bound service, an enabled adapter and no current connection. The saved address
        // is matched against the view model's list and the first match is connected; a missing
        // address, an empty list or no match changes nothing.
        if (mBluetoothLeService == null || !isBound || mConnected) return;
        if (!mBluetoothLeService.isBleAdapterEnabled()) {
            LogWrapper.showLog(Log.ERROR, "autoConnect", "isBleAdapterEnabled is false");
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("LordeLia", MODE_PRIVATE);
        String lastMacAddress = sharedPreferences.getString("LastMacAddress", null);
        if (lastMacAddress == null) return;

        @SuppressWarnings("ConstantConditions") ArrayList<LockData> list = viewModel.getLiveDataLockList().getValue();
        if (list == null || list.isEmpty()) return;
        for (LockData lock : list) {
            if (lock.getAddress().equals(lastMacAddress)) {
                runOnUiThread(() -> doConnectToGattServer(lastMacAddress, lock));
                break;
            }
        }
    }

    public void cancelConnect() {
        // Acts only during an attempt that has not yet connected: the service abandons the attempt
        // and disconnectToLock resets the flags and the screen.
        if (!isTryToConnecting) return;
        if (mConnected) return;
        if (mBluetoothLeService == null || !isBound) return;
        mBluetoothLeService.cancelConnect();
        disconnectToLock();
    }

    public void doFenceUnlock(@NonNull LockData lock) {
        // Ignored while another geofence unlock, any connection attempt or a connection is active.
        // The lock's geofence must exist, be enabled and be armed for auto-unlock;
        // onTriggerToAutoUnlock does the arming.
        if (isWaitFenceUnlock) return;
        if (isTryToConnecting) return;
        if (mConnected) return;
        AsyncTask.execute(() -> {
            GeoFence geoFence = db.geoFenceDao().getByLockID(lock.getAddress().getBytes());
            if (geoFence == null) return;
            if (!geoFence.isEnabled()) return;
            if (!geoFence.isAutoUnlock()) return;
            LogWrapper.showLog(Log.ERROR, "#doFenceUnlock", lock.getName() + ", 執行自動開鎖, uid=" + geoFence.getUid());
            todoAutoUnlock = true; // 準備要執行自動開鎖
            isWaitFenceUnlock = true; // geofence trigger to auto unlock
            runOnUiThread(() -> doConnectToGattServer(lock.getAddress(), lock));
            // The armed flag is cleared in the DB right after the connect is posted, so one arming
            // yields one unlock attempt.
            disableAutoUnlock(lock.getAddress()); // 執行後把自動開鎖功能關閉
        });
    }

    public void doUserCodeUnlock(@NonNull LockData lock, byte userCode, BluetoothDevice device, int rssi) {
        // Same guards, keyed on isUserCodeUnlock. The scanned user code and RSSI are stored on the
        // LockData, and the device is added to the view model before connecting; autoUnlock
        // compares the codes later.
        if (isUserCodeUnlock) return;
        if (isTryToConnecting) return;
        if (mConnected) return;
        lock.setUnlockUserCode(userCode);
        lock.setRssi(rssi);
        viewModel.addDeviceToList(device);
        todoAutoUnlock = true; // 準備要執行自動開鎖
        isUserCodeUnlock = true;
        doConnectToGattServer(lock.getAddress(), lock);
    }

    private void disableAutoUnlock(@NonNull String lockAddress) {
        // Clears the geofence's armed auto-unlock flag on a background thread; a lock without a
        // geofence is skipped.
        AsyncTask.execute(() -> {
            GeoFence geoFence = db.geoFenceDao().getByLockID(lockAddress.getBytes());
            if (geoFence == null) return;
            geoFence.setAutoUnlock(false);
            db.geoFenceDao().update(geoFence);
        });
    }

    // 若由geofence通知開啟，觸發自動開鎖；否則嘗試連線到上次的鎖
    private void notifyUnlock() {
        // A missing extra reads as -1, and any uid below 1 counts as a normal start. With no
        // stored locks, the no-lock status is shown, plus the tips page unless it was turned off.
        // Otherwise the status shows disconnected and a reconnect to the last lock follows one
        // second later.
        int geoFenceUid = getIntent().getIntExtra("GeoFenceUid", -1);
        if (geoFenceUid < 1) {
            AsyncTask.execute(() -> {
                List<MasterLock> masterLocks = db.masterLockDao().getAll();
                List<UserLock> userLocks = db.userLockDao().getAll();
                if (masterLocks.size() + userLocks.size() == 0) {
                    runOnUiThread(() -> mainFragment.syncLockStatus(LockStatus.DO_NOT_HAVE_ANY_LOCK));
                    if (SharedPreferencesHelper.displayAddingTips()) runOnUiThread(this::displayTips);
                } else {
                    runOnUiThread(() -> mainFragment.syncLockStatus(LockStatus.DISCONNECTED));
                    LogWrapper.showLog(Log.INFO, "autoConnect@onCreate", "嘗試開啟APP第一次連線");
                    mHandler.postDelayed(() -> autoConnectToPreviousLock(), BleConstants.ONE_SECOND);
                }
            });
        } else {
            LogWrapper.showLog(Log.DEBUG, "背景回前景", "觸發通知被點擊");
            onTriggerToAutoUnlock("" + geoFenceUid);
        }
    }

    public void onWiFiConnected(WifiInfo info) {
        // Looks up geofences by the connected network's BSSID on a background thread and arms each
        // one that is enabled, has Wi-Fi assistance on and is not yet armed. With two matches
        // where only one is enabled with assistance, only that one is armed.
        String bssid = info.getBSSID();
        AsyncTask.execute(() -> {
            List<GeoFence> geoFences = db.geoFenceDao().getBySSID(bssid);
            if (geoFences.size() > 0) {
                for (GeoFence geoFence : geoFences) {
                    if (!geoFence.isEnabled()) continue;
                    if (geoFence.isAutoUnlock()) continue;
                    if (!geoFence.isWifi_assistant()) continue;
                    onTriggerToAutoUnlock("" + geoFence.getUid());
                }
            }
        });
    }

    private void onTriggerToAutoUnlock(@Nullable String uid) {
        // Both callers build the uid string from an int, so the parseInt below gets a numeric
        // string.
        if (uid == null) return;
        AsyncTask.execute(() -> {
            // Only arms an enabled geofence in the DB; the unlock itself happens when
            // doFenceUnlock later finds the flag set.
            GeoFence geoFence = db.geoFenceDao().getByuId(Integer.parseInt(uid));
            if (geoFence == null) {
                LogWrapper.showLog(Log.ERROR, "onTriggerToAutoUnlock", "在資料庫中找不到符合的geofence");
                return;
            }
            if (!geoFence.isEnabled()) return;
            LogWrapper.showLog(Log.DEBUG, "#onTriggerToAutoUnlock",
                    "觸發 “推播開鎖或wifi輔助” 接下來搜尋到uId=" + uid + "將自動開鎖！");
            geoFence.setAutoUnlock(true);
            db.geoFenceDao().update(geoFence);
        });
    }

    public void deleteLock(@NonNull LockData lock) {
        // The overlay shown here is hidden at the end of the UI-thread block below.
        showLoading();
        byte[] lock_id = lock.getAddress().getBytes();
        AsyncTask.execute(() -> {
            GeoFence geoFence = db.geoFenceDao().getByLockID(lock_id);
            if (geoFence != null) db.geoFenceDao().delete(geoFence);
            MasterLock masterLock = db.masterLockDao().getByLockId(lock_id);
            UserLock userLock = db.userLockDao().getByLockId(lock_id);
            // Removes the master record, or the user record only if no master record exists.
            if (masterLock != null) {
                db.masterLockDao().delete(masterLock);
            } else if (userLock != null) {
                db.userLockDao().delete(userLock);
            }
            // Back on the UI thread, the entry is removed from the view model's list, and the
            // status is refreshed only when nothing is connected.
            runOnUiThread(() -> {
                @SuppressWarnings("ConstantConditions") ArrayList<LockData> list =
                        viewModel.getLiveDataLockList().getValue();
                if (list != null && !list.isEmpty()) {
                    list.remove(lock);
                    viewModel.setLockList(list);
                }
                SharedPreferences sharedPreferences = getSharedPreferences("LordeLia", MODE_PRIVATE);
                String lastMacAddress = sharedPreferences.getString("LastMacAddress", "");
                // If this was the last connected lock, the current lock is reset to an empty
                // LockData and LastMacAddress is blanked, so no reconnect targets it.
                if (lock.getAddress().equals(lastMacAddress)) {
                    viewModel.setLock(new LockData());
                    sharedPreferences.edit().putString("LastMacAddress", "").apply();
                }
                if (!mConnected) mainFragment.updateLockStatus();
                stopShowLoading();
            });
        });
    }

    // 每20秒重新排程一次掃描
    private void doRestartScan() {
        // Each call posts one run of the matching runnable 20000 ms ahead; the runnables call back
        // here, which keeps the loop going.
        if (isAppInBackground) {
            mHandler.postDelayed(restartScanInBackground, 20000);
        } else {
            mHandler.postDelayed(restartScan, 20000);
        }
    }

    public void doConnectToGattServer(@NonNull String address, @NonNull LockData lock) {
        // The flag set below blocks further calls until onGattConnected, onGattDisconnected or
        // disconnectToLock clears it. When the service is null only a log is written and the flag
        // stays set.
        if (isTryToConnecting) return; // 如果原本就在連線中就返回
        LogWrapper.showLog(Log.DEBUG, TAG, lock.getName() + " is try to connect...");
        isTryToConnecting = true;

        // Stopping the scan, selecting the lock in the view model and showing TRY_TO_CONNECT go
        // through runOnUiThread, which runs them at once when already on the UI thread.
        runOnUiThread(() -> {
            doStopScan();
            viewModel.connectToTheLock(lock);
            mainFragment.syncLockStatus(LockStatus.TRY_TO_CONNECT);
        });

        if (mBluetoothLeService != null) {
            BluetoothDevice device = mBluetoothLeService.getBluetoothAdapter().getRemoteDevice(address);
            // A null device resets state at once through disconnectToLock.
            if (device == null) {
                disconnectToLock();
                LogWrapper.showLog(Log.ERROR, "Main連線失敗", "device is NULL!");
            } else mBluetoothLeService.connectGattServer(device, this);
        } else {
            LogWrapper.showLog(Log.ERROR, TAG, "BLE Service is null!");
        }
    }

    public void doDisconnect() {
        // The overlay shown here is hidden by onGattDisconnected when the disconnect event
        // arrives.
        showLoading();
        doDisconnectGattServer();
    }

    /**
     * Does nothing unless connected. mConnected is cleared whether or not the service reports
     * success, and scanning stops; the rest of the cleanup comes from onGattDisconnected.
     */
    @Override
    public void doDisconnectGattServer() {
        if (mBluetoothLeService != null) {
            if (!mConnected) return;
            if (mBluetoothLeService.disconnectGattServer()) {
                LogWrapper.showLog(Log.VERBOSE, TAG, "Disconnect to GattServer success!");
            } else LogWrapper.showLog(Log.ERROR, TAG, "Disconnect to GattServer fail!");
            mConnected = false;
            doStopScan();
        } else {
            LogWrapper.showLog(Log.ERROR, TAG, "BLE Service is null!");
        }
    }

    public void disconnectToLock() {
        // Central reset for every connect path: clears both connection flags, shows DISCONNECTED,
        // tells the view model to release the current lock, reloads the list from the DB and
        // re-attaches the observers.
        mConnected = false;
        isTryToConnecting = false;
        mainFragment.syncLockStatus(LockStatus.DISCONNECTED);
        LockData lock = viewModel.getLiveDataLock().getValue();
        if (lock != null) runOnUiThread(() -> viewModel.disconnectLock(lock));
        setupLockDataToVM();
        setupViewModels();
    }

    public void showLoading() {
        // isLoading keeps the overlay and the touch blocking in onTouch in step; repeated calls
        // are ignored.
        if (isLoading) return;
        loadingLayout.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    public void stopShowLoading() {
        if (!isLoading) return;
        // Refuses while a user-code or geofence unlock is pending, so the overlay stays up through
        // the whole auto-unlock sequence. onGattDisconnected and autoUnlock clear those flags
        // before calling this, so it then takes effect.
        if (isUserCodeUnlock || isWaitFenceUnlock) return;
        loadingLayout.setVisibility(View.INVISIBLE);
        isLoading = false;
    }

    //-----------------------------------------------------------------------------------------//
    // region Gatt Update Receiver
    private GattUpdateReceiver.GattUpdateHandler gattUpdateHandler = new GattUpdateReceiver.GattUpdateHandler() {
        @Override
        public void onGattConnected() {
            mConnected = true;
            isTryToConnecting = false;
            // Records the connection time in MainApplication; wrapping it in a Date yields the
            // same millisecond value.
            app.setLastTouchTime(new Date(System.currentTimeMillis()).getTime());
        }

        @Override
        public void onGattDisconnected() {
            // Scanning resumes one second after any disconnect.
            mHandler.postDelayed(() -> doStartScan(), BleConstants.ONE_SECOND);
            todoAutoUnlock = false; // 斷線後取消尚未執行的自動開鎖
            isUserCodeUnlock = false;
            isWaitFenceUnlock = false;
            dismissRtcDialog();
            if (isTryToConnecting) { // 尚未連線成功就被中斷才會跳出警告框
                isTryToConnecting = false;
                mainFragment.showConnectFailDialog();
            } else if (MainApplication.getAdminPasswordActivity() != null) {
                MainApplication.getAdminPasswordActivity().finish();
            }
            disconnectToLock();
            stopShowLoading();
        }

        // Service discovery starts the handshake: the characteristics are loaded and the random
        // challenge is scheduled.
        @Override
        public void onServicesDiscovered() {
            if (mBluetoothLeService == null) return;
            initCharacteristic(mBluetoothLeService);
        }

        @Override
        public void onDataAvailable(byte[] data) {
            handleEvents(data);
        }

        @Override
        public void onKeepLiferCalled() {
            Log.e(TAG, "onKeepLiferCalled: Called!!! do not kill me!!!");

        }
    };

    /**
     * Step3
     *
     * @param bluetoothLeService BLE Service
     */
    private void initCharacteristic(@NonNull BluetoothLeService bluetoothLeService) {
        // Reads services and characteristics from the bound service. A null from either step stops
        // the handshake before blePacketHelper is created.
        final List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
        if (gattServices == null) return;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
                mBluetoothLeService.getGattCharacteristics(gattServices);

        if (mGattCharacteristics == null) return;

        characteristicHelper.init(mGattCharacteristics, mBluetoothLeService);
        blePacketHelper = new BlePacketHelper(characteristicHelper);
        scheduleRandomChallenge();
    }

    /**
     * Step4
     * 延遲一秒後以16位元組亂數發出W01
     */
    private void scheduleRandomChallenge() {
        // State 1 is set inside the delayed job, just before w_01, so the lock's reply is taken as
        // the key in handleEvents.
        new Handler().postDelayed(() -> {
            NOTIFY_DO_THING_STATUS = 1;
            blePacketHelper.w_01(RandomData.random(16));
        }, BleConstants.ONE_SECOND);
    }

    /**
     * Every notification passes the pre-check below and then the switch on NOTIFY_DO_THING_STATUS.
     * Cases that return end processing here, while 16001 and 33001 break out to the N33 check at
     * the bottom. Every decrypt uses the aesKey captured in state 1.
     */
    private void handleEvents(@NonNull byte[] data) {
        // region 主畫面可見時處理鎖端主動回報
        if (NOTIFY_DO_THING_STATUS > 2 && isMainFragmentCanSee && NOTIFY_DO_THING_STATUS != 40) {
            // Runs after the key states but not while an N40 reply is awaited. It does not return,
            // so the same packet is also handled by the switch.
            byte[] response = Encryptor.aesDecrypt(aesKey, data, "N>2");
            if (response[0] == BleConstants.N40) {
                // Byte 14 of an unsolicited N40 carries the event code; manual and automatic lock
                // events update the main screen, and a failed automatic lock shows its dialog.
                switch (response[14]) {
                    case BleConstants.MANUAL_UNLOCKING:
                        mainFragment.syncUiWhitLockStatus(BleConstants.BLOCK_TO_UNLOCK, false, false);
                        break;
                    case BleConstants.MANUAL_BLOCKING:
                    case BleConstants.AUTO_BLOCK_SUCCESS:
                        mainFragment.syncUiWhitLockStatus(BleConstants.UNLOCK_TO_BLOCK, false, false);
                        break;
                    case BleConstants.AUTO_BLOCK_FAIL:
                        LogWrapper.showLog(Log.WARN, "N40", "App block failed!");
                        blePacketHelper.showAutoBlockFailedDialog(getSupportFragmentManager(), this);
                        break;
                    default:
                        break;
                }
            }
            // The overlay is hidden after every packet seen here, subject to the auto-unlock hold
            // in stopShowLoading.
            stopShowLoading();
        }
        // endregion
        switch (NOTIFY_DO_THING_STATUS) {
            // Handshake step: the lock's reply to the random challenge becomes aesKey and is sent
            // back in w_02.
            case 1:
                aesKey = data;
                NOTIFY_DO_THING_STATUS = 2;
                blePacketHelper.w_02(data);
                return;
            case 2:
                // isN02Pass checks the reply to w_02. A failure shows the key error, drops the
                // link and resets state.
                byte[] response = Encryptor.aesDecrypt(aesKey, data, "N02");
                if (blePacketHelper.isN02Pass(response)) {
                    LogWrapper.showLog(Log.DEBUG, TAG, "aesKey pass!");
                    w_12();
                } else {
                    LogWrapper.showLog(Log.ERROR, TAG, "aesKey failed!");
                    blePacketHelper.showAesKeyFailedErrorDialog(getSupportFragmentManager(), this);
                    doDisconnectGattServer();
                    disconnectToLock();
                }
                return;
            case 12:
                // Replies whose first byte is not 0xA6 are ignored and the state stays 12. A zero
                // in byte 14 marks the user as not allowed; otherwise byte 14 sets the shown lock
                // status and the whole reply is kept in n12Temporary for the w_13 stages.
                response = Encryptor.aesDecrypt(aesKey, data, "N12");
                if (response[0] != (byte) 0xA6) return;
                if (response[14] == (byte) 0x00) {
                    // user is illegal
                    isIllegalUserLogin = true;
                    LogWrapper.showLog(Log.WARN, TAG, "user is illegal !!");
                    doDisconnect();
                    stopShowLoading();
                    blePacketHelper.showUserIllegalErrorDialog(getSupportFragmentManager(), this);
                    return;
                }

                mainFragment.syncUiWhitLockStatus(response[14], false, true);

                n12Temporary = response;
                w_13_1();

                return;
            case 1301:
                // Byte 4 equal to 0x02 calls for the second w_13 step; otherwise the exchange ends
                // here. Both paths end in autoUnlock with n12Temporary bytes 14 and 15 as the lock
                // status and the lock's user code.
                response = Encryptor.aesDecrypt(aesKey, data, "N13-1");
                if (response[4] == 0x02) {
                    w_13_2();
                    return;
                }
                NOTIFY_DO_THING_STATUS = 999;
                stopShowLoading();
                autoUnlock(n12Temporary[14], n12Temporary[15]);
                return;
            case 1302:
                // The content of the w_13_2 reply is not inspected; reaching this state ends the
                // exchange.
                response = Encryptor.aesDecrypt(aesKey, data, "N13-2");
                NOTIFY_DO_THING_STATUS = 999;
                stopShowLoading();
                autoUnlock(n12Temporary[14], n12Temporary[15]);
                return;
            case 16:
                // Reply to a password check sent with w_16. A first byte other than 0xAA shows the
                // packet-number dialog; otherwise byte 15 equal to 0xFF is reported to the
                // admin-password fragment as a correct password.
                response = Encryptor.aesDecrypt(aesKey, data, "N16");
                if (response[0] != (byte) 0xAA) {
                    NOTIFY_DO_THING_STATUS = 999;
                    blePacketHelper.showPacketNumberNotMatchDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    return;
                }
                AdminPasswordFragment.adminPasswordCallback.isPasswordCorrect(response[15] == (byte) 0xFF);
                NOTIFY_DO_THING_STATUS = 999;
                return;
            case 33:
                // Reply to w_11; it is dropped unless its first byte is BleConstants.N33. In the
                // background the link is closed at once. Byte 7 equal to 0x02 opens the RTC
                // dialog, whose confirm sends w_16 with state 16001.
                response = Encryptor.aesDecrypt(aesKey, data, "N33");
                if (response[0] != BleConstants.N33) return;
                // 在背景時直接斷線
                if (isAppInBackground) {
                    doDisconnect();
                    return;
                }
                // 鎖端 RTC資料不符合。
                if (response[7] == (byte) 0x02) {
                    blePacketHelper.showRtcErrorDialog(getSupportFragmentManager(), this,
                            rtcPacket -> w_16(rtcPacket, 16001));
                }
                return;
            case 16001:
                // Reply to the RTC dialog's password. 0xFF in byte 15 sends w_11_D (state 33001).
                // Any other value ends the exchange, clears the dialog's password field and shows
                // the password error.
                response = Encryptor.aesDecrypt(aesKey, data, "N16_D_1");
                if (response[0] != (byte) 0xAA) return;
                if (response[15] == (byte) 0xFF) {
                    w_11_D();
                    break;
                }
                NOTIFY_DO_THING_STATUS = 999;
                if (blePacketHelper.getRtcDialog() != null) {
                    blePacketHelper.getRtcDialog().editAdminPassword.setText("");
                }
                blePacketHelper.showAdminPasswordErrorDialog(getSupportFragmentManager(), this);
                break;
            // Nothing to do in the switch; the packet goes on to the N33 check below.
            case 33001:
                break;
            case 40:
                // The reply has arrived, so the 30-second disconnect timer started by w_40 is
                // cancelled.
                mHandler.removeCallbacks(blockOrUnlockTimeOut);
                response = Encryptor.aesDecrypt(aesKey, data, "N40");
                LockData lock = null;
                lock = viewModel.getLiveDataLock().getValue();
                // 停用目前鎖的自動開鎖功能
                if (lock != null && !lock.getAddress().equals("")) {
                    disableAutoUnlock(lock.getAddress());
                }
                // Starts true and becomes false only for the geofence-success code and unknown
                // codes; each other listed code shows its own dialog.
                boolean isFailDialogShown = true;
                switch (response[14]) {
                    case BleConstants.APP_BLOCK_FAIL: //手機遮避失敗
                        LogWrapper.showLog(Log.WARN, "N40", "App block failed!");
                        blePacketHelper.showBlockFailedDialog(getSupportFragmentManager(), this);
                        break;
                    case BleConstants.APP_UNLOCK_FAIL: //手機開鎖失敗
                        LogWrapper.showLog(Log.WARN, "N40", "App unlock failed!");
                        blePacketHelper.showAppUnlockFailedDialog(getSupportFragmentManager(), this);
                        break;
                    case BleConstants.USERCODE_UNLOCK_FAIL: // 使用者密碼開鎖失敗
                        LogWrapper.showLog(Log.WARN, "N40", "UserCode unlock failed!");
                        blePacketHelper.showUserCodeUnlockFailedDialog(getSupportFragmentManager(), this);
                        break;
                    case BleConstants.GEOFENCE_UNLOCK_FAIL: // geofence開鎖失敗
                        LogWrapper.showLog(Log.WARN, "N40", "GeoFence unlock failed!");
                        blePacketHelper.showGeoFenceUnlockFailedDialog(getSupportFragmentManager(), this);
                        break;
                    // Falls through into default, leaving isFailDialogShown false. With no current
                    // lock it returns before the UI sync and w_11.
                    case BleConstants.GEOFENCE_UNLOCK_SUCCESS: // 自動開鎖成功，推播通知
                        if (lock == null) return;
                        NotificationHelper.sendNotification(getApplicationContext(), Pair.create(
                                getString(R.string.notice_title_auto_unlock),
                                getString(R.string.notice_geo_fence_auto_unlock_success, lock.getName())));
                        // 成功執行自動開鎖會推播，所以不用dialog提示了。
                    default:
                        isFailDialogShown = false;
                        break;
                    case BleConstants.USERCODE_SLEEPING: // 使用者密碼睡眠中
                        LogWrapper.showLog(Log.WARN, "N40", "User Code Sleep! so unlock failed!");
                        blePacketHelper.showUserCodeSleepingDialog(getSupportFragmentManager(), this);
                        break;
                    case BleConstants.ILLEGAL_ONCE: // 單次密碼無法開鎖
                        LogWrapper.showLog(Log.WARN, "N40", "User Code Sleep! so unlock failed!");
                        blePacketHelper.showCanNotUnlockByOnceDialog(getSupportFragmentManager(), this);
                        break;
                    case BleConstants.ILLEGAL_RECURRING: // 週期密碼無法開鎖
                        LogWrapper.showLog(Log.WARN, "N40", "User Code Sleep! so unlock failed!");
                        blePacketHelper.showCanNotUnlockByRecurringDialog(getSupportFragmentManager(), this);
                        break;
                    case BleConstants.ILLEGAL_TEMPORARY: // 臨時密碼無法開鎖
                        LogWrapper.showLog(Log.WARN, "N40", "User Code Sleep! so unlock failed!");
                        blePacketHelper.showCanNotUnlockByTemporaryDialog(getSupportFragmentManager(), this);
                        break;
                }
                // Byte 15 gives the final state: 0x00 maps to BLOCKING_OVER and any other value to
                // UNLOCK_OVER. w_11 then moves the state to 33.
                byte lockStatus = (response[15] == 0x00) ? BleConstants.BLOCKING_OVER : BleConstants.UNLOCK_OVER;
                mainFragment.syncUiWhitLockStatus(lockStatus, isFailDialogShown, false);
                stopShowLoading();
                w_11();
                return;
            default:
                return;
        }
        // Shared tail for 16001 and 33001: a packet whose decrypted first byte is N33 ends the
        // exchange and closes the RTC dialog.
        if (Encryptor.aesDecrypt(aesKey, data, "N33_D_1")[0] == BleConstants.N33) {
            NOTIFY_DO_THING_STATUS = 999;
            dismissRtcDialog();
        }
    }

    /**
     * Dismisses and forgets the RTC dialog held by blePacketHelper; before the first service
     * discovery blePacketHelper is null and nothing happens.
     */
    private void dismissRtcDialog() {
        if (blePacketHelper != null) {
            if (blePacketHelper.getRtcDialog() != null) {
                blePacketHelper.getRtcDialog().dismiss();
                blePacketHelper.setRtcDialog(null);
            }
        }
    }

    private void autoUnlock(byte lockStatus, byte lockUserCode) {
        LockData lock = viewModel.getLiveDataLock().getValue();
        if (lock == null) return;
        byte localUserCode = Tools.getLockUserCode(lock);
        LogWrapper.showLog(Log.INFO, TAG, "本地簡碼" + localUserCode + ", 鎖體端簡碼" + lockUserCode);
        // For example, local code 3 and lock code 5: the LockData gets userCodeList.get(5) (empty
        // if absent) and the DB stores 5, but localUserCode stays 3 for the check below.
        if (localUserCode != lockUserCode) {
            List<String> user = BleConstants.userCodeList.get(lockUserCode);
            if (user == null) user = new ArrayList<>();
            lock.setUserCode(user);
            updateDbUserCode(lockUserCode, lock); // update DB's userCode
        }
        if (!todoAutoUnlock) return;
        todoAutoUnlock = false;
        // Only the locked states lead to an unlock. A user-code unlock needs matching codes and
        // otherwise shows the updated-code dialog; a geofence unlock goes ahead directly. doW_40
        // runs 1.5 s later.
        switch (lockStatus) {
            case BleConstants.BLOCKING:
            case BleConstants.BLOCKING_WEAK_BATTERY:
                showLoading();
                if (isUserCodeUnlock) {
                    if (lockUserCode == localUserCode) {
                        mHandler.postDelayed(() -> mainFragment.doW_40(LockStatus.CLOSED), 1500);

                    } else {
                        isUserCodeUnlock = false;
                        stopShowLoading();
                        blePacketHelper.showUserCodeUpdatedDialog(getSupportFragmentManager(), this);
                    }
                } else if (isWaitFenceUnlock) {
                    mHandler.postDelayed(() -> mainFragment.doW_40(LockStatus.CLOSED), 1500);
                }
                break;
            // Any other status means no unlock: the geofence is disarmed, both auto-unlock flags
            // are cleared, and in the background the link is closed.
            default:
                LogWrapper.showLog(Log.INFO, "auto Unlock", "already unlock or is holiday mode or user code sleeping!");
                if (!lock.getAddress().equals("")) {
                    disableAutoUnlock(lock.getAddress());
                }
                isUserCodeUnlock = false;
                isWaitFenceUnlock = false;
                if (isAppInBackground) doDisconnect();
                break;
        }
    }

    /**
     * Prefers the master record when both exist, as deleteLock does; a lock in neither table is
     * only logged.
     */
    private void updateDbUserCode(byte userCode, @NonNull LockData lockData) {
        byte[] lock_id = lockData.getAddress().getBytes();
        AsyncTask.execute(() -> {
            MasterLock masterLock = db.masterLockDao().getByLockId(lock_id);
            UserLock userLock = db.userLockDao().getByLockId(lock_id);
            if (masterLock != null) {
                masterLock.setUser_code(userCode);
                db.masterLockDao().update(masterLock);
            } else if (userLock != null) {
                userLock.setUser_code(userCode);
                db.userLockDao().update(userLock);
            } else {
                LogWrapper.showLog(Log.ERROR, TAG, "db can't find lock to update userCode!!");
            }
        });
    }

    /**
     * Last decrypted N12 reply, kept between state 12 and the w_13 replies so autoUnlock can read
     * bytes 14 and 15.
     */
    private byte[] n12Temporary = null;
    /**
     * N02 驗證通過後發出w_12
     */
    public void w_12() {
        // The state is set before the null check, so with no current lock the state is 12 but
        // nothing is sent. The index string must parse to a byte from -128 to 127, or parseByte
        // throws NumberFormatException.
        NOTIFY_DO_THING_STATUS = 12; // NOTICE: 切忌將此NOTIFY_DO_THING_STATUS改為非指定值。
        LockData lockData = viewModel.getLiveDataLock().getValue();
        if (lockData == null) {
            LogWrapper.showLog(Log.ERROR, "W_12", "viewModel's lock is null!");
            return;
        }
        byte index = Byte.parseByte(lockData.getIndexID());
        byte[] user_id = lockData.getIdentification();
        blePacketHelper.w_12(index, user_id);
    }

    /**
     * 收到 n12 後發出 w_13
     */
    public void w_13_1() {
        // Same pattern as w_12 with state 1301; case 1301 handles the next reply.
        NOTIFY_DO_THING_STATUS = 1301; // NOTICE: 切忌將此NOTIFY_DO_THING_STATUS改為非指定值。
        LockData lockData = viewModel.getLiveDataLock().getValue();
        if (lockData == null) {
            LogWrapper.showLog(Log.ERROR, "W_12", "viewModel's lock is null!");
            return;
        }
        byte index = Byte.parseByte(lockData.getIndexID());
        blePacketHelper.w_13_1(index);
    }

    /**
     * Sent only from case 1301 when byte 4 asks for it; state 1302 ends the exchange on the next
     * reply.
     */
    public void w_13_2() {
        NOTIFY_DO_THING_STATUS = 1302; // NOTICE: 切忌將此NOTIFY_DO_THING_STATUS改為非指定值。
        LockData lockData = viewModel.getLiveDataLock().getValue();
        if (lockData == null) {
            LogWrapper.showLog(Log.ERROR, "W_12", "viewModel's lock is null!");
            return;
        }
        byte index = Byte.parseByte(lockData.getIndexID());
        blePacketHelper.w_13_2(index);
    }

    /**
     * Holds the timer posted by the latest w_40 so that case 40 can cancel it.
     */
    private BlockOrUnlockTimeOut blockOrUnlockTimeOut;

    private class BlockOrUnlockTimeOut implements Runnable {
        @Override
        public void run() {
            doDisconnect();
        }
    }

    /**
     * If the lock does not answer within 30 s, the timer disconnects. State 40 also turns off the
     * unsolicited-N40 pre-check in handleEvents while the reply is awaited.
     */
    public void w_40(byte state) {
        blockOrUnlockTimeOut = new BlockOrUnlockTimeOut();
        mHandler.postDelayed(blockOrUnlockTimeOut, BleConstants.THIRTY_SECONDS); // 30second
        NOTIFY_DO_THING_STATUS = 40;
        blePacketHelper.w_40(state);
    }

    /**
     * Called after every N40 reply; state 33 sends the next reply through the RTC check in case
     * 33.
     */
    public void w_11() {
        NOTIFY_DO_THING_STATUS = 33; // NOTICE: 切忌將此NOTIFY_DO_THING_STATUS改為非指定值。
        blePacketHelper.w_11(false);
    }

    /**
     * The caller picks the state for the reply: the RTC dialog passes 16001, and case 16 handles a
     * plain admin-password check.
     */
    public void w_16(@NonNull byte[] packet, final int NOTIFY_DO_WHAT) {
        NOTIFY_DO_THING_STATUS = NOTIFY_DO_WHAT; // NOTICE: 切忌將此NOTIFY_DO_THING_STATUS改為非指定值。
        blePacketHelper.w_16(packet);
    }

    /**
     * Same packet as w_11 with its flag set to true, sent after the RTC password passed; state
     * 33001 routes the reply to the N33 check at the end of handleEvents.
     */
    public void w_11_D() {
        NOTIFY_DO_THING_STATUS = 33001; // NOTICE: 切忌將此NOTIFY_DO_THING_STATUS改為非指定值。
        blePacketHelper.w_11(true);
    }

    // endregion Gatt Update Receiver
}
