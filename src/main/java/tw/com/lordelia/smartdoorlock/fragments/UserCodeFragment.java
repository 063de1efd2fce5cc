/*
 * Collects a four-entry user code from two letter buttons, shows it in four slots, and hands it to
 * a view model chosen by the caller mode. The caller, set before onCreate, decides which view
 * model is used, which activity the host is cast to, and what confirming does. In NEW_LOCK and
 * ADDING_USER modes it stores the code and calls w_06 on the activity. In the two editing modes it
 * stores the code, calls w_06_update, and when the activity reports back through
 * onEditUserCodeOver, it sends w_23 with the admin or user index.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.activities.UserManagerActivity;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

/**
 * Use this to set a user code.
 *
 */
public final class UserCodeFragment extends BaseFragment {
  /* Constants */
  public static final String TAG = "TAG_USER_CODE";

  /* UI */
  private List<String> userCode;
  /**
   * Four slots in layout order; slot i shows userCode entry i, so the code list must never grow
   * past four.
   */
  private ArrayList<TextView> textViews;
  private Button btnNextOrConfirm;
  private EditAdminFragment editAdminFragment;
  private EditUserFragment editUserFragment;

  /* Other */
  private SingleLockViewModel singleLockViewModel;
  private UserViewModel userViewModel;
  private NewLockActivity newLockActivity;
  private UserManagerActivity userManagerActivity;
  /**
   * Every switch in this class branches on this value; it stays NEW_LOCK unless setCaller runs
   * before onCreate.
   */
  private Caller caller;
  private FragmentHelper fragmentHelper;
  /**
   * Set only when an EDITING_ADMIN code is saved, then read and cleared in onEditUserCodeOver to
   * choose between the admin index and the user index.
   */
  private boolean isEditAdminNow;

  public UserCodeFragment() {
    caller = Caller.NEW_LOCK;  // Default
    userCode = new ArrayList<>();
    isEditAdminNow = false;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setupViewModels branches on caller, so setCaller must already have been called;
    // fragmentHelper is needed by onViewCreated to find the edit fragments.
    setupViewModels();
    fragmentHelper = new FragmentHelper(getFragmentManager());
  }

