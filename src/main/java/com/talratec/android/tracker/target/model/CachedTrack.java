/*
 * Wraps a single point, stamped with the server time when it was built, as a non-trackable,
 * inactive target whose only position is its start point.
 */
package com.talratec.android.tracker.target.model;

import android.graphics.Color;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.utils.GeoPoint;

public final class CachedTrack extends BaseTarget {
	private final TrackPoint trackPoint;

	public CachedTrack(String title, GeoPoint p) {
		super(-1, 4, title, Color.RED, Color.BLACK,
				10003);
		// The timestamp is fixed at construction, not refreshed later.
		trackPoint = new TrackPoint(256, new GeoPoint(p),
				TRSWApplication.getServerTime());
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public LiveData getLiveData() {
		return null;
	}

	@Override
	public TrackPoint getStartPoint() {
		return trackPoint;
	}

	/**
	 * Returns null even though a start point exists, so callers needing a position must use
	 * getStartPoint.
	 */
	@Override
	public GeoPoint getLocation() {
		return null;
	}

	@Override
	public String getDisplayLabel() {
		// The display label is the title given to the constructor, while getTitle always returns
		// null.
		return label;
	}

	@Override
	public boolean isTrackable() {
		return false;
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
	public String getAddress() {
		return address;
	}
}
