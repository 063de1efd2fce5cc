/*
 * Adapter that shows users from the activity-scoped UserViewModel and passes a click callback to
 * each row's view holder. The list is read once in the constructor as a snapshot of the
 * ViewModel's LiveData. With no setter, rows change only when that same list object is changed and
 * the adapter is notified by its owner.
 */
package tw.com.lordelia.smartdoorlock.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.viewholders.UserListViewHolder;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

public final class UserListAdapter extends RecyclerView.Adapter<UserListViewHolder> {

    private final LayoutInflater inflater;

    private final UserViewModel userViewModel;

    private ArrayList<UserData> userList;

    private final ItemClick<UserData> itemClickCallback;

    public UserListAdapter(@NonNull Context context,
                           @NonNull ItemClick<UserData> itemClickCallback) {

        inflater = LayoutInflater.from(context);
        // The context must be an AppCompatActivity or the cast throws; scoping to the activity
        // gives the same UserViewModel instance to other components of that activity.
        userViewModel = ViewModelProviders.of(((AppCompatActivity) context)).get(UserViewModel.class);

        this.itemClickCallback = itemClickCallback;

        getUserList();
    }

    @Override
    public @NonNull
    UserListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View itemView = inflater.inflate(R.layout.list_item_user, viewGroup, false);

        return new UserListViewHolder(itemView, itemClickCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull UserListViewHolder userListViewHolder, int i) {
        userListViewHolder.onBind(userList.get(i));
    }

    @Override
    public int getItemCount() {

        // The snapshot is null when the LiveData had no value when the adapter was built; then no
        // rows are shown and onBindViewHolder is never called.
        if (userList == null) {
            return 0;
        } else {
            return userList.size();
        }
    }

    /**
     * 獲取使用者列表
     */
    private void getUserList() {
        // getValue returns the current value without observing, so later postings to the LiveData
        // do not reach this adapter.
        userList = userViewModel.getLiveDataUserList().getValue();
    }

}
