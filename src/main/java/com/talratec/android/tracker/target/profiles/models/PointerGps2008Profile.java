/*
 * Singleton profile for the Pointer GPS 2008 target with type id 6; it keeps every base setting.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Pointer GPS 2008 target profile
 */
public final class PointerGps2008Profile extends TargetProfile {
    private static PointerGps2008Profile instance = null;

    private PointerGps2008Profile() {
        // Both flags are already false in TargetProfile, so these assignments leave the defaults
        // as they were.
        this.legacy = false;
        this.smsSupported = false;
    }

    /**
     * @return Instance for this profile
     */
    public static PointerGps2008Profile getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new PointerGps2008Profile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Pointer GPS 2008";
    }

    @Override
    public final String getDescription() {
        return  "Pointer GPS 2008";
    }

    @Override
    public final int getId() {
        return 6;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
