/*
 * Singleton profile for the Tracker for iPhone target with type id 18. It uses protocol version 2
 * with text-only and TLS flags, and keeps legacy at its base value of false.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker for iPhone target profile
 */
public final class TrackerForIphoneProfile extends TargetProfile {
    private static TrackerForIphoneProfile instance = null;

    private TrackerForIphoneProfile() {
        // These match Tracker for Android except that legacy is left unset, so isLegacy returns
        // false.
        reverseGeocode = true;
        protocolVersion = 2;
        extendedTimeouts = true;
        textOnly = true;
        tlsEnabled = true;
    }

    /**
     * @return Instance for this profile
     */
    public static TrackerForIphoneProfile getInstance() {
        // The instance is created on the first call and then shared.
        if (instance == null) {
            instance = new TrackerForIphoneProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Tracker for iPhone";
    }

    @Override
    public final String getDescription() {
        return  "Tracker for iPhone";
    }

    @Override
    public final int getId() {
        return 18;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