  @Override public View onCreateView(
          @NonNull LayoutInflater inflater,
          @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_user_code, container, false);
  }

  @Override public void onViewCreated(@NonNull View view,
                                      @Nullable Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    // Initialize fields and setup listeners
    textViews = new ArrayList<>();
    // The order of these adds fixes which slot shows which code position.
    textViews.add(((TextView) view.findViewById(R.id.txtUserCode1)));
    textViews.add(((TextView) view.findViewById(R.id.txtUserCode2)));
    textViews.add(((TextView) view.findViewById(R.id.txtUserCode3)));
    textViews.add(((TextView) view.findViewById(R.id.txtUserCode4)));

    view.findViewById(R.id.btnL).setOnClickListener(clickListenerLambda);
    view.findViewById(R.id.btnR).setOnClickListener(clickListenerLambda);
    view.findViewById(R.id.btnClearUserCode).setOnClickListener(clickListenerLambda);
    view.findViewById(R.id.btnPass).setOnClickListener(clickListenerLambda);
    btnNextOrConfirm = (Button) view.findViewById(R.id.btnNextOrConfirm);
    btnNextOrConfirm.setOnClickListener(clickListenerLambda);

    /* For different caller */
    switch (caller) {
      case NEW_LOCK:
        newLockActivity = (NewLockActivity) getActivity();
        break;

      case ADDING_USER:
        userManagerActivity = (UserManagerActivity) getActivity();
        break;

      case EDITING_ADMIN:
        userManagerActivity = (UserManagerActivity) getActivity();
        // May be null if no fragment has this tag; onEditUserCodeOver checks for that and only
        // logs.
        editAdminFragment = (EditAdminFragment) fragmentHelper
                .findFragmentByTag("TAG_EDIT_ADMIN");

        ((TextView) view.findViewById(R.id.txtDescription))
                .setText(R.string.gray_area_edit_user_code);
        ((Button) view.findViewById(R.id.btnPass))
                .setText(R.string.clear_user_code);
        // In edit modes the pass button is relabelled as a clear action, but the click handler
        // still treats it as btnPass and saves an empty code.
        btnNextOrConfirm.setText(R.string.confirm);
        break;

      case EDITING_USER:
        userManagerActivity = (UserManagerActivity) getActivity();
        editUserFragment = (EditUserFragment) fragmentHelper
                .findFragmentByTag("TAG_EDIT_USER");

        ((TextView) view.findViewById(R.id.txtDescription))
                .setText(R.string.gray_area_edit_user_code);
        ((Button) view.findViewById(R.id.btnPass))
                .setText(R.string.clear_user_code);
        btnNextOrConfirm.setText(R.string.confirm);
        break;
    }
  }

  @Override public void onStart() {
    super.onStart();
    // The button is disabled first so getPreviousCode can turn it back on when a full stored code
    // is shown.
    setNextEnabled(false);
    getPreviousCode();
  }

  @Override public void onPause() {
    super.onPause();
  }

  /* Setup ViewModel. */
  private void setupViewModels() {
    // With no activity attached, both view models stay null.
    if (getActivity() == null) return;

    switch (caller) {
      case NEW_LOCK:
        singleLockViewModel = ViewModelProviders.of(getActivity())
                .get(SingleLockViewModel.class);
        break;

      case ADDING_USER:
        userViewModel = ViewModelProviders.of(getActivity())
                .get(UserViewModel.class);
        break;

      case EDITING_ADMIN:
        userViewModel = ViewModelProviders.of(getActivity())
                .get(UserViewModel.class);
        break;

      case EDITING_USER:
        userViewModel = ViewModelProviders.of(getActivity())
                .get(UserViewModel.class);
        break;
    }
  }

  /* Get previous user code for different caller. */
  private void getPreviousCode() {
    switch (caller) {
      case NEW_LOCK:
        userCode = singleLockViewModel.getLiveDataUserCode().getValue();
        break;

      case ADDING_USER:
        userCode = userViewModel.getLiveDataNewUser().getValue().getUserCode();
        break;

      case EDITING_ADMIN:
        userCode = userViewModel.getLiveDataUser().getValue().getUserCode();
        break;

      case EDITING_USER:
        userCode = userViewModel.getLiveDataUser().getValue().getUserCode();
        break;
    }


    // Just show it, over empty slots
    for (TextView textView : textViews) textView.setText("");
    // The stored code is expected to hold at most four entries; showing the fourth (i == 3)
    // enables the next button.
    for (int i = 0; i < userCode.size(); i++) {
      String letter = userCode.get(i);

      TextView textView = textViews.get(i);
      textView.setText(letter);

      if (i == 3) setNextEnabled(true);
    }
  }

  /* Add a new user code. */
  private void addUserCode(@NonNull String letter) {
    // Input past four entries is ignored rather than overwriting a slot.
    if (userCode.size() == 4) return;
    userCode.add(letter);

    // The list size after the add is the slot to fill plus one: with two entries, adding a third
    // gives size 3, so slot 2 is written and next stays disabled; the fourth add enables it.
    int nextIndex = userCode.size();
    TextView textView = textViews.get(nextIndex - 1);
    textView.setText(letter);

    if (userCode.size() == 4) {
      setNextEnabled(true);
    } else {
      setNextEnabled(false);
    }
  }

  /* Enable or disable "next" button */
  private void setNextEnabled(boolean isEnabled) {
    // The enabled state and the background drawable always change together, so the look follows
    // the state.
    if (isEnabled) {
      btnNextOrConfirm.setEnabled(true);
      btnNextOrConfirm.setBackgroundResource(R.drawable.button_almost_black_background);
    } else {
      btnNextOrConfirm.setEnabled(false);
      btnNextOrConfirm.setBackgroundResource(R.drawable.button_darker_gray_background);
    }
  }

  /* Set user code and then go on. */
  private void setUserCodeAndGoOnNext(@NonNull List<String> userCode) {
    // The first two modes save the code and continue with w_06 behind a loading view; the edit
    // modes save and start the update through doEditUserCode.
    switch (caller) {
      case NEW_LOCK:
        singleLockViewModel.setUserCode(userCode);
        newLockActivity.showLoading();
        newLockActivity.w_06();
        break;

      case ADDING_USER:
        userViewModel.setUserCodeOfNewUser(userCode);
        userManagerActivity.showLoading();
        userManagerActivity.w_06();
        break;

      case EDITING_ADMIN:
        userViewModel.setUserCodeOfUser(userCode);
        // This must be set before doEditUserCode so the later onEditUserCodeOver callback picks
        // the admin index.
        this.isEditAdminNow = true;
        doEditUserCode();
        break;

      case EDITING_USER:
        userViewModel.setUserCodeOfUser(userCode);
        doEditUserCode();
        break;
    }
  }

  @SuppressLint("NonConstantResourceId")
  private final View.OnClickListener clickListenerLambda = v -> {
    // The clicked view is disabled while its case runs and enabled again at the end for every id.
    v.setEnabled(false);  // Prevent multiple clicks

    switch (v.getId()) {
      case R.id.btnL:
        addUserCode(getString(R.string.user_code_left));
        break;

      case R.id.btnR:
        addUserCode(getString(R.string.user_code_right));
        break;

      case R.id.btnClearUserCode:
        // The slots and the list are both reset, and next is disabled because no letters remain.
        for (TextView textView : textViews) textView.setText("");
        userCode = new ArrayList<>();  // Recreate
        setNextEnabled(false);
        break;

      case R.id.btnPass:
        // Every mode saves an empty code; the first two empty the current list in place, while the
        // edit modes replace it with a new list.
        switch (caller) {
          case NEW_LOCK:
            userCode.clear();
            setUserCodeAndGoOnNext(userCode);
            break;

          case ADDING_USER:
            userCode.clear();
            setUserCodeAndGoOnNext(userCode);
            break;

          case EDITING_ADMIN:
            userCode = new ArrayList<>();
            setUserCodeAndGoOnNext(userCode);
            break;

          case EDITING_USER:
            userCode = new ArrayList<>();
            setUserCodeAndGoOnNext(userCode);
            break;
        }

        break;

      case R.id.btnNextOrConfirm:
        // This button is only enabled once four letters are entered, through setNextEnabled.
        setUserCodeAndGoOnNext(userCode);
        break;
    }

    v.setEnabled(true);  // Recover
  };

  /* Setup caller. Call it before the fragment is added to the activity. */
  public void setCaller(@NonNull Caller caller) {
    this.caller = caller;
  }

  /* Called when setting the user code is over. */
  public void onSettingUserCodeOver(boolean isSuccess) {
    // ADDING_USER always ends the loading view and only moves on if the save succeeded;
    // EDITING_USER acts only on failure; other modes do nothing here.
    switch (caller) {
      case ADDING_USER:
        userManagerActivity.stopShowLoading();
        if (isSuccess) replaceFragmentDecidedByActivity(TAG);
        break;

      case EDITING_USER:
        if (!isSuccess) {
          LogWrapper.showLog(Log.ERROR, TAG, "編輯userCode,儲存失敗！");
          userManagerActivity.stopShowLoading();
        }
        break;
    }
  }

  /* Caller: Editing User */
  public void onRtcOverFromEditUserCode() {
    // Ends the loading view started in doEditUserCode and moves to the fragment the activity
    // chooses.
    userManagerActivity.stopShowLoading();
    replaceFragmentDecidedByActivity(TAG);
  }

  /* The user code already exists: clear it and show an error. */
  public void onSettingUserCodeExisted() {
    // Resets the entry the same way the clear button does, then shows the error dialog and ends
    // the loading view.
    for (TextView textView : textViews) textView.setText("");
    userCode = new ArrayList<>();  // Recreate
    LogWrapper.showLog(Log.ERROR, TAG, "簡碼已存在!");
    setNextEnabled(false);
    showErrorDialog(R.array.dialog_usercode_error);
    userManagerActivity.stopShowLoading();
  }

  /* Caller: Editing Admin or User */
  private void doEditUserCode() {
    // The loading view stays up until onRtcOverFromEditUserCode or onSettingUserCodeExisted stops
    // it.
    userManagerActivity.showLoading();
    userManagerActivity.w_06_update();
  }

  /* Caller: Editing Admin or User */
  public void onEditUserCodeOver() {
    /* When the user code update command is finished, set the RTC. */
    if (isEditAdminNow) {
      // Cleared before use so a later user edit is not sent with the admin index.
      isEditAdminNow = false;

      if (editAdminFragment != null) {
        // The index is narrowed to a byte, so values above 127 wrap to negative; for example, 200
        // becomes -56.
        byte adminIndex = (byte) editAdminFragment.admin.getIndex();
        userManagerActivity.w_23(adminIndex);
      } else {
        LogWrapper.showLog(Log.ERROR, "#onEditUserCodeOver", "editAdminFragment is null");
      }
    } else {
      if (editUserFragment != null) {
        byte userIndex = (byte) editUserFragment.user.getIndex();
        userManagerActivity.w_23(userIndex);
      } else {
        LogWrapper.showLog(Log.ERROR, "#onEditUserCodeOver", "editUserFragment is null");
      }
    }
  }

  @Override public String getFragmentTag() { return TAG; }
}
