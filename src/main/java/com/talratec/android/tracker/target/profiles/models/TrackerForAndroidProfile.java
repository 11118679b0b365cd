/*
 * Singleton profile for the Tracker for Android target with type id 14. It uses protocol version 2
 * and is flagged legacy, text-only and TLS-enabled.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker for Android target profile
 */
public final class TrackerForAndroidProfile extends TargetProfile {
    private static TrackerForAndroidProfile instance = null;

    private TrackerForAndroidProfile() {
        // These are the same six assignments as the Pointer for Android profile. legacy is set to
        // true here, which Tracker for iPhone does not do.
        legacy = true;
        reverseGeocode = true;
        protocolVersion = 2;
        extendedTimeouts = true;
        textOnly = true;
        tlsEnabled = true;
    }

    /**
     * @return Instance for this profile
     */
    public static TrackerForAndroidProfile getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new TrackerForAndroidProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Tracker for Android";
    }

    @Override
    public final String getDescription() {
        return  "Tracker for Android";
    }

    @Override
    public final int getId() {
        return 14;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
