/*
 * Adapter for lock rows in the round layout; each view holder gets both a click callback and a
 * delete callback. It starts with an empty list and changes only through setLockList, which
 * replaces the list and refreshes every row. Deleting a row is left to the delete callback's
 * owner, who then supplies a new list.
 */
package tw.com.lordelia.smartdoorlock.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.interfaces.ItemDeleteClick;
import tw.com.lordelia.smartdoorlock.viewholders.RoundLockListViewHolder;

public final class RoundLockListAdapter extends RecyclerView.Adapter<RoundLockListViewHolder> {

    private ArrayList<LockData> lockList;

    private LayoutInflater inflater;

    private final ItemClick<LockData> itemClickCallback;

    private final ItemDeleteClick<LockData> itemDeleteClickCallback;

    public RoundLockListAdapter(@NonNull ItemClick<LockData> itemClickCallback,
                                @NonNull ItemDeleteClick<LockData> itemDeleteClickCallback) {

        this.itemClickCallback = itemClickCallback;
        this.itemDeleteClickCallback = itemDeleteClickCallback;
        // Starting with an empty list keeps getItemCount at 0 and onBindViewHolder free of null
        // checks before setLockList is called.
        lockList = new ArrayList<>();
    }

    @Override
    public @NonNull
    RoundLockListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // The inflater is created lazily from the first parent's context and reused for later
        // rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }

        View itemView = inflater.inflate(R.layout.list_item_lock_round, viewGroup, false);

        return new RoundLockListViewHolder(itemView, itemClickCallback, itemDeleteClickCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull RoundLockListViewHolder roundLockListViewHolder, int i) {
        roundLockListViewHolder.onBind(lockList.get(i));
    }

    @Override
    public int getItemCount() {
        return lockList.size();
    }

    public void setLockList(@NonNull ArrayList<LockData> inputLockList) {
        // The given list is kept by reference; changes the caller makes to it afterwards appear
        // only after another notify call.
        lockList = inputLockList;
        notifyDataSetChanged();
    }

}
