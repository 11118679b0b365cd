/*
 * Holds a located target of kind 1024 with an optional SubmittalData that can be replaced at any
 * time through setSubmittal.
 */
package com.talratec.android.tracker.target.model;

import android.graphics.Color;

import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.utils.GeoPoint;

public final class MarkerTarget extends LocatedTarget {
	private SubmittalData submittal = null;

	public MarkerTarget(String title, GeoPoint p, int icon,
			SubmittalData submittal) {
		// This constructor fixes id -1 and red/black colours and takes the submittal directly.
		super(-1, 1024, title, Color.RED, Color.BLACK,
				icon);
		location = new GeoPoint(p);
		this.submittal = submittal;
	}

	/**
	 * Here the caller supplies id and colours, and the submittal stays null until setSubmittal.
	 */
	public MarkerTarget(int id, String title, GeoPoint p, int colorDraw, int colorOutline, int icon) {
		super(id, 1024, title, colorDraw, colorOutline, icon);
		location = new GeoPoint(p);
	}

	public final void setSubmittal(SubmittalData submittal) {
		this.submittal = submittal;
	}

	@Override
	public SubmittalData getSubmittal() {
		return submittal;
	}
}
