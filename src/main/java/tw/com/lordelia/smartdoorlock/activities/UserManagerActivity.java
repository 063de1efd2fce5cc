/*
 * Hosts the user-management screens of a Bluetooth LE door lock and runs the command-and-reply
 * exchange with the lock behind them. Each w_* method sends one AES-encrypted command, either
 * built here or through BlePacketHelper, and sets NOTIFY_DO_THING_STATUS to the reply it expects.
 * GattUpdateReceiver hands every ACTION_DATA_AVAILABLE payload to handleEvents, which decrypts it
 * and branches on that state. Each branch checks the leading byte and any echoed bytes, then calls
 * back into a fragment or sends the next command. MainActivity lends the BLE helpers and AES key
 * in onCreate, and UserViewModel holds the user data that the fragments and this activity share.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;
import java.util.Set;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockValidTimeFragment;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;
import tw.com.lordelia.smartdoorlock.fragments.EditAdminFragment;
import tw.com.lordelia.smartdoorlock.fragments.EditUserFragment;
import tw.com.lordelia.smartdoorlock.fragments.FragmentFactory;
import tw.com.lordelia.smartdoorlock.fragments.UserCodeFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserListFragment;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.utils.BlePacketHelper;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

/**
 * Implements ActivityContract.View so the ActivityPresenter built in onCreate, and every fragment
 * that FragmentFactory creates with it, can ask this activity to swap fragments, toggle the banner
 * buttons or finish.
 */
public final class UserManagerActivity extends BaseAppCompatActivity implements ActivityContract.View {
    public final String TAG = UserManagerActivity.class.getSimpleName();
    /**
     * Borrowed from MainActivity in onCreate. Every command in this class, built here or by
     * blePacketHelper, is written through this helper's witheToChara.
     */
    public CharacteristicHelper characteristicHelper;
    public BlePacketHelper blePacketHelper;

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so
     * notifications reach handleEvents only while the activity exists.
     */
    private BroadcastReceiver mGattUpdateReceiver = new GattUpdateReceiver();
    private ImageView imgBack, imgClose;
    private TextView txtTitle;
    private ConstraintLayout loadingLayout;

    /**
     * Copied from MainActivity in onCreate and used for every aesEncrypt and aesDecrypt call here.
     * It stays null before onCreate, so no command can be built earlier.
     */
    public byte[] aesKey = null;

    private UserViewModel userViewModel;
    private ActivityPresenter activityPresenter;
    private FragmentHelper fragmentHelper;

    /**
     * Names the reply handleEvents is waiting for. A notification is acted on only when a case
     * matches, so the starting 0 and the 999 set after errors have no case and cause incoming data
     * to be ignored until another w_* method sets a new value.
     */
    private int NOTIFY_DO_THING_STATUS = 0;

    private MainApplication app = MainApplication.getInstance();

