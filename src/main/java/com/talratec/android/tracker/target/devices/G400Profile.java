/*
 * Defines one model's feature profile as a single shared object built on first getInstance. Its
 * constructor sets inherited flags, the protocol and scale values, and two code-order arrays. It
 * adds no version table and does not override supportsCommand, so command support comes from
 * TargetProfile.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for G400 device.
 */
public final class G400Profile extends TargetProfile
{
    private static G400Profile instance;
    
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    /**
     * Five entries, while the default order above also has five; both are shared by reference with
     * the inherited fields.
     */
    private final static int[] altOrder = {1, 0, 3, 4, 5};

    /**
     * Creates the profile once; later calls return the same instance.
     */
    public static G400Profile getInstance() {
        if (instance == null) {
            instance = new G400Profile();
            return instance;
        }
        
        return instance;
    }
    
    private G400Profile()
    {
        // Features
        offlineMode = true;
        courseCodes = defaultOrder;
        batchUpload = true;
        ackRequired = true;
        pollingEnabled = true;
        reverseGeocode = true;
        mapEnabled = true;
        protocolVersion = 2;
        scale = 1.5;
        extendedTimeouts = true;
        hasStatus = true;
        speedCodes = altOrder;
        tlsEnabled = true;
        smsSupported = true;
        legacy = true;
        compressedUpload = true;
        retryOnFail = true;
        experimental = true;
        cellTracking = true;
    }

    @Override
    public final String getProfileName() {
        return "G400";
    }

    @Override
    public final String getDescription() {
        return "Tracker G400";
    }

    @Override
    public final int getId() {
        return 26;
    }

    @Override
    public final String getHelpUrl() {
        return "G400.V2-07.106-11B";
    }
}
