/*
 * Keeps every target the app knows in memory, starting with the own target and then those loaded
 * from TargetDatabase, and writes changes back to that database. Most lookups scan one shared
 * CopyOnWriteArrayList by id, device, label, sync or submittal keys. addOrUpdateTarget and
 * deleteTarget first pick a lookup by kind, then insert, merge or remove. Track points arrive from
 * the database, from imported message strings parsed by the TTP or MPTP parser, and from GeoJSON
 * area files. Network work is handed off by starting service intents. Selection, primary target,
 * sync windows and a short-lived cached track are plain fields, and training and tracking tables
 * are written directly through SQL.
 */
package com.talratec.android.tracker.target;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.SynchronizeTrackIntent;
import com.talratec.android.tracker.live.intents.UnSubscribeIntent;
import com.talratec.android.tracker.msg.intents.AgpsProcessStateInfoIntent;
import com.talratec.android.tracker.msg.intents.TriggerMessageIntent;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.MPTP.MptpParser;
import com.talratec.android.tracker.protocols.TTP.TtpMessageParser;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.intents.isTele2Intent;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.CachedTrack;
import com.talratec.android.tracker.target.model.GeoPointAlert;
import com.talratec.android.tracker.target.model.HeaderTarget;
import com.talratec.android.tracker.target.model.ObservationBook2;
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
import com.talratec.android.tracker.target.utils.geojson.Feature;
import com.talratec.android.tracker.target.utils.geojson.GeoJsonParser;
import com.talratec.android.tracker.target.utils.geojson.Geometry;
import com.talratec.android.tracker.target.utils.geojson.MultiPolygon;
import com.talratec.android.tracker.target.utils.geojson.Polygon;
import com.talratec.android.tracker.target.utils.geojson.Position;
import com.talratec.android.tracker.target.utils.geojson.Ring;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method walks the whole targets list, so each lookup costs time in proportion to its
 * size, and the first match wins.
 */
public final class TargetManager implements TargetStatusCodes
{

	/**
	 * Built in the constructor over the same targets list. selectTarget, showTarget and
	 * deleteTarget keep it current, and the high-priority list is read from its order.
	 */
	private final RecentTargets targetCache;

	/**
	 * The constructor always sets this to the cache's first entry or to the own target.
	 * deleteTarget calls equals on it, so it must not be null when a target is deleted.
	 */
	private BaseTarget selectedTarget;

	private BaseTarget previousTarget;

	/**
	 * Being copy-on-write, a for-each loop sees a snapshot and never throws when targets are added
	 * meanwhile, but each add or remove copies the whole array.
	 */
	private final List<BaseTarget> targets;

	/**
	 * Loaded once from the database and placed first in targets. It is never removed from the list
	 * here.
	 */
	private final TargetRepository selfTarget;

	private ObservationBook2 currentTrack;

	private final TargetDatabase database;

	private final List<ReviiriFolder> folders;

	private BaseTarget primaryTarget;

	/**
	 * Null when logging is off. Every use below is guarded by the same loggingEnabled flag.
	 */
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("Targets") : null;

	/**
	 * All four windows are in minutes, and syncTarget multiplies them by 60. For example, the long
	 * window of 10080 minutes is seven days.
	 */
	private int defaultWindow = 60;

	private int shortWindow = 10;

	private int mediumWindow = 60;

	private int longWindow = 10080;

	/**
	 * isTracking is true only while this equals 3. Nothing here changes it apart from setState.
	 */
	private int state = 0;

	/**
	 * Set by loadAreas before any work, so area loading is tried once per instance even when it
	 * fails.
	 */
	private boolean loaded = false;

	/**
	 * Once stopImport sets this, it is never cleared here, so every later import loop stops at its
	 * first non-null message.
	 */
	private boolean importStopped = false;

	private Context context = null;

	/**
	 * getCachedTrack drops it once its last point is 900 seconds or more old.
	 */
	private CachedTrack cachedTrack;

	public TargetManager(Context context)
	{
		this.context = context;
		// TargetDatabase is a shared singleton, so every manager writes to the same store.
		database = TargetDatabase.getInstance();
		targets = new CopyOnWriteArrayList<BaseTarget>();
		folders = new CopyOnWriteArrayList<ReviiriFolder>();
		// The own target must exist before its latest stored point can be attached, which gives it
		// a current position from the start.
		selfTarget = database.loadOwnTarget();
		TrackPoint p = database.getLatestTrackPoint(selfTarget.getTargetId());
		if (p != null)
			recordPointForSelf(p);
		// The own target is added before the stored targets, so it sits at index 0 when the cache
		// is built.
		targets.add(selfTarget);
		targets.addAll(database.getTargets2());

		targetCache = new RecentTargets(context, targets);
		// The first cached entry is preferred, and the own target is the fallback. Either way the
		// choice is re-added to the recent cache.
		BaseTarget first = targetCache.getFirst();
		if (first != null)
		{
			selectedTarget = first;
			targetCache.addRecent(selectedTarget);
		}
		else
		{
			selectedTarget = selfTarget;
			targetCache.addRecent(selectedTarget);
		}
	}

	/**
	 * Returns the same object as getOwnTarget.
	 */
	public TargetRepository getSelfTarget()
	{
		return selfTarget;
	}

	public TargetRepository getOwnTarget()
	{
		return selfTarget;
	}

	/**
	 * Besides changing the selection, this pushes the target into the recent cache.
	 */
	public void selectTarget(BaseTarget t)
	{
		selectedTarget = t;
		targetCache.addRecent(selectedTarget);
	}

