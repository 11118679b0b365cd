/*
 * Singleton profile for the Pointer for Android target with type id 15. It uses protocol version 2
 * and is flagged legacy, text-only and TLS-enabled.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Pointer for Android target profile
 */
public final class PointerForAndroidProfile extends TargetProfile {
    private static PointerForAndroidProfile instance = null;

    private PointerForAndroidProfile() {
        // These are the same six settings as the Tracker for Android profile. Unlike the Magnum
        // profile, this one also sets legacy, textOnly and tlsEnabled, and it leaves altitude
        // support off.
        this.legacy = true;
        this.reverseGeocode = true;
        this.protocolVersion = 2;
        this.extendedTimeouts = true;
        this.textOnly = true;
        this.tlsEnabled = true;
    }

    /**
     * @return Instance for this profile
     */
    public static PointerForAndroidProfile getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new PointerForAndroidProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Pointer for Android";
    }

    @Override
    public final String getDescription() {
        return  "Pointer for Android";
    }

    @Override
    public final int getId() {
        return 15;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
