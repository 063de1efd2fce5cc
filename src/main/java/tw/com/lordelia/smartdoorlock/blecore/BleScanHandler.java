/*
 * Routes each BLE scan result to one of three handlers, chosen by the Caller mode fixed at
 * construction. NEW_LOCK and NEW_USER look for locks to add, filtering on the advertised name and,
 * for NEW_USER, on lists of known lock IDs. Each match is pushed as a LockData, together with the
 * device, into the activity's locks view model. MAIN_PAGE matches the advertisement against the
 * view model's current lock list and hands a match to MainActivity, trying user-code unlock first
 * and geo-fence unlock otherwise.
 */
package tw.com.lordelia.smartdoorlock.blecore;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.lordelia.smartdoorlock.activities.BaseAppCompatActivity;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.blecore.interfaces.BluetoothEvent;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public class BleScanHandler implements BluetoothEvent {

    private static final String TAG = "BleScanHandler";
    private BaseAppCompatActivity baseAppCompatActivity;
    private Caller caller;
    private List<byte[]> masterLockIdList = null;
    private List<byte[]> userLockIdList = null;

    /**
     * @param masterLockIdList : 需要排除重複的主鎖 ID
     * @param userLockIdList : 需要排除重複的用戶鎖 ID
     */
    public BleScanHandler(@NonNull final BaseAppCompatActivity activity, @NonNull Caller mode, List<byte[]> masterLockIdList, List<byte[]> userLockIdList) {
        this.baseAppCompatActivity = activity;
        this.caller = mode;
        this.masterLockIdList = masterLockIdList;
        this.userLockIdList = userLockIdList;
    }

    /**
     * @param scanRecord： 有設定且有被記錄之廣播資料
     */
    @Override
    public void onScanResult(BluetoothDevice device, @NonNull byte[] scanRecord, int rssi, @NonNull byte[] manufacturerData) {
        // A null mode ignores every result; the switch has no default, so any other mode also does
        // nothing.
        if (caller == null) {
            return;
        }
        switch (caller) {
            case NEW_LOCK:
                newLockScanHandler(device, scanRecord);
                break;
            case NEW_USER:
                newUserScanHandler(device, scanRecord);
                break;
            case MAIN_PAGE:
                mainPageScanHandler(device, scanRecord, rssi, manufacturerData);
                break;
        }
    }

    /**
     * @param scanRecord： 有設定且有被記錄之廣播資料
     */
    private void newLockScanHandler(@NonNull final BluetoothDevice device, byte[] scanRecord) {
        if (isLockNameCanNotBeRead(scanRecord)) {
            return;
        }
        // The record becomes a hex string. Skipping two characters and taking sixteen compares the
        // eight bytes after the length byte with STRING_NEW_LOCK, provided bytesToString writes
        // two characters per byte. A string shorter than 18 characters is ignored.
        String bleName = Encryptor.bytesToString(scanRecord);
        if (bleName.length() < 18) {
            return;
        }
        String hexString = bleName.substring(2, 18);
        if (!isLockNameEqualsNewLock(hexString)) {
            return;
        }
        LogWrapper.showLog(Log.INFO, TAG, "Found New MasterLock!, address: " + device.getAddress());
        LockData lockData = new LockData();
        lockData.setName(BleConstants.NEW_LOCK_NAME);
        lockData.setAddress(device.getAddress());
        if (baseAppCompatActivity == null) {
            LogWrapper.showLog(Log.INFO, TAG, "#newLockScanHandler: missing Reference!");
            return;
        }
        baseAppCompatActivity.getLocksViewModel().addLockToList(lockData);
        baseAppCompatActivity.getLocksViewModel().addDeviceToList(device);
    }

    /**
     * Rejects an empty record or a length byte that is zero or has its top bit set, because bytes
     * from 0x80 up are negative in Java and fail the <= 0 test.
     */
    private boolean isLockNameCanNotBeRead(@NonNull byte[] scanRecord) {
        if (scanRecord.length == 0) {
            return true;
        }
        // scanRecord[0] 為名稱長度
        return scanRecord[0] <= 0;
    }

    private boolean isLockNameEqualsNewLock(@NonNull String hexString) {
        return hexString.equals(BleConstants.STRING_NEW_LOCK); // 4E65775F4C6F636B
    }

    private void newUserScanHandler(@NonNull final BluetoothDevice device, byte[] scanRecord) {
        if (isLockNameCanNotBeRead(scanRecord)) {
            return;
        }
        // The name buffer is sized from byte 0, and the record must hold at least that length plus
        // one byte so the copy from index 1 stays in bounds; for example, length 8 needs a record
        // of 9 or more bytes.
        byte[] advertisingNameByte = new byte[scanRecord[0]];
        if (scanRecord.length <= advertisingNameByte.length) {
            return;
        }
        System.arraycopy(scanRecord, 1, advertisingNameByte, 0, advertisingNameByte.length);
        // The name is decoded with the platform default charset.
        String nameStr = new String(advertisingNameByte);
        byte[] macInfo = device.getAddress().getBytes();
        // Unnamed locks and locks still advertising NEW_LOCK_NAME are skipped in this mode.
        if (nameStr.equals("") || nameStr.equals(BleConstants.NEW_LOCK_NAME)) {
            return;
        }
        // 排除已存在的鎖
        if (masterLockIdList != null) {
            if (masterLockIdList.size() > 0) {
                LogWrapper.showLog(Log.INFO, "newUserScanHandler", "masterLockIdList is not null, 開始與資料庫比對");
                for (byte[] mpInfo : masterLockIdList) {
                    if (Arrays.equals(macInfo, mpInfo)) {
                        return;
                    }
                }
            }
        }
        if (userLockIdList != null) {
            if (userLockIdList.size() > 0) {
                LogWrapper.showLog(Log.INFO, "newUserScanHandler", "userLockIdList is not null, 開始與資料庫比對");
                for (byte[] goldLockInfo : userLockIdList) {
                    if (Arrays.equals(macInfo, goldLockInfo)) {
                        return;
                    }
                }
            }
        }
        LogWrapper.showLog(Log.INFO, TAG, "Found MasterLock!, name:" + nameStr);
        LockData lockData = new LockData();
        lockData.setAddress(device.getAddress());
        lockData.setName(nameStr);
        lockData.setNickname(nameStr);
        if (baseAppCompatActivity == null) {
            LogWrapper.showLog(Log.INFO, TAG, "#newUserScanHandler: missing Reference!");
            return;
        }
        baseAppCompatActivity.getLocksViewModel().addLockToList(lockData);
        baseAppCompatActivity.getLocksViewModel().addDeviceToList(device);
    }

    private void mainPageScanHandler(BluetoothDevice device, @NonNull byte[] scanRecord, int rssi, @NonNull byte[] manufacturerDataArr) {
        if (baseAppCompatActivity == null) {
            LogWrapper.showLog(Log.INFO, TAG, "#mainPageScanHandler: missing Reference!");
            return;
        }
        // The cast only succeeds if MAIN_PAGE mode was built with a MainActivity; any other
        // activity throws ClassCastException here.
        MainActivity mainActivity = (MainActivity) baseAppCompatActivity;
        // 從 viewModel 取得鎖清單
        ArrayList<LockData> lockList = mainActivity.getLocksViewModel().getLiveDataLockList().getValue();
        if (lockList == null) {
            LogWrapper.showLog(Log.INFO, "mainPageScanHandler", "lockList is null");
            return;
        }
        // 用戶碼解鎖
        LockData autoUnlockLock = isUserCodeUnlock(manufacturerDataArr, lockList);
        // User-code unlock is tried first and returns early, so a qualifying lock never reaches
        // geo-fence handling for the same result. The length check keeps scanRecord[6] in range.
        if (autoUnlockLock != null && scanRecord.length > 6) {
            LogWrapper.showLog(Log.INFO, "mainPageScanHandler", "find userCode Lock!");
            mainActivity.doUserCodeUnlock(autoUnlockLock, scanRecord[6], device, rssi);
            return;
        }
        if (isLockNameCanNotBeRead(scanRecord)) {
            return;
        }
        // 讀取廣播名稱，找到已知的鎖後嘗試地理圍欄解鎖
        byte nameLength = scanRecord[0] > 0 ? scanRecord[0] : 0x01;
        byte[] advertisingNameByte = new byte[nameLength];
        if (scanRecord.length <= advertisingNameByte.length || scanRecord.length < 2) {
            return;
        }
        System.arraycopy(scanRecord, 1, advertisingNameByte, 0, advertisingNameByte.length);
        String nameStr = new String(advertisingNameByte);
        LogWrapper.showLog(Log.DEBUG, "onScanResult", "Found Lock!, name:" + nameStr);
        // Matching uses the exact address string. The lock found is the list's own object, so
        // setting its RSSI and real name updates it in place before it is added again and
        // geo-fence unlock is attempted.
        LockData lockData = findLock(device.getAddress(), lockList);
        if (lockData == null) {
            return;
        }
        lockData.setRssi(rssi);
        lockData.setLockRealName(nameStr);
        baseAppCompatActivity.getLocksViewModel().addLockToList(lockData);
        baseAppCompatActivity.getLocksViewModel().addDeviceToList(device);
        mainActivity.doFenceUnlock(lockData);
    }

    /**
     * 前 6 個位元組為 MAC，第 9 個位元組為用戶碼；找到相符的鎖且用戶碼一致時回傳該鎖
     */
    private LockData isUserCodeUnlock(byte[] manufacturerDataArr, ArrayList<LockData> lockList) {
        if (manufacturerDataArr.length < 9) {
            return null;
        }
        byte userCode = manufacturerDataArr[8];
        // A user code of 0xFF in the advertisement means no user-code unlock is attempted.
        if (userCode == (byte) 0xFF) {
            return null;
        }
        // The first six bytes become twelve hex characters, and the comparison with the colon-free
        // address only succeeds when both use the same letter case.
        String manufacturerDataHex = Encryptor.bytesToString(manufacturerDataArr).substring(0, 12);
        for (LockData lock : lockList) {
            String lockDataMac = lock.getAddress().replace(":", "");
            if (manufacturerDataHex.equals(lockDataMac)) {
                byte localUserCode = Tools.getLockUserCode(lock);
                if (localUserCode == (byte) 0xFF) {
                    return null;
                }
                if (localUserCode == userCode) {
                    LogWrapper.showLog(Log.INFO, "isUserCodeUnlock", "開始執行連線與開鎖...");
                } else {
                    LogWrapper.showLog(Log.INFO, "isUserCodeUnlock", "對比失敗，不予連線！");
                    return null;
                }
                return lock;
            }
        }
        return null;
    }

    /**
     * A linear search that returns null when no stored lock has that address.
     */
    private LockData findLock(@NonNull String address, ArrayList<LockData> lockList) {
        for (LockData lockObj : lockList) {
            if (lockObj.getAddress().equals(address)) {
                return lockObj;
            }
        }
        return null;
    }

}
