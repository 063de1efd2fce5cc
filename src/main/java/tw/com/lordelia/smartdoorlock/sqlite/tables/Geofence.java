/*
 * Declares a final table type that adds no members to BaseTable.
 */
package tw.com.lordelia.smartdoorlock.sqlite.tables;

public final class Geofence extends BaseTable {
}
