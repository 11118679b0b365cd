/*
 * Provides one shared profile for this model, whose constructor enables a few inherited flags and
 * assigns the inherited modeOrder to speedCodes. getInstance creates it on first use. The
 * overrides return fixed strings and the id, and the same text serves as both name and
 * description.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Twig Protector device.
 */
public final class TwigProtectorProfile extends TargetProfile
{
    private static TwigProtectorProfile instance;
    
    /**
     * The first call constructs the profile; later calls return the stored instance.
     */
    public static TwigProtectorProfile getInstance() {
        if (instance == null) {
            instance = new TwigProtectorProfile();
            return instance;
        }
        
        return instance;
    }
    
    private TwigProtectorProfile()
    {
        // Features
        mapEnabled = true;
        reverseGeocode = true;
        tlsEnabled = true;
        legacy = true;
        smsSupported = true;
        experimental = false;
        // modeOrder is inherited from TargetProfile, not declared here.
        speedCodes = modeOrder;
        compressedUpload = true;
    }

    @Override
    public final String getProfileName() {
        return "Twig protector";
    }

    @Override
    public final String getDescription() {
        return "Twig protector";
    }

    @Override
    public final int getId() {
        return 47;
    }

    @Override
    public final String getHelpUrl() {
        return "CT4P.01.064.0000";
    }
}
