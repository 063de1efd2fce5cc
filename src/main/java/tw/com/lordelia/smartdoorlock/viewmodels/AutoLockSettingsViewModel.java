/*
 * Holds two pieces of lock settings state for observers: an auto-lock pair of an enabled flag and
 * seconds, starting at disabled and 10, and a button-lock flag with no initial value. The public
 * sync methods publish new values through private setters that use setValue, so they must be
 * called on the main thread. Seek-bar range and the conversions between seconds and progress are
 * delegated to AutoLockSeekBarHelper.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import tw.com.lordelia.smartdoorlock.utinities.AutoLockSeekBarHelper;

/**
 *
 * 門鎖本身自動關閉設定值
 *
 */
public final class AutoLockSettingsViewModel extends BaseViewModel {

    private MutableLiveData<Pair<Boolean, Integer>> liveDataAutoLockSettings;
    private MutableLiveData<Boolean> liveDataButtonLockSettings;

    private final AutoLockSeekBarHelper seekBarHelper;

    public AutoLockSettingsViewModel(@NonNull Application application) {
        super(application);

        seekBarHelper = new AutoLockSeekBarHelper();
        // Seeded so observers get a value at once: first is the enabled flag, second is the
        // seconds.
        liveDataAutoLockSettings = new MutableLiveData<>(Pair.create(false, 10));
        // Left empty, so observers receive nothing until syncButtonLockSettings is called.
        liveDataButtonLockSettings = new MutableLiveData<>();
    }
    @NonNull
    public MutableLiveData<Pair<Boolean, Integer>> getLiveDataAutoLockSettings() {
        return liveDataAutoLockSettings;
    }

    @MainThread
    private void setAutoLockSettings(@NonNull Pair<Boolean, Integer> autoLockSettings) {
        liveDataAutoLockSettings.setValue(autoLockSettings);
    }
    // 按鈕門鎖數位關閉鈕的開關
    public MutableLiveData<Boolean> getLiveDataButtonLockSettings() {
        return  liveDataButtonLockSettings;
    }

    @MainThread
    private void setButtonLockSettings(@NonNull Boolean buttonLockSettings){
        liveDataButtonLockSettings.setValue(buttonLockSettings);
    }

    public void syncAutoLockSettings(boolean isEnable, int secs) {
        setAutoLockSettings(Pair.create(isEnable, secs));
    }

    public void syncButtonLockSettings(boolean isEnable){
                setButtonLockSettings(isEnable);
    }

    /**
     * This and the two conversions below pass straight through to the helper, so slider positions
     * and seconds use a single mapping.
     */
    public int getMax() {
        return seekBarHelper.getMax();
    }

    public int convertSecondsIntoProgress(int seconds) {
        return seekBarHelper.convertSecondsIntoProgress(seconds);
    }

    public int convertProgressIntoSeconds(int progress) {
        return seekBarHelper.convertProgressIntoSeconds(progress);
    }
}
