/*
 * Edits an on/off switch and a start and end time, then sends them to the host activity and
 * records them in a view model. onCreate sets the default times to the current hour and two hours
 * later, then requests the stored settings with w_37 behind a loading view. The reply arrives
 * through setUserCodeSleepStatus or onSettingUserCodeSleepOver. These post a pair to the view
 * model, and its LiveData observer updates the toggle and times. Each time is kept twice, as a
 * TimeKeeper tag on its layout and in currentStart/currentEnd. Confirm reads the tags and converts
 * them through a byte table for w_38, and onRtcOver ends the loading view and moves on.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProviders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdvancedSettingsActivity;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.dialog.TimeDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Result;
import tw.com.lordelia.smartdoorlock.enumerations.SpecificTime;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.UserCodeSleepViewModel;

public final class UserCodeSleepFragment
        extends BaseFragment {
  /* Constants */
  public static final String TAG = "TAG_USER_CODE_SLEEP";

  /**
   * Action codes passed to showTimeDialog so its callback knows which end of the period it edits.
   */
  private final int START_TIME = 101;
  private final int END_TIME = 102;

  /* UI */
  private View layoutStartTime;
  private View layoutEndTime;
  private View layoutSleepTime;
  private ToggleButton toggleButton;

  /* Other */
  private AdvancedSettingsActivity activity;
  private UserCodeSleepViewModel viewModel;

  /**
   * Hour and minute strings; onCreate replaces the hours, and setStartTime/setEndTime keep both
   * arrays in step with the layout tags.
   */
  private String[] currentStart = {"09", "00"};
  private String[] currentEnd = {"20", "00"};

  /* == Lifecycle == */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat format = new SimpleDateFormat("HH");
    // Two-digit 24-hour value of the current hour, for example "22".
    String systemHour = format.format(new Date(System.currentTimeMillis()));

    /* Add 2 hours for the end time. */
    String endHour;
    // Adds two hours with wrap-around: 22 becomes 24, giving "00"; 23 becomes 25, giving "01".
    int hourInt = Integer.parseInt(systemHour) + 2;

    switch (hourInt) {
      case 24: endHour = "00"; break;
      case 25: endHour = "01"; break;

      default:
        endHour = "" + hourInt;

        // Single digits are zero-padded: 7 + 2 = 9 gives "9", which becomes "09".
        if (endHour.length() == 1)
          endHour = "0" + endHour;
    }

    currentStart[0] = systemHour;
    currentEnd[0] = endHour;

    activity = (AdvancedSettingsActivity) getActivity();
    // The view model and its observer are set up before w_37 is sent, so the status reply has
    // somewhere to go.
    setupViewModels();
    activity.showLoading();
    activity.w_37();
  }

  @Override public View onCreateView(
          @NonNull LayoutInflater inflater,
          @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_user_code_sleep, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Initialize fields and setup listeners
    toggleButton = (ToggleButton) view.findViewById(R.id.toggleButton);
    toggleButton.setOnCheckedChangeListener(toggleButtonListenerLambda);

    layoutSleepTime = view.findViewById(R.id.layoutSleepTime);

    // Both time rows are looked up inside layoutSleepTime, which the toggle shows or hides as a
    // whole.
    layoutStartTime = layoutSleepTime.findViewById(R.id.layoutStartTime);
    layoutStartTime.setOnClickListener(clickListenerLambda);

    layoutEndTime = layoutSleepTime.findViewById(R.id.layoutEndTime);
    layoutEndTime.setOnClickListener(clickListenerLambda);

    view.findViewById(R.id.btnConfirm).setOnClickListener(clickListenerLambda);

    // The placeholder times stand until the lock's status reply sets its own.
    setStartTime(currentStart[0], currentStart[1]);
    setEndTime(currentEnd[0], currentEnd[1]);
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onPause() {
    super.onPause();
  }

  /* == Methods == */
  /* Setup ViewModels and subscribe to LiveData. */
  private void setupViewModels() {
    if (getActivity() == null) return;

    viewModel = ViewModelProviders.of(getActivity()).get(UserCodeSleepViewModel.class);
    // The result is reset before observing so a value left over from earlier use does not drive
    // this screen.
    viewModel.resetResult();

    // LiveData calls the observer only while the fragment is at least started, which is after
    // onViewCreated has bound the views it touches.
    viewModel.getLiveDataUserCodeSleepSettings()
            .observe(this, pair -> observeUserCodeSleepSettings(pair));
  }

  /* Set the sleep start time for the users. */
  private void setStartTime(@NonNull String hour, @NonNull String minute) {
    /* Store time data by "setTag()". */
    layoutStartTime.setTag(new TimeKeeper(hour, minute));

    // Only the first element of the formatted result is displayed.
    String[] time = DateTimeTool.getTimeWithAmPm(hour, minute);
    ((TextView) layoutSleepTime.findViewById(R.id.txtStartTime)).setText(time[0]);
    // These mirrors are used by the equality check in showTimeDialog and as the fallback in
    // setUserCodeSleepStatus.
    currentStart[0] = hour;
    currentStart[1] = minute;
  }

  /* Set the sleep end time for the users. */
  private void setEndTime(@NonNull String hour, @NonNull String minute) {
    /* Store time data by "setTag()". */
    layoutEndTime.setTag(new TimeKeeper(hour, minute));

    String[] time = DateTimeTool.getTimeWithAmPm(hour, minute);
    ((TextView) layoutSleepTime.findViewById(R.id.txtEndTime)).setText(time[0]);
    currentEnd[0] = hour;
    currentEnd[1] = minute;
  }

  /* Transmit the sleep settings. */
  private void transmitUserCodeSleepSettings() {
    // Get the sleep settings
    boolean isSleepEnabled = toggleButton.isChecked();

    // The strings are put into the map exactly as the layout tags hold them.
    HashMap<SpecificTime, String> time = new HashMap<>();

    // Get the time data from the tag
    TimeKeeper timeKeeper;

    timeKeeper = (TimeKeeper) layoutStartTime.getTag();
    time.put(SpecificTime.START_HOUR, timeKeeper.getHour());
    time.put(SpecificTime.START_MINUTE, timeKeeper.getMinute());

    timeKeeper = (TimeKeeper) layoutEndTime.getTag();
    time.put(SpecificTime.END_HOUR, timeKeeper.getHour());
    time.put(SpecificTime.END_MINUTE, timeKeeper.getMinute());

    // Request
    viewModel.requestUserCodeSleepSettings(Pair.create(isSleepEnabled, time));
  }

  /* Show a time dialog and get a time from it. */
  private void showTimeDialog(int action,
                              @NonNull String hour,
                              @NonNull String minute) {

    // Without a context or fragment manager, no dialog is shown and the times stay unchanged.
    if (getContext() == null || getFragmentManager() == null) return;

    TimeDialog.GetTime callback = (getHour, getMinute) -> {
      switch (action) {
        case START_TIME:
          String hhmmS = getHour + getMinute;

          // Times are compared as HHMM integers, so "09" + "30" gives 930; a start equal to the
          // current end is dropped, while a later or earlier one is accepted.
          int sInt = getInt(hhmmS);
          int eInt = getInt(currentEnd[0] + currentEnd[1]);
          LogWrapper.showLog(Log.INFO, "TimeDialog#callback#s", sInt + ", " + eInt);
          if (sInt == eInt) break;

          setStartTime(getHour, getMinute);
          break;

        case END_TIME:
          String hhmmE = getHour + getMinute;

          // Same check for the end: an end equal to the current start leaves the end time
          // unchanged.
          int eInt2 = getInt(hhmmE);
          int sInt2 = getInt(currentStart[0] + currentStart[1]);
          LogWrapper.showLog(Log.INFO, "TimeDialog#callback#e", eInt2 + ", " + sInt2);
          if (eInt2 == sInt2) break;

          setEndTime(getHour, getMinute);
          break;
      }
    };

    TimeDialog dialog = TimeDialog.newInstance(getFragmentManager());
    // init must run before show so the dialog opens at the passed time and reports through the
    // callback.
    dialog.init(getContext(), hour, minute, callback, true);
    dialog.show();
  }

  /* == Observers == */
  private void observeUserCodeSleepSettings(
          @NonNull Pair<Boolean, HashMap<SpecificTime, String>> pair) {

    // A null flag leaves the toggle and visibility as they were; setting visibility here also
    // covers the case where setChecked does not change the state and so fires no listener.
    if (pair.first != null) {
      /* Sleep On/Off */
      toggleButton.setChecked(pair.first);

      /* Hide or show the Sleep Time Layout. */

      layoutSleepTime.setVisibility(pair.first? View.VISIBLE : View.GONE);
    }

    if (pair.second != null) {
      /* Start Time */
      String startH = pair.second.get(SpecificTime.START_HOUR);
      String startM = pair.second.get(SpecificTime.START_MINUTE);

      // A time is applied only when both its hour and its minute are present.
      if (startH != null && startM != null)
        setStartTime(startH, startM);

      /* End Time */
      String endH = pair.second.get(SpecificTime.END_HOUR);
      String endM = pair.second.get(SpecificTime.END_MINUTE);

      if (endH != null && endM != null)
        setEndTime(endH, endM);
    }
  }

  private void observeResult(@NonNull Result result) {
    switch (result) {
      case SUCCESS:
        replaceFragmentDecidedByActivity(TAG);
        break;

      case ERROR:
        LogWrapper.showLog(Log.ERROR, TAG, "寫入簡碼休眠設定失敗！");
        break;
    }
  }

  /* == Listeners == */
  private final CompoundButton.OnCheckedChangeListener toggleButtonListenerLambda = (buttonView, isChecked) ->
          layoutSleepTime.setVisibility(isChecked? View.VISIBLE : View.GONE);

  @SuppressLint("NonConstantResourceId")
  private final View.OnClickListener clickListenerLambda = v -> {
    v.setEnabled(false);  // prevent multiple clicks

    // The layout tags are set by setStartTime and setEndTime, first with the placeholder times
    // when the view is created.
    TimeKeeper timeKeeper;

    switch (v.getId()) {
      case R.id.layoutStartTime:
        timeKeeper = (TimeKeeper) v.getTag();
        showTimeDialog(START_TIME, timeKeeper.getHour(), timeKeeper.getMinute());
        break;

      case R.id.layoutEndTime:
        timeKeeper = (TimeKeeper) v.getTag();
        showTimeDialog(END_TIME, timeKeeper.getHour(), timeKeeper.getMinute());
        break;

      case R.id.btnConfirm:
        // On maps to 0x01 and off maps to 0xFF, which becomes -1 as a signed byte.
        byte isEnabled = (byte) (toggleButton.isChecked()? 0x01 : 0xFF);

        /* Set start and end time. */
        byte[] bytes = BleConstants.TIME_BYTE;

        timeKeeper = (TimeKeeper) layoutStartTime.getTag();
        // Each table entry is chosen by the parsed number, so hour "09" reads entry 9 and minute
        // "45" reads entry 45.
        byte sh = bytes[getInt(timeKeeper.getHour())];
        byte sm = bytes[getInt(timeKeeper.getMinute())];

        timeKeeper = (TimeKeeper) layoutEndTime.getTag();
        byte eh = bytes[getInt(timeKeeper.getHour())];
        byte em = bytes[getInt(timeKeeper.getMinute())];

        // The loading view shown here is stopped by onRtcOver.
        activity.showLoading();
        activity.w_38(isEnabled, sh, sm, eh, em);
        // After sending w_38, the same values are also posted to the view model.
        transmitUserCodeSleepSettings();
        break;
    }

    v.setEnabled(true);
  };

  /**
   * Integer.parseInt accepts leading zeros ("09" gives 9) and throws NumberFormatException on
   * non-digits.
   */
  private int getInt(String s){
    return Integer.parseInt(s);
  }

  /* == For notify callback == */
  public void setUserCodeSleepStatus(boolean doEnable, String shh, String smm, String ehh, String emm) {
    HashMap<SpecificTime, String> time = new HashMap<>();

    // Only the start hour is checked; when it is "FF", all four current values are kept instead of
    // the reply's times.
    if (shh.equals("FF")) {
      time.put(SpecificTime.START_HOUR, currentStart[0]);
      time.put(SpecificTime.START_MINUTE, currentStart[1]);

      time.put(SpecificTime.END_HOUR, currentEnd[0]);
      time.put(SpecificTime.END_MINUTE, currentEnd[1]);

    } else {
      time.put(SpecificTime.START_HOUR, shh);
      time.put(SpecificTime.START_MINUTE, smm);

      time.put(SpecificTime.END_HOUR, ehh);
      time.put(SpecificTime.END_MINUTE, emm);
    }

    // Request
    viewModel.requestUserCodeSleepSettings(new Pair<>(doEnable, time));
  }

  /* == Listeners of reply commands == */
  public void onSettingUserCodeSleepOver(boolean isSuccess, String shh, String smm, String ehh, String emm) {
    // The success flag is forwarded as the enabled state of the toggle.
    setUserCodeSleepStatus(isSuccess, shh, smm, ehh, emm);
  }

  public void onRtcOver(){
    // Ends the loading view shown at confirm and moves to the fragment the activity chooses.
    activity.stopShowLoading();

    replaceFragmentDecidedByActivity(TAG);
  }

  /* === Custom data class === */
  /**
   * Store time data and set it to the tag of the layout of "Time".
   */
  private class TimeKeeper {
    /**
     * Both values are final, so a new TimeKeeper replaces the tag on each change.
     */
    private final String hour;
    private final String minute;

    TimeKeeper(@NonNull String hour, @NonNull String minute) {
      this.hour = hour;
      this.minute = minute;
    }

    @NonNull public String getHour() { return hour; }

    @NonNull public String getMinute() { return minute; }
  }

  @Override public String getFragmentTag() {
    return TAG;
  }
}
