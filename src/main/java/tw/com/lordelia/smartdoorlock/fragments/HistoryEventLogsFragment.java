/*
 * Shows the entries of the one log batch picked in HistoryEventLogListFragment, grouped by date,
 * under the lock's name. The selection is read once from the shared view model in onCreate.
 * onViewCreated swaps the activity's close button for a mail button, loads all EventLog rows for
 * that log number on a background thread, groups them into a date-keyed map and hands the map to
 * EventLogAdapter. The mail button builds a subject and a plain-text body from the same rows and
 * opens a mail-app chooser. onDestroyView restores the close button.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.HistoryEventLogActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.adapters.EventLogAdapter;
import tw.com.lordelia.smartdoorlock.data.HistoryEventLogData;
import tw.com.lordelia.smartdoorlock.data.entities.EventLog;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.HistoryEventLogViewModel;

public class HistoryEventLogsFragment extends BaseFragment
{
    public static final String TAG = "TAG_HISTORY_EVENT_LOGS";
    private HistoryEventLogActivity activity;
    private HistoryEventLogViewModel viewModel;
    /**
     * Read once in onCreate; it must be non-null, since the query, the lock name label and the
     * mail text all dereference it.
     */
    private HistoryEventLogData curLogData;
    private RecyclerView recHistoryLogs;
    private EventLogAdapter adapter;
    /**
     * Keyed by the log's date string. LinkedHashMap keeps insertion order, so date groups, and the
     * entries inside each group, follow the order the query returned the rows.
     */
    private LinkedHashMap<String, ArrayList<tw.com.lordelia.smartdoorlock.model.EventLog>> dataTemp = new LinkedHashMap<>();
    private TextView txtLockName;
    /**
     * Stays null until the background read assigns it, which is why getLogs checks it.
     */
    private List<EventLog> data;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = (HistoryEventLogActivity) requireActivity();

        viewModel = ViewModelProviders.of(activity).get(HistoryEventLogViewModel.class);

        curLogData = viewModel.getLiveDataHistoryEventLog().getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_history_event_logs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Paired with changeMailToClose in onDestroyView, so the mail button exists only while
        // this view does.
        activity.changeCloseToMail(onMailClickListener);

        txtLockName = view.findViewById(R.id.txtLockName);

        recHistoryLogs = view.findViewById(R.id.recLogs);

        setupRecyclerView();

        AsyncTask.execute(() ->
        {
            activity.showLoading();

            data = activity.db.eventLogDao().getByLogNumber(curLogData.getLogNumber());

            // With no rows, the adapter never receives a map and the list stays empty.
            if (data.size() > 0)
            {
                dataWrapper(data);

                // Grouping runs on the background thread. The adapter's data is changed and
                // refreshed on the UI thread.
                activity.runOnUiThread(() ->
                {
                    adapter.addLogMap(dataTemp);
                    adapter.notifyDataSetChanged();
                });
            }

            activity.stopShowLoading();
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart follows onViewCreated, so txtLockName is already bound here.
        txtLockName.setText(curLogData.getLockName());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        activity.changeMailToClose();
    }

    // Groups the stored logs by date for the adapter, replacing an earlier grouping
    private void dataWrapper(List<EventLog> eventLogList)
    {
        // Cleared so that running this again does not add the same entries a second time.
        dataTemp.clear();

        for (EventLog eventLog : eventLogList)
        {
            LogWrapper.showLog(Log.DEBUG, "#dataWrapper", eventLog.getLog_date() + " " + eventLog.getLog_time());

            String date = eventLog.getLog_date();

            // Example: rows dated A, A, B in that order give {A: [first, second], B: [third]}; the
            // first A creates the list, and the second A is appended to it.
            if (dataTemp.containsKey(date))
            {
                tw.com.lordelia.smartdoorlock.model.EventLog log = new tw.com.lordelia.smartdoorlock.model.EventLog();
                log.setDate(eventLog.getLog_date());
                log.setTime(eventLog.getLog_time());
                log.setLog(eventLog.getLog_content());
                dataTemp.get(date).add(log);
            }
            else
            {
                ArrayList<tw.com.lordelia.smartdoorlock.model.EventLog> list = new ArrayList<>();

                tw.com.lordelia.smartdoorlock.model.EventLog log = new tw.com.lordelia.smartdoorlock.model.EventLog();
                log.setDate(eventLog.getLog_date());
                log.setTime(eventLog.getLog_time());
                log.setLog(eventLog.getLog_content());
                list.add(log);

                dataTemp.put(date, list);
            }
        }
    }

    private void setupRecyclerView()
    {
        // A later onViewCreated on the same fragment instance reuses this adapter and attaches it
        // to the new RecyclerView.
        if (adapter == null)
        {
            adapter = new EventLogAdapter();
        }
        // Declares that the RecyclerView's own size does not depend on adapter content changes.
        recHistoryLogs.setHasFixedSize(true);
        // Disabling nested scrolling keeps this list from taking part in a parent's nested
        // scrolling.
        recHistoryLogs.setNestedScrollingEnabled(false);
        recHistoryLogs.setAdapter(adapter);
        recHistoryLogs.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    private View.OnClickListener onMailClickListener = view ->
    {
        // The button is disabled while the mail text is built and re-enabled once startActivity
        // returns, which does not wait for the mail app to finish.
        view.setEnabled(false);

        String subject = getString(R.string.email_subject, getLockName(), getLogNumber());

        String content = getLogs();

        composeEmail(subject, content);

        view.setEnabled(true);
    };

    private void composeEmail(@NonNull String subject, @NonNull String content)
    {
        // Before control leaves for the mail client, the application's visibility listener is set
        // to the one held by MainApplication.mainActivity.
        activity.app.setOnVisibilityChangeListener(MainApplication.mainActivity.onVisibilityChangeNotDisconnectListener);

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle the mailto
        // scheme; subject and text go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto: "));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        try
        {
            // If no app can take the intent, the exception is only logged, and the user sees no
            // message.
            startActivity(Intent.createChooser(intent, "Send mail...."));
        }
        catch (ActivityNotFoundException ex)
        {
            LogWrapper.showLog(Log.ERROR, TAG, "There are no email clients installed.");
        }
    }

    private String getLogs()
    {
        // The body starts with a formatted header and then gets one line per row in the form "date
        // time content", in query order.
        String logs = getString(R.string.email_content, getLockName(), getLogNumber());

        // The rows are still being read when the mail button is tapped early.
        if (data == null || data.isEmpty())
        {
            return logs;
        }

        for (EventLog log : data)
        {
            logs += log.getLog_date() + " " + log.getLog_time() + " " + log.getLog_content() + "\n";
        }

        return logs;
    }

    private String getLockName()
    {
        return curLogData.getLockName();
    }

    private String getLogNumber()
    {
        return curLogData.getLogNumber();
    }

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }
}
