/*
 * Collects event log entries fetched one index at a time, groups them by date and publishes the
 * grouping for the UI. init() must run first: it seeds the expected count and the next index with
 * -1 and an empty date map. setEventLogCount then fixes the expected total and advances the index,
 * and addEventLog appends each received entry and either advances the index or folds the pending
 * list into the date map. keepLoading jumps ahead by the stored difference, and whenever an index
 * would pass the expected total, the no-more-to-load flag is raised instead.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import tw.com.lordelia.smartdoorlock.model.EventLog;
import tw.com.lordelia.smartdoorlock.utils.Constants;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

/**
 * 門鎖事件記錄
 *
 */
public final class EventLogViewModel extends BaseViewModel {

    /**
     * Expected total number of logs; -1 after init() means it is not yet known.
     */
    private MutableLiveData<Integer> liveDataLogCount;
    /**
     * How many logs the total grew by after logCount was fixed; keepLoading skips this many
     * indexes.
     */
    private MutableLiveData<Integer> liveDataDifference;
    /**
     * Index of the next log to request; it is only written through setNextIndex, which caps it at
     * logCount.
     */
    private MutableLiveData<Integer> liveDataNextIndex;
    private MutableLiveData<EventLog> liveDataTempLog;
    /**
     * Entries appended by addEventLog; establishFinalLogList merges its contents into the date
     * map.
     */
    private MutableLiveData<ArrayList<EventLog>> liveDataLogList;
    /**
     * Logs grouped by date key, with keys in descending order once sequenceLog has run.
     */
    private MutableLiveData<LinkedHashMap<String, ArrayList<EventLog>>> liveDataFinalLogMap;

    private MutableLiveData<Boolean> liveDataNoMoreToLoad;
    private MutableLiveData<Boolean> liveDataIsSaveLogClicked;

    public EventLogViewModel(@NonNull Application application) {
        super(application);

        liveDataLogCount = new MutableLiveData<>();
        liveDataDifference = new MutableLiveData<>();
        liveDataNextIndex = new MutableLiveData<>();
        liveDataTempLog = new MutableLiveData<>();
        liveDataLogList = new MutableLiveData<>();
        liveDataFinalLogMap = new MutableLiveData<>();
        liveDataNoMoreToLoad = new MutableLiveData<>();
        liveDataIsSaveLogClicked = new MutableLiveData<>();
    }

    @NonNull
    public MutableLiveData<Integer> getLiveDataLogCount() {
        return liveDataLogCount;
    }

    @MainThread
    public void setLogCount(int logCount) {
        liveDataLogCount.setValue(logCount);
    }

    @NonNull
    public MutableLiveData<Integer> getLiveDataDifference() {
        return liveDataDifference;
    }

    /**
     * 設定log總數增加的筆數, 繼續載入時一次多跳difference筆
     */
    @MainThread
    public void setDifference(int difference) {
        liveDataDifference.setValue(difference);
    }


    @NonNull
    public MutableLiveData<Integer> getLiveDataNextIndex() {
        return liveDataNextIndex;
    }

    /**
     * Refuses to move past the expected total: with logCount 25, setNextIndex(26) leaves the index
     * unchanged and sets noMoreToLoad, while 25 is stored. logCount must already hold a value,
     * since it is unboxed here.
     */
    @MainThread
    private void setNextIndex(int nextIndex) {
        if (nextIndex > getLiveDataLogCount().getValue()) {
            setNoMoreToLoad(true);
        } else {
            liveDataNextIndex.setValue(nextIndex);
        }
    }

    private MutableLiveData<EventLog> getLiveDataTempLog() {
        return liveDataTempLog;
    }

    @MainThread
    private void setTempLog(@Nullable EventLog tempLog) {
        liveDataTempLog.setValue(tempLog);
    }

    private MutableLiveData<ArrayList<EventLog>> getLiveDataLogList() {
        return liveDataLogList;
    }

    @MainThread
    private void setLogList(@NonNull ArrayList<EventLog> nextList) {
        liveDataLogList.setValue(nextList);
    }

    @NonNull
    public MutableLiveData<LinkedHashMap<String, ArrayList<EventLog>>> getLiveDataFinalLogMap() {
        return liveDataFinalLogMap;
    }

