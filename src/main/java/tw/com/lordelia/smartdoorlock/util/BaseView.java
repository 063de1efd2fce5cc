/*
 * Generic view contract that receives its presenter, typed T, through one setter.
 */
package tw.com.lordelia.smartdoorlock.util;

public interface BaseView<T> {

    void setPresenter(T presenter);

}
