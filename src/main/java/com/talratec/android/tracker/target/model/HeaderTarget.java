/*
 * Represents a label-only list entry with no title, location, start point or live data; it is
 * never trackable, active or enabled, and always reports ready.
 */
package com.talratec.android.tracker.target.model;

import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.utils.GeoPoint;

public final class HeaderTarget extends BaseTarget {

	/**
	 * Uses BaseTarget's no-argument constructor and sets only the label.
	 */
	public HeaderTarget(String title) {
		label = title;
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
		return null;
	}

	@Override
	public GeoPoint getLocation() {
		return null;
	}

	@Override
	public String getDisplayLabel() {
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
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	/**
	 * Always ready, because there is nothing to load.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getAddress() {
		return address;
	}
}
