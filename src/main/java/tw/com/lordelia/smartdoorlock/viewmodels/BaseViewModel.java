/*
 * Shared base for the view models: it keeps the application context, a Result LiveData starting at
 * INITIALIZE and a boolean flag starting at false. Subclasses report outcomes with setResult on
 * the main thread or postResult from other threads, and resetResult returns the result to
 * INITIALIZE.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import tw.com.lordelia.smartdoorlock.enumerations.Result;

public abstract class BaseViewModel extends AndroidViewModel {
    private final Context context;

    private MutableLiveData<Result> liveDataResult;
    private MutableLiveData<Boolean> isRtcOver;

    public BaseViewModel(@NonNull Application application) {
        super(application);

        // Holding the application context, which outlives any activity, does not keep a screen
        // alive.
        this.context = application.getApplicationContext();
        liveDataResult = new MutableLiveData<>(Result.INITIALIZE);
        isRtcOver = new MutableLiveData<>(false);
    }

    protected String getTag() {
        // Uses the runtime class name, so each subclass logs under its own name, e.g.
        // EventLogViewModel.
        return getClass().getSimpleName();
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public MutableLiveData<Result> getLiveDataResult() {
        return liveDataResult;
    }

    /**
     * 設定結果
     *
     * @param result 結果
     */
    @MainThread
    void setResult(@NonNull Result result) {
        liveDataResult.setValue(result);
    }

    /**
     * post結果
     *
     * @param result 結果
     */
    @WorkerThread
    void postResult(Result result) {
        liveDataResult.postValue(result);
    }

    public void resetResult() {
        setResult(Result.INITIALIZE);
    }

    @WorkerThread
    public void setIsRtcOver(@NonNull Boolean isOver) {
        // postValue lets callers on any thread update the flag; the value is applied later on the
        // main thread.
        isRtcOver.postValue(isOver);
    }

    @NonNull
    public MutableLiveData<Boolean> getIsRtcOverLiveData() {
        // Restores false if the value was set to null before handing the LiveData out.
        if (isRtcOver.getValue() == null) {
            isRtcOver.setValue(false);
        }

        return isRtcOver;
    }
}
