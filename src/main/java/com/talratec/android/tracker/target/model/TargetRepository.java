/*
 * Accumulates trip statistics (odometer, maximum speed, and time spent moving and stopped) from
 * track points fed one at a time to updateWithPoint. Each point passes accuracy and speed filters
 * and is classed as moving or not. That class drives an idle/stopped/moving state machine whose
 * transitions bank the interval just closed. The time getters add the live duration of the open
 * interval from the elapsed-realtime clock. finishSegment returns to idle, reset clears
 * everything, and restore reloads saved counters.
 */
package com.talratec.android.tracker.target.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;

public final class TargetRepository extends TrackerBase {
	// variables
	private TrackPoint lastPoint;
	private int mode = 0;
	private int altMode = 0;
	public final double threshold = 2;

	// status
	private final int stateIdle = 1;
	private final int stateStopped = 2;
	private final int stateMoving = 3;
	private int state = stateIdle;

	// fundamental data
	private int movingStart = 0;
	private int stoppedStart = 0;
	/**
	 * Elapsed-realtime milliseconds at the last transition; the getters add its age, while banked
	 * seconds come from point times.
	 */
	private long stateSince = 0;

	private int stoppedSeconds;
	private int movedSeconds;
	private double maxSpeed;
	private double odometer;
	private SharedPreferences prefs;

	public TargetRepository(int id, String label, String description) {
		super(id, 16, TrackerConstants.getVersionCode(), label, Color.GREEN, Color.BLACK, description,
				-1);
	}

	/**
	 * Returns the first point of the inherited trackData, or null when there is no track data or
	 * no first point; getLocation does the same.
	 */
	@Override
	public TrackPoint getStartPoint() {
		if (trackData != null) {
			TrackPoint p = trackData.getFirstPoint();
			if (p != null)
				return p;
		}
		return null;
	}

	@Override
	public GeoPoint getLocation() {
		if (trackData != null) {
			TrackPoint p = trackData.getFirstPoint();
			if (p != null)
				return p;
		}
		return null;
	}

	public final int getMode() {
		return mode;
	}

