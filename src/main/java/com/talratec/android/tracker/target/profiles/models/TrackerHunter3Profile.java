/*
 * Singleton profile for the Tracker Hunter 3.x target with type id 12. It uses protocol version 2
 * and is flagged legacy, text-only and TLS-enabled, with altitude support.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker Hunter 3.x target profile
 */
public final class TrackerHunter3Profile extends TargetProfile {
    private static TrackerHunter3Profile instance = null;

    private TrackerHunter3Profile() {
        // These are the Tracker for Android settings plus altitudeSupported. The profile name
        // "Tracker Hunter 3" differs from the description.
        legacy = true;
        reverseGeocode = true;
        protocolVersion = 2;
        extendedTimeouts = true;
        textOnly = true;
        tlsEnabled = true;
        altitudeSupported = true;
    }

    /**
     * @return Instance for this profile
     */
    public static TrackerHunter3Profile getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new TrackerHunter3Profile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Tracker Hunter 3";
    }

    @Override
    public final String getDescription() {
        return "Tracker Hunter 3.x";
    }

    @Override
    public final int getId() {
        return 12;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
