/*
 * Provides one shared profile for this model, whose constructor sets a few inherited flags. The
 * description can be replaced at run time through setCustomName, and getDescription falls back to
 * fixed text while no name is set. getInstance creates the object on first use.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Other TD device.
 */
public final class OtherTdProfile extends TargetProfile
{
    private static OtherTdProfile instance;
    private String customName = null;
    
    public static OtherTdProfile getInstance() {
        if (instance == null) {
            instance = new OtherTdProfile();
            return instance;
        }
        
        return instance;
    }
    
    private OtherTdProfile()
    {
        // Features
        reverseGeocode = true;
        tlsEnabled = true;
        legacy = true;
        smsSupported = true;
        experimental = false;
    }

    @Override
    public final String getDescription() {
        // A null customName, the starting value, selects the fixed text.
        if (customName == null)
            return "Other TD";
        else return customName;
    }

    /**
     * Changes the description of the single shared instance for every caller; passing null
     * restores the fixed text.
     */
    public final void setCustomName(String name) {
        customName = name;
    }

    @Override
    public final String getProfileName() {
        return "Other TD";
    }

    @Override
    public final int getId() {
        return 31;
    }

    @Override
    public final String getHelpUrl() {
        return "Mika.001";
    }
}
