/*
 * Defines one model's profile as a single lazily created object. The constructor sets inherited
 * flags, protocol version, a scale of 1.7 and two short code-order arrays. No command table is
 * defined, so supportsCommand behaviour comes from TargetProfile.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for P200 device.
 */
public final class P200Profile extends TargetProfile
{
    private static P200Profile instance;
    
    /**
     * Two-element arrays, shorter than those in the other profiles with code orders; both are
     * assigned to inherited fields by reference.
     */
    private final static int[] defaultOrder = {0, 3};
    private final static int[] altOrder = {1, 0};
    
    /**
     * Builds the profile on the first call and returns the same object afterwards.
     */
    public static P200Profile getInstance() {
        if (instance == null) {
            instance = new P200Profile();
            return instance;
        }
        
        return instance;
    }
    
    private P200Profile()
    {
        // Features
        offlineMode = true;
        courseCodes = defaultOrder;
        pollingEnabled = true;
        mapEnabled = true;
        protocolVersion = 2;
        scale = 1.7;
        extendedTimeouts = true;
        speedCodes = altOrder;
        tlsEnabled = true;
        compressedUpload = true;
        legacy = true;
    }

    @Override
    public final String getProfileName() {
        return "P200";
    }

    @Override
    public final String getDescription() {
        return "Tracker P200";
    }

    @Override
    public final int getId() {
        return 29;
    }

    @Override
    public final String getHelpUrl() {
        return "6.63c_SW0.22a_350TS";
    }
}
