/*
 * Singleton profile for the Tracker MyWay target with type id 3; it differs from the base only by
 * enabling SMS support.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker MyWay target profile
 */
public final class TrackerMyWayProfile extends TargetProfile {
    private static TrackerMyWayProfile instance = null;

    private TrackerMyWayProfile() {
        // legacy keeps its base value; smsSupported changes from false to true.
        legacy = false;
        smsSupported = true;
    }

    /**
     * @return Instance for this profile
     */
    public static TrackerMyWayProfile getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new TrackerMyWayProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Tracker MyWay";
    }

    @Override
    public final String getDescription() {
        return "Tracker MyWay";
    }

    @Override
    public final int getId() {
        return 3;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
