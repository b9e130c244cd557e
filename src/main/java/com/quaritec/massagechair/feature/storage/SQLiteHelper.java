/*
 * Creates and maintains the SQLite database that holds one table of BLEEntry rows, each with an
 * autoincrementing id, a text given-id, a text address and an integer rssi. SQLiteOpenHelper calls
 * onCreate on first open and onUpgrade when DATABASE_VERSION is raised.
 */
package com.quaritec.massagechair.feature.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "BT_Details.db";
    public static final int DATABASE_VERSION = 1;

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String INT_TYPE = " INT";

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The type constants begin with a space so that concatenation yields column definitions such
     * as "address TEXT".
     */
    static  final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + BLEEntry.TABLE_NAME + " ("+BLEEntry._ID+" integer primary key autoincrement, "+
                    BLEEntry.COLUMN_NAME_GIVEN_ID+ TEXT_TYPE + COMMA_SEP +
                    BLEEntry.COLUMN_NAME_ADDRESS + TEXT_TYPE + COMMA_SEP +
                    BLEEntry.COLUMN_NAME_RSSI + INT_TYPE + " )";

    static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + BLEEntry.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrading drops the table and builds it again, so every stored row is lost whenever
        // DATABASE_VERSION is raised.
        database.execSQL(SQL_DELETE_ENTRIES);
        onCreate(database);
    }
}
