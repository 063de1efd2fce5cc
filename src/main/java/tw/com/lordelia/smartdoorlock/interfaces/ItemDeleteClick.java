/*
 * Callback that receives the non-null item whose delete action was clicked.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import androidx.annotation.NonNull;

/*
 * 程式類別：ItemDeleteClick
 */
public interface ItemDeleteClick<T> {

	void onDeleteClick(@NonNull T t);

}
