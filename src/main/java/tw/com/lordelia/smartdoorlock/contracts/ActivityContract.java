/*
 * Groups the activity's view and presenter interfaces. The presenter extends BasePresenter and
 * declares the same four calls as the view: finishing the activity, replacing fragments, and
 * setting banner and button visibility.
 */
package tw.com.lordelia.smartdoorlock.contracts;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.util.BasePresenter;

/**
 * Activity 的 View 與 Presenter 介面
 */
public interface ActivityContract {
    interface View {
        void finishActivity();

        void replaceFragment(@NonNull String fragmentName, boolean clearBackStack);

        void replaceFragmentDecidedByActivity(@NonNull String fragmentName);

        void setBannerButtonVisibility(boolean isShowBanner, boolean isShowButton);
    }

    interface Presenter extends BasePresenter {
        void finishActivity();

        void replaceFragment(@NonNull String fragmentName, boolean clearBackStack);

        /**
         * The presenter names its argument currentFragmentName, while the view's version names it
         * fragmentName; both take one non-null string.
         */
        void replaceFragmentDecidedByActivity(@NonNull String currentFragmentName);

        void setBannerButtonVisibility(boolean isShowBanner, boolean isShowButton);
    }
}
