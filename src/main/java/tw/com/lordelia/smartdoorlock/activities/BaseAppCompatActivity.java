/*
 * Base activity that records which lifecycle callback ran most recently, setting the state before
 * delegating to the framework. It also offers shared helpers for starting or finishing without a
 * transition animation, hiding the soft keyboard and showing a one-button error dialog. Every
 * touch in the window records the current time in MainApplication before normal dispatch. The
 * BleBaseActivity methods have empty or null defaults that subclasses may override.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.enumerations.LifeCycleState;
import tw.com.lordelia.smartdoorlock.interfaces.BleBaseActivity;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

public abstract class BaseAppCompatActivity extends AppCompatActivity implements BleBaseActivity {
    @NonNull
    public String getLogTag()
    {
        // Uses the runtime subclass name, so an AutoUnlockActivity logs with the tag
        // "AutoUnlockActivity".
        return getClass().getSimpleName();
    }

    private LifeCycleState lifeCycleState;

    {
        // The initializer runs during construction, so the state reads DEFAULT before any
        // lifecycle callback.
        lifeCycleState = LifeCycleState.DEFAULT;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The state is set before super, so it already reads ON_CREATE during the framework's
        // onCreate. A subclass calling setContentView afterwards moves it to ON_CONTENT_CHANGED,
        // which is what it reads when onCreate returns.
        lifeCycleState = LifeCycleState.ON_CREATE;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged()
    {
        lifeCycleState = LifeCycleState.ON_CONTENT_CHANGED;
        super.onContentChanged();
    }

    @Override
    protected void onStart()
    {
        lifeCycleState = LifeCycleState.ON_START;
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        lifeCycleState = LifeCycleState.ON_RESUME;
        super.onResume();
    }

    @Override
    protected void onPostResume()
    {
        lifeCycleState = LifeCycleState.ON_POST_RESUME;
        super.onPostResume();
    }

    @Override
    protected void onResumeFragments()
    {
        lifeCycleState = LifeCycleState.ON_RESUME_FRAGMENT;
        super.onResumeFragments();
    }

    @Override
    protected void onRestart()
    {
        lifeCycleState = LifeCycleState.ON_RESTART;
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        lifeCycleState = LifeCycleState.ON_PAUSE;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        lifeCycleState = LifeCycleState.ON_SAVE_INSTANCE;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        lifeCycleState = LifeCycleState.ON_STOP;
        super.onStop();
    }

    /**
     * Reports only the last tracked callback; onDestroy is not overridden here, so a destroyed
     * activity still reports ON_STOP.
     */
    public LifeCycleState getLifeCycleState() { return lifeCycleState; }

    protected void startActivityWithoutAnimation(@NonNull Intent intent)
    {
        startActivity(intent);
        // overridePendingTransition(0, 0) must directly follow startActivity to replace the
        // default transition with none.
        overridePendingTransition(0, 0);
    }

    protected void finishWithoutAnimation()
    {
        finish();
        // Called right after finish() so the closing transition is suppressed as well.
        overridePendingTransition(0, 0);
    }

    public void hideSoftKeyboard()
    {
        // Does nothing when no view has focus; otherwise it hides the keyboard through the focused
        // view's window token and then clears that view's focus.
        if (getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Takes a string resource id; the single confirm button only dismisses the dialog, which is
     * shown under the tag "dialog".
     */
    final void showErrorDialog(int message)
    {
        OneButtonDialog oneButtonDialog = new OneButtonDialog();
        oneButtonDialog.init(this,
                message, R.string.confirm, view -> oneButtonDialog.dismiss());

        oneButtonDialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void doDisconnectGattServer() {

    }

    @Override
    public LockViewModel getLocksViewModel()
    {
        // Returns null unless a subclass overrides it, so callers through BleBaseActivity must
        // handle null.
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        LogWrapper.showLog(Log.INFO, getLogTag(), "Touched!");
        // Records the touch time in milliseconds since the epoch before normal dispatch, so every
        // touch is counted even if a view consumes it.
        MainApplication.getInstance().setLastTouchTime(new Date(System.currentTimeMillis()).getTime());
        return super.dispatchTouchEvent(ev);
    }
}
