/*
 * Shows a summary of the auto-unlock settings held in the activity-scoped SingleLockViewModel and,
 * when Done is tapped, hands control to whichever parent activity the caller value selects. For a
 * new lock or a new user it checks that a location exists when auto-unlock is on, then calls that
 * activity's next step. For geofence editing it fills in the GeoFence entity, removes the old
 * geofence registration, and re-adds it when auto-unlock is on. Only after those callbacks succeed
 * is the entity written to the database on a background thread. setCaller must run before
 * onCreateView, because only there is the matching activity field assigned, and the click handler
 * dereferences it.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.location.Geofence;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AutoUnlockActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.activities.NewLockActivity;
import tw.com.lordelia.smartdoorlock.activities.NewUserActivity;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.interfaces.TaskResult;
import tw.com.lordelia.smartdoorlock.utils.Constants;
import tw.com.lordelia.smartdoorlock.utils.GeofencingHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

/**
 * 自動解鎖功能配置。
 */
@SuppressWarnings("ALL")
public final class AutoUnlockFeaturesFragment extends BaseFragment {

    public static final String TAG = "TAG_AUTO_UNLOCK_FEATURES";

    private SingleLockViewModel singleLockViewModel;

    /**
     * Only the field matching caller is assigned, in onCreateView; the other two stay null, so
     * each switch branch may touch only its own activity.
     */
    private NewLockActivity newLockActivity;
    private NewUserActivity newUserActivity;
    private AutoUnlockActivity autoUnlockActivity;

    private LockDatabase db;

    Context context;
    GeofencingHelper geofencingHelper;

    /**
     * Filled from string resources in onCreate; until then the summary labels would be empty
     * strings.
     */
    private String on = "";
    private String off = "";

    /**
     * Stay 0 if getContext() returned null in onCreate, since the colors are only read when a
     * context is available.
     */
    private int colorOn;
    private int colorOff;

    private Caller caller = Caller.NEW_LOCK;

