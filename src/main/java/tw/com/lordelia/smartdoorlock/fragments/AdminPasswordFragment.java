/*
 * Collects an admin password, enables confirm only while its length lies within bounds taken from
 * resources, and passes the bytes to the main activity's w_16. onCreate looks up the main activity
 * and the hosting AdminPasswordActivity, onViewCreated wires the confirm button, and onStart
 * disables that button and attaches a length watcher. The host reports outcomes back through
 * setMessage and resetUiPassword. A statically held AdminPassword callback can also be registered.
 */
package tw.com.lordelia.smartdoorlock.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.AdminPasswordActivity;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;
import tw.com.lordelia.smartdoorlock.activities.MainApplication;

public final class AdminPasswordFragment extends BaseFragment {

    public static final String TAG = "TAG_ADMIN_PASSWORD";
    /**
     * Static, so a value set through any instance is seen by every instance and outlives the
     * fragment.
     */
    public static AdminPassword adminPasswordCallback;
    private TextView txtMessage;
    private EditText editAdminPassword;
    private Button btnConfirm;
    private MainActivity mainActivity;
    private AdminPasswordActivity activity;
    private View.OnClickListener clickListenerLambda = v -> {
        // The button stays disabled while the handler runs, which blocks a second tap from sending
        // twice.
        v.setEnabled(false);

        switch (v.getId()) {
            case R.id.btnConfirm:
                CharSequence adminPasswordText = editAdminPassword.getText();
                // Get admin password
                byte[] adminPassword = adminPasswordText.toString().getBytes();

                // getBytes uses the platform default charset, so the length counts encoded bytes.
                // An empty field yields zero, and the handler stops before anything is sent.
                if (adminPassword.length == 0) {
                    return;
                }

                // Focus is cleared and the keyboard hidden before the loading indicator appears.
                // Then w_16 receives the bytes and the number 16.
                editAdminPassword.clearFocus();
                activity.hideSoftKeyboard();
                activity.showLoading();
                mainActivity.w_16(adminPassword, 16);
                break;
            default:
        }

        v.setEnabled(true);
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Two activities are held: the main one, taken from MainApplication, which receives the
        // password, and the host, cast to AdminPasswordActivity, which owns the keyboard and
        // loading UI.
        super.onCreate(savedInstanceState);

        // Get MainActivity's instance from MainApplication
        mainActivity = MainApplication.getMainActivity();
        // Get this Activity
        activity = (AdminPasswordActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set views
        txtMessage = view.findViewById(R.id.txtMessage);
        editAdminPassword = view.findViewById(R.id.editAdminPassword);
        btnConfirm = view.findViewById(R.id.btnConfirm);

        // Set onClickListener of views
        btnConfirm.setOnClickListener(clickListenerLambda);
    }

    @Override
    public void onStart() {
        // This runs on every start, so the button returns to disabled until the text passes the
        // length check again.
        super.onStart();
        // Disabled at the ber beginning
        setConfirmEnabled(false);

        Context context = getContext();
        if (context != null) {
            // Add TextWatcher to editText
            TextWatcher textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The bounds are read from integer resources on each change and are inclusive.
                    // If they were 4 and 8, lengths 4 through 8 would enable confirm, while
                    // lengths 3 or 9 would disable it.
                    int minLength = getResources()
                            .getInteger(R.integer.default_admin_password_length_min);
                    int maxLength = getResources()
                            .getInteger(R.integer.default_admin_password_length_max);


                    if (s.length() >= minLength && s.length() <= maxLength) {
                        setConfirmEnabled(true);
                    } else {
                        setConfirmEnabled(false);
                    }
                }
            };
            editAdminPassword.addTextChangedListener(textWatcher);
            // Focus goes to the field so typing can start at once.
            editAdminPassword.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Enabled state and background change together, so the button's look always matches whether it
     * works.
     */
    private void setConfirmEnabled(boolean isConfirmEnabled) {
        if (isConfirmEnabled) {
            btnConfirm.setEnabled(true);
            btnConfirm.setBackgroundResource(
                    R.drawable.button_almost_black_background);
        } else {
            btnConfirm.setEnabled(false);
            btnConfirm.setBackgroundResource(
                    R.drawable.button_darker_gray_background);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void setMessage(String message) {
        // The host calls this to show a status line. The view must exist first, since txtMessage
        // is only set in onViewCreated.
        txtMessage.setText(message);
    }

    public void setAdminPasswordCallback(AdminPassword adminPasswordCallback) {
        AdminPasswordFragment.adminPasswordCallback = adminPasswordCallback;
    }

    public void resetUiPassword() {
        // Clearing the text fires the watcher, which re-checks the length and updates the confirm
        // button before BaseFragment shows the error dialog.
        editAdminPassword.setText("");
        editAdminPassword.requestFocus();
        showErrorDialog(R.array.dialog_admin_password_error);
    }

    /**
     * A single-method callback that receives whether the password was correct.
     */
    public interface AdminPassword {
        void isPasswordCorrect(boolean isCorrect);
    }
}
