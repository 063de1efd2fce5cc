/*
 * Builds the 16-byte command packets for the door lock's Bluetooth characteristic and shows the
 * dialogs that go with the lock's replies. Every method that starts with w_ fills a template whose
 * first byte is a fixed command value, writes the caller's bytes at fixed offsets, and hands the
 * result to the CharacteristicHelper. Only w_01 sends bytes unencrypted. w_02 stores the AES key
 * that every later packet is encrypted with, so it must run before the other packet methods. The
 * dialog helpers build OneButtonDialog or TwoButtonsDialog instances through the caller's
 * FragmentManager. The RTC error flow keeps the password dialog it opened so callers can fetch it
 * later.
 */
package tw.com.lordelia.smartdoorlock.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.dialog.DirectCorrectionRtcDialog;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

/**
 * 藍芽封包工具
 */
public class BlePacketHelper {
    /**
     * Write target for every packet. It is set once by the constructor, and no method checks it
     * for null before use.
     */
    private CharacteristicHelper characteristicHelper = null;
    /**
     * Key shared by all encrypted packets. It stays null until w_02 stores one, and each later w_
     * call passes it to Encryptor.aesEncrypt as it stands.
     */
    private byte[] aesKey = null;
    // 時間轉換byte用
    final byte[] timeByte = BleConstants.TIME_BYTE;

    /**
     * Direct-correction password dialog recorded by showRtcErrorDialog once a password passes.
     * Callers read it back through getRtcDialog.
     */
    private DirectCorrectionRtcDialog rtcDialog = null;

    private RtcTasks tasks = null;

    /**
     * Receives the admin password bytes typed into the direct-correction dialog, after that dialog
     * reports the password as legal.
     */
    public interface RtcHandler {
        void onPasswordPass(byte[] aesKey);
    }

    /**
     * Callback that the one-button time-adjust dialog runs after the user confirms and the dialog
     * has been dismissed.
     */
    public interface RtcTasks {
        void onCorrectionDismiss();
    }

    /**
     * Stores only the write target. No key exists yet, so w_02 has to be called before any
     * encrypted packet is sent.
     */
    public BlePacketHelper(CharacteristicHelper characteristicHelper) {
        this.setCharacteristicHelper(characteristicHelper);
    }

    /**
     * 設置特徵控制類
     *
     * @param characteristicHelper {@link CharacteristicHelper}
     */
    private void setCharacteristicHelper(CharacteristicHelper characteristicHelper) {
        this.characteristicHelper = characteristicHelper;
    }

    /**
     * 設置AES byte key
     *
     * @param aesKey byte[]
     */
    private void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    /**
     * 傳送W_01公開訊息
     */
    public void w_01(@NonNull byte[] randomCode) {
        // The random code is logged and written as given, without encryption or framing, so the
        // caller decides its length and content.
        Encryptor.logData("W01 === > ", randomCode);
        characteristicHelper.witheToChara(randomCode);
    }

