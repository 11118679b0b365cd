/*
 * Holds one model's settings in a single shared profile created by getInstance. The constructor
 * enables a few inherited flags and assigns the inherited modeOrder to speedCodes. The overrides
 * return a fixed name, a longer description, an id and a help string.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Pointer 2008 device.
 */
public final class Pointer2008Profile extends TargetProfile
{
    private static Pointer2008Profile instance;
    
    public static Pointer2008Profile getInstance() {
        if (instance == null) {
            instance = new Pointer2008Profile();
            return instance;
        }
        
        return instance;
    }
    
    private Pointer2008Profile()
    {
        // Features
        mapEnabled = true;
        reverseGeocode = true;
        tlsEnabled = true;
        legacy = true;
        smsSupported = true;
        experimental = false;
        // modeOrder comes from TargetProfile rather than this class.
        speedCodes = modeOrder;
        smsSupported = true;
        compressedUpload = true;
    }

    @Override
    public final String getProfileName() {
        return "Pointer 2008";
    }

    @Override
    public final String getDescription() {
        // Unlike getProfileName, this returns a longer model description.
        return "Pointer TTA-310x (2008)";
    }

    @Override
    public final int getId() {
        return 28;
    }

    @Override
    public final String getHelpUrl() {
        return "Mika.009";
    }
}
