/*
 * Checks a first launch with an unpaired lock: MainActivity shows the no-lock status and then the
 * tips page in the full-screen container, and the tips button replaces the tips with the add
 * chooser while clearing the adding-tips flag.
 */
package tw.com.lordelia.smartdoorlock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.fragments.NewLockOrUserFragment;
import tw.com.lordelia.smartdoorlock.fragments.TipsFragment;
import tw.com.lordelia.smartdoorlock.stubs.EmulatedPhone;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;
import tw.com.lordelia.smartdoorlock.support.AppDriver;
import tw.com.lordelia.smartdoorlock.utinities.SharedPreferencesHelper;

/** The app's start from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void closeDatabase() {
        // Runs after each test to release the database instance the app opened.
        LockDatabase.destoryInstance();
    }

    @Test
    public void firstStartShowsMainScreenThenTipsWhoseButtonOpensTheAddChooser() {
        // An unpaired lock with nothing stored gives the first-start path.
        EmulatedPhone.setUp(new SimulatedLock(SimulatedLock.DEFAULT_ADDRESS));
        MainActivity activity = AppDriver.launchMain().get();
        AppDriver.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fullScreenFragmentContainer) instanceof TipsFragment, Duration.ofSeconds(5));

        assertEquals(activity.getString(R.string.do_not_have_any_lock),
                ((TextView) activity.findViewById(R.id.txtDoorStatus)).getText().toString());

        // After one second the container holds NewLockOrUserFragment and SharedPreferencesHelper
        // reports the adding tips as off.
        activity.findViewById(R.id.btnGotIt).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fullScreenFragmentContainer);
        assertTrue(shown instanceof NewLockOrUserFragment);
        assertFalse(SharedPreferencesHelper.displayAddingTips());
    }
}
