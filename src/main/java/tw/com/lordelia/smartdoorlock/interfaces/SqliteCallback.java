/*
 * Receives landmark entries keyed by string, each pairing a LatLng with an integer, once a
 * database read ends.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

import androidx.core.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

/*
 * 程式類別：SqliteCallback
 */
public interface SqliteCallback {

	void onTransactionOver(HashMap<String, Pair<LatLng, Integer>> landmarks);

}
