/*
 * Binds one date group of event logs. The date goes into a header text, and each entry becomes an
 * inflated row with its log text and time, stacked in a LinearLayout.
 */
package tw.com.lordelia.smartdoorlock.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.model.EventLog;

public final class EventLogListViewHolder extends RecyclerView.ViewHolder {

    private TextView txtDate;
    private LinearLayout linearLogs;
    private final LayoutInflater inflater;

    public EventLogListViewHolder(@NonNull View itemView) {
        super(itemView);

        // Created once from the item's context and reused for every row inflated in onBind.
        inflater = LayoutInflater.from(itemView.getContext());

        txtDate = itemView.findViewById(R.id.txtDate);
        linearLogs = itemView.findViewById(R.id.linearLogs);
    }

    public void onBind(@NonNull Pair<String, ArrayList<EventLog>> itemData) {
        txtDate.setText(itemData.first);

        // Clears rows left from a previous binding, since a recycled holder keeps its child views.
        linearLogs.removeAllViews();

        if (itemData.second == null) {
            return;
        }

        for (EventLog entityEventLog : itemData.second) {
            // A throwaway LinearLayout parent gives the row LinearLayout layout params, while
            // attachToRoot false leaves the actual attaching to addView below.
            View view = inflater.inflate(R.layout.list_item_log, new LinearLayout(inflater.getContext()), false);
            TextView txtLog = view.findViewById(R.id.txtLog);
            TextView txtTime = view.findViewById(R.id.txtTime);

            txtLog.setText(entityEventLog.getEntireLog());
            txtTime.setText(entityEventLog.getTime());
            linearLogs.addView(view);

        }
    }
}
