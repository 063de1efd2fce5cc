/*
 * Shows the event logs read through the current lock in a list, and lets the user reload them or
 * save them to the local database. onCreate gets an activity-scoped EventLogViewModel and observes
 * its LiveData. Each change then drives the layout (loading animation or list and button), the
 * activity's w_26 and w_27 calls, the list adapter or a dialog. Loading starts with onStartLoading
 * plus a call to activity.w_26, and it ends when the view model reports RTC over or no more logs,
 * both of which call onLoadingOver. A save request turns the final log map into database rows on a
 * background thread, and all rows of one save share one log number.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.adapters.EventLogAdapter;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.model.EventLog;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.EventLogViewModel;

/**
 * Fragment to show the event logs from selected lock.
 */
public final class EventLogsFragment extends BaseFragment {
    /**
     * FragmentFactory also uses this as a switch label, so it must stay a compile-time constant
     * that differs from every other tag there.
     */
    public static final String TAG = "TAG_EVENT_LOGS";

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Obtained from the activity's ViewModel store, so it is shared with the host activity and
     * keeps its LiveData values when this fragment is recreated.
     */
    private EventLogViewModel viewModel;
    /**
     * Set in onCreate by casting the host, so this fragment may only be attached to an
     * AdvancedSettingsActivity; any other host throws ClassCastException.
     */
    public AdvancedSettingsActivity activity;

    /**
     * Used only by insertLogsToDB to store saved logs.
     */
    private LockDatabase db;

    private Button btnSeeMore;

    private RecyclerView recLogs;
    private EventLogAdapter adapter;

    private View layoutLoading;
    private LottieAnimationView lottieAVDots;

    public EventLogsFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws IllegalStateException when the fragment is not attached, so the
        // getActivity check in setupViewModels passes when called from here.
        activity = (AdvancedSettingsActivity) requireActivity();
        db = LockDatabase.getDatabase(activity.getApplicationContext());
        setupViewModels();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_logs, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutLoading = view.findViewById(R.id.layoutLoading);
        lottieAVDots = view.findViewById(R.id.lottieAVDots);

        recLogs = view.findViewById(R.id.recLogs);
        btnSeeMore = view.findViewById(R.id.btnSeeMore);
        btnSeeMore.setOnClickListener(clickListenerLambda);

