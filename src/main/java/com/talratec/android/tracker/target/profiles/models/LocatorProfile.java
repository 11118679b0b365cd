/*
 * Singleton profile for the Tracker Locator target with type id 5; it keeps every TargetProfile
 * default, including the default interval set.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Tracker Locator target profile
 */
public final class LocatorProfile extends TargetProfile {
    private static LocatorProfile instance = null;

    /**
     * The constructor is private, so getInstance is the only way to obtain this profile.
     */
    private LocatorProfile() {
    }

    /**
     * @return Instance for this profile
     */
    public static LocatorProfile getInstance() {
        // The instance is created on the first call and returned unchanged afterwards.
        if (instance == null) {
            instance = new LocatorProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Locator";
    }

    @Override
    public final String getDescription() {
        return "Tracker Locator";
    }

    @Override
    public final int getId() {
        return 5;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
