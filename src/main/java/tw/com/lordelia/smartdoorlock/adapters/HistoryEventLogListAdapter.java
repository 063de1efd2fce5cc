/*
 * Adapter for history event log rows that passes click and long-click callbacks to each view
 * holder. The first data is a snapshot of the activity-scoped HistoryEventLogViewModel's LiveData
 * taken in the constructor; it is not observed afterwards. setHistoryEventLogList swaps in a new
 * list and redraws everything. removeLogFromList deletes one row on the UI thread with a removal
 * animation.
 */
package tw.com.lordelia.smartdoorlock.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.HistoryEventLogData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.interfaces.ItemLongClick;
import tw.com.lordelia.smartdoorlock.viewholders.HistoryEventLogListViewHolder;
import tw.com.lordelia.smartdoorlock.viewmodels.HistoryEventLogViewModel;

public final class HistoryEventLogListAdapter extends RecyclerView.Adapter<HistoryEventLogListViewHolder> {

    private final LayoutInflater inflater;

    private final HistoryEventLogViewModel historyEventLogViewModel;

    private List<HistoryEventLogData> logList;

    private final ItemClick<HistoryEventLogData> itemClickCallback;

    private final ItemLongClick<HistoryEventLogData> itemLongClickCallback;

    public HistoryEventLogListAdapter(@NonNull Context context,
                                      @NonNull ItemClick<HistoryEventLogData> itemClickCallback,
                                      @NonNull ItemLongClick<HistoryEventLogData> itemLongClickCallback) {

        inflater = LayoutInflater.from(context);
        // The context must be an AppCompatActivity or the cast throws; scoping to the activity
        // gives the same ViewModel instance to other components of that activity.
        historyEventLogViewModel = ViewModelProviders.of(((AppCompatActivity) context)).get(HistoryEventLogViewModel.class);

        this.itemClickCallback = itemClickCallback;
        this.itemLongClickCallback = itemLongClickCallback;

        // The LiveData value may still be null at this point, and getItemCount then reports 0
        // rows.
        getLogList();
    }

    @Override
    public @NonNull
    HistoryEventLogListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View itemView = inflater.inflate(R.layout.list_item_log_history, viewGroup, false);

        return new HistoryEventLogListViewHolder(itemView, itemClickCallback, itemLongClickCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryEventLogListViewHolder historyEventLogListViewHolder, int i) {
        historyEventLogListViewHolder.onBind(logList.get(i));
    }

    @Override
    public int getItemCount() {

        if (logList == null) {
            return 0;
        } else {
            return logList.size();
        }
    }

    /**
     * 獲取事件記錄列表
     */
    private void getLogList() {
        // getValue reads only the current value and registers no observer, so later LiveData
        // updates reach the list only through setHistoryEventLogList.
        logList = historyEventLogViewModel.getLiveDataHistoryEventLogList().getValue();
    }

    /**
     * 設定當前列表內的資料來源
     */
    public void setHistoryEventLogList(@NonNull List<HistoryEventLogData> list) {

        // The list is kept by reference, so removeLogFromList also removes the element from the
        // caller's list.
        logList = list;
        notifyDataSetChanged();
    }

    /**
     * 移除 Adapter 的指定索引值 DataList 資料，並且刷新畫面
     */
    public void removeLogFromList(final int itemIndex,
                                  @NonNull Activity activity) {

        // The remove and the adapter notifications run together on the UI thread, so the
        // RecyclerView never sees the list and the notifications out of step.
        activity.runOnUiThread(() -> {

            logList.remove(itemIndex);
            // notifyItemRemoved animates the row away, and the range change rebinds the rows from
            // itemIndex onward so they show their new positions.
            notifyItemRemoved(itemIndex);
            notifyItemRangeChanged(itemIndex, logList.size());
        });
    }

}
