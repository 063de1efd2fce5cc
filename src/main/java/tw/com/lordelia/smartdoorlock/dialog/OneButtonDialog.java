/*
 * Shows a title, a message and one button whose text and click behaviour the caller provides.
 * Three init overloads all end in the String version: the array overload reads title and message
 * from a string array, and the resource overload resolves three string IDs. show catches
 * IllegalStateException from the fragment transaction instead of letting it crash.
 */
package tw.com.lordelia.smartdoorlock.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.utils.BleOnTouchListener;

public final class OneButtonDialog extends BaseDialogFragment {

    private FragmentManager fragmentManager = null;

    private String tag = "";

    private AlertDialog.Builder builder = null;

    public OneButtonDialog() {

    }

    public static OneButtonDialog newInstance(@NonNull FragmentManager fragmentManager) {
        return newInstance(fragmentManager, "dialog");
    }

    public static OneButtonDialog newInstance(@NonNull FragmentManager fragmentManager, @NonNull String tag) {

        OneButtonDialog dialog = new OneButtonDialog();

        dialog.fragmentManager = fragmentManager;

        dialog.tag = tag;

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle instanceState) {

        if (builder != null) {

            return createAlertDialog(builder);
        }

        return super.onCreateDialog(instanceState);
    }

    public void init(@NonNull Context context, int arrayResId, int buttonTextResId, View.OnClickListener clickListener) {

        // The array must hold at least two entries: index 0 is the title and index 1 the message.
        // Extra entries are ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
        // For example, {"T", "M"} gives title "T" and message "M".
        final String[] messages = context.getResources().getStringArray(arrayResId);

        init(context, messages[0], messages[1], context.getString(buttonTextResId), clickListener);
    }

    public void init(@NonNull Context context, int titleResId, int messageResId, int buttonTextResId, View.OnClickListener clickListener) {

        init(context, context.getString(titleResId), context.getString(messageResId), context.getString(buttonTextResId), clickListener);
    }

    public void init(@NonNull Context context, @NonNull String title, @NonNull String message, @NonNull String buttonText, View.OnClickListener clickListener) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")

        final View root = inflater.inflate(R.layout.dialog_one_button, new ConstraintLayout(context), false);

        ((TextView) root.findViewById(R.id.txtTitle)).setText(title);

        ((TextView) root.findViewById(R.id.txtMessage)).setText(message);

        final Button button = root.findViewById(R.id.button);

        button.setText(buttonText);

        // A null listener leaves the button without any click handler from this class. A given
        // listener gets no dismiss added here, so it must close the dialog itself if that is
        // wanted.
        if (clickListener != null) {

            button.setOnClickListener(clickListener);
        }

        root.setOnTouchListener(new BleOnTouchListener());

        builder = new AlertDialog.Builder(context);

        builder.setView(root);
    }

    public void setTag(@NonNull String tag) {

        this.tag = tag;
    }

    public void show() {

        // FragmentManager throws IllegalStateException when the show transaction is committed
        // after the host has saved its state. In that case the exception is printed and the dialog
        // is simply not shown.
        try {
            if (fragmentManager != null){

                show(fragmentManager, tag);
            }
        } catch (final IllegalStateException ex) {

            ex.printStackTrace();
        }
    }
}
