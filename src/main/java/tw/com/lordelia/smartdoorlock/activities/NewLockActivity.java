/*
 * Runs the add-a-lock flow: it shows a chain of setup screens in one container, binds the BLE
 * service to scan for and connect to a lock, then runs a numbered packet exchange with it and
 * saves the result. Control passes through gattUpdateHandler. Connecting leads to
 * initCharacteristic and a delayed W01. Each later notification goes to handleEvents, which picks
 * its branch from the shared NOTIFY_DO_THING_STATUS; every sender sets that field to the reply it
 * expects. Multi-packet fields use writeRecord and the write counters to check each echo. After
 * N09, NewLockInsertTask replaces any stored rows for the lock on a background thread, registers a
 * geofence when auto unlock is on, then disconnects and finishes.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.BleScanHandler;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.blecore.RandomData;
import tw.com.lordelia.smartdoorlock.blecore.services.BluetoothLeService;
import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFeaturesFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFragment;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;
import tw.com.lordelia.smartdoorlock.fragments.DoorDirectionFragment;
import tw.com.lordelia.smartdoorlock.fragments.FragmentFactory;
import tw.com.lordelia.smartdoorlock.fragments.LockListFragment;
import tw.com.lordelia.smartdoorlock.fragments.LockSettingsFragment;
import tw.com.lordelia.smartdoorlock.fragments.SettingStartFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserCodeFragment;
import tw.com.lordelia.smartdoorlock.interfaces.TaskResult;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.receivers.GattUpdateReceiver;
import tw.com.lordelia.smartdoorlock.utils.BlePacketHelper;
import tw.com.lordelia.smartdoorlock.utils.GeofencingHelper;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

/**
 * The overridden methods below form the ActivityContract.View interface. ActivityPresenter is
 * built with this activity, and its screens use those methods to switch screens, set the banner
 * buttons, drop the link or finish.
 */
public final class NewLockActivity extends BaseAppCompatActivity implements ActivityContract.View {

    private final String TAG = NewLockActivity.class.getSimpleName();
    /**
     * Holds the binding callbacks that set mBluetoothLeService and isBound.
     */
    private ServiceConnectionImpl serviceConnectionCallback = new ServiceConnectionImpl();
    /**
     * True only between onServiceConnected and either unbindBluetoothLeService or
     * onServiceDisconnected.
     */
    public boolean isBound = false;
    public BluetoothLeService mBluetoothLeService = null;
    /**
     * GATT link state: set in onGattConnected, cleared on every disconnect path and by
     * doDisconnectGattServer.
     */
    public boolean mConnected = false;
    private BleScanHandler scanHandler;

    /**
     * Built at field creation but usable only after initCharacteristic calls init with the
     * discovered characteristics; every encrypted write goes through it.
     */
    private CharacteristicHelper characteristicHelper = new CharacteristicHelper(this);
    /**
     * The raw bytes of the first notification after W01. Later replies are decrypted with it, and
     * W03, W05 and W06 are encrypted with it.
     */
    private byte[] aesKey = null;
    /**
     * Chooses the branch in handleEvents. It is 0 before W01, and each writer sets it to the reply
     * it expects. 999 matches no case, so later notifications are ignored.
     */
    public int NOTIFY_DO_THING_STATUS = 0;
    /**
     * Null until the first service discovery, and rebuilt on each discovery.
     */
    private BlePacketHelper blePacketHelper;

    private ImageView imgBack;
    private ImageView imgClose;

    private ConstraintLayout loadingLayout;
    /**
     * Mirrors the overlay's visibility; onTouch returns it.
     */
    private boolean isLoading = false;
    /**
     * Set by doConnectToGattServer and cleared on connect or failure; a disconnect while it is set
     * counts as a failed attempt.
     */
    public boolean isTryToConnecting = false;
    /**
     * Points at the BleConstants.userCodes map. Keys are the four picker entries joined into one
     * string, and values are the code byte sent in W06 and saved with the lock.
     */
    private final HashMap<String, Byte> userCodes = BleConstants.userCodes;
    private BroadcastReceiver mGattUpdateReceiver;
    private FragmentHelper fragmentHelper;
    private ActivityPresenter activityPresenter;

    private SingleLockViewModel singleLockViewModel;
    private LockViewModel locksViewModel;

    /**
     * Assigned only when replaceFragment builds TAG_LOCK_LIST; showTryConnectFailUI reads it.
     */
    private LockListFragment lockListFragment;

    private MainApplication app = MainApplication.getInstance();
    private LockDatabase db;
    /**
     * One-shot flag set around a deliberate disconnect. The next onGattDisconnected clears it and
     * only hides the overlay instead of leaving the current screen.
     */
    private boolean doNotShowDisconnect = false;

    /**
     * Receives the events that GattUpdateReceiver, registered in onCreate, passes on.
     */
    private GattUpdateReceiver.GattUpdateHandler gattUpdateHandler = new GattUpdateReceiver.GattUpdateHandler() {
        @Override
        public void onGattConnected() {
            mConnected = true;
            isTryToConnecting = false;
        }

        @Override
        public void onGattDisconnected() {
            mConnected = false;
            // Branch order matters: a pending connect attempt wins, then a deliberate disconnect,
            // and anything else is treated as losing the lock mid-setup.
            if (isTryToConnecting) {
                showTryConnectFailUI();
            } else if (doNotShowDisconnect) {
                doNotShowDisconnect = false;
                stopShowLoading();
            } else {
                goToLockList();
            }
        }

        @Override
        public void onServicesDiscovered() {
            // The service can be gone if it was unbound before discovery finished.
            if (mBluetoothLeService == null) {
                return;
            }
            initCharacteristic(mBluetoothLeService);
        }

        @Override
        public void onDataAvailable(byte[] notifyData) {
            // Every notification goes to the status-driven state machine.
            handleEvents(notifyData);
        }

        @Override
        public void onKeepLiferCalled() {
            LogWrapper.showLog(Log.WARN, TAG, "onKeepLiferCalled: Called!!! do not kill me!!!");
        }
    };

