// Test stand-in for the lock device (a BLE peripheral), used only under Robolectric. It is not app
// code: it plays the door lock the app talks to, through Robolectric's Bluetooth shadows.
package tw.com.lordelia.smartdoorlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tw.com.lordelia.smartdoorlock.blecore.Encryptor;

/**
 * A door lock as the app sees it over Bluetooth LE (protocol: shared/spec/ble.md §4).
 * <p>
 * Build one ({@code new SimulatedLock(address)} for a factory-fresh lock, {@link #paired} for one
 * already paired), {@link #install} it, then drive the app; {@link #advertise} sends one round of
 * advertisements to the app's running scans. Everything the lock does runs on the main looper,
 * so the test moves it on with {@code shadowOf(getMainLooper()).idle()} / {@code idleFor(...)}.
 */
public class SimulatedLock {
    public static final String DEFAULT_ADDRESS = "C2:9F:1D:8A:B5:5A";
    public static final String NEW_LOCK_NAME = "New_Lock";
    public static final int SLOTS = 10;

    private static final byte NONE = (byte) 0xFF;
    private static final int COMPANY_ID = 0xFFFF;
    private static final int LOG_CAPACITY = 100;
    private static final long CLOCK_TOLERANCE = 60 * 1000;

    /** One user slot (1 = the admin). */
    public static final class User {
        private final int index;
        private byte[] name;
        private byte userCode = NONE;
        /** The W17 packet as stored: [15] = valid kind, the rest its times (N41 layout). */
        private byte[] validTime = forever();
        private String passcode = null;
        private int passcodeIndex = 0;
        private byte[] id = null;
        private boolean usedOnce = false;

        User(int index, byte[] name) {
            this.index = index;
            this.name = name;
        }

        public String getName() {
            return new String(name);
        }

        public byte getUserCode() {
            return userCode;
        }

        /** Changes the code on the lock side only (the app's copy is then out of date). */
        public void setUserCode(byte userCode) {
            this.userCode = userCode;
        }

        /** 01 forever, 02 once, 03 recurring, 04 temporary. */
        public byte getValidKind() {
            return validTime[15];
        }

        /** The 16-byte valid-time record (W17 / N41 layout). */
        public byte[] getValidTime() {
            return validTime.clone();
        }

        /** Changes the valid time on the lock side only (W17 / N41 layout, [15] = kind). */
        public void setValidTime(byte[] validTime) {
            this.validTime = validTime.clone();
        }

        /** The invitation passcode, null once used or for the admin. */
        public String getPasscode() {
            return passcode;
        }

        /** The 14-byte ID handed out at binding, null while not bound. */
        public byte[] getId() {
            return id == null ? null : id.clone();
        }
    }

    /** One event-log record. */
    public static final class LogEntry {
        private final int type;
        private final byte[] name;
        private final long time;

        LogEntry(int type, byte[] name, long time) {
            this.type = type;
            this.name = name;
            this.time = time;
        }

        /** Log type 0x01..0x14 (ble.md §4.8). */
        public int getType() {
            return type;
        }

        /** The user name recorded with the event, or null. */
        public String getName() {
            return name == null ? null : new String(name);
        }

        /** The lock's clock when it happened (ms). */
        public long getTime() {
            return time;
        }
    }

    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private Context context = null;
    private LockLink link = null;

    // Lock state
    private boolean paired;
    private byte[] name;
    private byte[] adminPassword;
    private User[] users;
    private boolean locked;
    private int batteryPercent;
    private byte volume;
    private boolean holiday;
    private boolean autoLockOn;
    private int autoLockSeconds;
    private boolean insideButtonLock;
    /** en (01 on / FF off), start hh mm, end hh mm, as W38 carries them (BCD). */
    private byte[] userCodeSleep;
    private List<LogEntry> log;
    private long clockOffset;
    /** The code last typed on the lock's keypad, advertised until a W40 is handled. */
    private byte typedCode;
    /** While set, the door-direction check (W07) fails. */
    private boolean doorDirectionFailing;
    /** While set, deleting a user (W22) fails. */
    private boolean deleteFailing;
    /** While set, a W11 with direct correction leaves the clock as it is. */
    private boolean clockCorrectionFailing;
    /** While set, a factory reset (W39) fails. */
    private boolean factoryResetFailing;
    /** While set, binding (W10) fails. */
    private boolean bindFailing;

