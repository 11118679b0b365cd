package com.talratec.android.tracker.utils;

/**
 * A coordinate pair in a given format. north and east hold the pair in that format (degrees for
 * DMS, metres for GRID); latitude and longitude hold the geographic position when it is known.
 * Double.MIN_VALUE marks an unset value.
 */
public class FormattedGeoPoint {

    public double latitude = Double.MIN_VALUE;
    public double longitude = Double.MIN_VALUE;
    public double north = Double.MIN_VALUE;
    public double east = Double.MIN_VALUE;
    protected final CoordFormat format;

    public FormattedGeoPoint(CoordFormat format) {
        this.format = format;
    }

    public FormattedGeoPoint(double lat, double lng, CoordFormat format) {
        this.format = format;
        this.latitude = lat;
        this.longitude = lng;
        this.north = lat;
        this.east = lng;
    }
}
