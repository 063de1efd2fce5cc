/*
 * Picks the lock's write and notify characteristics out of a discovered GATT service list and
 * sends packets through BluetoothLeService, retrying a limited number of times. init must run
 * after service discovery. It clears any pending write and timeout, registers this helper so that
 * write results and notifications come back to onCharacteristicWrite and onNotify, and turns
 * notifications on. write, onWriteFailed, retryWrite and onCharacteristicWrite share pendingData
 * and retriesLeft under this object's lock, while retries and the RTC timeout run on the main
 * looper. The RTC path also starts a timer that only a notification on the notify characteristic
 * cancels.
 */
package tw.com.lordelia.smartdoorlock.blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import tw.com.lordelia.smartdoorlock.blecore.services.BluetoothLeService;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

/**
 * 選出鎖的寫入與通知特徵值，並負責寫入封包。
 * 建構子在 Activity 的欄位初始化時執行，因此只保存參考，不呼叫任何 Context 方法。
 */
public class CharacteristicHelper {
    private static final String TAG = "CharacteristicHelper";

    /**
     * Nordic UART Service (6E400001-B5A3-F393-E0A9-E50E24DCCA9E) 的 RX (App 寫入) 與 TX (鎖端通知)
     */
    private static final UUID UART_RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private static final int MAX_WRITE_ATTEMPTS = 3;
    /**
     * Delay in milliseconds between a failed write and the retry that follows it.
     */
    private static final long RETRY_DELAY = 200;

    private final Context context;
    /**
     * Main-looper handler, so retries and the RTC timeout run on the main thread whichever thread
     * called write.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeService service = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;

    /**
     * 尚未確認寫入成功的封包與剩餘重試次數
     */
    private byte[] pendingData = null;
    private int retriesLeft = 0;
    /**
     * Key used to encrypt the fake reply; witheToCharaOnlyForRtc sets it before posting its timer.
     */
    private byte[] rtcTimeoutKey = null;

    private final Runnable retryWrite = new Runnable() {
        @Override
        public void run() {
            // Locks on the outer object, the same monitor that write and onCharacteristicWrite
            // use, so a retry cannot interleave with a new write or a write callback.
            synchronized (CharacteristicHelper.this) {
                // A success callback or a later init clears pendingData, so a retry that fires
                // afterwards does nothing.
                if (pendingData == null) {
                    return;
                }
                LogWrapper.showLog(Log.WARN, TAG, "retry write, retries left: " + retriesLeft);
                // A retry the service rejects goes back to onWriteFailed, which either schedules
                // the next retry or gives up.
                if (!service.writeCharacteristic(writeCharacteristic, pendingData)) {
                    onWriteFailed();
                }
            }
        }
    };

    /**
     * W11 (RTC) 逾時未收到通知時，送出假的 N33 讓等待中的畫面繼續
     */
    private final Runnable rtcTimeout = new Runnable() {
        @Override
        public void run() {
            LogWrapper.showLog(Log.WARN, TAG, "RTC notify timeout, broadcast RTC_TIMEOUT_DATA");
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.setPackage(appContext.getPackageName());
            // Uses the same action and extra key as real notifications from BluetoothLeService, so
            // receivers handle it as an ordinary reply.
            intent.putExtra("byteData", Encryptor.aesEncrypt(rtcTimeoutKey, BleConstants.RTC_TIMEOUT_DATA));
            appContext.sendBroadcast(intent);
        }
    };

    public CharacteristicHelper(Context context) {
        this.context = context;
    }

