/*
 * Callback for a long click, receiving the item and its list position.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import androidx.annotation.NonNull;

/*
 * 程式類別：ItemLongClick
 */
public interface ItemLongClick<T> {

	void onLongClick(@NonNull T t, int position);

}
