package com.talratec.android.tracker.utils;

/**
 * How a FormattedGeoPoint holds its pair: geographic degrees shown as degrees, minutes and seconds, or
 * plane grid metres.
 */
public enum CoordFormat {
    DMS,
    GRID
}
