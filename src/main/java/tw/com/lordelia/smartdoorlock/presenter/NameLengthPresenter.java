/*
 * Relays the name being typed in a name-length dialog to the view's updateLength, holding nothing
 * but that view.
 */
package tw.com.lordelia.smartdoorlock.presenter;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.view.NameLengthView;

/**
 * The presenter of name length related dialog
 */
public final class NameLengthPresenter {

    private NameLengthView view;

    public NameLengthPresenter(@NonNull NameLengthView view) {
        this.view = view;
    }

    public void updateLength(@NonNull String nameTemp) {
        view.updateLength(nameTemp);
    }

}
