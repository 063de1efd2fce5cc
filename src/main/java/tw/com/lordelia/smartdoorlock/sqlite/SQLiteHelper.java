/*
 * Opens or creates "SmartDoorLock.db" at schema version 1 through SQLiteOpenHelper. onCreate and
 * onUpgrade have empty bodies, so no tables are created or migrated here.
 */
package tw.com.lordelia.smartdoorlock.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public final class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SmartDoorLock.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    private static final int VERSION = 1;


    public SQLiteHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    private boolean isTableExists() {
        return false;
    }

    private void insert() {
        SQLiteDatabase db = getWritableDatabase();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
