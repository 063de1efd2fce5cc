/*
 * Hosts the lock's advanced-settings screens and relays their Bluetooth LE traffic. It swaps
 * fragments into one container and keeps the banner title, back icon and close/save icon in step
 * with the screen on top. It borrows the characteristic helper, packet helper and AES key from the
 * main activity. Each w_ method stores the reply code it expects in NOTIFY_DO_THING_STATUS before
 * or right after sending. The broadcast receiver passes every notification to handleEvents, which
 * decrypts it and acts on that stored code. The handler often chains the next command, so a single
 * user action can run several round trips.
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
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProviders;

import java.util.Arrays;
import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.enumerations.Position;
import tw.com.lordelia.smartdoorlock.enumerations.Time;
import tw.com.lordelia.smartdoorlock.enumerations.Volume;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;
import tw.com.lordelia.smartdoorlock.fragments.DoorDirectionFragment;
import tw.com.lordelia.smartdoorlock.fragments.FactoryResetFragment;
import tw.com.lordelia.smartdoorlock.fragments.FragmentFactory;
import tw.com.lordelia.smartdoorlock.fragments.LockStatusFragment;
import tw.com.lordelia.smartdoorlock.fragments.OnHolidayFragment;
import tw.com.lordelia.smartdoorlock.fragments.UserCodeSleepFragment;
import tw.com.lordelia.smartdoorlock.model.EventLog;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.utils.BlePacketHelper;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.AutoLockSettingsViewModel;
import tw.com.lordelia.smartdoorlock.viewmodels.EventLogViewModel;
import tw.com.lordelia.smartdoorlock.viewmodels.ResetAdminPasswordViewModel;

/**
 * Implements the presenter's view contract, so fragments made through FragmentFactory reach this
 * activity through ActivityPresenter calls such as replaceFragment and
 * replaceFragmentDecidedByActivity.
 */
public final class AdvancedSettingsActivity extends BaseAppCompatActivity implements ActivityContract.View
{
    public final String TAG = AdvancedSettingsActivity.class.getSimpleName();

    private ActivityPresenter activityPresenter;
    private FragmentHelper fragmentHelper;

    private CharacteristicHelper characteristicHelper;
    /**
     * Same instance the main activity holds, so commands sent from here go over the main
     * activity's existing connection.
     */
    public BlePacketHelper blePacketHelper;

    /**
     * These fragment references are filled by handleEvents when a read reply arrives, then reused
     * by later replies in the same flow. For example, case 7 looks up doorDirectionFragment and
     * case 332 uses it.
     */
    private DoorDirectionFragment doorDirectionFragment;
    private LockStatusFragment lockStatusFragment;
    private UserCodeSleepFragment userCodeSleepFragment;
    private OnHolidayFragment onHolidayFragment;
    private FactoryResetFragment factoryResetFragment;

    private EventLogViewModel eventLogViewModel;
    private AutoLockSettingsViewModel autoLockSettingsViewModel;
    private ResetAdminPasswordViewModel resetAdminPasswordViewModel;

    private ConstraintLayout loadingLayout;
    private TextView txtTitle;
    private ImageView imgBack, imgClose;

    /**
     * Snapshot of the lock shown in the main activity, read once in onCreate and not observed. The
     * factory-reset reply uses its identification to find the database rows to delete.
     */
    public LockData currentLock;
    /**
     * Registered in onCreate and unregistered in onDestroy, so notifications reach handleEvents
     * only while this activity exists.
     */
    private BroadcastReceiver mGattUpdateReceiver = new GattUpdateReceiver();
    /**
     * Key used to decrypt every notification in handleEvents and to encrypt the packets that w_28
     * and w_28_1 build themselves.
     */
    private byte[] aesKey = null;

    /**
     * The tapped view is disabled while its action runs and re-enabled afterwards, so a repeated
     * tap during the work does nothing.
     */
    private final View.OnClickListener clickListenerLambda = v ->
    {
        v.setEnabled(false);

        switch (v.getId())
        {
            case R.id.imgBack:
                // Back first unwinds fragment screens. Only on the root settings screen does it
                // close the activity.
                if (fragmentHelper.getBackStackEntryCount() > 0) popBackStack();
                else finish();
                break;

            case R.id.imgClose:
                // The tag is set by replaceFragment and popBackStack. While the event-log screen
                // is shown it reads "saveLog", and a tap asks the event-log view model to save
                // instead of closing.
                if (imgClose.getTag() == "saveLog") eventLogViewModel.setIsSaveLogClicked(true);
                else finish();
                break;

        }

        v.setEnabled(true);
    };

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        // The main activity must already exist here. Its helpers and key are reused rather than
        // rebuilt, so this screen talks to the lock it is connected to.
        MainActivity mainActivity = MainApplication.getMainActivity();
        characteristicHelper = mainActivity.characteristicHelper;
        blePacketHelper = mainActivity.blePacketHelper;
        aesKey = mainActivity.aesKey;

        LogWrapper.showLog(Log.DEBUG, TAG, "註冊GattUpdateReceiver");
        // Registered before the first fragment is shown, so replies to commands a fragment sends
        // on start are not missed.
        registerReceiver(mGattUpdateReceiver, Tools.makeGattUpdateIntentFilter());

        currentLock = mainActivity.getLocksViewModel().getLiveDataLock().getValue();

