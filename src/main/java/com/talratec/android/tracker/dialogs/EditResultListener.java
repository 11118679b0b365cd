/*
 * Receives results from EditDialog; onTextConfirmed is required, while the waypoint and coordinate
 * callbacks default to doing nothing.
 */
package com.talratec.android.tracker.dialogs;

import com.talratec.android.tracker.utils.GeoPoint;

public abstract class EditResultListener {
    public abstract void onTextConfirmed(final String text1, final String text2);

    public void onWaypointConfirmed(final String name, final int iconId, final GeoPoint coordinates, final String desc) {
    }

    public void onCoordinatesPick(final GeoPoint coordinates) {
    }
}
