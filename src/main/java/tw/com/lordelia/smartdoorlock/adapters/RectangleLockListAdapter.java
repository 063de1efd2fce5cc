/*
 * Adapter for lock rows in the rectangle layout; each view holder gets the click callback. It
 * starts with an empty list, addLock appends one lock and setLockList replaces the whole list, and
 * both refresh the whole RecyclerView.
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
import tw.com.lordelia.smartdoorlock.viewholders.RectangleLockListViewHolder;

public final class RectangleLockListAdapter extends RecyclerView.Adapter<RectangleLockListViewHolder> {

    private ArrayList<LockData> lockList;

    private LayoutInflater inflater;

    private final ItemClick<LockData> itemClickCallback;

    public RectangleLockListAdapter(@NonNull ItemClick<LockData> itemClickCallback) {

        this.itemClickCallback = itemClickCallback;
        lockList = new ArrayList<>();
    }

    public void addLock(@NonNull LockData data) {

        // Appending to the end would only need an insert notification, but the whole list is
        // redrawn.
        lockList.add(data);
        notifyDataSetChanged();
    }

    @Override
    public @NonNull
    RectangleLockListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // The inflater is created lazily from the first parent's context and reused for later
        // rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }

        View itemView = inflater.inflate(R.layout.list_item_lock_rectangle, viewGroup, false);

        return new RectangleLockListViewHolder(itemView, itemClickCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull RectangleLockListViewHolder rectangleLockListViewHolder, int i) {
        rectangleLockListViewHolder.onBind(lockList.get(i));
    }

    @Override
    public int getItemCount() {
        return lockList.size();
    }

    public void setLockList(@NonNull ArrayList<LockData> inputLockList) {
        // The given list is kept by reference; if the caller changes it later, the adapter must be
        // notified again.
        lockList = inputLockList;
        notifyDataSetChanged();
    }

}