    private View.OnClickListener clickListenerLambda = v -> {
        // The tapped view is disabled while it is handled so a double tap cannot start two
        // actions, and it is enabled again at the end.
        v.setEnabled(false);
        int id = v.getId();
        if (id == R.id.imgBack) {
            // Back pops one stacked setup screen; on the start screen it finishes the activity.
            if (fragmentHelper.getBackStackEntryCount() > 0) {
                popBackStack();
            } else {
                finish();
            }
        } else if (id == R.id.imgClose) {
            // Close needs confirmation, and the dialog cannot be cancelled. Confirming drops the
            // link, sets the one-shot flag so the disconnect callback does not pop screens or show
            // the disconnected dialog, and then finishes.
            TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(getSupportFragmentManager());
            dialog.init(this, R.array.dialog_cancel_adding_a_lock, R.string.confirm, R.string.cancel,
                    view -> {
                        doDisconnectGattServer();
                        dialog.dismiss();

                        doNotShowDisconnect = true;

                        finish();
                    }, null);
            dialog.setCancelable(false);
            dialog.show();
        }
        v.setEnabled(true);
    };


    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter, fragment helper and view models must exist before the first
        // replaceFragment below, which builds a screen with the presenter and may use
        // singleLockViewModel.
        activityPresenter = new ActivityPresenter(this);
        fragmentHelper = new FragmentHelper(getSupportFragmentManager());
        setContentView(R.layout.activity_new_lock);
        locksViewModel = ViewModelProviders.of(this).get(LockViewModel.class);
        singleLockViewModel = ViewModelProviders.of(this).get(SingleLockViewModel.class);

        loadingLayout = findViewById(R.id.loadings);
        // While the overlay is showing, onTouch returns true, so taps are taken by the overlay and
        // never reach the screen beneath.
        loadingLayout.setOnTouchListener(this::onTouch);

        db = LockDatabase.getDatabase(app);

        // The start screen is not put on the back stack, so a back press with an empty stack
        // finishes the activity.
        replaceFragment("TAG_SETTING_START", false);

