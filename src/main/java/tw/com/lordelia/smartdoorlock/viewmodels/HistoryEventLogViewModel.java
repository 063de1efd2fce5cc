/*
 * Holds the history event log list and a single selected entry as LiveData for screens to observe.
 * Each getter seeds an empty value on first read, so observers never receive null.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.data.HistoryEventLogData;

public final class HistoryEventLogViewModel extends BaseViewModel {

    private MutableLiveData<List<HistoryEventLogData>> liveDataHistoryEventLogList = new MutableLiveData<>();
    private MutableLiveData<HistoryEventLogData> liveDataHistoryEventLog = new MutableLiveData<>();

    public HistoryEventLogViewModel(@NonNull Application application) {
        super(application);
    }

    @NonNull
    public MutableLiveData<List<HistoryEventLogData>> getLiveDataHistoryEventLogList() {

        // Seeding goes through setValue, so the first read must happen on the main thread.
        if(liveDataHistoryEventLogList.getValue() == null)
            setHistoryEventLogList(new ArrayList<>());

        return liveDataHistoryEventLogList;
    }

    /**
     * Replaces the whole list; observers receive the new instance.
     */
    @MainThread
    public void setHistoryEventLogList(@NonNull List<HistoryEventLogData> list) {
        liveDataHistoryEventLogList.setValue(list);
    }

    @NonNull
    public MutableLiveData<HistoryEventLogData> getLiveDataHistoryEventLog() {

        // Same lazy seeding as the list, using a blank HistoryEventLogData.
        if(liveDataHistoryEventLog.getValue() == null)
            setHistoryEventLog(new HistoryEventLogData());

        return liveDataHistoryEventLog;
    }

    @MainThread
    public void setHistoryEventLog(@NonNull HistoryEventLogData data) {
        liveDataHistoryEventLog.setValue(data);
    }


}
