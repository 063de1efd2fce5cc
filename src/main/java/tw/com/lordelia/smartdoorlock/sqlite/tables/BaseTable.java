package tw.com.lordelia.smartdoorlock.sqlite.tables;

/**
 * Common base of the table types of SQLiteHelper's database.
 */
public abstract class BaseTable {
}