    /**
     * 傳送W_02金鑰封包
     */
    public void w_02(@NonNull byte[] aesKey) {
        // The key is stored before it is used, so every packet built after this call is encrypted
        // with the same key until w_02 is called again.
        setAesKey(aesKey);

        // The payload is Encryptor.dataAES encrypted with the new key. The peer can check it to
        // confirm both sides hold the same key.
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, Encryptor.dataAES));
    }

    /**
     * 傳送W_04使用者認證
     *
     * @param userId byte[]
     */
    public void w_04(@NonNull byte[] userId) {
        // Layout: byte 0 is the command, byte 3 holds the user ID length, and the ID starts at
        // byte 4. The 0x06 in byte 3 is always overwritten.
        byte[] data = new byte[]
                {(byte) 0xA1, 0x00, 0x00, 0x06, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // A cast length over 127 turns into a negative byte, but the loop below fails first,
        // because the array only has room for 12 bytes of ID.
        data[3] = (byte) userId.length;

        // Copies the ID from offset 4 onward. An ID of 12 bytes or fewer fits; a 13th byte throws
        // ArrayIndexOutOfBoundsException. Unused trailing bytes stay zero.
        int i = 4;
        for (byte aUserId : userId) {
            data[i] = aUserId;
            i++;
        }

        Encryptor.logData("W04 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_07關閉配對模式
     */
    public void w_07() {
        // Fixed packet with only the command byte and a trailing 0x01 set.
        byte[] data = new byte[]
                {(byte) 0xA4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
        Encryptor.logData("W07 === > ", data);
        // Sent through witheToCharaDoNotRetry instead of witheToChara. Only this method and w_40
        // use that path.
        characteristicHelper.witheToCharaDoNotRetry(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_09關閉綁定模式
     */
    public void w_09() {
        byte[] data = new byte[]
                {(byte) 0xA5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
        Encryptor.logData("W09 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送w_10遠端開鎖
     */
    public void w_10(@NonNull byte[] pins) {
        // Unlike the fixed 16-byte templates, the packet here is this 2-byte header followed by
        // the pins. Its length therefore grows with the pins array, e.g. 6 pin bytes give an
        // 8-byte packet before encryption.
        byte[] tag = new byte[]{(byte) 0xE2, 0x00};
        byte[] data = Encryptor.appendBytes(tag, pins);

        Encryptor.logData("W10 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_11時間校正
     **/
    public void w_11(boolean isDirectCorrection) {
        // Reads the clock once, so every field below comes from the same instant and cannot
        // straddle a second or day boundary.
        Date date = new Date(System.currentTimeMillis());
        byte[] data = new byte[]
                {(byte) 0xE3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Byte 7 marks a direct correction. It stays 0x00 for the normal time sync, and the same
        // flag also chooses the write path at the end.
        if (isDirectCorrection) data[7] = 0x01;

        // Each calendar number is used as an index into timeByte, and the table entry is sent
        // instead of the number. The table must therefore cover every index a field can reach,
        // which is 0–99 for the two year halves.
        int year = getDate(date, "yyyy");
        // The year is split into century and remainder. For 2024, byte 8 gets timeByte[20] and
        // byte 9 gets timeByte[24].
        data[8] = timeByte[year / 100];
        data[9] = timeByte[year % 100];
        int month = getDate(date, "MM");
        data[10] = timeByte[month];
        int day = getDate(date, "dd");
        data[11] = timeByte[day];
        int hour = getDate(date, "HH");
        data[12] = timeByte[hour];
        int minute = getDate(date, "mm");
        data[13] = timeByte[minute];
        int second = getDate(date, "ss");
        data[14] = timeByte[second];

        // Calendar numbers the days Sunday=1 to Saturday=7. The packet wants Monday=1 to Sunday=7:
        // Monday (2) becomes 1, Saturday (7) becomes 6, and Sunday (1) is mapped straight to 7.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
        int week = dayIndex == Calendar.SUNDAY ? 7 : dayIndex - 1;
        data[15] = timeByte[week];
        Encryptor.logData("W11 === > ", data);

        // A direct correction goes through the ordinary write. A normal sync uses
        // witheToCharaOnlyForRtc, which also receives the key.
        if (isDirectCorrection) {
            characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
        } else {
            characteristicHelper.witheToCharaOnlyForRtc(Encryptor.aesEncrypt(aesKey, data), aesKey);
        }
    }

    /**
     * 傳送W_12設定指紋、卡片群組
     */
    public void w_12(byte userId, @NonNull byte[] fingerprintWithGroup) {
        byte[] tag = new byte[]{(byte) 0xA6, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Byte 1 carries the user ID. The fingerprint/group bytes follow from offset 2, so at most
        // 14 bytes fit before arraycopy throws IndexOutOfBoundsException.
        tag[1] = userId;
        System.arraycopy(fingerprintWithGroup, 0, tag, 2, fingerprintWithGroup.length);

        Encryptor.logData("W12 === > ", tag);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, tag));
    }

    /**
     * 傳送W_13設定提醒事項
     */
    public void w_13_1(byte remind) {
        byte[] data = new byte[]{(byte) 0xA7, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Byte 14 carries the reminder value. Byte 15 is 0x01 here and 0x02 in w_13_2, and that is
        // the only difference between the two packets.
        data[14] = remind;
        data[15] = 0x01;

        Encryptor.logData("W13 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_13設定提醒事項 2
     */
    public void w_13_2(byte remind) {
        byte[] data = new byte[]{(byte) 0xA7, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Same layout as w_13_1, with 0x02 in byte 15 in place of 0x01.
        data[14] = remind;
        data[15] = 0x02;

        Encryptor.logData("W13 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_14設定藍芽名稱
     */
    public void w_14(@NonNull byte[] macAddress) {
        byte[] w_14 = new byte[]{
                (byte) 0xA8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        // The address bytes start at offset 10, so at most 6 bytes fit. A longer array makes
        // arraycopy throw, and a shorter one leaves the trailing bytes zero.
        System.arraycopy(macAddress, 0, w_14, 10, macAddress.length);

        Encryptor.logData("W_14", w_14);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, w_14));
    }

    /**
     * 傳送W_15按鈕開門開關
     */
    public void w_15(byte w_15) {
        byte[] data = new byte[]{(byte) 0xA9, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // The whole setting is one byte placed in the last position. w_15 and the similar setters
        // that follow (w_19 to w_23, w_36, w_40, w_41, w_43) use the same layout and differ only
        // in the command byte.
        data[15] = w_15;

        Encryptor.logData("W_15", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_16用戶認證
     *
     * @param response byte[]
     */
    public void w_16(@NonNull byte[] response) {
        byte[] data = new byte[]
                {(byte) 0xAA, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Same length-prefixed layout as w_04: the length goes in byte 3 and the data starts at
        // byte 4, so the response can be at most 12 bytes.
        data[3] = (byte) response.length;

        int i = 4;
        for (byte aResponse : response) {
            data[i] = aResponse;
            i++;
        }

        Encryptor.logData("W16 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_19設定管理者權限
     */
    public void w_19(byte w_19) {
        byte[] data = new byte[]{(byte) 0xAD, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_19;

        // The value 1 only picks the admin log label. The byte is sent unchanged whatever its
        // value.
        if (w_19 == 1) Encryptor.logData("W_19_admin === > ", data);
        else Encryptor.logData("W_19_user === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_20設定兒童上鎖
     */
    public void w_20(byte w_20) {
        byte[] data = new byte[]{(byte) 0xAE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_20;

        Encryptor.logData("W_20 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_21上鎖音量
     */
    public void w_21(byte w_21) {
        byte[] data = new byte[]{(byte) 0xAF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_21;

        Encryptor.logData("W_21 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_22開鎖音量
     */
    public void w_22(byte w_22) {
        byte[] data = new byte[]{(byte) 0xB0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_22;

        Encryptor.logData("W_22 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_23警報開關
     */
    public void w_23(byte w_23) {
        byte[] data = new byte[]{(byte) 0xB1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_23;

        Encryptor.logData("W_23 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_24設定門鈴與按鍵解鎖時間
     */
    public void w_24(@NonNull byte[] data) {
        byte[] time = new byte[]
                {(byte) 0xB2, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Same length-prefixed layout as w_04. The template's 0x06 is replaced by the real length,
        // and more than 12 data bytes overflow the array.
        time[3] = (byte) data.length;

        int i = 4;
        for (byte aData : data) {
            time[i] = aData;
            i++;
        }

        Encryptor.logData("W24 === > ", time);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, time));
    }

    /**
     * 傳送W_25設定門鈴重複鎖
     */
    public void w_25() {
        byte[] data = new byte[]{(byte) 0xB3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W25 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_26設定按鍵重複鎖
     */
    public void w_26() {
        byte[] data = new byte[]{(byte) 0xB4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W26 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_27上鎖後回歸反鎖狀態
     */
    public void w_27(byte w_27) {
        byte[] data = new byte[]{(byte) 0xB5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
        // The template's trailing 0x01 is replaced by the caller's byte, so the packet carries
        // only what the caller passed.
        data[15] = w_27;

        Encryptor.logData("W27 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_29設定單按鍵重複門鈴
     */
    public void w_29() {
        byte[] data = new byte[]{(byte) 0xB7, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W29 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_30自動上鎖
     */
    public void w_30(byte w_30, int time) {
        byte[] data = new byte[]{(byte) 0xB8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0A};
        // Byte 14 carries the switch value. The time is cast to a byte, which keeps only its low 8
        // bits and replaces the template's 0x0A: 30 is sent as 0x1E, and 300 is sent as 44.
        data[14] = w_30;
        data[15] = (byte) time;

        Encryptor.logData("W30 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_31單重開鎖開關
     */
    public void w_31() {
        byte[] data = new byte[]{(byte) 0xB9, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W31 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_32阻止鎖
     */
    public void w_32() {
        byte[] data = new byte[]{(byte) 0xBA, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W32 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_33反鎖開關
     */
    public void w_33() {
        byte[] data = new byte[]{(byte) 0xBB, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W33 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_34IFTTT
     */
    public void w_34(byte w_34) {
        byte[] data = new byte[]{(byte) 0xBC, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
        data[15] = w_34;

        Encryptor.logData("W34 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_35設定藍芽下一次連接時間
     */
    public void w_35() {
        byte[] data = new byte[]{(byte) 0xBD, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W35 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_36設定iBeacon UUID
     */
    public void w_36(byte w_36) {
        byte[] data = new byte[]{(byte) 0xBE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_36;

        Encryptor.logData("W36 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_37設定或取得ＧＰＳ的參數More
     */
    public void w_37() {
        byte[] data = new byte[]{(byte) 0xBF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W37 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_38設定開門提示聲
     */
    public void w_38(byte w_38_month, byte w_38_day, byte w_38_hour, byte w_38_minute, byte w_38_soundTime) {
        byte[] data = new byte[]{(byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Month, day, hour, minute and sound time fill bytes 11–15 as raw values, with no timeByte
        // lookup as in w_11.
        data[11] = w_38_month;
        data[12] = w_38_day;
        data[13] = w_38_hour;
        data[14] = w_38_minute;
        data[15] = w_38_soundTime;

        Encryptor.logData("W38 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_39接受蘋果手錶的訊息
     */
    public void w_39() {
        byte[] data = new byte[]{(byte) 0xC1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        // The only packet sent without a log line.
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_40優惠碼
     */
    public void w_40(byte w_40) {
        byte[] data = new byte[]{(byte) 0xC2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_40;

        Encryptor.logData("W_40 === > ", data);
        // Uses the same write path as w_07, not the witheToChara call the other setters use.
        characteristicHelper.witheToCharaDoNotRetry(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * Follows the single-byte layout with command byte 0xE5: the argument goes in byte 15 and the
     * packet is encrypted with the stored key.
     */
    public void w_41(byte w_41) {
        byte[] data = new byte[]{(byte) 0xE5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_41;

        Encryptor.logData("W_41 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_42設定停車計時
     */
    public void w_42() {
        byte[] data = new byte[]{(byte) 0xC3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

        Encryptor.logData("W42 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 傳送W_43設定順暢門鈴時間
     */
    public void w_43(byte w_43) {
        byte[] data = new byte[]{(byte) 0xC4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        data[15] = w_43;

        Encryptor.logData("W43 === > ", data);
        characteristicHelper.witheToChara(Encryptor.aesEncrypt(aesKey, data));
    }

    /**
     * 取得日期數字
     *
     * @param date   {@link Date}
     * @param format 格式如 yyyy, MM, dd ...
     * @return int
     */
    private int getDate(Date date, String format) {
        // A new formatter is made on each call with the default locale. The padded text is parsed
        // back into a number: "MM" in March gives "03", which becomes 3.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

        return Integer.parseInt(simpleDateFormat.format(date));
    }

    /**
     * 判斷N_02是否合格
     */
    public boolean isN02Pass(@NonNull byte[] n_02) {
        // A reply passes only when byte 0 equals 0xD0 and byte 15 is non-zero. The array needs at
        // least 16 bytes, or the index access throws.
        if (n_02[0] != (byte) 0xD0) return false;

        return n_02[15] != 0x00;
    }

    /**
     * Not wrapped in try, unlike the RTC, illegal-user, admin-password and auto-block dialogs, so
     * an IllegalStateException from the dialog reaches the caller.
     */
    public void showAesKeyFailedErrorDialog(@NonNull final FragmentManager fragmentManager, @NonNull final Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_aes_key_fail, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showRtcErrorDialog(@NonNull final FragmentManager fragmentManager,
                                   @NonNull final Context context,
                                   @NonNull final RtcHandler rtcHandler) {
        // Only building and showing the first dialog happen inside this try. The correction dialog
        // is opened later from a click listener, so exceptions from that code are not caught here.
        try {
            final TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(fragmentManager);
            // Cancel only dismisses. The direct-correction button opens the password dialog first
            // and dismisses this one afterwards.
            dialog.init(context, R.array.dialog_rtc_error, R.string.cancel, R.string.direct_correction, view -> dialog.dismiss(), view -> {
                final DirectCorrectionRtcDialog correctionRtcDialog = DirectCorrectionRtcDialog.newInstance(fragmentManager);
                // The password dialog reports through this handler. It is legal or not on a
                // confirm, and onClickCancel runs on a cancel.
                correctionRtcDialog.init(context, new DirectCorrectionRtcDialog.CorrectionRtcHandler() {
                    @Override
                    public void isPasswordLegal(boolean isLegal) {
                        if (isLegal) {
                            LogWrapper.showLog(Log.INFO, "rtcHandler", "isLegal!");
                            // The admin password is read from the dialog's field and turned into
                            // bytes with the platform default charset. Those bytes are passed on
                            // as the key argument of onPasswordPass.
                            byte[] byteArray = correctionRtcDialog.editAdminPassword.getText().toString().getBytes();
                            // The dialog is stored before the callback runs. Code reached from
                            // onPasswordPass can then fetch it through getRtcDialog, because this
                            // method does not dismiss it.
                            setRtcDialog(correctionRtcDialog);
                            rtcHandler.onPasswordPass(byteArray);
                        } else {
                            // On a wrong password the correction dialog stays open, and a separate
                            // error dialog is shown on top of it.
                            showErrorDialog(fragmentManager, context, R.array.dialog_password_error);
                        }
                    }

                    @Override
                    public void onClickCancel() {
                        LogWrapper.showLog(Log.INFO, "rtcHandler", "onClickCancel!");
                        // Cancel only closes the password dialog and never calls rtcHandler.
                        correctionRtcDialog.dismiss();
                    }
                });
                correctionRtcDialog.show();
                dialog.dismiss();
            });

            dialog.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload picked by the argument type. It shows a single confirm dialog in place of the
     * two-step password flow.
     */
    public void showRtcErrorDialog(@NonNull final FragmentManager fragmentManager, @NonNull final Context context, @NonNull final RtcTasks rtcTasks) {
        try {
            final OneButtonDialog oneButtonDialog = OneButtonDialog.newInstance(fragmentManager);
            // The dialog is dismissed before onCorrectionDismiss runs, so the callback always
            // starts with this dialog gone. The callback is the parameter passed in, not the tasks
            // field.
            oneButtonDialog.init(context, R.array.dialog_adjust_time, R.string.confirm, v -> {
                oneButtonDialog.dismiss();
                rtcTasks.onCorrectionDismiss();
            });
            oneButtonDialog.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 一個按鈕的提醒對話窗
     */
    public void showErrorDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context, int stringId) {
        // Generic one-button dialog. stringId is passed straight to init, and the other helpers
        // below pass R.array resources in the same slot.
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, stringId, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * 設定儲存失敗dialog
     */
    public void showSavingErrorDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_save_error, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showUserIllegalErrorDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        // Wrapped in try like the RTC dialogs, so an IllegalStateException here is printed and
        // swallowed instead of reaching the caller.
        try {
            OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
            dialog.init(context, R.array.dialog_illegal_user, R.string.confirm, v -> dialog.dismiss());
            dialog.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showUserCodeUpdatedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_user_code_updated, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showUserCodeErrorDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_user_code_error, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showAppUnlockFailedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_app_unlock_fail, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showUserCodeUnlockFailedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_user_code_unlock_fail, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showGeoFenceUnlockFailedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_geo_fence_unlock_fail, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showBlockFailedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_app_block_fail, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showPacketNumberNotMatchDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_packet_number_not_match, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showDataLoadingFailedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.array.dialog_data_loading_failed, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showUserCodeSleepingDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        // This and the next three helpers use the init overload that takes a separate title and
        // message string instead of a single array resource.
        dialog.init(context, R.string.unable_to_unlock, R.string.current_user_code_sleeping, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showCanNotUnlockByOnceDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.string.unable_to_unlock, R.string.can_not_unlock_by_once, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showCanNotUnlockByRecurringDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.string.unable_to_unlock, R.string.can_not_unlock_by_recurring, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showCanNotUnlockByTemporaryDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
        dialog.init(context, R.string.unable_to_unlock, R.string.can_not_unlock_by_temporary, R.string.confirm, v -> dialog.dismiss());
        dialog.show();
    }

    public void showAdminPasswordErrorDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        try {
            OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
            dialog.init(context, R.array.dialog_admin_password_error, R.string.confirm, v -> dialog.dismiss());
            dialog.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /** 自動上鎖錯誤dialog **/
    public void showAutoBlockFailedDialog(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        try {
            OneButtonDialog dialog = OneButtonDialog.newInstance(fragmentManager);
            dialog.init(context, R.array.dialog_auto_block_fail, R.string.confirm, v -> dialog.dismiss());
            dialog.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by showRtcErrorDialog once a password passes, and can be overwritten by callers. The
     * reference is kept until it is replaced.
     */
    public void setRtcDialog(DirectCorrectionRtcDialog rtcDialog) {
        this.rtcDialog = rtcDialog;
    }

    /**
     * Returns null until a password in the direct-correction dialog has passed, or until a caller
     * has set a dialog directly.
     */
    public DirectCorrectionRtcDialog getRtcDialog() {
        return rtcDialog;
    }

    /**
     * A null argument is ignored, so the field keeps its previous value. Passing null therefore
     * cannot clear it.
     */
    public void setRtcTasks(RtcTasks tasks) {
        if (null != tasks) this.tasks = tasks;
    }

}
