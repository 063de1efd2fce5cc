/*
 * Encrypts and decrypts the lock's frames with AES in ECB mode without padding. It zero-fills data
 * itself before encryption and cuts ciphertext down to whole 16-byte blocks before decryption.
 * Both cipher methods catch every exception and log through LogWrapper instead of throwing.
 * aesDecrypt logs each result as hex through logData and bytesToString. The remaining helpers join
 * arrays and slice out 10-byte chunks.
 */
package tw.com.lordelia.smartdoorlock.blecore;

import android.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

/**
 * AES-128 ECB (no padding) on the lock's 16-byte frames, plus hex and byte helpers.
 */
public final class Encryptor {
    private static final String TAG = "Encryptor";
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";
    private static final int BLOCK_SIZE = 16;
    private static final int CHUNK_SIZE = 10;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * W02 的固定驗證區塊：以 N01 取得的金鑰加密後送出，鎖端解密後與自身保存的副本比對。
     * ASCII "SmartDoorLockAES".
     */
    public static final byte[] dataAES = {
            0x53, 0x6D, 0x61, 0x72, 0x74, 0x44, 0x6F, 0x6F,
            0x72, 0x4C, 0x6F, 0x63, 0x6B, 0x41, 0x45, 0x53};

    private Encryptor() {
        // Prevent instantiation
    }

    /**
     * 加密：data 以 0x00 補齊到 16 的倍數 (至少 16) 後加密。
     * 金鑰為 null 或加密失敗時不拋例外，原樣回傳 data。
     */
    public static byte[] aesEncrypt(byte[] key, byte[] data) {
        if (key == null || data == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "aesEncrypt: key or data is null!");
            return data;
        }
        try {
            // Rounds up to whole blocks: 20 bytes give (20 + 15) / 16 * 16 = 32, 16 stays 16, and
            // 0 becomes 16 through Math.max.
            int length = Math.max(BLOCK_SIZE, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // copyOf fills the added bytes with 0x00, which NoPadding needs because it rejects
            // input that is not a multiple of the block size.
            return cipher.doFinal(Arrays.copyOf(data, length));
        } catch (Exception e) {
            LogWrapper.showLog(Log.ERROR, TAG, "aesEncrypt failed", e);
            return data;
        }
    }

    /**
     * 解密：只解 16 的倍數部分。永不拋例外也不回傳 null；
     * 金鑰或資料為 null、長度不足 16 或解密失敗時回傳 16 個 0x00。
     *
     * @param tag 僅作為 log 標籤
     */
    public static byte[] aesDecrypt(byte[] key, byte[] data, String tag) {
        byte[] result = new byte[BLOCK_SIZE];
        if (key == null || data == null || data.length < BLOCK_SIZE) {
            LogWrapper.showLog(Log.WARN, TAG, tag + ": key or data is missing");
        } else {
            try {
                // Bytes past the last full block are dropped: 20 bytes decrypt as 16 and 33 as 32,
                // so the result can be longer than 16.
                int length = data.length / BLOCK_SIZE * BLOCK_SIZE;
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                result = cipher.doFinal(data, 0, length);
            } catch (Exception e) {
                LogWrapper.showLog(Log.ERROR, TAG, tag + ": aesDecrypt failed", e);
                // A fresh array replaces any partial state, so the caller gets a 16-byte zero
                // block on failure.
                result = new byte[BLOCK_SIZE];
            }
        }
        logData(tag + " <== ", result);
        return result;
    }

    public static void logData(String tag, byte[] data) {
        LogWrapper.showLog(Log.DEBUG, TAG, tag + bytesToString(data));
    }

    /**
     * @return 大寫十六進位字串，無分隔符號；null 時回傳空字串
     */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift undoes sign extension: byte 0xA5 is -91, -91 >> 4 is -6, and
            // -6 & 0x0F is 10, giving 'A', while 0xA5 & 0x0F gives '5'.
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * @return a 接上 b 的新陣列
     */
    public static byte[] appendBytes(byte[] a, byte[] b) {
        // Neither argument may be null; copyOf already sizes the result to hold both parts.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * @return data 的第 0~9 位元組 (10 bytes，不足補 0x00)
     */
    public static byte[] getFirstTenBytes(byte[] data) {
        return getTenBytesFrom(data, 0);
    }

    /**
     * @return data 的第 10~19 位元組 (10 bytes，不足補 0x00)
     */
    public static byte[] getAfterTenBytes(byte[] data) {
        return getTenBytesFrom(data, CHUNK_SIZE);
    }

    private static byte[] getTenBytesFrom(byte[] data, int offset) {
        byte[] chunk = new byte[CHUNK_SIZE];
        // An offset at or past the end leaves the chunk all zeros; otherwise min copies what
        // remains, so 15 bytes at offset 10 copy 5 bytes and leave 5 zeros.
        if (data.length > offset) {
            System.arraycopy(data, offset, chunk, 0, Math.min(CHUNK_SIZE, data.length - offset));
        }
        return chunk;
    }
}
