/*
 * Contract for a host that shows or removes fragments identified by string tags.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import androidx.annotation.NonNull;

/*
 * 程式類別：HandleFragment
 */
public interface HandleFragment {

	void displayOtherFragment(@NonNull String fromFragmentTag);
	void remove(@NonNull String targetFragment);

}
