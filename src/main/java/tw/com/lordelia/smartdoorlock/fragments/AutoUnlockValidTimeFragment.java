/*
 * Lets the user pick how long a door-lock user stays valid: forever, once, a recurring
 * start-to-end date range, or a temporary daily time window on chosen weekdays. The chosen kind
 * lives in the activity-scoped UserViewModel, and ValidTimePresenter fills the detail layouts by
 * calling back into the show* methods here. Every row and button goes through one click listener.
 * changeKind swaps the selection marker and the visible layouts, and Done turns the shown text
 * into timeByte entries for the activity's w_17 calls. The public methods at the end are entry
 * points for the activity; when editing, onStart requests the stored record with w_41 and
 * setCurrentValidTime loads a raw record and clicks the matching row.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.activities.UserManagerActivity;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.RandomData;
import tw.com.lordelia.smartdoorlock.contracts.ValidTimeContract;
import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.dialog.DateAndTimeDialog;
import tw.com.lordelia.smartdoorlock.dialog.DaysDialog;
import tw.com.lordelia.smartdoorlock.dialog.TimeDialog;
import tw.com.lordelia.smartdoorlock.enumerations.ValidKind;
import tw.com.lordelia.smartdoorlock.presenter.ValidTimePresenter;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.UserViewModel;

public final class AutoUnlockValidTimeFragment extends BaseFragment implements ValidTimeContract.View {


    /**
     * Returned by getFragmentTag; onRtcOver and the log calls below use the same literal string
     * rather than this constant.
     */
    public static final String TAG = "TAG_AUTO_UNLOCK_VALID_TIME";

    /**
     * Set in onCreate by casting getActivity(), so this fragment must be hosted by
     * UserManagerActivity or that cast throws ClassCastException.
     */
    private UserManagerActivity userManagerActivity;

    //子頁面管理
    private FragmentHelper fragmentHelper;

    /**
     * Looked up only in the EDITING_USER branch of onStart, where its user's index is sent to the
     * activity.
     */
    private EditUserFragment editUserFragment;

    //ViewModel
    private UserViewModel userViewModel;

    /**
     * Built in setupPresenter only when a Context exists; the click handlers and changeKind call
     * it without a null check.
     */
    private ValidTimePresenter validTimePresenter;

    //預設有效排程時間
    private int AMOUNT_HOURS;

    //藍牙時間
    private final byte[] timeByte = BleConstants.TIME_BYTE;

    //forever
    private View vCircleForever;
    //forOnce
    private View vCircleForOnce;
    //recurring
    private View vCircleRecurring;
    //temporary
    private View layoutTemporary;
    private View vCircleTemporary;

    //日期及時間
    private View layoutStart;
    private View layoutEnd;
    private View layoutDays;

    private Button btnDone;

    //目前選擇的類別
    private View currentKind;

    //View
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //算出未來幾小時的預設排成時間
        AMOUNT_HOURS = getResources().getInteger(R.integer.default_future_hours);

        // setupViewModels must run before setupPresenter, because the presenter is handed
        // userViewModel.getUserData() right away.
        setupViewModels();
        setupPresenter();

        // Wraps the manager this fragment was added to, so onStart can find the sibling
        // EditUserFragment by its tag.
        fragmentHelper = new FragmentHelper(getFragmentManager());

        userManagerActivity = (UserManagerActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into
        // container itself.
        return inflater.inflate(R.layout.fragment_auto_unlock_valid_time, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so that onStart and setCurrentValidTime can later performClick on the kind rows,
        // which runs the same path as a real tap.
        rootView = view;
        //Forever
        rootView.findViewById(R.id.layoutValidTimeForever).setOnClickListener(clickListenerLambda);
        vCircleForever = rootView.findViewById(R.id.vCircleForever);
        //ForOnce
        rootView.findViewById(R.id.layoutValidTimeForOnce).setOnClickListener(clickListenerLambda);
        vCircleForOnce = rootView.findViewById(R.id.vCircleForOnce);
        //recurring
        rootView.findViewById(R.id.layoutValidTimeRecurring).setOnClickListener(clickListenerLambda);
        vCircleRecurring = rootView.findViewById(R.id.vCircleRecurring);
        layoutStart = rootView.findViewById(R.id.layoutStart);
        layoutEnd = rootView.findViewById(R.id.layoutEnd);
        //temporary
        rootView.findViewById(R.id.layoutValidTimeTemporary).setOnClickListener(clickListenerLambda);
        vCircleTemporary = rootView.findViewById(R.id.vCircleTemporary);
        layoutDays = rootView.findViewById(R.id.layoutDays);
        // The days row gets its listener here and again each time showDaysLayout makes it visible.
        layoutDays.setOnClickListener(clickListenerLambda);
        layoutTemporary = rootView.findViewById(R.id.layoutTemporary);

        // Done sends the current choice to the lock through the activity; its handling is in
        // clickListenerLambda.
        btnDone = rootView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(clickListenerLambda);
    }


    @Override
    public void onStart() {
        super.onStart();

        // The caller stored in the shared view model decides whether this screen adds a new user
        // or edits an existing one, and sets the Done label to match.
        switch (userViewModel.getCaller()) {
            case ADDING_USER:
                btnDone.setText(R.string.confirm_to_add);
                // onStart runs on every return to the foreground, so Forever is picked only on the
                // first start, while currentKind is still null; this click marks Forever and stores
                // FOREVER in the view model. A later start keeps the user's choice.
                if (currentKind == null) {
                    rootView.findViewById(R.id.layoutValidTimeForever).performClick();
                }
                break;
            case EDITING_USER:
                btnDone.setText(R.string.done);
                // The loading overlay stays up until setCurrentValidTime ends with
                // stopShowLoading.
                userManagerActivity.showLoading();

                // The edit screen must be in the same fragment manager under this tag, since its
                // user is read on the next line.
                editUserFragment = (EditUserFragment) fragmentHelper.findFragmentByTag("TAG_EDIT_USER");

                // The cast keeps only the low 8 bits, so an index of 200 is sent as the byte -56
                // (bit pattern 0xC8).
                byte index = (byte) editUserFragment.user.getIndex();
                // Asks the activity for this user's stored valid-time record by index.
                userManagerActivity.w_41(index);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public String getFragmentTag() {
        return this.TAG;
    }

    private void setupViewModels() {
        if (getActivity() != null) {
            // Scoping the view model to the activity lets this fragment share the caller, kind and
            // UserData with the other user-management fragments.
            userViewModel = ViewModelProviders.of(getActivity()).get(UserViewModel.class);
        }
    }

    private void setupPresenter() {
        if (getContext() != null) {
            validTimePresenter = new ValidTimePresenter(this);
            // The presenter works on the same UserData object that setCurrentValidTime and the
            // Done handler later read.
            validTimePresenter.setUserData(userViewModel.getUserData());
            validTimePresenter.initializeDaysTemp();
        }
    }

    @Override
    public void showStartLayout(boolean isVisible, @NonNull String showStartDate, @NonNull String showStartTime, @NonNull String showTimeZone) {
        if (isVisible) {
            layoutStart.setVisibility(View.VISIBLE);
            // The listener is set again each time the layout is shown, so the start row stays
            // clickable after being hidden and shown again.
            layoutStart.setOnClickListener(clickListenerLambda);

            ((TextView) layoutStart.findViewById(R.id.txtTitle)).setText(R.string.title_start);
            ((TextView) layoutStart.findViewById(R.id.txtDate)).setText(showStartDate);
            ((TextView) layoutStart.findViewById(R.id.txtTime)).setText(showStartTime);
        } else {
            layoutStart.setVisibility(View.GONE);
        }
    }

    @Override
    public void showEndLayout(boolean isVisible, @NonNull String showEndDate, @NonNull String showEndTime, @NonNull String showTimeZone) {
        if (isVisible) {
            layoutEnd.setVisibility(View.VISIBLE);
            // Like the start layout, only the date and time strings are written; the time zone
            // argument is not shown.
            layoutEnd.setOnClickListener(clickListenerLambda);

            ((TextView) layoutEnd.findViewById(R.id.txtTitle)).setText(R.string.title_end);
            ((TextView) layoutEnd.findViewById(R.id.txtDate)).setText(showEndDate);
            ((TextView) layoutEnd.findViewById(R.id.txtTime)).setText(showEndTime);
        } else {
            layoutEnd.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDateAndTimeDialog(@NonNull String tag, @NonNull String currentDate, @NonNull String currentHour, @NonNull DateAndTimeDialog.GetDateHourMinute getDateHourMinute) {
        // Showing the dialog is skipped while the fragment has no Context or FragmentManager, for
        // example when it is not attached.
        if (getContext() != null && getFragmentManager() != null) {
            DateAndTimeDialog dateAndTimeDialog = DateAndTimeDialog.newInstance(getFragmentManager());
            dateAndTimeDialog.init(getContext(), tag, currentDate, currentHour, getDateHourMinute);
            dateAndTimeDialog.show();
        }
    }

    @Override
    public void showDaysLayout(boolean isVisible, @NonNull String showDays) {
        if (isVisible) {
            layoutDays.setVisibility(View.VISIBLE);
            // Re-attaching the listener here matches the other show* methods, so the row responds
            // after it becomes visible again.
            layoutDays.setOnClickListener(clickListenerLambda);

            ((TextView) layoutDays.findViewById(R.id.txtDays)).setText(showDays);
        } else {
            layoutDays.setVisibility(View.GONE);
        }
    }

    @Override
    public void showStartEndTimeLayout(boolean isVisible, @NonNull String startTime, @NonNull String startTimeDetail, @NonNull String endTime, @NonNull String endTimeDetail) {
        if (isVisible) {
            layoutTemporary.setVisibility(View.VISIBLE);

            // Both time rows inside the temporary layout route to the shared listener, which tells
            // them apart by view id.
            layoutTemporary.findViewById(R.id.layoutStartTime).setOnClickListener(clickListenerLambda);
            layoutTemporary.findViewById(R.id.layoutEndTime).setOnClickListener(clickListenerLambda);

            ((TextView) layoutTemporary.findViewById(R.id.txtStartTime)).setText(startTime);
            ((TextView) layoutTemporary.findViewById(R.id.txtEndTime)).setText(endTime);
        } else {
            layoutTemporary.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDaysDialog(@NonNull ArrayList<Pair<String, Boolean>> daysTemp, @NonNull DaysDialog.GetDays getDays) {
        if (getContext() != null && getFragmentManager() != null) {
            DaysDialog daysDialog = DaysDialog.newInstance(getFragmentManager());
            // The dialog gets the presenter's weekday list and reports the result through getDays.
            daysDialog.init(getContext(), daysTemp, getDays);
            daysDialog.show();
        }
    }

    @Override
    public void showTimeDialog(@NonNull String defaultHour, @NonNull String defaultMinute, @NonNull TimeDialog.GetTime getTime) {
        if (getContext() != null && getFragmentManager() != null) {
            // Logs the defaults the time dialog will open with.
            LogWrapper.showLog(Log.DEBUG, getLogTag(), "defaultHour: " + defaultHour + "  defaultMinute:" + defaultMinute);
            TimeDialog startTimeDialog = TimeDialog.newInstance(getFragmentManager());
            startTimeDialog.init(getContext(), defaultHour, defaultMinute, getTime, false);
            startTimeDialog.show();
        }
    }

    /**
     * The tapped view is disabled for the whole synchronous handling and re-enabled at the end.
     * Kind rows, date rows, time rows and Done all share this listener.
     */
    private View.OnClickListener clickListenerLambda = view -> {

        view.setEnabled(false);//防止快速連按兩下

        switch (view.getId()) {
            //Kind 類別
            case R.id.layoutValidTimeForever://永久
            case R.id.layoutValidTimeForOnce://一次性
            case R.id.layoutValidTimeRecurring://循環開鎖
            case R.id.layoutValidTimeTemporary://臨時開鎖
                // Rows are compared by reference; tapping the already selected kind does nothing,
                // so performClick on the current row leaves layouts and view model as they are.
                if (currentKind != view) {
                    changeKind(currentKind, view);
                    currentKind = view;
                }
                break;
            //循環開鎖
            case R.id.layoutStart://開始日期
                // The second argument is an hour offset for the dialog's default: 0 for the start,
                // AMOUNT_HOURS (from R.integer.default_future_hours) for the end, so the end
                // defaults that many hours later.
                validTimePresenter.showDateAndTimeDialog("START_TIME", 0);
                break;
            case R.id.layoutEnd://結束日期
                validTimePresenter.showDateAndTimeDialog("END_TIME", AMOUNT_HOURS);
                break;
            //臨時開鎖
            case R.id.layoutDays://日期
                // The presenter opens the weekday dialog through showDaysDialog with its current
                // day list.
                validTimePresenter.showDaysDialog();
                break;
            //臨時開鎖
            case R.id.layoutStartTime://開始時間
                // Same start and end offsets as the recurring date rows, applied to the temporary
                // daily window.
                validTimePresenter.showTimeDialog("START_TIME", 0);
                break;
            case R.id.layoutEndTime://結束時間
                validTimePresenter.showTimeDialog("END_TIME", AMOUNT_HOURS);
                break;
            case R.id.btnDone://結束
                // Loading is shown before the request; the activity's later callbacks, such as
                // onSaveUnlockValidTimeFailed or onRtcOver, stop it.
                userManagerActivity.showLoading();
                //判斷類別
                switch (userViewModel.getValidKind()) {
                    // Which w_17 variant is sent depends on the kind last stored in the view model
                    // by changeKind or setCurrentValidTime.
                    case FOREVER:
                        userManagerActivity.w_17_Forever();
                        break;
                    case FOR_ONCE:
                        //w_17 設定單次性有效
                        userManagerActivity.w_17_Once();
                        break;
                    case RECURRING:
                        //w_17 設定循環開鎖
                        //開始日期
                        String startDate = ((TextView) layoutStart.findViewById(R.id.txtDate)).getText().toString();
                        //開始時間
                        String startTime = ((TextView) layoutStart.findViewById(R.id.txtTime)).getText().toString();
                        //結束日
                        String endDate = ((TextView) layoutEnd.findViewById(R.id.txtDate)).getText().toString();
                        //結束時間
                        String endTime = ((TextView) layoutEnd.findViewById(R.id.txtTime)).getText().toString();
                        //取得輸入資料
                        //開始循環開鎖
                        int startYear1 = Integer.parseInt(String.valueOf(startDate.subSequence(0, 2)));
                        // Dates must read as four year digits, a separator, two month digits, a
                        // separator and two day digits. Characters 0-1 and 2-3 give the two year
                        // halves, 5-6 the month and 8-9 the day.
                        int startYear2 = Integer.parseInt(String.valueOf(startDate.subSequence(2, 4)));
                        int startMonth = Integer.parseInt(String.valueOf(startDate.subSequence(5, 7)));
                        int startDay = Integer.parseInt(String.valueOf(startDate.subSequence(8, 10)));
                        // Times must read as HH:MM, so for "09:45" characters 0-1 give hour 9 and
                        // 3-4 give minute 45.
                        int startHour = Integer.parseInt(String.valueOf(startTime.subSequence(0, 2)));
                        int startMinute = Integer.parseInt(String.valueOf(startTime.subSequence(3, 5)));
                        //結束循環開鎖
                        int endYear1 = Integer.parseInt(String.valueOf(endDate.subSequence(0, 2)));
                        int endYear2 = Integer.parseInt(String.valueOf(endDate.subSequence(2, 4)));
                        int endMonth = Integer.parseInt(String.valueOf(endDate.subSequence(5, 7)));
                        int endDay = Integer.parseInt(String.valueOf(endDate.subSequence(8, 10)));
                        int endHour = Integer.parseInt(String.valueOf(endTime.subSequence(0, 2)));
                        int endMinute = Integer.parseInt(String.valueOf(endTime.subSequence(3, 5)));
                        // Each parsed number is used as an index into timeByte, and the looked-up
                        // byte is sent instead of the raw number. Every value must therefore be
                        // within the bounds of that table.
                        userManagerActivity.w_17_Recurring(
                                timeByte[startYear1], timeByte[startYear2], timeByte[startMonth], timeByte[startDay], timeByte[startHour], timeByte[startMinute],
                                timeByte[endYear1], timeByte[endYear2], timeByte[endMonth], timeByte[endDay], timeByte[endHour], timeByte[endMinute]
                        );
                        break;
                    case TEMPORARY:
                        //w_17 設定臨時開鎖
                        String startHourTemporary = ((TextView) layoutTemporary.findViewById(R.id.txtStartTime)).getText().toString();
                        String endHourTemporary = ((TextView) layoutTemporary.findViewById(R.id.txtEndTime)).getText().toString();

                        //取得輸入資料
                        //開始臨時開鎖
                        startHour = Integer.parseInt(String.valueOf(startHourTemporary.subSequence(0, 2)));
                        // startHour, startMinute, endHour and endMinute are the locals declared in
                        // the RECURRING case. Case labels share one switch block scope, so they
                        // are only reassigned here.
                        startMinute = Integer.parseInt(String.valueOf(startHourTemporary.subSequence(3, 5)));
                        //結束臨時開鎖
                        endHour = Integer.parseInt(String.valueOf(endHourTemporary.subSequence(0, 2)));
                        endMinute = Integer.parseInt(String.valueOf(endHourTemporary.subSequence(3, 5)));
                        // One flag per weekday: 1 when the day is enabled in UserData, 0
                        // otherwise. The order is taken straight from the list positions.
                        byte[] days = new byte[7];
                        //星期幾又有開鎖
                        ArrayList<Pair<String, Boolean>> mDaysTemp = userViewModel.getUserData().getDaysTemp();

                        for (int i = 0; i < days.length; i++) {
                            // The day list must hold at least seven entries; index i here maps to
                            // days[i] and to the same weekday slot setCurrentValidTime fills from
                            // allData[8 + i].
                            if (mDaysTemp.get(i).second) {
                                days[i] = 1;
                            } else {
                                days[i] = 0;
                            }
                        }

                        // Hour and minute bytes again come from the timeByte lookup, while the day
                        // flags are sent as plain 0 or 1.
                        userManagerActivity.w_17_Temporary(
                                timeByte[startHour], timeByte[startMinute], timeByte[endHour], timeByte[endMinute],
                                days[0], days[1], days[2], days[3], days[4], days[5], days[6]
                        );
                        break;
                }
                break;
        }

        // Runs for every branch, including the kinds that only start an activity request.
        view.setEnabled(true);//恢復原狀

    };

    /**
     * 切換目前的類別
     *
     * @param lastKind    上次類別 id
     * @param currentKind 目前類別 id
     */
    private void changeKind(View lastKind, View currentKind) {
        // lastKind is null on the first selection, so there is no old marker to clear.
        if (lastKind != null) {
            switch (lastKind.getId()) {
                case R.id.layoutValidTimeForever:
                    vCircleForever.setBackgroundResource(R.drawable.circle_choice_0);
                    break;
                case R.id.layoutValidTimeForOnce:
                    vCircleForOnce.setBackgroundResource(R.drawable.circle_choice_0);
                    break;
                case R.id.layoutValidTimeRecurring:
                    vCircleRecurring.setBackgroundResource(R.drawable.circle_choice_0);

                    // Leaving Recurring hides its start and end rows, and leaving Temporary hides
                    // its day and time rows, so only the new kind's details stay visible.
                    validTimePresenter.showStartLayout(false);
                    validTimePresenter.showEndLayout(false, AMOUNT_HOURS);
                    break;
                case R.id.layoutValidTimeTemporary:
                    vCircleTemporary.setBackgroundResource(R.drawable.circle_choice_0);

                    validTimePresenter.showDaysLayout(false);
                    validTimePresenter.showStartEndTimeLayout(false, AMOUNT_HOURS);
                    break;
            }
        }

        // Marks the new row, shows its detail layouts and records its ValidKind, which the Done
        // handler switches on.
        if (currentKind != null) {
            switch (currentKind.getId()) {
                case R.id.layoutValidTimeForever:
                    vCircleForever.setBackgroundResource(R.drawable.circle_choice_1);
                    userViewModel.setValidKind(ValidKind.FOREVER);
                    break;
                case R.id.layoutValidTimeForOnce:
                    vCircleForOnce.setBackgroundResource(R.drawable.circle_choice_1);
                    userViewModel.setValidKind(ValidKind.FOR_ONCE);
                    break;
                case R.id.layoutValidTimeRecurring:
                    vCircleRecurring.setBackgroundResource(R.drawable.circle_choice_1);

                    // The presenter fills these rows through showStartLayout and showEndLayout,
                    // with AMOUNT_HOURS giving the end's default offset.
                    validTimePresenter.showStartLayout(true);
                    validTimePresenter.showEndLayout(true, AMOUNT_HOURS);

                    userViewModel.setValidKind(ValidKind.RECURRING);
                    break;
                case R.id.layoutValidTimeTemporary:
                    vCircleTemporary.setBackgroundResource(R.drawable.circle_choice_1);

                    validTimePresenter.showDaysLayout(true);
                    validTimePresenter.showStartEndTimeLayout(true, AMOUNT_HOURS);

                    userViewModel.setValidKind(ValidKind.TEMPORARY);
                    break;
            }
        }
    }

    //Activity呼叫

    /**
     * w_18 時授權碼重覆，自動重新設定
     */
    public void onSaveUserFailed() {
        // Re-running onSettingUnlockValidTimeOver makes a fresh random passcode and sends w_18
        // again when adding, or w_21 when editing.
        LogWrapper.showLog(Log.INFO, "TAG_AUTO_UNLOCK_VALID_TIME", "授權碼重複，自動重新設定中");
        onSettingUnlockValidTimeOver();
    }

    /**
     * 設定 RTC 完成
     */
    public void onRtcOver() {
        userManagerActivity.stopShowLoading();

        // Passes this fragment's own tag so the BaseFragment helper can decide which screen
        // follows.
        replaceFragmentDecidedByActivity("TAG_AUTO_UNLOCK_VALID_TIME");
    }

    /**
     * 完成有效時間編輯
     */
    public void onSettingUnlockValidTimeOver() {
        // Called when the valid-time step is done: a new user next gets a passcode through w_18,
        // and an edited user is sent by index through w_21.
        switch (userViewModel.getCaller()) {
            case ADDING_USER://執行 w_18
                //新增用戶，傳遞部分新增用戶要設置的資料
                //隨機產生授權碼
                byte[] passcodeByte = RandomData.randomWithOut01io(6);
                // Six bytes from RandomData.randomWithOut01io become the passcode string, decoded
                // with the platform default charset, and are stored in the view model before w_18
                // sends the same bytes.
                userViewModel.setPasscode(new String(passcodeByte));

                userManagerActivity.w_18(passcodeByte);
                break;
            case EDITING_USER://編輯用戶，執行 w_21
                // Unlike onStart, the index here comes from the view model's user LiveData, which
                // must already hold a value.
                byte index = (byte) userViewModel.getLiveDataUser().getValue().getIndex();
                userManagerActivity.w_21(index);
                break;
        }
    }

    /**
     * w_17 編輯有效時失敗
     */
    public void onSaveUnlockValidTimeFailed() {
        LogWrapper.showLog(Log.ERROR, "TAG_AUTO_UNLOCK_VALID_TIME", "編輯有效時間,儲存失敗！");
        //顯示錯誤訊息
        userManagerActivity.stopShowLoading();
        // Loading is stopped before the error dialog so the dialog is not left under the overlay.
        showErrorDialog(R.array.dialog_save_error);
    }

    /**
     * 設定目前的有效時間
     *
     * @param allData 全部資料
     */
    public void setCurrentValidTime(byte[] allData) {
        //資料容器
        UserData userData = userViewModel.getUserData();
        //有效時間類別
        switch (allData[15]) {
            // Byte 15 of the record holds the kind code, so allData needs at least 16 bytes. Codes
            // 0x01 to 0x04 map in order to FOREVER, FOR_ONCE, RECURRING and TEMPORARY.
            case 0x01: //永久
                userViewModel.setValidKind(ValidKind.FOREVER);
                break;
            case 0x02: //單次性
                userViewModel.setValidKind(ValidKind.FOR_ONCE);
                break;
            case 0x03://循環
                // Recurring uses bytes 3-14: year halves, month, day, hour and minute for the
                // start, then the same six for the end.
                userViewModel.setValidKind(ValidKind.RECURRING);
                //設定循環

                LogWrapper.showLog(Log.DEBUG, "#showStartLayout", "set");
                //設定開始日期
                String startDate = Tools.byteToString(allData[3]) + Tools.byteToString(allData[4]) + "/"
                        + Tools.byteToString(allData[5]) + "/" + Tools.byteToString(allData[6]);
                //設定開始時間
                String startHour = Tools.byteToString(allData[7]);
                String startMinute = Tools.byteToString(allData[8]);
                //設定資料
                userData.setStartDateRecurring(startDate);
                // When Tools.byteToString yields two characters per byte, the start date has the
                // four-digit year, slash, month, slash, day layout that the Done handler slices.
                userData.setStartHourRecurring(startHour);
                userData.setStartMinuteRecurring(startMinute);
                //設定結束日期
                String endDate = Tools.byteToString(allData[9]) + Tools.byteToString(allData[10]) + "/" +
                        Tools.byteToString(allData[11]) + "/" + Tools.byteToString(allData[12]);
                //設定結束時間
                String endHour = Tools.byteToString(allData[13]);
                String endMinute = Tools.byteToString(allData[14]);
                //設定資料
                userData.setEndDateRecurring(endDate);
                userData.setEndHourRecurring(endHour);
                userData.setEndMinuteRecurring(endMinute);

                break;
            case 0x04://臨時開鎖
                // Temporary uses bytes 4-5 for the start hour and minute, 6-7 for the end, and
                // 8-14 for the weekday flags.
                userViewModel.setValidKind(ValidKind.TEMPORARY);
                //設定開始時間
                userData.setStartHourTemp(Tools.byteToString(allData[4]));
                userData.setStartMinuteTemp(Tools.byteToString(allData[5]));
                //設定結束時間
                userData.setEndHourTemp(Tools.byteToString(allData[6]));

                userData.setEndMinuteTemp(Tools.byteToString(allData[7]));

                //取得星期幾字串陣列
                String[] days = MainApplication.getInstance().getResources().getStringArray(R.array.days_of_week_short);
                //比對是否開啟
                ArrayList<Pair<String, Boolean>> temp = new ArrayList<>();
                // Byte 8 + n pairs with the nth short weekday label; only a value of exactly 1
                // counts as enabled. The string array must have at least seven entries.
                for (int i = 8; i <= 14; i++) {
                    temp.add(Pair.create(days[i - 8], allData[i] == 1));
                }
                //設定資料
                userData.setDaysTemp(temp);
                break;
            // An unknown kind code changes nothing, so the row clicked below is whatever kind the
            // view model already held.
            default:
                break;
        }

        //執行有效日期
        switch (userViewModel.getValidKind()) {
            // Clicking the row sends the choice through changeKind, which marks it and shows its
            // layouts from the data just stored. If that row is already current, nothing changes.
            case FOREVER:
                rootView.findViewById(R.id.layoutValidTimeForever).performClick();
                break;
            case FOR_ONCE:
                rootView.findViewById(R.id.layoutValidTimeForOnce).performClick();
                break;
            case RECURRING:
                rootView.findViewById(R.id.layoutValidTimeRecurring).performClick();
                break;
            case TEMPORARY:
                rootView.findViewById(R.id.layoutValidTimeTemporary).performClick();
                break;
        }

        // Ends the loading started in onStart's editing branch.
        userManagerActivity.stopShowLoading();
    }
}
