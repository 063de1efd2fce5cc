/*
 * Relays an exact-length result from the admin password dialog to the length view it holds.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.view.AdminPasswordLengthView;

/**
 * The presenter of password length dialog
 */
public final class AdminPasswordPresenter {

    private AdminPasswordLengthView view;

    public AdminPasswordPresenter(@NonNull AdminPasswordLengthView view) {
        this.view = view;
    }

    /**
     * Returns nothing; isExact is handed to the view unchanged.
     */
    public void isExactLength(boolean isExact) {
        view.isExactLength(isExact);
    }

}
