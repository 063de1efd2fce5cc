/*
 * Callback handing its implementer a non-null text string for length updates.
 */
package tw.com.lordelia.smartdoorlock.view;

import androidx.annotation.NonNull;

public interface NameLengthView {
    void updateLength(@NonNull String text);
}
