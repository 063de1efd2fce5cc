/*
 * Reads stored geofences from the lock database off the main thread and hands them to the callback
 * as a map from UID string to center coordinates and radius. getTestLandmarkMap returns a fixed
 * sample map instead.
 */
package tw.com.lordelia.smartdoorlock.model;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.interfaces.SqliteCallback;
import tw.com.lordelia.smartdoorlock.utils.Constants;

/*
 * 程式類別：Landmark
 */
public final class Landmark {

	private SqliteCallback callback;

	public Landmark(SqliteCallback callback) {
		this.callback = callback;
	}

	public void getLandmarkMap(Context context) {
		HashMap<String, Pair<LatLng, Integer>> map = new HashMap<>();
		LockDatabase database = LockDatabase.getDatabase(context);
		// The query runs on AsyncTask's background executor, and onTransactionOver is called on
		// that same background thread, so a caller on the UI thread must switch threads itself.
		AsyncTask.execute(() -> {
			List<GeoFence> fences = database.geoFenceDao().getAll();
			for (GeoFence fence: fences) {
				// The UID becomes the string key, so distinct UIDs give distinct keys.
				String key = fence.getUid() + "";
				LatLng value = new LatLng(fence.getLock_lat(), fence.getLock_lon());
				map.put(key, Pair.create(value, fence.getRadius()));
			}
			callback.onTransactionOver(map);
		});
	}

	/**
	 * Five fixed entries, all using the default geofence radius; each call builds a new map.
	 */
	public static HashMap<String, Pair<LatLng, Integer>> getTestLandmarkMap() {
		HashMap<String, Pair<LatLng, Integer>> map = new HashMap<>();
		map.put("公司", Pair.create(new LatLng(22.604932, 120.300715), Constants.GEOFENCE_RADIUS_IN_METERS));
		map.put("Tesla Supercharger", Pair.create(new LatLng(22.604153, 120.301759), Constants.GEOFENCE_RADIUS_IN_METERS));
		map.put("中鋼會館", Pair.create(new LatLng(22.604394, 120.302604), Constants.GEOFENCE_RADIUS_IN_METERS));
		map.put("圖書總館", Pair.create(new LatLng(22.609887, 120.3017764), Constants.GEOFENCE_RADIUS_IN_METERS));
		map.put("美麗島站", Pair.create(new LatLng(22.631454, 120.302052), Constants.GEOFENCE_RADIUS_IN_METERS));
		return map;
	}
}
