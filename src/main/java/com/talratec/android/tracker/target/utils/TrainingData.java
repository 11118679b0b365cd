package com.talratec.android.tracker.target.utils;

import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.track.TrackPoint;

/**
 * A dog training session of a tracker: start, pauses and the values gathered from the points
 * that arrive while it runs (distance from the start point, speed, barking). Times are server
 * seconds.
 */
public class TrainingData {

  /**
   * Sensor mask while no bark status is known.
   */
  private static final int NO_SENSOR = 0x3F;

  private boolean started = false;
  private boolean paused = false;
  private int startTime = 0;
  private int pauseStart = 0;
  private int pauseTotal = 0;
  private TrackPoint startPoint = null;

  private double distance = 0;
  private double maxDistance = 0;
  private double speedSum = 0;
  private int speedCount = 0;
  private double barkSum = 0;
  private int barkCount = 0;
  private int sensorMask = NO_SENSOR;
  private int barkTime = 0;
  private int lastUpdate = 0;

  public TrainingData() {
  }

  /**
   * Starts the session at the given time, measuring distances from the given point.
   */
  public final void start(int now, TrackPoint startPoint) {
    started = true;
    paused = false;
    startTime = now;
    pauseStart = 0;
    pauseTotal = 0;
    lastUpdate = now;
    this.startPoint = startPoint;
  }

  public final void pause(int now) {
    if (started && !paused) {
      paused = true;
      pauseStart = now;
    }
  }

  public final void resume(int now) {
    if (started && paused) {
      paused = false;
      pauseTotal += Math.max(0, now - pauseStart);
      lastUpdate = now;
    }
  }

  public final boolean hasStarted() {
    return started;
  }

  public final boolean isPaused() {
    return paused;
  }

  public final long getStartTime() {
    return startTime;
  }

  /**
   * Seconds since the start without the pauses, a running pause counted up to its start; 0 before
   * the start.
   */
  public final int getDuration(int now) {
    if (!started) {
      return 0;
    }
    int end = paused ? pauseStart : now;
    return Math.max(0, end - startTime - pauseTotal);
  }

  private int getPauseDuration(int now) {
    return pauseTotal + (paused ? Math.max(0, now - pauseStart) : 0);
  }

  /**
   * Takes a new point of the tracker while the session runs: its distance from the start point,
   * its speed and its bark values.
   */
  public final void update(TrackPoint point) {
    if (!started || paused || point == null) {
      return;
    }
    updateDistance(point);
    if (point.getSpeed() >= 0) {
      speedSum += point.getSpeed();
      speedCount++;
    }
    DeviceInfo info = point.getDeviceInfo();
    int now = TRSWApplication.getServerTime();
    if (info != null) {
      if (info.getBarkRate() >= 0) {
        barkSum += info.getBarkRate();
        barkCount++;
      }
      if (info.getBarkStatus() != -1) {
        // the time since the previous point counts as barking when this point reports barking
        if (sensorMask == 1 || info.getBarkStatus() == 1) {
          barkTime += Math.max(0, now - lastUpdate);
        }
        sensorMask = info.getBarkStatus();
      }
    }
    lastUpdate = now;
  }

  private void updateDistance(TrackPoint point) {
    if (startPoint != null && point != null) {
      distance = Math.abs(point.distanceTo(startPoint));
      maxDistance = Math.max(maxDistance, distance);
    }
  }

  /**
   * Metres from the start point to the latest point.
   */
  public final double getDistance() {
    return distance;
  }

  /**
   * Largest distance in metres from the start point so far.
   */
  public final double getMaxDistance() {
    return maxDistance;
  }

  /**
   * Mean speed of the points in km/h.
   */
  public final double getAvgSpeed() {
    return speedCount > 0 ? speedSum / speedCount : 0;
  }

  /**
   * Mean barks per minute of the points.
   */
  public final double getAvgBark() {
    return barkCount > 0 ? barkSum / barkCount : 0;
  }

  /**
   * Latest bark status: 1 barking, 0 not barking, 0x3F none known.
   */
  public final int getSensorMask() {
    return sensorMask;
  }

  /**
   * Seconds of barking so far.
   */
  public final int getInfoX() {
    return barkTime;
  }

  /**
   * Snapshot of the session at the given time, the distance taken to the given current point.
   */
  public final Bundle toBundle(int now, TrackPoint current) {
    if (started && current != null) {
      updateDistance(current);
    }
    int duration = getDuration(now);
    Bundle bundle = new Bundle();
    bundle.putInt("startTime", startTime);
    bundle.putInt("endTime", now);
    bundle.putDouble("distance", distance);
    bundle.putDouble("maxDistance", maxDistance);
    bundle.putDouble("avgSpeed", getAvgSpeed());
    bundle.putInt("avgBark", (int) Math.round(getAvgBark()));
    bundle.putInt("barkDuration", barkTime);
    bundle.putInt("silentDuration", Math.max(0, duration - barkTime));
    bundle.putInt("duration", duration);
    bundle.putInt("totalPauseDuration", getPauseDuration(now));
    return bundle;
  }
}
