/*
 * Lets a host expose its lock view model and close its GATT server connection.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;

/*
 * 程式類別：BleBaseActivity
 */
public interface BleBaseActivity {
    LockViewModel getLocksViewModel();
    void doDisconnectGattServer();
}
