/*
 * Holds the lock's reported time, battery text and volume as LiveData for the status screen. The
 * request and transmit entry points all end in the same private setValue setters, so each of them
 * must run on the main thread. The getTest helpers return the current value, or a generated
 * fallback when nothing has been set yet.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.enumerations.Time;
import tw.com.lordelia.smartdoorlock.enumerations.Volume;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

public final class LockStatusViewModel extends BaseViewModel {

    /**
     * Keyed by Time, so each time field is a separate string.
     */
    private MutableLiveData<HashMap<Time, String>> liveDataTime = new MutableLiveData<>();
    private MutableLiveData<String> liveDataBatteryPercentage = new MutableLiveData<>();
    private MutableLiveData<Volume> liveDataVolume = new MutableLiveData<>();

    public LockStatusViewModel(@NonNull Application application) {
        super(application);
    }

    //  Time

    public MutableLiveData<HashMap<Time, String>> getLiveDataTime() {
        return liveDataTime;
    }

    @MainThread
    private void setTime(@NonNull HashMap<Time, String> hashMap) {
        liveDataTime.setValue(hashMap);
    }

    //  Battery Percentage

    public MutableLiveData<String> getLiveDataBatteryPercentage() {
        return liveDataBatteryPercentage;
    }

    @MainThread
    private void setBatteryPercentage(@NonNull String string) {
        liveDataBatteryPercentage.setValue(string);
    }

    //  Volume

    public MutableLiveData<Volume> getLiveDataVolume() {
        return liveDataVolume;
    }

    @MainThread
    private void setVolume(@NonNull Volume volume) {
        liveDataVolume.setValue(volume);
    }

    /**
     * Requesting and transmitting time update the LiveData identically.
     */
    public void requestTime(HashMap<Time, String> hashMap) {
        setTime(hashMap);
    }
    public void transmitTime(HashMap<Time, String> hashMap) {
        setTime(hashMap);
    }

    public void requestBatteryPercentage(String string) {
        setBatteryPercentage(string);
    }

    public void requestVolume(Volume volume) {
        setVolume(volume);
    }
    public void transmitVolume(@NonNull Volume volume) {
        setVolume(volume);
    }

    /**
     * Falls back to a fresh DateTimeTool map only while no time has been set; the fallback is not
     * stored.
     */
    @NonNull
    private HashMap<Time, String> getTestTime() {

        if (getLiveDataTime().getValue() == null)
            return DateTimeTool.getDateAndTime(-2, true);
        else
            return getLiveDataTime().getValue();
    }

    @NonNull
    private String getTestBatteryPercentage() {

        // The fallback appends a percent sign, so a reading of 80 gives the text "80%".
        if (getLiveDataBatteryPercentage().getValue() == null)
            return Tools.getBatteryPercentage() + "%";
        else
            return getLiveDataBatteryPercentage().getValue();
    }

    @NonNull
    private Volume getTestVolume() {

        // Volume.NORMAL is the fallback until a volume arrives.
        if (getLiveDataVolume().getValue() == null)
            return Volume.NORMAL;
        else
            return getLiveDataVolume().getValue();
    }
}
