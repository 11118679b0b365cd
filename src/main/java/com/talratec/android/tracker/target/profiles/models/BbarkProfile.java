/*
 * Singleton profile for the Bbark MC target with type id 19; its constructor marks it unusable, so
 * isUsable returns false for it.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Bbark MC target profile
 */
public final class BbarkProfile extends TargetProfile {
    private static BbarkProfile instance = null;
    private String customName = null;

    private BbarkProfile() {
        this.usable = false;
    }

    /**
     * @return Instance for this profile
     */
    public static BbarkProfile getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new BbarkProfile();
        }

        return instance;
    }


    @Override
    public final String getDescription() {
        // Falls back to the fixed label while customName is null, which is its initial value.
        if (customName == null) {
            return "Bbark MC";
        } else {
            return customName;
        }
    }

    @Override
    public final String getProfileName() {
        return "Bbark MC";
    }

    @Override
    public final int getId() {
        return 19;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
