/*
 * Stores all targets, groups and observation submittals of the app in one SQLite database, with
 * one extra table per target named track_<id> that holds its points. A single helper, created
 * lazily, opens the database in its constructor, so onCreate or onUpgrade has finished before any
 * load or save runs. Upgrade steps that touch per-target track tables are only flagged in
 * onUpgrade; loadOwnTarget and loadTargets carry them out as each target row is read. The type
 * column of a targets row decides which columns targetValues writes and which model class the
 * loaders build. Saving first tries to match a target with id -1 to an existing row, then updates
 * that row or inserts a new one. Submittals and their key/value extras point to their target
 * through observationLocalId.
 */
package com.talratec.android.tracker.target;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.model.LocatedTarget;
import com.talratec.android.tracker.target.model.MarkerTarget;
import com.talratec.android.tracker.target.model.ObservationBook2;
import com.talratec.android.tracker.target.model.TrackTarget;
import com.talratec.android.tracker.target.model.ObservationTarget;
import com.talratec.android.tracker.target.model.PinTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.SyncData;
import com.talratec.android.tracker.target.utils.TargetColors;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass that is used as a single shared instance. The integer type codes it
 * reads and writes (1, 2, 4, 5, 6, 7, 16, 24, 1024, 2056) are the values returned by
 * BaseTarget.getKind. The column lists in targetValues and in the loaders must stay in step with
 * one another and with the CREATE and ALTER statements below.
 */
public final class TargetDatabase extends SQLiteOpenHelper {
    
	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	private static TargetDatabase instance = null;
	
	/**
	 * Android compares this with the version stored in the file and calls onUpgrade when the
	 * stored one is lower. Raising it means adding a matching oldV step to onUpgrade.
	 */
	private static final int DATABASE_VERSION = 51;

	/**
	 * Null when logging is disabled, so every call on it has to stay behind the
	 * TrackerConstants.loggingEnabled check, as the calls in this class do.
	 */
	private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TargetSQLHelper") : null;

    /**
     * Localized label that loadOwnTarget always uses as the own target's name, whatever the row's
     * name column holds.
     */
    private final String myLocationName;
	/**
	 * Set by onUpgrade when upgrading from a version below 13. loadTargets then adds
	 * key_end_of_line_segment to the track table of each kind 5–7 row. Nothing in this class
	 * resets it, so every load made by this instance retries the ALTER, and the duplicate-column
	 * error is caught and logged.
	 */
	private boolean updateRouteTable = false;

	/**
	 * Set for upgrades from below 16. Each tracker track table, including the own target's, then
	 * gets barks_per_min_2 when targets are loaded.
	 */
	private boolean updateBarksTable = false;
	/**
	 * Set for upgrades from below 37. Tracker track tables then get movement_alert and
	 * movement_level when they are loaded.
	 */
	private boolean updateMovementColumns = false;
	/**
	 * Set for upgrades from below 51. It is read in loadOwnTarget and in the kind 1 and kind 2
	 * branches of loadTargets.
	 */
	private boolean updateFilepath = false;


	/**
	 * onUpgrade needs it to reach the GeneralPreferences store. The constructor assigns it before
	 * it opens the database.
	 */
	private Context context = null;

	/**
	 * Order matters here. The context and myLocationName must be set before getWritableDatabase,
	 * because opening the file may run onUpgrade, and onUpgrade uses the context. Field
	 * initializers have already run at this point, so the upgrade flags set during opening are not
	 * reset afterwards.
	 */
	private TargetDatabase(Context c, String name) {
		super(c, name, null, DATABASE_VERSION);
		context = c;
		myLocationName = context.getString(R.string.general_my_location);
		this.getWritableDatabase(); // создаст базу
	}

	/**
	 * Builds the helper on the first call, using the application context and the file name
	 * GeneralDatabase. That first call also creates or upgrades the schema on the calling thread.
	 * Every later call returns the same object.
	 */
	public static TargetDatabase getInstance() {
		if(instance == null) {
			instance = new TargetDatabase(TRSWApplication.getAppContext(), "GeneralDatabase");
		}
		return instance;
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// Every column that onUpgrade adds with ALTER already appears in these CREATE statements,
		// so a fresh install needs none of the upgrade steps. IF NOT EXISTS is required because
		// onUpgrade calls this method again on a database that already has tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS targets("
				  +"id INTEGER PRIMARY KEY,"
				  +"type INTEGER,"
				  +"device_type INTEGER,"
				  +"name TEXT,"
				  +"phone_number TEXT,"
				  +"color_inline INTEGER,"	
				  +"color_outline INTEGER,"
				  +"loc_auth INTEGER,"
				  +"geopoint TEXT,"
				  +"icon_id INTEGER,"
				  +"line_type INTEGER,"
				  +"show_on_map_and_subscribe INTEGER,"
				  +"meta_data TEXT,"
				  +"isMultiLine INTEGER,"
				  +"description STRING,"
				  +"groupMembershipiData STRING,"
				  +"emg_message STRING,"
				  +"sync_id INTEGER,"
				  +"sync_done INTEGER,"
				  +"sync_created INTEGER,"
				  +"sync_modified INTEGER,"
				  +"sync_owner INTEGER,"
				  +"sync_groups TEXT,"
				  +"sync_friends TEXT,"
				  +"live_id INTEGER,"
				  +"live_username TEXT,"
				  +"live_displayname TEXT,"
				  +"live_pswd_admin TEXT,"
				  +"live_pswd_viewer TEXT,"
				  +"live_status INTEGER,"
				  +"live_last_status INTEGER,"
				  +"live_is_tele2 INTEGER,"
				  +"live_share INTEGER,"
				  +"live_ignoregpstime INTEGER,"
				  +"live_sw_version TEXT,"
				  +"live_subscriptioncode INTEGER,"
				  +"live_useroverride INTEGER"
				  +");");
		
		// Keyed by the same id as the targets row. In this class it is only read, by
		// getTrackingValues, and cleared, by removeTarget2.
		db.execSQL("CREATE TABLE IF NOT EXISTS tracking("
				+"id INTEGER PRIMARY KEY,"
				+"tracking_bg_interval INTEGER,"
				+"tracking_rt_duration INTEGER,"
				+"tracking_rt_interval INTEGER,"
				+"tracking_sms_duration INTEGER,"
				+"tracking_sms_interval INTEGER"
  			  	+");");
		
		// One row links a submittal to a target through observationLocalId. The row's own id is
		// kept in SubmittalData as its weight, so saveTarget can update that row later.
		db.execSQL("CREATE TABLE IF NOT EXISTS submittals("
				+"id INTEGER PRIMARY KEY,"
				+"observationLocalId INTEGER,"
				+"submittal_id INTEGER,"
				+"submitter_live_id INTEGER," 
				+"submittal_book_id INTEGER,"
				+"isrescue_point INTEGER,"
				+"submittal_form_id INTEGER"
			  	+");");
		// Key/value extras of a submittal. Each row stores one pair, tagged with the owning
		// target's id.
		db.execSQL("CREATE TABLE IF NOT EXISTS submittalData("
						+"id INTEGER PRIMARY KEY,"
						+"observationLocalId INTEGER,"
						+"key TEXT,"
						+"value TEXT"
					  	+");");
		
		// The only other place this class touches the table is the ALTER steps in onUpgrade.
		db.execSQL("CREATE TABLE IF NOT EXISTS training("
					+"id INTEGER PRIMARY KEY,"
					+"training_name STRING,"
					+"training_start_time INTEGER,"
					+"training_end_time INTEGER,"
					+"training_distance REAL,"
					+"training_max_distance REAL,"
					+"training_avg_speed REAL,"
					+"training_avg_bark INTEGER,"
					+"training_bark_duration INTEGER,"
  				  	+"training_duration INTEGER,"
					+"training_total_pause_duration INTEGER,"
					+"live_id INTEGER,"
					+"name TEXT,"
					+"training_description TEXT,"
					+"tracking_is_locator INTEGER"
				  	+");"
				  	);

