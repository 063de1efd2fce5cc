/*
 * RecyclerView adapter that shows one row per entry of an insertion-ordered map from a string key
 * to a list of EventLog. Row i is bound with the map's i-th entry as a Pair of key and list.
 * addLogMap merges entries and setLogMap replaces the map; neither notifies the RecyclerView, so
 * the caller has to.
 */
package tw.com.lordelia.smartdoorlock.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.model.EventLog;
import tw.com.lordelia.smartdoorlock.viewholders.EventLogListViewHolder;

public final class EventLogAdapter extends RecyclerView.Adapter<EventLogListViewHolder> {

    private LayoutInflater inflater;

    private LinkedHashMap<String, ArrayList<EventLog>> logMap = new LinkedHashMap<>();

    @Override
    public @NonNull
    EventLogListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // The inflater is created lazily from the first parent's context and reused for later
        // rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }

        View itemView = inflater.inflate(R.layout.list_item_event_logs, viewGroup, false);

        return new EventLogListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventLogListViewHolder eventLogListViewHolder, int i) {

        int position = 0;

        // LinkedHashMap has no index access, so the entries are walked and counted until the i-th
        // one, which is linear work per bind; for i past the end, nothing is bound.
        for (Map.Entry<String, ArrayList<EventLog>> entry : logMap.entrySet()) {


            if (position == i) {
                eventLogListViewHolder.onBind(Pair.create(entry.getKey(), entry.getValue()));
                break;
            }

            position++;
        }
    }

    @Override
    public int getItemCount() {
        return logMap.size();
    }

    public void addLogMap(@NonNull LinkedHashMap<String, ArrayList<EventLog>> inputLogMap) {
        // Keys that are already present keep their position but get the new list; new keys are
        // appended after the existing ones.
        logMap.putAll(inputLogMap);
    }

    public void setLogMap(@NonNull LinkedHashMap<String, ArrayList<EventLog>> inputLogMap) {
        logMap = inputLogMap;
    }
}
