/*
 * Supplies one shared profile for this model. The constructor turns on a handful of inherited
 * flags and assigns the inherited modeOrder to speedCodes. getInstance creates the object lazily,
 * and the overrides return fixed identity values.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Pointer 2005 device.
 */
public final class Pointer2005Profile extends TargetProfile
{
    private static Pointer2005Profile instance;
    
    public static Pointer2005Profile getInstance() {
        if (instance == null) {
            instance = new Pointer2005Profile();
            return instance;
        }
        
        return instance;
    }
    
    private Pointer2005Profile()
    {
        // Features
        mapEnabled = true;
        reverseGeocode = true;
        tlsEnabled = true;
        legacy = true;
        smsSupported = true;
        experimental = false;
        // modeOrder is inherited from TargetProfile; this class declares no arrays of its own.
        speedCodes = modeOrder;
        compressedUpload = true;
    }

    @Override
    public final String getProfileName() {
        return "Pointer 2005";
    }

    @Override
    public final String getDescription() {
        // Returns the same text as getProfileName.
        return "Pointer 2005";
    }

    @Override
    public final int getId() {
        return 25;
    }

    @Override
    public final String getHelpUrl() {
        return "Mika.007";
    }
}
