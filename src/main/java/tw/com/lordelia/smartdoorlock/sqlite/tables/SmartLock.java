/*
 * Declares another final table type with no members beyond BaseTable's.
 */
package tw.com.lordelia.smartdoorlock.sqlite.tables;

public final class SmartLock extends BaseTable {
}
