package com.talratec.android.tracker.views;

import android.content.Context;

import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;

/**
 * Operations a compass or map display offers to its controller; implementations may ignore some of
 * them.
 */
public interface CompassControl
{
	/**
	 * Gets the Android context in which the control is displayed.
	 *
	 * @return The Android context in which the control is displayed.
	 */
	Context getContext();

	/** Refreshes the control. */
	void invalidate();

	void setArrowVisible(boolean value);

	void setLabelEnabled(boolean value);

	void setLocation(GeoPoint value);

	void setMarkerEnabled(boolean value);

	void setRingVisible(boolean value);

	void setTarget(TargetManager value);

	void setTrackVisible(boolean value);

	/**
	 * Returns whether the track segment from p1 to p2 should be drawn.
	 */
	boolean isSegmentVisible(TrackPoint p1, TrackPoint p2);

	void setHeading(int value);

	void setAccuracy(int value);

	void reset();

	void setMapMode(boolean value);

	void setZoom(int value);

	void setCompassLocked(boolean value);

}
