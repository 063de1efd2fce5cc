/*
 * Builds a new fragment for a navigation tag string and attaches an ActivityPresenter to it when
 * one is given. Each call returns a fresh instance, and any tag without a case, including a
 * misspelt one, falls back to SettingStartFragment.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;

public final class FragmentFactory {
    /**
     * A switch on a String compares with equals, so tags must match exactly, including case; a
     * null tag throws NullPointerException.
     */
    @NonNull
    public static BaseFragment newInstance(@NonNull String tag, @Nullable ActivityPresenter presenter) {
        BaseFragment fragment;
        switch (tag) {
            case "TAG_SETTING_START": fragment = new SettingStartFragment(); break;

            case "TAG_LOCK_LIST": fragment = new LockListFragment(); break;

            case "TAG_LOCK_SETTINGS": fragment = new LockSettingsFragment(); break;
            case "TAG_USER_SETTINGS": fragment = new UserSettingsFragment(); break;
            case "TAG_USER_CODE": fragment = new UserCodeFragment(); break;


            case "TAG_DOOR_DIRECTION": fragment = new DoorDirectionFragment(); break;
            case "TAG_AUTO_UNLOCK": fragment = new AutoUnlockFragment(); break;
            case "TAG_WIFI": fragment = new WiFiFragment(); break;
            case "TAG_ASSISTANT": fragment = new AssistantFragment(); break;
            case "TAG_NOTIFICATION": fragment = new NotificationFragment(); break;
            case "TAG_AUTO_UNLOCK_FEATURES": fragment = new AutoUnlockFeaturesFragment(); break;
            case "TAG_PASSCODE": fragment = new PasscodeFragment(); break;
            case "TAG_LOCK_NICKNAME": fragment = new LockNicknameFragment(); break;
            case "TAG_USER_LIST": fragment = new UserListFragment(); break;
            case "TAG_USERNAME": fragment = new UsernameFragment(); break;
            case "TAG_AUTO_UNLOCK_VALID_TIME": fragment = new AutoUnlockValidTimeFragment(); break;

            case "TAG_EDIT_USER": fragment = new EditUserFragment(); break;
            case "TAG_EDIT_ADMIN": fragment = new EditAdminFragment(); break;
            case "TAG_ADVANCED_SETTINGS": fragment = new AdvancedSettingsFragment(); break;

            case "TAG_RESET_ADMIN_PASSWORD": fragment = new ResetAdminPasswordFragment(); break;

            case "TAG_LOCK_STATUS": fragment = new LockStatusFragment(); break;
            // Two labels use the fragments' own TAG constants, which must stay compile-time
            // constants and unique among the labels or this switch no longer compiles.
            case EventLogsFragment.TAG: fragment = new EventLogsFragment(); break;

            case "TAG_AUTO_LOCK": fragment = new AutoLockFragment(); break;
            case "TAG_ON_HOLIDAY": fragment = new OnHolidayFragment(); break;

            case "TAG_USER_CODE_SLEEP": fragment = new UserCodeSleepFragment(); break;

            case FactoryResetFragment.TAG: fragment = new FactoryResetFragment(); break;

            case "TAG_HISTORY_EVENT_LOG_LIST": fragment = new HistoryEventLogListFragment(); break;
            case "TAG_HISTORY_EVENT_LOGS": fragment = new HistoryEventLogsFragment(); break;

            // An unknown tag never fails; it opens SettingStartFragment, just as TAG_SETTING_START
            // does.
            default: fragment = new SettingStartFragment(); break;
        }
        // With a null presenter, setActivityPresenter is skipped and the fragment is returned
        // without one.
        if (presenter != null) {
            fragment.setActivityPresenter(presenter);
        }
        return fragment;
    }
}
