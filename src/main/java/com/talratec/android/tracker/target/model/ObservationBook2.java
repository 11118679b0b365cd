/*
 * Gives a drawable target an in-progress segment (currentData) plus a list of finished TrackData
 * segments. addPoint feeds the current segment and addTrackData appends finished ones.
 * getStartPoint and getLocation both return the last point of the current segment, falling back to
 * the last point of the newest stored segment. sequence serves as the draw flags, rank drives sync
 * status, and closed is reported through hasError. The constructors differ only in which of id,
 * kind, colours, points, JSON and closed they receive.
 */
package com.talratec.android.tracker.target.model;

import android.content.Context;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ObservationBook2 extends BaseTarget {
	private boolean closed = false;
	private List<TrackData> trackData = new ArrayList<>();
	/**
	 * Package-private so subclasses such as TrackTarget can fill it from their constructors.
	 */
	TrackData currentData = new TrackData();
	int sequence = 0;
	/**
	 * First route point loaded from the database when the track itself is not loaded; used by
	 * getStartPoint and getLocation only while there are no track points.
	 */
	private TrackPoint startPoint = null;

	public ObservationBook2(int kind, String title, boolean closed) {
		super(-1, kind, title, -1, -1, -1);
		this.closed = closed;
	}

	/**
	 * Uses id -2 and kind 5, with its title and colours read from resources.
	 */
	public ObservationBook2(Context context) {
		super(-2, 5, context.getString(R.string.general_draw_and_measure),
				context.getResources().
						getColor(R.color.drawTrackInline),
				context.getResources().getColor(R.color.drawTrackOutline), -1);
	}

	public ObservationBook2(int id, int kind, String title, int colorDraw,
			int colorOutline, int type) {
		super(id, kind, title, colorDraw, colorOutline, -1);
		sequence = type;
	}

	public ObservationBook2(int kind, String title, int colorDraw,
			int colorOutline) {
		super(-1, kind, title, colorDraw, colorOutline, -1);
	}

	public ObservationBook2(int kind, ArrayList<TrackPoint> points, String title,
			int type, int colorDraw, int colorOutline) {
		super(-1, kind, title, colorDraw, colorOutline, -1);
		// initialize points
		for (int i = 0; i < points.size(); ++i) {
			currentData.addPoint(points.get(i));
		}
		sequence = type;
	}

	/**
	 * Fixes kind 7 and a null title and stores status in rank, which needsSync and getStatusCode
	 * read.
	 */
	public ObservationBook2(ArrayList<TrackPoint> points, int type,
			int colorDraw, int colorOutline, int status) {
		super(-1, 7, null, colorDraw, colorOutline, -1);
		// initialize points
		for (int i = 0; i < points.size(); ++i) {
			currentData.addPoint(points.get(i));
		}
		rank = status;
		sequence = type;
	}

	public ObservationBook2(ArrayList<TrackPoint> points, String title,
			int type, int colorDraw, int colorOutline, JSONObject json) {
		super(-1, 7, title, colorDraw, colorOutline, -1);

		// initialize points
		for (int i = 0; i < points.size(); ++i) {
			currentData.addPoint(points.get(i));
		}
		sequence = type;
		this.data = json;
	}

	public ObservationBook2(int id, int kind, String title, int colorDraw,
			int colorOutline, int type, JSONObject json, boolean isClosed) {
		super(id, kind, title, colorDraw, colorOutline, -1);
		sequence = type;
		this.data = json;
		this.closed = isClosed;
	}

	public ObservationBook2() {
	}

	/**
	 * Returns the last point rather than the first, matching getLocation; it returns null only
	 * when the current segment has no points and no segment is stored.
	 */
	@Override
	public TrackPoint getStartPoint() {
		if (currentData.hasPoints()) {
			return currentData.getLastPoint();

		} else if (trackData.size() > 0) {
			return trackData.get(trackData.size() - 1).getLastPoint();
		}
		return startPoint;
	}

	@Override
	public GeoPoint getLocation() {
		if (currentData.hasPoints()) {
			return currentData.getLastPoint();
		} else if (trackData.size() > 0) {
			return trackData.get(trackData.size() - 1).getLastPoint();
		}
		return startPoint;
	}

	@Override
	public boolean isTrackable() {
		return true;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public LiveData getLiveData() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDisplayLabel() {
		// a name given in the editor replaces the label
		return getName() != null ? getName() : label;
	}

	/**
	 * Info is shown for kinds 6, 7, 21 and 22.
	 */
	@Override
	public boolean isInfoVisible() {
		return kind == 6
				|| kind == 7
				|| kind == 22
				|| kind == 21;
	}

	public final boolean addPoint(TrackPoint point) {
		return currentData.addPoint(point);
	}

	@Override
	public TrackData getTrack() {
		return currentData;
	}

	@Override
	public List<TrackData> getTracks() {
		return trackData;
	}

	@Override
	public final boolean hasExtraInfo() {
		return true;
	}

	@Override
	public final void onKindChanged(int type) {
		sequence = type;
	}

	@Override
	public final int getDrawFlags() {
		return sequence;
	}

	/**
	 * currentData is cloned and the trackData list is copied (its segments are shared), so later
	 * addTrackData calls on either object affect only that object.
	 */
	@Override
	public void copyFrom(BaseTarget target, boolean moveData) {
		super.copyFrom(target, moveData);
		if (target != null && target instanceof ObservationBook2) {
			ObservationBook2 targetBook = (ObservationBook2) target;
			currentData = (TrackData) targetBook.currentData.clone();
			sequence = targetBook.sequence;
			trackData = new ArrayList<>(targetBook.trackData);
		}
	}

	@Override
	public String getAddress() {
		return address;
	}

	public final void addTrackData(TrackData data) {
		trackData.add(data);
	}

	/**
	 * @param point returned by getStartPoint and getLocation while the book has no track points
	 */
	public final void setStartPoint(TrackPoint point) {
		startPoint = point;
	}

	@Override
	public final boolean hasError() {
		return closed;
	}

	/**
	 * A rank of -1 means no sync is needed; any other value, including 0, requests one.
	 */
	@Override
	public boolean needsSync() {
		return rank != -1;
	}

	@Override
	public int getStatusCode() {
		return rank;
	}
}
