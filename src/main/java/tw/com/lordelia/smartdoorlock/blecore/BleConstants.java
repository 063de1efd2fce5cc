/*
 * Shared constants for the lock's Bluetooth LE protocol and app storage: millisecond timeouts,
 * preference names, advertised-name values, command and event bytes, and lookup tables built in
 * static initializers. The L/R user-code maps translate between a four-step pattern and its code
 * byte. TIME_BYTE turns a number from 0 to 99 into a BCD byte, and LOG_STRINGS turns a log code
 * into localized text. The LOG_STRINGS initializer reads the main activity's context, so the class
 * can only be initialized once MainApplication.getMainActivity() returns an activity.
 */
package tw.com.lordelia.smartdoorlock.blecore;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;

/**
 * Primitive and String constants with constant initializers are inlined by the compiler, so
 * reading them does not initialize this class. Touching userCodes, userCodeList, TIME_BYTE,
 * LOG_STRINGS or RTC_TIMEOUT_DATA does initialize it, which runs every static block, including the
 * context lookup.
 */
public final class BleConstants {
    /**
     * Intent request codes 或 Timeout 數值
     */
    public static final int REQUEST_BLUETOOTH_ENABLE_CODE = 101;
    public static final int RSSI_DEFAULT_VALUE = -999;
    /**
     * All durations below are milliseconds; products such as 30 * 1000 are computed as int and
     * then widened to long, which is exact at these sizes.
     */
    public static final long THIRTY_SECONDS = 30 * 1000;
    public static final long TEN_SECONDS = 10 * 1000;
    public static final long FIFTEEN_SECONDS = 15 * 1000;
    public static final long EIGHT_SECOND = 8 * 1000;
    public static final long FIVE_SECOND = 5 * 1000;
    public static final long THREE_SECOND = 3 * 1000;
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = 60 * 1000;

    /**
     * 應用程式相關 (offline storage)
     */
    public static final String SHARED_NAME = "LordeLia";
    public static final String LAST_MAC = "LastMacAddress";
    public static final String NOTIFY_UID = "GeoFenceUid";

    /**
     * BLE 專用Setting
     */
    public static final String LOCK_NAME = "New Lock";
    /**
     * BleScanHandler gives this name to a lock found in NEW_LOCK mode, and in NEW_USER mode it
     * skips any lock advertising exactly this name; it differs from LOCK_NAME only by the
     * underscore.
     */
    public static final String NEW_LOCK_NAME = "New_Lock";
    /**
     * These are hex-character strings, not raw bytes: BleScanHandler compares STRING_NEW_LOCK with
     * sixteen hex characters cut from the converted scan record, so each constant covers eight
     * advertised bytes.
     */
    public static final String STRING_LOCK_NAME = "4E6577204C6F636B";
    public static final String STRING_NEW_LOCK = "4E65775F4C6F636B";
    public static final String STRING_TFH_LOCK = "544648204C6F636B";


    // 命令代碼
    public static final byte N07 = (byte) 0xA4;
    public static final byte N24 = (byte) 0xB2;
    public static final byte N25 = (byte) 0xB3;
    public static final byte N29 = (byte) 0xB7;
    public static final byte N30 = (byte) 0xB8;
    public static final byte N33 = (byte) 0xBB;
    public static final byte N35 = (byte) 0xBD;
    public static final byte N40 = (byte) 0xC2;
    public static final byte N41 = (byte) 0xE5;
    public static final byte N42 = (byte) 0xC3;

