/*
 * Hosts a password-entry fragment and returns its verdict to the caller as the activity result.
 * onCreate registers the instance with MainApplication and looks up the layout's fragment, and
 * onContentChanged caches the views. onStart fills the title, colour lines and message from intent
 * extras and gives the fragment a callback. That callback sets RESULT_OK or RESULT_CANCELED and
 * hides the loading overlay, then finishes on success or clears the entered password on failure.
 * The loading helpers post to the UI thread, so they can be called from any thread.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.fragments.AdminPasswordFragment;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;

public final class AdminPasswordActivity extends BaseAppCompatActivity {

    private TextView txtTitle;
    private ImageView imgClose;
    private View vColorLineLeft;
    private View vColorLineRight;

    private ConstraintLayout loadingLayout;

    private AdminPasswordFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_password);
        // Lets other code reach this screen through MainApplication; onDestroy clears the
        // reference again before the activity goes away.
        MainApplication.setAdminPasswordActivity(this);

        // Looked up only after setContentView so the fragment with id fragment exists; the cast
        // requires it to be an AdminPasswordFragment.
        fragment = (AdminPasswordFragment)
                new FragmentHelper(getSupportFragmentManager())
                        .findFragmentById(R.id.fragment);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView triggers onContentChanged, so these fields are filled during onCreate,
        // before onStart reads them.
        txtTitle = findViewById(R.id.txtTitle);
        imgClose = findViewById(R.id.imgClose);
        vColorLineLeft = findViewById(R.id.vColorLineLeft);
        vColorLineRight = findViewById(R.id.vColorLineRight);

        loadingLayout = findViewById(R.id.loadings_pwd);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A missing title finishes the activity but still returns an empty string, so the title is
        // simply set blank and onStart carries on.
        String title = getIntentExtraString("EXTRA_NAME_TITLE");
        txtTitle.setText(title);

        imgClose.setOnClickListener(clickListenerLambda);

        String colorLeft = getIntentExtraString("EXTRA_NAME_COLOR_LINE_LEFT");
        // A missing extra has already finished the screen, so no empty colour is parsed.
        if (isFinishing()) return;
        vColorLineLeft.setBackgroundColor(Color.parseColor(colorLeft));

        String colorRight = getIntentExtraString("EXTRA_NAME_COLOR_LINE_RIGHT");
        if (isFinishing()) return;
        vColorLineRight.setBackgroundColor(Color.parseColor(colorRight));

        // No isFinishing check follows, so a missing message reaches the fragment as an empty
        // string.
        String message = getIntentExtraString("EXTRA_NAME_MESSAGE");
        fragment.setMessage(message);
        fragment.setAdminPasswordCallback(adminPasswordCallback);
    }

    @Override
    protected void onDestroy() {
        MainApplication.setAdminPasswordActivity(null);
        super.onDestroy();
    }

    @NonNull
    private String getIntentExtraString(@NonNull String extra) {
        if (!getIntent().hasExtra(extra)) {
            finish();
            return "";
        }
        return getIntent().getStringExtra(extra);
    }

    /**
     * The view is disabled while it is being handled, which blocks a second tap from acting twice;
     * only imgClose has a case here.
     */
    private View.OnClickListener clickListenerLambda = view -> {
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.imgClose:
                finish();
                break;
        }
        view.setEnabled(true);
    };

    private AdminPasswordFragment.AdminPassword adminPasswordCallback =
            success -> {
                // The result is set before finish() so the caller receives OK or CANCELED when
                // this screen closes.
                setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                stopShowLoading();

                if (success) {
                    LogWrapper.showLog(Log.INFO, "#adminPasswordCallback:", "密碼驗證-成功");
                    finish();
                } else {
                    LogWrapper.showLog(Log.ERROR, "#adminPasswordCallback:", "密碼驗證-失敗");
                    // On failure the screen stays open and the fragment clears the entry so the
                    // user can try again.
                    fragment.resetUiPassword();
                }
            };

    public void showLoading() {
        runOnUiThread(() ->
        {
            // The visibility check skips a redundant change when the overlay is already shown.
            if (loadingLayout.getVisibility() == View.VISIBLE) return;
            loadingLayout.setVisibility(View.VISIBLE);
        });
    }

    public void stopShowLoading() {
        runOnUiThread(() ->
        {
            // INVISIBLE hides the overlay but keeps its place in the layout.
            if (loadingLayout.getVisibility() == View.INVISIBLE) return;
            loadingLayout.setVisibility(View.INVISIBLE);
        });
    }

}
