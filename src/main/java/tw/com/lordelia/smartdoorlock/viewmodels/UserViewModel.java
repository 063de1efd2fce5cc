/*
 * Holds observable state for user management: the lock name, a user list and current user loaded
 * lazily from UserDataModel, a new user under construction, and per-field LiveData for id, name,
 * admin flag, passcode, user codes, valid kind, and recurring and temporary time windows. The
 * caller field decides which record getUserData, getValidKind and setValidKind act on: the new
 * user while ADDING_USER, the loaded current user while editing. In an add flow, generateNewUser
 * has to run before setUsername, setUserCodeOfNewUser or addUser, because those dereference the
 * new user's value. Most fields have a main-thread set method using setValue and a worker-thread
 * post method using postValue.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.enumerations.ValidKind;
import tw.com.lordelia.smartdoorlock.model.UserDataModel;

@SuppressWarnings("ALL")
public final class UserViewModel extends BaseViewModel {
    private final MutableLiveData<String> liveDataLockName;
    private MutableLiveData<ArrayList<UserData>> liveDataUserList;
    private MutableLiveData<UserData> liveDataUser;
    private MutableLiveData<UserData> liveDataNewUser;
    /**
     * Starts as ADDING_USER in the constructor and changes only through setCaller, so getUserData
     * reads the new user until a screen switches it.
     */
    private Caller caller;
    private final MutableLiveData<String> liveDataId;
    private final MutableLiveData<String> liveDataName;
    private final MutableLiveData<Boolean> liveDataIsAdmin;
    private final MutableLiveData<String> liveDataPasscode;
    private final MutableLiveData<List<String>> liveDataUserCode;
    private final MutableLiveData<ValidKind> liveDataValidKind;
    private final MutableLiveData<String> liveDataStartDateRecurring;
    private final MutableLiveData<String> liveDataStartHourRecurring;
    private final MutableLiveData<String> liveDataStartMinuteRecurring;
    private final MutableLiveData<String> liveDataEndDateRecurring;
    private final MutableLiveData<String> liveDataEndHourRecurring;
    private final MutableLiveData<String> liveDataEndMinuteRecurring;
    /**
     * Uses android.util.Pair, unlike the androidx Pair in the sleep settings view model. It is the
     * only per-field value that init resets to null rather than to an empty string or false.
     */
    private MutableLiveData<Pair<String, Boolean>> liveDataDaysTemp;
    private MutableLiveData<String> liveDataStartHourTemp;
    private MutableLiveData<String> liveDataStartMinuteTemp;
    private MutableLiveData<String> liveDataEndHourTemp;
    private MutableLiveData<String> liveDataEndMinuteTemp;

    public UserViewModel(@NonNull Application application) {
        super(application);
        liveDataLockName = new MutableLiveData<>();
        liveDataUserList = new MutableLiveData<>();
        liveDataUser = new MutableLiveData<>();
        liveDataNewUser = new MutableLiveData<>();
        caller = Caller.ADDING_USER;
        liveDataId = new MutableLiveData<>();
        liveDataName = new MutableLiveData<>();
        liveDataIsAdmin = new MutableLiveData<>();
        liveDataPasscode = new MutableLiveData<>();
        liveDataUserCode = new MutableLiveData<>();
        liveDataValidKind = new MutableLiveData<>();
        liveDataStartDateRecurring = new MutableLiveData<>();
        liveDataStartHourRecurring = new MutableLiveData<>();
        liveDataStartMinuteRecurring = new MutableLiveData<>();
        liveDataEndDateRecurring = new MutableLiveData<>();
        liveDataEndHourRecurring = new MutableLiveData<>();
        liveDataEndMinuteRecurring = new MutableLiveData<>();
        liveDataDaysTemp = new MutableLiveData<>();
        liveDataStartHourTemp = new MutableLiveData<>();
        liveDataStartMinuteTemp = new MutableLiveData<>();
        liveDataEndHourTemp = new MutableLiveData<>();
        liveDataEndMinuteTemp = new MutableLiveData<>();
    }

    @NonNull
    public MutableLiveData<String> getLiveDataLockName() {
        return liveDataLockName;
    }

    @MainThread
    public void setLockName(@NonNull String lockName) {
        liveDataLockName.setValue(lockName);
    }

    @NonNull
    public MutableLiveData<ArrayList<UserData>> getLiveDataUserList() {
        // Loads from UserDataModel only while no list is stored. Later calls return the cached
        // list even if the model changed, which is why addUser reloads and republishes it. If the
        // model returns null, the value stays null and the next call tries the load again.
        if (liveDataUserList.getValue() == null) {
            ArrayList<UserData> userDataList = UserDataModel.getUserDataList();
            setUserList(userDataList);
        }
        return liveDataUserList;
    }

    @MainThread
    public void setUserList(@NonNull ArrayList<UserData> userList) {
        liveDataUserList.setValue(userList);
    }

    @NonNull
    public MutableLiveData<UserData> getLiveDataUser() {
        // Loads the current user from UserDataModel on first access and caches it. Callers that
        // read getValue() right after this rely on the load having produced a non-null user.
        if (liveDataUser.getValue() == null) {
            UserData userData = UserDataModel.getCurrentUser();
            setUser(userData);
        }
        return liveDataUser;
    }

    @MainThread
    public void setUser(@NonNull UserData user) {
        liveDataUser.setValue(user);
    }

    @NonNull
    public MutableLiveData<UserData> getLiveDataNewUser() {
        return liveDataNewUser;
    }

    @MainThread
    private void setNewUser(@NonNull UserData newUser) {
        liveDataNewUser.setValue(newUser);
    }

    public void setCaller(@NonNull Caller caller) {
        this.caller = caller;
    }

    @NonNull
    public Caller getCaller() {
        return caller;
    }

    /**
     * Replaces any earlier new user. Until this runs under ADDING_USER, getUserData returns a null
     * value and getValidKind, setValidKind and setUsername dereference null.
     */
    public void generateNewUser() {
        UserData newUser = UserDataModel.generateNewUser();
        setNewUser(newUser);
    }

    /**
     * Hands the new user to the model, then reloads and republishes the whole list so list
     * observers see the addition. liveDataNewUser keeps the same object afterwards.
     */
    public void addUser() {
        UserDataModel.addUser(getLiveDataNewUser().getValue());
        ArrayList<UserData> userList = UserDataModel.getUserDataList();
        setUserList(userList);
    }

    /**
     * Both editing cases resolve to the current user, loaded lazily if needed. Any other Caller
     * gets a fresh empty UserData. Example: with caller EDITING_ADMIN and nothing cached,
     * getLiveDataUser() first stores UserDataModel.getCurrentUser(), and that object is returned.
     */
    @NonNull
    public UserData getUserData() {
        UserData user;
        switch (caller) {
            case ADDING_USER:
                user = getLiveDataNewUser().getValue();
                break;
            case EDITING_ADMIN:
                user = getLiveDataUser().getValue();
                break;
            case EDITING_USER:
                user = getLiveDataUser().getValue();
                break;
            default:
                user = new UserData();
                break;
        }
        return user;
    }

    /**
     * Mutates the stored UserData in place without setValue, so observers of liveDataNewUser are
     * not notified; the new name is only seen on the next read of the value.
     */
    public void setUsername(@NonNull String username) {
        getLiveDataNewUser()
                .getValue()
                .setName(username);
    }

    /**
     * Edits the current user's object in place. Observers of liveDataUser get no new dispatch, and
     * the lazy getter may load the user first if nothing is cached.
     */
    public void setUserCodeOfUser(@NonNull List<String> userCodeList) {
        getLiveDataUser()
                .getValue()
                .setUserCode(userCodeList);
    }

    public void setUserCodeOfNewUser(@NonNull List<String> userCodeList) {
        getLiveDataNewUser()
                .getValue()
                .setUserCode(userCodeList);
    }

    /**
     * EDITING_ADMIN falls through to the default and always yields FOREVER without reading any
     * user. For example, caller EDITING_ADMIN returns FOREVER even if the current user holds
     * another kind.
     */
    @NonNull
    public ValidKind getValidKind() {
        ValidKind validKind;
        switch (caller) {
            case ADDING_USER:
                validKind = getLiveDataNewUser().getValue().getValidKind();
                break;
            case EDITING_USER:
                validKind = getLiveDataUser().getValue().getValidKind();
                break;
            default:
                validKind = ValidKind.FOREVER;
                break;
        }
        return validKind;
    }

    /**
     * Writes nothing for EDITING_ADMIN or any other caller, which keeps it consistent with
     * getValidKind's fixed FOREVER for those cases.
     */
    public void setValidKind(@NonNull ValidKind validKind) {
        switch (caller) {
            case ADDING_USER:
                getLiveDataNewUser().getValue().setValidKind(validKind);
                break;
            case EDITING_USER:
                getLiveDataUser().getValue().setValidKind(validKind);
                break;
        }
    }

    /**
     * Resets the per-field screen values to empty strings, false, an empty list or null, all
     * through setValue, so it must run on the main thread. liveDataValidKind, the user list, the
     * current and new users, and caller keep their values.
     */
    public void init() {
        setId("");
        setLockName("");
        setName("");
        setAdmin(false);
        setPasscode("");
        setUserCode(new ArrayList<>());
        setStartDateRecurring("");
        setStartHourRecurring("");
        setStartMinuteRecurring("");
        setEndDateRecurring("");
        setEndHourRecurring("");
        setEndMinuteRecurring("");
        setDaysTemp(null);
        setStartHourTemp("");
        setStartMinuteTemp("");
        setEndHourTemp("");
        setEndMinuteTemp("");
    }

    @NonNull
    public MutableLiveData<String> getLiveDataId() {
        return liveDataId;
    }

    @MainThread
    public void setId(@NonNull String id) {
        liveDataId.setValue(id);
    }

    /**
     * postValue may be called from any thread and delivers on the main thread later. If several
     * posts arrive before that dispatch, observers receive only the last one.
     */
    @WorkerThread
    public void postId(@NonNull String id) {
        liveDataId.postValue(id);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataName() {
        return liveDataName;
    }

    @MainThread
    public void setName(@NonNull String name) {
        liveDataName.setValue(name);
    }

    @WorkerThread
    public void postName(@NonNull String name) {
        liveDataName.postValue(name);
    }

    @NonNull
    public MutableLiveData<Boolean> getLiveDataIsAdmin() {
        return liveDataIsAdmin;
    }

    @MainThread
    public void setAdmin(boolean isAdmin) {
        liveDataIsAdmin.setValue(isAdmin);
    }

    @WorkerThread
    public void postAdmin(boolean isAdmin) {
        liveDataIsAdmin.postValue(isAdmin);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataPasscode() {
        return liveDataPasscode;
    }

    @MainThread
    public void setPasscode(@NonNull String passcode) {
        liveDataPasscode.setValue(passcode);
    }

    @WorkerThread
    public void postPasscode(@NonNull String passcode) {
        liveDataPasscode.postValue(passcode);
    }

    @NonNull
    public MutableLiveData<List<String>> getLiveDataUserCode() {
        return liveDataUserCode;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list are visible through
     * getValue() without any new dispatch to observers.
     */
    @MainThread
    public void setUserCode(@NonNull List<String> userCode) {
        liveDataUserCode.setValue(userCode);
    }

    @WorkerThread
    public void postUserCode(@NonNull List<String> userCode) {
        liveDataUserCode.postValue(userCode);
    }

    @NonNull
    public MutableLiveData<ValidKind> getLiveDataValidKind() {
        return liveDataValidKind;
    }

    /**
     * This field has no main-thread setter and init does not touch it, so it changes only through
     * this post and stays null until the first one is delivered.
     */
    @WorkerThread
    public void postValidKind(@NonNull ValidKind validKind) {
        liveDataValidKind.postValue(validKind);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataStartDateRecurring() {
        return liveDataStartDateRecurring;
    }

    @MainThread
    public void setStartDateRecurring(@NonNull String startDateRecurring) {
        liveDataStartDateRecurring.setValue(startDateRecurring);
    }

    @WorkerThread
    public void postStartDateRecurring(@NonNull String startDateRecurring) {
        liveDataStartDateRecurring.postValue(startDateRecurring);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataStartHourRecurring() {
        return liveDataStartHourRecurring;
    }

    @MainThread
    public void setStartHourRecurring(@NonNull String startHourRecurring) {
        liveDataStartHourRecurring.setValue(startHourRecurring);
    }

    @WorkerThread
    public void postStartHourRecurring(@NonNull String startHourRecurring) {
        liveDataStartHourRecurring.postValue(startHourRecurring);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataStartMinuteRecurring() {
        return liveDataStartMinuteRecurring;
    }

    @MainThread
    public void setStartMinuteRecurring(@NonNull String startMinuteRecurring) {
        liveDataStartMinuteRecurring.setValue(startMinuteRecurring);
    }

    @WorkerThread
    public void postStartMinuteRecurring(@NonNull String startMinuteRecurring) {
        liveDataStartMinuteRecurring.postValue(startMinuteRecurring);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataEndDateRecurring() {
        return liveDataEndDateRecurring;
    }

    @MainThread
    public void setEndDateRecurring(@NonNull String endDateRecurring) {
        liveDataEndDateRecurring.setValue(endDateRecurring);
    }

    @WorkerThread
    public void postEndDateRecurring(@NonNull String endDateRecurring) {
        liveDataEndDateRecurring.postValue(endDateRecurring);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataEndHourRecurring() {
        return liveDataEndHourRecurring;
    }

    @MainThread
    public void setEndHourRecurring(@NonNull String endHourRecurring) {
        liveDataEndHourRecurring.setValue(endHourRecurring);
    }

    @WorkerThread
    public void postEndHourRecurring(@NonNull String endHourRecurring) {
        liveDataEndHourRecurring.postValue(endHourRecurring);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataEndMinuteRecurring() {
        return liveDataEndMinuteRecurring;
    }

    @MainThread
    public void setEndMinuteRecurring(@NonNull String endMinuteRecurring) {
        liveDataEndMinuteRecurring.setValue(endMinuteRecurring);
    }

    @WorkerThread
    public void postEndMinuteRecurring(@NonNull String endMinuteRecurring) {
        liveDataEndMinuteRecurring.postValue(endMinuteRecurring);
    }

    @NonNull
    public MutableLiveData<Pair<String, Boolean>> getLiveDataDaysTemp() {
        return liveDataDaysTemp;
    }

    /**
     * Nullable unlike the other fields, since init uses null to mean no day selection. Observers
     * must handle a null Pair.
     */
    @MainThread
    public void setDaysTemp(Pair<String, Boolean> daysTemp) {
        liveDataDaysTemp.setValue(daysTemp);
    }

    @WorkerThread
    public void postDaysTemp(Pair<String, Boolean> daysTemp) {
        liveDataDaysTemp.postValue(daysTemp);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataStartHourTemp() {
        return liveDataStartHourTemp;
    }

    @MainThread
    public void setStartHourTemp(@NonNull String startHourTemp) {
        liveDataStartHourTemp.setValue(startHourTemp);
    }

    @WorkerThread
    public void postStartHourTemp(@NonNull String startHourTemp) {
        liveDataStartHourTemp.postValue(startHourTemp);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataStartMinuteTemp() {
        return liveDataStartMinuteTemp;
    }

    @MainThread
    public void setStartMinuteTemp(@NonNull String startMinuteTemp) {
        liveDataStartMinuteTemp.setValue(startMinuteTemp);
    }

    @WorkerThread
    public void postStartMinuteTemp(@NonNull String startMinuteTemp) {
        liveDataStartMinuteTemp.postValue(startMinuteTemp);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataEndHourTemp() {
        return liveDataEndHourTemp;
    }

    @MainThread
    public void setEndHourTemp(@NonNull String endHourTemp) {
        liveDataEndHourTemp.setValue(endHourTemp);
    }

    @WorkerThread
    public void postEndHourTemp(@NonNull String endHourTemp) {
        liveDataEndHourTemp.postValue(endHourTemp);
    }

    @NonNull
    public MutableLiveData<String> getLiveDataEndMinuteTemp() {
        return liveDataEndMinuteTemp;
    }

    @MainThread
    public void setEndMinuteTemp(@NonNull String endMinuteTemp) {
        liveDataEndMinuteTemp.setValue(endMinuteTemp);
    }

    @WorkerThread
    public void postEndMinuteTemp(@NonNull String endMinuteTemp) {
        liveDataEndMinuteTemp.postValue(endMinuteTemp);
    }
}
