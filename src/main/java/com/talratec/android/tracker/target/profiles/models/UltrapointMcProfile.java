/*
 * Singleton profile for the Ultrapoint MC target with type id 16; its constructor marks it
 * unusable, so isUsable returns false for it.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Ultrapoint MC target profile
 */
public final class UltrapointMcProfile extends TargetProfile {
    private static UltrapointMcProfile instance = null;
    private String customName = null;

    private UltrapointMcProfile() {
        // This is the only base default the profile changes.
        this.usable = false;
    }

    /**
     * @return Instance for this profile
     */
    public static UltrapointMcProfile getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new UltrapointMcProfile();
        }

        return instance;
    }


    @Override
    public final String getDescription() {
        // Falls back to the fixed label while customName is null, which is its initial value.
        if (customName == null) {
            return "Ultrapoint MC";
        } else {
            return customName;
        }
    }

    @Override
    public final String getProfileName() {
        return "Ultrapoint MC";
    }

    @Override
    public final int getId() {
        return 16;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
