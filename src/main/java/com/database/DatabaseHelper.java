/*
 * Keeps addresses in one SQLite table whose composite primary key is the latitude and longitude
 * strings. get_Address looks a pair up, and add_Address stores one and replaces any row with the
 * same pair, so a lookup finds at most one row.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A local cache of reverse-geocoded addresses, keyed by the latitude and longitude text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "onlinetracking.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ADDRESS = "address";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key compares text, so "12.5" and "12.50" are different entries, and callers must
        // format coordinates the same way for lookup and insert.
        db.execSQL("CREATE TABLE " + TABLE_ADDRESS + " (lat TEXT, lon TEXT, address TEXT, PRIMARY KEY (lat, lon))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with every cached row, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS);
        onCreate(db);
    }

    /** The cached address of (lat, lon) in column 0; the cursor is already on its first row. */
    public Cursor get_Address(String lat, String lon) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT address FROM " + TABLE_ADDRESS + " WHERE lat = ? AND lon = ?", new String[]{lat, lon});
        // moveToFirst returns false on a miss, so the caller must check getCount before reading
        // column 0, and it owns the cursor and must close it.
        cursor.moveToFirst();
        return cursor;
    }

    public long add_Address(String lat, String lon, String address) {
        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("address", address);
        // CONFLICT_REPLACE overwrites the address of an existing (lat, lon) pair; the result is
        // the row id, or -1 on error.
        return getWritableDatabase().insertWithOnConflict(TABLE_ADDRESS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
