/*
 * Callback that receives the non-null item of type T that was clicked.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import androidx.annotation.NonNull;

/*
 * 程式類別：ItemClick
 */
public interface ItemClick<T> {

	void onClick(@NonNull T t);

}
