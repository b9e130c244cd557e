package com.quaritec.massagechair.feature.storage;

import android.provider.BaseColumns;

/**
 * Column names for the BLE entry table; SQLiteHelper builds its schema from these constants.
 */
public abstract class BLEEntry implements BaseColumns {

    public static final String TABLE_NAME = "entry";

    /**
     * Same value as BaseColumns._ID, so either name refers to one column.
     */
    public static final String _ID = "_id";
    public static final String COLUMN_NAME_GIVEN_ID = "entryid";
    public static final String COLUMN_NAME_ADDRESS = "address";
    public static final String COLUMN_NAME_RSSI = "rssi";

    /**
     * An array of all columns. Useful for returning all columns in cursors.
     */
    public static String[] allColumns = {_ID,  COLUMN_NAME_GIVEN_ID,
           COLUMN_NAME_ADDRESS,COLUMN_NAME_RSSI};
}
