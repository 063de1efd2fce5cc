/*
 * Binds a user entry showing the name, and sends taps on the row to the click callback given at
 * construction along with the tapped user.
 */
package tw.com.lordelia.smartdoorlock.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;

public final class UserListViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private ItemClick<UserData> itemClickCallback;

    @NonNull
    private View.OnClickListener clickListenerLambda = v -> {
        itemClickCallback.onClick((UserData) v.getTag());
    };

    private View rootView;
    private TextView txtUsername;

    public UserListViewHolder(@NonNull View itemView, @NonNull ItemClick<UserData> itemClickCallback) {
        super(itemView);

        rootView = itemView.findViewById(R.id.rootView);
        txtUsername = itemView.findViewById(R.id.txtUsername);

        this.itemClickCallback = itemClickCallback;
    }

    public void onBind(@NonNull UserData item) {
        // Re-tagged on each bind, since a recycled holder shows different users.
        rootView.setTag(item);
        rootView.setOnClickListener(clickListenerLambda);

        txtUsername.setText(item.getName());
    }
}
