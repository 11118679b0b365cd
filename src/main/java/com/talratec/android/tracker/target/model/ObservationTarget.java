/*
 * Provides a located target of kind 1024 with an optional submittal; the short constructor uses
 * icon 19 and id -1.
 */
package com.talratec.android.tracker.target.model;

import android.graphics.Color;

import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.utils.GeoPoint;

public final class ObservationTarget extends LocatedTarget {
	private SubmittalData submittal = null;
	private final boolean active = true;

	public ObservationTarget(String title, GeoPoint p) {
		super(-1, 1024, title, Color.RED, Color.BLACK, 19);
		location = new GeoPoint(p);
	}

	public ObservationTarget(int id, String title, GeoPoint p, int icon) {
		super(id, 1024, title, Color.RED, Color.BLACK, icon);
		location = new GeoPoint(p);
	}

	public final void setSubmittal(SubmittalData submittal) {
		this.submittal = submittal;
	}

	@Override
	public SubmittalData getSubmittal() {
		return submittal;
	}

	/**
	 * Always inactive, whatever the active field holds.
	 */
	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Returns null regardless of any inherited address, so this target never reports one.
	 */
	@Override
	public String getAddress() {
		return null;
	}
}
