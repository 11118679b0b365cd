package com.talratec.android.tracker.target.model;

import android.graphics.Color;

import com.talratec.android.tracker.utils.GeoPoint;

public final class PinTarget extends LocatedTarget {

    private int radius = -1;

    public PinTarget(String label, GeoPoint point, int radius) {
        // A pin always has id -1, kind 112 so isPin is true, and icon index 998, which getIcon
        // draws at 90 percent size.
        super(-1,
                112,
                label,
                Color.RED, Color.BLACK,
                998);
        // The location is set again with a copy of the point, since the base constructor used
        // takes none.
        location = new GeoPoint(point);
        // -1 means no radius was set; any value is stored unchecked.
        this.radius = radius;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Same as {@link #setTargetId(int)}.
     */
    public void setId(int id) {
        setTargetId(id);
    }

    /**
     * The pin keeps its fix time (seconds) in the radius slot given to the constructor, which
     * is what the 600 second expiry reads through getRadius().
     */
    public void setTime(int time) {
        this.radius = time;
    }

    @Override
    public String getAddress() {
        return address;
    }
}