        mGattUpdateReceiver = new GattUpdateReceiver(gattUpdateHandler);
        // Registered once here and unregistered in onDestroy, so a return to the screen does not
        // register it again.
        registerReceiver(mGattUpdateReceiver, Tools.makeGattUpdateIntentFilter());
        LogWrapper.showLog(Log.DEBUG, TAG, "註冊GattUpdateReceiver");
        // doStartScan hands this handler to the service as its event callback.
        scanHandler = new BleScanHandler(this, Caller.NEW_LOCK, null, null);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // onContentChanged runs inside setContentView, so both banner views are found and wired
        // before onCreate's first replaceFragment calls setBannerButtonVisibility.
        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListenerLambda);
        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(clickListenerLambda);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // currentLocation is dropped on pause, so auto unlock needs a fresh fix after resuming
        // before Done is accepted. The fix Done accepted is kept in doneLocation for the save.
        if (currentLocation != null) {
            currentLocation = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering here pairs with the single registration in onCreate. Unbinding then nulls
        // the service, and removing location updates stops the listener writing currentLocation.
        unregisterReceiver(mGattUpdateReceiver);
        LogWrapper.showLog(Log.DEBUG, TAG, "註銷GattUpdateReceiver");

        unbindBluetoothLeService();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onBackPressed() {
        // The system back key does the same as the back icon.
        if (fragmentHelper.getBackStackEntryCount() > 0) {
            popBackStack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void setBannerButtonVisibility(boolean showBackButton, boolean showCloseButton) {
        // INVISIBLE keeps each icon's layout space, so the banner does not shift when buttons
        // hide.
        imgBack.setVisibility(showBackButton ? View.VISIBLE : View.INVISIBLE);
        imgClose.setVisibility(showCloseButton ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void replaceFragmentDecidedByActivity(@NonNull String backTitle) {
        // Maps a screen that has finished to the next screen, which goes on the back stack:
        // TAG_LOCK_LIST leads to TAG_LOCK_SETTINGS and TAG_USER_CODE to TAG_DOOR_DIRECTION. Any
        // other title only hides the overlay.
        stopShowLoading();
        switch (backTitle) {
            case "TAG_LOCK_LIST":
                replaceFragment("TAG_LOCK_SETTINGS", true);
                break;
            case "TAG_USER_CODE":
                replaceFragment("TAG_DOOR_DIRECTION", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void replaceFragment(@NonNull String toTitle, boolean isSaveBack) {
        // The factory builds the screen. The switch then sets its caller and picks the animation
        // and banner icons. An unknown tag builds a fragment that is never shown.
        BaseFragment fragment = FragmentFactory.newInstance(toTitle, activityPresenter);
        switch (toTitle) {
            case "TAG_SETTING_START":
                ((SettingStartFragment)fragment).setCaller(Caller.NEW_LOCK);
                // The start screen appears without animation and with the back icon hidden.
                replaceFragment(fragment, isSaveBack, false, false, true);
                break;
            case "TAG_LOCK_LIST":
                // Kept so a failed connect attempt can reach this screen later.
                lockListFragment = (LockListFragment)fragment;
                lockListFragment.setCaller(Caller.NEW_LOCK);
                replaceFragment(fragment, isSaveBack, true, false, true);
                break;
            case "TAG_LOCK_SETTINGS":
                // The shared single-lock view model is initialised each time the settings screen
                // is built.
                singleLockViewModel.init();
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_USER_SETTINGS":
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_USER_CODE":
                ((UserCodeFragment)fragment).setCaller(Caller.NEW_LOCK);
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_DOOR_DIRECTION":
                ((DoorDirectionFragment)fragment).setCaller(Caller.NEW_LOCK);
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_AUTO_UNLOCK":
                ((AutoUnlockFragment)fragment).setCaller(Caller.NEW_LOCK);
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_WIFI":
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_ASSISTANT":
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_NOTIFICATION":
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            case "TAG_AUTO_UNLOCK_FEATURES":
                ((AutoUnlockFeaturesFragment)fragment).setCaller(Caller.NEW_LOCK);
                replaceFragment(fragment, isSaveBack, true, true, true);
                break;
            default:
                break;
        }
    }

    private void replaceFragment(@NonNull BaseFragment fragment, boolean isSaveBack,
                                 boolean toAnimation, boolean showIconBack, boolean showIconDone) {
        // The last two flags go to setBannerButtonVisibility as back and close visibility.
        int anim = toAnimation ? FragmentHelper.HORIZONTAL_SLIDE_IN_AND_OUT : FragmentHelper.NO_ANIMATION;
        fragmentHelper.replace(R.id.fragmentContainer, fragment, isSaveBack, anim);
        setBannerButtonVisibility(showIconBack, showIconDone);
    }

    /**
     * Popping the last stacked screen returns to the start screen. A connection is dropped first
     * and doNotShowDisconnect is set, so the disconnect callback does not run goToLockList.
     */
    private void popBackStack() {
        if (fragmentHelper.getBackStackEntryCount() == 1 && mConnected) {
            doDisconnectGattServer();
            doNotShowDisconnect = true;
        }
        fragmentHelper.popBackStackImmediate();
        // Once the stack is empty, the start screen is showing again, so back hides and close
        // stays.
        if (fragmentHelper.getBackStackEntryCount() == 0) {
            setBannerButtonVisibility(false, true);
        }
    }

    private void goToLockList() {
        // Pops every stacked screen back to the start screen. The disconnected dialog appears only
        // if something was popped: a drop while on the start screen gives count 0 and no dialog.
        showLoading();
        int count = 0;
        while (fragmentHelper.getBackStackEntryCount() > 0) {
            fragmentHelper.popBackStackImmediate();
            count++;
        }
        OneButtonDialog dialog = OneButtonDialog.newInstance(getSupportFragmentManager());
        dialog.init(this, R.array.dialog_disconnected_from_the_lock, R.string.confirm,
                view -> dialog.dismiss());
        if (count > 0) {
            dialog.show();
        }
        stopShowLoading();
    }

    public void doStartScan() {
        if (mBluetoothLeService == null) {
            return;
        }
        // A second call while scanning is ignored, so repeated binds do not restart the scan.
        if (mBluetoothLeService.isScanning()) {
            return;
        }
        // The callback is set before the scan starts so the first results reach scanHandler.
        mBluetoothLeService.setBluetoothEventCallback(scanHandler);
        mBluetoothLeService.startScan("", "", 0L);
    }

    public void doStopScan() {
        if (mBluetoothLeService == null) {
            return;
        }
        mBluetoothLeService.stopScan();
    }

    private void showTryConnectFailUI() {
        // Only the overlay change is posted to the UI thread; the flags are cleared right away.
        runOnUiThread(this::stopShowLoading);
        isTryToConnecting = false;
        mConnected = false;
        // Only a visible lock list is told that connecting failed.
        if (lockListFragment.isFragmentCanSee) {
            lockListFragment.onGattConnectFailed();
        }
    }

    public void doConnectToGattServer(@NonNull String address) {
        // showLoading is posted because this can be called off the UI thread. The connect result
        // comes back through gattUpdateHandler.
        runOnUiThread(this::showLoading);

        isTryToConnecting = true;
        if (mBluetoothLeService == null) {
            LogWrapper.showLog(Log.ERROR, "NewUser連線失敗", "BLE Service is null!");
            showTryConnectFailUI();
            return;
        }

        // Builds the device from the address string; the flag set above decides how a later
        // disconnect is read.
        final BluetoothDevice device = mBluetoothLeService.getBluetoothAdapter().getRemoteDevice(address);
        mBluetoothLeService.connectGattServer(device, this);
    }

    @Override
    public void doDisconnectGattServer() {
        if (mBluetoothLeService == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "BLE Service is null!");
            return;
        }

        // Does nothing when no link is up. Otherwise mConnected is cleared whether or not
        // disconnectGattServer succeeds.
        if (!mConnected) {
            return;
        }

        if (mBluetoothLeService.disconnectGattServer()) {
            LogWrapper.showLog(Log.VERBOSE, TAG, "Disconnect to GattServer success!");
        } else {
            LogWrapper.showLog(Log.ERROR, TAG, "Disconnect to GattServer fail!");
        }

        mConnected = false;
    }

    public boolean onTouch(View v, MotionEvent e) {
        // Returning isLoading makes the overlay consume touches only while it is visible.
        return isLoading;
    }

    public void showLoading() {
        // Both loading methods are idempotent, so nested show and stop calls cannot flip the
        // overlay twice.
        if (isLoading) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    public void stopShowLoading() {
        if (!isLoading) {
            return;
        }
        loadingLayout.setVisibility(View.INVISIBLE);
        isLoading = false;
    }

    public void bindBluetoothLeService() {
        LogWrapper.showLog(Log.INFO, getLogTag(), "bindBluetoothLeService");

        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, serviceConnectionCallback, Context.BIND_AUTO_CREATE);
    }

    public void unbindBluetoothLeService() {
        // Without a live binding this does nothing, so onDestroy can call it even if the service
        // was never bound.
        if (!isBound) {
            return;
        }

        LogWrapper.showLog(Log.ERROR, getLogTag(), "unbindBluetoothLeService");
        unbindService(serviceConnectionCallback);
        mBluetoothLeService = null;
        isBound = false;
    }

    private class ServiceConnectionImpl implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogWrapper.showLog(Log.INFO, getLogTag(), "onServiceConnected - ComponentName: " + name);
            // Binding is what starts scanning: the service is stored and a scan begins at once.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            isBound = true;

            doStartScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogWrapper.showLog(Log.INFO, getLogTag(), "onServiceDisconnected - ComponentName: " + name);
            mBluetoothLeService = null;
            isBound = false;
        }
    }

    private void initCharacteristic(@NonNull BluetoothLeService mBluetoothLeService) {
        // If the services or characteristics are missing, it returns silently, so no W01 is sent
        // and the overlay stays up.
        List<BluetoothGattService> bluetoothGattServices = mBluetoothLeService.getSupportedGattServices();
        if (bluetoothGattServices == null) {
            return;
        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
                mBluetoothLeService.getGattCharacteristics(bluetoothGattServices);

        if (mGattCharacteristics == null) {
            return;
        }

        characteristicHelper.init(mGattCharacteristics, mBluetoothLeService);

        // A new packet helper is built over the freshly initialised characteristic helper on every
        // discovery.
        blePacketHelper = new BlePacketHelper(characteristicHelper);

        doW01();
    }

    private void doW01() {
        // W01 goes out after BleConstants.ONE_SECOND. The status is set to 1 in the same runnable,
        // before the write, so the reply carrying the key reaches case 1.
        new Handler().postDelayed(() -> {
            NOTIFY_DO_THING_STATUS = 1;
            // The W01 payload is 16 fresh random bytes.
            blePacketHelper.w_01(RandomData.random(16));
        }, BleConstants.ONE_SECOND);
    }

    private void onPacketNumberNotMatch() {
        // Status 999 drops any later notifications until a new writer sets a valid status.
        NOTIFY_DO_THING_STATUS = 999;
        blePacketHelper.showPacketNumberNotMatchDialog(getSupportFragmentManager(), this);
        stopShowLoading();
    }

    private void onPacketSaveFail() {
        NOTIFY_DO_THING_STATUS = 999;
        blePacketHelper.showSavingErrorDialog(getSupportFragmentManager(), this);
        stopShowLoading();
    }

    @Override
    public LockViewModel getLocksViewModel() {
        // Lazily fetches the view model if onCreate's copy is missing.
        if (locksViewModel != null) {
            return locksViewModel;
        }
        locksViewModel = ViewModelProviders.of(this).get(LockViewModel.class);
        return locksViewModel;
    }

    private void handleEvents(@NonNull byte[] data) {
        // Case order follows the exchange: 1 key, 2 key check, 3 name packets, 4 admin code, 5
        // user name packets, 6 user code, 7 door direction, 10 id, 9 slot and save, 0x21 the N33
        // reply. Any other status, including 0 and 999, ignores the data.
        switch (NOTIFY_DO_THING_STATUS) {
            case 1: {
                // The first reply is taken as the AES key itself and echoed back in W02; case 2
                // proves it by decrypting N02 with that key.
                this.aesKey = data;
                NOTIFY_DO_THING_STATUS = 2;
                blePacketHelper.w_02(data);
                break;
            }
            case 2: {
                byte[] n02 = Encryptor.aesDecrypt(aesKey, data, "N02");
                if (!blePacketHelper.isN02Pass(n02)) {
                    LogWrapper.showLog(Log.ERROR, TAG, "aesKey failed!");
                    blePacketHelper.showAesKeyFailedErrorDialog(getSupportFragmentManager(), this);
                    return;
                }
                LogWrapper.showLog(Log.DEBUG, TAG, "aesKey pass!");
                // The status stays 2 here; the settings screen's next write sets the next one.
                replaceFragmentDecidedByActivity("TAG_LOCK_LIST");
                break;
            }
            case 3: {
                byte[] n03 = Encryptor.aesDecrypt(aesKey, data, "N03");
                // The first byte must be the marker for this reply. Then
                // Tools.isNotifyEqualWriteRecord checks the notify against writeRecord; its last
                // argument is 6 for N03 and N05, 4 for N04 and 15 for N06.
                if (n03[0] != (byte) 0xA0) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (!Tools.isNotifyEqualWriteRecord(writeRecord, n03, 6)) {
                    onPacketSaveFail();
                    return;
                }
                // Each matched N03 sends the next name packet, or W04 once every packet has been
                // echoed.
                doW_03ThenW_04();
                break;
            }
            case 4: {
                byte[] n04 = Encryptor.aesDecrypt(aesKey, data, "N04");
                if (n04[0] != (byte) 0xA1) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (!Tools.isNotifyEqualWriteRecord(writeRecord, n04, 4)) {
                    onPacketSaveFail();
                    return;
                }
                stopShowLoading();
                // The admin code is confirmed, so the user settings screen opens.
                replaceFragment("TAG_USER_SETTINGS", true);
                break;
            }
            case 5: {
                byte[] n05 = Encryptor.aesDecrypt(aesKey, data, "N05");
                if (n05[0] != (byte) 0xA2) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (!Tools.isNotifyEqualWriteRecord(writeRecord, n05, 6)) {
                    onPacketSaveFail();
                    return;
                }
                // Each matched N05 sends the next user name packet or moves on to the user code
                // screen.
                doW_05();
                break;
            }
            case 6: {
                byte[] n06 = Encryptor.aesDecrypt(aesKey, data, "N06");
                if (n06[0] != (byte) 0xA3) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (!Tools.isNotifyEqualWriteRecord(writeRecord, n06, 15)) {
                    onPacketSaveFail();
                    return;
                }
                replaceFragmentDecidedByActivity("TAG_USER_CODE");
                break;
            }
            case 7: {
                byte[] n07 = Encryptor.aesDecrypt(aesKey, data, "N07");
                // The door direction screen is found by tag and told the outcome either way: false
                // on a wrong marker, otherwise true only when byte 15 is 0xff.
                final DoorDirectionFragment fragment = (DoorDirectionFragment) fragmentHelper.findFragmentByTag("TAG_DOOR_DIRECTION");
                if (n07[0] != BleConstants.N07) {
                    onPacketNumberNotMatch();
                    fragment.onDoorDirectionOver(false);
                } else {
                    fragment.onDoorDirectionOver(n07[15] == (byte) 0xff);
                }
                break;
            }
            case 9: {
                byte[] n09 = Encryptor.aesDecrypt(aesKey, data, "N09");
                if (n09[0] != (byte) 0xA5) {
                    onPacketNumberNotMatch();
                    return;
                }
                // A zero in byte 15 hides the overlay and keeps status 9, so a later N09 is
                // handled the same way.
                if (n09[15] == 0) {
                    stopShowLoading();
                    return;
                }
                // Status 999 is set first so no further notification interrupts the save.
                NOTIFY_DO_THING_STATUS = 999;
                byte userIndex = n09[15];
                // The lock id is the bytes of the device's address string; the 17-character
                // colon-separated MAC form gives 17 bytes.
                final byte[] lock_uid = mBluetoothLeService.getTargetDevice().getAddress().getBytes();
                final List<String> pickerList = singleLockViewModel.getLiveDataUserCode().getValue();

                // 0xff stays when the picker list is empty or no key matches. A non-empty list
                // must hold at least four entries.
                byte userCode = (byte) 0xff;
                if (!pickerList.isEmpty()) {
                    final String str = pickerList.get(0) + pickerList.get(1) + pickerList.get(2) + pickerList.get(3);
                    for (String key : userCodes.keySet()) {
                        if (!key.equals(str)) {
                            continue;
                        }
                        // The catch covers unboxing a null Byte value from the map.
                        try {
                            userCode = userCodes.get(key);
                            break;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                }

                addLockToDB(lock_uid, userIndex, userCode);
                break;
            }
            case 10: {
                byte[] n10 = Encryptor.aesDecrypt(aesKey, data, "N10");
                if (n10[0] != (byte) 0xE1) {
                    onPacketNumberNotMatch();
                    return;
                }
                // Copies bytes 2 to 15 of N10, 14 in all: index 2 becomes id[0] and index 15
                // becomes id[13]. The id is kept for MasterLock.user_id and sent back in W10,
                // which sets status 9.
                byte[] id = new byte[14];
                System.arraycopy(n10, 2, id, 0, 14);
                singleLockViewModel.setId(id);
                LogWrapper.showLog(Log.DEBUG, TAG, "識別ID = " + Encryptor.bytesToString(id));
                w_10(id);
                break;
            }
            case 0x21: {
                byte[] n33 = Encryptor.aesDecrypt(aesKey, data, "N33");
                // A wrong N33 marker is reported as a save failure, not a packet mismatch.
                if (n33[0] != BleConstants.N33) {
                    onPacketSaveFail();
                    return;
                }
                final LockSettingsFragment fragment = (LockSettingsFragment) fragmentHelper.findFragmentByTag("TAG_LOCK_SETTINGS");
                fragment.onRtcOver();
                break;
            }
            default:
                break;
        }
    }

    private void whenNewLockDone() {
        // The device is read before disconnectGattAndClose so it can still be passed to
        // setNewLock.
        final BluetoothDevice device = mBluetoothLeService.getTargetDevice();

        /// 手動disconnect BLE要設定doNotShowDisconnect == true
        doNotShowDisconnect = true;
        mBluetoothLeService.disconnectGattAndClose();

        // MainApplication.getMainActivity() must return an activity here; it is marked as coming
        // back from adding a lock.
        MainApplication.getMainActivity().isAfterNewLockOrNewUser = true;

        MainApplication.getInstance().setNewLock(device);

        finishActivity();
    }

    public void w_03(@NonNull byte[] data, byte sizeByte, byte indexByte) {
        // W03 layout: 0xA0, 0, 0, then the data length, packet count and packet index, then the
        // ten-byte chunk. Index 1 carries bytes 0 to 9 and index 2 the rest, so a 14-byte name
        // goes out as packets 1 and 2 of 2.
        byte[] temp1 = {(byte) 0xA0, (byte) 0x00, (byte) 0x00};
        byte[] temp2 = {(byte) data.length, sizeByte, indexByte};
        byte[] temp3 = new byte[10];

        switch (indexByte) {
            case 0x01:
                temp3 = Encryptor.getFirstTenBytes(data);
                break;
            case 0x02:
                temp3 = Encryptor.getAfterTenBytes(data);
                break;
        }

        byte[] temp4 = Encryptor.appendBytes(Encryptor.appendBytes(temp1, temp2), temp3);
        Encryptor.logData("W03 === > ", temp4);

        // Counts packets sent for the current field; doW_03ThenW_04 branches on it.
        currentWriteTimes++;
        int size = data.length;

        /// 儲存已寫入資料，以便做比對
        int writeSize = size > 10 ? (size - 10) : size;
        // The record length comes from the whole data size: a 6-byte name records 6 bytes, and a
        // 14-byte name records 4 bytes from the start of each packet's chunk.
        setWriteRecord(temp3, writeSize);

        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, temp4));
        // The status is set after the write is issued.
        NOTIFY_DO_THING_STATUS = 3;
    }

    private void w_04() {
        // With no admin password, nothing is sent and the status stays unchanged.
        String password = singleLockViewModel.getLiveDataAdminPassword().getValue();
        if (password == null) {
            return;
        }

        byte[] adminCode = password.getBytes();

        // The record length is the password's character count, not the length of its byte array.
        setWriteRecord(adminCode, password.length());

        NOTIFY_DO_THING_STATUS = 4;
        blePacketHelper.w_04(adminCode);
    }

    public void w_05(@NonNull byte[] data, byte sizeByte, byte indexByte) {
        byte[] temp1 = {(byte) 0xA2, (byte) 0x00};
        // W05 layout: 0xA2, 0, 11, the data length, packet count and packet index, then the
        // ten-byte chunk. The index picks the chunk as in w_03.
        byte[] temp2 = {(byte) 11, (byte) data.length, sizeByte, indexByte};
        byte[] temp3 = new byte[10];

        switch (indexByte) {
            case 0x01:
                temp3 = Encryptor.getFirstTenBytes(data);
                break;
            case 0x02:
                temp3 = Encryptor.getAfterTenBytes(data);
                break;
        }

        byte[] temp4 = Encryptor.appendBytes(Encryptor.appendBytes(temp1, temp2), temp3);
        Encryptor.logData("W05 === > ", temp4);

        currentWriteTimes++;
        int size = data.length;

        /// 儲存已寫入資料，以便做比對
        int writeSize = size > 10 ? (size - 10) : size;
        setWriteRecord(temp3, writeSize);

        // Unlike w_03, the status is set before the write.
        NOTIFY_DO_THING_STATUS = 5;
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, temp4));
    }

    public void w_06() {
        // A 16-byte W06 packet: 0xA3, zeros, and the code at index 15. 0xff is kept when no picker
        // key matches.
        byte[] w06 = new byte[]{
                (byte) 0xA3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff
        };

        byte[] writeData = new byte[1];
        writeData[0] = (byte) 0xff;

        List<String> pickerList = singleLockViewModel.getLiveDataUserCode().getValue();
        // With no picker list, nothing is sent.
        if (pickerList == null) {
            return;
        }

        if (!pickerList.isEmpty()) {
            final String str = pickerList.get(0) + pickerList.get(1) + pickerList.get(2) + pickerList.get(3);

            for (String key : userCodes.keySet()) {
                if (!key.equals(str)) {
                    continue;
                }
                try {
                    byte code = userCodes.get(key);
                    w06[15] = code;
                    writeData[0] = w06[15];
                    break;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        Encryptor.logData("W06 === > ", w06);

        // The record is the single code byte that ends up at index 15, which the N06 check
        // compares.
        setWriteRecord(writeData, writeData.length);

        NOTIFY_DO_THING_STATUS = 6;
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, w06));
    }

    public void w_07() {
        // W07's reply is handled in case 7, which reports to the door direction screen.
        NOTIFY_DO_THING_STATUS = 7;
        blePacketHelper.w_07();
    }

    public void w_09() {
        // w_09 waits in state 10 and w_10 in state 9, so the exchange runs W09, N10, W10, N09.
        // Done has checked the fix by now; a pause before N09 may drop currentLocation.
        doneLocation = currentLocation;
        NOTIFY_DO_THING_STATUS = 10;
        blePacketHelper.w_09();
    }

    /**
     * Called from case 10 with the 14-byte id; the reply N09 is handled in case 9.
     */
    public void w_10(@NonNull byte[] data) {
        NOTIFY_DO_THING_STATUS = 9;
        blePacketHelper.w_10(data);
    }

    public void w_11() {
        // 0x21 is 33 decimal, the status case 0x21 uses to handle N33.
        NOTIFY_DO_THING_STATUS = 0x21;
        blePacketHelper.w_11(true);
    }

    // Packet 計數, 多個packet只保存最後一包資料
    public int needToWriteTimes = 0;
    /**
     * Packets sent so far for the field being written. needToWriteTimes must be 1 or 2 before the
     * first round; any other value sends nothing.
     */
    private int currentWriteTimes = 0;
    /**
     * Holds the recorded bytes of the latest packet only; each packet overwrites it.
     */
    private byte[] writeRecord = null;

    public void setWriteRecord(byte[] src, int size) {
        // Copies the first size bytes of src into a new array; a size larger than src throws from
        // System.arraycopy.
        this.writeRecord = new byte[size];
        System.arraycopy(src, 0, this.writeRecord, 0, size);
    }

    private void resetWriteRecords() {
        // Clears the counters so the next field starts again from packet 0.
        this.writeRecord = null;
        this.currentWriteTimes = 0;
        this.needToWriteTimes = 0;
    }

    public void doW_03ThenW_04() {
        // With needToWriteTimes 2: count 0 sends packet 1, the N03 leads to count 1 and packet 2,
        // and the next N03 leads to count 2, a reset and W04. With 1, the first N03 finds count 1
        // and goes straight to W04.
        String name = singleLockViewModel.getLiveDataName().getValue();
        if (name == null) {
            return;
        }
        // The name is re-read from the view model on every round, so it must not change
        // mid-exchange.
        byte[] data = name.getBytes();

        switch (currentWriteTimes) {
            case 0: {
                switch (needToWriteTimes) {
                    case 1: {
                        LogWrapper.showLog(Log.INFO, TAG, "W_03... 資料大小只有一包！");
                        w_03(data, (byte) 1, (byte) 1);
                        break;
                    }
                    case 2: {
                        LogWrapper.showLog(Log.INFO, TAG, "W_03... 資料大小達到兩包！");
                        w_03(data, (byte) 2, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {
                if (needToWriteTimes == 2) {
                    w_03(data, (byte) 2, (byte) 2);
                } else {
                    resetWriteRecords();
                    w_04();
                }
                break;
            }
            case 2: {
                resetWriteRecords();
                w_04();
                break;
            }
            default:
                break;
        }
    }

    public void doW_05() {
        // Same counting as doW_03ThenW_04 for the user name, but after the last N05 it opens the
        // user code screen instead of sending W04.
        String name = singleLockViewModel.getLiveDataUsername().getValue();
        if (name == null) {
            return;
        }
        byte[] data = name.getBytes();

        switch (currentWriteTimes) {
            case 0: {
                switch (needToWriteTimes) {
                    case 1:
                        w_05(data, (byte) 1, (byte) 1);
                        break;
                    case 2: {
                        LogWrapper.showLog(Log.INFO, TAG, "W_05... 資料大小達到兩包！");
                        w_05(data, (byte) 2, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {
                if (needToWriteTimes == 2) {
                    w_05(data, (byte) 2, (byte) 2);
                } else {
                    resetWriteRecords();
                    stopShowLoading();
                    replaceFragment("TAG_USER_CODE", true);
                }
                break;
            }
            case 2: {
                resetWriteRecords();
                stopShowLoading();
                replaceFragment("TAG_USER_CODE", true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the latest fix from either provider; whichever reports last wins.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogWrapper.showLog(Log.INFO, "onProviderEnabled", "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogWrapper.showLog(Log.INFO, "onProviderDisabled", "onProviderDisabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
    /**
     * Cleared in onPause. w_09 copies it into doneLocation for the database save.
     */
    public Location currentLocation = null;
    private Location doneLocation = null;

    @SuppressLint("MissingPermission")
    public void startGetLocation() {
        LogWrapper.showLog(Log.INFO, "startGetLocation", "嘗試取得地理位置！");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network updates are requested with zero minimum time and distance, so every
        // update arrives. Location permission must already be granted, since the annotation only
        // silences lint.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener);
    }

    private void addLockToDB(byte[] lock_uid, byte userIndex, byte userCode) {
        // Both rows are built on the calling thread from view model values; the task then does the
        // database work in the background.
        GeoFence geoFence = getGeoFenceForInsert(lock_uid);
        MasterLock masterLock = getMasterLockForInsert(lock_uid, userIndex, userCode);

        // 檢查有冇相同資料在DB內, 有就刪除
        NewLockInsertTask insertTask = new NewLockInsertTask();
        insertTask.execute(Pair.create(geoFence, masterLock));
    }

    private GeoFence getGeoFenceForInsert(@NonNull byte[] lock_uid) {
        // A null LiveData value counts as off.
        boolean autoUnlock = singleLockViewModel.getLiveDataAutoUnlock().getValue() != null &&
                singleLockViewModel.getLiveDataAutoUnlock().getValue();

        GeoFence geoFence = new GeoFence();
        geoFence.setLock_id(lock_uid);
        geoFence.setEnabled(autoUnlock);

        // Location and options are filled only when auto unlock is on, and doneLocation is then
        // the fix that Done accepted.
        if (autoUnlock) {
            geoFence.setLock_lat(doneLocation.getLatitude());
            geoFence.setLock_lon(doneLocation.getLongitude());
            // The radius is the first entry of default_multi_feet parsed as an integer, in feet;
            // loginGeoFence converts it to metres.
            geoFence.setRadius(Integer.parseInt(getResources().getStringArray(R.array.default_multi_feet)[0]));

            boolean isWifi = singleLockViewModel.getLiveDataWiFiSupport().getValue() != null &&
                    singleLockViewModel.getLiveDataWiFiSupport().getValue();
            geoFence.setWifi_assistant(isWifi);
            if (isWifi) {
                String ssid = singleLockViewModel.getLiveDataWiFiSSID().getValue();
                if (ssid != null) {
                    geoFence.setWifi_ssid(ssid);
                }
            }

            boolean assistant = singleLockViewModel.getLiveDataAssistantSupport().getValue() != null &&
                    singleLockViewModel.getLiveDataAssistantSupport().getValue();
            geoFence.setUnlock_via_launch_app(assistant);

            boolean notification = singleLockViewModel.getLiveDataNotificationSupport().getValue() != null &&
                    singleLockViewModel.getLiveDataNotificationSupport().getValue();
            geoFence.setUnlock_via_notification(notification);

            // wait_first_event is set to true only when auto unlock is on.
            geoFence.setWait_first_event(true);
        }

        return geoFence;
    }

    private MasterLock getMasterLockForInsert(@NonNull byte[] lock_uid, byte userIndex, byte userCode) {
        MasterLock masterLock = new MasterLock();
        masterLock.setLock_id(lock_uid);
        // A null name is saved as an empty byte array, while lock_device_name keeps the string as
        // is, including null.
        masterLock.setName(singleLockViewModel.getLiveDataName().getValue() == null ?
                new byte[0] : singleLockViewModel.getLiveDataName().getValue().getBytes());
        // user_id is the 14-byte id taken from N10.
        masterLock.setUser_id(singleLockViewModel.getLiveDataId().getValue());
        masterLock.setUser_index(userIndex);
        masterLock.setUser_name(singleLockViewModel.getLiveDataUsername().getValue() == null ?
                new byte[0] : singleLockViewModel.getLiveDataUsername().getValue().getBytes());
        masterLock.setUser_code(userCode);
        masterLock.setLock_device_name(singleLockViewModel.getLiveDataName().getValue());
        return masterLock;
    }

    @SuppressLint("StaticFieldLeak")
    private class NewLockInsertTask extends AsyncTask<Pair, Void, String> {
        @Override
        protected String doInBackground(Pair... pairs) {
            // Only the first pair passed to execute is read.
            GeoFence geoFence = (GeoFence) pairs[0].first;
            MasterLock masterLock = (MasterLock) pairs[0].second;

            final byte[] uid = masterLock.getLock_id();
            // Existing master-lock, user-lock and geofence rows with the same lock id are deleted
            // first, so adding a lock again replaces its records.
            MasterLock temp1 = db.masterLockDao().getByLockId(uid);
            UserLock temp2 = db.userLockDao().getByLockId(uid);
            GeoFence temp3 = db.geoFenceDao().getByLockID(uid);

            if (temp1 != null) {
                db.masterLockDao().delete(temp1);
            }
            if (temp2 != null) {
                db.userLockDao().delete(temp2);
            }
            if (temp3 != null) {
                db.geoFenceDao().delete(temp3);
            }

            // 儲存GeoFence資料
            db.geoFenceDao().insert(geoFence);
            // 儲存Lock資料
            db.masterLockDao().insert(masterLock);

            try {
                // Waits two seconds on the background thread before reading the rows back.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 驗證欄位資料(Lock)
            MasterLock testLock = db.masterLockDao().getByLockId(uid);
            // Failures are only logged; the task returns "over" either way, so the activity still
            // finishes.
            if (testLock == null) {
                LogWrapper.showLog(Log.ERROR, "NewLockInsertTask", "db 沒MasterLock資料！ insert failed！");
            }

            // 驗證欄位資料(GeoFence)
            GeoFence testFence = db.geoFenceDao().getByLockID(uid);
            if (testFence == null) {
                LogWrapper.showLog(Log.ERROR, "NewLockInsertTask", "db 沒GeoFence資料！ insert failed！");
            } else {
                if (testFence.isEnabled()) {
                    // The read-back row is registered because its uid becomes the geofence name.
                    loginGeoFence(testFence);
                }
            }

            return "over";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, where whenNewLockDone disconnects and finishes.
            if (result.equals("over")) {
                whenNewLockDone();
            }
        }
    }

    private void loginGeoFence(@NonNull GeoFence fence) {
        LogWrapper.showLog(Log.INFO, "loginGeoFence", "GeoFence資料insert success...\n" +
                "執行註冊geoFence：uid=" + fence.getUid());

        final Context context = MainApplication.getInstance().getApplicationContext();

        // The geofence request id is the row's uid as a string.
        String name = "" + fence.getUid();
        double lat = fence.getLock_lat();
        double lng = fence.getLock_lon();

        // 單位公尺
        float radius = (float) (fence.getRadius() * 0.3048);

        // The radius was converted from feet to metres: for example, 100 feet times 0.3048 gives
        // 30.48 m.
        Geofence geofence = GeofencingHelper.buildGeoFence(name, lat, lng, radius);

        TaskResult taskResult = new TaskResult() {
            @Override
            public void onComplete() {
                LogWrapper.showLog(Log.INFO, "註冊geofence", "success!");
            }

            @Override
            public void onFailure() {
                LogWrapper.showLog(Log.ERROR, "註冊geofence", "failed!");
            }
        };

        // The registration result is only logged, and saving does not wait for it.
        GeofencingHelper helper = GeofencingHelper.getInstance(context);
        helper.addGeofence(context, geofence, taskResult);
    }

}
