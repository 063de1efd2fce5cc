/*
 * Contract for getting and replacing a list of user codes held as strings; the setter takes a
 * non-null list.
 */
package tw.com.lordelia.smartdoorlock.data.interfaces;

import androidx.annotation.NonNull;

import java.util.List;

public interface UserCode {
    List<String> getUserCode();

    void setUserCode(@NonNull List<String> codeList);
}
