/*
 * Bound service that runs BLE scans and one GATT connection at a time. It reports scan results
 * through a BluetoothEvent, and connection changes and notifications through package-scoped
 * broadcasts. Each connectGattServer call creates a new GattCallback and stores it in
 * gattCallback; every callback compares itself with that field and returns early when they differ,
 * so events from a closed or replaced connection never reach listeners. closeGatt cancels the
 * connect timeout, clears the callback and closes the client, and the disconnect branch of
 * onConnectionStateChange does the same inline. Write results and notifications go to the
 * registered CharacteristicHelper, which writes through writeCharacteristic and
 * enableNotification.
 */
package tw.com.lordelia.smartdoorlock.blecore.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.BluetoothHelper;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.interfaces.BluetoothEvent;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

/**
 * 負責掃描與 GATT 連線的 bound service；GATT 事件以廣播通知畫面
 * (receivers/GattUpdateReceiver、Tools.makeGattUpdateIntentFilter)。
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Receivers filter on these action strings; CharacteristicHelper broadcasts the same data
     * action and extra key for its RTC timeout.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "byteData";

    /**
     * Client Characteristic Configuration Descriptor (0x2902)
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler for the connect timeout; GATT callbacks arrive on other threads, which
     * is why the connection fields are guarded by this service's lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothEvent bluetoothEvent = null;
    private boolean isScanning = false;

    private BluetoothDevice targetDevice = null;
    private BluetoothGatt bluetoothGatt = null;
    /**
     * 目前這次連線的回呼；舊連線 (已關閉) 的回呼一律忽略
     */
    private GattCallback gattCallback = null;
    private CharacteristicHelper characteristicHelper = null;

    /**
     * Runs when no successful connection arrived in time; closing first clears gattCallback, so a
     * late connect event for this attempt is dropped.
     */
    private final Runnable connectTimeout = () -> {
        LogWrapper.showLog(Log.WARN, TAG, "connect timeout");
        closeGatt();
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
    };

    /**
     * Returned from onBind, so clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops scanning and closes the connection so neither outlives the service; no broadcast
        // is sent here.
        stopScan();
        closeGatt();
        super.onDestroy();
    }

    //-----------------------------------------------------------------------------------------//
    // region Scan

    /**
     * 不帶過濾條件掃描，每筆結果交給 {@link BluetoothEvent}；呼叫端一律傳入 ("", "", 0L)，
     * 由 BleScanHandler 依名稱與 MAC 篩選
     */
    public boolean startScan(String name, String address, long periodMs) {
        if (!isBleAdapterEnabled()) {
            LogWrapper.showLog(Log.ERROR, TAG, "startScan: bluetooth is disabled!");
            return false;
        }
        BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "startScan: scanner is null!");
            return false;
        }
        // Stops any earlier scan first so the same callback is not registered twice.
        stopScan();
        scanner.startScan(scanCallback);
        isScanning = true;
        return true;
    }

    public void stopScan() {
        if (!isScanning) {
            return;
        }
        // Cleared before the adapter check, so a scan left running when the adapter was turned off
        // is still marked as stopped.
        isScanning = false;
        if (!isBleAdapterEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void setBluetoothEventCallback(BluetoothEvent bluetoothEvent) {
        this.bluetoothEvent = bluetoothEvent;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Read once into a local so a concurrent setBluetoothEventCallback(null) cannot change
            // it between the check and the call.
            BluetoothEvent event = bluetoothEvent;
            if (event == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            // [名稱長度][名稱]；沒有名稱時為空陣列
            byte[] scanRecord = new byte[0];
            // 製造商資料 (已去除 2 bytes company ID)；沒有時為空陣列
            byte[] manufacturerData = new byte[0];
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                String name = record.getDeviceName();
                if (name != null) {
                    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                    scanRecord = new byte[nameBytes.length + 1];
                    // The length is stored in one byte and counts UTF-8 bytes, not characters:
                    // three two-byte characters store 6.
                    scanRecord[0] = (byte) nameBytes.length;
                    System.arraycopy(nameBytes, 0, scanRecord, 1, nameBytes.length);
                }
                SparseArray<byte[]> data = record.getManufacturerSpecificData();
                // Only the first entry is taken; SparseArray orders entries by key, so with
                // several company IDs the lowest one is used. The company ID is the key, which is
                // why it is absent from the array.
                if (data != null && data.size() > 0 && data.valueAt(0) != null) {
                    manufacturerData = data.valueAt(0);
                }
            }
            event.onScanResult(device, scanRecord, result.getRssi(), manufacturerData);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Marked as stopped so the next startScan's stopScan does not try to stop a scan that
            // never ran; the error itself is only logged.
            isScanning = false;
            String code;
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    code = BleConstants.ErrorCode.SCAN_FAILED_ALREADY_STARTED;
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    code = BleConstants.ErrorCode.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED;
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    code = BleConstants.ErrorCode.SCAN_FAILED_FEATURE_UNSUPPORTED;
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    code = BleConstants.ErrorCode.SCAN_FAILED_INTERNAL_ERROR;
                    break;
                default:
                    code = BleConstants.ErrorCode.UNKNOWN;
                    break;
            }
            LogWrapper.showLog(Log.ERROR, TAG, "onScanFailed: " + code);
        }
    };
    // endregion

    //-----------------------------------------------------------------------------------------//
    // region Adapter

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothHelper.getBluetoothAdapter(this);
    }

    public boolean isBleAdapterEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // A missing adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }
    // endregion

    //-----------------------------------------------------------------------------------------//
    // region GATT

    /**
     * 連線到鎖；逾時或連線失敗時廣播 ACTION_GATT_DISCONNECTED。可在背景執行緒呼叫。
     */
    public boolean connectGattServer(BluetoothDevice device, Context context) {
        // Called outside the lock so scanning stops before the connection attempt starts.
        stopScan();
        synchronized (this) {
            // Closes any earlier connection and cancels its timeout before the new attempt is set
            // up.
            closeGatt();
            targetDevice = device;
            GattCallback callback = new GattCallback();
            // Stored before connectGatt so that callbacks fired during that call already match
            // gattCallback.
            gattCallback = callback;
            // Posted before connecting, so a failure callback that arrives immediately still finds
            // the timeout to remove.
            handler.postDelayed(connectTimeout, BleConstants.TEN_SECONDS);
            // autoConnect false makes one direct attempt instead of waiting in the background, and
            // TRANSPORT_LE forces a BLE link on dual-mode devices.
            BluetoothGatt gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                LogWrapper.showLog(Log.ERROR, TAG, "connectGatt returned null!");
                closeGatt();
                // Null means the attempt never started; the screen is told with the same
                // disconnected broadcast a timeout sends.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                return false;
            }
            // 回呼可能已在 connectGatt 內執行；只有仍是目前連線時才保存
            if (gattCallback == callback) {
                // When the connected callback has already run, this stores the same object it
                // stored.
                bluetoothGatt = gatt;
            }
            return true;
        }
    }

    /**
     * 取消進行中的連線，不廣播 (呼叫端自行更新畫面)
     */
    public void cancelConnect() {
        // closeGatt clears gattCallback before closing, so any later state change for this attempt
        // is ignored and nothing is broadcast.
        closeGatt();
    }

    /**
     * 斷線；之後的 STATE_DISCONNECTED 回呼會關閉 GATT 並廣播 ACTION_GATT_DISCONNECTED
     */
    public synchronized boolean disconnectGattServer() {
        // Returns false when nothing is connected, so no disconnect broadcast follows.
        if (bluetoothGatt == null) {
            return false;
        }
        // Only requests the disconnect; the GattCallback disconnected branch closes the client and
        // broadcasts.
        bluetoothGatt.disconnect();
        return true;
    }

    /**
     * 立即斷線並關閉 GATT，不廣播；targetDevice 保留
     */
    public void disconnectGattAndClose() {
        closeGatt();
    }

    public BluetoothDevice getTargetDevice() {
        return targetDevice;
    }

    public synchronized List<BluetoothGattService> getSupportedGattServices() {
        // Null before a connection or after close, and getGattCharacteristics passes that null
        // through.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getGattCharacteristics(List<BluetoothGattService> services) {
        if (services == null) {
            return null;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
        for (BluetoothGattService service : services) {
            // Copies each service's list into its own ArrayList; the outer list keeps service
            // order, which is the order CharacteristicHelper.init searches.
            gattCharacteristics.add(new ArrayList<>(service.getCharacteristics()));
        }
        return gattCharacteristics;
    }

    /**
     * 供 {@link CharacteristicHelper} 接收寫入結果與通知
     */
    public void setCharacteristicHelper(CharacteristicHelper characteristicHelper) {
        this.characteristicHelper = characteristicHelper;
    }

    /**
     * 供 {@link CharacteristicHelper} 寫入封包
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt == null) {
            // No connection counts as a rejected write, which CharacteristicHelper handles like
            // any failed write and may retry.
            return false;
        }
        characteristic.setValue(value);
        // Characteristics that allow acknowledged writes use them and report the result in
        // onCharacteristicWrite; the others fall back to writes without response.
        characteristic.setWriteType((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * 供 {@link CharacteristicHelper} 開啟通知並寫入 CCCD
     */
    public synchronized boolean enableNotification(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            return false;
        }
        // A false return is only logged; the CCCD is still written, since a GATT server sends
        // notifications only after its CCCD is enabled.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            LogWrapper.showLog(Log.WARN, TAG, "setCharacteristicNotification returned false");
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            LogWrapper.showLog(Log.ERROR, TAG, "CCCD not found!");
            return false;
        }
        // Notification is chosen when the characteristic supports it, and indication otherwise.
        descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Synchronized so it cannot run between a callback's gattCallback check and that callback's
     * use of bluetoothGatt.
     */
    private synchronized void closeGatt() {
        handler.removeCallbacks(connectTimeout);
        gattCallback = null;
        if (bluetoothGatt == null) {
            return;
        }
        // disconnect comes before close, and close releases the client; the cleared gattCallback
        // drops any callback that still arrives.
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BluetoothLeService.this) {
                // Events from a replaced or closed connection stop here.
                if (this != gattCallback) {
                    return;
                }
                LogWrapper.showLog(Log.INFO, TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    handler.removeCallbacks(connectTimeout);
                    // Stored here as well, because this callback can run before connectGatt has
                    // returned its client.
                    bluetoothGatt = gatt;
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                    // Discovery starts only once connected; its services-discovered broadcast is
                    // the cue for CharacteristicHelper.init, which is to run after discovery.
                    if (!gatt.discoverServices()) {
                        LogWrapper.showLog(Log.ERROR, TAG, "discoverServices returned false");
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    handler.removeCallbacks(connectTimeout);
                    gattCallback = null;
                    bluetoothGatt = null;
                    // gattCallback is cleared before the close, so nothing else from this
                    // connection passes the identity check.
                    gatt.close();
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (this != gattCallback) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failure is only logged, and neither services-discovered nor disconnected is
                // broadcast from this path.
                LogWrapper.showLog(Log.ERROR, TAG, "onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            CharacteristicHelper helper = characteristicHelper;
            // The helper is copied to a local first, because setCharacteristicHelper may replace
            // it from another thread.
            if (this == gattCallback && helper != null) {
                helper.onCharacteristicWrite(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onNotify(this, characteristic, characteristic.getValue());
        }
    }

    private void onNotify(GattCallback callback, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (callback != gattCallback || value == null) {
            return;
        }
        // The helper runs before the broadcast, so the RTC timeout is cancelled before receivers
        // see the reply.
        CharacteristicHelper helper = characteristicHelper;
        if (helper != null) {
            helper.onNotify(characteristic);
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        // clone gives the broadcast its own array, separate from the characteristic's value.
        intent.putExtra(EXTRA_DATA, value.clone());
        sendBroadcast(intent);
    }
}