		// Written by saveGroup through groupValues and read back by getGroups. Both use the same
		// column names.
		db.execSQL("CREATE TABLE IF NOT EXISTS groups("
				+"id INTEGER PRIMARY KEY,"
				+"name TEXT,"
				+"live_displayname TEXT,"
				+"live_pswd_admin TEXT,"
				+"live_id INTEGER,"
				+"description TEXT,"
				+"sync_created INTEGER,"
				+"joindateownpos INTEGER,"
  			  	+"phonesharedownpos INTEGER,"
				+"sync_modified INTEGER,"
				+"groupsubscribed INTEGER,"
				+" memberIds TEXT,"
				+"targetIds TEXT"
			  	+");"
			  );
	}

	/**
	 * Runs every step whose threshold is above oldV, in ascending order, so a file several
	 * versions behind gets all of them. For example, upgrading from 45 runs the two ALTERs for
	 * <47, then <48 and <50, and sets updateFilepath. Each ALTER sits in its own try, so a column
	 * that already exists is only logged and does not stop later steps. The log text of some steps
	 * shows a different version number than the step's threshold.
	 */
	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
		
		// Downgrades go to onDowngrade and never reach this method, so this check only skips a
		// call with equal versions.
		if (newV > oldV) {

			if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion="+ oldV + " newVersion= " + newV);

			if(oldV < 7) {
				try {	db.execSQL("ALTER TABLE targets ADD COLUMN show_on_map_and_subscribe INTEGER DEFAULT 1");} 
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 7 version "+e);} 
			}
			
			// Rewrites or drops per-target track tables. It passes in the database it was given,
			// because the helper is still opening.
			if(oldV < 8) { 	removeTargetTracks(db); }

			if(oldV < 9) {
				try {	db.execSQL("ALTER TABLE targets ADD COLUMN live_sw_version TEXT");} 
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 9 version "+e);}
			}
			
			if(oldV < 11) {
				try {	db.execSQL("ALTER TABLE targets ADD COLUMN meta_data TEXT");} 
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 10 version "+e);}
			}
			
			// Only sets the flag here; the track tables are altered later, when targets load.
			if(oldV < 13) { updateRouteTable = true; }
			
			if(oldV < 14) { 
				try {	db.execSQL("ALTER TABLE targets ADD COLUMN isMultiLine INTEGER");} 
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 10 version "+e);}
			}
			
			// Deletes kind 7 rows that take part in a parent/child link. When any row was deleted,
			// lastSynchronizationTimestamp in GeneralPreferences is reset to 0.
			if(oldV < 15) { 
				if(removeObsoleteRoutes(db)) {
					SharedPreferences.Editor e = context.getSharedPreferences("GeneralPreferences", 0).edit();
					e.putLong("lastSynchronizationTimestamp",0);
					e.apply(); 
				}
			}
			
			// Deferred in the same way as the route flag, because the affected tables are named
			// after target ids that are only known once targets are read.
			if(oldV < 16) { updateBarksTable = true; }

			if(oldV < 17) {
				try {db.execSQL("ALTER TABLE targets ADD COLUMN description STRING");}
				catch (Exception e) {
					if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 17 version " + e);
				}
			}

 			if(oldV < 26) {
				try {db.execSQL("ALTER TABLE training ADD COLUMN training_bark_duration INTEGER");}
				catch (Exception e) {if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 18 version " + e); }
				try {db.execSQL("ALTER TABLE training ADD COLUMN training_name STRING"); }
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 18 version " + e);}
			}
			
			if(oldV < 27) {
				try {db.execSQL("ALTER TABLE targets ADD COLUMN live_last_status INTEGER");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 27 version " + e); }
			}
			
			if (oldV < 29) {
				try {db.execSQL("ALTER TABLE submittals ADD COLUMN isrescue_point INTEGER");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 29 version " + e);}
			}

           // Deferred until load time for the same reason as the other track-table flags.
           if(oldV< 37) {
              updateMovementColumns = true;
            }

           if(oldV < 39) {
               try {db.execSQL("ALTER TABLE targets ADD COLUMN live_is_tele2 INTEGER");}
               catch (Exception e) {if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 38 version " + e);}
           }

		   if(oldV < 42) {
				try {db.execSQL("ALTER TABLE targets ADD COLUMN groupMembershipiData STRING");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 40 version " + e);}
		   }

		   if(oldV < 47) {
				try {db.execSQL("ALTER TABLE targets ADD COLUMN live_subscriptioncode INTEGER");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 43 version " + e);}
				try {db.execSQL("ALTER TABLE targets ADD COLUMN emg_message STRING");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 43 version " + e);}
		   }

		   if(oldV < 48) {
				try {db.execSQL("ALTER TABLE targets ADD COLUMN live_ignoregpstime INTEGER");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 48 version " + e);}
		   }

			if(oldV < 50) {
				try {db.execSQL("ALTER TABLE targets ADD COLUMN live_useroverride INTEGER");}
				catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 48 version " + e);}
			}
			// Deferred until targets are loaded; the filepath column is then added to the track
			// tables of trackers and of the own target.
			if(oldV< 51) {
				updateFilepath = true;
			}



			// Runs only for files at exactly version 3 or 4, after the ALTER steps above and
			// before onCreate.
			switch(oldV) {
			case 3:
			case 4:
				migrateLineColors(db);
				break;
			}

			// Creates any table the old file lacks, such as groups or submittalData. Tables that
			// already exist are left as they are.
			onCreate(db);
		}
	}

	/**
	 * Returns true when at least one row was deleted. The caller uses this to decide whether to
	 * reset the sync timestamp.
	 */
	private final boolean removeObsoleteRoutes(SQLiteDatabase db) {
		// A null argument falls back to the helper's own writable database.
		if(db == null) db = this.getWritableDatabase();
		Cursor cursor = null;
		try {  
			if(db != null) {
				// The projection names parent_local_id and is_parent, which the onCreate schema
				// does not define. If the query throws for any reason, cursor stays null and the
				// method returns false without deleting anything.
				cursor = db.query("targets", 
						new String[] { "id",
									   "phone_number",
									   "type", 
									   "device_type",
									   "name", 
									   "phone_number", 
									   "color_inline", 
									   "color_outline",
									   "loc_auth",
									   "geopoint",
									   "icon_id",
									   "line_type", 
									   "show_on_map_and_subscribe",
									   "parent_local_id",
									   "is_parent",
									   "meta_data",
									   "isMultiLine"		 
									   }, 
									   null, null, null, null, null);
			}
		} catch (Exception e) {
			cursor = null;
		}
		
		boolean clean = false;
		if (cursor != null) {
			while (cursor.moveToNext()) {		
				
				int kind = cursor.getInt(cursor.getColumnIndex("type"));
				// Only kind 7 rows are candidates.
				if(kind != 7) continue;
				
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				int parentId = cursor.getInt(cursor.getColumnIndex("parent_local_id"));
				boolean isParent = cursor.getInt(cursor.getColumnIndex("is_parent")) == 1;
				
				// A kind 7 row is kept only when it is not a parent and its parent id is 0 or
				// less. For example, is_parent 0 with parent_local_id 12 is deleted, and is_parent
				// 0 with parent_local_id 0 is kept.
				if(!isParent && parentId <= 0) continue;
				
				// The row and its track_<id> table are removed together, so no orphaned point
				// table is left behind.
				db.delete("targets", "id" + "=" + id, null);
				
				String trackTableName = String.format("track_%s", id);
				db.execSQL("DROP TABLE IF EXISTS " + trackTableName + ";");
				
				clean = true;
			}
			cursor.close();
		}
		return clean;
	}

    /**
     * Reads the single type 16 row and rebuilds its sync, live and group-membership data. It then
     * applies any pending track-table upgrades to that target's table. If no such row exists, it
     * inserts a new one with id -1, which insertTarget replaces with the new row id. The caller
     * therefore always gets a repository back.
     */
    public final TargetRepository loadOwnTarget() {

        TargetRepository repository = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            // The projection leaves out live_last_status, live_is_tele2, live_sw_version and
            // live_useroverride. The LiveData built below uses the shorter constructor.
            cursor = db.query("targets",
				               new String[]{ "id",
                                             "phone_number",
                                             "sync_id",
                                             "sync_done",
                                             "sync_created",
                                             "sync_modified",
                                             "sync_owner",
                                             "sync_groups",
                                             "sync_friends",
                                             "live_id",
                                             "live_username",
                                             "live_displayname",
                                             "live_pswd_admin",
                                             "live_pswd_viewer",
                                             "live_status",
                                             "live_share",
											 "live_ignoregpstime",
                                             "groupMembershipiData"
                                            },
                      "type=?",
                      new String[]{"16"}, null, null, null, null);
        }

        if (cursor != null) {
            // When several type 16 rows exist, only the first one the query returns is used.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
				int id = cursor.getInt((cursor.getColumnIndex("id")));
				// The name shown is the localized label, not the stored name column.
				repository = new TargetRepository(id, myLocationName, cursor.getString(cursor.getColumnIndex("phone_number")));
                SyncData sync = new SyncData(cursor.getInt(cursor.getColumnIndex("sync_id")),
                                             cursor.getInt(cursor.getColumnIndex("sync_done")) == 1,
                                             cursor.getInt(cursor.getColumnIndex("sync_created")),
                                             cursor.getInt(cursor.getColumnIndex("sync_modified")),
                                             cursor.getInt(cursor.getColumnIndex("sync_owner")),
                                             cursor.getString(cursor.getColumnIndex("sync_groups")),
                                             cursor.getString(cursor.getColumnIndex("sync_friends")));
                repository.setSync(sync);


                // A stored live_id of 0 or less is turned into -1. For example, 0 becomes -1,
                // while 42 stays 42.
                int dev_id = cursor.getInt(cursor.getColumnIndex("live_id"));
                LiveData liveData = new LiveData(dev_id > 0 ? dev_id : -1,
                                        cursor.getString(cursor.getColumnIndex("live_username")),
                                        cursor.getString(cursor.getColumnIndex("live_displayname")),
                                        cursor.getString(cursor.getColumnIndex("live_pswd_admin")),
                                        cursor.getString(cursor.getColumnIndex("live_pswd_viewer")),
                                        cursor.getInt(cursor.getColumnIndex("live_status")),
                                        cursor.getInt(cursor.getColumnIndex("live_share")) == 1,
										cursor.getInt(cursor.getColumnIndex("live_ignoregpstime")) == 1
									);
                repository.setLiveData(liveData);
                String info = cursor.getString(cursor.getColumnIndex("groupMembershipiData"));
                repository.loadGroups(info);
            }
            cursor.close();

            // The own track table needs the same deferred columns as tracker tables. These calls
            // repeat on each loadOwnTarget while the flags stay set.
            if(updateBarksTable && repository != null) {
                addBarksPerMin2Column(db, repository.getTargetId());
            }

            if(updateMovementColumns && repository != null) {
                addMovementColumns(db, repository.getTargetId());
            }

            if(updateFilepath && repository != null) {
                addFilepathColumn(db, repository.getTargetId());
            }

        }

        // When the query finds a row, that object is returned, even though the fallback below was
        // never reached.
        if(repository != null) return repository;

        // The type 16 branch of targetValues writes type 16, so the row inserted here is the one
        // that later calls find.
        repository = new TargetRepository(-1, myLocationName, null);
        insertTarget(repository);
        return repository;
    }

	/**
	 * Inserts the target's row and, for kinds 1024 and 2056, its submittal and extras. It then
	 * stores the new row id in the target and returns it. The id is -1 when the database is
	 * unavailable or the insert fails. Kind 24 returns -1 at once and leaves the target's id
	 * unchanged.
	 */
	private final int insertTarget(BaseTarget target) {

		// live tracks are not stored
		if(target.matchesKind(24)) return -1;
		
		// For kinds that targetValues does not handle, this is empty, and the insert is left to
		// SQLiteDatabase's handling of empty values.
		ContentValues values = targetValues(target);
		
		int index = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			// SQLiteDatabase.insert returns the new rowid, or -1 on error. It is narrowed to int,
			// which matches every other id in this class.
			index = (int) db.insert("targets", null, values);
	
			int kind = target.getKind();
			// Only these two kinds carry a submittal. Other kinds write only their targets row.
			if(kind == 1024 ||
			   kind == 2056) {
				SubmittalData submittal = target.getSubmittal();
				if(submittal != null) {
					values = new ContentValues();			
					// Links the submittal to the targets row just inserted. getSubmittalData and
					// setSubmittalDataItems match on this column.
					values.put("observationLocalId" , index);
					values.put("submittal_id" , submittal.getSubmittalId());
					values.put("submitter_live_id" , submittal.getUserId());
					values.put("submittal_book_id" , submittal.getBookId());
					values.put("submittal_form_id" , submittal.getQuantity());
					values.put("isrescue_point" , submittal.getFinished());
					// The submittals row id is kept as the submittal's weight. saveTarget uses it
					// to update exactly this row.
					int weightId = (int) db.insert("submittals", null, values);
					submittal.setWeight(weightId);
	
					Hashtable<String, String> e = submittal.getExtras();
					if(e != null) {
						// Each non-null extra becomes one submittalData row tagged with the target
						// id. Duplicate keys cannot occur, because the source is a Hashtable.
						for (String key : e.keySet()) {   
							String val = e.get(key);
							if(val != null) {
								values = new ContentValues();
								values.put("observationLocalId" , index);
								values.put("key" , key);
								values.put("value" , val);
								db.insert("submittalData", null, values);
							}
					    }	
					}			
				}			
			} 
		}
		// Runs even when the insert failed, so the target then carries -1 and is treated as
		// unsaved by the other save methods.
		target.setTargetId(index);
		return index;
	}

    /**
     * Updates only live-service columns, phone_number and device_type of an already-saved row.
     * Targets with id -1 are skipped. Any exception is logged and swallowed, so callers get no
     * failure signal.
     */
    public final void updateLiveUserData(final TrackerBase t) {
		int id = t.getTargetId();
		if(id == -1) return;
		try {
			ContentValues values = new ContentValues();
			LiveData liveData = t.getLiveData();
			if(liveData != null) {
				values.put("live_id", liveData.getDeviceId());
				values.put("live_username", liveData.getPublishName());
				values.put("live_displayname", liveData.getDisplayName());
				values.put("live_pswd_admin", liveData.getOwnPassword());
				values.put("live_pswd_viewer", liveData.getObservePassword());
				values.put("live_status", liveData.getRegStatus());
				values.put("live_last_status", liveData.getLastStatus());
				values.put("live_is_tele2", liveData.getTele2());
				values.put("live_share", liveData.isAllowObserving());
				values.put("live_ignoregpstime", liveData.isIgnoreGpsTime());
				// The name column is overwritten with the live display name, so the label shown
				// after the next load follows the live data.
				values.put("name" , liveData.getDisplayName());	
				values.put("live_subscriptioncode", liveData.getStatus());
			}
			values.put("phone_number" , t.getTitle());
			values.put("device_type" , t.getDeviceType());
			
				values.put("live_sw_version" , liveData.getSwVersion());
				values.put("live_useroverride", liveData.isReady());


			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {
				db.update("targets", values, 
						  "id" + "=?", new String[]{Integer.toString(id)});
			}
		}  
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("updateTargetLiveUserData() IllegalStateException "+e);	}
		catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.error("updateTargetLiveUserData() Exception "+e); }
	}

    /**
     * Writes only the group-membership JSON of a saved target. A target with id -1 is ignored.
     * SQLite and IllegalState errors are logged and not rethrown.
     */
    public final void saveMembershipData(BaseTarget t) {
        int id = t.getTargetId();
        if (id == -1) return;
        try {
            ContentValues values = new ContentValues();
            values.put("groupMembershipiData" , t.groupsToJson());
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.update("targets", values,
                        "id" + "=?", new String[]{Integer.toString(id)});
            }
        } catch (SQLiteException e) {
            if (TrackerConstants.loggingEnabled) logger.error("saveTargetSyncData() SQLiteException "+e);
        } catch (IllegalStateException e) {
            if (TrackerConstants.loggingEnabled) logger.error("saveTargetSyncData() IllegalStateException "+e);
        }
    }


    /**
     * Writes only the sync_* columns of a saved target, with the same mapping targetValues uses.
     * Targets with id -1 are skipped.
     */
    public final void saveSyncData(BaseTarget t) {
        
        int id = t.getTargetId();
		if(id == -1) return;
		try {
			ContentValues values = new ContentValues();	
			SyncData sync = t.getSync();
			if(sync != null) {
				values.put("sync_id" , sync.getServerId());
				values.put("sync_done" , sync.isActive());
				values.put("sync_created" , sync.getMinTime());
				values.put("sync_modified" , sync.getMaxTime());
				values.put("sync_owner" , sync.getInterval());
				values.put("sync_groups" , sync.getIdList());
				values.put("sync_friends" , sync.getPairIdList());
			}			
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {
				db.update("targets", values, 
						  "id" + "=?", new String[]{Integer.toString(id)});
			}
		} 
		catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("saveTargetSyncData() SQLiteException "+e); }    
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("saveTargetSyncData() IllegalStateException "+e); }
	}

	/**
	 * A group with index -1 is inserted, and its new row id, or -1 on failure, becomes its index.
	 * Any other index updates that row. Both paths return the resulting index.
	 */
	public final int saveGroup(final Group g) {
		int id = g.getIndex();
		// On update, any exception, including one raised while building the values, is logged. The
		// existing index is still returned.
		if(id != -1) {
			g.setIndex(id);
			try {
				ContentValues values = groupValues(g);	
				SQLiteDatabase db = this.getWritableDatabase();
				if(db != null) {
					db.update("groups", values, 
							"id" + "=?", new String[]{Integer.toString(g.getIndex())});
				}
			}
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("updateGroup() IllegalStateException "+e);	}
			catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.error("updateGroup() Exception "+e); }
			return id;
		} else {
			// This branch has no try, so exceptions from groupValues or the insert reach the
			// caller.
			ContentValues values = groupValues(g);
			SQLiteDatabase db = this.getWritableDatabase();
			int index = -1;
			if(db != null) {
				index = (int) db.insert("groups", null, values);
			}
			g.setIndex(index);
			return index;
		}
	}
	
	/**
	 * Returns the row id the target ends up stored under. An unsaved target is first matched to an
	 * existing row by findTargetId. When no row matches, or the match is the own target's row, a
	 * new row is inserted. Otherwise the row, its submittal and its existing extras are updated.
	 * Pins and zones that match a row only take that id and are not rewritten.
	 */
	public final int saveTarget(final BaseTarget t) {

		int kind = t.getKind();
		int id = t.getTargetId();

		// A target that already has an id skips lookup and goes straight to the update path.
		if(id == -1) {
			switch(kind) {
			case 1:
			case 2:
				// Removable targets are matched only by live id, live user name and sync server
				// id. The others may also match by phone number. For example, a non-removable
				// tracker with no live or sync ids but phone "123" matches any row with that phone
				// number.
				if(t.isRemovable())
					id = findTargetId(t.getLiveData().getDeviceId(), t.getLiveData().getPublishName(), t.getSync().getServerId(), null);
				else
					id = findTargetId(t.getLiveData().getDeviceId(), t.getLiveData().getPublishName(), t.getSync().getServerId(), t.getTitle());
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 1024:
			case 2056:
					// These kinds match only by sync server id. A server id of 0 or less adds no
					// condition, so findTargetId returns -1 and the target is inserted.
					id = findTargetId(-1, null, t.getSync().getServerId(), null);
				break;
			default:
				break;
			}
		}

		// The matched id is looked up among the targets already held in memory by TargetService.
		// This stops a match on the own target's row, for example through a shared phone number,
		// from overwriting that row.
		boolean tracker = false;
		TargetService service = TRSWApplication.getTargetService();
		if(service != null) {
			BaseTarget nt = service.findTargetById(id);
			// When there is no service, or it does not know the id, the match is used as it
			// stands.
			if(nt != null && nt.matchesKind(16)) {
				tracker = true;
			}
		}
		
		if(id == -1 || tracker) {
			return insertTarget(t);
		}
		t.setTargetId(id);
		
		// pins and zones are not updated
		if(!(t instanceof PinTarget) && !t.isZone()) {
			try {
				ContentValues values = targetValues(t);
				// An empty value set, from kinds targetValues does not handle, leaves the row
				// untouched. The matched id is still returned.
				if(values.size() == 0) return id;
				SQLiteDatabase db = this.getWritableDatabase();
				if(db != null) {
					db.update("targets", values, "id" + "=?", new String[]{Integer.toString(t.getTargetId())});
					SubmittalData m = t.getSubmittal();
					if(m != null) {
						values = new ContentValues();		
						values.put("submittal_id" , m.getSubmittalId());
						values.put("submitter_live_id" , m.getUserId());
						values.put("submittal_book_id" , m.getBookId());
						values.put("submittal_form_id" , m.getQuantity());
						values.put("isrescue_point" , m.getFinished());
						// The submittals row is found by the weight id that insertTarget or
						// getSubmittalData stored. It is not found by observationLocalId.
						String[] args = new String[]{Integer.toString(m.getWeight())};
						db.update("submittals", values, "id" + "=?", args);
						
						Hashtable<String, String> e = m.getExtras();
						if(e != null) {
							for (String key : e.keySet()) {   
								String val = e.get(key);
								if(val != null) {
									values = new ContentValues();
									values.put("observationLocalId" , t.getTargetId());
									values.put("key" , key);
									values.put("value" , val);
									// An UPDATE only changes extras that already have a row for
									// this target and key. A key that was not stored at insert
									// time is not added here.
									db.update("submittalData", values, "observationLocalId" + "=? AND " + "key" + "=?", new String[]{Integer.toString(t.getTargetId()), key});
								}
						    }	
						}
					}
				}
			}
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("updateTarget() IllegalStateException "+e);	}
			catch (Exception e) { if (TrackerConstants.loggingEnabled) logger.error("updateTarget() Exception "+e); }
		}
		return id;
	}
	
	/**
	 * Deletes the targets row, the tracking row with the same id, and the track_<id> table.
	 * Returns true only if a targets row was deleted. Ids of 0 or less return false without
	 * touching the database.
	 */
	public final boolean removeTarget2(final BaseTarget t) {
		if(TrackerConstants.loggingEnabled) logger.debug("removeTarget() >> "+t.getLabel());
		if(t.getTargetId() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {				
				// Only the count from the targets table decides the return value. A missing
				// tracking row does not affect it.
				int count = db.delete("targets", "id=" + t.getTargetId(), null);
				db.delete("tracking", "id=" + t.getTargetId(), null);
				String trackTable = String.format("track_%s",t.getTargetId());
				try {
					db.execSQL("DROP TABLE IF EXISTS " + trackTable + ";");
					trackTable = String.format("track_%s",t.getTargetId());
					db.execSQL("DROP TABLE IF EXISTS " + trackTable + ";");
				}
				catch( SQLiteException e) {
					if(TrackerConstants.loggingEnabled) logger.error("removeTarget() >> "+t.getLabel());
				}				
				return count > 0 ? true : false;
			}
		}
		return false;
	}

	/**
	 * Deletes the groups row at the group's index. Returns false for index -1, for a missing
	 * database, or when no row had that id.
	 */
	public final boolean removeGroup2(final Group g) {
		if(TrackerConstants.loggingEnabled) logger.error("removeGroup() >> "+g.getLabel());
		if(g.getIndex() != -1) {
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {
				int count = db.delete("groups", "id=" + g.getIndex(), null);
				return count > 0 ? true : false;
			}
		}
		return false;
	}
	
	/**
	 * Maps a Group onto the groups columns. getGroups reads the same columns back into the Group
	 * constructor.
	 */
	private static ContentValues groupValues(final Group g) {
		ContentValues values = new ContentValues();
		values.put("name", g.getName());
		values.put("live_displayname" , g.getLabel());
		values.put("live_pswd_admin" , g.getCode());
		values.put("live_id" , g.getGroupId());
		values.put("description" , g.getKey());
		values.put("sync_created" , g.getTimestamp());
		values.put("joindateownpos" , g.getUpdatedTime());
		// The sequence is stored as an integer. A string that Integer.parseInt cannot read throws
		// NumberFormatException from here.
		values.put("phonesharedownpos" , Integer.parseInt(g.getSequence()));
		// The hidden flag is written to both sync_modified and groupsubscribed. getGroups restores
		// it from groupsubscribed only.
		values.put("sync_modified" , g.getHiddenFlag());
        values.put("memberIds" , g.toMemberIdsJson());
        values.put("targetIds" , g.toTargetIdsJson());
        values.put("groupsubscribed", g.getHiddenFlag());
		return values;
	}
	
	/**
	 * Builds the column values stored for a target, depending on its kind.
	 */
	private static ContentValues targetValues(final BaseTarget t) {
		ContentValues values = new ContentValues();
		
		// Every handled case writes its own type code. Kinds without a case, including 24, return
		// an empty set. saveTarget treats that as nothing to update.
		switch(t.getKind()) {
			// The own target stores only identity, group, sync and live columns. It has no colour,
			// icon or location.
			case 16: {
				values.put("type" , t.getKind());
				values.put("phone_number" , t.getTitle());

				values.put("groupMembershipiData" , t.groupsToJson());

				SyncData sync = t.getSync();
				if(sync != null) {
					values.put("sync_id" , sync.getServerId());
					values.put("sync_done" , sync.isActive());
					values.put("sync_created" , sync.getMinTime());
					values.put("sync_modified" , sync.getMaxTime());
					values.put("sync_owner" , sync.getInterval());
					values.put("sync_groups" , sync.getIdList());
					values.put("sync_friends" , sync.getPairIdList());
				}					
				LiveData liveData = t.getLiveData();
				if(liveData != null) {
					values.put("live_id", liveData.getDeviceId());
				    values.put("live_username", liveData.getPublishName());
					values.put("live_displayname", liveData.getDisplayName());
					values.put("live_pswd_admin", liveData.getOwnPassword());
					values.put("live_pswd_viewer", liveData.getObservePassword());
					values.put("live_status", liveData.getRegStatus());
					values.put("live_share", liveData.isAllowObserving());
					values.put("live_ignoregpstime", liveData.isIgnoreGpsTime());
				}
			break;
			}

			case 1024: {
				values.put("type" , t.getKind());
				values.put("name" , t.getDisplayLabel());
				GeoPoint point = t.getLocation();
				// Location is stored as latitude and longitude joined by a semicolon. For example,
				// latitude 59.3 and longitude 18.1 become "59.3;18.1", which the loaders hand to
				// GeoPoint.parse.
				if(point != null) values.put("geopoint" , point.getLatitude()+ ";" + point.getLongitude());
				values.put("color_inline" , t.getFillColor());
				values.put("color_outline" , t.getStrokeColor());
				values.put("icon_id" , t.getIconIndex());
				values.put("show_on_map_and_subscribe" , t.isEnabled());
			break;
			}

			case 2056: {
				values.put("type" , t.getKind());
				values.put("name" , t.getDisplayLabel());
				values.put("line_type" , t.getDrawFlags());
				values.put("color_inline" , t.getFillColor());
				values.put("color_outline" , t.getStrokeColor());
				values.put("show_on_map_and_subscribe" , t.isEnabled());
			break;
			}

			// Kind 1 also writes emg_message, live_sw_version and live_useroverride. Kind 2 below
			// writes loc_auth instead and leaves those three out.
			case 1: {
				values.put("type" , t.getKind());
				values.put("device_type" , t.getDeviceType());
				values.put("name" , t.getDisplayLabel());
				values.put("phone_number" , t.getTitle());
				values.put("color_inline" , t.getFillColor());
				values.put("color_outline" , t.getStrokeColor());
				values.put("icon_id" , t.getIconIndex());
				values.put("show_on_map_and_subscribe" , t.isEnabled());
				values.put("groupMembershipiData" , t.groupsToJson());
				values.put("emg_message" , t.getEmgMessage());

				SyncData sync = t.getSync();
				if(sync != null) {
					values.put("sync_id" , sync.getServerId());
					values.put("sync_done" , sync.isActive());
					values.put("sync_created" , sync.getMinTime());
					values.put("sync_modified" , sync.getMaxTime());
					values.put("sync_owner" , sync.getInterval());
					values.put("sync_groups" , sync.getIdList());
					values.put("sync_friends" , sync.getPairIdList());
				}
				LiveData liveData = t.getLiveData();
				if(liveData != null) {
					values.put("live_id", liveData.getDeviceId());
				    values.put("live_username", liveData.getPublishName());
					values.put("live_displayname", liveData.getDisplayName());
					values.put("live_pswd_admin", liveData.getOwnPassword());
					values.put("live_pswd_viewer", liveData.getObservePassword());
					values.put("live_status", liveData.getRegStatus());
					values.put("live_share", liveData.isAllowObserving());
					values.put("live_ignoregpstime", liveData.isIgnoreGpsTime());
					values.put("live_last_status", liveData.getLastStatus());
					values.put("live_is_tele2", liveData.getTele2());
					values.put("live_sw_version" , liveData.getSwVersion());
					values.put("live_subscriptioncode", liveData.getStatus());
					values.put("live_useroverride", liveData.isReady());
				}
				break;
			}

			case 2: {
				values.put("type" , t.getKind());
				values.put("device_type" , t.getDeviceType());
				values.put("name" , t.getDisplayLabel());
				values.put("phone_number" , t.getTitle());
				values.put("color_inline" , t.getFillColor());
				values.put("color_outline" , t.getStrokeColor());
				// Read back as the last LegacyTracker constructor argument in the loaders.
				values.put("loc_auth" , t.isLocked());
				values.put("icon_id" , t.getIconIndex());
				values.put("show_on_map_and_subscribe" , t.isEnabled());

				values.put("groupMembershipiData" , t.groupsToJson());
				
				SyncData sync = t.getSync();
				if(sync != null) {
					values.put("sync_id" , sync.getServerId());
					values.put("sync_done" , sync.isActive());
					values.put("sync_created" , sync.getMinTime());
					values.put("sync_modified" , sync.getMaxTime());
					values.put("sync_owner" , sync.getInterval());
					values.put("sync_groups" , sync.getIdList());
					values.put("sync_friends" , sync.getPairIdList());
				}			
				LiveData liveData = t.getLiveData();
				if(liveData != null) {
					values.put("live_id", liveData.getDeviceId());
				    values.put("live_username", liveData.getPublishName());
					values.put("live_displayname", liveData.getDisplayName());
					values.put("live_pswd_admin", liveData.getOwnPassword());
					values.put("live_pswd_viewer", liveData.getObservePassword());
					values.put("live_status", liveData.getRegStatus());
					values.put("live_last_status", liveData.getLastStatus());
					values.put("live_is_tele2", liveData.getTele2());
					values.put("live_share", liveData.isAllowObserving());
					values.put("live_subscriptioncode", liveData.getStatus());
					values.put("live_ignoregpstime", liveData.isIgnoreGpsTime());
				}
				break;
			}
		
			// Kind 4 keeps its address in the description column. Both loaders pass that column
			// back to LocatedTarget.
			case 4: {
				values.put("type" , t.getKind());
				values.put("name" , t.getDisplayLabel());
				values.put("description" , t.getAddress());
				GeoPoint point = t.getLocation();
				if(point != null) values.put("geopoint" , point.getLatitude()+ ";" + point.getLongitude());
				values.put("color_inline" , t.getFillColor());
				values.put("color_outline" , t.getStrokeColor());
				values.put("icon_id" , t.getIconIndex());
				values.put("show_on_map_and_subscribe" , t.isEnabled());
				
				SyncData sync = t.getSync();
				if(sync != null) {
					values.put("sync_id" , sync.getServerId());
					values.put("sync_done" , sync.isActive());
					values.put("sync_created" , sync.getMinTime());
					values.put("sync_modified" , sync.getMaxTime());
					values.put("sync_owner" , sync.getInterval());
					values.put("sync_groups" , sync.getIdList());
					values.put("sync_friends" , sync.getPairIdList());
				}						
			break;
			}
		
			case 5:
    		case 6:
    		case 7: {
				values.put("type" , t.getKind());
				values.put("name" , t.getDisplayLabel());
				values.put("line_type" , t.getDrawFlags());
				values.put("color_inline" , t.getFillColor());
				values.put("color_outline" , t.getStrokeColor());      
				values.put("show_on_map_and_subscribe" , t.isEnabled());
				// Stored as the text form of getData(). loadTargets parses it back with new
				// JSONObject.
				values.put("meta_data", t.getData().toString());
                values.put("description" , t.getAddress());
				// hasError() is saved into isMultiLine. loadTargets passes that column back as the
				// last ObservationBook2 argument, true when it is 1.
				values.put("isMultiLine", t.hasError());
				
				SyncData sync = t.getSync();
				if(sync != null) {
					values.put("sync_id" , sync.getServerId());
					values.put("sync_done" , sync.isActive());
					values.put("sync_created" , sync.getMinTime());
					values.put("sync_modified" , sync.getMaxTime());
					values.put("sync_owner" , sync.getInterval());
					values.put("sync_groups" , sync.getIdList());
					values.put("sync_friends" , sync.getPairIdList());
				}
			break;	
			}

			default:
			break;
		}
		
		return values;
	}

	/**
	 * Builds a WHERE clause that ORs together one condition per usable key: live_id above 0,
	 * non-null live_username, sync_id above 0 and non-null phone_number. It returns the id of a
	 * matching targets row, or -1 when no key is usable or nothing matches.
	 */
	private final int findTargetId(int liveDevId, String liveDevName, int serverId, String number) {

		StringBuilder t = new StringBuilder();
		List<String> values = new ArrayList<String>(3);

		// Tracks whether a term is already present, so "OR " only goes between terms. The phone
		// number is always the last term, so the flag is not updated after it.
		boolean hasCond = false;
		if(liveDevId > 0) {
			t.append("live_id" + "=? ");
			values.add(String.valueOf(liveDevId));

			hasCond = true;

		}

		if(liveDevName != null) {
			if(hasCond) {
				t.append("OR ");
			}
			t.append("live_username" + "=? ");
			values.add(liveDevName);
			hasCond = true;
		}

		if(serverId > 0) {
			if(hasCond) {
				t.append("OR ");
			}
			t.append("sync_id" + "=? ");
			values.add(String.valueOf(serverId));
			hasCond = true;
		}

		if(number != null) {
			if(hasCond) {
				t.append("OR ");
			}
			t.append("phone_number" + "=? ");
			values.add(String.valueOf(number));
		}

		// For example, live id 42, name null, server id 7 and number "123" give "live_id=? OR
		// sync_id=? OR phone_number=? " with arguments {"42","7","123"}.
		int size = values.size();
		if(size > 0) {
			int id = -1;
			Cursor cursor = null;
			String[] k = new String[size];
			for (int c = 0; c < size; c++) {
				k[c] = values.get(c);
			}

			SQLiteDatabase db = this.getReadableDatabase();
			if(db != null) {
				// There is no ORDER BY, so when several rows match, which id comes back depends on
				// SQLite's row order.
				cursor = db.query("targets",
						new String[] {"id"},
						t.toString(), k, null, null, null, null);
			}

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					id = cursor.getInt(cursor.getColumnIndex("id"));
				}
				cursor.close();
			}
			return id;
		}
		return -1;
	}

	/**
	 * Returns every non-own target built by loadTargets, or null when the database is unavailable
	 * or an IllegalStateException occurs.
	 */
	public final Collection<BaseTarget> getTargets2() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			if(db != null) {
				return loadTargets(db);
			}
		} 
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("getTargets() IllegalStateException "+e); }
		return null;
	}

	/**
	 * Builds one Group per groups row and restores its hidden flag. Returns null when the query
	 * yields no cursor or an IllegalStateException is thrown.
	 */
	public final Collection<Group> getGroups() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null) {

				Collection<Group> groups = new ArrayList<Group>(10);
				DatabaseUtils.queryNumEntries(db, "groups");

				Cursor cursor = null;
				if (db != null) {
					cursor = db.query("groups",
							new String[]{"id",
									"name",
									"live_displayname",
									"live_pswd_admin",
									"live_id",
									"description",
									"sync_created",
									"joindateownpos",
									"phonesharedownpos",
									"sync_modified",
									"groupsubscribed",
									"memberIds",
									"targetIds"
							}, null, null, null, null, null, null);
				}

				if (cursor != null) {

					while (cursor.moveToNext()) {

						// The argument order differs from the column order in groupValues. The two
						// timestamps are read with getLong, and phonesharedownpos is read back as
						// an int.
						Group group = new Group(cursor.getInt(cursor.getColumnIndex("id")),
								cursor.getString(cursor.getColumnIndex("name")),
								cursor.getString(cursor.getColumnIndex("live_displayname")),
								cursor.getString(cursor.getColumnIndex("live_pswd_admin")),
								cursor.getLong(cursor.getColumnIndex("sync_created")),
								cursor.getInt(cursor.getColumnIndex("live_id")),
								cursor.getString(cursor.getColumnIndex("description")),
								cursor.getLong(cursor.getColumnIndex("joindateownpos")),
								cursor.getInt(cursor.getColumnIndex("phonesharedownpos")),
								cursor.getString(cursor.getColumnIndex("targetIds")),
								cursor.getString(cursor.getColumnIndex("memberIds")));
						groups.add(group);

						// The hidden flag comes from groupsubscribed. A stored value other than 1
						// means not hidden.
						boolean bb_temp = (cursor.getInt(cursor.getColumnIndex("groupsubscribed"))) == 1;
						group.setHidden( bb_temp);

					}
					cursor.close();
					return groups;
				}
			}
		}
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("getTargets() IllegalStateException "+e); }
		return null;
	}

	/**
	 * Static loader used during upgrades on the database that onUpgrade receives. It reads only
	 * identity, colour, location and line columns, so the objects carry no sync, live or enabled
	 * state. Unlike loadTargets, it includes the type 16 row.
	 */
	private static Collection<BaseTarget> loadTargetsBasic(SQLiteDatabase db) {
		
		Collection<BaseTarget> targets = new ArrayList<BaseTarget>(10);
		Cursor cursor = null;
		if (db != null) {
			cursor = db.query("targets", 
							   new String[] { "id",
							   				  "phone_number",
							   				  "type",
							   				  "device_type",
							   				  "name",
							   				  "phone_number",
							   				  "color_inline",
							   				  "color_outline",
							   				  "loc_auth",
							   				  "geopoint",
							   				  "icon_id",
							   				  "line_type",
                                              "description"
							   			 }, 
							   null, null, null, null, null, null);
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				int kind = cursor.getInt(cursor.getColumnIndex("type"));
				// Rows whose type has no case here, such as 1024 submittals' companions of kind
				// 2056, are skipped.
				switch(kind) {					
					case 16:
						targets.add(new TargetRepository(cursor.getInt(cursor.getColumnIndex("id")),
										cursor.getString(cursor.getColumnIndex("name")),
										cursor.getString(cursor.getColumnIndex("phone_number"))
										));
						break;
					case 1:	
							targets.add(new BasicTracker(cursor.getInt(cursor.getColumnIndex("id")),
														  cursor.getInt(cursor.getColumnIndex("device_type")),
													  	  cursor.getString(cursor.getColumnIndex("name")),
														  cursor.getInt(cursor.getColumnIndex("color_inline")),
														  cursor.getInt(cursor.getColumnIndex("color_outline")),
														  cursor.getString(cursor.getColumnIndex("phone_number")),
														  cursor.getInt(cursor.getColumnIndex("icon_id"))
														 ));		
						break;				
					case 2:
						targets.add(new LegacyTracker(cursor.getInt(cursor.getColumnIndex("id")),
								  cursor.getInt(cursor.getColumnIndex("device_type")),
							  	  cursor.getString(cursor.getColumnIndex("name")),
								  cursor.getInt(cursor.getColumnIndex("color_inline")),
								  cursor.getInt(cursor.getColumnIndex("color_outline")),
								  cursor.getString(cursor.getColumnIndex("phone_number")),
								  cursor.getInt(cursor.getColumnIndex("icon_id")),
								  cursor.getInt(cursor.getColumnIndex("loc_auth"))
								 ));		
						break;
					case 1024: {
						// Starts at (0,0) and then takes the stored "lat;lon" text through
						// GeoPoint.parse.
						GeoPoint p = new GeoPoint(0,0);
						p.parse(cursor.getString(cursor.getColumnIndex("geopoint")));			
						targets.add(new MarkerTarget(cursor.getInt(cursor.getColumnIndex("id")), 
								   cursor.getString(cursor.getColumnIndex("name")),
								   p,
								   cursor.getInt(cursor.getColumnIndex("color_inline")),
								   cursor.getInt(cursor.getColumnIndex("color_outline")),
								   cursor.getInt(cursor.getColumnIndex("icon_id"))
								  ));
						break;
					}
					case 4: {
						GeoPoint p = new GeoPoint(0,0);
						p.parse(cursor.getString(cursor.getColumnIndex("geopoint")));	
						LocatedTarget lt = new LocatedTarget(cursor.getInt(cursor.getColumnIndex("id")), 
								      cursor.getString(cursor.getColumnIndex("name")),
								      p,
								      cursor.getInt(cursor.getColumnIndex("color_inline")),
								      cursor.getInt(cursor.getColumnIndex("color_outline")),
								      cursor.getInt(cursor.getColumnIndex("icon_id")),
                                      cursor.getString(cursor.getColumnIndex("description"))
								     );
						targets.add(lt);
						break;
					}
						
					case 5:
    				case 6:
    				case 7: {
						// The kind value itself is passed in, so one constructor covers types 5, 6
						// and 7.
						ObservationBook2 book = new ObservationBook2(cursor.getInt(cursor.getColumnIndex("id")), 
								   kind,
								   cursor.getString(cursor.getColumnIndex("name")),
								   cursor.getInt(cursor.getColumnIndex("color_inline")),
								   cursor.getInt(cursor.getColumnIndex("color_outline")),
								   cursor.getInt(cursor.getColumnIndex("line_type"))
								  );
						book.setAddress(cursor.getString(cursor.getColumnIndex("description")));
						targets.add(book);
						break;
					}
				}
			}
			cursor.close();
			return targets;
		}
		return null;
	}
	
	/**
	 * Builds the full model for every targets row except type 16: sync, live data, groups,
	 * submittals and route start points. On the way it applies the upgrade steps that onUpgrade
	 * deferred to each target's track table. Returns null only when the query yields no cursor.
	 */
	private final Collection<BaseTarget> loadTargets(SQLiteDatabase db) {
		
		Collection<BaseTarget> targets = new ArrayList<BaseTarget>(10);		
		DatabaseUtils.queryNumEntries(db, "targets");
		Cursor cursor = null;
		if (db != null) {			
			// Type 16 is excluded because loadOwnTarget builds that row separately.
			cursor = db.query("targets", 
							   new String[] { "id",
							   				  "phone_number",
							   				  "type",
							   				  "device_type",
							   				  "name",
							   				  "phone_number",
							   				  "color_inline",
							   				  "color_outline",							   				  
							   				  "loc_auth",
							   				  "geopoint",
							   				  "icon_id",
							   				  "line_type",
							   				  "show_on_map_and_subscribe",
							   				  "meta_data",
							   				  "isMultiLine",
                                              "description",
                                              "groupMembershipiData",
                                              "emg_message",
							   				 
							   				  "sync_id",
							   				  "sync_done",
							   				  "sync_created",
							   				  "sync_modified",
							   				  "sync_owner",
							   				  "sync_groups",
							   				  "sync_friends",
							   			
							   				  "live_id",
							   				  "live_username",
							   				  "live_displayname",
							   				  "live_pswd_admin",
							   				  "live_pswd_viewer",
							   				  "live_status",
							   				  "live_share",
											  "live_last_status",
											  "live_is_tele2",
											  "live_sw_version",
											  "live_subscriptioncode",
											  "live_ignoregpstime",
											  "live_useroverride"

									 },
							   "type" + "!=?", 
							   new String[]{"16"}, null, null, null, null);							 
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {

				int kind = cursor.getInt(cursor.getColumnIndex("type"));
				switch(kind) {	
	
				// This branch builds the kind 1 tracker with the full LiveData constructor,
				// including sw version, last status and useroverride, then adds any pending
				// track-table columns.
				case 1: {
							BasicTracker basic = new BasicTracker(cursor.getInt(cursor.getColumnIndex("id")),
											  cursor.getInt(cursor.getColumnIndex("device_type")),
										  	cursor.getString(cursor.getColumnIndex("name")),
											  cursor.getInt(cursor.getColumnIndex("color_inline")),
											  cursor.getInt(cursor.getColumnIndex("color_outline")),
											  cursor.getString(cursor.getColumnIndex("phone_number")),
											  cursor.getInt(cursor.getColumnIndex("icon_id"))
													 );

							basic.setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);					
	
								SyncData sync = new SyncData(cursor.getInt(cursor.getColumnIndex("sync_id")),
																cursor.getInt(cursor.getColumnIndex("sync_done")) == 1,
																cursor.getInt(cursor.getColumnIndex("sync_created")),
																cursor.getInt(cursor.getColumnIndex("sync_modified")),	
																cursor.getInt(cursor.getColumnIndex("sync_owner")),																
																cursor.getString(cursor.getColumnIndex("sync_groups")),
																cursor.getString(cursor.getColumnIndex("sync_friends"))
														   );
								basic.setSync(sync);	
								
								// Same normalisation as in loadOwnTarget: an id of 0 or less
								// becomes -1.
								int dev_id = cursor.getInt(cursor.getColumnIndex("live_id"));
								LiveData liveData = new LiveData( dev_id > 0 ? dev_id : -1,					        
									        						cursor.getString(cursor.getColumnIndex("live_username")),
									        						cursor.getString(cursor.getColumnIndex("live_displayname")),
									        						cursor.getString(cursor.getColumnIndex("live_pswd_admin")),
									        						cursor.getString(cursor.getColumnIndex("live_pswd_viewer")),
									        						cursor.getInt(cursor.getColumnIndex("live_status")),
																	cursor.getInt(cursor.getColumnIndex("live_last_status")),
																	cursor.getInt(cursor.getColumnIndex("live_is_tele2")),
									        						cursor.getInt(cursor.getColumnIndex("live_share")) == 1,
																	cursor.getString(cursor.getColumnIndex("live_sw_version")),
									        						cursor.getInt(cursor.getColumnIndex("live_subscriptioncode")),
																	cursor.getInt(cursor.getColumnIndex("live_ignoregpstime")) == 1
																	);
								// Restores the flag that targetValues saves from isReady().
								liveData.setReady(cursor.getInt(cursor.getColumnIndex("live_useroverride")) == 1);
								basic.setLiveData(liveData);


								// The emg_message column is handed to setDescription, the
								// counterpart of getEmgMessage in targetValues.
								String groups = cursor.getString(cursor.getColumnIndex("groupMembershipiData"));
								String emg_message = cursor.getString(cursor.getColumnIndex("emg_message"));
								basic.loadGroups(groups);
								basic.setDescription(emg_message);

								targets.add(basic);

								// Track-table upgrades run only after the tracker is added.
								// Failures are logged inside the helpers, so one target's missing
								// table does not stop the loop.
								if(updateBarksTable) {
									addBarksPerMin2Column(db, basic.getTargetId());
								}

								if(updateMovementColumns) {
									addMovementColumns(db, basic.getTargetId());
								}

								// Does the same ALTER as addFilepathColumn, written inline.
								if(updateFilepath){
									String trackTable = String.format("track_%s", basic.getTargetId());
									try {
										db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN filepath TEXT");
									} catch (Exception ex) {
										if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 30 version " + ex);
									}

								}
						break;
				}

					// After the add, this branch reaches the new LegacyTracker by copying the
					// collection to an array and taking its last entry. Its LiveData gets null for
					// the sw version, because kind 2 rows do not store one.
					case 2: {
						targets.add(new LegacyTracker(cursor.getInt(cursor.getColumnIndex("id")),
								  cursor.getInt(cursor.getColumnIndex("device_type")),
							  	  cursor.getString(cursor.getColumnIndex("name")),
								  cursor.getInt(cursor.getColumnIndex("color_inline")),
								  cursor.getInt(cursor.getColumnIndex("color_outline")),
								  cursor.getString(cursor.getColumnIndex("phone_number")),
								  cursor.getInt(cursor.getColumnIndex("icon_id")),
								  cursor.getInt(cursor.getColumnIndex("loc_auth"))
										 )); 
						((LegacyTracker)targets.toArray()[targets.size()-1]).setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);

						// Sync columns map in the same order as in every other loader: server id,
						// active flag, min time, max time, interval, id list, pair id list.
						SyncData sync = new SyncData(cursor.getInt(cursor.getColumnIndex("sync_id")),
								cursor.getInt(cursor.getColumnIndex("sync_done")) == 1,
								cursor.getInt(cursor.getColumnIndex("sync_created")),
								cursor.getInt(cursor.getColumnIndex("sync_modified")),
								cursor.getInt(cursor.getColumnIndex("sync_owner")),
								cursor.getString(cursor.getColumnIndex("sync_groups")),
								cursor.getString(cursor.getColumnIndex("sync_friends"))
						);
						(((LegacyTracker)targets.toArray()[targets.size()-1])).setSync(sync);
				
						int dev_id = cursor.getInt(cursor.getColumnIndex("live_id"));
				        (((LegacyTracker)targets.toArray()[targets.size()-1])).setLiveData(
								new LiveData(dev_id > 0 ? dev_id : -1,
				        						cursor.getString(cursor.getColumnIndex("live_username")),
				        						cursor.getString(cursor.getColumnIndex("live_displayname")),
				        						cursor.getString(cursor.getColumnIndex("live_pswd_admin")),
				        						cursor.getString(cursor.getColumnIndex("live_pswd_viewer")),
				        						cursor.getInt(cursor.getColumnIndex("live_status")),
												cursor.getInt(cursor.getColumnIndex("live_last_status")),
												cursor.getInt(cursor.getColumnIndex("live_is_tele2")),
				        						cursor.getInt(cursor.getColumnIndex("live_share")) == 1,
												null,
												cursor.getInt(cursor.getColumnIndex("live_subscriptioncode")),
												cursor.getInt(cursor.getColumnIndex("live_ignoregpstime")) == 1
				        					   ));

						String info = cursor.getString(cursor.getColumnIndex("groupMembershipiData"));
						((LegacyTracker)targets.toArray()[targets.size()-1]).loadGroups(info);
						if(updateBarksTable) {
							addBarksPerMin2Column(db, ((LegacyTracker)targets.toArray()[targets.size()-1]).getTargetId());
						}

						if(updateMovementColumns) {
							addMovementColumns(db, ((LegacyTracker)targets.toArray()[targets.size()-1]).getTargetId());
						}

						if(updateFilepath) {
							addFilepathColumn(db, ((LegacyTracker)targets.toArray()[targets.size()-1]).getTargetId());
						}

						break;
					}
					case 4: {
						GeoPoint p = new GeoPoint(0,0);
						p.parse(cursor.getString(cursor.getColumnIndex("geopoint")));			
						LocatedTarget located = new LocatedTarget(cursor.getInt(cursor.getColumnIndex("id")), 
								   cursor.getString(cursor.getColumnIndex("name")),
								   p,
								   cursor.getInt(cursor.getColumnIndex("color_inline")),
								   cursor.getInt(cursor.getColumnIndex("color_outline")),
								   cursor.getInt(cursor.getColumnIndex("icon_id")),
								   cursor.getString(cursor.getColumnIndex("description"))
								  );										
						located.setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);
						SyncData sync = new SyncData(cursor.getInt(cursor.getColumnIndex("sync_id")),
								cursor.getInt(cursor.getColumnIndex("sync_done")) == 1,
								cursor.getInt(cursor.getColumnIndex("sync_created")),
								cursor.getInt(cursor.getColumnIndex("sync_modified")),
								cursor.getInt(cursor.getColumnIndex("sync_owner")),
								cursor.getString(cursor.getColumnIndex("sync_groups")),
								cursor.getString(cursor.getColumnIndex("sync_friends"))
						);
						located.setSync(sync);
						targets.add(located);
						break;
					}
					// A marker row becomes an ObservationTarget only when its submittal exists and
					// getFinished() is 1. Otherwise it stays a MarkerTarget, which may hold a null
					// submittal.
					case 1024: {
						GeoPoint p = new GeoPoint(0,0);
						p.parse(cursor.getString(cursor.getColumnIndex("geopoint")));

						// Each call scans the whole submittals table, so loading n markers reads
						// that table n times.
						SubmittalData d = getSubmittalData(cursor.getInt(cursor.getColumnIndex("id")));
						if(d != null && d.getFinished() == 1) {
							targets.add(new ObservationTarget(cursor.getInt(cursor.getColumnIndex("id")),
											cursor.getString(cursor.getColumnIndex("name")),
											p,
											cursor.getInt(cursor.getColumnIndex("icon_id"))
											));

							(((ObservationTarget)targets.toArray()[targets.size()-1])).setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);
							(((ObservationTarget)targets.toArray()[targets.size()-1])).setSubmittal(d);
						} else {
							targets.add(new MarkerTarget(cursor.getInt(cursor.getColumnIndex("id")),
									cursor.getString(cursor.getColumnIndex("name")),
									p,
									cursor.getInt(cursor.getColumnIndex("color_inline")),
									cursor.getInt(cursor.getColumnIndex("color_outline")),
									cursor.getInt(cursor.getColumnIndex("icon_id"))
							));
							(((MarkerTarget)targets.toArray()[targets.size()-1])).setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);
							(((MarkerTarget)targets.toArray()[targets.size()-1])).setSubmittal(d);
						}

						break;	
					}
					// The type column is passed through to TrackTarget. The submittal attached
					// below may be null when none is stored.
					case 2056: {
						TrackTarget bookTarget = new TrackTarget(cursor.getInt(cursor.getColumnIndex("id")),
								cursor.getInt(cursor.getColumnIndex("type")),
								cursor.getString(cursor.getColumnIndex("name")),
								cursor.getInt(cursor.getColumnIndex("color_inline")),
								cursor.getInt(cursor.getColumnIndex("color_outline")),
								cursor.getInt(cursor.getColumnIndex("line_type"))
						);
						bookTarget.setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);
						// Looked up by the target's id, which the constructor took from the id
						// column.
						bookTarget.setSubmittal(getSubmittalData(bookTarget.getTargetId()));
						targets.add(bookTarget);
						break;
					}
					case 5:
    				case 6:
    				case 7: {
						// Empty or malformed meta_data leaves an empty JSONObject, so the book is
						// still built. A parse failure is only printed.
						JSONObject jsonObject  = new JSONObject();
						try {
							if(cursor.getString(cursor.getColumnIndex("meta_data")) != null)
								jsonObject  = new JSONObject(cursor.getString(cursor.getColumnIndex("meta_data")));
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
						
						ObservationBook2 p2 = new ObservationBook2(cursor.getInt(cursor.getColumnIndex("id")), 
								   cursor.getInt(cursor.getColumnIndex("type")),
								   cursor.getString(cursor.getColumnIndex("name")),
								   cursor.getInt(cursor.getColumnIndex("color_inline")),
								   cursor.getInt(cursor.getColumnIndex("color_outline")),
								   cursor.getInt(cursor.getColumnIndex("line_type")),
								   jsonObject,
								   cursor.getInt(cursor.getColumnIndex("isMultiLine")) == 1
								   );
						
						p2.setAddress(cursor.getString(cursor.getColumnIndex("description")));
						
						(((ObservationBook2)p2)).setEnabled(cursor.getInt(cursor.getColumnIndex("show_on_map_and_subscribe")) == 1);
						
						// Route tables get the segment-end column that saveRoute and loadRoute
						// rely on.
						if(updateRouteTable) {
							String trackTable = String.format("track_%s", p2.getTargetId());
							try {
							db.execSQL("ALTER TABLE "+trackTable+" ADD COLUMN key_end_of_line_segment INTEGER");
							} catch(Exception ex) {
								if (TrackerConstants.loggingEnabled)
									logger.debug("getTargets(): mUpdateRouteTable == true: " + ex);
							}
						}
						
						SyncData sync = new SyncData(cursor.getInt(cursor.getColumnIndex("sync_id")),
								cursor.getInt(cursor.getColumnIndex("sync_done")) == 1,
								cursor.getInt(cursor.getColumnIndex("sync_created")),
								cursor.getInt(cursor.getColumnIndex("sync_modified")),	
								cursor.getInt(cursor.getColumnIndex("sync_owner")),																
								cursor.getString(cursor.getColumnIndex("sync_groups")),
								cursor.getString(cursor.getColumnIndex("sync_friends"))
								);
						p2.setSync(sync);
						
						// The earliest stored point, by timestamp, becomes the start point. A
						// missing track table yields null, and the start point is left unset.
						if(!p2.isInfoVisible()) {
							TrackPoint p3 = getFirstRoutePoint(p2.getTargetId());
							if(p3 != null) {
								p2.setStartPoint(p3);
							}
						}
						
						targets.add(p2);						
						break;					
					}
				}				
			}
			cursor.close();
			return targets;
		}
		return null;
	}

	/**
	 * Replaces the whole track_<id> table with the given points. It drops the table, recreates it
	 * with the short route layout, and inserts the points in list order. Null points are skipped.
	 * An error during the inserts stops the remaining points, keeps the ones already written, and
	 * is logged.
	 */
	public final void saveRoute(final int targetId, final List<TrackPoint> route) {

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {					
				String trackTable = String.format("track_%s", targetId);
				
				// Dropping first means any longer layout, as created by addTrackPoint2, is
				// replaced by the route layout.
				db.execSQL("DROP TABLE IF EXISTS " + trackTable + ";");
				
				String createQuery = "CREATE TABLE IF NOT EXISTS "+trackTable+" ("
						+"id INTEGER PRIMARY KEY,"
						+"type INTEGER,"
					  	+"timestamp INTEGER,"
					  	+"latitude REAL,"
						+"longitude REAL,"			
						+"key_end_of_line_segment INTEGER"
					  	+");";				
				
				db.execSQL(createQuery);
				// An empty list leaves an empty, freshly created table.
				final int size = route.size();

				DatabaseUtils.InsertHelper iHelper = new DatabaseUtils.InsertHelper(db, trackTable);		
				final int typeColumn = iHelper.getColumnIndex("type");
				final int timestampColumn = iHelper.getColumnIndex("timestamp");
				final int lattrackingpointsFields = iHelper.getColumnIndex("latitude");
				final int longtrackingpointsFields = iHelper.getColumnIndex("longitude");
				final int segmentColumn = iHelper.getColumnIndex("key_end_of_line_segment");
				
				try{
					for (int j = 0; j < size; j++) {
						TrackPoint p = route.get(j);
						if(p!= null) {
							iHelper.prepareForInsert();
							iHelper.bind(typeColumn, p.getFlags());
							iHelper.bind(timestampColumn, p.timestamp);
							iHelper.bind(lattrackingpointsFields,p.getLatitude());
							iHelper.bind(longtrackingpointsFields, p.getLongitude());
							// The point's interpolated flag is saved in key_end_of_line_segment.
							// loadRoute turns a stored 1 back into the last TrackPoint constructor
							// argument.
							iHelper.bind(segmentColumn, p.isInterpolated());
							iHelper.execute();
						}
					}
		        }
				catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("saveRoute() 2 SQLiteException "+e);	} 
				catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("saveRoute() 2 IllegalStateException "+e);	}
		        finally{ iHelper.close(); }
			}	
		}  
		catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("saveRoute() SQLiteException "+e);	}
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("saveRoute() IllegalStateException "+e);	}
	}

    /**
     * Like saveRoute, but writes the points of every TrackData in order into one table. Errors are
     * handled the same way.
     */
    public final void saveMultiRoute(final int target_id, final List<TrackData> routes) {

		try {
			SQLiteDatabase db2 = this.getWritableDatabase();
			if(db2 != null) {

				String trackTable = String.format("track_%s", target_id);

				db2.execSQL("DROP TABLE IF EXISTS " + trackTable + ";");

				String createQuery = "CREATE TABLE IF NOT EXISTS "+trackTable+" ("
						+"id INTEGER PRIMARY KEY,"
						+"type INTEGER,"
					  	+"timestamp INTEGER,"
					  	+"latitude REAL,"
						+"longitude REAL,"			
						+"key_end_of_line_segment INTEGER"
					  	+");";

				final int typeColumn;
				final int timestampColumn;
				final int lattrackingpointsFields;
				final int longtrackingpointsFields;
				final int segmentColumn;
				
				db2.execSQL(createQuery);

				DatabaseUtils.InsertHelper iHelper = new DatabaseUtils.InsertHelper(db2, trackTable);		
				typeColumn = iHelper.getColumnIndex("type");
				timestampColumn = iHelper.getColumnIndex("timestamp");
				lattrackingpointsFields = iHelper.getColumnIndex("latitude");
				longtrackingpointsFields = iHelper.getColumnIndex("longitude");
				segmentColumn = iHelper.getColumnIndex("key_end_of_line_segment");

				try{
					for (int i = 0; i < routes.size(); i ++) {
						
						// The cast is only a view onto the list element. Each TrackData gives its
						// points through getPointsUnmodifiable.
						List<TrackPoint> route = ((TrackData)routes.get(i)).getPointsUnmodifiable();	
						final int size = route.size();
						
						for (int j = 0; j < size; j++) {
							TrackPoint p = route.get(j);
							if(p!= null) {
								iHelper.prepareForInsert();
								iHelper.bind(typeColumn, p.getFlags());
								iHelper.bind(timestampColumn, p.timestamp);
								iHelper.bind(lattrackingpointsFields,p.getLatitude());
								iHelper.bind(longtrackingpointsFields, p.getLongitude());
								iHelper.bind(segmentColumn, p.isInterpolated());
								iHelper.execute();
							}
						}
					}
		        }
				catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("saveMultiRoute() 2 SQLiteException "+e); } 
				catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("saveMultiRoute() 2 IllegalStateException "+e); }
		        finally{ iHelper.close(); }
			}	
		}  
		catch (SQLiteException e) { if (TrackerConstants.loggingEnabled)  logger.error("saveMultiRoute() SQLiteException "+e);	}
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("saveMultiRoute() IllegalStateException "+e);	}
	}	
	
	/**
	 * Returns {interval, duration} for the requested mode, or null when the row, the mode or a
	 * needed column is missing. Mode 4 uses the rt columns, mode 1 the sms columns, and mode 2 the
	 * bg interval with duration 0. For example, a row with tracking_rt_interval 30 and
	 * tracking_rt_duration 600 gives {30, 600} for mode 4. Any other mode returns null.
	 */
	public final int[] getTrackingValues(final int id, final int driveMode) {

		int[] trVals = null;
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			try {
				cursor = db.query("tracking", 
			  			new String[] {"tracking_bg_interval", 
										  "tracking_rt_duration", 
										  "tracking_rt_interval", 
										  "tracking_sms_duration", 
										  "tracking_sms_interval"},
			  			"id = ?", new String[] {String.valueOf(id)}, null, null, null);
				// No tracking row for this id leaves trVals null.
				if (cursor.moveToFirst()) {  
					switch(driveMode) {
						case 4:
							// Both columns must be non-null. A single missing value gives null
							// rather than a partial result.
							if (!cursor.isNull(cursor.getColumnIndex("tracking_rt_duration")) 
							  &&!cursor.isNull(cursor.getColumnIndex("tracking_rt_interval"))) {
			    						
								trVals = new int[2];				
								trVals[0] = cursor.getInt(cursor.getColumnIndex("tracking_rt_interval"));
								trVals[1] = cursor.getInt(cursor.getColumnIndex("tracking_rt_duration"));
			    			 }	 
						break;
						case 1:
							if (!cursor.isNull(cursor.getColumnIndex("tracking_sms_duration")) 
							  &&!cursor.isNull(cursor.getColumnIndex("tracking_sms_interval"))) {
			    						
								trVals = new int[2];									
								trVals[0] = cursor.getInt(cursor.getColumnIndex("tracking_sms_interval"));
								trVals[1] = cursor.getInt(cursor.getColumnIndex("tracking_sms_duration"));							
							}
						break;
						// Mode 2 needs only the interval. The second slot is fixed at 0.
						case 2:
							if (!cursor.isNull(cursor.getColumnIndex("tracking_bg_interval"))) {
								
								trVals = new int[2];							
								trVals[0] = cursor.getInt(cursor.getColumnIndex("tracking_bg_interval"));
								trVals[1] = 0;
							}
						break;
					}
				}
				cursor.close();						
				return trVals;
			} 
			catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("getTrackingValues() SQLiteException "+e); }
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("getTrackingValues() IllegalStateException "+e); }
		}
		return trVals;
	}

	/**
	 * Appends one point to track_<targetId>, creating the table with the full point layout if it
	 * is absent. SQLite and IllegalState errors are logged and not rethrown, so a failed insert
	 * drops the point silently.
	 */
	public final void addTrackPoint2(final int targetId, final TrackPoint point) {

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {

				String trackTable = String.format("track_%s", targetId);						
				
				// If the table already exists with an older, shorter layout, this CREATE changes
				// nothing. An insert naming a column the table lacks then fails and is logged. The
				// deferred ALTER steps in the loaders exist to add those columns.
				String createQuery = "CREATE TABLE IF NOT EXISTS "+trackTable+"("
						+ "id INTEGER PRIMARY KEY,"
						+ "type INTEGER,"
					  	+ "timestamp INTEGER,"
					  	+ "latitude REAL,"
						+ "longitude REAL,"			
						+ "altitude REAL,"
						+ "heading REAL,"
						+ "speed REAL,"
						+ "accuracy REAL,"
						+ "gps_odometer INTEGER,"
					  	+ "battery INTEGER,"
						+ "used_satellites INTEGER,"
						+ "gsm_signal INTEGER,"
						+ "barks_per_min INTEGER,"
						+ "barks_per_min_2 INTEGER,"
						+ "movement_alert INTEGER,"
						+ "movement_level INTEGER,"
						+ "filepath TEXT"
					  	+");";

				db.execSQL(createQuery);

				ContentValues values = new ContentValues();			
				values.put("type" , point.getFlags());
				values.put("timestamp" , point.timestamp);
				values.put("latitude" , point.getLatitude());
				values.put("longitude" , point.getLongitude());
				values.put("altitude" , point.getAltitude());
				values.put("heading" , point.getHeading());
				values.put("speed" , point.getSpeed());
				values.put("accuracy" , point.getAccuracy());
				// DeviceInfo getters map onto the legacy column names: main id, sub id, carrier
				// code, network type, sim slot, cell id, arfcn, bsic and device id. The loaders
				// read them back in that column order.
				values.put("gps_odometer" , point.getDeviceInfo().getMainId());
				values.put("battery" , point.getDeviceInfo().getSubId());
				values.put("used_satellites" , point.getDeviceInfo().getCarrierCode());
				values.put("gsm_signal" , point.getDeviceInfo().getNetworkType());
				values.put("barks_per_min" , point.getDeviceInfo().getSimSlot());
				values.put("barks_per_min_2" , point.getDeviceInfo().getCellId());
				values.put("movement_alert" , point.getDeviceInfo().getArfcn());
				values.put("movement_level" , point.getDeviceInfo().getBsic());
				values.put("filepath" , point.getDeviceInfo().getDeviceId());
					
				// This null check repeats the one above.
				if(db != null) {
					db.insert(trackTable, null, values);
				}
			} 
		} 
		catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("addTrackPoint() SQLiteException "+e); }
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("addTrackPoint() IllegalStateException "+e); }
	}

	/**
	 * Trims the table to its newest 5000 points, then returns the newest point, or null when the
	 * table is absent or an error occurs. For example, a table with 5200 points loses its 200
	 * oldest before the read. The call deletes rows even though the method only reads its result.
	 */
	public final TrackPoint getLatestTrackPoint(final int id) {

		TrackPoint p = null;
		Cursor c = null;
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {

			String trackTable = String.format("track_%s", id);

			// Checking sqlite_master first avoids running the delete and query against a table
			// that does not exist.
			Boolean tableExist = false;
			c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+trackTable+"'", null);
			if(c!=null){
				if(c.getCount() > 0){	tableExist = true;	c.close(); }
				else { tableExist = false; c.close(); }
			}
			try {
			if(tableExist) {

				// keep only the newest 5000 points
				int rows = db.delete(trackTable, "id NOT IN (SELECT id FROM "+trackTable+" ORDER BY timestamp DESC LIMIT 5000) ", null);
				if (TrackerConstants.loggingEnabled) logger.debug("getLatestTrackPoint() deleted rows, local id: " + id + " deleted rows: " + rows);
				// Ordered newest first with LIMIT 1, so the loop below runs at most once.
				c = db.query(trackTable, new String[]{"type",
															"timestamp",
															"latitude",
															"longitude",
															"altitude",
															"heading",
															"speed",
															"accuracy",
															"gps_odometer",
															"battery",
															"used_satellites",
															"gsm_signal",
															"barks_per_min",
															"barks_per_min_2",
															"movement_level",
															"movement_alert",
															"filepath"
				}, null, null, null, null, "timestamp" + " DESC", "1");
				if (c != null) {
					while (c.moveToNext()) {
						GeoPointGPS g = new GeoPointGPS(c.getInt(c.getColumnIndex("timestamp")),
															c.getDouble(c.getColumnIndex("latitude")),
															c.getDouble(c.getColumnIndex("longitude")),
															c.getDouble(c.getColumnIndex("altitude")),
															c.getDouble(c.getColumnIndex("accuracy")),
															c.getDouble(c.getColumnIndex("speed")),
															c.getDouble(c.getColumnIndex("heading")));
						// The last two arguments are movement_level and then movement_alert. This
						// is the reverse of the column order in addTrackPoint2, so keep it in step
						// with the DeviceInfo constructor when changing columns.
						DeviceInfo info = new DeviceInfo(c.getInt(c.getColumnIndex("gps_odometer")),
															c.getInt(c.getColumnIndex("battery")),
															c.getInt(c.getColumnIndex("used_satellites")),
															c.getInt(c.getColumnIndex("gsm_signal")),
															c.getInt(c.getColumnIndex("barks_per_min")),
															c.getInt(c.getColumnIndex("barks_per_min_2")),
															c.getInt(c.getColumnIndex("movement_level")),
															c.getInt(c.getColumnIndex("movement_alert"))
						);
						// filepath is restored as the DeviceInfo device id, mirroring
						// getDeviceId() in addTrackPoint2.
						info.setDeviceId(c.getString(c.getColumnIndex("filepath")));

						p = new TrackPoint(c.getInt(c.getColumnIndex("type")), info, g);

					}
					c.close();						
				}
			}
			}catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("getLatestTrackPoint() SQLiteException "+e); } 
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("getLatestTrackPoint() IllegalStateException "+e);	}
			catch (NullPointerException e) { if (TrackerConstants.loggingEnabled) logger.error("getLatestTrackPoint() NullPointerException "+e);	}
		}
		return p;
	}

	
	/**
	 * Returns the oldest point by timestamp, with type, position and time only. A missing table
	 * raises SQLiteException, which is logged, and the method returns null.
	 */
	private TrackPoint getFirstRoutePoint(final int targetId) {	
		
		SQLiteDatabase db = this.getReadableDatabase();
		String trackTable = String.format("track_%s", targetId);
		
		TrackPoint p = null;
		if (db != null) {
			try {
				Cursor cursor = db.query(trackTable, new String[]{"type",						
																  "timestamp",
																  "latitude",
																  "longitude"
																  }, 
				 						null, null, null, null,"timestamp" + " ASC", "1");   
				if (cursor != null) {
					while (cursor.moveToNext()) {	
						GeoPoint g = new GeoPoint( cursor.getDouble(cursor.getColumnIndex("latitude")),
			    						           cursor.getDouble(cursor.getColumnIndex("longitude")));	
			    					
			    		p = new TrackPoint(cursor.getInt(cursor.getColumnIndex("type")),
										   				g,
			    						   			    cursor.getInt(cursor.getColumnIndex("timestamp")));
					}
					cursor.close();						
				}
			}
			catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("getFirstRoutePoint() SQLiteException "+e); }
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("getFirstRoutePoint() IllegalStateException "+e); }
		}
		return p;
	}
	
		
	/**
	 * Returns points with start <= timestamp < stop, newest first, each with full GPS and
	 * DeviceInfo. For example, start 1000 and stop 2000 include 1000 and exclude 2000. It returns
	 * null on SQLite or IllegalState errors, so callers must tell null apart from an empty list. A
	 * missing table is returned as null without a log entry.
	 */
	public final ArrayList<TrackPoint> loadTrack(final int id, final int start, final int stop) {	
		
		if (TrackerConstants.loggingEnabled) logger.debug("loadTrack "+id + " start "+ start + " stop " + stop);
		ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
		String trackTable = String.format("track_%s", id);		    				
		SQLiteDatabase db = this.getReadableDatabase();   				  				  				  
				
		Cursor cursor = null;
		if (db != null) {
			try {
				// The range bounds are passed as string arguments. SQLite compares them with the
				// INTEGER timestamp column using column affinity.
				cursor = db.query(trackTable, new String[]{"type",
													"timestamp",
			                                        "latitude",
			                                      	"longitude",
			                                     	"altitude",
			                                     	"heading",
			                                     	"speed",
			                                     	"accuracy",
			                                     	"gps_odometer",
			                                     	"battery",
			                                     	"used_satellites",
			                                     	"gsm_signal",
			                                     	"barks_per_min",
			                                     	"barks_per_min_2",
			                                     	"movement_alert",
			                                     	"movement_level",
													"filepath"
			                                     	},
					                    "timestamp>=? AND timestamp<?",
			                            new String[]{String.valueOf(start), String.valueOf(stop)},
								   		null, null, "timestamp" + " DESC", null);

				if (cursor != null) {
					while (cursor.moveToNext()) {	
			    					
						GeoPointGPS g = new GeoPointGPS( cursor.getInt(cursor.getColumnIndex("timestamp")),
															  cursor.getDouble(cursor.getColumnIndex("latitude")),
															  cursor.getDouble(cursor.getColumnIndex("longitude")),
															  cursor.getDouble(cursor.getColumnIndex("altitude")),
															  cursor.getDouble(cursor.getColumnIndex("accuracy")),
															  cursor.getDouble(cursor.getColumnIndex("speed")),
															  cursor.getDouble(cursor.getColumnIndex("heading")));							
						DeviceInfo info = new DeviceInfo(            cursor.getInt(cursor.getColumnIndex("gps_odometer")),
															  cursor.getInt(cursor.getColumnIndex("battery")),
															  cursor.getInt(cursor.getColumnIndex("used_satellites")),
															  cursor.getInt(cursor.getColumnIndex("gsm_signal")),
															  cursor.getInt(cursor.getColumnIndex("barks_per_min")),
															  cursor.getInt(cursor.getColumnIndex("barks_per_min_2")),
															  cursor.getInt(cursor.getColumnIndex("movement_level")),
															  cursor.getInt(cursor.getColumnIndex("movement_alert")));
						info.setDeviceId(cursor.getString(cursor.getColumnIndex("filepath")));
				                                     	
			    	    TrackPoint p = new TrackPoint(cursor.getInt(cursor.getColumnIndex("type")),
																info,
			    						   			    g);				    			    			    
			    		track.add(p);
					}
					cursor.close();						
				}
			} 
			catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) { if (!e.toString().contains("no such table")) logger.error("loadTrack() SQLiteException "+e); } return null; }
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("loadTrack() IllegalStateException "+e); return null; }
			finally { if (cursor != null)  cursor.close(); }
		}	
		return track;
	}


	/**
	 * Returns every point of a route table, newest first, with its end-of-segment flag. Returns
	 * null when the table is missing or the query fails.
	 */
	public final ArrayList<TrackPoint> loadRoute(final int id) {			
				
		ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
		String trackTable = String.format("track_%s", id);		    				
		SQLiteDatabase db = this.getReadableDatabase();   				  				  				  

		if (db != null) {
			try {						
				Cursor cursor = db.query(trackTable, new String[]{"type",
																"timestamp",
			                                                    "latitude",
			                                                    "longitude",
			                                         			"key_end_of_line_segment"}, 
										null, null, null, null, 
										"timestamp" + " DESC", null);
				if (cursor != null) {
					
					while (cursor.moveToNext()) {			    					
			    					
						GeoPoint g = new GeoPoint( cursor.getDouble(cursor.getColumnIndex("latitude")),
			    						           cursor.getDouble(cursor.getColumnIndex("longitude")));
			    					
			    		// The flag is true only when the stored value is exactly 1.
			    		TrackPoint p = new TrackPoint(cursor.getInt(cursor.getColumnIndex("type")),
										   				g,
			    						   			    cursor.getInt(cursor.getColumnIndex("timestamp")),
			    						   			    cursor.getInt(cursor.getColumnIndex("key_end_of_line_segment")) == 1);
			    		track.add(p);	
					}
					cursor.close();						
				}
			}
			catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("loadRoute() SQLiteException "+e); return null; }
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("loadRoute() IllegalStateException "+e); return null; }
		}	
		return track;
	}



	
	/**
	 * Upgrade from version 3 or 4. It gives every kind 1 or kind 2 target that still has the
	 * default colours a free colour pair. Kind 1's default is CYAN/BLUE and kind 2's is
	 * CYAN/BLACK. It writes through the database onUpgrade passed in.
	 */
	private void migrateLineColors(SQLiteDatabase db){

		// The basic loader is used because only colours and kind are needed here, and the full
		// loader would apply the deferred track upgrades.
		Collection<BaseTarget> t = this.loadTargetsBasic(db);

		// first register the colors already in use, then give targets with default colors free ones
    	for (final BaseTarget target : t) {
    		// Any pair other than the kind's default counts as in use. For example, a kind 1
    		// target with CYAN fill and RED stroke is registered and keeps its colours.
    		if(target.getKind() == 1) {
    			if(target.getFillColor() != Color.CYAN || target.getStrokeColor() != Color.BLUE) {
    				TargetColors.registerColors(target.getFillColor(), target.getStrokeColor());    				
    			}		
    		} else if(target.getKind() == 2) {
    			if(target.getFillColor() != Color.CYAN || target.getStrokeColor() != Color.BLACK) {
    				TargetColors.registerColors(target.getFillColor(), target.getStrokeColor());
    			}
    		} 
		}
    	
    	// Runs only after every used pair is registered, so nextFreeColors does not hand out a
    	// pair another target already has.
    	for (final BaseTarget target : t) {
    		if(target.getKind() == 1) {
	    		if(target.getFillColor() == Color.CYAN && target.getStrokeColor() == Color.BLUE) {
	    			int[] colors = TargetColors.nextFreeColors();
	    			target.setColors(colors[0], colors[1]);
	    			saveLineColors(db, target);
	    		}
    		} else if(target.getKind() == 2) {
    			if(target.getFillColor() == Color.CYAN && target.getStrokeColor() == Color.BLACK) {
	    			int[] colors = TargetColors.nextFreeColors();
	    			target.setColors(colors[0], colors[1]);
	    			saveLineColors(db, target);
	    		}
    		}	
    	}
	}
	
	/**
	 * Scans all submittals rows and keeps the last one whose observationLocalId matches; its
	 * extras come from setSubmittalDataItems. Returns null when nothing matches.
	 */
	private SubmittalData getSubmittalData(int targetId) {
		
		// The format call has no placeholder, so the table name is always submittals.
		String submittalTable = String.format("submittals", targetId);		    				
		SQLiteDatabase db = this.getReadableDatabase();   				  				  				  
		
		if (db != null) {
			try {
					
				// All rows are fetched and filtered in Java, so the whole table is read on each
				// call.
				Cursor cursor = db.query(submittalTable, 
										 new String[]{
								   							"id",
															"observationLocalId",
															"submittal_id",
															"submitter_live_id",
															"submittal_book_id",
															"submittal_form_id",
															"isrescue_point"
								   					   	}, 
										   null, null, null, null, 
											   "observationLocalId" + " DESC", null);		
				
				SubmittalData m = null;
				if (cursor != null) {
					
					while (cursor.moveToNext()) {	
			    					
						// When several rows carry this target's id, each builds a fresh
						// SubmittalData, and the last one visited is returned.
						if(cursor.getInt(cursor.getColumnIndex("observationLocalId")) == targetId) {
			    			
							m = new SubmittalData(cursor.getInt(cursor.getColumnIndex("submittal_id")),
												  			  		  cursor.getInt(cursor.getColumnIndex("submitter_live_id")),
					  		 										  cursor.getInt(cursor.getColumnIndex("submittal_book_id")),
					  		 										  cursor.getInt(cursor.getColumnIndex("isrescue_point")),
					  		 										  cursor.getInt(cursor.getColumnIndex("submittal_form_id")));
							m.setWeight(cursor.getInt(cursor.getColumnIndex("id")));
						
							// Adds the target's extras to the object just built. It fills the
							// object in place; its return value is not used.
							setSubmittalDataItems(targetId, m);
				    			
						}	
					}
					
					cursor.close();						
				}
				return m;
			}
			catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("getSubmittalData() SQLiteException "+e); }
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("getSubmittalData() IllegalStateException "+e); }
		}	
		return null;
	}
	
	/**
	 * Copies every submittalData key/value pair whose observationLocalId equals id into m with
	 * setValue. Rows are scanned in full and filtered in Java. Every path returns null, so the
	 * result lives only in m.
	 */
	private SubmittalData setSubmittalDataItems(int id, SubmittalData m) {
		
		String submittalItemsTable = String.format("submittalData", id);		    				
		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null) {
		
				Cursor cursor = db.query(submittalItemsTable, 
										 new String[]{		
															"observationLocalId",
															"key",
															"value"																			
								   					   	}, 
										   null, null, null, null, 
											   "observationLocalId" + " DESC", null);		
				
				
				if (cursor != null) {
					
					while (cursor.moveToNext()) {	
						
						if(cursor.getInt(cursor.getColumnIndex("observationLocalId")) == id) {			    			
							m.setValue(cursor.getString(cursor.getColumnIndex("key")),
									   cursor.getString(cursor.getColumnIndex("value")));	
						}
					}
				
					cursor.close();						
					return null;
				}
			}
		}
		catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("setSubmittalDataItems() SQLiteException "+e); }
		catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("setSubmittalDataItems() IllegalStateException "+e); }
		return null;
	}
	
	/**
	 * Runs during the upgrade from a version below 8, on each target that isTrackable reports. For
	 * targets with extra info, it reads the route table. When that read gives a list, the table is
	 * dropped and the points are written again through addTrackPoint2, which recreates the full
	 * point layout. Other trackable targets just have their track table dropped.
	 */
	private final void removeTargetTracks(SQLiteDatabase db) {
		
		if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() >>");

		Collection<BaseTarget> tt = this.loadTargetsBasic(db);
    	for (final BaseTarget target : tt) {    		
    		// Errors are caught per target, so one failing table does not stop the others.
    		if(target.isTrackable()) {
    			try {
					String trackTable = String.format("track_%s", target.getTargetId());

    				if(target.hasExtraInfo()) {
    					if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() ROUTE OR LINE >> ");
    					
    					// A null result, from a failed read such as a missing table, skips both
    					// the drop and the rewrite.
    					ArrayList<TrackPoint> routePoints = readRoutePoints(target.getTargetId());
    					if(routePoints != null) {
    						
    						if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() routepoints "+routePoints.size());

    						String dropQuery = "DROP TABLE IF EXISTS " + trackTable + ";";
    						if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() 2 "+dropQuery);
    						db.execSQL(dropQuery);
    					
    						for(TrackPoint p : routePoints) {    
    							addTrackPoint2(target.getTargetId(), p);
    						}
    					}
						if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() ROUTE OR LINE << ");

    				} else {
    					
    					if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() LIVE TARGET >>");
    					
        				// Points of targets without extra info are not kept.
        				String trackTableOld = "DROP TABLE IF EXISTS " + trackTable + ";";
        				if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() 1 "+trackTableOld);
        				db.execSQL(trackTableOld);
    					
        				if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() LIVE TARGET <<");
    				}         				
				}
				catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() SQLiteException "+e);	}
				catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() IllegalStateException "+e); }
    		}    			
		}
    	if(TrackerConstants.loggingEnabled) logger.error("removeTargetTracks() <<");
	}


	/**
	 * Returns a list, or null when the query raises SQLiteException or IllegalStateException, for
	 * example for a missing table. removeTargetTracks uses that null to decide whether to drop and
	 * rewrite the table.
	 */
	private ArrayList<TrackPoint> readRoutePoints(final int targetId) {
		
		ArrayList<TrackPoint> track = new ArrayList<>();
		String trackTable = String.format("track_%s", targetId);
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			try {
				Cursor cursor = db.query(trackTable, new String[]{"type",
						"timestamp",
						"latitude",
						"longitude"},
						null, null, null, null,
						"timestamp" + " DESC", null);
				if (cursor != null) {

					// rows are read but not collected into the returned list
					while (cursor.moveToNext()) {

						GeoPoint g = new GeoPoint( cursor.getDouble(cursor.getColumnIndex("latitude")),
								cursor.getDouble(cursor.getColumnIndex("longitude")));
						
						String d = cursor.getString(cursor.getColumnIndex("timestamp"));
					}
					cursor.close();
				}
			}
			catch (SQLiteException e) { if (TrackerConstants.loggingEnabled) logger.error("loadRoute() SQLiteException "+e); return null; }
			catch (IllegalStateException e) { if (TrackerConstants.loggingEnabled) logger.error("loadRoute() IllegalStateException "+e); return null; }
		}
		return track;
	}

	/**
	 * Adds barks_per_min_2 to track_<targetId>. A duplicate column or missing table is logged at
	 * debug level and ignored.
	 */
	private void addBarksPerMin2Column(SQLiteDatabase db, int targetId) {

		String trackTable = String.format("track_%s", targetId);
		try {
			db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN barks_per_min_2 INTEGER");
		} catch (Exception ex) {
			if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 30 version " + ex);
		}
	}

	/**
	 * Adds movement_alert and then movement_level. Both statements share one try, so when the
	 * first fails, for example because the column already exists, the second is not attempted.
	 */
	private void addMovementColumns(SQLiteDatabase db, int targetId) {

		String trackTable = String.format("track_%s", targetId);
		try {

			String query_add_movement_alert = "ALTER TABLE " + trackTable + " ADD COLUMN movement_alert INTEGER";
			String query_add_movement_level = "ALTER TABLE " + trackTable + " ADD COLUMN movement_level INTEGER";
			db.execSQL(query_add_movement_alert);
			db.execSQL(query_add_movement_level);
		} catch (Exception ex) {
			if(TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 30 version "+ex);
		}
	}

	/**
	 * Adds the filepath column to one target's track table. A duplicate column or missing table is
	 * only logged.
	 */
	private void addFilepathColumn(SQLiteDatabase db, int targetId) {
		String trackTable = String.format("track_%s", targetId);
		try {
			db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN filepath TEXT");
		} catch (Exception ex) {
			if (TrackerConstants.loggingEnabled) logger.debug("onUpgrade() oldVersion < 51 version " + ex);
		}
	}

	/**
	 * Writes only the two colour columns. It uses the database passed in, so it works inside
	 * onUpgrade, where the helper is still opening.
	 */
	private static void saveLineColors(SQLiteDatabase db, BaseTarget target) {
		ContentValues values = new ContentValues();
		values.put("color_inline", target.getFillColor());
		values.put("color_outline", target.getStrokeColor());
		db.update("targets", values, "id" + "=?", new String[]{Integer.toString(target.getTargetId())});
	}
}
