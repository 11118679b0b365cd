/*
 * Opens the local SQLite file that keeps the player's reset timestamps in one table, and deletes
 * rows from it by timestamp.
 */
package com.talratec.android.tracker.target.track;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class TrackPlayerDatabase extends SQLiteOpenHelper
{
    public TrackPlayerDatabase(final Context context) {
        super(context, "TrackPlayer.db", null, 1);
    }
    
    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS resetPoints(id INTEGER PRIMARY KEY,timestamp INTEGER)");
    }
    
    @Override
    public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Any version change drops the table, losing stored resets, and recreates it empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS resetPoints");
        this.onCreate(sqLiteDatabase);
    }
    
    public final void deleteReset(final int timestamp) {
        // Deletes every row with that exact timestamp.
        this.getWritableDatabase().delete("resetPoints", "timestamp=" + String.valueOf(timestamp), null);
    }
}