    /**
     * The groups below reuse the same small numbers, for example ACTION_BLOCKING, BLOCKING,
     * APP_BLOCK_FAIL and RECEIVE_UNLOCKED are all 0x01, so a received byte can only be interpreted
     * once the message it came from is known.
     */
    public static final byte ACTION_BLOCKING = 0x01;
    public static final byte ACTION_UNLOCK = 0x02;
    public static final byte ACTION_UNLOCK_CODE = 0x03;
    public static final byte ACTION_UNLOCK_GEO = 0x04;
    public static final byte DISCONNECTED = 0x00;
    /**
     * 連線狀態
     */
    public static final byte TRY_TO_CONNECT = (byte) 0x90;
    public static final byte UNLOCK_OVER = (byte) 0x91;
    public static final byte BLOCKING_OVER = (byte) 0x92;
    public static final byte UNLOCK_TO_BLOCK = (byte) 0x93;
    public static final byte BLOCK_TO_UNLOCK = (byte) 0x94;

    /**
     * 通訊
     */
    public static final byte RECEIVE_UNLOCKED = 0x01;
    public static final byte RECEIVE_LOCKED = 0x00;

    /**
     * 鎖狀態與事件
     */
    public static final byte AUTO_BLOCK_SUCCESS = 0x0F;
    public static final byte AUTO_BLOCK_FAIL = 0x10;
    public static final byte APP_BLOCK_FAIL = 0x01;
    public static final byte APP_BLOCK_SUCCESS = 0x02;
    public static final byte APP_UNLOCK_FAIL = 0x03;
    public static final byte APP_UNLOCK_SUCCESS = 0x04;
    public static final byte USERCODE_UNLOCK_FAIL = 0x05;
    public static final byte USERCODE_UNLOCK_SUCCESS = 0x06;
    public static final byte USERCODE_SLEEPING = 0x0B;
    public static final byte GEOFENCE_UNLOCK_FAIL = 0x07;
    public static final byte GEOFENCE_UNLOCK_SUCCESS = 0x08;
    public static final byte ILLEGAL_ONCE = 0x0C;
    public static final byte ILLEGAL_RECURRING = 0x0D;
    public static final byte ILLEGAL_TEMPORARY = 0x0E;
    public static final byte MANUAL_BLOCKING = 0x0A;
    public static final byte MANUAL_UNLOCKING = 0x09;
    /**
     * The blocking and unlock status codes fill 0x01 to 0x0C with no gaps, one value for each
     * combination of state, battery level and holiday mode.
     */
    public static final byte BLOCKING = 0x01;
    public static final byte UNLOCK = 0x02;
    public static final byte BLOCKING_DEAD_BATTERY = 0x09;
    public static final byte BLOCKING_HOLIDAY_MODE = 0x06;
    public static final byte BLOCKING_WEAK_BATTERY_HOLIDAY_MODE = 0x08;
    public static final byte BLOCKING_WEAK_BATTERY = 0x03;
    public static final byte BLOCKING_DEAD_BATTERY_HOLIDAY_MODE = 0x0B;
    public static final byte UNLOCK_HOLIDAY_MODE = 0x05;
    public static final byte UNLOCK_DEAD_BATTERY_HOLIDAY_MODE = 0x0C;
    public static final byte UNLOCK_WEAK_BATTERY = 0x04;
    public static final byte UNLOCK_DEAD_BATTERY = 0x0A;
    public static final byte UNLOCK_WEAK_BATTERY_HOLIDAY_MODE = 0x07;

