/*
 * Builds a track target on ObservationBook2 that stores its status in the draw-flag field and
 * carries an optional submittal.
 */
package com.talratec.android.tracker.target.model;

import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPoint;

import java.util.ArrayList;

public final class TrackTarget extends ObservationBook2 {
	private SubmittalData submittal = null;

	public TrackTarget() {
		super();
	}

	public TrackTarget(int kind, ArrayList<TrackPoint> data, String name, int status,
			int colorDraw, int colorOutline) {
		super(-1, kind, name, colorDraw, colorOutline, -1);

		// initialize points
		for (int i = 0; i < data.size(); ++i) {
			currentData.addPoint(data.get(i));
		}
		// getDrawFlags later returns the status stored here, and onKindChanged overwrites it.
		sequence = status;
	}

	public TrackTarget(int id, int kind, String title, int colorDraw,
			int colorOutline, int status) {
		super(id, kind, title, colorDraw, colorOutline, -1);
		sequence = status;
	}

	public final void setSubmittal(SubmittalData submittal) {
		this.submittal = submittal;
	}

	@Override
	public SubmittalData getSubmittal() {
		return submittal;
	}

	/**
	 * Info is visible only for kind 2056, replacing the parent's set of kinds.
	 */
	@Override
	public boolean isInfoVisible() {
		return kind == 2056;
	}
}
