/*
 * Declares fixed GeoPoint values that implementing classes, as MapTileRequest does, can use
 * unqualified. Interface fields are implicitly public, static and final, so each point is built
 * once when the interface is initialized.
 */
package com.talratec.android.tracker.map;

import com.talratec.android.tracker.utils.GeoPoint;

public interface MapConstants {

	/** Center of Finland */
	public static final GeoPoint CENTER_FINLAND = new GeoPoint(64.9333333, 25.3988888);

	public static final GeoPoint ORIGIN_WEB = new GeoPoint(7204998.232, 3424456.947);
	public static final GeoPoint ORIGIN_ALT = new GeoPoint(7201982.723, 424315.135);

	public static final GeoPoint BOUNDS_NORTH = new GeoPoint(7017000, 1064500);
	public static final GeoPoint BOUNDS_SOUTH = new GeoPoint(7790640, 55000);
	public static final GeoPoint BOUNDS_WEST = new GeoPoint(8388608, -548576);
	public static final GeoPoint BOUNDS_EAST = new GeoPoint(7692850.9468, 1083427.297);

	public static final GeoPoint BOUNDS_MIN = new GeoPoint(8036000, -450000);
	public static final GeoPoint BOUNDS_MAX = new GeoPoint(7327720, 24000);

}