    /**
     * USER CODE
     */
    public static HashMap<String, Byte> userCodes = new HashMap<>();
    static {
        userCodes.put("LLLL", (byte) 0xe0);
        userCodes.put("LLLR", (byte) 0xe1);
        userCodes.put("LLRL", (byte) 0xe2);
        userCodes.put("LLRR", (byte) 0xe3);
        userCodes.put("LRLL", (byte) 0xe4);
        userCodes.put("LRLR", (byte) 0xe5);
        userCodes.put("LRRL", (byte) 0xe6);
        userCodes.put("LRRR", (byte) 0xe7);
        userCodes.put("RLLL", (byte) 0xe8);
        userCodes.put("RLLR", (byte) 0xe9);
        userCodes.put("RLRL", (byte) 0xea);
        userCodes.put("RLRR", (byte) 0xeb);
        userCodes.put("RRLL", (byte) 0xec);
        userCodes.put("RRLR", (byte) 0xed);
        userCodes.put("RRRL", (byte) 0xee);
        userCodes.put("RRRR", (byte) 0xef);
    }
    /**
     * Inverse of userCodes: it maps bytes 0xE0 to 0xEF back to their four letters. The lists come
     * from Arrays.asList, so they are fixed-size, and add or remove throws
     * UnsupportedOperationException. Lookups need a Byte key; an int such as 0xe5 boxes to Integer
     * and finds nothing.
     */
    public static HashMap<Byte, List<String>> userCodeList = new HashMap<>();
    static {
        userCodeList.put((byte) 0xe0, Arrays.asList("L", "L", "L", "L"));
        userCodeList.put((byte) 0xe1, Arrays.asList("L", "L", "L", "R"));
        userCodeList.put((byte) 0xe2, Arrays.asList("L", "L", "R", "L"));
        userCodeList.put((byte) 0xe3, Arrays.asList("L", "L", "R", "R"));
        userCodeList.put((byte) 0xe4, Arrays.asList("L", "R", "L", "L"));
        userCodeList.put((byte) 0xe5, Arrays.asList("L", "R", "L", "R"));
        userCodeList.put((byte) 0xe6, Arrays.asList("L", "R", "R", "L"));
        userCodeList.put((byte) 0xe7, Arrays.asList("L", "R", "R", "R"));
        userCodeList.put((byte) 0xe8, Arrays.asList("R", "L", "L", "L"));
        userCodeList.put((byte) 0xe9, Arrays.asList("R", "L", "L", "R"));
        userCodeList.put((byte) 0xea, Arrays.asList("R", "L", "R", "L"));
        userCodeList.put((byte) 0xeb, Arrays.asList("R", "L", "R", "R"));
        userCodeList.put((byte) 0xec, Arrays.asList("R", "R", "L", "L"));
        userCodeList.put((byte) 0xed, Arrays.asList("R", "R", "L", "R"));
        userCodeList.put((byte) 0xee, Arrays.asList("R", "R", "R", "L"));
        userCodeList.put((byte) 0xef, Arrays.asList("R", "R", "R", "R"));
    }