    /**
     * These fragment fields are filled by findFragmentByTag inside some handleEvents cases. Other
     * cases, such as 19, 190, 22, 21 and 33, use the field without looking it up, so an earlier
     * case in the same flow must already have assigned it.
     */
    private EditUserFragment editUserFragment;
    private EditAdminFragment editAdminFragment;
    private UserListFragment userListFragment;
    private UserCodeFragment userCodeFragment;
    private AutoUnlockValidTimeFragment autoUnlockValidTimeFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manager);

        // MainActivity must already exist and hold a connected BLE service, because its helpers,
        // key and target device are read right away.
        MainActivity mainActivity = MainApplication.getMainActivity();

        characteristicHelper = mainActivity.characteristicHelper;
        blePacketHelper=mainActivity.blePacketHelper;
        aesKey = mainActivity.aesKey;

        // Registered before any fragment can send a command, so the first reply is not missed; the
        // matching unregisterReceiver is in onDestroy.
        registerReceiver(mGattUpdateReceiver, Tools.makeGattUpdateIntentFilter());
        LogWrapper.showLog(Log.DEBUG, TAG, "註冊GattUpdateReceiver");

        activityPresenter = new ActivityPresenter(this);
        fragmentHelper = new FragmentHelper(getSupportFragmentManager());
        loadingLayout = findViewById(R.id.loadings_user_management);

        // The view model has to exist before the background lookup posts setLockName and before
        // any fragment reads the caller.
        setupViewModels();

        final LockDatabase db = LockDatabase.getDatabase(this);
        // 預先儲存 Lock Name

        final byte[] mac = mainActivity.mBluetoothLeService.getTargetDevice().getAddress().getBytes();

        // The database queries run off the main thread. Only the view-model update is posted back
        // with runOnUiThread.
        AsyncTask.execute(() -> {
            String lockName;
            lockName = db.masterLockDao().getLockRealName(mac);
            // A lock found in neither table, or with an empty name, leaves the stored lock name
            // unchanged.
            if (lockName == null || lockName.isEmpty()) {
                lockName = db.userLockDao().getLockRealName(mac);
            }
            if (lockName != null && !lockName.isEmpty()) {
                String finalLockName = lockName;
                runOnUiThread(() -> userViewModel.setLockName(finalLockName));
                LogWrapper.showLog(Log.DEBUG, TAG, "set Lock Real Name ="+  lockName);
            }
        });
        // The list is the root screen. With useTransition false it is not added to the back stack,
        // so a back press on the list finishes the activity.
        replaceFragment("TAG_USER_LIST", false);
    }

    /**
     * setContentView in onCreate triggers this callback, so the banner views are bound before
     * onCreate's replaceFragment calls setBannerButtonVisibility.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        txtTitle = findViewById(R.id.txtTitle);

        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListenerLambda);

        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(clickListenerLambda);
    }

    /**
     * The tapped view is disabled while the synchronous handling runs and enabled again
     * afterwards, so repeated taps are dropped during the fragment transaction.
     */
    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.imgBack:
                // Back pops one screen while the stack has entries; on the root list it closes the
                // activity. Close always finishes.
                if (fragmentHelper.getBackStackEntryCount() > 0) {
                    popBackStack();
                } else {
                    finish();
                }
                break;
            case R.id.imgClose:
                finish();
                break;
        }
        view.setEnabled(true);
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Puts back MainActivity's normal visibility listener. This undoes the swap
        // showShareDialog makes before opening the share chooser, once the user returns.
        app.setOnVisibilityChangeListener(MainApplication.getMainActivity().onVisibilityChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate; without it the receiver would leak and keep
        // calling handleEvents on a destroyed activity.
        unregisterReceiver(mGattUpdateReceiver);
        LogWrapper.showLog(Log.DEBUG, TAG, "註銷GattUpdateReceiver");
    }

    /**
     * 接收 Gatt 狀態與資料的廣播接收器
     */
    private final class GattUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action strings must match those broadcast by the BLE service and listed in
            // Tools.makeGattUpdateIntentFilter.
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                LogWrapper.showLog(Log.ERROR, TAG, "已連線");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                LogWrapper.showLog(Log.ERROR, TAG, "中斷連線或是連線時發生錯誤導致連線失敗");
                // On a disconnect the link is torn down through MainActivity first, then this
                // screen closes, since no later command could be answered.
                MainApplication.getMainActivity().disconnectToLock();

                UserManagerActivity.this.finishActivity();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                LogWrapper.showLog(Log.DEBUG, TAG, "探索到Gatt Services");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The encrypted payload travels in the "byteData" extra. handleEvents expects it
                // to be present.
                handleEvents(intent.getByteArrayExtra("byteData"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same rule as the banner back button, so the hardware back key and the banner
        // stay in step.
        if (fragmentHelper.getBackStackEntryCount() > 0) {
            popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void setBannerButtonVisibility(boolean showBackButton, boolean showCloseButton) {
        // INVISIBLE rather than GONE keeps the banner layout fixed when buttons are hidden.
        imgBack.setVisibility(showBackButton ? View.VISIBLE : View.INVISIBLE);
        imgClose.setVisibility(showCloseButton ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void replaceFragmentDecidedByActivity(@NonNull String afterFragment) {
        switch (afterFragment) {
            case "TAG_USER_CODE":
                switch (userViewModel.getCaller()) {
                    // 加入使用者 --> 使用者編號設定 --> 有效時間設定
                    case ADDING_USER:
                        replaceFragment("TAG_AUTO_UNLOCK_VALID_TIME", true);
                        break;
                    // 編輯使用者或管理員 --> 使用者編號設定 --> 回到上一個 Fragment
                    case EDITING_USER:
                    case EDITING_ADMIN:
                        fragmentHelper.popBackStackImmediate();
                        break;
                }
                break;
            case "TAG_AUTO_UNLOCK_VALID_TIME":
                switch (userViewModel.getCaller()) {
                    // 加入使用者的最後一步是有效時間設定，設定完回到使用者列表 Fragment
                    case ADDING_USER:
                        // The count is read once. With three entries, i runs 2, 1, 0, so
                        // popBackStack runs three times, and the last pop restores the list title
                        // and banner.
                        for (int i = fragmentHelper.getBackStackEntryCount() - 1; i >= 0; i--) {
                            popBackStack();
                        }
                        // The share prompt appears only after an add-user flow, once the list is
                        // showing again.
                        showShareDialog();
                        break;
                    case EDITING_USER:
                        fragmentHelper.popBackStackImmediate();
                        break;
                }
                break;
            // 編輯使用者結束後回到上一個 Fragment
            case "TAG_EDIT_USER":
                fragmentHelper.popBackStackImmediate();
                break;
        }
    }

    @Override
    public void replaceFragment(@NonNull String currentFragment, boolean useTransition) {
        // The fragment is built before the switch. An unknown tag creates an instance but never
        // shows it.
        BaseFragment frag = FragmentFactory.newInstance(currentFragment, activityPresenter);

        switch (currentFragment) {
            case "TAG_USER_LIST":
                // useTransition is passed as the addToBack flag, while animation and banner
                // buttons are fixed per tag; for example, the list never animates and shows only
                // the close button.
                replaceFragment(frag, useTransition, false, false, true);
                break;
            case "TAG_USERNAME":
                setCurrentTitle(R.string.add_a_user);
                replaceFragment(frag, useTransition, true, true, false);
                break;
            case "TAG_USER_CODE":
                // The user-code screen has to know whether it serves adding, editing a user or
                // editing an admin, so the caller is copied from the view model before it is
                // shown.
                UserCodeFragment userCodeFragment = (UserCodeFragment) frag;
                userCodeFragment.setCaller(userViewModel.getCaller());
                replaceFragment(frag, useTransition, true, true, false);
                break;
            case "TAG_AUTO_UNLOCK_VALID_TIME":
                replaceFragment(frag, useTransition, true, true, false);
                break;
            case "TAG_EDIT_USER":
                setCurrentTitle(R.string.edit_user);
                replaceFragment(frag, useTransition, true, true, false);
                break;
            case "TAG_EDIT_ADMIN":
                setCurrentTitle(R.string.edit_user);
                replaceFragment(frag, useTransition, true, true, false);
                break;
        }
    }

    /**
     * 初始化 ViewMdels
     */
    private void setupViewModels() {
        // Scoped to this activity, so the same UserViewModel instance is returned for this
        // activity and survives configuration changes.
        userViewModel = ViewModelProviders.of(this).get(UserViewModel.class);
    }

    /**
     * 設定標題
     *
     * @param resId 標題的字串資源
     */
    private void setCurrentTitle(int resId) {
        txtTitle.setText(resId);
    }

    /**
     * 換掉當前畫面的 Fragment
     * 這邊實作的是會影響到導航 Bar 顯示內容的方法，重複呼叫時導航 Bar 內容會一樣
     *
     * @param frag      要換的 Fragment
     * @param addToBack 是否要把這次更換 Fragment 的操作放到返回堆疊中
     * @param animate   是否要執行轉場動畫
     * @param showBack  是否要顯示返回按鈕
     * @param showClose 是否要顯示關閉按鈕
     */
    private void replaceFragment(@NonNull BaseFragment frag, boolean addToBack, boolean animate, boolean showBack, boolean showClose) {
        // Animation is either a horizontal slide or none; FragmentHelper defines the two
        // constants.
        int transit = animate ? FragmentHelper.HORIZONTAL_SLIDE_IN_AND_OUT : FragmentHelper.NO_ANIMATION;
        fragmentHelper.replace(R.id.fragmentContainer, frag, addToBack, transit);
        setBannerButtonVisibility(showBack, showClose);
    }

    /**
     * 返回堆疊中最前面的 Fragment
     */
    private void popBackStack() {
        // The pop runs immediately, so the count read next already reflects it. Reaching zero
        // means the list is showing, and the title and banner are reset to the list's state.
        fragmentHelper.popBackStackImmediate();
        if (fragmentHelper.getBackStackEntryCount() == 0) {
            setCurrentTitle(R.string.user_manager);
            setBannerButtonVisibility(false, true);
        }
    }

    /**
     * dialog 是否要分享使用者資訊
     */
    private void showShareDialog() {
        TwoButtonsDialog twoButtonsDialog = TwoButtonsDialog.newInstance(getSupportFragmentManager());
        twoButtonsDialog.init(
                this,
                R.array.dialog_share_data,
                R.string.share,
                R.string.not_share,
                view -> {
                    twoButtonsDialog.dismiss();

                    // The shared text combines the lock name, the passcode and the parsed user
                    // code held in the view model at the time of the tap.
                    String text = Tools.generateShareData(
                            userViewModel.getLiveDataLockName().getValue(),
                            userViewModel.getLiveDataPasscode().getValue(),
                            Tools.parseUserCode(userViewModel.getUserData().getUserCode())
                    );
                    // 開啟 apps 列表時不視為離開 app，所以切換 listener
                    app.setOnVisibilityChangeListener(MainApplication.getMainActivity().onVisibilityChangeNotDisconnectListener);
                    // The chooser is started only after the listener swap above, so leaving for
                    // another app is not treated as leaving this app.
                    startActivity(Tools.getShareIntent(text));
                }, null);
        twoButtonsDialog.show();
    }

    /**
     * 顯示等待畫面
     */
    public void showLoading() {
        // Posted to the UI thread so BLE callbacks and handlers on other threads can call it. The
        // visibility check skips a redundant set.
        runOnUiThread(() -> {
            if (loadingLayout.getVisibility() == View.VISIBLE) return;
            loadingLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 停止螢幕上正在顯示的等待畫面，轉場等等操作需要使用
     */
    public void stopShowLoading() {
        runOnUiThread(() -> {
            if (loadingLayout.getVisibility() == View.INVISIBLE) return;
            loadingLayout.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * 處理編號不一致的問題
     */
    private void onPacketNumberNotMatch(){
        // Setting 999 stops handleEvents from acting on further notifications until a new command
        // sets a new state. The dialog explains the problem, and the loading view is cleared.
        NOTIFY_DO_THING_STATUS = 999;
        blePacketHelper.showPacketNumberNotMatchDialog(getSupportFragmentManager(),this);
        stopShowLoading();
    }

    /**
     * 處理資料儲存錯誤
     */
    private void onPacketSaveFail(){
        NOTIFY_DO_THING_STATUS = 999;
        blePacketHelper.showSavingErrorDialog(getSupportFragmentManager(),this);
        stopShowLoading();
    }

    /**
     * 及時回應
     * @param bytesFromNotify 及時回應後的資料
     */
    private void handleEvents(@NonNull byte[] bytesFromNotify) {
        // Decrypted once here only to screen out N40 notifications. Each case below decrypts the
        // same bytes again under its own log label.
        byte[] decNotifyData = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "解密");
        // 0xC2 開頭的通知不處理
        if (decNotifyData[0] == BleConstants.N40) {
            return;
        }
        switch (NOTIFY_DO_THING_STATUS) {
            case 5:
                // Reply to w_05. Byte 3 equal to 0xFF means the lock rejected the name, so the
                // chunk counters reset and the username error dialog is shown.
                byte[] n05 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N05");
                if (n05[3] == (byte) 0xFF) {
                    resetWriteRecords();
                    showErrorDialog(R.array.dialog_username_error);
                    stopShowLoading();
                    return;
                }
                // When the echoed name bytes at offset 6 differ from writeRecord, the state stays
                // 5 and nothing else happens, so the next matching notification can still advance
                // the write.
                if (!isNotifyEqualWriteRecord(bytesFromNotify, 6)) return;
                // A matching echo sends the next chunk, or finishes and moves to the user-code
                // screen once every chunk is confirmed.
                doW_05();
                break;
            case 6:
                byte[] n06 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N06");
                // The reply must start with 0xA3, the same first byte w_06 sends; any other value
                // is handled as a packet mismatch.
                if (n06[0] != (byte) 0xA3) {
                    onPacketNumberNotMatch();
                    return;
                }
                userCodeFragment = (UserCodeFragment) fragmentHelper.findFragmentByTag("TAG_USER_CODE");
                // 0xFE in byte 15 tells the user-code screen that the code is already taken.
                if (n06[15] == (byte) 0xFE) {
                        userCodeFragment.onSettingUserCodeExisted();
                    return;
                }
                // w_06 records a single key byte, so this compares decrypted byte 15 with it; a
                // difference counts as a save failure.
                if (!isNotifyEqualWriteRecord(bytesFromNotify, 15)) {
                        onPacketSaveFail();
                    return;
                }
                userCodeFragment.onSettingUserCodeOver(true);
                break;
            case 18:
                byte[] n18 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N18");
                // The reply must start with 0xAC, the first byte of the w_18 command.
                if (n18[0] != (byte) 0xAC) {
                    onPacketNumberNotMatch();
                    return;
                }
                autoUnlockValidTimeFragment = ((AutoUnlockValidTimeFragment) fragmentHelper.findFragmentByTag("TAG_AUTO_UNLOCK_VALID_TIME"));
                // w_18 copies the time to offset 10 and records the same bytes, so the echo is
                // compared from offset 10.
                if (!isNotifyEqualWriteRecord(bytesFromNotify, 10)) {
                    autoUnlockValidTimeFragment.onSaveUserFailed();
                    return;
                }
                // The time is accepted, so w_11 is sent with state 33, and case 33 later calls
                // onRtcOver.
                w_11(true,33);
                break;
            case 41:
                byte[] n41 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N41");
                if (n41[0] != BleConstants.N41) {
                    onPacketNumberNotMatch();
                    return;
                }
                autoUnlockValidTimeFragment = ((AutoUnlockValidTimeFragment) fragmentHelper.findFragmentByTag("TAG_AUTO_UNLOCK_VALID_TIME"));
                // The whole decrypted reply is passed on, and the fragment reads the current
                // valid-time fields from it.
                autoUnlockValidTimeFragment.setCurrentValidTime(n41);
                break;
            case 17:
                // State 17 is set by w_17_Forever as 0x11. Success requires byte 15 to echo that
                // command's mode byte 0x01.
                byte[] n17 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N17");
                if (n17[0] != (byte) 0xAB) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (n17[15] == 0x01) {
                    ((AutoUnlockValidTimeFragment) fragmentHelper.findFragmentByTag("TAG_AUTO_UNLOCK_VALID_TIME")).onSettingUnlockValidTimeOver();
                    return;
                }
                onPacketSaveFail();
                break;
            case 171:
                // State 171 (0xAB) comes from w_17_Once, which is why success here needs byte 15
                // equal to 0x02.
                byte[] n17_1 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N17_1");
                if (n17_1[0] != (byte) 0xAB) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (n17_1[15] == 0x02) {
                    ((AutoUnlockValidTimeFragment) fragmentHelper.findFragmentByTag("TAG_AUTO_UNLOCK_VALID_TIME")).onSettingUnlockValidTimeOver();
                    return;
                }
                onPacketSaveFail();
                break;
            case 172:
                // State 172 (0xAC) comes from w_17_Recurring, whose mode byte is 0x03.
                byte[] n17_r = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N17_2");
                if (n17_r[0] != (byte) 0xAB) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (n17_r[15] == 0x03) {
                    ((AutoUnlockValidTimeFragment) fragmentHelper.findFragmentByTag("TAG_AUTO_UNLOCK_VALID_TIME")).onSettingUnlockValidTimeOver();
                    return;
                }
                onPacketSaveFail();
                break;
            case 173:
                // State 173 (0xAD) comes from w_17_Temporary, whose mode byte is 0x04.
                byte[] n17_t = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N17_3");
                if (n17_t[0] != (byte) 0xAB) {
                    onPacketNumberNotMatch();
                    return;
                }
                if (n17_t[15] == 0x04) {
                    ((AutoUnlockValidTimeFragment) fragmentHelper.findFragmentByTag("TAG_AUTO_UNLOCK_VALID_TIME")).onSettingUnlockValidTimeOver();
                    return;
                }
                onPacketSaveFail();
                break;
            case 21:
                byte[] n21 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N21");
                if (n21[0] != (byte) 0xAF) {
                    onPacketNumberNotMatch();
                    return;
                }
                // A zero in byte 15 reports failure. Any other value sends w_11 with state 0x0CEA,
                // whose case calls onRtcOver on the cached valid-time fragment.
                switch (n21[15]) {
                    case 0x00:
                        autoUnlockValidTimeFragment.onSaveUnlockValidTimeFailed();
                        break;
                    default:
                        w_11(true,0x0CEA);
                        break;
                }
                break;
            case 190:
                // Admin detail reply requested by w_19_0. Only byte 9 is passed to the edit-admin
                // screen, which was cached during the 13001 name read.
                byte[] n19_0 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N19_0");
                if (n19_0[0] != (byte) 0xAD) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                editAdminFragment.onGetEditAdminRespond(n19_0[9]);
                break;
            case 19:
                byte[] n19 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N19");
                if (n19[0] != (byte) 0xAD) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                // Bytes 10 to 15 of the reply are copied out as the six-byte code, and only a
                // masked placeholder is logged.
                byte[] key_n19 = new byte[6];
                System.arraycopy(n19, 10, key_n19, 0, 6);
                LogWrapper.showLog(Log.INFO, "N_19, 授權碼", "******");
                // Bytes 8 and 9 and the copied six bytes go to the edit-user screen. When byte 9
                // is 0xFF, that value is passed as is.
                if (n19[9] == (byte) 0xFF)
                    editUserFragment.onGetEditUserRespond(n19[8], (byte) 0xFF, key_n19);
                else
                    editUserFragment.onGetEditUserRespond(n19[8], n19[9], key_n19);
                break;
            case 22:
                byte[] n22 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N22");
                // A reply with another leading byte is dropped without a dialog, and the state
                // stays 22.
                if (n22[0] != (byte) 0xB0) {
                    return;
                }
                // 0xFF in byte 15 is passed as the delete result. w_11 with state 0x0CE6 follows
                // whether the delete succeeded or not.
                editUserFragment.onDeleteUserOver(n22[15] == (byte) 0xFF);
                w_11(true,0x0CE6);
                break;
            case 23:
                byte[] n23 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N23");
                if (n23[0] != (byte) 0xB1) {
                    onPacketNumberNotMatch();
                    return;
                }
                // 0xFF in byte 15 marks the user code as stored and is followed by w_11 with state
                // 0x0CE7. Any other value reports failure and sets state 999.
                if (n23[15] == (byte) 0xFF) {
                    userCodeFragment.onSettingUserCodeOver(true);
                    w_11(true,0x0CE7);
                } else {
                    userCodeFragment.onSettingUserCodeOver(false);
                    blePacketHelper.showSavingErrorDialog(getSupportFragmentManager(), this);
                    NOTIFY_DO_THING_STATUS = 999;
                }
                break;
            case 20:
                byte[] n20 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N20");
                if (n20[0] != (byte) 0xAE) {
                    onPacketNumberNotMatch();
                    return;
                }
                // The stored user's admin flag decides which edit screen gets the result. That
                // screen must have been cached by an earlier name lookup in this flow.
                boolean editAdmin = userViewModel.getUserData().isAdmin();
                if (n20[15] == (byte) 0xFF) {
                    if (editAdmin)
                        editAdminFragment.onSettingUsernameOver();
                    else
                        editUserFragment.onSettingUsernameOver();
                    byte userIndex=(byte) userViewModel.getUserData().getIndex();
                    // The new name is read back from the lock one second later through the 13003
                    // and 13004 states. The Handler binds to the looper of the receiver's thread.
                    new Handler().postDelayed(() -> {
                        w_13_forEditOver_1(userIndex);
                    }, BleConstants.ONE_SECOND);
                    return;
                }
                onPacketSaveFail();
                LogWrapper.showLog(Log.ERROR,"@N20","編輯userName,儲存失敗！");
                break;

            case 131:
                byte[] n13_1 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N13_1");
                if (n13_1[0] != (byte) 0xA7) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                userListFragment = (UserListFragment) fragmentHelper.findFragmentByTag("TAG_USER_LIST");
                // Byte 3 holds the declared name length. 0xFF means the slot is empty, so the list
                // gets null for this entry.
                if (n13_1[3] == (byte) 0xFF) {
                    userListFragment.onGetAdminOrUserOver(null);
                    return;
                }
                // 名稱分兩包時，先保存前 10 bytes 再讀取第二包
                if (n13_1[4] == 2) {
                    userNameFrontTen = new byte[10];
                    System.arraycopy(n13_1, 6, userNameFrontTen, 0, 10);
                    w_13_num2((byte) currentLoadingUserId);
                } else {
                    // The declared length is clamped to the bytes after offset 6. For a 16-byte
                    // reply declaring 7, min(7, 10) is 7; a declared byte above 127 reads as
                    // negative and gives 0.
                    int nameLen = payloadLength(n13_1, n13_1[3], 6);
                    byte[] key_n13 = new byte[nameLen];
                    System.arraycopy(n13_1, 6, key_n13, 0, nameLen);

                    userListFragment.onGetAdminOrUserOver(new String(key_n13));
                }
                break;
            case 132:
                byte[] n13_2 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N13_2");
                if (n13_2[0] != (byte) 0xA7) {
                    return;
                }

                // The second packet holds the name bytes beyond the first 10. For a declared 14,
                // it copies min(4, 10), which is 4 bytes, after the stored 10, giving a 14-byte
                // name.
                int leftSize = payloadLength(n13_2, n13_2[3] - 10, 6);
                byte[] userName = new byte[10 + leftSize];
                System.arraycopy(userNameFrontTen, 0, userName, 0, 10);
                System.arraycopy(n13_2, 6, userName, 10, leftSize);
                // userListFragment was cached in case 131 of the same lookup. new String uses the
                // platform default charset.
                userListFragment.onGetAdminOrUserOver(new String(userName));
                break;
            case 61:
                // Same checks as case 6, but this reply follows w_06_update during an edit, so
                // success calls onEditUserCodeOver.
                byte[] n06_1 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N06_1");
                if (n06_1[0] != (byte) 0xA3) {
                    onPacketNumberNotMatch();
                    return;
                }
                userCodeFragment = (UserCodeFragment) fragmentHelper.findFragmentByTag("TAG_USER_CODE");
                if (n06_1[15] == (byte) 0xFE) {
                    userCodeFragment.onSettingUserCodeExisted();
                    return;
                }
                if (!isNotifyEqualWriteRecord(bytesFromNotify, 15)) {
                    onPacketSaveFail();
                    return;
                }
                userCodeFragment.onEditUserCodeOver();
                break;
            case 51:
                byte[] n05_1 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N05_1");
                if (n05_1[0] != (byte) 0xA2) {
                    onPacketNumberNotMatch();
                    return;
                }
                // Reply to w_05_update. The admin flag selects which edit screen is looked up and
                // told whether the name already exists or failed to save.
                if (userViewModel.getUserData().isAdmin()) {
                    editAdminFragment = (EditAdminFragment) fragmentHelper.findFragmentByTag("TAG_EDIT_ADMIN");
                    if (n05_1[3] == (byte) 0xFF) {
                        resetWriteRecords();
                        editAdminFragment.onSettingUsernameExisted();
                        return;
                    }
                    if (!isNotifyEqualWriteRecord(bytesFromNotify, 6)) {
                        onPacketSaveFail();
                        return;
                    }
                } else {
                    editUserFragment = (EditUserFragment) fragmentHelper.findFragmentByTag("TAG_EDIT_USER");
                    if (n05_1[3] == (byte) 0xFF) {
                        resetWriteRecords();
                        editUserFragment.onSettingUsernameExisted();
                        return;
                    }
                    if (!isNotifyEqualWriteRecord(bytesFromNotify, 6)) {
                        onPacketSaveFail();
                        return;
                    }
                }
                // A confirmed chunk leads to the next chunk, or to w_20 once the whole name has
                // been written.
                doW_05_update();
                break;
            case 3302:
                byte[] n33_02 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N33_02");
                // Each RTC acknowledgement needs the N33 leading byte and a 1 in byte 7. Anything
                // else is a save failure.
                if (n33_02[0] != BleConstants.N33 || n33_02[7] != 1) {
                    onPacketSaveFail();
                    return;
                }
                editUserFragment.onRtcOverFromDeleteUser();
                break;
            case 3303:
                byte[] n33_03 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N33_03");
                if (n33_03[0] != BleConstants.N33 || n33_03[7] != 1) {
                    onPacketSaveFail();
                    return;
                }
                userCodeFragment.onRtcOverFromEditUserCode();
                break;
            case 3304:
                byte[] n33_04 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N33_04");
                if (n33_04[0] != BleConstants.N33 || n33_04[7] != 1) {
                    onPacketSaveFail();
                    return;
                }
                stopShowLoading();
                break;
            // First name packet while opening an edit screen. A declared length above 10 means
            // only 10 bytes are here, and the rest comes in the 13002 reply.
            case 13001:
                byte[] n13_1_0 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N13-1");
                if (n13_1_0[0] != (byte) 0xA7) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                int payloadLen;
                if (n13_1_0[3] > 10) {
                    payloadLen = 10;
                } else {
                    payloadLen = payloadLength(n13_1_0, n13_1_0[3], 6);
                }
                byte[] packet13_1 = new byte[payloadLen];
                System.arraycopy(n13_1_0, 6, packet13_1, 0, packet13_1.length);

                // The user index is read before the caller switch, so the follow-up request
                // targets the user being edited.
                byte idx = (byte) userViewModel.getUserData().getIndex();
                switch (userViewModel.getCaller()) {
                    case EDITING_USER:
                        editUserFragment = (EditUserFragment) fragmentHelper.findFragmentByTag("TAG_EDIT_USER");
                        editUserFragment.setUserName(new String(packet13_1));
                        if (n13_1_0[3] > 10) {
                            w_13_forEdit_2(idx);
                        } else {
                            editUserFragment.onUserNameGetOver();
                            // A short name completes the name read. Users then load details
                            // through w_19 after a one-second delay, and admins through w_19_0 at
                            // once.
                            w_19(idx);
                        }
                        break;
                    case EDITING_ADMIN:
                        editAdminFragment = (EditAdminFragment) fragmentHelper.findFragmentByTag("TAG_EDIT_ADMIN");
                        editAdminFragment.setUserName(new String(packet13_1));
                        if (n13_1_0[3] > 10) {
                            w_13_forEdit_2(idx);
                        } else {
                            editAdminFragment.onUserNameGetOver();
                            w_19_0(idx);
                        }
                        break;
                }
                break;
            case 13002:
                byte[] n13_2_0 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N13-2");
                if (n13_2_0[0] != (byte) 0xA7) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                // The second packet holds only the part beyond 10 bytes, and setUserName receives
                // that part alone.
                int left = payloadLength(n13_2_0, n13_2_0[3] - 10, 6);
                byte[] packet13_2 = new byte[left];
                System.arraycopy(n13_2_0, 6, packet13_2, 0, packet13_2.length);

                byte idx2 = (byte) userViewModel.getUserData().getIndex();
                switch (userViewModel.getCaller()) {
                    case EDITING_USER:
                        editUserFragment.setUserName(new String(packet13_2));
                        editUserFragment.onUserNameGetOver();
                        w_19(idx2);
                        break;
                    case EDITING_ADMIN:
                        editAdminFragment.setUserName(new String(packet13_2));
                        editAdminFragment.onUserNameGetOver();
                        w_19_0(idx2);
                        break;
                }
                break;
            // Same split read as 13001/13002, but after saving an edited name. It ends with w_11
            // and state 0x0CE8 instead of loading user details.
            case 13003:
                byte[] n13_1_1 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N13-1");
                if (n13_1_1[0] != (byte) 0xA7) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                int payloadLen_2;
                if (n13_1_1[3] > 10)
                    payloadLen_2 = 10;
                else
                    payloadLen_2 = payloadLength(n13_1_1, n13_1_1[3], 6);
                byte[] packet13_3 = new byte[payloadLen_2];
                System.arraycopy(n13_1_1, 6, packet13_3, 0, packet13_3.length);

                byte idx3 = (byte) userViewModel.getUserData().getIndex();
                switch (userViewModel.getCaller()) {
                    case EDITING_USER:
                        editUserFragment.setUserName(new String(packet13_3));
                        if (n13_1_1[3] > 10) {
                            w_13_forEditOver_2(idx3);
                        } else {
                            editUserFragment.onUserNameGetOver();
                            w_11(true,0x0CE8);
                        }
                        break;
                    case EDITING_ADMIN:
                        editAdminFragment.setUserName(new String(packet13_3));
                        if (n13_1_1[3] > 10) {
                            w_13_forEditOver_2(idx3);
                        } else {
                            editAdminFragment.onUserNameGetOver();
                            w_11(true,0x0CE8);
                        }
                        break;
                }
                break;
            case 13004:
                byte[] n13_2_2 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N13-2");
                if (n13_2_2[0] != (byte) 0xA7) {
                    blePacketHelper.showDataLoadingFailedDialog(getSupportFragmentManager(), this);
                    stopShowLoading();
                    NOTIFY_DO_THING_STATUS = 999;
                    return;
                }
                // The remaining length is clamped the same way as in case 132. For a declared 13,
                // 3 bytes are copied from offset 6.
                int left_2 = payloadLength(n13_2_2, n13_2_2[3] - 10, 6);
                byte[] packet13_4 = new byte[left_2];
                System.arraycopy(n13_2_2, 6, packet13_4, 0, packet13_4.length);

                switch (userViewModel.getCaller()) {
                    case EDITING_USER:
                        editUserFragment.setUserName(new String(packet13_4));
                        editUserFragment.onUserNameGetOver();
                        w_11(true,0x0CE8);
                        break;
                    case EDITING_ADMIN:
                        editAdminFragment.setUserName(new String(packet13_4));
                        editAdminFragment.onUserNameGetOver();
                        w_11(true,0x0CE8);
                        break;
                }
                break;
            case 33:
                byte[] n33_Back = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N33");
                if (n33_Back[0] != BleConstants.N33 || n33_Back[7] != 1) {
                    onPacketSaveFail();
                    return;
                }
                // Acknowledgement for the w_11 sent from case 18. The cached valid-time fragment
                // was set there.
                autoUnlockValidTimeFragment.onRtcOver();
                break;
            case 0x0CEA:
                // Acknowledgement for the w_11 sent from case 21, with the same N33 and byte-7
                // checks as case 33.
                byte[] n33 = Encryptor.aesDecrypt(aesKey, bytesFromNotify, "N33");
                if (n33[0] != BleConstants.N33 || n33[7] != 1) {
                    onPacketSaveFail();
                    return;
                }
                autoUnlockValidTimeFragment.onRtcOver();
                break;
        }
    }

    /**
     * 將 notify 中宣告的資料長度限制在封包實際可讀取的範圍內
     *
     * @param data     解密後的封包
     * @param declared 宣告的長度
     * @param offset   資料開始位置
     * @return 可讀取的長度
     */
    private static int payloadLength(@NonNull byte[] data, int declared, int offset) {
        // Clamps to between 0 and the bytes left after offset. Example: a 16-byte array at offset
        // 6 declaring 12 gives min(12, 10) = 10, and declaring -3 gives 0.
        return Math.max(0, Math.min(declared, data.length - offset));
    }

    /**
     * Read in case 131 as the index for the second name request. w_13_num1 does not set it, so a
     * caller loading a user must keep it equal to the index passed there.
     */
    public int currentLoadingUserId = 0;

    /**
     * 取得使用者名稱的第一包
     *
     * @param idx 使用者編號
     */
    public void w_13_num1(byte idx) {
        LogWrapper.showLog(Log.INFO, TAG, "W_13...");
        // Sixteen-byte request: byte 0 is the 0xA7 command, byte 14 the user index and byte 15 the
        // packet number, here 1.
        byte[] packet_w_13 = new byte[]{
                (byte) 0xA7, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, idx, 1};
        Encryptor.logData("W13_01 === > ", packet_w_13);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet_w_13));
        NOTIFY_DO_THING_STATUS = 131;
    }

    /**
     * Holds the first 10 name bytes between the two replies of a split read. It stays empty until
     * a two-packet name arrives.
     */
    private byte[] userNameFrontTen = new byte[0];

    /**
     * 取得使用者名稱的第二包
     *
     * @param idx 使用者編號
     */
    public void w_13_num2(byte idx) {
        LogWrapper.showLog(Log.INFO, TAG, "W_13...");
        // Same layout as w_13_num1, but byte 15 is 2, which asks for the rest of the name.
        byte[] packet_w_13 = new byte[]{
                (byte) 0xA7, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, idx, 2};

        Encryptor.logData("W13_02 === > ", packet_w_13);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet_w_13));
        NOTIFY_DO_THING_STATUS = 132;
    }

    /**
     * 檢查手機傳送給 lock 的內容是否於 ble notify 回來的一致
     *
     * @param notify 藍芽傳遞訊息
     * @param offset 指定需接 notify 的開頭位置，長度固定為 writeRecord.length
     * @return 回傳判斷結果
     */
    private boolean isNotifyEqualWriteRecord(@NonNull byte[] notify, int offset) {
        // The notification is decrypted again, and writeRecord.length bytes from offset are
        // compared as strings with the recorded write. writeRecord must be set, and offset plus
        // that length must fit in the decrypted data.
        boolean equal = false;
        byte[] decryptData = Encryptor.aesDecrypt(aesKey, notify, "一致與否");

        int len = writeRecord.length;
        byte[] notifyToRecord = new byte[len];
        // For w_06 the record is one byte, so with offset 15 only the last byte of the reply is
        // compared.
        System.arraycopy(decryptData, offset, notifyToRecord, 0, len);
        String notifyToRecordStr = Encryptor.bytesToString(notifyToRecord);

        String writeRecordStr = Encryptor.bytesToString(writeRecord);
        LogWrapper.showLog(Log.DEBUG, TAG, notifyToRecordStr + " , " + writeRecordStr);

        if (notifyToRecordStr.equals(writeRecordStr)) {
            equal = true;
        }
        return equal;
    }

    /**
     * 儲存已經寫進 ble 的資料
     *
     * @param record 要儲存的資料內容
     * @param length 指定要儲存的資料位置結束點，開頭固定為零
     */
    private void setWriteRecord(byte[] record, int length) {
        // Replaces the previous record with a copy of the first length bytes of record. length
        // must not exceed record.length.
        writeRecord = new byte[length];
        System.arraycopy(record, 0, writeRecord, 0, length);
    }

    // 用來儲存已經寫入的資料，來判斷 notify 回應的內容是否一致
    private byte[] writeRecord = null;
    /**
     * Counts name chunks sent by w_05 or w_05_update. The doW_05 methods use it to choose the next
     * chunk.
     */
    private int currentWriteTimes = 0;
    /**
     * Set from outside to 1 or 2 before the first doW_05 call. Any other value at count 0 sends
     * nothing.
     */
    public int needToWriteTimes = 0;

    /**
     * 重設所有待寫入資料的資料
     */
    private void resetWriteRecords() {
        // Cleared after the last chunk or a rejection, so the next name write starts again at
        // chunk 1.
        writeRecord = null;
        currentWriteTimes = 0;
        needToWriteTimes = 0;
    }

    /**
     * 使用者名稱設定
     *
     * @param userName 帳號 bytes
     * @param length   總包數
     * @param idx      包號
     */
    public void w_05(@NonNull byte[] userName, byte length, byte idx) {
        // Sixteen bytes in all: two command bytes, four header bytes (a fixed byte, total name
        // length, chunk count, chunk number) and ten name bytes.
        byte[] packet = new byte[]{
                (byte) 0xA2, (byte) 0x00};
        byte[] header = new byte[]{
                (byte) 0x0B, (byte) userName.length,
                length, idx};
        byte[] name10 = new byte[10];

        // Chunk 1 takes the first ten bytes and chunk 2 the rest. Any other idx leaves ten zero
        // bytes.
        if (idx == 1) {
            name10 = Encryptor.getFirstTenBytes(userName);
        } else if (idx == 2) {
            name10 = Encryptor.getAfterTenBytes(userName);
        }

        packet = Encryptor.appendBytes(packet, header);
        packet = Encryptor.appendBytes(packet, name10);
        Encryptor.logData("W05 === > ", packet);

        currentWriteTimes++;
        // For a 14-byte name both chunks record 4 bytes, so each echo check compares the first 4
        // bytes of that chunk; a 7-byte name records all 7.
        int writeRecordLength = userName.length > 10 ? userName.length - 10 : userName.length;
        setWriteRecord(name10, writeRecordLength);

        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 5;
    }

    /**
     * 處理 w_05 的設定使用者名稱內容
     */
    public void doW_05() {
        // Called once to start, then again from case 5 after each confirmed echo. With two chunks,
        // count 0 sends 1/2, count 1 sends 2/2, and count 2 moves on; with one chunk, count 1
        // moves on.
        String userNameStr = userViewModel.getUserData().getName();
        // Without a name there is nothing to send, and the state and counters stay as they are.
        if (userNameStr == null) return;
        byte[] userName = userNameStr.getBytes();
        switch (currentWriteTimes) {
            case 0:
                if (needToWriteTimes == 1)
                    w_05(userName, (byte) 0x01, (byte) 0x01);
                else if (needToWriteTimes == 2) {
                    LogWrapper.showLog(Log.INFO, TAG, "W_05... 資料大小達到兩包！");
                    w_05(userName, (byte) 0x02, (byte) 0x01);
                }
                break;
            case 1:
                if (needToWriteTimes == 2)
                    w_05(userName, (byte) 0x02, (byte) 0x02);
                else {
                    resetWriteRecords();
                    stopShowLoading();
                    // Every chunk is confirmed, so the add-user flow continues on the user-code
                    // screen.
                    replaceFragment("TAG_USER_CODE", true);
                }
                break;
            case 2:
                resetWriteRecords();
                stopShowLoading();
                replaceFragment("TAG_USER_CODE", true);
                break;
        }
    }

    /**
     * 插入使用者編號
     */
    public void w_06() {
        byte[] packet = new byte[]{
                (byte) 0xA3, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};

        // Byte 15 and the echo key default to 0xFF. They change only when the combined code is
        // found in BleConstants.userCodes.
        byte[] key = new byte[]{(byte) 0xFF};
        String currentUserPwd = "";
        List<String> passcodeList = userViewModel.getLiveDataNewUser().getValue().getUserCode();
        if (passcodeList == null) return;

        if (!passcodeList.isEmpty()) {
            // A non-empty list must hold at least four entries, which are joined in order into the
            // lookup key.
            currentUserPwd = passcodeList.get(0) + passcodeList.get(1) + passcodeList.get(2) + passcodeList.get(3);
            Set<String> keys = BleConstants.userCodes.keySet();
            for (String str : keys) {
                if (str.equals(currentUserPwd)) {
                    try {
                        // The map value is a boxed Byte. A null value throws during unboxing, and
                        // the catch leaves the 0xFF default.
                        packet[15] = BleConstants.userCodes.get(str);
                        key[0] = packet[15];
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        Encryptor.logData("W06 === > ", packet);

        // The one-byte key is recorded so case 6 can compare it with byte 15 of the reply.
        setWriteRecord(key, key.length);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 6;
    }

    /**
     * W_17_FOREVER：有效時間 - 永遠有效 (0x01)
     */
    public void w_17_Forever() {
        byte[] packet = new byte[]{
                (byte) 0xAB, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01};
        Encryptor.logData("W_17_FOREVER === > ", packet);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        // 0x11 is 17, so the reply is handled by case 17.
        NOTIFY_DO_THING_STATUS = 0x11;
    }

    /**
     * W_17_Once：有效時間 - 一次性 (0x02)
     */
    public void w_17_Once() {
        byte[] packet = new byte[]{
                (byte) 0xAB, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02};
        Encryptor.logData("W_17_Once === > ", packet);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        // 0xAB is 171, which routes the reply to case 171.
        NOTIFY_DO_THING_STATUS = 0xAB;
    }

    /**
     * W_17_Recurring：有效時間 - 循環生效 (0x03)
     */
    public void w_17_Recurring(byte year, byte month, byte day, byte hour, byte mins, byte sec, byte monStart, byte monEnd, byte tuesStart, byte tuesEnd, byte wedStart, byte wedEnd) {
        // Bytes 3 to 8 carry a date and time, bytes 9 to 14 start and end pairs for three
        // weekdays, and byte 15 is mode 0x03. The state 0xAC is 172.
        byte[] packet = new byte[]{
                (byte) 0xAB, (byte) 0x00, (byte) 0x00, year,
                month, day, hour, mins,
                sec, monStart, monEnd, tuesStart,
                tuesEnd, wedStart, wedEnd, (byte) 0x03};
        Encryptor.logData("W_17_Recurring === > ", packet);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 0xAC;
    }

    /**
     * W_17_Temporary：有效時間 - 臨時有效期限 (0x04)
     */
    public void w_17_Temporary(byte startYear, byte startMonth, byte startDay, byte startHour, byte startMins, byte endYear, byte endMonth, byte endDay, byte endHour, byte endMins, byte endSec) {
        // Bytes 4 to 8 hold the start and bytes 9 to 14 the end. Byte 15 is mode 0x04, and the
        // state 0xAD is 173.
        byte[] packet = new byte[]{
                (byte) 0xAB, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                startYear, startMonth, startDay, startHour,
                startMins, endYear, endMonth, endDay,
                endHour, endMins, endSec, (byte) 0x04};

        Encryptor.logData("W_17_Temporary === > ", packet);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 0xAD;
    }

    /**
     * 有效時間設定
     *
     * @param autoLockValidTime 指定的有效時間
     */
    public void w_18(byte[] autoLockValidTime) {
        byte[] packet = new byte[]{
                (byte) 0xAC, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00};
        // The time goes in at offset 10, so at most six bytes fit in the 16-byte packet. The same
        // bytes are recorded for the echo check in case 18.
        System.arraycopy(autoLockValidTime, 0, packet, 10, autoLockValidTime.length);
        Encryptor.logData("W_18 === > ", packet);
        setWriteRecord(autoLockValidTime, autoLockValidTime.length);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 18;
    }

    /**
     * Here, and in the helpers that follow, the state is set before the command goes out, so the
     * reply is routed to the matching case.
     */
    public void w_13_forEdit_1(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 13001;
        blePacketHelper.w_13_1(userIndex);
    }

    public void w_13_forEdit_2(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 13002;
        blePacketHelper.w_13_2(userIndex);
    }

    public void w_19_0(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 190;
        blePacketHelper.w_19(userIndex);
    }

    public void w_19(byte userIndex) {
        // Both the state change and the command wait one second. Until then the previous state
        // stays in effect.
        new Handler().postDelayed(() -> {
            NOTIFY_DO_THING_STATUS = 19;
            blePacketHelper.w_19(userIndex);
        }, BleConstants.ONE_SECOND);
    }

    /**
     * Same layout as w_05, except header byte 0 is the edited user's index. Replies go to case 51.
     */
    public void w_05_update(byte userIndex, @NonNull byte[] userName, byte type, byte idx) {
        byte[] packet = new byte[]{
                (byte) 0xA2, (byte) 0x00};
        byte[] header = new byte[]{
                userIndex, (byte) userName.length,
                type, idx};
        byte[] name10 = new byte[10];

        if (idx == 1) {
            name10 = Encryptor.getFirstTenBytes(userName);
        } else if (idx == 2) {
            name10 = Encryptor.getAfterTenBytes(userName);
        }

        packet = Encryptor.appendBytes(packet, header);
        packet = Encryptor.appendBytes(packet, name10);
        Encryptor.logData("W05 === > ", packet);

        currentWriteTimes++;
        int writeRecordLength = userName.length > 10 ? userName.length - 10 : userName.length;
        setWriteRecord(name10, writeRecordLength);

        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 51;
    }

    /**
     * 依寫入次數分包寫入修改後的使用者名稱，全部寫完後送出 w_20
     */
    public void doW_05_update() {
        // Follows the same chunk sequence as doW_05, but the last step sends w_20 for the user's
        // index instead of opening a new screen.
        String userNameStr = userViewModel.getUserData().getName();
        byte idx = (byte) userViewModel.getUserData().getIndex();
        if (userNameStr == null) return;
        byte[] userName = userNameStr.getBytes();
        switch (currentWriteTimes) {
            case 0:
                if (needToWriteTimes == 1)
                    w_05_update(idx, userName, (byte) 0x01, (byte) 0x01);
                else if (needToWriteTimes == 2) {
                    LogWrapper.showLog(Log.INFO, TAG, "W_05_update... 資料大小達到兩包！");
                    w_05_update(idx, userName, (byte) 0x02, (byte) 0x01);
                }
                break;
            case 1:
                if (needToWriteTimes == 2)
                    w_05_update(idx, userName, (byte) 0x02, (byte) 0x02);
                else {
                    resetWriteRecords();
                    w_20(idx);
                }
                break;
            case 2:
                resetWriteRecords();
                w_20(idx);
                break;
        }
    }

    private void w_20(byte userIndex) {
        // Reply handled by case 20, which reads the saved name back a second later.
        NOTIFY_DO_THING_STATUS = 20;
        blePacketHelper.w_20(userIndex);
    }

    private void w_13_forEditOver_1(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 13003;
        blePacketHelper.w_13_1(userIndex);
    }

    private void w_13_forEditOver_2(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 13004;
        blePacketHelper.w_13_2(userIndex);
    }

    public void w_41(byte idx) {
        NOTIFY_DO_THING_STATUS = 41;
        blePacketHelper.w_41(idx);
    }

    public void w_21(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 21;
        blePacketHelper.w_21(userIndex);
    }

    public void w_22(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 22;
        blePacketHelper.w_22(userIndex);
    }

    /**
     * Same code lookup as w_06, but the code comes from the user being edited, and the reply goes
     * to case 61.
     */
    public void w_06_update() {
        byte[] packet = new byte[]{
                (byte) 0xA3, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};

        byte[] key = new byte[]{(byte) 0xFF};
        List<String> passcodeList = userViewModel.getLiveDataUser().getValue().getUserCode();
        String userPwd = "";
        if (passcodeList == null) return;
        if (!passcodeList.isEmpty()) {
            userPwd = passcodeList.get(0) + passcodeList.get(1) + passcodeList.get(2) + passcodeList.get(3);
            Set<String> keys = BleConstants.userCodes.keySet();
            for (String str : keys) {
                if (str.equals(userPwd)) {
                    try {
                        packet[15] = BleConstants.userCodes.get(str);
                        key[0] = packet[15];
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        Encryptor.logData("W06 === > ", packet);

        setWriteRecord(key, key.length);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, packet));
        NOTIFY_DO_THING_STATUS = 61;
    }

    public void w_23(byte userIndex) {
        NOTIFY_DO_THING_STATUS = 23;
        blePacketHelper.w_23(userIndex);
    }

    /**
     * notifyStateFlag picks which handleEvents case receives the acknowledgement, for example 33
     * after saving a valid time or 0x0CEA after case 21.
     */
    public void w_11(boolean needRtc, int notifyStateFlag){
        NOTIFY_DO_THING_STATUS = notifyStateFlag;
        blePacketHelper.w_11(needRtc);
    }

}
