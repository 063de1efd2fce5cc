package tw.com.lordelia.smartdoorlock.support;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.enumerations.LockStatus;
import tw.com.lordelia.smartdoorlock.fragments.EditLockNameFragment;
import tw.com.lordelia.smartdoorlock.stubs.SimulatedLock;

/** What the user does on and reads from the main screen. */
public final class MainScreenDriver {
    public static final String OTHER_ADDRESS = "C2:9F:1D:8A:B5:5B";

    private MainScreenDriver() {
    }

    /** A lock paired with the owner, admin password 123456. */
    public static SimulatedLock lock(String address, String lockName, String adminName, byte[] adminId) {
        return SimulatedLock.paired(address, lockName, adminName, "123456", adminId);
    }

    public static View lockView(MainActivity activity) {
        return activity.findViewById(R.id.lottieAVLock);
    }

    public static boolean shows(MainActivity activity, LockStatus status) {
        return lockView(activity).getTag() == status;
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean loading(MainActivity activity) {
        return activity.findViewById(R.id.loadings_auto).getVisibility() == View.VISIBLE;
    }

    /** The dialog of {@code type} on screen, or null. */
    public static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        T shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                shown = type.cast(fragment);
            }
        }
        return shown;
    }

    /** The message of the last dialog shown that is still on screen, or null. */
    public static String message(MainActivity activity) {
        DialogFragment dialog = dialog(activity, DialogFragment.class);
        if (dialog == null) return null;
        TextView message = dialog.getDialog().findViewById(R.id.txtMessage);
        return message == null ? null : message.getText().toString();
    }

    public static String message(MainActivity activity, int arrayId) {
        return activity.getResources().getStringArray(arrayId)[1];
    }

    /** The ☰ button, then the drawer put open (its own opening animates). */
    public static void openDrawer(MainActivity activity) {
        activity.findViewById(R.id.imgDrawerTrigger).performClick();
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        AppDriver.runFor(Duration.ofMillis(500));
    }

    /** The drawer's row of the lock named {@code name}, or null. */
    public static View row(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recLocks);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.txtLockName)).getText().toString())) return row;
        }
        return null;
    }

    /** The pencil: the rename screen. */
    public static EditLockNameFragment openRename(MainActivity activity) {
        assertNotNull(((ImageView) activity.findViewById(R.id.imgEditLockName)).getDrawable());
        activity.findViewById(R.id.imgEditLockName).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        return (EditLockNameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fullScreenFragmentContainer);
    }

    /** Types {@code name} on the rename screen and confirms; the app's name check has run on return. */
    public static void confirmName(EditLockNameFragment edit, String name) throws InterruptedException {
        ((TextView) edit.getView().findViewById(R.id.editLockName)).setText(name);
        edit.getView().findViewById(R.id.btnConfirm).performClick();
        AppDriver.awaitAsyncTasks();
    }

}
