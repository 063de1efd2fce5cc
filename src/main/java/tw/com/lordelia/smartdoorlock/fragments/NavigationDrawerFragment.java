/*
 * Shows the known locks from the activity-scoped LockViewModel in a RecyclerView inside the
 * navigation drawer, and lets the user connect to a lock, delete one, or open the history screen.
 * Each LiveData update of the lock list goes through observeLockList into RoundLockListAdapter,
 * and the adapter's click callbacks come back here to connect through MainActivity or to open the
 * delete dialog. While the fragment is resumed, a Handler loop resets the RSSI of non-current
 * locks on that same shared list and redraws it; onPause stops the loop. The trash-can button sets
 * deletable flags on the list and writes it back through the view model.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.HistoryEventLogActivity;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.adapters.RoundLockListAdapter;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.dialog.DeleteLockDialog;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.interfaces.ItemClick;
import tw.com.lordelia.smartdoorlock.interfaces.ItemDeleteClick;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

public final class NavigationDrawerFragment extends BaseFragment {


    public static final String TAG = "TAG_NAVIGATION_DRAWER";

    private LockViewModel viewModel;
    private RoundLockListAdapter adapter;
    /**
     * Set in onCreateView by casting the host activity, so the host must be a MainActivity; the
     * click callbacks and the history button reach the BLE layer through it.
     */
    MainActivity mainActivity;
    private RecyclerView recLocks;
    /**
     * Created in onCreate and set to null in onDestroy; it posts both the RSSI reset loop and the
     * delayed reconnect.
     */
    Handler mHandler;
    /**
     * True while the reset loop is scheduled. It keeps onResume from posting a second loop, and
     * the runnable stops rescheduling itself once it turns false.
     */
    private boolean isResetingList = false;


    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Taps on locks whose RSSI is not above RSSI_DEFAULT_VALUE (out of range) do nothing. An
     * in-range tap connects at once, or, if a connection is already open, disconnects first.
     */
    private ItemClick<LockData> lockClickCallback = new ItemClick<LockData>() {
        @Override
        public void onClick(@NonNull LockData lockData) {
            if (lockData.getRssi() > BleConstants.RSSI_DEFAULT_VALUE && mainActivity.mConnected) {
                mainActivity.doDisconnect();
                // The reconnect is deferred 1000 ms after doDisconnect instead of being called at
                // once. The lambda captures lockData, so the same lock and address are used when
                // it fires.
                mHandler.postDelayed(
                        () -> mainActivity.runOnUiThread(
                                () -> mainActivity.doConnectToGattServer(lockData.getAddress(), lockData)), 1000);
            } else if (lockData.getRssi() > BleConstants.RSSI_DEFAULT_VALUE) {
                mainActivity.doConnectToGattServer(lockData.getAddress(), lockData);
            }
        }
    };

    /**
     * The adapter's delete callback does not delete anything; it only opens the name-confirmation
     * dialog.
     */
    private ItemDeleteClick<LockData> lockDelClickCallback = data -> showDeleteLockDialog(data);

    public NavigationDrawerFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists. That is fine because the observer only fires once the
        // fragment is started (see setupViewModels).
        setupViewModels();
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recLocks = view.findViewById(R.id.recLocks);
        setupRecyclerView();
        // Both buttons share clickListenerLambda, which tells them apart by view id.
        vTrashCan = view.findViewById(R.id.vTrashCan);
        vTrashCan.setOnClickListener(this.clickListenerLambda);
        vHistoryList = view.findViewById(R.id.vHistoryList);
        vHistoryList.setOnClickListener(this.clickListenerLambda);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs the first reset right away; later runs are rescheduled by the runnable
        // itself.
        if (!isResetingList) {
            mHandler.post(runnable);
            isResetingList = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending run and clearing the flag here lets the next onResume start a fresh
        // loop.
        removeResetLockListCallback();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler = null;
    }

    private void setupViewModels() {
        if (getActivity() != null) {
            // The view model is scoped to the activity, so this list is the same instance other
            // users of that activity's LockViewModel see.
            this.viewModel = ViewModelProviders.of(getActivity()).get(LockViewModel.class);
            // With this fragment as lifecycle owner, LiveData delivers only while the fragment is
            // started, which is after onViewCreated has created the adapter that observeLockList
            // uses.
            this.viewModel.getLiveDataLockList().observe(this, this::observeLockList);
        }
    }

    private void setupRecyclerView() {
        // The adapter is built only once per fragment instance.
        if (getActivity() != null && adapter == null) {
            adapter = new RoundLockListAdapter(lockClickCallback, lockDelClickCallback);
            recLocks.setAdapter(adapter);
            recLocks.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }

    private View vTrashCan, vHistoryList;

    /**
     * The trash can is visible only for a non-null, non-empty list; a null list hides it and is
     * logged.
     */
    public void setTrashCanVisibility() {
        ArrayList<LockData> lockList = viewModel.getLiveDataLockList().getValue();
        if (lockList == null) {
            vTrashCan.setVisibility(View.INVISIBLE);
            LogWrapper.showLog(Log.DEBUG, "#setTrashCanVisibility", "lockList is null");
            return;
        }
        if (lockList.size() > 0) {
            vTrashCan.setVisibility(View.VISIBLE);
        } else {
            vTrashCan.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only logs the locks that are in range; the whole list, in-range or not, is handed to the
     * adapter.
     */
    private void observeLockList(@NonNull ArrayList<LockData> lockList) {
        for (LockData lockData : lockList) {
            if (lockData.getRssi() > BleConstants.RSSI_DEFAULT_VALUE) {
                LogWrapper.showLog(Log.DEBUG, TAG, lockData.getName() + " 在連線範圍內");
            }
        }
        adapter.setLockList(lockList);
    }

    private View.OnClickListener clickListenerLambda  = view -> {
        // The view is disabled while the click is handled and re-enabled at the end.
        view.setEnabled(false);

        switch (view.getId()) {
            case R.id.vTrashCan: // 刪除鎖具
                // The trash can hides itself while locks are in deletable mode.
                view.setVisibility(View.INVISIBLE);
                setLockDeleteAble();

                break;
            case R.id.vHistoryList: // 歷史記錄
                LogWrapper.showLog(Log.INFO, "vHistoryList", "Checked~");
                if (getContext() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), HistoryEventLogActivity.class);
                    startActivity(intent);
                    // Scanning is stopped only after the history activity has been started, and
                    // only when a context is present.
                    this.mainActivity.doStopScan();
                }
                break;
        }


        view.setEnabled(true);
    };

    /**
     * The current lock is never made deletable. For example, [A current, B, C] becomes A=false,
     * B=true, C=true. The LiveData's own list is changed in place and then posted back through the
     * view model.
     */
    private void setLockDeleteAble() {
        ArrayList<LockData> lockList = viewModel.getLiveDataLockList().getValue();
        if (lockList == null || lockList.isEmpty()) return;
        lockList.stream().forEach( data -> data.setDeletAble(!data.isCurrent()));
        this.viewModel.setLockListInBackGroundThread(lockList);
    }

    /**
     * Clears the deletable flag on every lock; an empty or null list is left alone.
     */
    public void cancelLocksDeleteAble() {
        ArrayList<LockData> lockList = viewModel.getLiveDataLockList().getValue();

        if (lockList == null || lockList.isEmpty()) return;
        lockList.stream().forEach( data -> data.setDeletAble(false));
        this.viewModel.setLockListInBackGroundThread(lockList);
    }

    /**
     * Skipped after onDestroy, when the handler is gone.
     */
    private void removeResetLockListCallback() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            isResetingList = false;
        }
    }

    /**
     * Every 10 s (1000 * 10 ms) this sets RSSI to -999 on every lock except the current one. A
     * lock with no fresh scan data in that time then shows as out of range. A list that is still
     * null is skipped, and the next run comes 10 s later all the same.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without rescheduling is what ends the loop.
            if (!isResetingList) return;

            ArrayList<LockData> lockList = viewModel.getLiveDataLockList().getValue();
            if (lockList != null) {
                // The list is changed in place and redrawn through the adapter directly, not
                // posted through the view model.
                Iterator iterator = lockList.iterator();
                while (iterator.hasNext()) {
                    LockData lockData = (LockData) iterator.next();
                    if (!lockData.isCurrent()) lockData.setRssi(BleConstants.RSSI_DEFAULT_VALUE);
                }
                adapter.setLockList(lockList);
            }
            // The loop always reschedules itself, even when the list was null.
            mHandler.postDelayed(this, 1000 * 10);
        }
    };

    /**
     * The typed name must equal the tapped lock's name exactly, since String.equals is
     * case-sensitive. On a match, the first lock in list order with that name is deleted, so with
     * duplicate names it may not be the tapped entry. On a mismatch, an error dialog opens on top
     * and the delete dialog stays open.
     */
    private void showDeleteLockDialog(@NonNull LockData lockData) {
        if (getActivity() == null || getContext() == null) return;
        DeleteLockDialog dialog = DeleteLockDialog.newInstance(getActivity().getSupportFragmentManager());
        DeleteLockDialog.NameWatcher listenr = new DeleteLockDialog.NameWatcher() {
            @Override
            public void doLockDelete(@NonNull String enterLockName) {
                if (enterLockName.equals(lockData.getName())) {
                    ArrayList<LockData> lockList = viewModel.getLiveDataLockList().getValue();
                    Iterator iterator = lockList.iterator();
                    while (iterator.hasNext()) {
                        LockData data = (LockData) iterator.next();
                        if (data.getName().equals(enterLockName)) {
                            // 確認相同後，中進行刪除動作
                            mainActivity.deleteLock(data);
                            dialog.dismiss();
                            break;
                        }
                    }
                } else {
                    LogWrapper.showLog(Log.WARN, TAG, "不符，不予刪除");
                    OneButtonDialog buttonDialog = OneButtonDialog.newInstance(getActivity().getSupportFragmentManager());
                    View.OnClickListener listener = view -> buttonDialog.dismiss();
                    buttonDialog.init(getContext(), R.array.dialog_lock_delete_fail, R.string.confirm, listener);
                    buttonDialog.show();
                }
            }

            // DeleteLockDialog passes a message resource id, which is shown in a one-button dialog
            // that closes on confirm.
            @Override
            public void showErrorDialog(int message) {
                OneButtonDialog buttonDialog = OneButtonDialog.newInstance(getActivity().getSupportFragmentManager());
                View.OnClickListener listener = view -> buttonDialog.dismiss();
                buttonDialog.init(getContext(), message, R.string.confirm, listener);
                buttonDialog.show();
            }
        };

        // The expected lock name is passed to the dialog along with the listener.
        dialog.init(getContext(), listenr, lockData.getName());
        dialog.show();
    }
}