    // Pending work of the current connection
    private byte[] nameChunks;
    private byte[] pendingName;
    private int pendingRenameSlot;
    private byte pendingCode;
    private byte[] pendingValidTime;
    private byte[] pendingPassword;
    private int focusSlot;
    private byte pendingBindOpcode;
    private int pendingBindSlot;
    private byte[] pendingBindId;

    /** A factory-fresh lock: advertises New_Lock, has no users. */
    public SimulatedLock(String address) {
        this.address = address;
        factoryReset();
    }

    /** A lock already paired, with the admin in slot 1. */
    public static SimulatedLock paired(String address, String lockName, String adminName,
                                       String adminPassword, byte[] adminId) {
        SimulatedLock lock = new SimulatedLock(address);
        lock.paired = true;
        lock.name = lockName.getBytes();
        lock.adminPassword = adminPassword.getBytes();
        User admin = new User(1, adminName.getBytes());
        admin.id = adminId.clone();
        lock.users[1] = admin;
        return lock;
    }

    /**
     * Puts a user straight into the first free slot 2..10, as if added from the app. A null id
     * leaves it waiting for an invitee to bind with the passcode.
     *
     * @return the slot index, or 0 if the lock is full
     */
    public int addUser(String userName, byte userCode, String passcode, byte[] id) {
        int slot = freeSlot();
        if (slot == 0) {
            return 0;
        }
        User user = new User(slot, userName.getBytes());
        user.userCode = userCode;
        user.passcode = passcode;
        user.passcodeIndex = passcode == null ? 0 : slot;
        user.id = id == null ? null : id.clone();
        users[slot] = user;
        return slot;
    }

    // region Radio

    /**
     * Turns Bluetooth on (ShadowBluetoothAdapter) and wires the lock's BluetoothDevice, so that
     * {@code connectGatt} on it reaches this lock.
     */
    public SimulatedLock install(Context context) {
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        wire(adapter.getRemoteDevice(address));
        return this;
    }

    /** Wires one more BluetoothDevice object that has the lock's address. */
    private void wire(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * Sends one advertisement to every scan the app is running (on the main looper). A lock does
     * not advertise while connected.
     */
    public void advertise() {
        handler.post(() -> {
            if (isConnected()) {
                return;
            }
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            BluetoothDevice device = adapter().getRemoteDevice(address);
            wire(device);
            shadowOf(device).setName(getAdvertisedName());
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()),
                    -60, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && matches(scan.scanFilters(), result)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        });
    }