    /**
     * 時間數值 0~99 對應的 BCD 位元組
     */
    public static final byte[] TIME_BYTE = new byte[100];
    static {
        // Each entry is its index written as two BCD digits, with the tens digit in the high
        // nibble, so 45 becomes 0x45. Entries from 80 up are negative as Java bytes (0x80 is
        // -128), but their bits are correct. An index outside 0 to 99 throws
        // ArrayIndexOutOfBoundsException.
        TIME_BYTE[0] = (byte) 0x0;
        TIME_BYTE[1] = (byte) 0x1;
        TIME_BYTE[2] = (byte) 0x2;
        TIME_BYTE[3] = (byte) 0x3;
        TIME_BYTE[4] = (byte) 0x4;
        TIME_BYTE[5] = (byte) 0x5;
        TIME_BYTE[6] = (byte) 0x6;
        TIME_BYTE[7] = (byte) 0x7;
        TIME_BYTE[8] = (byte) 0x8;
        TIME_BYTE[9] = (byte) 0x9;
        TIME_BYTE[10] = (byte) 0x10;
        TIME_BYTE[11] = (byte) 0x11;
        TIME_BYTE[12] = (byte) 0x12;
        TIME_BYTE[13] = (byte) 0x13;
        TIME_BYTE[14] = (byte) 0x14;
        TIME_BYTE[15] = (byte) 0x15;
        TIME_BYTE[16] = (byte) 0x16;
        TIME_BYTE[17] = (byte) 0x17;
        TIME_BYTE[18] = (byte) 0x18;
        TIME_BYTE[19] = (byte) 0x19;
        TIME_BYTE[20] = (byte) 0x20;
        TIME_BYTE[21] = (byte) 0x21;
        TIME_BYTE[22] = (byte) 0x22;
        TIME_BYTE[23] = (byte) 0x23;
        TIME_BYTE[24] = (byte) 0x24;
        TIME_BYTE[25] = (byte) 0x25;
        TIME_BYTE[26] = (byte) 0x26;
        TIME_BYTE[27] = (byte) 0x27;
        TIME_BYTE[28] = (byte) 0x28;
        TIME_BYTE[29] = (byte) 0x29;
        TIME_BYTE[30] = (byte) 0x30;
        TIME_BYTE[31] = (byte) 0x31;
        TIME_BYTE[32] = (byte) 0x32;
        TIME_BYTE[33] = (byte) 0x33;
        TIME_BYTE[34] = (byte) 0x34;
        TIME_BYTE[35] = (byte) 0x35;
        TIME_BYTE[36] = (byte) 0x36;
        TIME_BYTE[37] = (byte) 0x37;
        TIME_BYTE[38] = (byte) 0x38;
        TIME_BYTE[39] = (byte) 0x39;
        TIME_BYTE[40] = (byte) 0x40;
        TIME_BYTE[41] = (byte) 0x41;
        TIME_BYTE[42] = (byte) 0x42;
        TIME_BYTE[43] = (byte) 0x43;
        TIME_BYTE[44] = (byte) 0x44;
        TIME_BYTE[45] = (byte) 0x45;
        TIME_BYTE[46] = (byte) 0x46;
        TIME_BYTE[47] = (byte) 0x47;
        TIME_BYTE[48] = (byte) 0x48;
        TIME_BYTE[49] = (byte) 0x49;
        TIME_BYTE[50] = (byte) 0x50;
        TIME_BYTE[51] = (byte) 0x51;
        TIME_BYTE[52] = (byte) 0x52;
        TIME_BYTE[53] = (byte) 0x53;
        TIME_BYTE[54] = (byte) 0x54;
        TIME_BYTE[55] = (byte) 0x55;
        TIME_BYTE[56] = (byte) 0x56;
        TIME_BYTE[57] = (byte) 0x57;
        TIME_BYTE[58] = (byte) 0x58;
        TIME_BYTE[59] = (byte) 0x59;
        TIME_BYTE[60] = (byte) 0x60;
        TIME_BYTE[61] = (byte) 0x61;
        TIME_BYTE[62] = (byte) 0x62;
        TIME_BYTE[63] = (byte) 0x63;
        TIME_BYTE[64] = (byte) 0x64;
        TIME_BYTE[65] = (byte) 0x65;
        TIME_BYTE[66] = (byte) 0x66;
        TIME_BYTE[67] = (byte) 0x67;
        TIME_BYTE[68] = (byte) 0x68;
        TIME_BYTE[69] = (byte) 0x69;
        TIME_BYTE[70] = (byte) 0x70;
        TIME_BYTE[71] = (byte) 0x71;
        TIME_BYTE[72] = (byte) 0x72;
        TIME_BYTE[73] = (byte) 0x73;
        TIME_BYTE[74] = (byte) 0x74;
        TIME_BYTE[75] = (byte) 0x75;
        TIME_BYTE[76] = (byte) 0x76;
        TIME_BYTE[77] = (byte) 0x77;
        TIME_BYTE[78] = (byte) 0x78;
        TIME_BYTE[79] = (byte) 0x79;
        TIME_BYTE[80] = (byte) 0x80;
        TIME_BYTE[81] = (byte) 0x81;
        TIME_BYTE[82] = (byte) 0x82;
        TIME_BYTE[83] = (byte) 0x83;
        TIME_BYTE[84] = (byte) 0x84;
        TIME_BYTE[85] = (byte) 0x85;
        TIME_BYTE[86] = (byte) 0x86;
        TIME_BYTE[87] = (byte) 0x87;
        TIME_BYTE[88] = (byte) 0x88;
        TIME_BYTE[89] = (byte) 0x89;
        TIME_BYTE[90] = (byte) 0x90;
        TIME_BYTE[91] = (byte) 0x91;
        TIME_BYTE[92] = (byte) 0x92;
        TIME_BYTE[93] = (byte) 0x93;
        TIME_BYTE[94] = (byte) 0x94;
        TIME_BYTE[95] = (byte) 0x95;
        TIME_BYTE[96] = (byte) 0x96;
        TIME_BYTE[97] = (byte) 0x97;
        TIME_BYTE[98] = (byte) 0x98;
        TIME_BYTE[99] = (byte) 0x99;
    }

