/*
 * Holds the on-holiday switch as a Boolean LiveData, which stays null until it is set.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

public final class OnHolidayViewModel extends BaseViewModel {

    private MutableLiveData<Boolean> liveDataOnHoliday = new MutableLiveData<>();

    public OnHolidayViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> getLiveDataOnHoliday() {
        return liveDataOnHoliday;
    }

    /**
     * Uses setValue, so call it on the main thread; the boolean is boxed, so once set, observers
     * get true or false.
     */
    @MainThread
    public void setOnHoliday(boolean isOnHoliday) {
        liveDataOnHoliday.setValue(isOnHoliday);
    }
}
