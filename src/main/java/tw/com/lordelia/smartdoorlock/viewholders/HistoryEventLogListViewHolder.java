/*
 * Binds one history row showing a lock name and a log number, and forwards taps and long presses
 * on the row to callbacks supplied by the adapter. The bound item is kept as the row's tag, so the
 * shared listeners know which item was pressed.
 */
package tw.com.lordelia.smartdoorlock.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.HistoryEventLogData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.interfaces.ItemLongClick;

public final class HistoryEventLogListViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private ItemClick<HistoryEventLogData> itemClickCallback;

    @NonNull
    private ItemLongClick<HistoryEventLogData> itemLongClickCallback;

    @NonNull
    private View.OnClickListener clickListenerLambda = v -> {
        itemClickCallback.onClick((HistoryEventLogData) v.getTag());
    };

    @NonNull
    private View.OnLongClickListener longClickListener = v -> {
        itemLongClickCallback.onLongClick((HistoryEventLogData) v.getTag(), getAdapterPosition());
        return true;
    };

    private View rootView;
    private TextView txtLockName;
    private TextView txtLogNumber;

    public HistoryEventLogListViewHolder(@NonNull View itemView, @NonNull ItemClick<HistoryEventLogData> itemClickCallback, @NonNull ItemLongClick<HistoryEventLogData> itemLongClickCallback) {
        super(itemView);

        rootView = itemView.findViewById(R.id.rootView);
        txtLockName = itemView.findViewById(R.id.txtLockName);
        txtLogNumber = itemView.findViewById(R.id.txtLogNumber);

        this.itemClickCallback = itemClickCallback;
        this.itemLongClickCallback = itemLongClickCallback;
    }

    public void onBind(@NonNull HistoryEventLogData item) {
        rootView.setTag(item);
        rootView.setOnClickListener(clickListenerLambda);
        rootView.setLongClickable(true);
        rootView.setOnLongClickListener(longClickListener);

        txtLockName.setText(item.getLockName());
        txtLogNumber.setText(item.getLogNumber());
    }
}
