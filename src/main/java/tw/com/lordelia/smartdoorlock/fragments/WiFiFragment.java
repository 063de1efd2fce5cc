/*
 * Lets the user choose Wi-Fi support for a lock and shows which network the phone is on. onCreate
 * reads the current connection from WifiManager and keeps it in SingleLockViewModel. While the
 * fragment exists, the wifiListener set on WiFiReceiver updates these values when getWiFiInfo,
 * disableWifi or enableWifi is called. The toggle writes the support flag to the view model. Next
 * moves to the assistant step, but with support on it does so only if a network name and BSSID are
 * stored. Changes to the stored name reach the screen through an observer.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import androidx.lifecycle.ViewModelProviders;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;
import tw.com.lordelia.smartdoorlock.interfaces.WifiListener;
import tw.com.lordelia.smartdoorlock.receivers.WiFiReceiver;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

public final class WiFiFragment extends BaseFragment{

    public static final String TAG = "TAG_WIFI";

    private SingleLockViewModel singleLockViewModel;
    private ToggleButton toggleButton;
    private TextView txtWiFiName;
    private TextView txtWiFiNameValue;
    private WifiManager wifiManager;
    /**
     * Holds the BSSID read in onCreate; the network name is read into wifiName.
     */
    String ssid = null;
    /**
     * BSSID value treated as no connection here, in onStart and in the Next check.
     */
    private final String notConnectedSsid = "00:00:00:00:00:00";
    String wifiName = null;

    private MainActivity mainActivity = MainApplication.getMainActivity();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setupViewModels();
        // WiFiReceiver reaches this fragment through a static field, which onDestroy sets back to
        // null.
        WiFiReceiver.wifiListener = wifiListener;
        wifiManager = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ssid = wifiManager.getConnectionInfo().getBSSID();
        wifiName = wifiManager.getConnectionInfo().getSSID();
        LogWrapper.showLog(Log.INFO, "ssid", ssid);
        LogWrapper.showLog(Log.INFO, "wifiName", wifiName);

        // With no BSSID or the not-connected value, the name is cleared so Next will refuse Wi-Fi
        // support; the BSSID is stored as read in both branches.
        if (ssid == null || ssid.equals(notConnectedSsid)){
            //尚未連上Wi-Fi或已斷開
            singleLockViewModel.setWiFiSSID(ssid);
            singleLockViewModel.setWiFiName(null);
        }
        else{
            singleLockViewModel.setWiFiSSID(ssid);
            singleLockViewModel.setWiFiName(wifiName);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Reuses the generic feature layout; onViewCreated fills its texts with the Wi-Fi strings.
        return inflater.inflate(R.layout.fragment_other_features, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        TextView txtDescription = view.findViewById(R.id.txtDescription);
        txtDescription.setText(R.string.gray_area_wifi);
        TextView txtReminder = view.findViewById(R.id.txtRemind);
        txtReminder.setText(R.string.gray_area_wifi_remind);
        TextView txtFeature = view.findViewById(R.id.txtFeature);
        txtFeature.setText(R.string.wifi_settings);
        toggleButton = view.findViewById(R.id.toggleButton);
        // The listener is attached before the stored state is applied, so setChecked writes back
        // to the view model only if it changes the toggle's state.
        toggleButton.setOnCheckedChangeListener(toggleButtonListenerLambda);
        toggleButton.setChecked(singleLockViewModel.getLiveDataWiFiSupport().getValue());
        view.findViewById(R.id.btnNext).setOnClickListener(clickListenerLambda);
        txtWiFiName = view.findViewById(R.id.txtWiFiName);
        txtWiFiName.setText(R.string.wifi_name);
        txtWiFiNameValue = view.findViewById(R.id.txtWiFiNameValue);
    }

    @Override
    public void onStart(){
        super.onStart();

        // The stored BSSID decides the display: gray not-connecting text, or the stored name in
        // the Wi-Fi color with both labels shown again.
        String ssid = singleLockViewModel.getLiveDataWiFiSSID().getValue();
        if (ssid == null || ssid.equals(notConnectedSsid)){
            //尚未連上Wi-Fi或已斷開
            txtWiFiNameValue.setTextColor(MainApplication.getInstance().getResources().getColor(R.color.gray_area_text_color));
            txtWiFiNameValue.setText(R.string.wifi_not_connecting);
        }
        else{
            txtWiFiName.setVisibility(View.VISIBLE);
            txtWiFiNameValue.setVisibility(View.VISIBLE);
            txtWiFiNameValue.setTextColor(MainApplication.getInstance().getResources().getColor(R.color.gray_area_text_color_wifi));
            txtWiFiNameValue.setText(singleLockViewModel.getLiveDataWiFiName().getValue());
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cleared so WiFiReceiver no longer holds this fragment's listener after it is destroyed.
        WiFiReceiver.wifiListener = null;
    }

    private void setupViewModels(){
        if (getActivity() != null){
            singleLockViewModel = ViewModelProviders.of(getActivity()).get(SingleLockViewModel.class);
            // The observers use the fragment as lifecycle owner, so they fire only while it is
            // started, after onViewCreated has found the text views.
            singleLockViewModel.getLiveDataWiFiName().observe(this, this::observeWiFiName);
            singleLockViewModel.getLiveDataWiFiSSID().observe(this, this::observeWiFiSSID);
        }
    }

    private void observeWiFiSSID(String ssid){
        LogWrapper.showLog(Log.INFO, "TAG_WIFI", ssid);
    }

    private void observeWiFiName(String name){
        // No name means no network: the "not connected" text stays.
        if (name != null) txtWiFiNameValue.setText(name);
    }

    /**
     * Every change of the toggle, whether from the user or from setChecked, writes the flag to the
     * view model.
     */
    private CompoundButton.OnCheckedChangeListener toggleButtonListenerLambda = (view, checked) -> {
        singleLockViewModel.setSupportedByWiFi(checked);
    };

    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        if (view.getId() == R.id.btnNext){
            // A missing support value counts as false.
            boolean wantWiFi = singleLockViewModel.getLiveDataWiFiSupport().getValue() != null && singleLockViewModel.getLiveDataWiFiSupport().getValue();
            if (!wantWiFi){
                //使用者無意支援Wi-Fi，直接進入下一步
                replaceFragment("TAG_ASSISTANT", true);
            }
            else{
                //使用者有意支援Wi-Fi，確認已連接Wi-Fi
                String name = singleLockViewModel.getLiveDataWiFiName().getValue();
                String ssid = singleLockViewModel.getLiveDataWiFiSSID().getValue();
                LogWrapper.showLog(Log.INFO, "TAG_WIFI", "name=" + name + ", ssid=" + ssid);
                // Uses the same test as onCreate and onStart plus a non-null name; both a name and
                // a valid BSSID are needed to go on with Wi-Fi support.
                if (name == null || ssid == null || ssid.equals("00:00:00:00:00:00")){
                    //Wi-Fi名稱或Wi-Fi SSID編碼為空，或Wi-Fi SSID編碼為預設的無連線狀態之值
                    //顯示錯誤提示並阻止進入下一步
                    showErrorDialog(R.array.dialog_wifi_support_failed);
                }
                else{
                    //使用者有意支援Wi-Fi，進入下一步
                    replaceFragment("TAG_ASSISTANT", true);
                }
            }
        }
        view.setEnabled(true);
    };

    private WifiListener wifiListener = new WifiListener(){

        @Override
        public void getWiFiInfo(WifiInfo wifiInfo){
            // A null BSSID means no connection. Unchecking the toggle also sets support to false
            // in the view model through its listener, and the stored name and BSSID are cleared.
            if (wifiInfo.getBSSID() == null){
                txtWiFiNameValue.setTextColor(MainApplication.getInstance().getResources().getColor(R.color.gray_area_text_color));
                txtWiFiNameValue.setText(R.string.wifi_not_connecting);
                singleLockViewModel.setWiFiName(null);
                singleLockViewModel.setWiFiSSID(null);
                toggleButton.setChecked(false);
            }
            else{
                // The new name reaches the label through observeWiFiName.
                txtWiFiNameValue.setTextColor(MainApplication.getInstance().getResources().getColor(R.color.gray_area_text_color_wifi));
                singleLockViewModel.setWiFiName(wifiInfo.getSSID());
                singleLockViewModel.setWiFiSSID(wifiInfo.getBSSID());
            }
        }

        @Override
        public void disableWifi(){
            // Hides both labels and clears the stored network; unchecking the toggle also sets
            // support to false through its listener.
            txtWiFiName.setVisibility(View.GONE);
            txtWiFiNameValue.setVisibility(View.GONE);
            singleLockViewModel.setWiFiName(null);
            singleLockViewModel.setWiFiSSID(null);
            toggleButton.setChecked(false);
        }

        @Override
        public void enableWifi(){
            // Only makes the labels visible; the shown name stays until getWiFiInfo or the
            // observer sets a new one.
            txtWiFiName.setVisibility(View.VISIBLE);
            txtWiFiNameValue.setVisibility(View.VISIBLE);
        }

    };

    @Override
    public String getFragmentTag(){
        return TAG;
    }
}
