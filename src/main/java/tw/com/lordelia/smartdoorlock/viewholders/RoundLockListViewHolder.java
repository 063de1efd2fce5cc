/*
 * Binds a lock entry whose look depends on its state. The current lock gets its own background,
 * black text and no tap handling, while other locks get gray text, a tap callback and a background
 * chosen by signal strength. A delete control is shown and wired only for deletable locks. Both
 * views carry the item as their tag, so the two shared listeners report the right lock.
 */
package tw.com.lordelia.smartdoorlock.viewholders;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.interfaces.ItemDeleteClick;

/**
 * 鎖清單ViewHolder(圓角類/可刪除)
 */
public final class RoundLockListViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private ItemClick<LockData> itemClickCallback;

    @NonNull
    private ItemDeleteClick<LockData> itemDeleteClickCallback;

    @NonNull
    private View.OnClickListener clickListenerLambda = v -> {
        itemClickCallback.onClick((LockData) v.getTag());
    };

    @NonNull
    private View.OnClickListener delClickListenerLambda = v -> {
        itemDeleteClickCallback.onDeleteClick((LockData) v.getTag());
    };

    private View rootView;
    private View vDelete;
    private TextView txtLockName;

    public RoundLockListViewHolder(@NonNull View itemView,
                                   @NonNull ItemClick<LockData> itemClickCallback, @NonNull ItemDeleteClick<LockData> itemDeleteClickCallback) {
        super(itemView);

        rootView = itemView.findViewById(R.id.rootView);
        vDelete = itemView.findViewById(R.id.vDelete);
        txtLockName = itemView.findViewById(R.id.txtLockName);

        this.itemClickCallback = itemClickCallback;
        this.itemDeleteClickCallback = itemDeleteClickCallback;
    }

    public void onBind(@NonNull LockData item) {
        rootView.setTag(item);
        // Tagged too, because the delete listener reads the item from the delete view, not from
        // rootView.
        vDelete.setTag(item);

        // 當前選中的鎖類型, 不需要監聽事件, 且文字設定黑色
        if (item.isCurrent()) {
            rootView.setBackgroundResource(R.drawable.lock_background_1);
            // Clearing the listener matters on a recycled view that was last bound to a
            // non-current lock.
            rootView.setOnClickListener(null);
            txtLockName.setTextColor(Color.BLACK);
        } else {
            rootView.setBackgroundResource(R.drawable.lockmenupic_02);
            rootView.setOnClickListener(clickListenerLambda);
            txtLockName.setTextColor(Color.parseColor("#A0A0A0"));
            // A signal above BleConstants.RSSI_DEFAULT_VALUE counts as in range; an equal or lower
            // value uses the out-of-range background, which replaces the one set just above.
            if (item.getRssi() > BleConstants.RSSI_DEFAULT_VALUE) {
                changeLockUiInRange();
            } else {
                changeLockUiNotInRange();
            }
        }

        txtLockName.setText(item.getName());

        if (item.isDeletAble()) {
            vDelete.setVisibility(View.VISIBLE);
            vDelete.setOnClickListener(delClickListenerLambda);
        } else {
            // INVISIBLE keeps the control's layout space; the listener is cleared because a
            // recycled view may still hold one from a deletable item.
            vDelete.setVisibility(View.INVISIBLE);
            vDelete.setOnClickListener(null);
        }
    }

    // 鎖在範圍內時圖示換上已到範圍的圖
    public void changeLockUiInRange() {
        rootView.setBackgroundResource(R.drawable.lock_background_0);
    }

    // 鎖不在範圍內時圖示改成原本的
    public void changeLockUiNotInRange() {
        rootView.setBackgroundResource(R.drawable.lockmenupic_02);
    }

}
