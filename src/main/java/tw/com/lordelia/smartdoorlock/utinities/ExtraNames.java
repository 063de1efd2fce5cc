/*
 * Holds the string keys used as Intent extra names for a title, a message, and the left and right
 * line colours.
 */
package tw.com.lordelia.smartdoorlock.utinities;

public final class ExtraNames {
    public static final String TITLE                = "EXTRA_NAME_TITLE";
    public static final String MESSAGE              = "EXTRA_NAME_MESSAGE";

    public static final String COLOR_LINE_LEFT      = "EXTRA_NAME_COLOR_LINE_LEFT";
    public static final String COLOR_LINE_RIGHT     = "EXTRA_NAME_COLOR_LINE_RIGHT";
}