	/**
	 * Same as {@link #getMode()}.
	 */
	public final int getHeadingSource() {
		return mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setAltMode(int mode) {
		altMode = mode;
	}

	/**
	 * Points with accuracy above 30, a non-positive time step or a speed over 83 return early, so
	 * state is untouched and saveState is skipped.
	 */
	public final void updateWithPoint(Context context, TrackPoint p) {
		if (p.getAccuracy() > 30) {
			return;
		}
		boolean moving = false;
		if (lastPoint != null) {
			int elapsed = p.timestamp - lastPoint.timestamp;
			if (elapsed <= 0)
				return;
			double step = Math.abs(p.distanceTo(lastPoint));
			// Example: a step of 5000 over 10 time units gives (5000 / 100) / 10 = 5, above the
			// 0.5 moving threshold and below the 83 cut-off.
			double speed = (step / 100.0) / elapsed;
			// 300 km/h
			if (speed > 83)
				return;
			if (step > 1000 || speed > .5 || p.getSpeed() > .5) {
				moving = true;
				// The computed speed is scaled by 3.6 before being compared with the reported
				// speed, and the larger value is the candidate for maxSpeed.
				speed = Math.max(speed * 3.6, p.getSpeed());
				maxSpeed = Math.max(maxSpeed, speed);
				odometer += (step / 100);
				// The anchor advances only on moving points, so while stationary each point is
				// measured against the last moving one and drift adds up until a threshold is
				// crossed.
				lastPoint = p;
			}
		} else {
			// The first point after construction or reset becomes the anchor even if the check
			// below rejects it; only its reported speed, divided by 3.6, decides movement.
			lastPoint = p;
			double speed = p.getSpeed() / 3.6;
			// 300 km/h
			if (speed > 83)
				return;
			if (speed > 0.5)
				moving = true;
		}
		switch (state) {
		// Leaving a state banks its interval in point time; banking is skipped when the point time
		// is not positive.
		case stateStopped:
			if (moving) {
				movingStart = p.timestamp;
				state = stateMoving;
				if (movingStart > 0) {
					stoppedSeconds += (movingStart - stoppedStart);
					stateSince = android.os.SystemClock.elapsedRealtime();
				}
				stoppedStart = 0;
			}
			break;
		case stateMoving:
			if (!moving) {
				stoppedStart = p.timestamp;
				state = stateStopped;
				if (stoppedStart > 0) {
					movedSeconds += (stoppedStart - movingStart);
					stateSince = android.os.SystemClock.elapsedRealtime();
				}
				movingStart = 0;
			}
			break;
		default:
			if (moving) {
				stateSince = android.os.SystemClock.elapsedRealtime();
				movingStart = p.timestamp;
				stoppedStart = 0;
				state = stateMoving;
			} else {
				stateSince = android.os.SystemClock.elapsedRealtime();
				stoppedStart = p.timestamp;
				movingStart = 0;
				state = stateStopped;
			}
			break;
		}
		saveState(context);
	}

	/**
	 * Returns to idle and clears start times and stateSince, so the getters then report only
	 * banked counters; nothing is persisted here.
	 */
	public final void finishSegment() {
		switch (state) {
		case stateStopped:
			if (stateSince > 0)
				stoppedSeconds += (int) ((android.os.SystemClock.elapsedRealtime() - stateSince) / 1000);
			stateSince = 0;
			movingStart = 0;
			stoppedStart = 0;
			state = stateIdle;
			break;
		case stateMoving:
			if (stateSince > 0)
				movedSeconds += (int) ((android.os.SystemClock.elapsedRealtime() - stateSince) / 1000);
			stateSince = 0;
			movingStart = 0;
			stoppedStart = 0;
			state = stateIdle;
			break;
		default:
			break;
		}

	}

	/**
	 * Caches the preferences from the first context passed in; apply() writes asynchronously and
	 * the doubles are narrowed to float.
	 */
	private void saveState(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(
					"GeneralPreferences", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("myOdometerFloat", (float) odometer);
		editor.putFloat("myMaxSpeed", (float) maxSpeed);

		editor.putInt("myTimeStopped", stoppedSeconds);
		editor.putInt("myTimeMoved", movedSeconds);
		editor.apply();
	}

	public final void reset(Context context) {
		movedSeconds = stoppedSeconds = 0;
		odometer = maxSpeed = 0;
		movingStart = stoppedStart = 0;
		state = stateIdle;
		lastPoint = null;
		saveState(context);
	}

	/**
	 * Same as {@link #reset(Context)}.
	 */
	public final void resetTarget(Context context) {
		reset(context);
	}

	/**
	 * Loads counters only; state, start times and the anchor point are unchanged and nothing is
	 * written back.
	 */
	public final void restore(double odometer, double maxSpeed,
			int movedSeconds, int stoppedSeconds) {
		this.odometer = odometer;
		this.maxSpeed = maxSpeed;
		this.movedSeconds = movedSeconds;
		this.stoppedSeconds = stoppedSeconds;
	}

	public final double getOdometer() {
		return odometer;
	}

	/**
	 * While stopped, adds whole seconds since the last transition: 120 banked and stateSince
	 * 45,500 ms ago gives 120 + 45 = 165.
	 */
	public final int getStoppedTime() {
		if (state != stateStopped)
			return stoppedSeconds;
		long elapsed = 0;
		if (stateSince > 0) {
			elapsed = android.os.SystemClock.elapsedRealtime() - stateSince;
		}
		return stoppedSeconds + (int) (elapsed / 1000);
	}

	/**
	 * Same as {@link #getStoppedTime()}.
	 */
	public final int getTimeStopped() {
		return getStoppedTime();
	}

	/**
	 * Same as {@link #getMovedTime()}.
	 */
	public final int getTimeMoving() {
		return getMovedTime();
	}

	public final int getMovedTime() {
		if (state != stateMoving)
			return movedSeconds;
		int seconds = 0;
		if (stateSince > 0) {
			long elapsed = android.os.SystemClock.elapsedRealtime() - stateSince;
			seconds = (int) (elapsed / 1000);
		}
		return movedSeconds + seconds;
	}

	public final double getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Odometer over 1000 divided by total hours: 5000 across 1800 seconds gives 5 / 0.5 = 10; zero
	 * total time returns 0.
	 */
	public final double getAverageSpeed() {
		int total = getStoppedTime() + getMovedTime();
		if (total > 0) {
			return (odometer / 1000.0) / (total / 3600.0);
		}
		return 0;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public boolean isRecordable() {
		return true;
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
