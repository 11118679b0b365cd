/*
 * Defines one model's feature profile as a single shared object built on first use. The
 * constructor sets the inherited flags, protocol version, scale and two code-order arrays. The
 * class adds no command table and does not override supportsCommand. Name, description, id and
 * help string are fixed returns, and the description differs from the profile name.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Pointer Magnum Collar device.
 */
public final class PointerMagnumProfile extends TargetProfile
{
    private static PointerMagnumProfile instance;
    /**
     * Both arrays are shared by reference with the inherited courseCodes and speedCodes fields.
     */
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    private final static int[] altOrder = {1, 0, 3, 4, 5};
    
    /**
     * The first call creates the profile, and every later call returns that same instance.
     */
    public static PointerMagnumProfile getInstance() {
        if (instance == null) {
            instance = new PointerMagnumProfile();
            return instance;
        }
        
        return instance;
    }
    
    private PointerMagnumProfile()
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
        retryOnFail = true;
        experimental = true;
        compressedUpload = true;
        cellTracking = true;
    }

    @Override
    public final String getProfileName() {
        return "Pointer Magnum Collar";
    }

    @Override
    public final String getDescription() {
        // Shorter than the text returned by getProfileName.
        return "Pointer Magnum";
    }

    @Override
    public final int getId() {
        return 27;
    }

    @Override
    public final String getHelpUrl() {
        return "G400.V2-07.106-11D";
    }
}
