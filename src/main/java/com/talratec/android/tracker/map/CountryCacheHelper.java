/*
 * Caches country codes in a SQLite table keyed by latitude and longitude strings, so a coordinate
 * seen before can be answered from the table. open() must run before getCountryCode or
 * insertCountry, since only it sets the database field. close() marks the helper closed, after
 * which lookups return null and inserts do nothing. The query cursor is kept in a field so close()
 * can release one still open.
 */
package com.talratec.android.tracker.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talratec.android.tracker.TrackerConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CountryCacheHelper extends SQLiteOpenHelper {
	/**
	 * Null when logging is off; every use checks the same flag first.
	 */
	private final Logger					log					= TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("CountriesSQLHelper") : null;

	private SQLiteDatabase mSqlDatabase = null;
	private Cursor mDbCursor		= null;
	/**
	 * Set only by close(); open() does not reset it, so a closed helper stays inert even if
	 * reopened.
	 */
	private boolean mClosed			= false;


	public CountryCacheHelper(final Context context, final String name) {
		super(context, name, null, 2);
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE nominatim(id INTEGER PRIMARY KEY,country_code STRING,lat STRING,lon STRING)");
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS nominatim");
		// Dropping and recreating the table on any version change discards every cached country
		// code.
		this.onCreate(db);
	}

	// Open database
	public final void open() {
	    if (mSqlDatabase == null)
	    	mSqlDatabase = getWritableDatabase();
	}

	// Close database
	@Override
	public final synchronized void close() {
		// Set before resources are released so calls that come after return early.
		mClosed = true;
	    if (mSqlDatabase != null) {
	        if (mDbCursor != null && !mDbCursor.isClosed())
	        	mDbCursor.close();
	        mSqlDatabase.close();
	        mSqlDatabase = null;
	    }
	    super.close();
	}

    /*
     * Get coordinate country via database
     */
    public final synchronized String getCountryCode(final String lat, final String lon) {
    	if (!mClosed) {
	    	String result = null;
	    	try {
				final String[] columns = { "country_code" };
				final String whereClause = "lat=? AND lon=?";
				final String[] selectionArgs = { lat, lon };
				// If open() was not called the database field is null; the resulting
				// NullPointerException is caught below and null is returned, the same as a miss.
				mDbCursor = this.mSqlDatabase.query("nominatim", columns, whereClause, selectionArgs, null, null, null, null);
				if (mDbCursor != null) {
					// Only the first matching row is read; insertCountry adds rows without looking
					// for existing ones, so duplicates can exist.
					if (mDbCursor.getCount() > 0) {
						mDbCursor.moveToFirst();
						result = mDbCursor.getString(mDbCursor.getColumnIndex("country_code"));
					}
					mDbCursor.close();
				}
	    	} catch (SQLiteException se) {
	    		if (TrackerConstants.loggingEnabled) log.error("getCountryCode() SQLiteException " + se);
	    	} catch (Exception e) {
	    		if (TrackerConstants.loggingEnabled) log.error("getCountryCode() Exception " + e);	    		
	    	}
			return result;
    	} else
    		return null;
	}

    /*
     * Insert coordinate country to database
     */
    public final void insertCountry(final String lat, final String lon, final String location) {
    	if (!mClosed) {
	    	try {
				final ContentValues values = new ContentValues();
				values.put("country_code", location);
				values.put("lat", lat);
				values.put("lon", lon);
				this.mSqlDatabase.insert("nominatim", null, values );
	    	} catch (SQLiteException se) {
	    		if (TrackerConstants.loggingEnabled) log.error("addGeoPoint() SQLiteException " + se);
	    	} catch (Exception e) {
	    		if (TrackerConstants.loggingEnabled) log.error("addGeoPoint() Exception " + e);	    		
	    	}
    	}
	}
}