        /**
         * Disables the tapped button while the click is handled. It is re-enabled as soon as this
         * handler returns, which can be before the asynchronous geofence callbacks in the
         * EDITING_GEOFENCE branch have run.
         */
        private View.OnClickListener clickListenerLambda = v -> {
            v.setEnabled(false);

            if (v.getId() == R.id.btnDone) {
                singleLockViewModel.showData();
                // A null auto-unlock value is treated as false, so the location checks below are
                // skipped for it.
                boolean autoUnlock = singleLockViewModel.getLiveDataAutoUnlock().getValue() == null ? false : singleLockViewModel.getLiveDataAutoUnlock().getValue();

                switch (caller) {
                case NEW_LOCK:

                    // With auto-unlock on, a location must already have been obtained; otherwise
                    // loading is stopped, an error dialog is shown, and w_09 is not called.
                    if (autoUnlock && newLockActivity.currentLocation == null) {       //自動解鎖且正在取得使用者位置
                        newLockActivity.stopShowLoading();
                        showErrorDialog(R.array.dialog_get_location_fail);
                        break;
                    }

                    newLockActivity.showLoading();
                    newLockActivity.w_09();
                    break;

                case NEW_USER:
                    if (autoUnlock && newUserActivity.currentLocation == null) {       //自動解鎖且正在取得使用者位置
                        newUserActivity.stopShowLoading();
                        showErrorDialog(R.array.dialog_get_location_fail);
                        break;
                    }
                    // When the index is 0, nothing further happens: no loading indicator and no
                    // w_15 call.
                    byte passcodeIndex = singleLockViewModel.getPasscodeIndex();
                    if(passcodeIndex != 0 ){
                        newUserActivity.showLoading();
                        newUserActivity.w_15(passcodeIndex);
                    }
                    break;

                case EDITING_GEOFENCE:
                    // Loading is shown before the location check; isGotLocation stops it again
                    // when no location is available.
                    autoUnlockActivity.showLoading();
                    GeoFence geofence = autoUnlockActivity.geofence;
                    if (autoUnlock) {
                        //獲得當前定位
                        if(!isGotLocation()){
                            break;
                        }

                        //設置地理圍欄資料，先不註冊
                        geofence.setEnabled(true);
                        geofence.setLock_lat(autoUnlockActivity.currentLocation.getLatitude());
                        geofence.setLock_lon(autoUnlockActivity.currentLocation.getLongitude());
                        // The radius is the first entry of the default_multi_feet array parsed as
                        // an int; a non-numeric entry would throw NumberFormatException here.
                        geofence.setRadius(Integer.parseInt(getResources().getStringArray(R.array.default_multi_feet)[0]));
                        geofence.setWifi_assistant(singleLockViewModel.getLiveDataWiFiSupport().getValue());
                        if (geofence.isWifi_assistant()) {
                            geofence.setWifi_ssid(singleLockViewModel.getLiveDataWiFiSSID().getValue());
                        }
                        geofence.setUnlock_via_launch_app(singleLockViewModel.getLiveDataAssistantSupport().getValue());
                        geofence.setUnlock_via_notification(singleLockViewModel.getLiveDataNotificationSupport().getValue());
                        // These flags change only the in-memory entity; nothing is saved until
                        // onEditGeoFenceOver runs after registration succeeds.
                        geofence.setAutoUnlock(false);
                        geofence.setWait_first_event(true);
                        singleLockViewModel.showData();

                        //註冊地理圍欄
                        String requestID = geofence.getUid()+"";
                        double lat = geofence.getLock_lat();
                        double lon = geofence.getLock_lon();
                        // The stored radius is in feet and is converted to meters with
                        // Constants.FOOT_TO_METER, then cast to float for buildGeoFence.
                        double rad = geofence.getRadius()*Constants.FOOT_TO_METER;
                        Geofence geofenceToReg = GeofencingHelper.buildGeoFence(requestID,lat,lon,(float)rad);

                        //停止監聽，不要再收到它後面的ENTER/EXIT訊息
                        geofencingHelper.removeGeofence(context, geofence.getUid()+"", new TaskResult() {
                            public void onComplete() {
                                LogWrapper.showLog(Log.INFO,"unregisterCallback","註銷成功");
                                //註冊地理圍欄
                                geofencingHelper.addGeofence(context, geofenceToReg, new TaskResult() {
                                    @Override
                                    public void onComplete()  {
                                        LogWrapper.showLog(Log.INFO,"registerCallback","註冊成功");
                                        // Only this success path persists the entity and continues
                                        // to w_11; each failure path stops loading and shows the
                                        // save error.
                                        onEditGeoFenceOver(geofence);//把GeoFence更新到資料庫
                                    }

                                    @Override
                                    public void onFailure()  {
                                        LogWrapper.showLog(Log.INFO,"registerCallback","註冊失敗");
                                        autoUnlockActivity.stopShowLoading();
                                        showErrorDialog(R.array.dialog_save_error);
                                    }
                                });
                            }
                            public void onFailure() {
                                LogWrapper.showLog(Log.INFO,"unregisterCallback","註銷失敗");
                                autoUnlockActivity.stopShowLoading();
                                showErrorDialog(R.array.dialog_save_error);
                            }
                        });

                    } else {
                        // Turning auto-unlock off resets the coordinates to 0, restores the
                        // default radius, and clears the Wi-Fi and unlock flags before the
                        // registration is removed.
                        geofence.setEnabled(false);
                        geofence.setLock_lat(0);
                        geofence.setLock_lon(0);
                        geofence.setRadius(Integer.parseInt(getResources().getStringArray(R.array.default_multi_feet)[0]));
                        geofence.setWifi_assistant(false);
                        geofence.setWifi_ssid("");
                        geofence.setUnlock_via_launch_app(false);
                        geofence.setUnlock_via_notification(false);
                        geofence.setAutoUnlock(false);
                        singleLockViewModel.showData();
                        // The database is updated only once removal succeeds. On failure, the
                        // edits above stay only in this in-memory object and the error is shown.
                        geofencingHelper.removeGeofence(context, geofence.getUid()+"", new TaskResult() {
                            @Override
                            public void onComplete()  {
                                LogWrapper.showLog(Log.INFO,"unregisterCallback","註銷成功");
                                onEditGeoFenceOver(geofence);//把GeoFence更新到資料庫
                                }

                            @Override
                            public void onFailure()  {
                                LogWrapper.showLog(Log.INFO,"unregisterCallback","註銷失敗");
                                autoUnlockActivity.stopShowLoading();
                                showErrorDialog(R.array.dialog_save_error);
                            }
                        });
                    }
                    break;
                }
            }
            v.setEnabled(true);
        };