        activityPresenter = new ActivityPresenter(this);
        fragmentHelper = new FragmentHelper(getSupportFragmentManager());

        eventLogViewModel = ViewModelProviders.of(this).get(EventLogViewModel.class);
        autoLockSettingsViewModel = ViewModelProviders.of(this).get(AutoLockSettingsViewModel.class);
        resetAdminPasswordViewModel = ViewModelProviders.of(this).get(ResetAdminPasswordViewModel.class);

        // The root screen is not added to the back stack, so a back press on it reaches finish
        // instead of leaving an empty container.
        replaceFragment("TAG_ADVANCED_SETTINGS", false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LogWrapper.showLog(Log.DEBUG, TAG, "註銷GattUpdateReceiver");
        // Pairs with the registration in onCreate. Without it the receiver would keep calling
        // handleEvents after the activity is gone.
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Runs from setContentView inside onCreate, so the banner views are bound before onCreate
     * calls replaceFragment, which uses imgClose and txtTitle.
     */
    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        loadingLayout = findViewById(R.id.loadings_advanced_settings);
        txtTitle = findViewById(R.id.txtTitle);
        imgBack = findViewById(R.id.imgBack);
        imgClose = findViewById(R.id.imgClose);

        imgBack.setOnClickListener(clickListenerLambda);
        imgClose.setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onBackPressed()
    {
        // Same rule as the back icon: pop a settings screen if one is stacked, otherwise use the
        // default back handling.
        if (fragmentHelper.getBackStackEntryCount() > 0) popBackStack();
        else super.onBackPressed();
    }

    @Override
    public void finishActivity()
    {
        finish();
    }

    /*region//Fragment處理*/

    /**
     * 設定左右圖示是否顯示
     * @param displayBackButton 是否顯示左圖示
     * @param displayCloseButton 是否顯示右圖示
     */
    @Override
    public void setBannerButtonVisibility(boolean displayBackButton, boolean displayCloseButton)
    {
        // INVISIBLE rather than GONE keeps each icon's space in the layout, so the title does not
        // shift when an icon is hidden.
        imgBack.setVisibility(displayBackButton ? View.VISIBLE : View.INVISIBLE);
        imgClose.setVisibility(displayCloseButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called when a setting flow ends or a read reply has the wrong header. For the listed screens
     * it returns to the previous screen and hides the loading overlay. Any other tag does nothing.
     */
    @Override
    public void replaceFragmentDecidedByActivity(@NonNull String tag)
    {
        switch (tag)
        {
            case "TAG_DOOR_DIRECTION":
            case "TAG_LOCK_STATUS":
            case "TAG_AUTO_LOCK":
            case "TAG_ON_HOLIDAY":
            case "TAG_USER_CODE_SLEEP":
            case "TAG_RESET_ADMIN_PASSWORD":
                popBackStack();
                stopShowLoading();
                break;
        }
    }

    /**
     * 由Activity替換Fragment
     * @param addToBackStack 是否加入返回鍵堆疊，false不加入
     * @param tag Fragment標籤
     */
    @Override
    public void replaceFragment(@NonNull String tag, boolean addToBackStack)
    {
        BaseFragment fragment = FragmentFactory.newInstance(tag, activityPresenter);

        switch (tag)
        {
            // The root screen shows only the close icon, has no slide animation and resets the
            // close icon from a possible save state.
            case "TAG_ADVANCED_SETTINGS":
                imgClose.setTag("close");
                imgClose.setImageResource(R.drawable.icon_close_0);
                replaceFragment(fragment, addToBackStack, false, R.string.advanced_settings, false, true);
                break;

            case "TAG_RESET_ADMIN_PASSWORD":
                replaceFragment(fragment, addToBackStack, true, R.string.reset_admin_password, true, false);
                break;

            case "TAG_LOCK_STATUS":
                replaceFragment(fragment, addToBackStack, true, R.string.lock_status, true, false);
                break;

            // This is the only screen that turns the close icon into a save icon. popBackStack
            // restores it once the stack is empty.
            case "TAG_EVENT_LOGS":
                imgClose.setTag("saveLog");
                imgClose.setImageResource(R.drawable.saveicon);
                replaceFragment(fragment, addToBackStack, true, R.string.event_logs, true, false);
                break;

            case "TAG_AUTO_LOCK":
                replaceFragment(fragment, addToBackStack, true, R.string.auto_lock, true, false);
                break;

            // Marks this door-direction screen as opened from advanced settings. The cast relies
            // on the factory returning a DoorDirectionFragment for this tag.
            case "TAG_DOOR_DIRECTION":
                ((DoorDirectionFragment) fragment).setCaller(Caller.ADVANCED_SETTINGS);
                replaceFragment(fragment, addToBackStack, true, R.string.door_direction, true, false);
                break;

            case "TAG_ON_HOLIDAY":
                replaceFragment(fragment, addToBackStack, true, R.string.on_holiday, true, false);
                break;

            case "TAG_USER_CODE_SLEEP":
                replaceFragment(fragment, addToBackStack, true, R.string.user_code_sleep, true, false);
                break;

            case "TAG_FACTORY_RESET":
                replaceFragment(fragment, addToBackStack, true, R.string.factory_reset, true, false);
                break;
        }
    }

    /**
     * 顯示讀取圖示
     */
    public void showLoading()
    {
        // Posted to the UI thread so it can be called from any thread. The visibility check skips
        // a redundant change.
        runOnUiThread(() ->
        {
            if (loadingLayout.getVisibility() == View.VISIBLE) return;
            loadingLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 停止顯示讀取圖示
     */
    public void stopShowLoading()
    {
        runOnUiThread(() ->
        {
            if (loadingLayout.getVisibility() == View.INVISIBLE) return;
            loadingLayout.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * 設定當前Banner標題
     * @param resId 字串資源id
     */
    private void setCurrentTitle(int resId)
    {
        txtTitle.setText(resId);
    }

    /**
     * 主要取代Fragment的方法
     * @param fragment Fragment物件
     * @param addToBackStack 是否加入返回鍵堆疊，不加入為false
     * @param setTransition 是否設定動畫，不設定為false
     * @param resId 字串資源id
     * @param displayBackButton 是否顯示左圖示
     * @param displayCloseButton 是否顯示右圖示
     */
    private void replaceFragment(@NonNull BaseFragment fragment, boolean addToBackStack, boolean setTransition, int resId, boolean displayBackButton, boolean displayCloseButton)
    {
        // Every sub-screen slides horizontally; only the root screen is swapped without animation.
        int transition = setTransition ? FragmentHelper.HORIZONTAL_SLIDE_IN_AND_OUT : FragmentHelper.NO_ANIMATION;
        fragmentHelper.replace(R.id.fragmentContainer, fragment, addToBackStack, transition);
        setCurrentTitle(resId);
        setBannerButtonVisibility(displayBackButton, displayCloseButton);
    }

    private void popBackStack()
    {
        // The immediate pop makes the back-stack count checked just below reflect the pop already.
        fragmentHelper.popBackStackImmediate();

        // Once back at the root screen, the banner is reset to the same state the
        // TAG_ADVANCED_SETTINGS case sets.
        if (fragmentHelper.getBackStackEntryCount() == 0)
        {
            imgClose.setTag("close");
            imgClose.setImageResource(R.drawable.icon_close_0);
            setCurrentTitle(R.string.advanced_settings);
            setBannerButtonVisibility(false, true);
        }
    }

    /*endregion*/

    /*region//BLE溝通處理*/

    /**  存儲需要對比的指令模板 */
    private byte[] writeRecord = null;
    /**  事件記錄狀態追蹤 */
    private int currentLogIndex = 0;

    /**
     * Each w_ method sets this to the reply it expects, for example 7 for w_07, 281 for the second
     * username packet, and 311 for a volume change. The 33x codes are passed through w_11 for the
     * time-sync reply. 999, set on errors, matches no case, so later notifications are ignored
     * until the next command sets a new code.
     */
    private int NOTIFY_DO_THING_STATUS = 0;   // 目前等待回應的指令狀態

    /**
     * 處理BLE傳來的資料
     * @param byteArrayData byte陣列資料
     */
    private void handleEvents(@NonNull byte[] byteArrayData)
    {
        //收到通知，立即解碼
        byte[] notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "解密");

        // 0xC2封包不處理
        if( notifyData[0] == BleConstants.N40 ) return;

        // The first decryption above only filters out N40 packets. Each case decrypts the raw
        // bytes again with its own label before reading fields, and byte 0 of the result is the
        // reply header checked in each case.
        switch ( NOTIFY_DO_THING_STATUS )
        {
            // Reply to w_07. Byte 15 equal to 0xFF means the lock accepted the direction. Success
            // then chains w_11 with code 332, whose reply is handled below through the fragment
            // cached here.
            case 7: //鎖實際的開門方向設定
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N07");
                doorDirectionFragment = (DoorDirectionFragment) fragmentHelper.findFragmentByTag("TAG_DOOR_DIRECTION");

                if (notifyData[0] != BleConstants.N07) //A4
                {
                    onPacketNumberNotMatch();
                    doorDirectionFragment.setDoorDirectionSuccess(false);
                }
                else
                {
                    doorDirectionFragment.setDoorDirectionSuccess(notifyData[15] == (byte)0xFF);

                    w_11(true, 332);
                }
                break;

            // Reply to w_16 with the factory password. Only an 0xAA header is acted on. 0xFF in
            // byte 15 sends the reset command w_39, any other value reports a wrong password, and
            // other headers are dropped silently.
            case 162:  //回應原廠密碼驗證
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N16");

                if (notifyData[0] == (byte)0xAA) //AA
                {
                    factoryResetFragment = (FactoryResetFragment) fragmentHelper.findFragmentByTag("TAG_FACTORY_RESET");

                    if (notifyData[15] == (byte)0xFF)
                        w_39();
                    else
                        factoryResetFragment.onPwdFail();
                }
                break;

            // Reply to w_24. The header must match N24, and Tools compares the reply with the
            // command stored in writeRecord. On a match the record is cleared and w_25 requests
            // the new admin password.
            case 24: //回應event log和admin password是否讀取成功
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N24");

                if (notifyData[0] != BleConstants.N24) //B2
                {
                    onPacketNumberNotMatch();
                    break;
                }

                if (!Tools.isNotifyEqualWriteRecord(writeRecord, notifyData, 4))
                {
                    onPacketSaveFail();
                    break;
                }

                resetWriteRecords();
                w_25();

                break;

            // 0xFF in byte 15 marks the password change as sent. Either way, w_11 with code 331
            // then syncs time, and that reply is handled in case 331.
            case 25:    //回應admin password取得新admin密碼
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N25");

                if (notifyData[0] != BleConstants.N25) //B3
                {
                    onPacketNumberNotMatch();
                    break;
                }

                resetAdminPasswordViewModel.setTransmitResult(notifyData[15] == (byte)0xFF);
                w_11(true, 331);
                break;

            case 26:    //回應Event Log總數
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N26");

                if (notifyData[0] != (byte)0xB4) //B4
                    break;

                // Byte 15 is read unsigned, and 0xFF means no logs. For example, 0x2A gives 42,
                // 0x80 gives 128 thanks to the mask, and 0xFF gives 0.
                int eventLogCount = notifyData[15] != (byte)0xFF ? (0xFF & notifyData[15]) : 0;
                eventLogViewModel.setEventLogCount(eventLogCount);
                break;

            case 27:    //回應Event Log內容
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N27");

                if (notifyData[0] != (byte)0xB5) //B5
                    break;

                // Byte 7 is signed, so codes 0x80 and above become negative and are dropped, along
                // with any index past the end of LOG_STRINGS.
                int logIndex = notifyData[7];
                if (logIndex < 0 || logIndex >= BleConstants.LOG_STRINGS.length)
                    break;

                // Byte 6 equal to 0x01 means a username follows in further packets. The date joins
                // bytes 8 and 9 with no separator before the first slash, then bytes 10 and 11.
                // The time is built from bytes 12 and 13.
                boolean hasMore = notifyData[6] == (byte)0x01;
                String date = Tools.byteToString(notifyData[8]) + Tools.byteToString(notifyData[9]) + "/" + Tools.byteToString(notifyData[10]) + "/" + Tools.byteToString(notifyData[11]);
                String time = Tools.byteToString(notifyData[12]) + ":" + Tools.byteToString(notifyData[13]);
                String log = BleConstants.LOG_STRINGS[logIndex];
                // Event codes 0x0F and 0x10 place the username after the log text; every other
                // code places it in front.
                Position usernamePosition =
                        (notifyData[7] == 0x0F || notifyData[7] == 0x10) ?
                                Position.BEHIND : Position.FRONT;

                EventLog tempLog = new EventLog();
                tempLog.setDate(date);
                tempLog.setTime(time);
                tempLog.setLog(log);
                tempLog.setUsernamePosition(usernamePosition);

                // With a username pending, the entry waits in the view model's temporary slot, and
                // w_28 requests the name using byte 5 as the index. Otherwise the entry is added
                // to the list at once.
                if (hasMore)
                {
                    eventLogViewModel.addTempEventLog(tempLog);
                    w_28(notifyData[5]);
                }
                else
                    eventLogViewModel.addEventLog(tempLog);
                break;

            case 28:    //回應Event Log內容01
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N028");

                if (notifyData[0] != (byte)0xB6) //B6
                    break;

                // The name length is byte 3, capped at 10 and at the bytes left after offset 6; a
                // negative byte gives 0. For a 16-byte packet, byte 3 = 7 copies 7 bytes, byte 3 =
                // 14 copies 10, and byte 3 = -3 copies none.
                int usernameLength = Math.max(0, Math.min(Math.min(notifyData[3], 10), notifyData.length - 6));
                byte[] currentUsername = new byte[usernameLength];
                System.arraycopy(notifyData, 6, currentUsername, 0, currentUsername.length);

                EventLog log1 = eventLogViewModel.getTempEventLog();
                // new String(byte[]) decodes with the platform default charset.
                if (log1 != null) log1.setUsername(new String(currentUsername));

                // Names longer than 10 bytes need a second packet, requested with the index that
                // w_28 stored. Shorter names complete the temporary entry, which is then added to
                // the list.
                if (notifyData[3] > 10)
                    w_28_1((byte)currentLogIndex);
                else
                {
                    if (log1 != null) eventLogViewModel.addEventLog(log1);
                }
                break;

            case 281:    //回應Event Log內容02
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N28_1");

                if (notifyData[0] != (byte)0xB6) //B6
                    break;

                // The second packet carries byte 3 minus 10 bytes, capped by the packet size. For
                // example, byte 3 = 14 copies 4 bytes from offset 6, and that text is set as the
                // username before the entry is added.
                int usernameLength2 = Math.max(0, Math.min(notifyData[3] - 10, notifyData.length - 6));
                byte[] currentUsername2 = new byte[usernameLength2];
                System.arraycopy(notifyData, 6, currentUsername2, 0, currentUsername2.length);

                EventLog log2 = eventLogViewModel.getTempEventLog();
                if (log2 != null)
                {
                    log2.setUsername(new String(currentUsername2));
                    eventLogViewModel.addEventLog(log2);
                }
                break;

            // Reply to w_29, reached after case 421. A wrong header leaves the auto-lock screen.
            // Byte 14 equal to 0x00 means enabled, and byte 15 is the lock time. Both go to the
            // view model, and loading ends here because this is the last read of the chain.
            case 29:    //回應目前的自動上鎖狀態
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N29");

                if (notifyData[0] != BleConstants.N29) //B7
                {
                    replaceFragmentDecidedByActivity("TAG_AUTO_LOCK");
                    break;
                }

                boolean autoLockSettingEnabled = notifyData[14] == (byte) 0x00;
                byte autoLockTime = notifyData[15];
                autoLockSettingsViewModel.syncAutoLockSettings(autoLockSettingEnabled, autoLockTime);
                stopShowLoading();

                break;

            // Reply to w_30, sent from case 422. The settings echoed by the lock are synced, then
            // w_11 with code 333 syncs time, and that reply's success closes the auto-lock screen.
            case 30:    //回應自動上鎖設定
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N30");

                if (notifyData[0] != BleConstants.N30) //B8
                {
                    onPacketNumberNotMatch();
                    break;
                }

                boolean autoLockStatus = notifyData[14] == (byte) 0x00; //00打開 01關閉
                byte autoLockTime1 = notifyData[15];
                autoLockSettingsViewModel.syncAutoLockSettings(autoLockStatus, autoLockTime1);
                w_11(true, 333);
                break;

            // Reply to w_31. Byte 15 maps 0x00 to LOUDER, 0x02 to MUTE and any other value to
            // NORMAL. The fragment looked up here is reused by cases 311, 32, 33, 3301 and 3305.
            case 31:    //回應音量狀態
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N31");

                if (notifyData[0] != (byte)0xB9) //B9
                {
                    replaceFragmentDecidedByActivity("TAG_LOCK_STATUS");
                    break;
                }

                lockStatusFragment = (LockStatusFragment) fragmentHelper.findFragmentByTag("TAG_LOCK_STATUS");

                Volume currentVolume = Volume.NORMAL;

                if (notifyData[15] == (byte)0x00)
                    currentVolume = Volume.LOUDER;
                if (notifyData[15] == (byte)0x02)
                    currentVolume = Volume.MUTE;

                lockStatusFragment.setLockVolumeStatus(currentVolume);
                break;

            // The volume change reply shares the read header. Any other header is ignored, leaving
            // the state at 311. A match reports the new level and chains w_11 with code 3305.
            case 311:    //回應音量設定
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N31_1");

                if (notifyData[0] == (byte)0xB9) //B9 音量設定和讀取是同一碼
                {
                    Volume currentVolume2 = Volume.NORMAL;

                    if (notifyData[15] == (byte)0x00)
                        currentVolume2 = Volume.LOUDER;
                    if (notifyData[15] == (byte)0x02)
                        currentVolume2 = Volume.MUTE;

                    lockStatusFragment.onSettingVolumeOver(currentVolume2);
                    w_11(true, 3305);
                }
                break;

            case 32:    //回應鎖內電量狀態
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N32");

                if (notifyData[0] != (byte)0xBA) //BA
                {
                    replaceFragmentDecidedByActivity("TAG_LOCK_STATUS");
                    break;
                }

                // The signed byte becomes the text shown, for example 0x50 gives "80%".
                byte batteryPercentage = notifyData[15];
                lockStatusFragment.setLockBatteryPercentage((int) batteryPercentage + "%");
                break;

            case 33:    //回應時間狀態
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33");

                if (notifyData[0] != BleConstants.N33) //BB
                {
                    replaceFragmentDecidedByActivity("TAG_LOCK_STATUS");
                    break;
                }

                // The date comes from DateTimeTool reading the packet, and hour and minute come
                // from bytes 12 and 13. They are passed to the fragment in a map keyed by Time.
                String currentDate = DateTimeTool.getDateFromBytes(notifyData);
                String currentHour = DateTimeTool.byteToStr(notifyData[12]);
                String currentMinute = DateTimeTool.byteToStr(notifyData[13]);

                HashMap<Time, String> timeData = new HashMap<>();
                timeData.put(Time.DATE, currentDate);
                timeData.put(Time.HOUR_OF_DAY, currentHour);
                timeData.put(Time.MINUTE, currentMinute);
                lockStatusFragment.setLockTime(timeData);
                break;

            // Code 3301 is not set anywhere in this class. It is reached only when w_11 is called
            // with it from elsewhere, and it reports the lock's time after a phone-side time set.
            case 3301:    //回應時間設定(手機端)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_01");

                if (notifyData[0] != BleConstants.N33) //BB
                {
                    onPacketSaveFail();
                    break;
                }

                String currentDate2 = DateTimeTool.getDateFromBytes(notifyData);
                String currentHour2 = DateTimeTool.byteToStr(notifyData[12]);
                String currentMinute2 = DateTimeTool.byteToStr(notifyData[13]);

                HashMap<Time, String> timeData2 = new HashMap<>();
                timeData2.put(Time.DATE, currentDate2);
                timeData2.put(Time.HOUR_OF_DAY, currentHour2);
                timeData2.put(Time.MINUTE, currentMinute2);
                lockStatusFragment.onSettingRtcOver(timeData2);
                break;

            case 3305:    //回應時間設定(鎖端)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_05");

                // For every time-sync reply, 33xx, success needs the N33 header and byte 7 equal
                // to 0x01. Anything else shows the saving-error dialog.
                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    lockStatusFragment.onRtcOver();
                break;

            // Loading ends before the check, so the overlay is cleared on failure as well as on
            // success.
            case 331:    //回應時間設定(admin password)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_1");
                stopShowLoading();

                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    resetAdminPasswordViewModel.setIsRtcOver(true);
                break;

            case 332:    //回應時間設定(開門方向)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_2");

                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    doorDirectionFragment.onRtcOver();
                break;

            case 333:    //回應時間設定(自動上鎖)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_3");

                // On success the auto-lock screen is closed through
                // replaceFragmentDecidedByActivity.
                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    replaceFragmentDecidedByActivity("TAG_AUTO_LOCK");
                break;

            case 334:    //回應時間設定(休假狀態)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_4");

                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    replaceFragmentDecidedByActivity("TAG_ON_HOLIDAY");
                break;

            case 335:    //回應時間設定(UserCodeSleep)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_5");

                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    userCodeSleepFragment.onRtcOver();
                break;

            case 336:    //回應時間設定(Event Log)
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N33_6");

                if (notifyData[0] != BleConstants.N33 || notifyData[7] != (byte)0x01)
                    onPacketSaveFail();
                else
                    eventLogViewModel.setIsRtcOver(true);
                break;

            // Reply to w_35. Byte 15 equal to 0x01 means holiday mode is on. The fragment cached
            // here is the one case 36 reports to.
            case 35:    //回應休假狀態
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N35");

                if (notifyData[0] != BleConstants.N35) //BD
                {
                    replaceFragmentDecidedByActivity("TAG_ON_HOLIDAY");
                    break;
                }

                onHolidayFragment = (OnHolidayFragment) fragmentHelper.findFragmentByTag("TAG_ON_HOLIDAY");

                onHolidayFragment.setOnHolidayStatus(notifyData[15] == 0x01);
                break;

            case 36:    //回應休假狀態設定
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N36_6");

                if (notifyData[0] != (byte)0xBD) //BD
                {
                    onPacketNumberNotMatch();
                    break;
                }

                // After reporting the new holiday state, w_11 with code 334 syncs time, and that
                // reply's success closes the holiday screen.
                boolean isHolidayStatus = notifyData[15] == 0x01;
                onHolidayFragment.onSettingHolidayModeOver(isHolidayStatus);
                w_11(true, 334);
                break;

            // Reply to w_37. Byte 11 is the on/off flag, and bytes 12 to 15 are start hour, start
            // minute, end hour and end minute. A wrong header is dropped without hiding the
            // loading overlay. The fragment cached here serves cases 38 and 335.
            case 37:    //回應週開放時間狀態
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N37");

                if (notifyData[0] != (byte)0xBF) //BF
                    break;

                userCodeSleepFragment = (UserCodeSleepFragment) fragmentHelper.findFragmentByTag("TAG_USER_CODE_SLEEP");

                boolean codeSleepStatus = notifyData[11] == 0x01;
                String startHour = DateTimeTool.byteToStr(notifyData[12]);
                String startMinute = DateTimeTool.byteToStr(notifyData[13]);
                String endHour = DateTimeTool.byteToStr(notifyData[14]);
                String endMinute = DateTimeTool.byteToStr(notifyData[15]);
                userCodeSleepFragment.setUserCodeSleepStatus(codeSleepStatus, startHour, startMinute, endHour, endMinute);
                stopShowLoading();

                break;

            case 38:    //回應週開放時間狀態設定
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N38");

                if (notifyData[0] != (byte)0xC0) //C0
                {
                    onPacketNumberNotMatch();
                    break;
                }

                // Same byte layout as case 37. After the fragment is told, w_11 with code 335
                // syncs time.
                boolean newCodeSleepStatus = notifyData[11] == 0x01;
                String newStartHour = DateTimeTool.byteToStr(notifyData[12]);
                String newStartMinute = DateTimeTool.byteToStr(notifyData[13]);
                String newEndHour = DateTimeTool.byteToStr(notifyData[14]);
                String newEndMinute = DateTimeTool.byteToStr(notifyData[15]);
                userCodeSleepFragment.onSettingUserCodeSleepOver(newCodeSleepStatus, newStartHour, newStartMinute, newEndHour, newEndMinute);
                w_11(true, 335);
                break;

            // Reply to w_39, sent from case 162. 0xFF in byte 15 means the lock was reset.
            case 39:    //回應恢復原廠設定
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N39");

                if (notifyData[0] != (byte)0xC1) //C1
                    break;

                boolean factoryResetResult = notifyData[15] == (byte)0xFF;
                // Database work runs off the UI thread. Only after a successful reset are the
                // master-lock and user-lock rows matching the current lock's identification
                // deleted, each with the geofence stored under that row's lock id. The fragment is
                // told the result in every case, from this background thread.
                AsyncTask.execute(() ->
                {
                    LockDatabase database = LockDatabase.getDatabase(getApplicationContext());
                    byte[] usernameByte = currentLock.getIdentification();
                    MasterLock apiLock = database.masterLockDao().getByUserID(usernameByte);
                    if (factoryResetResult && apiLock != null)
                    {
                        byte[] lockIdBytes = apiLock.getLock_id();
                        LogWrapper.showLog(Log.INFO, TAG, "刪除鎖體：" + currentLock.getName());
                        database.masterLockDao().delete(apiLock);

                        GeoFence tempGeoFence = database.geoFenceDao().getByLockID(lockIdBytes);
                        if (tempGeoFence != null)
                        {
                            LogWrapper.showLog(Log.INFO, TAG, "刪除GeoFence：" + Arrays.toString(tempGeoFence.getLock_id()));
                            database.geoFenceDao().delete(tempGeoFence);
                        }
                    }

                    UserLock uLock = database.userLockDao().getByUserID(usernameByte);
                    if(factoryResetResult && uLock != null)
                    {
                        byte[] lockIdBytes = uLock.getLock_id();
                        LogWrapper.showLog(Log.INFO, TAG, "刪除鎖體：" + currentLock.getName());
                        database.userLockDao().delete(uLock);

                        GeoFence tempGeoFence = database.geoFenceDao().getByLockID(lockIdBytes);
                        if (tempGeoFence != null)
                        {
                            LogWrapper.showLog(Log.INFO, TAG, "刪除GeoFence：" + Arrays.toString(tempGeoFence.getLock_id()));
                            database.geoFenceDao().delete(tempGeoFence);
                        }
                    }

                    factoryResetFragment.onFactoryResetOver(factoryResetResult);
                });

                break;

            // Reply to w_42. Byte 15 equal to 1 means button locking is on. The chain continues
            // with w_29, so opening the auto-lock screen reads both settings.
            case 421:    //回應內側按鈕設定01
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N42-1");

                if (notifyData[0] != BleConstants.N42) //C3
                {
                    replaceFragmentDecidedByActivity("TAG_AUTO_LOCK");
                    break;
                }

                boolean buttonLockSetting1 = notifyData[15] == 1;
                autoLockSettingsViewModel.syncButtonLockSettings(buttonLockSetting1);
                w_29();
                break;

            // Reply to w_43. After syncing the button setting, the auto-lock pair held in the view
            // model is written back with w_30, mapping enabled to 0x00 and disabled to 0xFF. If
            // the pair or either value is missing, nothing more is sent.
            case 422:    //回應內側按鈕設定02
                notifyData = Encryptor.aesDecrypt(aesKey, byteArrayData, "N42-2");

                if (notifyData[0] != BleConstants.N42) //C3
                {
                    onPacketNumberNotMatch();
                    break;
                }

                boolean buttonLockSetting2 = notifyData[15] == 1;
                autoLockSettingsViewModel.syncButtonLockSettings(buttonLockSetting2);
                Pair<Boolean, Integer> autoLockSettings = autoLockSettingsViewModel.getLiveDataAutoLockSettings().getValue();
                if (autoLockSettings == null || autoLockSettings.first == null || autoLockSettings.second == null) return;

                // A Handler created without a looper binds to the calling thread's looper.
                // onReceive runs on the main thread by default, so w_30 is sent 500 ms later on
                // that thread.
                new Handler().postDelayed(
                        () -> w_30((byte)(autoLockSettings.first ? 0x00 : 0xFF), autoLockSettings.second), 500
                );
                break;
        }
    }

    /**
     * Copies length bytes starting at offset, so later changes to the caller's array do not alter
     * the stored record.
     */
    private void setWriteRecord(byte[] origin, int offset, int length)
    {
        writeRecord = new byte[length];
        System.arraycopy(origin, offset, writeRecord, 0, writeRecord.length);
    }

    private void resetWriteRecords()
    {
        writeRecord = null;
    }

    /**
     * 當收到的通知與指令內容不符合時顯示Dialog
     */
    private void onPacketNumberNotMatch()
    {
        // 999 matches no case in handleEvents, so notifications after this are ignored until a w_
        // call sets a new code.
        NOTIFY_DO_THING_STATUS = 999;
        blePacketHelper.showPacketNumberNotMatchDialog(getSupportFragmentManager(), this);
        stopShowLoading();
    }

    /**
     * 當儲存失敗時顯示Dialog
     */
    private void onPacketSaveFail()
    {
        NOTIFY_DO_THING_STATUS = 999;
        blePacketHelper.showSavingErrorDialog(getSupportFragmentManager(), this);
        stopShowLoading();
    }

    /**
     * 發送指令並儲存指令內容
     * @param command 指令內容
     */
    public void w_24(byte[] command)
    {
        // The whole command is kept so case 24 can compare the lock's reply with what was sent.
        setWriteRecord(command, 0, command.length);
        NOTIFY_DO_THING_STATUS = 24;
        blePacketHelper.w_24(command);
    }

    /**
     * 重設admin密碼
     */
    public void w_25()
    {
        NOTIFY_DO_THING_STATUS = 25;
        blePacketHelper.w_25();
    }

    /**
     * 讀取event log總數
     */
    public void w_26()
    {
        NOTIFY_DO_THING_STATUS = 26;
        blePacketHelper.w_26();
    }

    /**
     * 讀取某個開關鎖事件log
     * @param eventIndex event log編號
     */
    public void w_27(byte eventIndex)
    {
        NOTIFY_DO_THING_STATUS = 27;
        blePacketHelper.w_27(eventIndex);
    }

    /**
     * 讀取event log username01
     * @param eventIndex event log編號
     */
    public void w_28(byte eventIndex)
    {
        currentLogIndex = eventIndex;
        // Built here instead of through blePacketHelper. The 0xB6 header sits in byte 0, the
        // literal at index 14 is overwritten with the event index, and byte 15 equal to 1 asks for
        // the first name part. The index is saved so w_28_1 can request the second part.
        byte[] command = {(byte)0xB6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
        command[14] = eventIndex;
        Encryptor.logData("W28-1 === > ", command);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, command));
        NOTIFY_DO_THING_STATUS = 28;
    }

    /**
     * 讀取event log username02
     * @param eventIndex event log編號
     */
    public void w_28_1(byte eventIndex)
    {
        currentLogIndex = 0;
        // Same layout as w_28 except that byte 15 equal to 2 asks for the second name part. The
        // stored index is cleared because no further part follows.
        byte[] command = {(byte)0xB6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2};
        command[14] = eventIndex;
        Encryptor.logData("W28-2 === > ", command);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, command));
        NOTIFY_DO_THING_STATUS = 281;
    }

    /**
     * 有變動值時傳遞異動答覆
     * @param isAdminSetting 是否為Admin操作
     * @param statusCode 狀態碼
     */
    public void w_11(boolean isAdminSetting, int statusCode)
    {
        // The caller picks the code, so the time-sync reply is routed to the matching 33xx case,
        // for example 332 after a door-direction change.
        NOTIFY_DO_THING_STATUS = statusCode;
        blePacketHelper.w_11(isAdminSetting);
    }

    /**
     * 讀取鎖實際的開門方向
     */
    public void w_07()
    {
        NOTIFY_DO_THING_STATUS = 7;
        blePacketHelper.w_07();
    }

    /**
     * 讀取內側按鈕設定
     */
    public void w_42()
    {
        NOTIFY_DO_THING_STATUS = 421;
        blePacketHelper.w_42();
    }

    /**
     * 傳送或更新按鈕設定
     * @param lock 按鈕設定
     */
    public void w_43(byte lock)
    {
        NOTIFY_DO_THING_STATUS = 422;
        blePacketHelper.w_43(lock);
    }

    /**
     * 讀取自動上鎖設定
     */
    public void w_29()
    {
        NOTIFY_DO_THING_STATUS = 29;
        blePacketHelper.w_29();
    }

    /**
     * 更新自動上鎖設定
     * @param status 狀態(0x00開啟)
     * @param lockTime 時間
     */
    public void w_30(byte status, int lockTime)
    {
        NOTIFY_DO_THING_STATUS = 30;
        blePacketHelper.w_30(status, lockTime);
    }

    /**
     * 讀取音量狀態
     */
    public void w_31()
    {
        NOTIFY_DO_THING_STATUS = 31;
        blePacketHelper.w_31();
    }

    /**
     * 讀取鎖體電池狀態
     */
    public void w_32()
    {
        NOTIFY_DO_THING_STATUS = 32;
        blePacketHelper.w_32();
    }

    /**
     * 讀取鎖體時間
     */
    public void w_33()
    {
        NOTIFY_DO_THING_STATUS = 33;
        blePacketHelper.w_33();
    }

    /**
     * 變更鎖體音量
     * @param lockVolume (00, 01, 02)轉成(0-2)
     */
    public void w_34(byte lockVolume)
    {
        NOTIFY_DO_THING_STATUS = 311;
        blePacketHelper.w_34(lockVolume);
    }

    /**
     * 讀取休假狀態
     */
    public void w_35()
    {
        NOTIFY_DO_THING_STATUS = 35;
        blePacketHelper.w_35();
    }

    /**
     * 變更休假狀態
     * @param onHoliday 休假狀態(00, 01)轉成(0-1)
     */
    public void w_36(byte onHoliday)
    {
        NOTIFY_DO_THING_STATUS = 36;
        blePacketHelper.w_36(onHoliday);
    }

    /**
     * 讀取鎖體週一到週日開放時間
     */
    public void w_37()
    {
        NOTIFY_DO_THING_STATUS = 37;
        blePacketHelper.w_37();
    }

    /**
     * 更新鎖體週一到週日開門時間
     * @param weeklyLock 狀態
     * @param startHour 開始小時
     * @param startMinute 開始分鐘
     * @param endHour 結束小時
     * @param endMinute 結束分鐘
     */
    public void w_38(byte weeklyLock, byte startHour, byte startMinute, byte endHour, byte endMinute)
    {
        NOTIFY_DO_THING_STATUS = 38;
        blePacketHelper.w_38(weeklyLock, startHour, startMinute, endHour, endMinute);
    }

    /**
     * 驗證原廠密碼
     */
    public void w_16(@NonNull byte[] pwd)
    {
        NOTIFY_DO_THING_STATUS = 162;
        blePacketHelper.w_16(pwd);
    }

    /**
     * 恢復原廠設定
     */
    public void w_39()
    {
        NOTIFY_DO_THING_STATUS = 39;
        blePacketHelper.w_39();
    }

    /**
     * Reacts to the four action strings the Bluetooth LE connection broadcasts. Only disconnects
     * and data notifications change anything; connect and service-discovery events are only
     * logged.
     */
    private final class GattUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
                // Connected to a GATT server.
                LogWrapper.showLog(Log.ERROR, TAG, "已連線");
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                // Disconnected from a GATT server.
                LogWrapper.showLog(Log.ERROR, TAG, "中斷連線或是連線時發生錯誤導致連線失敗");
                // Disconnects through the main activity, then closes this screen, because its
                // commands have no link left.
                MainApplication.getMainActivity().disconnectToLock();
                finishActivity();
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                LogWrapper.showLog(Log.DEBUG, TAG, "探索到Gatt Services");
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
                // The notification's raw encrypted bytes travel in the "byteData" extra and go
                // straight to handleEvents.
                handleEvents(intent.getByteArrayExtra("byteData"));
            }
        }
    }

    /*endregion*/
}