    /**
     * LOCK LOG STRING 代表
     */
    public static final String[] LOG_STRINGS = new String[250];
    static {
        // This runs once, at class initialization, and dereferences the returned activity, so a
        // null there would fail the class initialization. Strings are resolved only at that
        // moment, so they keep the locale in effect then.
        Context context = MainApplication.getMainActivity().getBaseContext();
        // Only codes 0x01 to 0x14 are filled; index 0 and 0x15 to 249 stay null. A code byte above
        // 0x7F used directly as an index is negative and throws.
        LOG_STRINGS[0x01] = context.getResources().getString(R.string.log_unlock_success);
        LOG_STRINGS[0x02] = context.getResources().getString(R.string.log_lock_success);
        LOG_STRINGS[0x03] = context.getResources().getString(R.string.log_unlock_fail);
        LOG_STRINGS[0x04] = context.getResources().getString(R.string.log_lock_fail);
        LOG_STRINGS[0x05] = context.getResources().getString(R.string.log_manually_unlock);
        LOG_STRINGS[0x06] = context.getResources().getString(R.string.log_manually_lock);
        LOG_STRINGS[0x07] = context.getResources().getString(R.string.log_button_lock);
        LOG_STRINGS[0x08] = context.getResources().getString(R.string.log_auto_lock_success);
        LOG_STRINGS[0x09] = context.getResources().getString(R.string.log_auto_lock_fail);
        LOG_STRINGS[0x0A] = context.getResources().getString(R.string.log_auto_unlock_success);
        LOG_STRINGS[0x0B] = context.getResources().getString(R.string.log_auto_unlock_fail);
        LOG_STRINGS[0x0C] = context.getResources().getString(R.string.log_incorrect_authentication_code);
        LOG_STRINGS[0x0D] = context.getResources().getString(R.string.log_incorrect_programming_code);
        LOG_STRINGS[0x0E] = context.getResources().getString(R.string.log_warning);
        LOG_STRINGS[0x0F] = context.getResources().getString(R.string.log_add_user);
        LOG_STRINGS[0x10] = context.getResources().getString(R.string.log_delete_user);
        LOG_STRINGS[0x11] = context.getResources().getString(R.string.log_sign_in);
        LOG_STRINGS[0x12] = context.getResources().getString(R.string.log_button_lock_fail);
        LOG_STRINGS[0x13] = context.getResources().getString(R.string.log_geo_fence_unlock_fail);
        LOG_STRINGS[0x14] = context.getResources().getString(R.string.log_geo_fence_unlock_success);
    }

    public interface TestData {
        String DEVICE_MAC_ADDRESS = "C2:9F:1D:8A:B5:5A";
        String DEVICE_NAME = "Nordic_UART";
    }

    /**
     * Error codes are four-digit strings rather than numbers, so they are compared with equals and
     * keep their leading zeros.
     */
    public interface ErrorCode {
        String UNKNOWN = "0000";
        String SCAN_FAILED_ALREADY_STARTED = "0001";
        String SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = "0002";
        String SCAN_FAILED_FEATURE_UNSUPPORTED = "0003";
        String SCAN_FAILED_INTERNAL_ERROR = "0004";
    }

    /**
     * A sixteen-byte frame made of the N33 command byte followed by fifteen zero bytes.
     */
    public static final byte[] RTC_TIMEOUT_DATA = {N33, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

}
