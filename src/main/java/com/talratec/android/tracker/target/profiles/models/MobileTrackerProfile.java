/*
 * Singleton profile for the Mobile Tracker target with type id 4; SMS support is the only setting
 * it changes from the base defaults.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Mobile Tracker target profile
 */
public final class MobileTrackerProfile extends TargetProfile {
    private static MobileTrackerProfile instance = null;

    private MobileTrackerProfile() {
        this.legacy = false;
        // isSmsSupported now returns true; legacy keeps its base value of false.
        smsSupported = true;
    }

    /**
     * @return Instance for this profile
     */
    public static MobileTrackerProfile getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new MobileTrackerProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Mobile Tracker";
    }

    @Override
    public final String getDescription() {
        return "Mobile Tracker";
    }

    @Override
    public final int getId() {
        return 4;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
