/*
 * Supplies one shared profile that only clears the usable flag and keeps the other inherited
 * defaults. getInstance creates it lazily. getDescription prefers customName over the fixed text.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Ultrapoint TD device.
 */
public final class UltrapointTdProfile extends TargetProfile
{
    private static UltrapointTdProfile instance;
    private String customName = null;
    
    public static UltrapointTdProfile getInstance() {
        if (instance == null) {
            instance = new UltrapointTdProfile();
            return instance;
        }
        
        return instance;
    }
    
    private UltrapointTdProfile()
    {
        // Features
        usable = false;
    }

    @Override
    public final String getDescription() {
        // With customName null, which is its starting value, the fixed model text is returned.
        if (customName == null) return "Ultrapoint TD";
        else return customName;
    }

    @Override
    public final String getProfileName() {
        return "Ultrapoint TD";
    }

    @Override
    public final int getId() {
        return 36;
    }

    @Override
    public final String getHelpUrl() {
        // Returns null rather than a string, so callers need to handle a missing value.
        return null;
    }
}
