/*
 * A target that sits at one GeoPoint and has no track, live data or title. Each constructor that
 * is given a point stores a new GeoPoint built from it. copyFrom runs the base copy first and then
 * clones the other target's location.
 */
package com.talratec.android.tracker.target.model;

import android.graphics.Color;

import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.utils.GeoPoint;

/**
 * A target with a fixed {@link GeoPoint location} and an optional address.
 */
public class LocatedTarget extends BaseTarget {

    /**
     * Stays null when the first constructor is used, because it takes no point, so getLocation
     * then returns null.
     */
    GeoPoint location;

    public LocatedTarget(int targetId, int kind, String label, int fillColor,
            int strokeColor, int iconIndex) {
        super(targetId, kind, label, fillColor, strokeColor, iconIndex);
    }

    public LocatedTarget(int targetId, int kind, String label, int fillColor, int strokeColor,
                         int iconIndex, GeoPoint geoPoint) {
        super(targetId, kind, label, fillColor, strokeColor, iconIndex);
        location = new GeoPoint(geoPoint);
    }

    public LocatedTarget(int targetId, String label, GeoPoint point, int fillColor, int strokeColor,
            int iconIndex, String address) {
        // This constructor always sets kind 4; the id, colors and icon index come from the caller.
        super(targetId, 4, label, fillColor, strokeColor, iconIndex);
        this.address = address;
        location = new GeoPoint(point);
    }

    public LocatedTarget(String label, GeoPoint geoPoint) {
        // Targets built without an id, kind or colors get id -1, kind 4, the fill and stroke
        // colors red and black, and icon index 901.
        super(-1, 4, label, Color.RED,
                Color.BLACK, 901);
        location = new GeoPoint(geoPoint);
    }

    /**
     * Uses the same id, kind and colors as the label-and-point constructor, but takes the icon
     * index from the caller and also stores an address.
     */
    public LocatedTarget(String label, GeoPoint geoPoint, int iconIndex, String address) {
        super(-1, 4, label, Color.RED,
                Color.BLACK, iconIndex);
        this.address = address;
        location = new GeoPoint(geoPoint);
    }

    /**
     * Get the location of the target.
     * 
     * @return the location of this target.
     */
    public final GeoPoint getLocation() {
        return location;
    }

    @Override
    public final boolean isTrackable() {
        return false;
    }

    @Override
    public final String getDisplayLabel() {
        // a name given in the editor replaces the label
        return getName() != null ? getName() : label;
    }

    @Override
    public final TrackPoint getStartPoint() {
        return null;
    }

    /**
     * With no live data, BaseTarget.getOwnerInfo falls back to the own user or to the owner named
     * by the sync state.
     */
    @Override
    public final LiveData getLiveData() {
        return null;
    }

    @Override
    public final String getTitle() {
        return null;
    }

    @Override
    public final void copyFrom(BaseTarget target, boolean retainLabel) {
        super.copyFrom(target, retainLabel);

        // Base fields are replaced for any target, but the location is taken only from a
        // LocatedTarget; other kinds leave this target's location as it was.
        if (target != null && target instanceof LocatedTarget) {
            final LocatedTarget locatedTarget = (LocatedTarget)target;

            location = (GeoPoint)locatedTarget.location.clone();

        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Reads the enabled field, which BaseTarget starts at true.
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
