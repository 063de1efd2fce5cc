/*
 * Contract for presenters: a single start method with no arguments or result.
 */
package tw.com.lordelia.smartdoorlock.util;

public interface BasePresenter {

    void start();
}
