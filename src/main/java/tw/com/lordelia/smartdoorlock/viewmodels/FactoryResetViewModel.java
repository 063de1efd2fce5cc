/*
 * Reports a factory reset outcome supplied by the caller as SUCCESS or ERROR through the shared
 * Result LiveData.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.enumerations.Result;

/**
 * 設備還原初始值
 *
 */
public final class FactoryResetViewModel extends BaseViewModel {

    public FactoryResetViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * 還原
     *
     * @param isSuccess 是否成功
     */
    public void factoryReset(boolean isSuccess) {
        if (isSuccess) {
            // postResult lets this be called from a worker thread.
            postResult(Result.SUCCESS);
        } else {
            postResult(Result.ERROR);
        }
    }
}
