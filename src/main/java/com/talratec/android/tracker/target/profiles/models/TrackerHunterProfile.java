/*
 * Singleton profile for the Tracker Hunter 1.x/2.x target with type id 9. It uses protocol version
 * 2 with reverse geocoding and extended timeouts.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker Hunter 1.x/2.x target profile
 */
public final class TrackerHunterProfile extends TargetProfile {
    private static TrackerHunterProfile instance = null;

    private TrackerHunterProfile() {
        // These are the same four assignments as Tracker Boazu. legacy stays false, which
        // separates it from Tracker Hunter 3.
        this.legacy = false;
        this.reverseGeocode = true;
        this.protocolVersion = 2;
        this.extendedTimeouts = true;
    }

    /**
     * @return Instance for this profile
     */
    public static TrackerHunterProfile getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new TrackerHunterProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Tracker Hunter";
    }

    @Override
    public final String getDescription() {
        return  "Tracker Hunter 1.x/2.x";
    }

    @Override
    public final int getId() {
        return 9;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
