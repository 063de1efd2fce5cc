// Test stand-in for the lock device (a BLE peripheral), used only under Robolectric: one GATT
// connection between the app and a SimulatedLock.
package tw.com.lordelia.smartdoorlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * The lock's side of one connection. It offers the Nordic UART layout, stands between the shadow
 * BluetoothGatt and the app's callback (so the lock sees each write and the CCCD write), and sends
 * the lock's replies as notifications on TX. It also keeps the session of this connection.
 */
final class LockLink extends BluetoothGattCallback {
    static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final SimulatedLock lock;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic rx;
    private final BluetoothGattCharacteristic tx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean notifying = false;

    /** Session: 0 waits for W01, 1 waits for W02, 2 is open. */
    int stage = 0;
    byte[] key = null;
    /** The user who logged in with W12 on this connection. */
    SimulatedLock.User user = null;

    LockLink(SimulatedLock lock, BluetoothGatt gatt) {
        this.lock = lock;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(this);
    }

    /** The link comes up, as the stack reports it: onConnectionStateChange(SUCCESS, CONNECTED). */
    void connect() {
        if (shadowOf(gatt).isClosed()) {
            return;
        }
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    /** The lock drops the link: onConnectionStateChange(SUCCESS, DISCONNECTED). */
    void drop() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
    }

    boolean isUp() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        return shadow.isConnected() && !shadow.isClosed();
    }

    /** Sends one notification on TX, as the stack delivers it, if the app has enabled them. */
    void send(byte[] value) {
        if (!notifying || !isUp()) {
            return;
        }
        tx.setValue(value);
        app.onCharacteristicChanged(gatt, tx, value.clone());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            lock.onDisconnected(this);
            // The stack reports a disconnection later, never inside the app's disconnect().
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
            return;
        }
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Queued before the app hears of the write, so a write the app makes from its callback
        // reaches the lock after this one.
        byte[] value = characteristic.getValue();
        if (characteristic == rx && status == BluetoothGatt.GATT_SUCCESS && value != null) {
            lock.receive(this, value.clone());
        }
        app.onCharacteristicWrite(g, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (descriptor.getCharacteristic() == tx && CCCD_UUID.equals(descriptor.getUuid())) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }
}