    /**
     * Restores caller first, so onCreateView picks the right parent activity after the system
     * recreates the fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads back the caller written by onSaveInstanceState under the same "caller" key.
            caller = (Caller) savedInstanceState.getSerializable("caller");
        }
        on = getString(R.string.on);
        off = getString(R.string.off);
        if (getContext() != null) {
            colorOn = ContextCompat.getColor(getContext(), R.color.text_color_on);
            colorOff = ContextCompat.getColor(getContext(), R.color.text_color_off);
        }
        setupViewModels();

        // 載入資料庫
        db = LockDatabase.getDatabase(requireContext().getApplicationContext());

        // The geofencing helper and its add and remove calls use the application context rather
        // than this fragment's activity.
        context = MainApplication.getInstance().getApplicationContext();
        geofencingHelper = GeofencingHelper.getInstance(context);

    }

    /**
     * Casts getActivity() to the activity type named by caller. A host of a different type causes
     * a ClassCastException here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // 設置父活動
        switch (caller) {
            case NEW_LOCK:
                newLockActivity = (NewLockActivity) getActivity();
                break;
            case NEW_USER:
                newUserActivity = (NewUserActivity) getActivity();
                break;
            case EDITING_GEOFENCE:
                autoUnlockActivity = (AutoUnlockActivity) getActivity();
                break;
        }

        return inflater.inflate(R.layout.fragment_auto_unlock_features, container, false);
    }

    @Override
    public void onViewCreated( @NonNull View view,
                               @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 設定自動解鎖功能顯示狀態
        TextView txtAutoUnlockSettings = view.findViewById(R.id.txtAutoUnlockSettings);

        // The Done listener is attached before the null check, so Done still works when no
        // auto-unlock value is set.
        view.findViewById(R.id.btnDone).setOnClickListener(clickListenerLambda);

        // With no auto-unlock value, the summary text and the feature rows are left as the layout
        // inflated them.
        if (singleLockViewModel.getLiveDataAutoUnlock().getValue() == null) {
            return;
        }

        if(singleLockViewModel.getLiveDataAutoUnlock().getValue()){
            txtAutoUnlockSettings.setText(on);
            txtAutoUnlockSettings.setTextColor(colorOn);
            // The feature rows are made visible only when auto-unlock is on.
            showGeofence(view);
            showWiFiFeature(view);
            showAssistantFeature(view);
            showNotificationFeature(view);
        }else{
            txtAutoUnlockSettings.setText(off);
            txtAutoUnlockSettings.setTextColor(colorOff);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves caller so onCreate can restore it for a recreated fragment.
        outState.putSerializable("caller", caller);
    }

    // 設置視圖模型
    private void setupViewModels() {
        // Scoping the view model to the activity shares its values with the other fragments of
        // that activity, such as AutoUnlockFragment. Without an activity the field stays null.
        if (getActivity() != null) {
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
        }
    }

    // 設置地理圍欄資訊
    private void showGeofence(@NonNull View view) {
        TextView txtMeters = view.findViewById(R.id.txtMeters);
        // Formats the view model's geofence value into the how_many_feet string.
        txtMeters.setText(getString(R.string.how_many_feet,
                singleLockViewModel.getLiveDataGeofenceMeters().getValue()));
        view.findViewById(R.id.layoutGeofence).setVisibility(View.VISIBLE);
    }

    // 設置 WiFi 輔助解鎖資訊
    private void showWiFiFeature(@NonNull View view) {
        // The LiveData value is unboxed into a primitive, so these helpers require it to be set
        // before the view is shown.
        boolean wifiSupport = singleLockViewModel.getLiveDataWiFiSupport().getValue();
        TextView txtWiFiSettings = view.findViewById(R.id.txtWiFiSettings);
        txtWiFiSettings.setText(wifiSupport ? on : off);
        txtWiFiSettings.setTextColor(wifiSupport ? colorOn : colorOff);
        view.findViewById(R.id.layoutWiFiFeature).setVisibility(View.VISIBLE);
    }

    // 設置助理解鎖資訊
    private void showAssistantFeature(@NonNull View view) {
        boolean assistantSupport = singleLockViewModel.getLiveDataAssistantSupport().getValue();
        TextView txtAssistantSettings = view.findViewById(R.id.txtAssistantSettings);
        txtAssistantSettings.setText(assistantSupport ? on : off);
        txtAssistantSettings.setTextColor(assistantSupport ? colorOn : colorOff);
        view.findViewById(R.id.layoutAssistantFeature).setVisibility(View.VISIBLE);
    }

    // 設置解鎖通知相關資訊
    private void showNotificationFeature(@NonNull View view) {
        boolean notificationSupport = singleLockViewModel.getLiveDataNotificationSupport().getValue();
        TextView txtNotificationSettings = view.findViewById(R.id.txtNotificationSettings);
        txtNotificationSettings.setText(notificationSupport ? on : off);
        txtNotificationSettings.setTextColor(notificationSupport ? colorOn : colorOff);
        view.findViewById(R.id.layoutNotificationFeature).setVisibility(View.VISIBLE);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Defaults to NEW_LOCK. It must be set before the fragment reaches onCreateView, where the
     * parent activity is chosen. It is kept in the saved state for a recreated fragment.
     */
    public void setCaller(@NonNull Caller caller) {
        this.caller = caller;
    }
    /**
     * Runs the database update off the main thread, then calls w_11 on that same background thread
     * once the update returns.
     */
    final void onEditGeoFenceOver(GeoFence geofence) {

        AsyncTask.execute(()->{
            db.geoFenceDao().update(geofence);//把GeoFence更新到資料庫
            autoUnlockActivity.w_11(false, 337);
        });
    };

    /**檢查當前位置有無取到*/
    private boolean isGotLocation() {
        // Used only by the EDITING_GEOFENCE branch; it stops the loading shown at the start of
        // that branch when no location has been obtained.
        if(autoUnlockActivity.currentLocation==null) {       //自動解鎖且正在取得使用者位置
            autoUnlockActivity.stopShowLoading();
            showErrorDialog(R.array.dialog_get_location_fail);
            return false;
        }else{
            return true;
        }
    }

}