    /**
     * 服務搜尋完成後呼叫：選出寫入與通知特徵值並開啟通知 (CCCD 0x2902)
     *
     * @param gattCharacteristics 每個服務一個特徵值清單
     */
    public synchronized void init(ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics, BluetoothLeService service) {
        // Drops timers and the pending packet left from an earlier connection so they cannot fire
        // against the new characteristics.
        handler.removeCallbacks(retryWrite);
        handler.removeCallbacks(rtcTimeout);
        pendingData = null;
        this.service = service;
        writeCharacteristic = null;
        notifyCharacteristic = null;

        for (ArrayList<BluetoothGattCharacteristic> characteristics : gattCharacteristics) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // If more than one service carries the same UUID, the last match in list order is
                // kept.
                if (UART_RX_UUID.equals(characteristic.getUuid())) {
                    writeCharacteristic = characteristic;
                } else if (UART_TX_UUID.equals(characteristic.getUuid())) {
                    notifyCharacteristic = characteristic;
                }
            }
        }
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "init: write or notify characteristic not found!");
        }
        // Registered even when a characteristic is missing; write then refuses to send while
        // writeCharacteristic is null.
        service.setCharacteristicHelper(this);
        if (notifyCharacteristic != null) {
            service.enableNotification(notifyCharacteristic);
        }
    }

    /**
     * 寫入封包；寫入被拒或回報失敗時重試
     */
    public void witheToChara(byte[] data) {
        write(data, MAX_WRITE_ATTEMPTS);
    }

    /**
     * 只寫入一次 (W07、W40 會驅動馬達，不可重送)
     */
    public void witheToCharaDoNotRetry(byte[] data) {
        write(data, 1);
    }

    /**
     * W11 專用：寫入後若 5 秒內沒有收到通知，廣播以 aesKey 加密的 RTC_TIMEOUT_DATA
     */
    public void witheToCharaOnlyForRtc(byte[] data, byte[] aesKey) {
        // Removing first keeps only one timeout pending when W11 is sent again before the previous
        // timeout expires.
        handler.removeCallbacks(rtcTimeout);
        rtcTimeoutKey = aesKey;
        write(data, MAX_WRITE_ATTEMPTS);
        // Posted after write returns, including when write returned early on empty data or a
        // characteristic that is not ready.
        handler.postDelayed(rtcTimeout, BleConstants.FIVE_SECOND);
    }

    private synchronized void write(byte[] data, int attempts) {
        if (data == null || data.length == 0) {
            LogWrapper.showLog(Log.ERROR, TAG, "write: data is empty!");
            return;
        }
        if (service == null || writeCharacteristic == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "write: characteristic is not ready!");
            return;
        }
        // A new packet replaces any packet still retrying, and the old packet's scheduled retry is
        // cancelled so it is not resent.
        handler.removeCallbacks(retryWrite);
        pendingData = data;
        // attempts counts the first write too: 3 gives retriesLeft 2, so at most two retries
        // follow, and 1 gives 0, so a failure is logged at once.
        retriesLeft = attempts - 1;
        if (!service.writeCharacteristic(writeCharacteristic, data)) {
            onWriteFailed();
        }
    }

    private synchronized void onWriteFailed() {
        // With attempts 3, the first failure drops retriesLeft from 2 to 1 and schedules a retry,
        // the second drops it to 0 and schedules another, and the third finds 0 and logs and
        // clears, for three writes in total.
        if (pendingData != null && retriesLeft > 0) {
            retriesLeft--;
            handler.postDelayed(retryWrite, RETRY_DELAY);
        } else {
            LogWrapper.showLog(Log.ERROR, TAG, "write failed: " + Encryptor.bytesToString(pendingData));
            pendingData = null;
        }
    }

    /**
     * BluetoothLeService 在寫入回呼時呼叫
     */
    public synchronized void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Compares by identity, so callbacks for other characteristics, or callbacks arriving when
        // nothing is pending, are ignored.
        if (characteristic != writeCharacteristic || pendingData == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            pendingData = null;
        } else {
            LogWrapper.showLog(Log.WARN, TAG, "onCharacteristicWrite status: " + status);
            onWriteFailed();
        }
    }

    /**
     * BluetoothLeService 在收到通知、廣播之前呼叫
     */
    public void onNotify(BluetoothGattCharacteristic characteristic) {
        // Any notification on the notify characteristic counts as the RTC reply and cancels the
        // timeout, whatever its content.
        if (characteristic == notifyCharacteristic) {
            handler.removeCallbacks(rtcTimeout);
        }
    }
}
