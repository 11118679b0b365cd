package com.geo.mgrs;

import mil.nga.mgrs.MGRS;

/**
 * Stand-in for the app's MGRS converter (com.geo.mgrs), which is not served here. It hands the
 * conversion on to NGA's mgrs library and returns the reference at 1 m precision in a fixed
 * 15-character form: 2-digit zone, band, 2 square letters, 5-digit easting, 5-digit northing.
 */
public final class MgrsConverter {
  private MgrsConverter() {
  }

  /**
   * Converts a WGS84 point to MGRS, for example 59.43, 24.75 gives "35VLF7236390092".
   *
   * @return the reference, or null outside latitudes -80..84 (the polar UPS areas have no UTM zone)
   */
  public static String toMgrs(double lat, double lon) {
    if (!(lat >= -80.0 && lat <= 84.0)) {
      return null;
    }
    // NGA takes longitude first
    MGRS mgrs = MGRS.from(lon, lat);
    String reference = mgrs.coordinate();
    // Zones 1-9 come without a leading zero
    return mgrs.getZone() < 10 ? "0" + reference : reference;
  }
}
