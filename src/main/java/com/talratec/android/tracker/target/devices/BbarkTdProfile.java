/*
 * Supplies one shared profile whose constructor only clears the usable flag and otherwise keeps
 * the inherited defaults; getInstance creates it on first use.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Bbark TD device.
 */
public final class BbarkTdProfile extends TargetProfile
{
    private static BbarkTdProfile instance;
    private String customName = null;
    
    public static BbarkTdProfile getInstance() {
        if (instance == null) {
            instance = new BbarkTdProfile();
            return instance;
        }
        
        return instance;
    }
    
    private BbarkTdProfile()
    {
        // Features
        usable = false;
    }

    @Override
    public final String getDescription() {
        // Returns customName when it is non-null, otherwise the fixed model text.
        if (customName == null) return "Bbark TD";
        else return customName;
    }

    @Override
    public final String getProfileName() {
        return "Bbark TD";
    }

    @Override
    public final int getId() {
        return 46;
    }

    @Override
    public final String getHelpUrl() {
        // Returns null instead of a string, so callers have to handle a missing value.
        return null;
    }
}
