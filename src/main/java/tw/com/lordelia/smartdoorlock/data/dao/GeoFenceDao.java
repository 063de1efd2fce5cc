/*
 * Declares lookups and writes for GeoFence rows, keyed by lock ID, Wi-Fi SSID or uid.
 */
package tw.com.lordelia.smartdoorlock.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;

@Dao
public interface GeoFenceDao {

    @Query("select * from GeoFence")
    List<GeoFence> getAll();

    /**
     * The byte array is compared as a BLOB, and this single-object return gives null when no row
     * matches.
     */
    @Query("select * from GeoFence where `lock's ID` = :lock_id")
    GeoFence getByLockID(byte[] lock_id);

    @Query("select * from GeoFence where `wifi SSID` = :ssid")
    List<GeoFence> getBySSID(String ssid);
    /**
     * With no wildcards in an int, LIKE compares the text forms, so 5 matches uid 5 but not 15.
     */
    @Query("select * from GeoFence where uid like :uid")
    GeoFence getByuId(int uid);
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GeoFence geoFence);

    @Delete
    void delete(GeoFence geoFence);

    /**
     * Each fence is matched by its primary key, and the int returned is the number of rows
     * removed.
     */
    @Delete
    int deleteFences(GeoFence... geoFences);

    @Update
    void update(GeoFence... geoFences);
}
