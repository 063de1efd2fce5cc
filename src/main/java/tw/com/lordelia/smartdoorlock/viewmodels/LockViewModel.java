/*
 * Tracks three things for the lock screens: Bluetooth devices found so far in a plain list, known
 * locks in a LiveData list, and the connected lock in its own LiveData. Locks are matched by
 * address. Connecting or disconnecting flips each lock's current flag in place and then
 * republishes the same list so observers redraw. The setValue paths belong on the main thread,
 * while the post variants serve background callers.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.data.LockData;

public final class LockViewModel extends BaseViewModel {

    private static final String TAG = "LockViewModel";

    private String selectedDeviceAddress = null;
    /**
     * Null until the first device is added; it is not observable, so readers must call
     * getDeviceList.
     */
    private ArrayList<BluetoothDevice> deviceArrayList = null;

    //  MutableLiveData Set
    private MutableLiveData<ArrayList<LockData>> liveDataLockList = new MutableLiveData<>();
    private MutableLiveData<LockData> liveDataLock = new MutableLiveData<>();

    private boolean isBluetoothEnable = false;

    public LockViewModel(@NonNull Application application) {
        super(application);
    }

    //  ArrayList
    @NonNull
    public MutableLiveData<ArrayList<LockData>> getLiveDataLockList() {
        return liveDataLockList;
    }

    @MainThread
    public void setLockList(@NonNull ArrayList<LockData> list) {
        liveDataLockList.setValue(list);
    }

    /**
     * Callable from any thread; the list reaches observers later on the main thread.
     */
    public void setLockListInBackGroundThread(ArrayList<LockData> list) {
        liveDataLockList.postValue(list);
    }

    //  Get and Set ArrayList
    @MainThread
    public void setDeviceList(@NonNull ArrayList<BluetoothDevice> list) {
        deviceArrayList = list;
    }

    public ArrayList<BluetoothDevice> getDeviceList() {
        return deviceArrayList;
    }

    //  Add

    @MainThread
    public void addDeviceToList(@NonNull BluetoothDevice bluetoothDevice) {

        ArrayList<BluetoothDevice> arrayList = getDeviceList();

        // A missing list is created here and stored by setDeviceList; a device already present by
        // BluetoothDevice.equals is ignored.
        if (arrayList == null)
            arrayList = new ArrayList<>();
        else if (arrayList.contains(bluetoothDevice)) {
            return;
        }

        arrayList.add(bluetoothDevice);
        setDeviceList(arrayList);
    }

    @MainThread
    public void addLockToList(@NonNull LockData lockData) {

        // The current list is changed in place, then set again so observers are notified of the
        // added lock.
        ArrayList<LockData> arrayList = getLiveDataLockList().getValue();

        if (arrayList != null && arrayList.size() != 0) {

            boolean contains = false;

            for (LockData data : arrayList) {
                // Address decides identity: a second lock with a known address is dropped even if
                // its other fields differ.
                if (data.getAddress().equals(lockData.getAddress())) {
                    contains = true;
                    break;
                }
            }

            if (!contains)
                arrayList.add(lockData);
        } else {
            // A null or empty list is replaced by a new one holding only this lock.
            arrayList = new ArrayList<>();
            arrayList.add(lockData);
        }

        setLockList(arrayList);
    }

    //  LockData

    @NonNull
    public MutableLiveData<LockData> getLiveDataLock() {
        return liveDataLock;
    }

    @MainThread
    public void setLock(@NonNull LockData lockData) {
        liveDataLock.setValue(lockData);
    }

    public void setLockByPost(@NonNull LockData lockData) {
        liveDataLock.postValue(lockData);
    }

    //  SelectedDeviceAddress

    public String getSelectedDeviceAddress() {
        return selectedDeviceAddress;
    }

    public void setSelectedDeviceAddress(String selectedDeviceAddress) {
        this.selectedDeviceAddress = selectedDeviceAddress;
    }

    /**
     * Calls setValue, so run it on the main thread. If no listed lock has the address, the
     * connected lock keeps its old object with its flag now false.
     */
    public void connectToTheLock(@NonNull LockData lockData) {

        //  Reset the Current attribute of current one.
        if (getLiveDataLock().getValue() != null)
            getLiveDataLock().getValue().setCurrent(false);

        ArrayList<LockData> list = getLiveDataLockList().getValue();

        //  Turn the equal one to true.

        if (list != null) {
            for (LockData data : list) {
                if (data.getAddress().equals(lockData.getAddress())) {
                    data.setCurrent(true);
                    setLock(data);
                    break;
                }
            }
        }

        // Republishing the same instance still notifies observers, and that is what makes the
        // changed flags visible.
        if (getLiveDataLockList().getValue() != null)
            setLockList(getLiveDataLockList().getValue());
    }

    public void disconnectLock(LockData lockData) {

        //  Reset the Current attribute of current one.
        if (getLiveDataLock().getValue() != null)
            getLiveDataLock().getValue().setCurrent(false);

        lockData.setCurrent(false);
        // Posted, so observers of the single lock see it after the list republished below; that
        // republish uses setValue and needs the main thread whenever a list exists.
        setLockByPost(lockData);

        if (getLiveDataLockList().getValue() != null)
            setLockList(getLiveDataLockList().getValue());
    }

    /**
     * With no list yet, returns 15 unsaved placeholders named "New Lock 0" to "New Lock 14".
     */
    private ArrayList<LockData> getTestLockList() {

        if (getLiveDataLockList().getValue() == null) {

            ArrayList<LockData> list = new ArrayList<>();

            for (int i = 0; i < 15; i++) {
                LockData data = new LockData();
                data.setName("New Lock " + i);
                list.add(data);
            }

            return list;

        } else
            return getLiveDataLockList().getValue();
    }

    public boolean getIsBluetoothEnable() {
        return isBluetoothEnable;
    }

    public void setIsBluetoothEnable(boolean bluetoothEnable) {
        isBluetoothEnable = bluetoothEnable;
    }

    private void getLockList() {
    }
}