    /** Flags, complete local name, manufacturer data [MAC0..MAC5][00][00][userCode]. */
    private byte[] advertisingData() {
        byte[] nameBytes = paired ? name : NEW_LOCK_NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + 2 + nameBytes.length + 4 + 9];
        int i = 0;
        data[i++] = 2;
        data[i++] = ScanRecord.DATA_TYPE_FLAGS;
        data[i++] = 0x06;
        data[i++] = (byte) (1 + nameBytes.length);
        data[i++] = ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE;
        System.arraycopy(nameBytes, 0, data, i, nameBytes.length);
        i += nameBytes.length;
        data[i++] = (byte) (1 + 2 + 9);
        data[i++] = (byte) ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA;
        data[i++] = (byte) (COMPANY_ID & 0xFF);
        data[i++] = (byte) (COMPANY_ID >> 8);
        String[] mac = address.split(":");
        for (String part : mac) {
            data[i++] = (byte) Integer.parseInt(part, 16);
        }
        data[i++] = 0x00;
        data[i++] = 0x00;
        data[i] = typedCode;
        return data;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Called by the shadow device inside connectGatt (on the caller's thread). */
    private void onNewGatt(BluetoothGatt gatt) {
        LockLink newLink = new LockLink(this, gatt);
        handler.post(() -> {
            link = newLink;
            clearPending();
            newLink.connect();
        });
    }

    void onDisconnected(LockLink closed) {
        if (link == closed) {
            link = null;
        }
    }

    /** The lock drops the connection (out of range): the app gets STATE_DISCONNECTED. */
    public void dropConnection() {
        handler.post(() -> {
            if (link != null) {
                link.drop();
            }
        });
    }

    public boolean isConnected() {
        return link != null && link.isUp();
    }

    // endregion

    // region Things done at the lock

    /**
     * Someone enters a user code (0xE0..0xEF) on the lock: the code is advertised until the app
     * sends the next W40.
     */
    public void typeUserCode(byte code) {
        handler.post(() -> typedCode = code);
    }

    /**
     * The bolt is turned by hand. The lock logs it and, if the app is connected with a session,
     * reports it as an unsolicited C2 packet (event 09 manual unlock / 0A manual lock).
     */
    public void turnByHand(boolean open) {
        handler.post(() -> {
            locked = !open;
            addLog(open ? 0x05 : 0x06, null);
            if (link != null && link.stage == 2) {
                byte[] packet = new byte[16];
                packet[0] = (byte) 0xC2;
                packet[14] = (byte) (open ? 0x09 : 0x0A);
                packet[15] = (byte) (locked ? 0x00 : 0x01);
                link.send(aes(Cipher.ENCRYPT_MODE, link.key, packet));
            }
        });
    }

    /** While {@code failing}, the lock cannot find the door direction: N07 answers 00, not FF. */
    public void setDoorDirectionFailing(boolean failing) {
        doorDirectionFailing = failing;
    }

    /** While {@code failing}, the lock keeps the user it is asked to delete: N22 answers 00, not FF. */
    public void setDeleteFailing(boolean failing) {
        deleteFailing = failing;
    }

    /**
     * While {@code failing}, the lock cannot set its clock: a W11 with direct correction is answered
     * as one without (S=02 once the clock is out of step).
     */
    public void setClockCorrectionFailing(boolean failing) {
        clockCorrectionFailing = failing;
    }

    /** While {@code failing}, the lock refuses a factory reset: N39 answers 00, not FF, and it keeps its state. */
    public void setFactoryResetFailing(boolean failing) {
        factoryResetFailing = failing;
    }

    /** While {@code failing}, the lock binds no one: N09 / N15 answer slot 0 and the slot stays as it was. */
    public void setBindFailing(boolean failing) {
        bindFailing = failing;
    }

    /** Sets the lock's clock three hours back: W11 without correction then answers S=02. */
    public void putClockOutOfStep() {
        clockOffset = -3 * 60 * 60 * 1000L;
    }

    // endregion

    // region Protocol

    /** One write from the app: exactly one notification back, in order, on the main looper. */
    void receive(LockLink from, byte[] data) {
        handler.post(() -> {
            if (!from.isUp() || data.length != 16) {
                return;
            }
            switch (from.stage) {
                case 0: {
                    // W01: any 16 plaintext bytes. N01: a fresh session key, in plaintext.
                    from.key = new byte[16];
                    random.nextBytes(from.key);
                    from.stage = 1;
                    from.send(from.key.clone());
                    return;
                }
                case 1: {
                    // W02 must be dataAES under the key. N02: [D0, 0.., s], s != 0 when it is.
                    boolean pass = Arrays.equals(aes(Cipher.DECRYPT_MODE, from.key, data), Encryptor.dataAES);
                    if (pass) {
                        from.stage = 2;
                    }
                    byte[] reply = new byte[16];
                    reply[0] = (byte) 0xD0;
                    reply[15] = (byte) (pass ? 0x01 : 0x00);
                    from.send(aes(Cipher.ENCRYPT_MODE, from.key, reply));
                    return;
                }
                default: {
                    byte[] reply = answer(from, aes(Cipher.DECRYPT_MODE, from.key, data));
                    if (reply != null) {
                        from.send(aes(Cipher.ENCRYPT_MODE, from.key, reply));
                    }
                }
            }
        });
    }

    private byte[] answer(LockLink from, byte[] p) {
        byte[] r = new byte[16];
        r[0] = p[0];
        switch (p[0]) {
            case (byte) 0xA0: { // W03 lock name
                byte[] whole = takeName(p);
                if (whole != null) {
                    name = whole;
                }
                return p;
            }
            case (byte) 0xA1: // W04 admin password
                adminPassword = Arrays.copyOfRange(p, 4, 4 + (p[3] & 0xFF));
                return p;
            case (byte) 0xA2: { // W05 user name: p[2] 0x0B = new user, else the slot to rename
                int slot = p[2] == 0x0B ? 0 : p[2];
                if (slot != 0) {
                    focusSlot = slot;
                }
                byte[] whole = takeName(p);
                if (whole == null) {
                    return p;
                }
                for (User user : users) {
                    if (user != null && user.index != slot && Arrays.equals(user.name, whole)) {
                        r[2] = p[2];
                        r[3] = NONE;
                        return r;
                    }
                }
                if (slot == 0) {
                    focusSlot = 0;
                    pendingName = whole;
                } else {
                    pendingRenameSlot = slot;
                    pendingName = whole;
                }
                return p;
            }
            case (byte) 0xA3: { // W06 user code
                byte code = p[15];
                for (User user : users) {
                    if (code != NONE && user != null && user.index != focusSlot && user.userCode == code) {
                        r[15] = (byte) 0xFE;
                        return r;
                    }
                }
                pendingCode = code;
                return p;
            }
            case (byte) 0xA4: // W07 door direction check
                r[15] = doorDirectionFailing ? 0x00 : NONE;
                return r;
            case (byte) 0xA5: // W09 bind the admin (pairing)
                if (paired) {
                    return r;
                }
                return startBind((byte) 0xA5, 1);
            case (byte) 0xA9: { // W15 bind an invitee by passcode index
                for (User user : users) {
                    if (user != null && user.passcode != null && user.passcodeIndex == p[15]) {
                        return startBind((byte) 0xA9, user.index);
                    }
                }
                return r;
            }
            case (byte) 0xE2: // W10 the ID from N10 back
                return finishBind(Arrays.copyOfRange(p, 2, 16));
            case (byte) 0xE3: // W11 clock
                return clockReply(p);
            case (byte) 0xBB: // W33 read clock
                return clockPacket();
            case (byte) 0xA6: { // W12 login
                User user = user(p[1]);
                if (user != null && user.id != null && Arrays.equals(user.id, Arrays.copyOfRange(p, 2, 16))) {
                    from.user = user;
                    r[14] = statusCode();
                    r[15] = user.userCode;
                }
                return r;
            }
            case (byte) 0xA7: { // W13 user name, slot p[14], part p[15]
                User user = user(p[14]);
                if (user == null) {
                    r[3] = NONE;
                    return r;
                }
                putName(r, user.name, p[15]);
                return r;
            }
            case (byte) 0xA8: { // W14 passcode check
                String passcode = new String(p, 10, 6, StandardCharsets.US_ASCII);
                for (User user : users) {
                    if (user != null && passcode.equals(user.passcode)) {
                        r[15] = (byte) user.passcodeIndex;
                    }
                }
                return r;
            }
            case (byte) 0xAA: { // W16 admin password check
                byte[] password = Arrays.copyOfRange(p, 4, 4 + (p[3] & 0xFF));
                r[15] = Arrays.equals(password, adminPassword) ? NONE : 0x00;
                return r;
            }
            case (byte) 0xAB: // W17 valid time, committed by W18 (new user) or W21
                pendingValidTime = p.clone();
                return p;
            case (byte) 0xAC: { // W18 passcode: adds the new user
                String passcode = new String(p, 10, 6, StandardCharsets.US_ASCII);
                int slot = freeSlot();
                if (slot == 0 || pendingName == null) {
                    return new byte[16];
                }
                for (User user : users) {
                    if (user != null && passcode.equals(user.passcode)) {
                        return r;
                    }
                }
                User user = new User(slot, pendingName);
                user.userCode = pendingCode;
                if (pendingValidTime != null) {
                    user.validTime = pendingValidTime;
                }
                user.passcode = passcode;
                user.passcodeIndex = slot;
                users[slot] = user;
                addLog(0x0F, user.name);
                clearPending();
                return p;
            }
            case (byte) 0xAD: { // W19 user info
                User user = user(p[15]);
                focusSlot = p[15];
                Arrays.fill(r, 8, 16, NONE);
                if (user != null) {
                    r[8] = user.validTime[15];
                    r[9] = user.userCode;
                    if (user.passcode != null) {
                        System.arraycopy(user.passcode.getBytes(StandardCharsets.US_ASCII), 0, r, 10, 6);
                    }
                }
                return r;
            }
            case (byte) 0xAE: { // W20 commit rename
                User user = user(p[15]);
                if (user != null && pendingRenameSlot == user.index && pendingName != null) {
                    user.name = pendingName;
                    pendingName = null;
                    pendingRenameSlot = 0;
                    r[15] = NONE;
                }
                return r;
            }
            case (byte) 0xAF: { // W21 commit valid time
                User user = user(p[15]);
                if (user != null && pendingValidTime != null) {
                    user.validTime = pendingValidTime;
                    user.usedOnce = false;
                    pendingValidTime = null;
                    r[15] = NONE;
                }
                return r;
            }
            case (byte) 0xB0: { // W22 delete user (not the admin)
                User user = user(p[15]);
                if (user != null && user.index != 1 && !deleteFailing) {
                    users[user.index] = null;
                    addLog(0x10, user.name);
                    r[15] = NONE;
                }
                return r;
            }
            case (byte) 0xB1: { // W23 commit user code
                User user = user(p[15]);
                if (user != null) {
                    user.userCode = pendingCode;
                    r[15] = NONE;
                }
                return r;
            }
            case (byte) 0xB2: // W24 new admin password, committed by W25
                pendingPassword = Arrays.copyOfRange(p, 4, 4 + (p[3] & 0xFF));
                return p;
            case (byte) 0xB3: // W25
                if (pendingPassword != null) {
                    adminPassword = pendingPassword;
                    pendingPassword = null;
                    r[15] = NONE;
                }
                return r;
            case (byte) 0xB4: // W26 log count
                r[15] = (byte) log.size();
                return r;
            case (byte) 0xB5: { // W27 log entry
                int index = p[15] & 0xFF;
                r[5] = p[15];
                if (index >= 1 && index <= log.size()) {
                    LogEntry entry = log.get(index - 1);
                    r[6] = (byte) (entry.name != null ? 0x01 : 0x00);
                    r[7] = (byte) entry.type;
                    System.arraycopy(timeBytes(entry.time), 0, r, 8, 6);
                }
                return r;
            }
            case (byte) 0xB6: { // W28 log user name, entry p[14], part p[15]
                int index = p[14] & 0xFF;
                if (index >= 1 && index <= log.size() && log.get(index - 1).name != null) {
                    putName(r, log.get(index - 1).name, p[15]);
                }
                return r;
            }
            case (byte) 0xB7: // W29 auto-lock
                r[14] = autoLockOn ? 0x00 : NONE;
                r[15] = (byte) autoLockSeconds;
                return r;
            case (byte) 0xB8: // W30 set auto-lock
                autoLockOn = p[14] == 0x00;
                autoLockSeconds = p[15] & 0xFF;
                return p;
            case (byte) 0xB9: // W31 volume
                r[15] = volume;
                return r;
            case (byte) 0xBA: // W32 battery
                r[15] = (byte) batteryPercent;
                return r;
            case (byte) 0xBC: // W34 set volume, answered as B9
                volume = p[15];
                r[0] = (byte) 0xB9;
                r[15] = volume;
                return r;
            case (byte) 0xBD: // W35 holiday
                r[15] = (byte) (holiday ? 0x01 : 0x00);
                return r;
            case (byte) 0xBE: // W36 set holiday, answered as BD
                holiday = p[15] == 0x01;
                r[0] = (byte) 0xBD;
                r[15] = (byte) (holiday ? 0x01 : 0x00);
                return r;
            case (byte) 0xBF: // W37 user-code sleep
                System.arraycopy(userCodeSleep, 0, r, 11, 5);
                return r;
            case (byte) 0xC0: // W38 set user-code sleep
                userCodeSleep = Arrays.copyOfRange(p, 11, 16);
                return p;
            case (byte) 0xC1: // W39 factory reset
                if (factoryResetFailing) {
                    return r;
                }
                factoryReset();
                r[15] = NONE;
                return r;
            case (byte) 0xC2: // W40 lock / unlock
                return lockOrUnlock(from.user, p[15]);
            case (byte) 0xC3: // W42 inside-button lock
                r[15] = (byte) (insideButtonLock ? 0x01 : 0x00);
                return r;
            case (byte) 0xC4: // W43 set inside-button lock, answered as C3
                insideButtonLock = p[15] == 0x01;
                r[0] = (byte) 0xC3;
                r[15] = (byte) (insideButtonLock ? 0x01 : 0x00);
                return r;
            case (byte) 0xE5: { // W41 valid time of a user
                User user = user(p[15]);
                focusSlot = p[15];
                if (user != null) {
                    System.arraycopy(user.validTime, 1, r, 1, 15);
                }
                return r;
            }
            default:
                return null;
        }
    }

    /** N10: E1 00 ID[14], a fresh ID for the slot being bound. */
    private byte[] startBind(byte opcode, int slot) {
        pendingBindOpcode = opcode;
        pendingBindSlot = slot;
        pendingBindId = new byte[14];
        random.nextBytes(pendingBindId);
        byte[] r = new byte[16];
        r[0] = (byte) 0xE1;
        System.arraycopy(pendingBindId, 0, r, 2, 14);
        return r;
    }

    /** N09 (A5) / N15 (A9): [op, 0.., slot], slot 0 while nothing matches. */
    private byte[] finishBind(byte[] id) {
        byte[] r = new byte[16];
        r[0] = pendingBindOpcode == 0 ? (byte) 0xA5 : pendingBindOpcode;
        if (bindFailing || pendingBindId == null || !Arrays.equals(id, pendingBindId)) {
            return r;
        }
        User user;
        if (pendingBindOpcode == (byte) 0xA5) {
            user = new User(pendingBindSlot, pendingName == null ? new byte[0] : pendingName);
            user.userCode = pendingCode;
            users[pendingBindSlot] = user;
            paired = true;
            addLog(0x0F, user.name);
        } else {
            user = users[pendingBindSlot];
            if (user == null) {
                return r;
            }
            user.passcode = null;
            user.passcodeIndex = 0;
        }
        user.id = id;
        r[15] = (byte) pendingBindSlot;
        pendingBindOpcode = 0;
        pendingBindId = null;
        return r;
    }

    /** N33 for W11: S=01 after a direct correction, else 02 if the clocks differ, 00 if not. */
    private byte[] clockReply(byte[] p) {
        Calendar phone = Calendar.getInstance();
        phone.clear();
        phone.set(number(p[8]) * 100 + number(p[9]), number(p[10]) - 1, number(p[11]),
                number(p[12]), number(p[13]), number(p[14]));
        byte status;
        if (p[7] == 0x01 && !clockCorrectionFailing) {
            clockOffset = phone.getTimeInMillis() - System.currentTimeMillis();
            status = 0x01;
        } else {
            status = (byte) (Math.abs(phone.getTimeInMillis() - now()) > CLOCK_TOLERANCE ? 0x02 : 0x00);
        }
        byte[] r = clockPacket();
        r[7] = status;
        return r;
    }

    private byte[] clockPacket() {
        byte[] r = new byte[16];
        r[0] = (byte) 0xBB;
        System.arraycopy(timeBytes(now()), 0, r, 8, 8);
        return r;
    }

    /** N40: C2 .. event state. */
    private byte[] lockOrUnlock(User user, byte action) {
        byte event;
        if (action == 0x01) {
            event = (byte) (user == null ? 0x01 : 0x02);
            if (user != null) {
                locked = true;
            }
            addLog(user == null ? 0x04 : 0x02, user == null ? null : user.name);
        } else {
            byte refusal = user == null ? 0 : refusal(user);
            if (user == null) {
                event = (byte) (action == 0x03 ? 0x05 : action == 0x04 ? 0x07 : 0x03);
            } else if (action == 0x03 && (user.userCode == NONE || user.userCode != typedCode)) {
                event = 0x05;
            } else if (action == 0x03 && isUserCodeSleeping()) {
                event = 0x0B;
            } else if (refusal != 0) {
                event = refusal;
            } else {
                event = (byte) (action == 0x03 ? 0x06 : action == 0x04 ? 0x08 : 0x04);
            }
            boolean unlocked = event == 0x04 || event == 0x06 || event == 0x08;
            if (unlocked) {
                locked = false;
                user.usedOnce = true;
            }
            int logType = action == 0x04 ? (unlocked ? 0x14 : 0x13) : (unlocked ? 0x01 : 0x03);
            addLog(logType, user == null ? null : user.name);
        }
        typedCode = NONE;
        byte[] r = new byte[16];
        r[0] = (byte) 0xC2;
        r[14] = event;
        r[15] = (byte) (locked ? 0x00 : 0x01);
        return r;
    }

    /** 0 if the user's valid time allows an unlock now, else 0C / 0D / 0E. */
    private byte refusal(User user) {
        byte[] v = user.validTime;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(now());
        switch (v[15]) {
            case 0x02:
                return (byte) (user.usedOnce ? 0x0C : 0);
            case 0x03: {
                Calendar start = Calendar.getInstance();
                start.clear();
                start.set(number(v[3]) * 100 + number(v[4]), number(v[5]) - 1, number(v[6]), number(v[7]), number(v[8]));
                Calendar end = Calendar.getInstance();
                end.clear();
                end.set(number(v[9]) * 100 + number(v[10]), number(v[11]) - 1, number(v[12]), number(v[13]), number(v[14]));
                return (byte) (now.before(start) || now.after(end) ? 0x0D : 0);
            }
            case 0x04: {
                int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                boolean today = v[8 + now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] == 0x01;
                boolean inTime = minute >= number(v[4]) * 60 + number(v[5]) && minute <= number(v[6]) * 60 + number(v[7]);
                return (byte) (today && inTime ? 0 : 0x0E);
            }
            default:
                return 0;
        }
    }

    private boolean isUserCodeSleeping() {
        if (userCodeSleep[0] != 0x01) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(now());
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = number(userCodeSleep[1]) * 60 + number(userCodeSleep[2]);
        int end = number(userCodeSleep[3]) * 60 + number(userCodeSleep[4]);
        return start <= end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    /** Lock status code (ble.md §4.8): open/closed, battery normal/weak/dead, holiday. */
    private byte statusCode() {
        boolean open = !locked;
        if (batteryPercent < 5) {
            return (byte) (holiday ? (open ? 0x0C : 0x0B) : (open ? 0x0A : 0x09));
        }
        boolean weak = batteryPercent < 20;
        if (holiday) {
            return (byte) (weak ? (open ? 0x07 : 0x08) : (open ? 0x05 : 0x06));
        }
        return (byte) (weak ? (open ? 0x04 : 0x03) : (open ? 0x02 : 0x01));
    }

    /** Collects a chunked name (W03 / W05): returns it whole after its last packet. */
    private byte[] takeName(byte[] p) {
        int length = p[3] & 0xFF;
        int part = p[5];
        if (part == 1) {
            nameChunks = new byte[length];
        }
        if (nameChunks == null || nameChunks.length != length || part < 1) {
            return null;
        }
        int offset = (part - 1) * 10;
        if (offset < length) {
            System.arraycopy(p, 6, nameChunks, offset, Math.min(10, length - offset));
        }
        return part == p[4] ? nameChunks : null;
    }

    /** Chunked name reply (N13 / N28): len cnt part name[10]. */
    private static void putName(byte[] r, byte[] name, byte part) {
        r[3] = (byte) name.length;
        r[4] = (byte) (name.length > 10 ? 2 : 1);
        r[5] = part;
        int offset = part == 2 ? 10 : 0;
        if (offset < name.length) {
            System.arraycopy(name, offset, r, 6, Math.min(10, name.length - offset));
        }
    }

    private User user(int index) {
        return index >= 1 && index <= SLOTS ? users[index] : null;
    }

    private int freeSlot() {
        for (int i = 2; i <= SLOTS; i++) {
            if (users[i] == null) {
                return i;
            }
        }
        return 0;
    }

    private void addLog(int type, byte[] userName) {
        if (log.size() == LOG_CAPACITY) {
            log.remove(0);
        }
        log.add(new LogEntry(type, userName, now()));
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Yh Yl MM DD hh mm ss wd (BCD, weekday Mon=1..Sun=7). */
    private static byte[] timeBytes(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.YEAR);
        int weekday = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        return new byte[]{bcd(year / 100), bcd(year % 100), bcd(c.get(Calendar.MONTH) + 1),
                bcd(c.get(Calendar.DAY_OF_MONTH)), bcd(c.get(Calendar.HOUR_OF_DAY)),
                bcd(c.get(Calendar.MINUTE)), bcd(c.get(Calendar.SECOND)), bcd(weekday)};
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private static int number(byte bcd) {
        return ((bcd >> 4) & 0x0F) * 10 + (bcd & 0x0F);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] forever() {
        byte[] validTime = new byte[16];
        validTime[0] = (byte) 0xAB;
        validTime[15] = 0x01;
        return validTime;
    }

    private void clearPending() {
        nameChunks = null;
        pendingName = null;
        pendingRenameSlot = 0;
        pendingCode = NONE;
        pendingValidTime = null;
        pendingPassword = null;
        focusSlot = 0;
        pendingBindOpcode = 0;
        pendingBindSlot = 0;
        pendingBindId = null;
    }

    private void factoryReset() {
        paired = false;
        name = new byte[0];
        adminPassword = new byte[0];
        users = new User[SLOTS + 1];
        locked = true;
        batteryPercent = 100;
        volume = 0x01;
        holiday = false;
        autoLockOn = false;
        autoLockSeconds = 30;
        insideButtonLock = false;
        userCodeSleep = new byte[]{NONE, 0, 0, 0, 0};
        log = new ArrayList<>();
        clockOffset = 0;
        typedCode = NONE;
        clearPending();
    }

    // endregion

    // region State for tests

    public String getAddress() {
        return address;
    }

    /** The advertised name: New_Lock until paired, then the lock's own name. */
    private String getAdvertisedName() {
        return paired ? getName() : NEW_LOCK_NAME;
    }

    public String getName() {
        return new String(name);
    }

    public boolean isPaired() {
        return paired;
    }

    public String getAdminPassword() {
        return new String(adminPassword);
    }

    /** The user in slot 1..10, or null. */
    public User getUser(int index) {
        return user(index);
    }

    public List<User> getUsers() {
        List<User> list = new ArrayList<>();
        for (User user : users) {
            if (user != null) {
                list.add(user);
            }
        }
        return list;
    }

    /** Oldest first, as read by W27 index 1..count. */
    public List<LogEntry> getLog() {
        return new ArrayList<>(log);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    /** 00 louder, 01 normal, 02 mute. */
    public byte getVolume() {
        return volume;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    public boolean isAutoLockOn() {
        return autoLockOn;
    }

    public int getAutoLockSeconds() {
        return autoLockSeconds;
    }

    public boolean isInsideButtonLock() {
        return insideButtonLock;
    }

    /** en (01 on / FF off), start hh, start mm, end hh, end mm (BCD). */
    public byte[] getUserCodeSleep() {
        return userCodeSleep.clone();
    }

    /** The lock's clock (ms). */
    public long getClock() {
        return now();
    }

    public boolean isClockInStep() {
        return Math.abs(clockOffset) <= CLOCK_TOLERANCE;
    }

    // endregion
}
