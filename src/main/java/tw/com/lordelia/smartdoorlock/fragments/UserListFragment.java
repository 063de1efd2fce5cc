/*
 * Lists the lock's admin and users by asking the activity for slots 1 to 10 one at a time,
 * collecting the names that come back, then showing them in a RecyclerView whose rows open the
 * admin or user editor. onStart resets the counters and the shared view-model list and starts the
 * chain. Each reply arrives in onGetAdminOrUserOver, which records a name and calls
 * getAdminAndUsers for the next slot. The Add button opens the username step for a new user unless
 * ten users were loaded.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.UserManagerActivity;
import tw.com.lordelia.smartdoorlock.adapters.UserListAdapter;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

public final class UserListFragment extends BaseFragment{

    public static final String TAG = "TAG_USER_LIST";

    private UserManagerActivity activity;
    private RecyclerView recUsers;
    /**
     * Number of the last slot requested, 1 to 10, and also the index given to the reply that comes
     * back for it.
     */
    private int loadUserTimes = 0;
    /**
     * Set to 10 only when all ten slots returned a name; otherwise it stays 0 and adding a user
     * stays allowed.
     */
    private int userListSize = 0;
    private UserViewModel userViewModel;
    private ArrayList<UserData> userList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = (UserManagerActivity) getActivity();
        setupViewModels();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        recUsers = view.findViewById(R.id.recUsers);
        view.findViewById(R.id.btnAddUser).setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Both counters and the list are reset on each start, so coming back from an editor
        // reloads every slot instead of appending to the old list.
        loadUserTimes = 0;
        userListSize = 0;
        userViewModel.setUserList(new ArrayList<>());
        // The list is read back from the view model after the reset, so replies are added to the
        // list that getAdminAndUsers later stores.
        userList = userViewModel.getLiveDataUserList().getValue();
        activity.showLoading();
        getAdminAndUsers();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    private void setupViewModels(){
        if (getActivity() != null){
            userViewModel = ViewModelProviders.of(getActivity()).get(UserViewModel.class);
        }
    }

    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        if (view.getId() == R.id.btnAddUser){
            // Example: names in slots 1, 3 and 4 give a list of three, userListSize stays 0 and a
            // new user can be added; ten names make it 10 and the error dialog shows instead.
            if (userListSize == 10){
                //跳補提醒彈跳視窗告訴使用者人數已達上限
                showErrorDialog(R.array.dialog_new_user_error);
            }
            else{
                userViewModel.setCaller(Caller.ADDING_USER);
                userViewModel.generateNewUser();
                replaceFragment(UsernameFragment.TAG, true);
            }
        }
        view.setEnabled(true);
    };

    private ItemClick<UserData> itemClickCallback = new ItemClick<UserData>(){
        @Override
        public void onClick(@NonNull UserData data){
            // The chosen row is stored in the shared view model before switching, so the editor
            // fragment can read it from there.
            userViewModel.setUser(data);
            if (data.isAdmin()){
                userViewModel.setCaller(Caller.EDITING_ADMIN);
                replaceFragment("TAG_EDIT_ADMIN", true);
            }
            else{
                userViewModel.setCaller(Caller.EDITING_USER);
                replaceFragment("TAG_EDIT_USER", true);
            }
        }
    };

    private void setupRecyclerView(){
        if (getContext() != null){
            UserListAdapter userListAdapter = new UserListAdapter(
                    getContext(),
                    itemClickCallback
            );
            recUsers.setAdapter(userListAdapter);
            recUsers.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    private void getAdminAndUsers(){
        // Requests run strictly one after another: the next slot is asked for only when the
        // previous reply reaches onGetAdminOrUserOver.
        if(loadUserTimes < 10){
            loadUserTimes++;
            // The slot number is stored on the activity before the request is sent.
            activity.currentLoadingUserId = (byte) loadUserTimes;
            activity.w_13_num1((byte) loadUserTimes);
        }
        else{
            // After slot 10 the collected list is published to the view model, loading stops and
            // the adapter is built.
            userViewModel.setUserList(userList);
            activity.stopShowLoading();
            setupRecyclerView();
            if (userList.size() == 10){
                userListSize = userList.size();
            }
        }
    }

    public void onGetAdminOrUserOver(String username){
        // A null name leaves the slot out but still advances to the next one, so an empty slot
        // does not stop the chain.
        if (username != null){
            if (userList == null){
                userList = new ArrayList<>();
            }
            UserData userData = new UserData();
            userData.setName(username);
            userData.setIndex(loadUserTimes);
            // Slot 1 is the only one marked as admin.
            if (loadUserTimes == 1){
                userData.setAdmin(true);
            }
            userList.add(userData);
        }
        getAdminAndUsers();
    }

    @Override
    public String getFragmentTag(){
        return TAG;
    }
}
