/*
 * Lets the user rename the lock currently held in the activity-scoped LockViewModel. The fragment
 * observes that lock to fill the name field. A NameWatcher feeds NameLengthPresenter, which drives
 * the length counter and the confirm button through nameLengthView. On confirm the name is
 * validated first. A background task then rejects a name already stored for a master or user lock,
 * writes the new name to whichever table holds the lock's address, and pushes the change back into
 * the view model. Destroying the view asks the main screen to reload lock status.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.data.LockData;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.MasterLock;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.interfaces.HandleFragment;
import tw.com.lordelia.smartdoorlock.model.NameWatcher;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.view.NameLengthView;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

public final class EditLockNameFragment extends BaseFragment {
    public static final String TAG = "TAG_EDIT_LOCK_NAME";
    private LockViewModel viewModel;
    private TextView txtNameLengthCounter;
    private Button btnConfirm;
    private EditText editLockName;
    /**
     * Lock address captured in onStart from the current lock; the background rename task looks up
     * the lock row by the bytes of this string.
     */
    private String address;
    private MainActivity mainActivity;

    @Nullable
    private HandleFragment handleFragmentCallback;
    /**
     * Read by observeLockData to choose between closing the screen and refilling the name field;
     * the rename task sets it to false when the name is already taken.
     */
    private boolean renameSuccess = false;

    public EditLockNameFragment(){}

    public static EditLockNameFragment newInstance() {
        return new EditLockNameFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViewModels registers the lock observer with this fragment as lifecycle owner, so
        // LiveData delivers values only once the fragment is started, after onViewCreated has
        // found editLockName.
        setupViewModels();
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both reads assume the view model already holds a lock; a null from getValue() would
        // throw here.
        String lockName = viewModel.getLiveDataLock().getValue().getName();
        address = viewModel.getLiveDataLock().getValue().getAddress();
        LogWrapper.showLog(Log.INFO, "LockName", lockName);
        LogWrapper.showLog(Log.INFO, "Lock address", address);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_lock_name, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.imgBack).setOnClickListener(clickListenerLambda);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(clickListenerLambda);
        txtNameLengthCounter = view.findViewById(R.id.txtNameLengthCounter);
        editLockName = view.findViewById(R.id.editLockName);
        // 監聽使用者的輸入
        if(getContext() != null) {
            // The presenter is handed nameLengthView, whose updateLength below sets the counter
            // text and the confirm button state.
            NameLengthPresenter presenter = new NameLengthPresenter(nameLengthView);
            NameWatcher nameWatcher = new NameWatcher(getContext(), presenter);
            editLockName.addTextChangedListener(nameWatcher);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shows the loading indicator before the delayed status refresh below; the Handler uses
        // the looper of the UI thread that runs onDestroyView.
        mainActivity.showLoading();
        // 0.1s 後讀取狀態
        new Handler().postDelayed(()->
            mainActivity.mainFragment.updateLockStatus()
        , 100);
    }

    private final NameLengthView nameLengthView = new NameLengthView() {
        @Override
        public void updateLength(@NonNull String text) {
            // 更新名稱長度計數器
            txtNameLengthCounter.setText(text);
            // Only the first character is tested, so a counter text starting with "0" disables
            // confirm and any other text, "10" included, enables it.
            if(text.startsWith("0")){
                setButtonEnabled(false);
            }
            else {
                setButtonEnabled(true);
            }
        }
    };

    /**
     * One handler serves both the back image and the confirm button, told apart by view id.
     */
    private final View.OnClickListener clickListenerLambda = view -> {
        switch (view.getId()) {
            case R.id.imgBack:
                if(handleFragmentCallback != null) {
                    handleFragmentCallback.remove(TAG);
                }
                hideSoftKeyboard();
                break;
            case R.id.btnConfirm:
                hideSoftKeyboard();

                String lockName = editLockName.getText().toString();
                // Both error branches show their dialog and then still fall through to the remove
                // call below, so the screen closes behind the dialog.
                if(Tools.isNameIllegal(lockName)){  // 格式不符
                    showErrorDialog(R.array.dialog_lock_or_username_error);
                }
                else {
                    if(Tools.isNameEqualsDefaultName(lockName)) {   // 與預設名稱相同
                        showErrorDialog(R.array.dialog_default_name_error);
                    }
                    else{   // 與目前的名稱相同
                        LockData lock = viewModel.getLiveDataLock().getValue();
                        // An unchanged name leaves through this break before the remove call, so
                        // the screen stays open and nothing is written.
                        if(lockName.equals(lock.getName())){
                            break;
                        }

                        LockDatabase database = LockDatabase.getDatabase(requireContext().getApplicationContext());
                        // Database reads and writes run on AsyncTask's background executor, so
                        // everything below runs off the UI thread, including setLockNameSuccess.
                        // This screen may already be gone, so a used name is reported on the UI
                        // thread through the main screen.
                        AsyncTask.execute(() -> {
                            // Uniqueness is checked across both tables before any write, comparing
                            // the name's bytes in the platform default charset.
                            if(database.masterLockDao().getByLockName(lockName.getBytes()) != null){   //主鎖
                                renameSuccess = false;
                                mainActivity.runOnUiThread(() -> mainActivity.mainFragment.showErrorDialog(R.array.dialog_lockName_fail));
                                return;
                            }
                            if(database.userLockDao().getByLockName(lockName.getBytes()) != null){   //副鎖
                                renameSuccess = false;
                                mainActivity.runOnUiThread(() -> mainActivity.mainFragment.showErrorDialog(R.array.dialog_lockName_fail));
                                return;
                            }
                            // The lock is looked up by address in the master table first, then in
                            // the user table; if neither holds it, only an error is logged and the
                            // view model is left unchanged.
                            MasterLock masterLock = database.masterLockDao().getByLockId(address.getBytes());
                            if(masterLock == null) { // 找不到就去找有沒有符合地址的副鎖
                                UserLock userLock = database.userLockDao().getByLockId(address.getBytes());
                                if (userLock != null) { // 有找到副鎖就設定新名字
                                    userLock.setName(lockName.getBytes());
                                    database.userLockDao().update(userLock);
                                    setLockNameSuccess(lockName);
                                }
                                else {
                                    LogWrapper.showLog(Log.ERROR, "rename Lock", "資料庫找不到該鎖體！");
                                }
                            }
                            else {
                                masterLock.setName(lockName.getBytes());
                                database.masterLockDao().update(masterLock);
                                setLockNameSuccess(lockName);
                            }
                        });
                    }
                }
                // Runs as soon as the task is queued, not when it finishes, so the screen is
                // removed while the lookup and write may still be running.
                if(handleFragmentCallback != null) {
                    handleFragmentCallback.remove(TAG);
                }
                break;
        }
    };

    /**
     * Uses the activity as the ViewModel scope, so this screen edits the same LockViewModel
     * instance as other fragments of that activity; without an activity viewModel stays null and
     * onStart would fail.
     */
    private void setupViewModels() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = ViewModelProviders.of(activity).get(LockViewModel.class);
            viewModel.resetResult();
            viewModel.getLiveDataLock().observe(this, this::observeLockData);
        }
    }

    /**
     * Keeps the enabled state and the background drawable in step: dark background when usable,
     * gray when not.
     */
    private void setButtonEnabled(boolean enabled) {
        if(enabled) {
            btnConfirm.setEnabled(true);
            btnConfirm.setBackgroundResource(R.drawable.button_almost_black_background);
        }
        else {
            btnConfirm.setEnabled(false);
            btnConfirm.setBackgroundResource(R.drawable.button_darker_gray_background);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void setHandleFragmentCallback(HandleFragment callback) {
        handleFragmentCallback = callback;
    }

    /**
     * Called for each lock value delivered while started; unless renameSuccess is set, it
     * overwrites the field with the lock's stored name, discarding any text typed before that
     * value arrived.
     */
    private void observeLockData(@NonNull LockData lock) {
        if(renameSuccess) {
            if (handleFragmentCallback != null) {
                handleFragmentCallback.remove(TAG);
            }
        }
        else {
            editLockName.setText(lock.getName());
        }
    }

    /**
     * Called from the background task. It renames the current lock and the first list entry with
     * the same address.
     */
    private void setLockNameSuccess(String lockName) {
        // lockData is the object the LiveData currently holds, renamed in place before being
        // posted back.
        LockData lockData = viewModel.getLiveDataLock().getValue();
        lockData.setName(lockName);
        ArrayList<LockData> list = viewModel.getLiveDataLockList().getValue();
        // The list object itself is modified here and then handed back to the view model; a null
        // list from getValue() would throw.
        for (LockData data :
                list) {
            LogWrapper.showLog(Log.INFO, "setLockNameSuccess", data.getName());
            if(data.getAddress().equals(lockData.getAddress())) {
                data.setName(lockName);
                LogWrapper.showLog(Log.INFO, "setLockNameSuccess", data.getName());
                break;
            }
        }
        // 更新資料
        viewModel.setLockListInBackGroundThread(list);
        // This method runs on the AsyncTask thread, so the list and the lock go back through
        // setLockListInBackGroundThread and setLockByPost rather than through direct setters.
        viewModel.setLockByPost(lockData);
    }
}
