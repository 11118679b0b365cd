/*
 * Singleton profile for the Pointer 2007 target with type id 7; it differs from the base only by
 * enabling SMS support.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Pointer 2007 target profile
 */
public final class Pointer2007Profile extends TargetProfile {
    private static Pointer2007Profile instance = null;

    private Pointer2007Profile() {
        // legacy keeps its base value; smsSupported changes from false to true.
        legacy = false;
        smsSupported = true;
    }

    /**
     * @return Instance for this profile
     */
    public static Pointer2007Profile getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new Pointer2007Profile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "Pointer 2007";
    }

    @Override
    public final String getDescription() {
        return "Pointer 2007";
    }

    @Override
    public final int getId() {
        return 7;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
