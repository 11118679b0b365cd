/*
 * Singleton profile for the Pointer Magnum target with type id 10. It uses protocol version 2 with
 * reverse geocoding, extended timeouts and altitude support.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Pointer Magnum target profile
 */
public final class PointerMagnumProfile extends TargetProfile {
    private static PointerMagnumProfile instance = null;

    private PointerMagnumProfile() {
        // These are the Tracker Hunter settings plus altitudeSupported, so isAltitudeSupported
        // returns true. legacy stays false.
        this.legacy = false;
        this.reverseGeocode = true;
        this.protocolVersion = 2;
        this.extendedTimeouts = true;
        this.altitudeSupported = true;
    }

    /**
     * @return Instance for this profile
     */
    public static PointerMagnumProfile getInstance() {
        // The instance is created on the first call and shared by every caller afterwards.
        if (instance == null) {
            instance = new PointerMagnumProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return  "Pointer Magnum";
    }

    @Override
    public final String getDescription() {
        return  "Pointer Magnum";
    }

    @Override
    public final int getId() {
        return 10;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