        // w_26 is called on each view creation together with onStartLoading, so the list stays
        // hidden until the view model reports RTC over or no more logs.
        activity.w_26();
        setupRecyclerView();
        onStartLoading();
    }
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    // -------------------------------- Initial Setting --------------------------------
    private void setupViewModels() {
        if (getActivity() != null) {
            viewModel = ViewModelProviders.of(getActivity()).get(EventLogViewModel.class);
            viewModel.init();
            // The observers use the fragment, not its view, as lifecycle owner. They receive
            // values only while the fragment is started, which comes after onViewCreated has set
            // the views and adapter that they touch.
            viewModel.getLiveDataDifference().observe(
                    this, difference -> observeDifference(difference));
            viewModel.getLiveDataNextIndex().observe(
                    this, nextIndex -> observeGetNextOne(nextIndex));
            viewModel.getLiveDataFinalLogMap().observe(
                    this, logMap -> observeFinalLogMap(logMap));
            viewModel.getLiveDataNoMoreToLoad().observe(
                    this, nomore -> observeNoMore(nomore));
            viewModel.getLiveDataIsSaveLogClicked().observe(
                    this, isClicked -> observeSaveLogClicked(isClicked));
            // Only a true value ends loading; false is ignored.
            viewModel.getIsRtcOverLiveData().observe(
                    this, over -> { if (over) { onLoadingOver(); } });
        }
    }

    // -------------------------------- Set up Method --------------------------------
    private void setupRecyclerView() {
        // The adapter null check keeps an existing adapter, and its data, when the view is
        // recreated for the same fragment instance.
        if (getContext() != null && adapter == null) {
            adapter = new EventLogAdapter();
            recLogs.setAdapter(adapter);
            recLogs.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    /**
     * Shown when the view model reports a positive difference. One listener restarts the whole
     * load from the top. The other raises the expected count by the difference and keeps loading
     * from reset data.
     */
    private void showLogTotalChangedDialog() {
        if (getContext() != null && getFragmentManager() != null) {
            TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(getFragmentManager());

            // Restarts from scratch: shows the spinner, scrolls the list to the first row, runs
            // viewModel.init again and calls w_26 again.
            View.OnClickListener keepListener = v -> {
                dialog.dismiss();
                onStartLoading();
                listGoToTop();
                viewModel.init();
                activity.w_26();
            };

            View.OnClickListener overwriteListener = v -> {
                dialog.dismiss();

                // A null count is treated as 0.
                Integer l = viewModel.getLiveDataLogCount().getValue();
                int logCount = l != null? l: 0;

                LogWrapper.showLog(Log.INFO, TAG,
                        "logCount=" + viewModel.getLiveDataLogCount().getValue() +
                                ", #getLogsCount()=" + viewModel.getLogsCount());

                // If the logs already held equal the expected count, nothing is reloaded and the
                // no-more flag is set, which ends loading through observeNoMore; for example, a
                // count of 20 with getLogsCount 20 returns here.
                if (viewModel.getLogsCount() == logCount) {
                    LogWrapper.showLog(Log.INFO, TAG, "already loaded!");
                    viewModel.setNoMoreToLoad(true);
                    return;
                }

                // Otherwise the expected count grows by the difference, e.g. 20 plus a difference
                // of 3 gives 23, before the data is reset and loading continues.
                viewModel.setLogCount(logCount +
                        viewModel.getLiveDataDifference().getValue());

                onStartLoading();
                viewModel.resetLogData();
                viewModel.keepLoading();
            };

            dialog.init(getContext(),
                    R.array.dialog_event_log_total_changes,
                    R.string.keeping_load, R.string.reload,
                    overwriteListener, keepListener);
            // Not cancelable, so the dialog closes only through one of the two listeners, and each
            // of them dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    // -------------------------------- Layout Change Method --------------------------------
    private void onStartLoading() {
        // Shows the loading layout and hides the list, the See More button and the banner buttons;
        // onLoadingOver reverses each of these steps.
        lottieAVDots.playAnimation();
        layoutLoading.setVisibility(View.VISIBLE);
        recLogs.setVisibility(View.GONE);
        btnSeeMore.setVisibility(View.GONE);
        setBannerButtonVisibility(false, false);
    }
    private void onLoadingOver() {
        lottieAVDots.cancelAnimation();
        layoutLoading.setVisibility(View.GONE);
        recLogs.setVisibility(View.VISIBLE);
        btnSeeMore.setVisibility(View.VISIBLE);
        setBannerButtonVisibility(true, true);
    }

    // -------------------------------- Observe Method --------------------------------
    private void observeDifference(int difference) {
        LogWrapper.showLog(Log.INFO, getLogTag(), "observeDifference - difference: " + difference);
        if (difference > 0) {
            showLogTotalChangedDialog();
        }
    }
    private void observeGetNextOne(int nextIndex) {
        LogWrapper.showLog(Log.INFO, getLogTag(), "observeGetNextOne - index: " + nextIndex);
        // Zero and negative indexes are ignored. The byte cast keeps only the low 8 bits, so 300
        // is passed as 44 and 200 as -56.
        if (nextIndex > 0) {
            activity.w_27((byte) nextIndex);
        }
    }
    private void observeFinalLogMap(@NonNull LinkedHashMap<String, ArrayList<EventLog>> map) {
        LogWrapper.showLog(Log.INFO, getLogTag(), "observeLogList - map size: " + map.size());
        if (!map.isEmpty()) {
            activity.w_11(true, 336);
            // The adapter gets a shallow copy of the map, so later changes to the entries of the
            // view model's map do not change the adapter's keys; the lists inside are still
            // shared.
            adapter.setLogMap(new LinkedHashMap<>(map));
            adapter.notifyDataSetChanged();
        }
    }
    private void observeNoMore(boolean nomore) {
        if (nomore) {
            // Loading ends before the message, so the list and the See More button are visible
            // behind the error dialog.
            onLoadingOver();
            showErrorDialog(R.array.dialog_no_more_event_log);
        }
    }

    private void observeSaveLogClicked(boolean isClicked) {
        if (!isClicked) {
            return;
        }
        // The database inserts run on AsyncTask's serial background executor, off the main thread;
        // a null map skips the save but still stops the loading indicator.
        AsyncTask.execute(() -> {
            activity.showLoading();
            LinkedHashMap<String, ArrayList<EventLog>> logMap =
                    viewModel.getLiveDataFinalLogMap().getValue();
            int logCount = viewModel.getLogsCount();
            LogWrapper.showLog(Log.DEBUG, "@observeSaveLogClicked", "current log count:" + logCount);
            if (logMap == null) {
                activity.stopShowLoading();
                return;
            }
            insertLogsToDB(logMap);
            showLogSaveOverDialog(logCount);
            activity.stopShowLoading();
        });
        // Reset on the main thread right after the task is queued, without waiting for it.
        // LiveData replays its last value when the fragment starts again, so leaving it true would
        // repeat the save.
        viewModel.setIsSaveLogClicked(false);
    }

    // -------------------------------- Action Method --------------------------------
    public void listGoToTop() {
        if (recLogs != null) {
            recLogs.scrollToPosition(0);
        }
    }

    private void showLogSaveOverDialog(int count) {
        if (getFragmentManager() != null && getContext() != null) {
            OneButtonDialog dialog = OneButtonDialog.newInstance(getFragmentManager());

            View.OnClickListener listener = v -> {
                dialog.dismiss();
            };

            dialog.init(getContext(),
                    getString(R.string.current_logs_save_title),
                    getString(R.string.current_logs_save_content, "" + count),
                    getString(R.string.confirm),
                    listener);
            dialog.show();
        }
    }

    private void insertLogsToDB(@NonNull LinkedHashMap<String, ArrayList<EventLog>> map) {
        // One 14-digit timestamp is made per save and shared by every row written in this call, so
        // rows from one save can be grouped by log number.
        String logNumber = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date(System.currentTimeMillis()));
        for (Map.Entry<String, ArrayList<EventLog>> entry : map.entrySet()) {
            LogWrapper.showLog(Log.DEBUG, "@key", entry.getKey());
            // Each map key gets its own list and its own insertAll call, and the key itself is not
            // stored. The model EventLog is copied field by field into the database entity of the
            // same simple name, and each row also gets the current lock's name.
            List<tw.com.lordelia.smartdoorlock.data.entities.EventLog> logList = new ArrayList<>();
            for (EventLog log : entry.getValue()) {
                LogWrapper.showLog(Log.DEBUG, "@value", log.getDate() + log.getTime() + log.getEntireLog());
                tw.com.lordelia.smartdoorlock.data.entities.EventLog insertLog =
                        new tw.com.lordelia.smartdoorlock.data.entities.EventLog();
                insertLog.setLog_number(logNumber);
                insertLog.setLock_name(activity.currentLock.getName());
                insertLog.setLog_date(log.getDate());
                insertLog.setLog_time(log.getTime());
                insertLog.setLog_content(log.getEntireLog());
                logList.add(insertLog);
            }
            // Keys whose list is empty cause no database call.
            if (!logList.isEmpty()) {
                db.eventLogDao().insertAll(logList);
            }
        }
    }

    /**
     * Initialized as a field, so it exists before onViewCreated attaches it to btnSeeMore. The
     * button is disabled only while this synchronous handler runs. See More resets the loaded data
     * and calls w_26 again, and the spinner stays up until loading ends.
     */
    private View.OnClickListener clickListenerLambda = v -> {
        v.setEnabled(false);
        switch(v.getId()) {
            case R.id.btnSeeMore:
                onStartLoading();
                viewModel.resetLogData();
                activity.w_26();
                break;
        }
        v.setEnabled(true);
    };
}
