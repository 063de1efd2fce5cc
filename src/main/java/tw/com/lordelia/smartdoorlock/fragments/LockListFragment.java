/*
 * Lists nearby locks found by a Bluetooth scan for one of two hosts, NewLockActivity or
 * NewUserActivity, chosen by caller. The lock list lives in the activity-scoped LockViewModel, and
 * its LiveData feeds RectangleLockListAdapter. Each resume clears the list, restarts scanning and
 * schedules a reminder dialog 30 seconds later; pausing cancels the pending reminder. Tapping a
 * lock starts a GATT connection through the host, after a database check when adding a lock.
 * onGattConnectFailed shows a failure dialog, clears the connecting flag and restarts scanning;
 * confirming that dialog removes the failed lock from the list.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.activities.NewUserActivity;
import tw.com.lordelia.smartdoorlock.adapters.RectangleLockListAdapter;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

public final class LockListFragment extends BaseFragment
{
    public static final String TAG = "TAG_LOCK_LIST";
    private RecyclerView recSearchResult;
    LockViewModel viewModel;
    /**
     * Only the field matching caller is set in onCreate; the other stays null, and each switch on
     * caller touches only the matching one.
     */
    NewLockActivity newLockActivity;
    NewUserActivity newUserActivity;
    private RectangleLockListAdapter adapter;
    LockDatabase db;
    /**
     * Created in onCreate on the main thread, so everything posted to it runs there.
     */
    private Handler handler;
    /**
     * setCaller must run before onCreate, because onCreate casts the host activity according to
     * this value. It is kept in the saved state, so a fragment the system recreates keeps it.
     */
    Caller caller = Caller.NEW_LOCK;
    /**
     * Set once a connection attempt starts and cleared in onGattConnectFailed; while set, the
     * reminder dialog is not shown.
     */
    boolean isTryToConnecting = false;
    /**
     * The lock last tapped, kept so the connect-fail dialog can remove it from the list.
     */
    LockData tryToConnectLock = null;
    /**
     * True only between onResume and onPause.
     */
    public boolean isFragmentCanSee = false;
    /**
     * One fixed instance, so removeCallbacks in onPause cancels the exact reminder posted earlier.
     */
    private final Runnable runnable = () -> showSelectLockDialog();
    /**
     * Stops a second reminder dialog from opening while one is already open.
     */
    private boolean isShowingSelectLockDialog = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            caller = (Caller) savedInstanceState.getSerializable("caller");
        }

        db = LockDatabase.getDatabase(getActivity());

        handler = new Handler();

        // The host activity must match caller, or the cast throws ClassCastException.
        switch (caller)
        {
            case NEW_LOCK:
                newLockActivity = (NewLockActivity) getActivity();

                if (newLockActivity != null)
                {
                    // Binds the BLE service; reStartScan does nothing until the host reports
                    // isBound.
                    newLockActivity.bindBluetoothLeService();
                }
                break;

            case NEW_USER:
                newUserActivity = (NewUserActivity) getActivity();

                if (newUserActivity != null)
                {
                    newUserActivity.bindBluetoothLeService();
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_lock_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recSearchResult = view.findViewById(R.id.recSearchResult);

        // Registered here because the observer uses the view's lifecycle owner and is dropped when
        // the view is destroyed.
        setupViewModels();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A new adapter is built on each start; onResume then posts an empty list, which the
        // observer passes to it.
        setupRecyclerView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clears locks from an earlier scan so only locks found by the new scan appear.
        viewModel.setLockList(new ArrayList<>());

        isFragmentCanSee = true;

        reStartScan();

        // First reminder after 30000 ms, that is 30 seconds; it is re-posted only from the
        // reminder dialog's confirm button.
        handler.postDelayed(runnable, 30000);
    }

    private void showSelectLockDialog()
    {
        // The scan is restarted each time the reminder fires, even when the dialog is not then
        // shown.
        reStartScan();

        if (getContext() == null)
        {
            return;
        }

        OneButtonDialog dialog = new OneButtonDialog();

        dialog.init(getContext(), R.array.dialog_pick_one_lock, R.string.confirm, view ->
        {
            dialog.dismiss();

            isShowingSelectLockDialog = false;

            // Confirming schedules the next reminder 30 seconds later. When the dialog is skipped
            // because it is already open or a connection is in progress, nothing re-posts the
            // runnable until the next onResume.
            handler.postDelayed(runnable, 30000);
        });

        if (!isShowingSelectLockDialog && !isTryToConnecting)
        {
            dialog.show(getFragmentManager(), "SelectLockDialog");

            isShowingSelectLockDialog = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        isFragmentCanSee = false;

        handler.removeCallbacks(runnable);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore caller when the system recreates the fragment.
        outState.putSerializable("caller", caller);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void setupViewModels()
    {
        if (getActivity() != null)
        {
            viewModel = ViewModelProviders.of(getActivity()).get(LockViewModel.class);

            viewModel.getLiveDataLockList().observe(getViewLifecycleOwner(), this::observeLockList);
        }
    }

    private void setupRecyclerView()
    {
        if (getActivity() != null)
        {
            adapter = new RectangleLockListAdapter(lockClickCallback);
            recSearchResult.setAdapter(adapter);
            recSearchResult.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    private void observeLockList(@NonNull ArrayList<LockData> lockList)
    {
        adapter.setLockList(lockList);
    }

    public void setCaller(@NonNull final Caller caller)
    {
        this.caller = caller;
    }

    private ItemClick<LockData> lockClickCallback = new ItemClick<LockData>()
    {
        @Override
        public void onClick(@NonNull LockData lock)
        {
            // Stored before branching so the connect-fail dialog knows which lock to remove.
            tryToConnectLock = lock;

            String address = lock.getAddress();
            String nickname = lock.getName();

            switch (caller)
            {
                case NEW_LOCK:
                    AsyncTask.execute(() ->
                    {
                        // Both the user-lock and master-lock tables are searched with the address
                        // string's bytes as the lock id; finding either one counts as already
                        // stored.
                        UserLock userLock = db.userLockDao().getByLockId(address.getBytes());
                        MasterLock masterLock = db.masterLockDao().getByLockId(address.getBytes());

                        if (userLock == null && masterLock == null)
                        {
                            newLockActivity.doConnectToGattServer(address);

                            isTryToConnecting = true;
                        }
                        else
                        {
                            // For a lock already stored, the user is asked to confirm before
                            // connecting. The dialog is shown on the main thread.
                            handler.post(() -> showLockAlreadyResetDialog(lock));
                        }
                    });
                    break;

                case NEW_USER:
                    // No database check for a new user; a fresh LockData with the scanned address
                    // and name goes into the view model before the connection starts.
                    LockData tempLock = new LockData();
                    tempLock.setAddress(address);
                    tempLock.setNickname(nickname);

                    viewModel.setLock(tempLock);

                    newUserActivity.doConnectToGattServer(lock.getAddress());

                    isTryToConnecting = true;
                    break;
            }
        }
    };

    private void reStartScan()
    {
        switch (caller)
        {
            case NEW_LOCK:
                // With the service not yet bound, the scan is left alone. Otherwise it is stopped
                // and started again one second later on the calling thread, which is the main
                // thread for both callers.
                if (newLockActivity.isBound)
                {
                    newLockActivity.doStopScan();

                    new android.os.Handler().postDelayed(() -> newLockActivity.doStartScan(), 1000);
                }
                break;

            case NEW_USER:
                if (newUserActivity.isBound)
                {
                    newUserActivity.doStopScan();

                    new android.os.Handler().postDelayed(() -> newUserActivity.doStartScan(), 1000);
                }
                break;
        }
    }

    final void showLockAlreadyResetDialog(LockData lock)
    {
        // This can run from a handler post after the fragment is detached; then no dialog is
        // shown.
        if (getFragmentManager() == null || getContext() == null)
        {
            return;
        }

        // * Instantiate a TwoButtonsDialog, and using it's init function
        // * to setup button's click listener.
        TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(getFragmentManager());

        View.OnClickListener confirmClickListener = view ->
        {
            dialog.dismiss();

            // Confirming connects to the already stored lock anyway and marks a connection as in
            // progress.
            newLockActivity.doConnectToGattServer(lock.getAddress());

            isTryToConnecting = true;
        };

        View.OnClickListener cancelClickListener = view -> dialog.dismiss();

        dialog.init(getContext(), R.array.dialog_lock_already_reset, R.string.confirm, R.string.cancel, confirmClickListener, cancelClickListener);

        dialog.show();
    }

    /**
     * Unlike reStartScan, the scan is stopped through the host's service and restarted at once,
     * with no one-second delay.
     */
    public void onGattConnectFailed()
    {
        showConnectFailDialog();

        isTryToConnecting = false;

        switch (caller)
        {
            case NEW_LOCK:
                newLockActivity.mBluetoothLeService.stopScan();
                newLockActivity.doStartScan();
                break;
            case NEW_USER:
                newUserActivity.mBluetoothLeService.stopScan();
                newUserActivity.doStartScan();
                break;
        }
    }

    private void showConnectFailDialog()
    {
        if (getContext() == null)
        {
            return;
        }

        OneButtonDialog dialog = new OneButtonDialog();

        dialog.init(getContext(), R.array.dialog_connect_lock_fail, R.string.confirm, view ->
        {
            dialog.dismiss();

            // The failed lock is removed by LockData's equals, and the same list object is set
            // again so observers get the shorter list.
            ArrayList<LockData> lockList = viewModel.getLiveDataLockList().getValue();

            if (lockList != null)
            {
                lockList.remove(tryToConnectLock);

                tryToConnectLock = null;

                viewModel.setLockList(lockList);
            }
        });

        // The dialog is shown with the fragment manager, under the tag "ConnectFailDialog".
        dialog.show(getFragmentManager(), "ConnectFailDialog");
    }

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }
}
