/*
 * Singleton profile for the web tracking target with type id 17. Its profile name "Tracker
 * Webtracking" differs from the description "Tracker Web tracking".
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker Web tracking target profile
 */
public final class TrackerWebProfile extends TargetProfile {
    private static TrackerWebProfile instance = null;

    private TrackerWebProfile() {
        // These match Tracker for iPhone: protocol version 2, reverse geocoding, extended
        // timeouts, text-only and TLS, with legacy left false.
        reverseGeocode = true;
        protocolVersion = 2;
        extendedTimeouts = true;
        textOnly = true;
        tlsEnabled = true;
    }

    /**
     * @return Instance for this profile
     */
    public static TrackerWebProfile getInstance() {
        // The instance is created on the first call and then shared.
        if (instance == null) {
            instance = new TrackerWebProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Tracker Webtracking";
    }

    @Override
    public final String getDescription() {
        return  "Tracker Web tracking";
    }

    @Override
    public final int getId() {
        return 17;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
