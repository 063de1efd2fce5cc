/*
 * Binds a lock entry showing only its name, and reports taps on the row to the adapter's click
 * callback along with the tapped item.
 */
package tw.com.lordelia.smartdoorlock.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;

/**
 *  鎖清單ViewHolder(矩角類)
 */
public final class RectangleLockListViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private ItemClick<LockData> itemClickCallback;

    @NonNull
    private View.OnClickListener clickListenerLambda = v -> {
        itemClickCallback.onClick((LockData) v.getTag());
    };

    private View rootView;
    private TextView txtLockName;

    public RectangleLockListViewHolder(@NonNull View itemView, @NonNull ItemClick<LockData> itemClickCallback) {
        super(itemView);

        rootView = itemView.findViewById(R.id.rootView);
        txtLockName = itemView.findViewById(R.id.txtLockName);

        this.itemClickCallback = itemClickCallback;
    }

    public void onBind(@NonNull LockData item) {
        // The tag must be set on every bind because the holder is recycled for other items.
        rootView.setTag(item);
        rootView.setOnClickListener(clickListenerLambda);

        txtLockName.setText(item.getName());
    }
}
