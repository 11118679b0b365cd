/*
 * Singleton profile for the Tracker Boazu target with type id 11. It uses protocol version 2 and
 * turns on reverse geocoding and extended timeouts.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker Boazu target profile
 */
public final class BoazuProfile extends TargetProfile {
    private static BoazuProfile instance = null;

    private BoazuProfile() {
        // legacy stays false as in the base. The other three assignments change base defaults:
        // protocolVersion goes from 1 to 2, and both flags go from false to true.
        this.legacy = false;
        this.reverseGeocode = true;
        this.protocolVersion = 2;
        this.extendedTimeouts = true;
    }

    /**
     * @return Instance for this profile
     */
    public static BoazuProfile getInstance() {
        // Created on the first call, then shared by every caller.
        if (instance == null) {
            instance = new BoazuProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Tracker Boazu";
    }

    @Override
    public final String getDescription() {
        return "Tracker Boazu";
    }

    @Override
    public final int getId() {
        return 11;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
