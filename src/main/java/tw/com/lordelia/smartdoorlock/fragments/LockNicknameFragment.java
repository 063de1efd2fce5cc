/*
 * Lets the user edit a lock's nickname, rejects names already stored in the local lock database,
 * and passes an accepted name on to the next setup step. The starting name comes from the
 * activity-scoped LockViewModel and is also copied into the shared SingleLockViewModel when the
 * fragment is created. Each edit runs through NameWatcher and NameLengthPresenter, which report a
 * length string back to nameLengthView, and that string decides whether Next is enabled. Each
 * onStart reloads every master and user lock name on a background thread. The Next click then
 * compares the typed nickname byte for byte against both lists before storing it and replacing
 * this fragment with the one tagged "TAG_AUTO_UNLOCK".
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import java.util.Arrays;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.model.NameWatcher;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.view.NameLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class LockNicknameFragment extends BaseFragment {

    public static final String TAG = "TAG_LOCK_NICKNAME";

    private SingleLockViewModel singleLockViewModel;
    private LockViewModel locksViewModel;

    private Button btnNext;
    private TextView txtNameLengthCounter;
    private EditText editLockNickname;

    /**
     * Written by the background task in onStart and read on the main thread in the click handler,
     * hence volatile; both stay null until the first load finishes, and a click before then skips
     * the duplicate check entirely.
     */
    private volatile List<byte[]> masterLocksName;
    private volatile List<byte[]> userLocksName;

    /**
     * Receives the counter text from NameLengthPresenter; only the first character is tested, so
     * any string starting with "0" disables Next and every other string enables it.
     */
    private NameLengthView nameLengthView = new NameLengthView() {
        @Override
        public void updateLength(@NonNull String length) {
            txtNameLengthCounter.setText(length);
            if (length.startsWith("0")) {
                setNextEnabled(false);
            } else {
                setNextEnabled(true);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate so both view models exist before onViewCreated and onStart read
        // locksViewModel.
        setupViewModels();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_nickname, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(clickListenerLambda);

        txtNameLengthCounter = view.findViewById(R.id.txtNameLengthCounter);
        editLockNickname = view.findViewById(R.id.editLockNickname);
        if (getContext() != null) {
            // The watcher chain is attached only when a context is available; without it the
            // counter never updates and Next keeps whatever state onStart gave it.
            NameLengthPresenter nameLengthPresenter = new NameLengthPresenter(nameLengthView);
            NameWatcher nameWatcher = new NameWatcher(getContext(), nameLengthPresenter);
            editLockNickname.addTextChangedListener(nameWatcher);
        }

        // Prefills the field from the current lock, so getLiveDataLock must already hold a value
        // here or getNickname is called on null.
        String lockName = locksViewModel.getLiveDataLock().getValue().getNickname();
        editLockNickname.setText(lockName);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs off the main thread because the DAO queries hit the database; the results land in
        // the volatile fields, replacing the previous lists on each start.
        AsyncTask.execute(() -> {
            LockDatabase db = LockDatabase.getDatabase(getContext());
            masterLocksName = db.masterLockDao().getAll_LockName();
            userLocksName = db.userLockDao().getAll_LockName();
        });

        // Next is disabled first. The setText below then passes the name through the watcher,
        // which can enable Next again for a non-empty name. A name already typed is kept.
        setNextEnabled(false);
        String lockName = locksViewModel.getLiveDataLock().getValue().getNickname();
        editLockNickname.setText(editLockNickname.length() > 0 ? editLockNickname.getText().toString() : lockName);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private View.OnClickListener clickListenerLambda = view -> {
        // Disabling the clicked view blocks repeated taps while the checks run; the normal path
        // enables it again after the switch.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.btnNext:
                String nickname = editLockNickname.getText().toString();
                // The format check runs first, so an illegal name shows its own dialog and never
                // reaches the duplicate comparison.
                if (Tools.isNameIllegal(nickname)) {
                    showErrorDialog(R.array.dialog_lock_or_username_error);
                } else {
                    // Check.
                    if (masterLocksName != null && masterLocksName.size() > 0) {
                        LogWrapper.showLog(Log.INFO, "onScanResult", "masterLocksName is not null, 開始與資料庫比對");
                        for (byte[] temp : masterLocksName) {
                            // getBytes uses the platform default charset and Arrays.equals needs
                            // identical bytes, so "Door" and a stored "door" count as different
                            // names.
                            if (Arrays.equals(nickname.getBytes(), temp)) {
                                // Show failed dialog and return.
                                showErrorDialog(R.array.dialog_lock_name_fail);
                                return;
                            }
                        }
                    }
                    // Same comparison against user-lock names; a match in either list stops the
                    // click before anything is stored.
                    if (userLocksName != null && userLocksName.size() > 0) {
                        LogWrapper.showLog(Log.INFO, "onScanResult", "userLocksId is not null, 開始與資料庫比對");
                        for (byte[] temp : userLocksName) {
                            if (Arrays.equals(nickname.getBytes(), temp)) {
                                // Show failed dialog and return.
                                showErrorDialog(R.array.dialog_lock_name_fail);
                                return;
                            }
                        }
                    }

                    // Only a name that passed both lists reaches the shared view model, and the
                    // next fragment is shown after it is set.
                    singleLockViewModel.setNickname(nickname);
                    replaceFragment("TAG_AUTO_UNLOCK", true);
                }
                break;
        }
        view.setEnabled(true);
    };

    private void setupViewModels() {
        if (getActivity() != null) {
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
            locksViewModel = ViewModelProviders.of(getActivity()).get(LockViewModel.class);
            // Copies the current lock's nickname into SingleLockViewModel at creation, so later
            // steps read it even if the user never edits it.
            singleLockViewModel.setName(locksViewModel.getLiveDataLock().getValue().getNickname());
        }
    }

    /**
     * Next has exactly two looks: enabled on the almost-black background, disabled on the darker
     * gray one.
     */
    private void setNextEnabled(boolean enabled) {
        if (enabled) {
            btnNext.setEnabled(true);
            btnNext.setBackgroundResource(R.drawable.button_almost_black_background);
        } else {
            btnNext.setEnabled(false);
            btnNext.setBackgroundResource(R.drawable.button_darker_gray_background);
        }
    }
}
