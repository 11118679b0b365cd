package com.talratec.android.tracker.target.model;

import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

/**
 * Marker of an area alert (message type 116) at the position where a device reported it. Its
 * target id is the hash of the area name (getHashedPrefix), so each area gets one alert.
 */
public final class GeoPointAlert extends LocatedTarget {

  private final int time;
  private final int alertTime;
  private final int alertType;
  private final int alertState;
  private final String areaId;
  private final int deviceId;
  private TrackerBase device;
  private TrackPoint point;

  /**
   * @param deviceId live device id of the reporting device.
   */
  public GeoPointAlert(String label, GeoPointGPS location, int time, int alertTime, int alertType,
      int alertState, String areaId, int deviceId) {
    super(label, location);
    this.time = time;
    this.alertTime = alertTime;
    this.alertType = alertType;
    this.alertState = alertState;
    this.areaId = areaId;
    this.deviceId = deviceId;
  }

  /**
   * Hash of the area name, the part of the area id before the first dot; -1 without an area id.
   */
  public final int getHashedPrefix() {
    if (areaId == null) {
      return -1;
    }
    return areaId.split("\\.")[0].hashCode();
  }

  /**
   * Remembers the device that entered the area and its point.
   */
  public final void startWatching(TrackerBase device, TrackPoint point) {
    this.device = device;
    this.point = point;
  }
}
