/*
 * Callback giving its implementer a boolean result of an exact-length check.
 */
package tw.com.lordelia.smartdoorlock.view;

public interface AdminPasswordLengthView {
    void isExactLength(boolean bool);
}
