/*
 * Singleton profile for the Benefon ESC! target with type id 8; its description, "Pointer 2005
 * ESC!", differs from its profile name.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Benefon target profile
 */
public final class BenefonProfile extends TargetProfile {
    private static BenefonProfile instance = null;

    private BenefonProfile() {
        // Both flags are already false in TargetProfile, so this profile keeps the base defaults
        // for them.
        this.legacy = false;
        this.smsSupported = false;
    }

    /**
     * @return Instance for this profile
     */
    public static BenefonProfile getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new BenefonProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Benefon ESC!";
    }

    @Override
    public final String getDescription() {
        return "Pointer 2005 ESC!";
    }

    @Override
    public final int getId() {
        return 8;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