    @MainThread
    private void setFinalLogMap(@NonNull LinkedHashMap<String, ArrayList<EventLog>> finalMap) {
        liveDataFinalLogMap.setValue(finalMap);

    }

    public MutableLiveData<Boolean> getLiveDataNoMoreToLoad() {
        return liveDataNoMoreToLoad;
    }

    @MainThread
    public void setNoMoreToLoad(Boolean bool) {
        liveDataNoMoreToLoad.setValue(bool);
    }

    public MutableLiveData<Boolean> getLiveDataIsSaveLogClicked() { return liveDataIsSaveLogClicked; }

    @MainThread
    public void setIsSaveLogClicked(Boolean bool) { liveDataIsSaveLogClicked.setValue(bool); }

    /**
     * Sums the sizes of every date's list, so two dates holding 3 and 4 entries give 7; it returns
     * 0 before any map is set.
     */
    private int getFinalLogsCount() {
        LinkedHashMap<String, ArrayList<EventLog>> finalMap = getLiveDataFinalLogMap().getValue();
        int mapVol = 0;

        if (finalMap == null) {
            return 0;
        }

        Iterator<Map.Entry<String, ArrayList<EventLog>>> iterator = finalMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<EventLog>> entry = iterator.next();
            mapVol += entry.getValue().size();
        }
        LogWrapper.showLog(Log.DEBUG, "#getFinalLogsCount:", "" + mapVol);
        return mapVol;
    }

    public int getLogsCount() {
        return getFinalLogsCount();
    }

    /**
     * Adds each pending entry to the list under its date, creating a list for any date not yet
     * seen, then reorders the keys newest-first and publishes the map. Existing inner lists are
     * extended in place and reused by the reordered map.
     */
    private void establishFinalLogList() {
        LinkedHashMap<String, ArrayList<EventLog>> finalMap = getLiveDataFinalLogMap().getValue();

        if (finalMap == null) finalMap = new LinkedHashMap<>();

        ArrayList<EventLog> theLastList = getLiveDataLogList().getValue();

        if (theLastList != null) {
            for (EventLog eventLog : theLastList) {
                LogWrapper.showLog(Log.INFO, getTag(), "Date: " + eventLog.getDate() +
                            " Time: " + eventLog.getTime() + " Log: " + eventLog.getLog() + " Username: " + eventLog.getUsername());

                if (finalMap.containsKey(eventLog.getDate())) {
                    // 如果已有此鍵值, 取出以鍵值-日期為key的list
                    ArrayList<EventLog> list = finalMap.get(eventLog.getDate());
                    if (list != null) list.add(eventLog);
                } else {
                    ArrayList<EventLog> newArrayList = new ArrayList<>();
                    newArrayList.add(eventLog);
                    finalMap.put(eventLog.getDate(), newArrayList);
                }
            }

        }
        // 日期遞減排序
        finalMap = sequenceLog(finalMap);

        setFinalLogMap(finalMap);

    }

    /**
     * 輸入最後完成整理的log清單並排序日期新的在前面
     */
    private LinkedHashMap<String, ArrayList<EventLog>> sequenceLog(LinkedHashMap<String, ArrayList<EventLog>> unsequenceLogList){
        // Sorts the keys by natural String order and reinserts them from last to first, so keys A,
        // C, B come back iterating C, B, A; the value lists are reused, not copied.
        LinkedHashMap<String, ArrayList<EventLog>> sequenceLogList = new LinkedHashMap<>();
        Object[] arrayForKeySet = unsequenceLogList.keySet().toArray();

        Arrays.sort(arrayForKeySet);
        if(arrayForKeySet == null) return sequenceLogList;
        // Walking the sorted array backwards is what gives descending order, since LinkedHashMap
        // keeps insertion order.
        for(int i =arrayForKeySet.length -1; i > -1; i--){
            LogWrapper.showLog(Log.INFO, "TEST", arrayForKeySet[i].toString());
            sequenceLogList.put(arrayForKeySet[i].toString(), unsequenceLogList.get(arrayForKeySet[i].toString()));
        }
        return sequenceLogList;
    }

    /**
     * Gives fresh pending holders, a result reset to INITIALIZE, and -1 for both count and index.
     * setLogCount runs before setNextIndex because setNextIndex compares against the count; -1 is
     * not greater than -1, so the index is stored as -1.
     */
    public void init() {
        resetLogData();
        resetResult();

        setNoMoreToLoad(false);
        setLogCount(-1);
        setNextIndex(-1);
        setFinalLogMap(new LinkedHashMap<String, ArrayList<EventLog>>());

    }

    /**
     * Called with the total the lock reports, and a total equal to the number already grouped ends
     * loading. Otherwise a first call, with the count still -1 or unset, adopts count and gives
     * difference 0. For example, after init() with count 25, logCount becomes 25 and nextIndex
     * goes from -1 to 1.
     */
    public void setEventLogCount(int count) {
        LogWrapper.showLog(Log.INFO, getTag(), "count: " + count);

        if (count == getFinalLogsCount()) {
            setNoMoreToLoad(true);
            return;
        }

        Integer logCount = getLiveDataLogCount().getValue();
        if (logCount == null || logCount < 0) {
            logCount = count;
        }

        // Positive only when the total grew after logCount was set, e.g. 28 against 25 gives 3;
        // logCount and the index then stay unchanged.
        int difference = count - logCount;

        if (difference > 0) { // 多載入筆數
            setDifference(difference);
        } else {
            setDifference(0);
            setLogCount(count);
            // A missing index, or one below 1, restarts at 1; otherwise it advances by one, still
            // subject to the logCount cap in setNextIndex.
            Integer nextIndex = getLiveDataNextIndex().getValue();

            if (nextIndex == null || nextIndex < 1) {
                nextIndex = 1;
                setNextIndex(nextIndex);
            } else {
                setNextIndex(++nextIndex);
            }
        }

    }

    /**
     * Holds a single entry apart from the pending list; each call replaces the previous one.
     */
    public void addTempEventLog(@NonNull EventLog tempLog) {
        setTempLog(tempLog);
    }

    @Nullable
    public EventLog getTempEventLog() {
        return getLiveDataTempLog().getValue();
    }

    /**
     * Appends the entry, then merges the list into the date map if grouped plus pending entries
     * reach logCount or the pending list size hits a multiple of Constants.LOG_MAX_COUNT;
     * otherwise it advances the index to request the next entry.
     */
    public void addEventLog(@NonNull EventLog eventLog) {
        ArrayList<EventLog> eventLogArrayList = getLiveDataLogList().getValue();

        if (eventLogArrayList == null) {
            eventLogArrayList = new ArrayList<>();
        }

        eventLogArrayList.add(eventLog);
        setLogList(eventLogArrayList);

        Integer logCount = getLiveDataLogCount().getValue();
        // Counts both grouped and pending entries, so 20 grouped plus 5 pending against a logCount
        // of 25 triggers the merge.
        int alreadyHave = getFinalLogsCount();
        alreadyHave += eventLogArrayList.size();

        if ((logCount != null && logCount == alreadyHave) || eventLogArrayList.size() % Constants.LOG_MAX_COUNT == 0) {
            establishFinalLogList();
        } else {
            Integer nextIndex = getLiveDataNextIndex().getValue();
            if (nextIndex != null) setNextIndex(++nextIndex);
        }
    }

    /**
     * Skips the indexes covered by the recorded growth, plus one, so nextIndex 10 with difference
     * 3 requests 14; it does nothing while the index is unset.
     */
    public void keepLoading() {
        Integer difference = getLiveDataDifference().getValue();
        if (difference == null) {
            difference = 0;
        }

        Integer nextIndex = getLiveDataNextIndex().getValue();
        if (nextIndex != null) {
            setNextIndex(nextIndex + difference + 1);
        }
    }

    /**
     * Replaces the temporary-entry and pending-list holders with new, empty LiveData instances;
     * both are read only through private getters, so later reads see no value.
     */
    public void resetLogData() {
        liveDataTempLog = new MutableLiveData<>();
        liveDataLogList = new MutableLiveData<>();
    }

    /**
     * True only when date1 sorts after date2 under String.compareTo, and equal strings give false.
     * The comparison is lexicographic, so it orders dates correctly only when they share a
     * fixed-width format with the largest unit first.
     */
    public boolean compare(String date1, String date2) {
        int dayresult = date1.compareTo(date2);
        if (dayresult > 0)
            return true;
        else
            return false;
    }
}
