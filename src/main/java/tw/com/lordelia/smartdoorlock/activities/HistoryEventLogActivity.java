/*
 * Hosts a two-page event-log flow inside R.id.fragmentContainer, reusing the advanced-settings
 * layout for the banner, loading overlay and container. Pages are built by FragmentFactory from a
 * tag with the shared ActivityPresenter and swapped in through FragmentHelper. The list page goes
 * in first without a back stack entry, and the logs page is pushed on top of it. Each swap also
 * sets the banner title and back/close visibility. The system back key, the banner back button and
 * a request from the logs page all return through popBackStack, which restores the list page's
 * banner once the stack is empty.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;
import tw.com.lordelia.smartdoorlock.fragments.FragmentFactory;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;

public final class HistoryEventLogActivity extends BaseAppCompatActivity implements ActivityContract.View {

    public final String TAG = HistoryEventLogActivity.class.getSimpleName();

    public LockDatabase db;

    public MainApplication app = MainApplication.getInstance();

    private ConstraintLayout loadingLayout;

    private TextView txtTitle;

    private ImageView imgBack, imgClose;

    private FragmentHelper fragmentHelper;

    private ActivityPresenter activityPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Setting the content view triggers onContentChanged, which binds the banner views and
        // their listeners; that has to happen before the replaceFragment call below, because it
        // writes to txtTitle and both banner buttons.
        super.setContentView(R.layout.activity_advanced_settings);

        // 初始化 presenter
        activityPresenter = new ActivityPresenter(this);

        // 初始化 fragmentHelper
        fragmentHelper = new FragmentHelper(getSupportFragmentManager());

        db = LockDatabase.getDatabase(this);

        // The first page is not added to the back stack, so the back stack count is 0 on the list
        // page and a back press there finishes the activity.
        replaceFragment("TAG_HISTORY_EVENT_LOG_LIST", false);
    }


    @Override
    protected void onResume() {

        super.onResume();

        // On each resume, the main activity's listener is installed again as the application's
        // foreground/background listener, so visibility changes are still reported there while
        // this screen is in front.
        app.setOnVisibilityChangeListener(MainApplication.mainActivity.onVisibilityChangeListener);
    }

    @Override
    public void onContentChanged() {

        super.onContentChanged();

        // 初始化元件
        loadingLayout = findViewById(R.id.loadings_advanced_settings);
        txtTitle = findViewById(R.id.txtTitle);
        imgBack = findViewById(R.id.imgBack);
        imgClose = findViewById(R.id.imgClose);

        // 加入按鈕監聽器
        imgBack.setOnClickListener(clickListenerLambda);
        imgClose.setOnClickListener(clickListenerLambda);
    }

    /**
     * 關閉本 Activity 並回到上一個 Activity
     */
    @Override
    public void finishActivity() {
        HistoryEventLogActivity.this.finish();
    }

    /**
     * 設定 Banner 上兩個按鈕的顯示狀態
     *
     * @param isBackBtnVisible  BackBtn 的顯示狀態
     * @param isCloseBtnVisible CloseBtn 的顯示狀態
     */
    @Override
    public void setBannerButtonVisibility(boolean isBackBtnVisible, boolean isCloseBtnVisible) {
        // INVISIBLE rather than GONE keeps each button's space in the banner, so the title does
        // not shift when a button is hidden.
        imgBack.setVisibility(isBackBtnVisible ? View.VISIBLE : View.INVISIBLE);
        imgClose.setVisibility(isCloseBtnVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 根據當前頁面拿出下一個 Fragment 並且替換
     *
     * @param currentFragmentTag 當前 Fragment 的 Tag
     */
    @Override
    public void replaceFragmentDecidedByActivity(@NonNull final String currentFragmentTag) {

        // The list page moves on to the logs page, which steps back one level; any other tag is
        // ignored.
        switch (currentFragmentTag) {

            case "TAG_HISTORY_EVENT_LOG_LIST":
                replaceFragment("TAG_HISTORY_EVENT_LOGS", true);
                break;

            case "TAG_HISTORY_EVENT_LOGS":
                popBackStack();
                break;

            default:
                break;
        }
    }

    /**
     * 新增下一個 Fragment 至當前的 Activity
     *
     * @param currentFragmentTag 當前 Fragment 的 Tag，也就是介面上顯示的 Fragment Tag
     */
    @Override
    public void replaceFragment(@NonNull final String currentFragmentTag,
                                final boolean isBackStack) {

        // The fragment is created before the tag is checked; for a tag not listed below, nothing
        // is shown and the banner is left unchanged.
        BaseFragment nextFragment = FragmentFactory.newInstance(currentFragmentTag, activityPresenter);

        switch (currentFragmentTag) {

            case "TAG_HISTORY_EVENT_LOG_LIST":
                // List page: no animation, title only, close button visible and back button
                // hidden.
                replaceFragment(nextFragment, isBackStack, false, R.string.history_event_log, false, true);
                break;

            case "TAG_HISTORY_EVENT_LOGS":
                // Logs page: horizontal slide animation, with both back and close buttons visible.
                replaceFragment(nextFragment, isBackStack, true, R.string.history_event_log, true, true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Fragments on the back stack are popped one at a time; with none left, the default
        // handling finishes the activity.
        if (fragmentHelper.getBackStackEntryCount() > 0) {
            popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    private void popBackStack() {
        // The pop runs immediately, so the count read next already reflects it; when the count
        // reaches 0, the list page is showing again and its banner state (title, close only) is
        // restored. While entries remain, the banner is left as it was.
        fragmentHelper.popBackStackImmediate();
        if (fragmentHelper.getBackStackEntryCount() == 0) {
            setCurrentTitle(R.string.history_event_log);
            setBannerButtonVisibility(false, true);
        }
    }

    /**
     * 設定當前 Banner 上的標題
     *
     * @param id 標題文字的 resource Id
     */
    private void setCurrentTitle(final @StringRes int id) {
        txtTitle.setText(id);
    }

    /**
     * 以 fragmentHelper 替換容器中的 Fragment，並更新 Banner
     *
     * @param fragment      要放入容器當中的 Fragment
     * @param isBackStack   是否要設定回上頁
     * @param needGoingBack 是否要退回前頁
     * @param titleId       Banner 的標題
     * @param btnBackAvail  Banner 的返回鍵是否可視
     * @param btnCloseAvail Banner 的關閉鍵是否可視
     */
    private void replaceFragment(final @NonNull BaseFragment fragment,
                                 final boolean isBackStack,
                                 final boolean needGoingBack,
                                 final @StringRes int titleId,
                                 final boolean btnBackAvail,
                                 final boolean btnCloseAvail) {

        // needGoingBack only chooses the transition animation; whether the change can be undone
        // with back depends on isBackStack.
        int animation = needGoingBack ? FragmentHelper.HORIZONTAL_SLIDE_IN_AND_OUT : FragmentHelper.NO_ANIMATION;

        // replace container
        fragmentHelper.replace(
                R.id.fragmentContainer,
                fragment,
                isBackStack,
                animation);

        setCurrentTitle(titleId);
        setBannerButtonVisibility(btnBackAvail, btnCloseAvail);
    }

    /**
     * 關閉 loading 圖示
     *
     */
    public void stopShowLoading() {

        // Posting to the UI thread lets background work call this; when the overlay is already
        // hidden, the call does nothing.
        runOnUiThread(() -> {

            // 檢查 loading layout 是否沒開啟
            if (loadingLayout.getVisibility() == View.INVISIBLE) {
                return;
            }

            loadingLayout.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * 開啟 loading 圖示
     */
    public void showLoading() {

        runOnUiThread(() -> {

            // 檢查 loading layout 是否已開啟
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            loadingLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 將關閉鍵換成信封圖案，並改用傳入的點擊監聽器
     *
     * @param listener 信封點擊事件的處理者
     */
    public void changeCloseToMail(@NonNull final View.OnClickListener listener) {
        imgClose.setImageResource(R.drawable.mailicon);
        // The new listener replaces the one that finishes the activity, so the close button stops
        // closing until changeMailToClose puts clickListenerLambda back.
        imgClose.setOnClickListener(listener);
    }

    /**
     * 將信封圖案復原為關閉鍵，恢復原本的 View.OnClickListener
     */
    public void changeMailToClose() {
        imgClose.setImageResource(R.drawable.icon_close_0);
        imgClose.setOnClickListener(clickListenerLambda);
    }

    /**
     * Banner 返回鍵與關閉鍵的點擊處理
     */
    private View.OnClickListener clickListenerLambda = (view) -> {

        // The tapped button is disabled while the tap is handled and enabled again afterwards in
        // every branch, including the default.
        view.setEnabled(false);

        switch (view.getId()) {

            // Banner back behaves like the system back key: it pops the logs page if one is
            // stacked, otherwise it closes the activity.
            case R.id.imgBack:
                if (fragmentHelper.getBackStackEntryCount() > 0) {
                    popBackStack();
                } else {
                    finish();
                }
                break;

            case R.id.imgClose:
                finish();
                break;

            default:
                break;
        }

        view.setEnabled(true);
    };
}
