/*
 * Builds one shared profile for this model, set up once in the private constructor with inherited
 * flags, protocol version, scale and two code-order arrays. getInstance creates it on the first
 * call. No version table is defined, so command support follows TargetProfile. The overrides
 * return fixed identity values, with name and description both set to the same text.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Pointer ProMagnum device.
 */
public final class PointerProMagnumProfile extends TargetProfile
{
    private static PointerProMagnumProfile instance;
    
    /**
     * Assigned by reference to courseCodes and speedCodes in the constructor.
     */
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    private final static int[] altOrder = {1, 0, 3, 4, 5};
    
    /**
     * Lazy creation of the only instance; the private constructor blocks any other.
     */
    public static PointerProMagnumProfile getInstance() {
        if (instance == null) {
            instance = new PointerProMagnumProfile();
            return instance;
        }
        
        return instance;
    }
    
    private PointerProMagnumProfile()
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
        experimental = true;
        compressedUpload = true;
        retryOnFail = true;
        cellTracking = true;
    }

    @Override
    public final String getProfileName() {
        return "Pointer Pro Magnum";
    }

    @Override
    public final String getDescription() {
        return "Pointer Pro Magnum";
    }

    @Override
    public final int getId() {
        return 33;
    }

    @Override
    public final String getHelpUrl() {
        return "G500.V2.07.107-20D";
    }
}