	public void selectTargetByDeviceId(int d) {
		// findTargetByDeviceId matches on target id, not on device; if nothing matches,
		// the current selection is kept.
		BaseTarget found = findTargetByDeviceId(d);
		if (found != null) {
			selectedTarget = found;
			targetCache.addRecent(selectedTarget);
		}
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public boolean isTracking()
	{
		return state == 3;
	}

	/**
	 * Only records the target as recent; the selection stays as it was.
	 */
	public void showTarget(BaseTarget t)
	{
		targetCache.addRecent(t);
	}

	public BaseTarget getPreviousTarget()
	{
		return previousTarget;
	}

	public void setPreviousTarget(BaseTarget t)
	{
		previousTarget = t;
	}

	public BaseTarget getSelectedTarget()
	{
		return selectedTarget;
	}

	public void setCurrentTrack(ObservationBook2 bk)
	{
		currentTrack = bk;
	}

	public ObservationBook2 getCurrentTrack()
	{
		return currentTrack;
	}


	/*
		Returns the actual targetslist
	 */
	public List<BaseTarget> getTargets()
	{
		return targets;
	}

	/*
		Returns recent cached targets
	 */
	public List<BaseTarget> getCachedTargets()
	{
		return targetCache.getTargets();
	}

	/**
	 * Returns recent cached targets including self
	 */
	public List<BaseTarget> getTargetsWithSelf()
	{
		// The list comes from the recent cache, with the own target moved to the front by
		// RecentTargets.
		List<BaseTarget> targets = targetCache.moveToFront(selfTarget);

		return targets;
	}

	/**
	 * Gathers the titles of kind-1 targets that are not editable, are clickable, have a device id
	 * and show a tele2 value of 0. It sends them in one comma-joined request, for example "A,B"
	 * for titles A and B.
	 */
	public void startTele2ForTargets() {
		StringBuilder deviceIds = new StringBuilder();

		for (BaseTarget target : targets) {
			if (target.matchesKind(1) && !target.isEditable() && target.isClickable()
					&& target.getLiveData().getDeviceId() != -1 && target.getLiveData().getTele2() == 0)
			{
				deviceIds.append(target.getTitle());
				deviceIds.append(",");
			}
		}
		// Each match appends at least a comma, so a length above 1 means something matched and the
		// trailing comma can be cut. A lone match with an empty title gives length 1 and sends
		// nothing.
		if(deviceIds.length() > 1) {
			deviceIds.setLength(deviceIds.length() - 1);
			isTele2Intent tele2IntentService = new isTele2Intent(context, deviceIds.toString());
			context.startService(tele2IntentService);
		}
	}

	/**
	 * Returns true when the target was new and has been stored. It returns false when an existing
	 * target matched, even if the merge was then skipped. Kinds missing from the switch keep ix at
	 * -1 and are always added as new.
	 */
	public boolean addOrUpdateTarget(BaseTarget target, boolean update, boolean addOwnPoints) {

		int ix = -1;
		int kind = target.getKind();

		switch (kind) {
		case 1:
		case 2:
			ix = findTargetIndex(target.getTargetId(), target.getLiveData().getDeviceId(),
					target.getLiveData().getPublishName(), target.getSync().getServerId(), target.getTitle());
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 20:
		case 21:
		case 22:
			ix = findTargetIndexByIds(target.getTargetId(), target.getSync().getServerId());
			break;
		case 1024:
		case 2056:
			// A target without a submittal searches with -1, which findTargetIndexBySubmittal
			// never matches, so such targets are always added.
			ix = findTargetIndexBySubmittal(target.getSubmittal() != null ? target.getSubmittal().getSubmittalId()
					: -1);
			break;
		}

		if (ix == -1) {

			// new target to be added
			if ((kind == 6 || kind == 7) && target.getDrawFlags() == -1) {
				target.onKindChanged(0);
			}
			// Assign colors when the default color pair is still set
			else if (kind == 1 && target.getFillColor() == Color.CYAN
					&& target.getStrokeColor() == Color.BLUE) {
				// Pool colours replace only the untouched default pair. If nextColors returns
				// null, the defaults stay.
				int[] cols = TargetColors.nextColors();
				if (cols != null)
					target.setColors(cols[0], cols[1]);
			} else if (kind == 2 && target.getFillColor() == Color.CYAN
					&& target.getStrokeColor() == Color.BLACK) {
				int[] cols = TargetColors.nextColors();
				if (cols != null)
					target.setColors(cols[0], cols[1]);
			}

			// The target joins the in-memory list before it is saved, and saveTarget returns the
			// local id that the route rows are keyed by.
			targets.add(target);

			// A single new tracker gets its own tele2 request. startTele2ForTargets covers the
			// targets already in the list.
			if (target.matchesKind(1) && !target.isEditable() && target.isClickable() && target.getLiveData().getDeviceId() != -1) {
				LiveData liveData = target.getLiveData();

				if (liveData.getTele2() == 0) {
					isTele2Intent tele2IntentService = new isTele2Intent(context, liveData.getDeviceId());
					context.startService(tele2IntentService);
				}
			}
			int lid = database.saveTarget(target);

			// Route-bearing kinds store every track when there are several; otherwise they store
			// the single track's points.
			switch (kind) {
			case 5:
			case 6:
			case 7:
			case 21:
			case 22:
			case 2056:
				if(target.getTracks().size() > 0)
					database.saveMultiRoute(lid, target.getTracks());
				else
					database.saveRoute(lid, target.getTrack().getPointsUnmodifiable());
				break;
			}

			return true;
		} else {

			// Target exists, update data
			BaseTarget existing = targets.get(ix);
			// When update is true, an existing kind-16 target is left untouched and only the false
			// return is given.
			if (existing != null && (!update || !existing.matchesKind(16))) {
				existing.copyFrom(target, addOwnPoints);

				if (existing.getSubmittal() != null)
					existing.getSubmittal().copyFrom(target.getSubmittal());

				int lid = database.saveTarget(existing);

				// The incoming target's kind, draw flags and tracks drive this step, not the
				// existing target's. The routes saved under the existing target's id are therefore
				// the incoming ones.
				switch (kind) {
					case 5:
					case 6:
					case 7:
					case 21:
					case 22:
					case 2056:
						if (target.getDrawFlags() != -1)
							existing.onKindChanged(target.getDrawFlags());
						if(target.getTracks().size() > 0)
							database.saveMultiRoute(lid, target.getTracks());
						else
							database.saveRoute(lid, target.getTrack().getPointsUnmodifiable());
						break;
				}
			}

			return false;
		}
	}

	/**
	 * Changes memory only; nothing is written to the database. applyFeature relies on this for
	 * area rings.
	 */
	public void addTarget(BaseTarget target)
	{
		targets.add(target);
	}

	public void addFolder(ReviiriFolder folder)
	{
		folders.add(folder);
	}

	/**
	 * Memory-only counterpart of deleteTarget: no colours are released, and neither the cache nor
	 * the database is changed.
	 */
	public void removeTarget(BaseTarget target)
	{
		targets.remove(target);
	}

	/**
	 * Uses the same kind-based lookup as addOrUpdateTarget, except that kinds 112, 1024 and 2056
	 * are matched by ids here. Returns false when nothing matched or the kind is not listed.
	 */
	public boolean deleteTarget(BaseTarget target) {
		int ix = -1;
		int kind = target.getKind();

		switch (kind) {
		case 1:
		case 2:
			ix = findTargetIndex(target.getTargetId(), target.getLiveData().getDeviceId(),
					target.getLiveData().getPublishName(), target.getSync().getServerId(), target.getTitle());
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 20:
		case 21:
		case 22:
		case 112:
		case 1024:
		case 2056:
			ix = findTargetIndexByIds(target.getTargetId(), target.getSync().getServerId());
			break;
		}

		if (ix != -1) {

			BaseTarget target2 = targets.remove(ix);
			// A deleted selected target makes the own target selected again, which also pushes it
			// into the recent cache.
			if (selectedTarget.equals(target2)) {
				selectTarget(selfTarget);
			}

			// Its colours go back to the pool so nextColors can hand them out again.
			TargetColors.releaseColors(target2.getFillColor(), target2.getStrokeColor());
			targetCache.removeTarget(target2);
			// not for "zones"
			if (!target2.isZone())
				database.removeTarget2(target2);
			return true;
		}

		return false;
	}

	/**
	 * Any one key matching is enough, and the first index wins. A target that shares only the
	 * title with the given one is treated as the same target. Any exception during the scan gives
	 * -1.
	 */
	private int findTargetIndex(int targetId, int deviceId, String gpsId, int syncId, String title)
	{
		try
		{
			int len = targets.size();
			BaseTarget t;
			for (int i = 0; i < len; i++)
			{
				t = targets.get(i);
				if (t != null)
				{
					if (t.matchesTargetId(targetId) || t.isOwnedBy(deviceId) || t.matchesName(gpsId) || t.hasSyncId(syncId)
							|| t.matchesLabel(title))
						return i;
				}
			}
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	 * Matches on target id or server sync id only. Used for static kinds, whose device and label
	 * keys do not identify them.
	 */
	private int findTargetIndexByIds(int targetId, int syncId)
	{
		try
		{
			int len = targets.size();
			BaseTarget t;
			for (int i = 0; i < len; i++)
			{
				t = targets.get(i);
				if (t != null)
				{
					if (t.matchesTargetId(targetId) || t.hasSyncId(syncId))
						return i;
				}
			}
		}
		catch (Exception e)
		{
		}

		return -1;
	}

	/**
	 * A submittal id of -1 never matches, so targets without a submittal are always treated as
	 * new.
	 */
	private int findTargetIndexBySubmittal(int targetId)
	{
		try
		{
			int len = targets.size();
			BaseTarget t;
			SubmittalData sub;
			for (int i = 0; i < len; i++)
			{
				t = targets.get(i);
				sub = t.getSubmittal();
				if (t != null && sub != null)
				{
					if (targetId != -1 && sub.getSubmittalId() == targetId)
						return i;
				}
			}
		}
		catch (Exception e)
		{
		}

		return -1;
	}

	/**
	 * Returns the first target whose name matches, or null when none does.
	 */
	public BaseTarget findTargetByName(String gpsId) {
		
	    for (BaseTarget t : targets) {
			if (t.matchesName(gpsId)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Despite the parameter name, this is the label lookup of findTargetByPhone.
	 */
	public BaseTarget findTarget(String name) {
		return findTargetByPhone(name);
	}

	public TrackerBase findTracker(int deviceId) {
		return findTrackableByDeviceId(deviceId);
	}

	/**
	 * Assumes that any target owned by a device is a TrackerBase; otherwise the cast throws
	 * ClassCastException.
	 */
	public TrackerBase findTrackableByDeviceId(int deviceId) {

		for (BaseTarget t : targets) {

			if (t.isOwnedBy(deviceId)) {
				return (TrackerBase) t;
			}
		}
		return null;
	}

	/**
	 * Also reached from importMessages with a hashed area id, since alert targets use that hash as
	 * their target id.
	 */
	public BaseTarget findTargetByDeviceId(int deviceId) {

		for (BaseTarget t : targets) {

			if (t.matchesTargetId(deviceId)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Kinds 17 and 18 are skipped even when their label matches. The four phone helpers below all
	 * end up here.
	 */
	public BaseTarget findTargetByPhone(String phone) {

		for (BaseTarget t : targets) {

			if (t.matchesLabel(phone) && t.getKind() != 17 && t.getKind() != 18) {
				return t;
			}
		}
		return null;
	}

	public BaseTarget findTargetByPhoneNumber(String phone) {
		return findTargetByPhone(phone);
	}

	public BaseTarget findByPhoneNumber(String phone) {
		return findTargetByPhone(phone);
	}

	public BaseTarget getTargetByPhoneNumber(String phone) {
		return findTargetByPhone(phone);
	}

	/**
	 * Compares the given value with each target's server sync id and returns the first equal one.
	 */
	public BaseTarget findTargetBySyncId(int submittalId) {

		for (BaseTarget t : targets) {

			if (t.getSync().getServerId() == submittalId) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Compares against the sync revision, not the server id.
	 */
	public BaseTarget findTargetBySyncKey(int serverKey) {

		for (BaseTarget t : targets) {

			if (t.getSync().getRevision() == serverKey) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Only kind 1024 and 2056 targets are checked, so a submittal on any other kind is ignored.
	 */
	public BaseTarget findTargetBySubmittalId(int submittalId) {

		for (BaseTarget t : targets) {
			if (t.matchesKind(1024) || t.matchesKind(2056)) {
				if (t.getSubmittal() != null && t.getSubmittal().getSubmittalId() == submittalId) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Every target's data must be non-null. A JSONException on one target skips that target and
	 * the scan goes on.
	 */
	public BaseTarget findTargetByAreaId(String areaId) {

		for (BaseTarget t : targets) {
			JSONObject json = t.getData();
			try {
				if (json.has("areaId")) {
					if (json.getString("areaId").equals(areaId)) {
						return t;
					}
				}
			} catch (JSONException e) {

			}
		}
		return null;
	}

	/**
	 * True as soon as any target carries a submittal with book id 10000. The sClass argument takes
	 * no part in the test.
	 */
	public boolean hasSpecialSubmittal(int sClass) {
		for (BaseTarget t : targets) {
			SubmittalData sub = t.getSubmittal();
			if (sub != null && sub.getBookId() == 10000) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Passes the bundle and registry to the own target's writeToBundle and then stores its live
	 * user data.
	 */
	public void updateFromBundle(Bundle bundle, DeviceRegistry deviceManager)
	{
		// Self target
		selfTarget.writeToBundle(bundle, deviceManager);
		database.updateLiveUserData(selfTarget);
	}

	public boolean isAnyTargetRunning() {
		for(BaseTarget t : targets) {
			if(t.isActive())
				return true;
		}
		return false;
	}

	/**
	 * Bundles without "deviceid" are ignored. With a real device id, the phone number is only a
	 * fallback lookup. With -1, only phone lookup is used, and only targets whose sort key is 16,
	 * 36, 19 or 46 are written. Kind-16 targets are never written.
	 */
	public void updateTargetFromBundle(Bundle bundleMPTP, DeviceRegistry deviceManager) {

		if (bundleMPTP.containsKey("deviceid")) {
			TrackerBase t;
			int devId = bundleMPTP.getInt("deviceid");
			String phone = bundleMPTP.getString("phonenumber");
			if (devId != -1) {

				t = findTrackableByDeviceId(devId);
				if (t == null && phone != null) {

					t = (TrackerBase) findTargetByPhone(phone);
				}

				if (t != null) {
					if (!t.matchesKind(16)) {
						t.writeToBundle(bundleMPTP, deviceManager);
						database.updateLiveUserData(t);
					}
				}
			} else {

				t = (TrackerBase) findTargetByPhone(phone);

				if (t != null && !t.matchesKind(16)) {

					if (t.getSortKey() == 16 || t.getSortKey() == 36
							|| t.getSortKey() == 19 || t.getSortKey() == 46) {

						t.writeToBundle(bundleMPTP, deviceManager);
						database.updateLiveUserData(t);
					}
				}
			}
		}
	}

	/**
	 * Only kinds 16, 1 and 2 have membership data saved. A null target or any other kind does
	 * nothing.
	 */
	public void saveLocationTarget(BaseTarget target) {

		if (target != null) {
			switch (target.getKind()) {
			case 16:
			case 1:
			case 2:
				database.saveMembershipData(target);
				break;
			}
		}
	}

	/**
	 * With update false, the incoming data is merged into a matching stored target (without its
	 * own points) and saved, and no match means no change. With update true, the given object is
	 * saved as is.
	 */
	public void updateCachedTarget(BaseTarget target, boolean update) {

		if (!update) {

			int ix = -1;
			int kind = target.getKind();

			switch (kind) {
			case 1:
			case 2:
				ix = findTargetIndex(target.getTargetId(), target.getLiveData().getDeviceId(),
						target.getLiveData().getPublishName(), target.getSync().getServerId(), target.getTitle());
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 20:
			case 21:
			case 22:
			case 1024:
				ix = findTargetIndexByIds(target.getTargetId(), target.getSync().getServerId());
				break;
			}

			if (ix != -1) {
				// Target exists, update data
				BaseTarget existing = targets.get(ix);
				if (existing != null) {
					existing.copyFrom(target, false);
					database.saveTarget(existing);
				}
			}
		} else {
			database.saveTarget(target);
		}
	}

	public void saveTargetRecord(BaseTarget target) {

		database.saveSyncData(target);
	}

	/**
	 * The point is stored in the database only when the target accepts it and is not active. An
	 * active target keeps the point in memory only and returns false.
	 */
	public boolean addTrackPoint(TrackerBase target, TrackPoint newPoint) {

		if (target.addPoint(newPoint) && !target.isActive()) {

			database.addTrackPoint2(target.getTargetId(), newPoint);
			return true;
		}
		return false;
	}


	/**
	 * Only points with flags exactly 64 update the own target and reach the database. Other
	 * accepted points stay in memory and return false.
	 */
	public boolean addTrackPointToSelf(Context context, TrackPoint newPoint) {

		if (selfTarget.addPoint(newPoint)) {

			if (newPoint.getFlags() == 64) {
				selfTarget.updateWithPoint(context, newPoint);
				database.addTrackPoint2(selfTarget.getTargetId(), newPoint);
				return true;
			}
		}
		return false;
	}

	/*
	 * Simply add traced position to current position which belongs to self target
	 */
	public void recordPointForSelf(TrackPoint trackPoint) {

		selfTarget.addPoint(trackPoint);
	}

	/*
	 * set import stopped
	 */
	public void stopImport() {
		importStopped = true;
	}

	/*
	 * returns all targets of type flag
	 */
	public List<BaseTarget> getTargetsByFlag(int kind) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		for (BaseTarget target : targets) {
			if (target.matchesKind(kind)) {
				result.add(target);
			}
		}
		Collections.sort(result, new TargetNameComparator());
		return result;
	}

	/*
	 * Get all folders
	 */
	public List<ReviiriFolder> getFolders() {
		return folders;
	}

	/*
	 * Clear all folders
	 */
	public void clearFolders() {
		folders.clear();
	}

	/**
	 * Keeps targets of the kind whose sync interval equals the own device id, or is -1. A header
	 * entry is put at index 0 only when something matched, so an empty result stays empty.
	 */
	public List<BaseTarget> getTargetsForList(int kind, String header) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		for (BaseTarget target : targets) {
			if (target.matchesKind(kind)) {
				if(target.getSync().getInterval() == selfTarget.getLiveData().getDeviceId() || target.getSync().getInterval() == -1)
					result.add(target);
			}
		}

		try {
			Collections.sort(result, new TargetNameComparator());
		} catch (Exception e) {
			if (TrackerConstants.loggingEnabled)
				log.error("Targets Collections.sort: " + e.getMessage());
		}

		if (result.size() > 0) {
			result.add(0, new HeaderTarget(header));
		}
		return result;
	}

	/**
	 * Takes waypoints, areas and lines (kinds 20, 21, 22) whose name equals the group name, yet
	 * the header is always the waypoint string. A failed sort leaves the list in its original
	 * order.
	 */
	public List<BaseTarget> getWaypointsByGroup(String name) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		String header = context.getString(R.string.general_waypoint);
		for (BaseTarget target : targets) {
			if (target.matchesKind(22) || target.matchesKind(20)
					|| target.matchesKind(21)) {
				if (target.getName().equals(name)) {
					result.add(target);
				}
			}
		}

		try {
			Collections.sort(result, new TargetNameComparator());
		} catch (Exception e) {
		}

		if (result.size() > 0) {
			result.add(0, new HeaderTarget(header));
		}
		return result;
	}

	/**
	 * Like getWaypointsByGroup, but only kind 20 is taken.
	 */
	public List<BaseTarget> getWaypointsForGroup(String name) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		String header = context.getString(R.string.general_waypoint);
		for (BaseTarget target : targets) {

			if (target.matchesKind(20)) {

				if (target.getName().equals(name)) {
					result.add(target);
				}
			}
		}

		try {
			Collections.sort(result, new TargetNameComparator());
		} catch (Exception e) {
		}

		if (result.size() > 0) {
			result.add(0, new HeaderTarget(header));
		}
		return result;
	}

	/**
	 * Picks targets by isSelected, which is separate from the single selectedTarget field.
	 */
	public List<BaseTarget> getLocatedTargets() {

		List<BaseTarget> result = new ArrayList<BaseTarget>();

		for (BaseTarget target : targets) {

			if (target.isSelected()) {
				result.add(target);
			}

		}
		return result;
	}

	public List<BaseTarget> getAreasByGroup(String name) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		String header = context.getString(R.string.general_area);
		for (BaseTarget target : targets) {
			if (target.matchesKind(21)) {
				if (target.getName().equals(name)) {
					result.add(target);
				}
			}
		}

		Collections.sort(result, new TargetNameComparator());

		if (result.size() > 0) {
			result.add(0, new HeaderTarget(header));
		}
		return result;
	}

	public List<BaseTarget> getLinesByGroup(String name) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		String header = context.getString(R.string.general_line);
		for (BaseTarget target : targets) {
			if (target.matchesKind(22)) {
				if (target.getName().equals(name)) {
					result.add(target);
				}
			}
		}

		Collections.sort(result, new TargetNameComparator());

		if (result.size() > 0) {
			result.add(0, new HeaderTarget(header));
		}
		return result;
	}


	/**
	 * Keeps targets of the kind whose pair id list contains the own device id, sorted and headed
	 * like the other grouped lists.
	 */
	public List<BaseTarget> getTargetsByFlagAndSelf(int kind, String header) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		for (BaseTarget target : targets) {
			if (target.matchesKind(kind)) {
				if (target.getSync().parsePairIdList().contains(selfTarget.getLiveData().getDeviceId())) {
					result.add(target);
				}
			}
		}

		Collections.sort(result, new TargetNameComparator());
		if (result.size() > 0) {
			result.add(0, new HeaderTarget(header));
		}
		return result;
	}

	/**
	 * The window is chosen in this order: dirty, then special, then editable, then the default. A
	 * window of 0 skips syncing and returns true. Otherwise the range runs from now minus the
	 * window to an hour past now. For example, a dirty target with a 10-minute window and now =
	 * 100000 gives cutoff 99400 and end 103600.
	 */
	public boolean syncTarget(Context context, BaseTarget target, int syncStamp, String stampLabel) {

		int cutoff = 0;
		int now = TRSWApplication.getServerTime();
		// Default target interval
		int min = defaultWindow;
		if (target.isDirty()) {
			min = shortWindow;
		}
		else if (target.isSpecial()) {
			min = mediumWindow;
		}
		else if (target.isEditable())
			min = longWindow;

		// -2 is the one special value: the range then starts at midnight of the current day.
		if (min != -2) {
			// Dont start thread if zero interval
			if (min == 0)
				return true;
			cutoff = now - (60 * min);
		}
		// -2: from the start of the current day
		else {
			Date date = new Date();
			// now is in seconds. The L makes the product long, so multiplying by 1000 cannot
			// overflow int.
			date.setTime(now * 1000L); // ms
			// The deprecated Date setters work in the device's default time zone, so the day start
			// follows local time.
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);

			cutoff = (int) (date.getTime() / 1000L); // s
		}

		return syncTargetRange(context, target, syncStamp, stampLabel, cutoff, now + 3600);
	}


	/**
	 * Network sync is used only when live data exists without error and its status is neither 205
	 * nor 403. Every other case, and any exception, falls back to stored points only.
	 */
	public boolean syncTargetRange(Context context, BaseTarget target, int timeStamp, String displayStamp,
			int fromTimeStamp, int toTimeStamp) {

		try {
			// If we do not have live data at all
			if (target == null || target.getLiveData() == null || target.getLiveData().hasError()) {

				return syncTargetInternal(context, target, timeStamp, displayStamp, fromTimeStamp, toTimeStamp, false);
			}

			int status = target.getLiveData().getStatus();
			if (status == 205) {
				// No network sync, get from DB
				return syncTargetInternal(context, target, timeStamp, displayStamp, fromTimeStamp, toTimeStamp, false);
			}
			else if (status == 403) {
				// No network sync, get from DB
				return syncTargetInternal(context, target, timeStamp, displayStamp, fromTimeStamp, toTimeStamp, false);
			} else {

				return syncTargetInternal(context, target, timeStamp, displayStamp, fromTimeStamp, toTimeStamp, true);
			}
		} catch (Exception e2) {
			// No network sync, get from DB
			return syncTargetInternal(context, target, timeStamp, displayStamp, fromTimeStamp, toTimeStamp, false);
		}
	}

	// fromTimeStamp and toTimeStamp is seconds
	private boolean syncTargetInternal(Context context, BaseTarget target, int timeStamp, String displayStamp,
			int fromTimeStamp, int toTimeStamp, boolean network) {

		// Stored points in the range are always added to the target's in-memory track first,
		// whether or not a network request follows.
		TrackData track = target.getTrack();
		// get DB trackpoints
		ArrayList<TrackPoint> dbTrackPoints = database.loadTrack(target.getTargetId(), fromTimeStamp, toTimeStamp);
		if (dbTrackPoints != null) {
			int len = dbTrackPoints.size();
			if (TrackerConstants.loggingEnabled)
				log.debug("Got " + len + " trackpoints from sql");

			TrackPoint tp;
			for (int i = 0; i < len; i++) {
				tp = dbTrackPoints.get(i);
				if (tp != null) {
					track.addPoint(tp);
				}
			}
		}

		if (network) {

			LiveData ld = target.getLiveData();
			if ((ld.isAllowObserving() && target.isClickable()) || ld.getStatus() != 205
					|| ld.getStatus() != 403 || target.isEditable()) {

				if (ld != null) {
					String points = null;
					if (dbTrackPoints != null) {
						// The stored points are sent as their joined timestamps. An empty string
						// is sent when the database returned no list.
						points = joinTrackCoords(dbTrackPoints);
					}
					SynchronizeTrackIntent intent;
					intent = new SynchronizeTrackIntent(context, ld.getDeviceId(), ld.getOwnPassword(), ld.getObservePassword(), points != null ? points : "", timeStamp,
							displayStamp,fromTimeStamp, toTimeStamp);
					context.startService(intent);
				}
			}
		}
		return true;
	}

	/*
	 * Exports static track points as string
	 */
	public String exportTrackAsString(BaseTarget target, int fromTimeStamp, int toTimeStamp) {
		TrackData track = target.getTrack();

		// get DB trackpoints
		ArrayList<TrackPoint> dbTrackPoints = database.loadTrack(target.getTargetId(), fromTimeStamp, toTimeStamp);

		StringBuffer result = new StringBuffer();

		// analyze DB track
		if (dbTrackPoints != null) {
			int len = dbTrackPoints.size();
			if (TrackerConstants.loggingEnabled)
				log.debug("Got " + len + " trackpoints from sql");

			TrackPoint tp;
			int cnt = 0;
			boolean hasPreviousPos = false;
			for (int i = 0; i < len; i++) {
				tp = dbTrackPoints.get(i);
				if (tp != null) {
					if (!track.addPoint(tp)) {
						cnt++;
					}
					if (tp.hasFlags()) {
						if (hasPreviousPos) {
							result.append(";");
						}
						// Timestamps are seconds, and appending "000" turns them into millisecond
						// text. For example, 1700 and 1760 give "1700000;1760000".
						result.append(tp.timestamp);
						result.append("000");
						hasPreviousPos = true;
					}
				}
			}

			if (TrackerConstants.loggingEnabled)
				log.debug("trackpoints were already added " + target.getLabel() + " : " + cnt);
		}
		return result.toString();
	}

	/**
	 * Loads every stored route point for the target, with no time range. Without an error, the
	 * points are added to the existing track. Always returns true.
	 */
	public boolean loadTrackPoints(BaseTarget target) {

		TrackData track = target.getTrack();

		// get DB trackpoints
		ArrayList<TrackPoint> dbTrackPoints = database.loadRoute(target.getTargetId());

		if (!target.hasError()) {
			if (dbTrackPoints != null) {
				int len = dbTrackPoints.size();

				TrackPoint tp;

				for (int i = 0; i < len; i++) {

					tp = dbTrackPoints.get(i);
					if (tp != null) {

						track.addPoint(tp);
					}
				}
			}

		} else if (dbTrackPoints != null) {
			// split the stored points into separate tracks at interpolated points
			track = new TrackData();
			for (int i = 0; i < dbTrackPoints.size(); i++) {
				TrackPoint trackp = dbTrackPoints.get(i);
				if (trackp.isInterpolated() && i > 0) {
					((ObservationBook2) target).addTrackData(track);
					track = new TrackData();
					track.addPoint(trackp);
				} else {
					track.addPoint(trackp);
				}
				if(dbTrackPoints.size() - 1 == i) {
					((ObservationBook2) target).addTrackData(track);
				}

			}
		}

		return true;
	}

	/**
	 * Turns null into the empty string and returns any other key unchanged.
	 */
	public static String defaultKey(String key) {
		return key != null ? key : "";
	}

	/**
	 * Only non-null points with flags are written, in list order, separated by semicolons. An
	 * empty or all-unflagged list gives the empty string.
	 */
	public static String joinTrackCoords(List<TrackPoint> points) {

		StringBuffer buff = new StringBuffer();

		boolean hasPreviousPos = false;
		TrackPoint tp;
		for (int i = 0, len = points.size(); i < len; ++i) {
			tp = points.get(i);
			if (tp != null && tp.hasFlags()) {
				if (hasPreviousPos) {
					buff.append(";");
				}
				buff.append(tp.timestamp);
				buff.append("000");
				hasPreviousPos = true;
			}
		}

		return buff.toString();
	}

	/**
	 * Imports messages for one tracker only: messages whose sequence is not targetDeviceId are
	 * skipped. A null message is skipped, but an empty one ends the whole import. Nothing happens
	 * when no tracker owns the device id or the list is null.
	 */
	public void importMessages(int targetDeviceId, List<String> messages, Context context) {

		TrackerBase targetBase = findTrackableByDeviceId(targetDeviceId);
		
		if (targetBase == null || messages == null) {
			return;
		}

		DeviceInfo deviceNow;
		int importedMessageCount = 0;
		int len = messages.size();

		for (int i = 0; i < len; i++) {
			String message = messages.get(i);

			if (message == null) {
				continue;
			}

			if (importStopped) {
				break;
			}

			IncomingMessage inMsg
				= null;

			if (message.length() == 0)
				break;


			// Messages of 4 or more characters that start with '!' or '?' go to the MPTP parser.
			// Everything else goes to the TTP parser only if it starts with '$' or has '$' at
			// index 6. For example, "!ab" is too short for MPTP, is not TTP, and so is dropped.
			if (message.length() < 4 || message.length() >= 4
					&& (!(message.charAt(0) == '!') && !(message.charAt(0) == '?'))) {
				if (message.charAt(0) == '$' || message.length() > 6 && message.charAt(6) == '$') {
					TtpMessageParser.getInstance();
					inMsg = TtpMessageParser.parseMessage(message);
				}
			} else {
				MptpParser.getInstance();
				inMsg = MptpParser.parseMessageById(message);
			}

			if (inMsg == null) {
				continue;
			}


			if (inMsg.getSequence() != targetDeviceId)
				continue;

			deviceNow = new DeviceInfo();
			deviceNow.readFrom(inMsg);

			int msgType = inMsg.getType();

			GeoPointGPS gpsPoint = inMsg.getLocation();

			if (msgType == 116) {

				// The part of the area id before the first '.' is hashed with String.hashCode and
				// used as a target id. A missing area id searches with -1.
				String areaId = inMsg.getAreaId();
				int areaIdHash = -1;
				if (areaId != null)
				{
					String area = areaId.split("\\.")[0];
					areaIdHash = area.hashCode();
				}

				BaseTarget alertTarget = findTargetByDeviceId(areaIdHash);
				// An alert is created only when no target has that hashed id yet, so repeated
				// alerts for the same area add nothing. The new alert is disabled, added through
				// TargetService, and starts watching the tracker.
				if(alertTarget == null) {
					GeoPointAlert newTarget = new GeoPointAlert("", inMsg.getLocation(), inMsg
							.getLocation().timestamp, inMsg.getAlertTime(), inMsg.getAlertType(),inMsg.getAlertState(),inMsg.getAreaId(), inMsg.getSequence());
					newTarget.setTargetId(newTarget.getHashedPrefix());
					newTarget.setEnabled(false);

					findTargetByDeviceId(newTarget.getHashedPrefix());

					TargetService targetService = TRSWApplication.getTargetService();
					targetService.addTarget(newTarget);

					TrackPoint newPoint = new TrackPoint(256, deviceNow, inMsg.getLocation());
					newTarget.startWatching(targetBase,newPoint);

					if (addTrackPoint(targetBase, newPoint)) {
						importedMessageCount++;
					}
				}

			} else {
				// The current location is stored with flags 4, and each earlier location in the
				// message with flags 32. Only points that addTrackPoint persisted are counted.
				if (gpsPoint != null) {
					if (addTrackPoint(targetBase, new TrackPoint(4, deviceNow, gpsPoint)))
						importedMessageCount++;
					ArrayList<GeoPointGPS> previousPoints = inMsg.getLocations();

					if (previousPoints != null && previousPoints.size() > 0) {
						for (
								GeoPointGPS previousPoint : previousPoints) {
							if (addTrackPoint(targetBase, new TrackPoint(32, deviceNow, previousPoint)))
								importedMessageCount++;
						}
					}
				}
			}

			if (inMsg.getType() == 111) {

				// Type-111 messages are marked as UDP transport before being passed on, whether or
				// not a location was imported.
				inMsg.setTransport("UDP");
				context.startService(new AgpsProcessStateInfoIntent(context, inMsg));
			}

		}

		// Logged at error level, with the number of persisted points against the number of
		// messages.
		if (TrackerConstants.loggingEnabled)
			log.error("importMessages() " + targetBase.getLabel() + " new: " + importedMessageCount + " total: "
					+ len);
	}

	/**
	 * Uses the same parsing rules as importMessages, but picks the tracker per message and counts
	 * nothing. Messages with sequence -1 or no owning tracker are skipped, and type-114 messages
	 * start a trigger request.
	 */
	public void importMessageList(List<String> requests, Context context) {

		TrackerBase targetBase;

		DeviceInfo deviceNow;

		int len = requests.size();

		for (int i = 0; i < len; i++) {
			String message = requests.get(i);

			if (message == null) {
				continue;
			}

			if (importStopped) {
				break;
			}

			IncomingMessage inMsg
				= null;

			if (message.length() == 0)
				break;


			if (message.length() < 4 || message.length() >= 4
					&& (!(message.charAt(0) == '!') && !(message.charAt(0) == '?'))) {
				if (message.charAt(0) == '$' || message.length() > 6 && message.charAt(6) == '$') {
					TtpMessageParser.getInstance();
					inMsg = TtpMessageParser.parseMessage(message);
				}
			} else {
				MptpParser.getInstance();
				inMsg = MptpParser.parseMessageById(message);
			}

			if (inMsg == null || inMsg.getSequence() == -1) {
				continue;
			}

			// Unlike importMessages, each message picks its own target by sequence, and -1 means
			// it has none.
			targetBase = findTrackableByDeviceId(inMsg.getSequence());
			if (targetBase == null) {
				continue;
			}

			deviceNow = new DeviceInfo();
			deviceNow.readFrom(inMsg);

			GeoPointGPS gpsPoint = inMsg.getLocation();

			if (gpsPoint != null) {

				addTrackPoint(targetBase, new TrackPoint(4, deviceNow, gpsPoint));

				ArrayList<GeoPointGPS> previousPoints = inMsg.getLocations();

				if (previousPoints != null && previousPoints.size() > 0) {

					for (GeoPointGPS previousPoint : previousPoints) {
						addTrackPoint(targetBase, new TrackPoint(32, deviceNow, previousPoint));
					}
				}
			}

			if (inMsg != null && inMsg.getType() == 114) {
				context.startService(new TriggerMessageIntent(context, inMsg));
			}

		}
	}

	/*
	 * In minutes
	 */
	public void setDefaultWindow(int window)
	{
		defaultWindow = window;
	}

	public int getDefaultWindow()
	{
		return defaultWindow;
	}

	public void setLongWindow(int window)
	{
		longWindow = window;
	}

	public void setShortWindow(int window)
	{
		shortWindow = window;
	}

	public void setMediumWindow(int window)
	{
		mediumWindow = window;
	}


	/**
	 * The title is chosen by kind, with the waypoint string for unknown kinds. The suffix is the
	 * lowest number from 1 that gives an unused display label. For example, with "Area_2" already
	 * present, the result is "Area_1"; with _1 and _2 present, it is "Area_3".
	 */
	public String generateName(int kind, Context context) {
		String title = "";
		int index = 0;

		switch (kind) {
		case 1:
			title = context.getString(R.string.general_gps_locator);
			break;
		case 7:
		case 21:
		case 2056:
			title = context.getString(R.string.general_area);
			break;
		case 5:
			title = context.getString(R.string.general_route);
			break;
		case 6:
		case 22:
			title = context.getString(R.string.general_line);
			break;
		case 1024:
			title = context.getString(R.string.general_observation);
			break;
		case 4:
		case 20:
			title = context.getString(R.string.general_waypoint);
			break;
		default:
			title = context.getString(R.string.general_waypoint);
			break;
		}

		do {
			index++;
		} while (nameExists(title + "_" + String.valueOf(index)));
		return title + "_" + String.valueOf(index);
	}

	/**
	 * A suffix is always added, even when the bare title is free.
	 */
	public String uniqueName(String title) {
		int index = 0;

		do {
			index++;
		} while (nameExists(title + "_" + String.valueOf(index)));
		return title + "_" + String.valueOf(index);
	}

	/**
	 * Exact, case-sensitive match against display labels. Targets without a display label never
	 * match.
	 */
	private boolean nameExists(String title) {
		for (int i = 0; i < targets.size(); i++) {
			BaseTarget target = targets.get(i);
			if (target.getDisplayLabel() != null && target.getDisplayLabel().compareTo(title) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only targets with extra info that is visible are handled. Route points are loaded for those
	 * with an id, and each area id's GeoJSON file is turned into ring targets. A missing or
	 * unreadable file sets lastSynchronizationTimestamp in GeneralPreferences to 0. Any error ends
	 * the pass silently, and the loaded flag keeps it from running again.
	 */
	public void loadAreas() {

		try {
			if (!loaded) {
				loaded = true;
				BaseTarget target;
				// targets added by applyFeature are visited too
				for (int i = 0; i < targets.size(); i++) {
					target = targets.get(i);
					if (target.hasExtraInfo() && target.isInfoVisible()) {
						if (target.getTargetId() != -1)
							loadTrackPoints(target);
						if (target.hasAreaId()) {
							Feature oaFeature = null;
							try {
								oaFeature = loadFeatureFromFile(target.getData().getString("areaId"));
								if (oaFeature != null) {
									applyFeature(oaFeature, target.getTargetId(), target);
								}
								else{
									SharedPreferences prefs = context.getSharedPreferences("GeneralPreferences", 0);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putLong("lastSynchronizationTimestamp", 0L);
									editor.apply();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Reads <external storage>/<folder name>/omr/<areaId>.json as UTF-8 and parses it as GeoJSON.
	 * IO or JSON errors give null. A parse result that is not a Feature throws ClassCastException
	 * to the caller.
	 */
	public static Feature loadFeatureFromFile(String areaId) {
		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/" + TrackerConstants.getFolderName()
					+ "/omr/" + areaId + ".json");

			FileInputStream stream = new FileInputStream(file);

			String jString = null;

			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();

			jString = new String(buffer, "UTF-8");

			return (Feature) GeoJsonParser.parse(jString);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keys are scanned until "areaStyle" is found, and each other key met on the way sets style
	 * "0". With no keys at all, the style stays "", onKindChanged is never called, and every ring
	 * gets kind 22. A style value that is not an integer string throws.
	 */
	public void applyFeature(Feature oaFeature, int devId, BaseTarget target) throws JSONException {
		String areaStyle = "";
		Geometry geom = oaFeature.getGeometry();
		JSONObject json = oaFeature.getProperties();

		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals("areaStyle")) {
				areaStyle = (String) json.get(key);
				target.onKindChanged(Integer.parseInt(areaStyle));
				break;
			} else {
				areaStyle = "0";
				target.onKindChanged(Integer.parseInt(areaStyle));
			}
		}

		String type = geom.getType();
		if (type.equals("MultiPolygon")) {
			List<Polygon> polygons = ((MultiPolygon) geom).getPolygons();
			Polygon polyGon = null;
			List<Ring> rings = null;
			Ring ring = null;
			int kind = 22;
			int pointCount = 0;
			// Every ring of every polygon becomes its own target. The first ring of each polygon
			// counts as outer, and the rest are holes.
			for (int p = 0; p < polygons.size(); p++) {
				polyGon = polygons.get(p);
				rings = polyGon.getRings();
				for (int r = 0; r < rings.size(); r++) {

					ring = rings.get(r);
					boolean isOuter = r == 0 ? true : false;
					ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
					List<Position> pos = ring.getPositions();
					for (int i = 0; i < pos.size(); i++) {
						Position single = pos.get(i);
						GeoPoint point = new GeoPoint(single.getLatitude(), single.getLongitude());
						pointCount++;
						// Points get timestamps of server time plus a running count, so each
						// point's timestamp is distinct. The count continues across all polygons
						// of the feature.
						points.add(new TrackPoint(256, point,
								TRSWApplication.getServerTime() + pointCount));
					}

					int fillColor = this.context.getResources().getColor(R.color.drawTrackInline);
					int strokeColor = this.context.getResources().getColor(R.color.drawTrackOutline);
					kind = 22;
					// Outer rings map style "1" to kind 1, "24" to 24, "25" to 25, and anything
					// else to 22. Holes become kind 10 under style "1" and kind 23 under "22",
					// "24", "25" or "0". For example, style "24" with one hole gives kinds 24 and
					// 23.
					switch (areaStyle){
						case "1":
							kind = 1;
							break;
						case "24":
							kind = 24;
							break;
						case "25":
							kind = 25;
							break;
						default:
							kind = 22;
					}
					if(!isOuter && areaStyle.equals("1")) {
						kind = 10;
					}
					if(!isOuter && (areaStyle.equals("22")||areaStyle.equals("24")||areaStyle.equals("25")||areaStyle.equals("0"))){
						kind = 23;
					}

					// Ring targets go into memory only through addTarget and are never saved to
					// the database here.
					BaseTarget obook = new ObservationBook2(points, kind, fillColor, strokeColor, devId);
					addTarget(obook);
				}
			}

		} else if (type.equals("Polygon")) {

			List<Ring> rings = ((Polygon) geom).getRings();
			Ring ring = null;
			int kind = 22;
			int pointCount = 0;
			for (int r = 0; r < rings.size(); r++) {

				ring = rings.get(r);
				boolean isOuter = r == 0 ? true : false;
				ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
				List<Position> pos = ring.getPositions();
				for (int i = 0; i < pos.size(); i++) {
					Position single = pos.get(i);
					GeoPoint point = new GeoPoint(single.getLatitude(), single.getLongitude());
					pointCount++;
					points.add(
							new TrackPoint(256, point, TRSWApplication.getServerTime() + pointCount));
				}

				int fillColor = this.context.getResources().getColor(R.color.drawTrackInline);
				int strokeColor = this.context.getResources().getColor(R.color.drawTrackOutline);
				kind = 22;
				switch (areaStyle){
					case "1":
						kind = 1;
						break;
					case "24":
						kind = 24;
						break;
					case "25":
						kind = 25;
						break;
					default:
						kind = 22;
				}
				if(!isOuter && areaStyle.equals("1")) {
					kind = 10;
				}
				if(!isOuter && (areaStyle.equals("22")||areaStyle.equals("24")||areaStyle.equals("25")||areaStyle.equals("0"))){
					kind = 23;
				}

				BaseTarget obook = new ObservationBook2(points, kind, fillColor, strokeColor, devId);
				addTarget(obook);
			}

		}
	}

	/**
	 * Same as updateTracking; both only delegate to updateTrackingSettings.
	 */
	public void addTargetTracking(int targetId, int reportingMode, int reportingTime, int trackingTime) {
		updateTrackingSettings(targetId, reportingMode, reportingTime, trackingTime);
	}

	public void updateTracking(int targetId, int reportingMode, int reportingTime, int trackingTime) {
		updateTrackingSettings(targetId, reportingMode, reportingTime, trackingTime);
	}

	/*
	 * [interval, duration] stored for the tracker with this phone number (its address)
	 */
	public int[] getTrackingParameters(String address, int reportingMode) {
		BaseTarget target = findTargetByPhone(address);
		return target != null ? database.getTrackingValues(target.getTargetId(), reportingMode) : null;
	}

	/**
	 * Mode 2 writes only the background interval, while modes 1 and 4 write an interval and a
	 * duration. Any other mode writes just the id, so the result is at most a row holding only an
	 * id.
	 */
	public void updateTrackingSettings(int targetId, int reportingMode, int reportingTime, int trackingTime) {

		SQLiteDatabase db = database.getWritableDatabase();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("id", targetId);

			switch (reportingMode) {
			case 2:
				values.put("tracking_bg_interval", reportingTime);
				break;
			case 1:
				values.put("tracking_sms_interval", reportingTime);
				values.put("tracking_sms_duration", trackingTime);
				break;
			case 4:
				values.put("tracking_rt_interval", reportingTime);
				values.put("tracking_rt_duration", trackingTime);
				break;
			}
			// Only the columns for this mode are changed; a new row is inserted when none exists.
			if (db.update("tracking", values, "id=?", new String[]{String.valueOf(targetId)}) == 0)
				db.insert("tracking", null, values);
		}
	}

	/**
	 * Runs the same getTrackingValues query as getTrackingParameters, with the two times in place
	 * of the target id and mode.
	 */
	public int[] getAreaBounds(int startTime, int endTime) {
		return database.getTrackingValues(startTime, endTime);
	}

	/**
	 * Only targets visible on the map are reset, marked not pending and given priority -1. Nothing
	 * is written to the database.
	 */
	public void stopTracking() {
		BaseTarget target;
		for (int i = 0; i < targets.size(); i++) {
			target = targets.get(i);
			if (target.isVisibleOnMap()) {
				target.getLiveData().reset();
				target.getLiveData().setPending(false);
				target.setPriority(-1);
			}
		}
	}

	/**
	 * A visible, non-special, removable member of several groups is unsubscribed only when none of
	 * its groups is hidden. This needs TargetService; when it is null, nothing happens. A
	 * single-group member is unsubscribed directly. Other static targets of kinds 4 to 7 synced to
	 * the group are disabled and refreshed.
	 */
	public void unsubscribeTarget(int groupId, Context context) {
		BaseTarget target;
		for (int i = 0; i < targets.size(); i++) {
			target = targets.get(i);
			if (target.isVisibleOnMap() && !target.isSpecial()) {
				ArrayList<Integer> groupIds = target.getGroupIds();
				if(groupIds.size() > 1 && groupIds.contains(groupId) && target.isRemovable()) {
					boolean areGroupsVisible = true;
					TargetService service = TRSWApplication.getTargetService();
					if(service != null) {
						for(Integer id : groupIds) {
							Group group = service.getGroup(id);
							if(group != null && group.isHidden()) {
								areGroupsVisible = false;
							}
						}
						if(areGroupsVisible) {
							target.getLiveData().reset();
							target.setEnabled(false);
							target.setPriority(-1);
							// Stop individual trackers
							UnSubscribeIntent intent = new UnSubscribeIntent(context, target.getLiveData().getDeviceId(), groupId);
							context.startService(intent);
						}
					}
				}
				else if (groupIds.contains(groupId) && target.isRemovable()) {
					target.getLiveData().reset();
					target.setEnabled(false);
					target.setPriority(-1);
					// Stop individual trackers
					UnSubscribeIntent intent = new UnSubscribeIntent(context, target.getLiveData().getDeviceId(), groupId);
					context.startService(intent);
				}
			} else if (target.matchesKind(4) || target.matchesKind(6)
					|| target.matchesKind(5) || target.matchesKind(7)) {

				SyncData sync = target.getSync();
				if (sync != null) {
					ArrayList<Integer> synched = sync.parseIdList();
					if (synched.contains(groupId)) {
						target.setEnabled(false); // Update UI
						// update static targets
						UpdateTargetData intent = new UpdateTargetData(context, target.getTargetId());
						context.startService(intent);
					}
				}
			}
		}
	}

	// Resubscribe all
	public void subscribeTarget(int groupId, Context context) {
		// Only static targets of kinds 4 to 7 are handled: disabled ones synced to the group are
		// enabled and refreshed. Trackers are not resubscribed here.
		BaseTarget target;
		for (int i = 0; i < targets.size(); i++) {
			target = targets.get(i);
			if (target.matchesKind(4) || target.matchesKind(6)
					|| target.matchesKind(5) || target.matchesKind(7)) {

				SyncData sync = target.getSync();
				if (sync != null) {
					ArrayList<Integer> synched = sync.parseIdList();
					if (synched.contains(groupId)) {
						if (!target.isEnabled()) {
							// update static targets
							target.setEnabled(true);
							UpdateTargetData intent = new UpdateTargetData(context, target.getTargetId());
							context.startService(intent);
						}
					}
				}
			}
		}
	}

	public BaseTarget getPrimaryTarget() {
		return primaryTarget;
	}

	public void setPrimaryTarget(BaseTarget t) {
		primaryTarget = t;
	}

	/**
	 * Returns the same field as getPrimaryTarget.
	 */
	public BaseTarget getRendezvousTarget() {
		return primaryTarget;
	}

	public void refreshTargets() {
		refreshTrackPoints();
	}

	public void refreshTrackPoints() {

		BaseTarget t;
		TrackPoint p;
		// len is read once, so targets added during the loop are not visited. Each visible target
		// must be a TrackerBase, or the cast throws.
		for (int i = 0, len = targets.size(); i < len; i++) {
			t = targets.get(i);
			if (t != null && t.isVisibleOnMap()) {
				p = database.getLatestTrackPoint(t.getTargetId());
				if (p != null) {
					((TrackerBase) t).addPoint(p);
				}
			}
		}
	}

	/**
	 * Copies the current list into the recent cache; nothing is written to the target tables.
	 */
	public void saveTargets() {
		targetCache.fillFrom(targets);
	}

	public List<BaseTarget> getHighPriorityTargets() {
		
		// The recent cache's order decides priority. The limit is 3 unless the test config gives a
		// numeric "high_priority_target_max". Only enabled, non-special kind 1 or 2 targets whose
		// sort key is neither 36 nor 16 count.
		List<BaseTarget> result = new ArrayList<BaseTarget>();
		List<BaseTarget> targetz = targetCache.getTargets();
		int maxItemCount = 3;
		KeyValueStore store = TRSWApplication.getTestConfig();
		if (store == null || !store.containsKey("high_priority_target_max"))
			maxItemCount = 3;
		else
			try {
				maxItemCount = Integer.parseInt(store.get("high_priority_target_max"));
			} catch (Exception e) {
				maxItemCount = 3;
			}

		for (int i = 0, count = 0; i < targetz.size() && count < maxItemCount; i++) {
			BaseTarget t = targetz.get(i);
			if ((t.matchesKind(1) || t.matchesKind(2)) && t.isEnabled()
					&& t.getSortKey() != 36 && t.getSortKey() != 16
					&& !t.isSpecial()) {
				count++;
				result.add(targetz.get(i));
			}
		}
		return result;
	}

	/**
	 * A raw Comparator: comparing anything other than a BaseTarget throws ClassCastException. For
	 * example, labels "b", "A" and null sort as "A", "b", null.
	 */
	final class TargetNameComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			BaseTarget t1 = (BaseTarget) o1;
			BaseTarget t2 = (BaseTarget) o2;
			// Labels compare ignoring case; null labels sort after all others.
			String l1 = t1.getLabel();
			String l2 = t2.getLabel();
			if (l1 != null && l2 != null)
				return l1.compareToIgnoreCase(l2);
			else if (l1 == null && l2 == null)
				return 0;
			else
				return l1 == null ? 1 : -1;
		}
	}

	/**
	 * Flags 1 and 2 resolve the group's member device ids and drop kind 16. Flags 4 to 7 scan all
	 * targets of exactly that kind whose sync id list holds the group id. A null group or any
	 * other flag gives an empty list, and a duplicate member id gives a duplicate entry.
	 */
	public List<BaseTarget> getTargetsForGroup(Group group, int flag) {
		List<BaseTarget> result = new ArrayList<BaseTarget>();

		if (group != null) {

			ArrayList<Integer> members = group.getMembers();

			switch (flag) {

			case 1:
			case 2: {
				if (members != null) {
					for (int i = 0; i < members.size(); i++) {
						BaseTarget tracker = findTrackableByDeviceId(members.get(i));
						if (tracker != null && tracker.getKind() != 16 && tracker.matchesKind(flag))
							result.add(tracker);
					}
				}
				break;
			}
			case 4:
				for (BaseTarget target : targets) {
					if (target.getKind() == 4) {
						SyncData sync = target.getSync();
						if (sync.parseIdList().contains(group.getGroupId())) {
							result.add(target);
						}
					}
				}
				break;
			case 5:
				for (BaseTarget target : targets) {
					if (target.getKind() == 5) {
						SyncData sync = target.getSync();
						if (sync.parseIdList().contains(group.getGroupId())) {
							result.add(target);
						}
					}
				}
				break;
			case 6:
				for (BaseTarget target : targets) {
					if (target.getKind() == 6) {
						SyncData sync = target.getSync();
						if (sync.parseIdList().contains(group.getGroupId())) {
							result.add(target);
						}
					}
				}
				break;
			case 7:
				for (BaseTarget target : targets) {
					if (target.getKind() == 7) {
						SyncData sync = target.getSync();
						if (sync.parseIdList().contains(group.getGroupId())) {
							result.add(target);
						}
					}
				}
				break;
			}
		}

		try {
			Collections.sort(result, new TargetNameComparator());
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Bundle keys map one to one onto training columns, and missing keys store the Bundle defaults
	 * of 0, 0.0, false or null. Returns the new row id, or -1 when there is no database or the
	 * insert fails.
	 */
	public int insertTraining(Bundle trainingData) {

		int sessionId = -1;

		SQLiteDatabase db = database.getWritableDatabase();
		if (db != null) {
			ContentValues values = new ContentValues();

			values.put("training_name", trainingData.getString("name"));
			values.put("training_start_time", trainingData.getInt("startTime"));
			values.put("training_end_time", trainingData.getInt("endTime"));
			values.put("training_distance", trainingData.getDouble("distance"));
			values.put("training_max_distance", trainingData.getDouble("maxDistance"));
			values.put("training_avg_speed", trainingData.getDouble("avgSpeed"));
			values.put("training_avg_bark", trainingData.getInt("avgBark"));
			values.put("training_bark_duration", trainingData.getInt("barkDuration"));
			values.put("training_duration", trainingData.getInt("duration"));
			values.put("training_total_pause_duration", trainingData.getInt("totalPauseDuration"));
			values.put("live_id", trainingData.getInt("deviceid"));
			values.put("name", trainingData.getString("displayName"));
			values.put("training_description", trainingData.getString("areaDescription"));
			values.put("tracking_is_locator", trainingData.getBoolean("isLocator"));

			sessionId = (int) db.insert("training", null, values);
		}
		return sessionId;
	}

	/**
	 * Newest first, by descending id. Returns null when the database or cursor is missing, so
	 * callers must handle null as well as an empty collection.
	 */
	public Collection<Bundle> getTrainings() {

		Collection<Bundle> allTrainings = new ArrayList<Bundle>(10);

		SQLiteDatabase db = database.getWritableDatabase();
		if (db != null) {

			Cursor cursor = db.query("training", new String[] { "id", "training_name", "training_start_time",
					"training_end_time", "training_distance", "training_max_distance", "training_avg_speed",
					"training_avg_bark", "training_bark_duration", "training_duration", "training_total_pause_duration",
					"live_id", "name", "training_description", "tracking_is_locator", },
					null, // WHERE
					null, // WHERE params
					null, // GROUP
					null, // HAVING
					"id DESC", // ORDER BY
					null); // LIMIT

			if (cursor != null) {

				while (cursor.moveToNext()) {

					Bundle trainingData = new Bundle();

					trainingData.putInt("localId", cursor.getInt(cursor.getColumnIndex("id")));
					trainingData.putString("name", cursor.getString(cursor.getColumnIndex("training_name")));
					trainingData.putInt("startTime", cursor.getInt(cursor.getColumnIndex("training_start_time")));
					trainingData.putInt("endTime", cursor.getInt(cursor.getColumnIndex("training_end_time")));
					trainingData.putDouble("distance", cursor.getDouble(cursor.getColumnIndex("training_distance")));
					trainingData.putDouble("maxDistance",
							cursor.getDouble(cursor.getColumnIndex("training_max_distance")));
					trainingData.putDouble("avgSpeed", cursor.getDouble(cursor.getColumnIndex("training_avg_speed")));
					trainingData.putInt("avgBark", cursor.getInt(cursor.getColumnIndex("training_avg_bark")));
					trainingData.putInt("duration", cursor.getInt(cursor.getColumnIndex("training_duration")));
					trainingData.putInt("barkDuration", cursor.getInt(cursor.getColumnIndex("training_bark_duration")));
					trainingData.putInt("totalPauseDuration",
							cursor.getInt(cursor.getColumnIndex("training_total_pause_duration")));
					trainingData.putInt("deviceid", cursor.getInt(cursor.getColumnIndex("live_id")));
					trainingData.putString("displayName", cursor.getString(cursor.getColumnIndex("name")));
					trainingData.putString("areaDescription",
							cursor.getString(cursor.getColumnIndex("training_description")));
					// The locator flag is stored as an integer, and only 1 reads back as true.
					trainingData.putBoolean("isLocator",
							cursor.getInt(cursor.getColumnIndex("tracking_is_locator")) == 1 ? true : false);
					allTrainings.add(trainingData);
				}
				cursor.close();
			} else
				return null;
		} else
			return null;

		return allTrainings;
	}

	//Delete training
	public void deleteTraining(int id) {

		if (id != -1) {
			SQLiteDatabase db = database.getWritableDatabase();
			if (db != null) {
				db.delete("training", "id=" + id, null);
			}
		}
	}

	// drops and recreates the training table
	public void createTrainingTable() {

		SQLiteDatabase db = database.getWritableDatabase();
		if (db != null) {

			db.execSQL("DROP TABLE IF EXISTS " + "training");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + "training(" + "id INTEGER PRIMARY KEY," + "training_name STRING,"
					+ "training_start_time INTEGER," + "training_end_time INTEGER," + "training_distance REAL,"
					+ "training_max_distance REAL," + "training_avg_speed REAL," + "training_avg_bark INTEGER,"
					+ "training_bark_duration INTEGER," + "training_duration INTEGER,"
					+ "training_total_pause_duration INTEGER," + "live_id INTEGER," + "name TEXT,"
					+ "training_description TEXT," + "tracking_is_locator INTEGER" + ");");
		}
	}

	public void setCachedTrack(CachedTrack track) {
		this.cachedTrack = track;
	}

	/**
	 * A cached track is returned only while its last point is under 900 seconds old, and it is
	 * cleared once stale. For example, with last point 1000, it is returned at now 1800 (800), but
	 * dropped at now 2000 (1000). It must hold at least one point.
	 */
	public CachedTrack getCachedTrack() {
		if (cachedTrack != null) {
			long now = TRSWApplication.getServerTime();
			long difference = now - cachedTrack.getLastPoint().timestamp;
			if (difference < 900) {
				return cachedTrack;
			} else
				cachedTrack = null;
		}
		return null;
	}

	/**
	 * Only PinTarget entries count: one is kept when server time minus its getRadius value is at
	 * least 600. For example, now 5000 and radius 4300 give 700, so it is included.
	 */
	public List<BaseTarget> getLocatorTargets()
	{
		List<BaseTarget> result = new ArrayList<BaseTarget>();

		for (BaseTarget t : targets)
		{
			if (t instanceof PinTarget) {
				if ((TRSWApplication.getServerTime() - ((PinTarget) t).getRadius()) >= 600) {
					result.add(t);
				}
			}
		}
		return result;
	}
}
