/*
 * Text watcher that, after every edit, tells the presenter whether the password length lies within
 * limits set in integer resources.
 */
package tw.com.lordelia.smartdoorlock.model;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.presenter.AdminPasswordPresenter;

/*
 * 程式類別：AdminPasswordWatcher
 */
public final class AdminPasswordWatcher
        implements TextWatcher {
    private final Context context;
    private final AdminPasswordPresenter presenter;

    public AdminPasswordWatcher(@NonNull Context context, @NonNull AdminPasswordPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * Only the final text matters, so the before and during hooks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Left blank
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Left blank
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The limits are reread on each edit and both are inclusive: with a minimum of 4 and a
        // maximum of 8, lengths 4 and 8 report true while 3 and 9 report false.
        int minPasswordLength = context.getResources().getInteger(R.integer.default_admin_password_length_min);
        int maxPasswordLength = context.getResources().getInteger(R.integer.default_admin_password_length_max);
        presenter.isExactLength((editable.length() >= minPasswordLength && editable.length() <= maxPasswordLength));
    }


}
