/*
 * Shows the stored event-log batches as a list, one row per log number with its lock name. On each
 * start it reads the rows from the host activity's database on a background thread and copies them
 * into HistoryEventLogData objects. It then replaces the contents of the list shared with the
 * activity-scoped view model and refreshes the adapter on the UI thread. Tapping a row stores it
 * in the view model and swaps in HistoryEventLogsFragment, which reads that selection back. A long
 * press asks for confirmation, then removes the row from the adapter and deletes every EventLog
 * row with that log number.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.HistoryEventLogActivity;
import tw.com.lordelia.smartdoorlock.adapters.HistoryEventLogListAdapter;
import tw.com.lordelia.smartdoorlock.data.EventLogForList;
import tw.com.lordelia.smartdoorlock.data.HistoryEventLogData;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.interfaces.ItemLongClick;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.HistoryEventLogViewModel;

public class HistoryEventLogListFragment extends BaseFragment
{
    public static final String TAG = "TAG_HISTORY_EVENT_LOG_LIST";
    private HistoryEventLogActivity activity;
    private HistoryEventLogViewModel viewModel;
    private RecyclerView recHistoryLogs;
    private HistoryEventLogListAdapter adapter;
    private List<HistoryEventLogData> logList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host must be a HistoryEventLogActivity, or this cast throws ClassCastException; its
        // database and loading indicator are used below.
        activity = (HistoryEventLogActivity) requireActivity();

        // Scoping the view model to the activity gives this fragment and HistoryEventLogsFragment
        // the same instance, which is how the selected row passes between them.
        viewModel = ViewModelProviders.of(activity).get(HistoryEventLogViewModel.class);

        // This is the same list object the view model's LiveData holds. Rows are replaced in it
        // in place, on the UI thread, and no new value is posted.
        logList = viewModel.getLiveDataHistoryEventLogList().getValue();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        LogWrapper.showLog(Log.DEBUG, TAG, "onStart");

        // onViewCreated runs before onStart, so the adapter used in the UI-thread step below
        // already exists.
        getLogListData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_history_event_log_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recHistoryLogs = view.findViewById(R.id.recHistoryLogs);

        setupRecyclerView();
    }

    private void setupRecyclerView()
    {
        // The adapter receives both callbacks; the long-click one also passes the row's position,
        // which the delete step uses.
        adapter = new HistoryEventLogListAdapter(requireContext(), itemClickCallback, longClickCallback);
        recHistoryLogs.setAdapter(adapter);
        recHistoryLogs.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    private void getLogListData()
    {
        AsyncTask.execute(() ->
        {
            activity.showLoading();

            // The query runs on AsyncTask's background executor, off the UI thread.
            List<EventLogForList> eventLogList = activity.db.eventLogDao().getAllForList();

            LogWrapper.showLog(Log.DEBUG, "#getLogListData", eventLogList.size() + "");

            List<HistoryEventLogData> rows = new ArrayList<>();

            for (EventLogForList eventLog : eventLogList)
            {
                // Only the log number and lock name are copied; the full entries are read later by
                // the detail screen.
                HistoryEventLogData temp = new HistoryEventLogData();
                temp.setLogNumber(eventLog.getLogNumber());
                temp.setLockName(eventLog.getLockName());

                rows.add(temp);
            }

            // onStart also runs when returning from the detail screen, so the shown rows are
            // replaced, not appended to, on the UI thread that reads them.
            activity.runOnUiThread(() ->
            {
                logList.clear();
                logList.addAll(rows);
                adapter.notifyDataSetChanged();
            });

            activity.stopShowLoading();
        });
    }

    private ItemClick<HistoryEventLogData> itemClickCallback = new ItemClick<HistoryEventLogData>()
    {
        @Override
        public void onClick(@NonNull HistoryEventLogData data)
        {
            // HistoryEventLogsFragment reads this selection from the view model in its onCreate,
            // so it must be set before the fragment is replaced in.
            viewModel.setHistoryEventLog(data);

            replaceFragment(HistoryEventLogsFragment.TAG, true);
        }
    };

    /**
     * Receives the tapped row and its adapter position and only opens the confirmation dialog;
     * nothing is deleted until confirm is pressed.
     */
    private ItemLongClick<HistoryEventLogData> longClickCallback = (data, position) ->
    {
        showHistoryDeleteConfirmDialog(data, position);
    };

    private void showHistoryDeleteConfirmDialog(@NonNull HistoryEventLogData data, int position)
    {
        TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(requireFragmentManager());

        View.OnClickListener confirmClickListener = v ->
        {
            // The confirm action first drops the row at the long-pressed position from the
            // adapter, then loads every EventLog with that row's log number and deletes them
            // together.
            new Thread(() ->
            {
                activity.showLoading();

                adapter.removeLogFromList(position, requireActivity());

                LogWrapper.showLog(Log.DEBUG, "@confirmClickListener", "execute delete log...");

                List<EventLog> temp = activity.db.eventLogDao().getByLogNumber(data.getLogNumber());

                // With no stored entries for the log number, the delete call is skipped, and the
                // dialog is still dismissed below.
                if (temp.size() > 0)
                {
                    int row = activity.db.eventLogDao().deleteLogs(temp);

                    LogWrapper.showLog(Log.DEBUG, "@confirmClickListener", "deleted:" + row);
                }

                activity.stopShowLoading();

                // The dialog closes only after the database work ends, so it stays up while the
                // delete runs.
                dialog.dismiss();

            }).start();
        };

        View.OnClickListener cancelClickListener = v -> dialog.dismiss();

        // The second message is formatted with the log number so the user sees which batch will be
        // deleted.
        dialog.init(requireContext(), getString(R.string.dialog_message_make_sure_to_delete_the_log), getString(R.string.dialog_history_log_delete_confirm, data.getLogNumber()), getString(R.string.confirm), getString(R.string.cancel), confirmClickListener, cancelClickListener);

        dialog.show();
    }

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }
}
