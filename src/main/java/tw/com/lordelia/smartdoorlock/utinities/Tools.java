/*
 * Holds stateless helpers for the lock app. They validate names and passwords, generate passcodes
 * and the texts used to share them, and build share, SMS and app-settings intents. They also turn
 * a lock's four user code parts into a byte from BleConstants.userCodes and compare a BLE notify
 * payload with part of the record that was written. Helpers that need resources or system services
 * get them from the MainApplication instance.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.data.LockData;

public final class Tools {
    private Tools() {
        // Prevent instantiation
    }

    public static boolean isNameIllegal(@NonNull String name) {
        // matches() tests the whole string, so a name must be 1 to 20 characters drawn only from
        // ASCII letters, digits, space, apostrophe and underscore.
        String regex = "[a-zA-Z0-9 '_]{1,20}";
        return !name.matches(regex);
    }

    public static boolean isAdminPasswordIllegal(@NonNull String password) {
        // An admin password must be 6 to 12 ASCII letters or digits, with no symbols or spaces.
        String regex = "[a-zA-Z0-9]{6,12}";
        return !password.matches(regex);
    }

    public static boolean arePasswordsNotEqual(String password, String confirmPassword) {
        // The comparison is case-sensitive, and a null first argument throws NullPointerException.
        return !password.equals(confirmPassword);
    }

    public static boolean isNameEqualsDefaultName(@NonNull String name) {
        String defaultName = MainApplication.getInstance()
                .getString(R.string.default_lock_name);
        return defaultName.equals(name);
    }

    public static int getCurrentIndex(@NonNull final String[] array, @NonNull final String target) {
        // Returns the first matching index. A missing target also returns 0, which looks the same
        // as a match at index 0.
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (target.equals(array[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    @NonNull
    public static String parseUserCode(@NonNull final List<String> list) {
        StringBuilder userCode = new StringBuilder();
        for (String item : list) {
            userCode.append(item);
        }
        return userCode.toString();
    }

    @NonNull
    public static String generatePasscode() {
        String uid = UUID.randomUUID().toString();
        uid = uid.toUpperCase();
        // The upper-cased UUID keeps only hex digits, so this removal leaves 2 to 9 and A to F,
        // and usually about 24 characters remain from 32. If fewer than 6 remain, the method draws
        // a new UUID.
        uid = uid.replaceAll("[iIoO10-]", "");
        int size = 6;
        if (uid.length() < size) {
            return generatePasscode();
        }
        int start = uid.length() - size;
        // Picks a random 6-character window. With 24 characters left, start is 18, and the window
        // begins at an index from 0 to 18.
        int position = ThreadLocalRandom.current().nextInt(0, start + 1);
        int end = position + size;
        return uid.substring(position, end);
    }

    @NonNull
    public static String generateShareData(@NonNull String lockName,
                                        @NonNull String passcode,
                                        @NonNull String userName) {
        // An empty passcode selects the single template without a passcode. Otherwise the three
        // parts are joined, and the user-name part is left out when userName is empty.
        if (passcode.equals("")) { // Without passcode
            return MainApplication.getInstance()
                    .getString(R.string.share_without_pass_code, lockName, userName);
        } else { // With passcode
            return MainApplication.getInstance().getString(R.string.share_part_1, lockName) +
                    MainApplication.getInstance().getString(R.string.share_part_2, passcode) +
                    (userName.isEmpty() ? "" :
                            MainApplication.getInstance().getString(R.string.share_part_3, userName));
        }
    }

    @NonNull
    public static Intent getShareIntent(@NonNull String data) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    @NonNull
    public static Intent getAppSettingsIntent() {
        // The settings page opens for this fixed package name, not for whatever package is running
        // the code.
        Uri uri = Uri.fromParts("package", "tw.com.lordelia.smartdoorlock", null);
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this intent.
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.setData(uri);
        return appSettingsIntent;
    }

    public static Intent getSmsIntent(@NonNull String smsMessage) {
        Intent sendIntent = null;
        // Returns null when the device has no default SMS app, so callers must check before
        // starting it.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(MainApplication.getInstance());
        if (defaultSmsPackageName != null && !defaultSmsPackageName.isEmpty()) {
            sendIntent = new Intent();
            sendIntent.setPackage(defaultSmsPackageName);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, smsMessage);
            sendIntent.setType("text/plain");
        }
        return sendIntent;
    }

    public static int getBatteryPercentage() {
        BatteryManager bm = (BatteryManager) MainApplication.getInstance()
                .getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0 to 100.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static String byteToString(byte item) {
        return String.format("%02X", item);
    }

    public static byte getLockUserCode(@NonNull LockData lockData) {
        // -1 is the result when the lock does not have exactly four user code parts, or when their
        // concatenation is not a key in BleConstants.userCodes.
        byte userCode = -1;
        List<String> userCodeList = lockData.getUserCode();
        if (userCodeList.size() == 4) {
            String passcode = userCodeList.get(0) + userCodeList.get(1)
                    + userCodeList.get(2) + userCodeList.get(3);
            for (Map.Entry<String, Byte> entry : BleConstants.userCodes.entrySet()) {
                if (passcode.equals(entry.getKey())) {
                    userCode = entry.getValue();
                    break;
                }
            }
        }
        return userCode;
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // A receiver registered with this filter gets only broadcasts whose action strings match
        // these exactly.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("KEEP_LIFE_DATA");
        return intentFilter;
    }

    public static boolean isNotifyEqualWriteRecord(
            byte[] responseByteArray, @NonNull byte[] writeRecord, int offset) {
        if (responseByteArray == null) return false;
        // The copy is as long as the response, taken from writeRecord at offset. For example, a
        // 4-byte response with offset 2 is compared against writeRecord[2..5]. writeRecord needs
        // at least offset plus the response length bytes, or arraycopy throws.
        byte[] writeRecordPart = new byte[responseByteArray.length];
        System.arraycopy(writeRecord, offset, writeRecordPart, 0, writeRecordPart.length);
        String writeValue = Encryptor.bytesToString(writeRecordPart);
        String responseValue = Encryptor.bytesToString(responseByteArray);
        LogWrapper.showLog(Log.DEBUG, "isNotifyEqualWriteRecord", writeValue + " , " + responseValue);
        return writeValue.equals(responseValue);
    }
}
