/*
 * Holds this model's settings in one lazily created shared profile. The constructor sets inherited
 * feature flags, protocol version, scale and two code-order arrays. The model defines no version
 * table and leaves supportsCommand to TargetProfile. The overrides return fixed name, description,
 * id and help strings.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for G500 device.
 */
public final class G500Profile extends TargetProfile
{
    private static G500Profile instance;
    
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    /**
     * Four entries in this order; the constructor assigns the array to speedCodes by reference.
     */
    private final static int[] altOrder = {3, 1, 0, 4};

    /**
     * Creates the single instance on first use and returns it on every call.
     */
    public static G500Profile getInstance() {
        if (instance == null) {
            instance = new G500Profile();
            return instance;
        }
        
        return instance;
    }
    
    private G500Profile()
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
        gsmFallback = true;
        wifiEnabled = true;
        cellTracking = true;
    }

    @Override
    public final String getProfileName() {
        return "G500";
    }

    @Override
    public final String getDescription() {
        return "Tracker G500";
    }

    @Override
    public final int getId() {
        return 32;
    }

    @Override
    public final String getHelpUrl() {
        return "G500.V2.07.107-10B";
    }
}
