/*
 * Keeps one observable pair for user code sleep settings: an on/off flag plus a map from
 * SpecificTime keys to hour and minute strings. Both the request and transmit entry points publish
 * the pair they are given through one main-thread setter, so observers see whichever call ran
 * last. transmitUserCodeSleepSettingsOver reports SUCCESS through the inherited setResult only
 * when every part was confirmed.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

import tw.com.lordelia.smartdoorlock.enumerations.Result;
import tw.com.lordelia.smartdoorlock.enumerations.SpecificTime;
import tw.com.lordelia.smartdoorlock.enumerations.Time;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;

@SuppressWarnings("ALL")
public final class UserCodeSleepViewModel extends BaseViewModel {
    /**
     * Holds no value until one of the entry points stores a pair, so getValue() returns null
     * before that.
     */
    private MutableLiveData<Pair<Boolean, HashMap<SpecificTime, String>>> liveDataUserCodeSleepSettings;

    public UserCodeSleepViewModel(@NonNull Application application) {
        super(application);
        liveDataUserCodeSleepSettings = new MutableLiveData<>();
    }

    public MutableLiveData<Pair<Boolean, HashMap<SpecificTime, String>>> getLiveDataUserCodeSleepSettings() {
        return liveDataUserCodeSleepSettings;
    }

    /**
     * LiveData.setValue must run on the main thread and throws on a background thread, so every
     * public entry point here must also be called from the main thread.
     */
    @MainThread
    private void setUserCodeSleepSettings(@NonNull Pair<Boolean, HashMap<SpecificTime, String>> settings) {
        liveDataUserCodeSleepSettings.setValue(settings);
    }

    public void requestUserCodeSleepSettings(Pair<Boolean, HashMap<SpecificTime, String>> pair) {
        setUserCodeSleepSettings(pair);
    }

    public void transmitUserCodeSleepSettings(@NonNull Pair<Boolean, HashMap<SpecificTime, String>> settings) {
        setUserCodeSleepSettings(settings);
    }

    /**
     * When isAllConfirmed is false, no result is set, so observers of the result see no change at
     * all.
     */
    public void transmitUserCodeSleepSettingsOver(boolean isAllConfirmed) {
        if (isAllConfirmed) {
            setResult(Result.SUCCESS);
        }
    }

    /**
     * Returns the stored pair when present. Otherwise it builds a fresh pair flagged false,
     * filling the four hour and minute entries from DateTimeTool results for arguments 0 and 2,
     * and does not store that pair in the LiveData.
     */
    private Pair<Boolean, HashMap<SpecificTime, String>> getTestUserCodeSleepSettings() {
        if (getLiveDataUserCodeSleepSettings().getValue() == null) {
            HashMap<SpecificTime, String> settings = new HashMap<>();
            HashMap<Time, String> startDateAndTime = DateTimeTool.getDateAndTime(0, false);
            settings.put(SpecificTime.START_HOUR, startDateAndTime.get(Time.HOUR_OF_DAY));
            settings.put(SpecificTime.START_MINUTE, startDateAndTime.get(Time.MINUTE));
            HashMap<Time, String> endDateAndTime = DateTimeTool.getDateAndTime(2, false);
            settings.put(SpecificTime.END_HOUR, endDateAndTime.get(Time.HOUR_OF_DAY));
            settings.put(SpecificTime.END_MINUTE, endDateAndTime.get(Time.MINUTE));
            return Pair.create(false, settings);
        } else {
            return getLiveDataUserCodeSleepSettings().getValue();
        }
    }
}
