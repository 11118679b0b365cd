/*
 * Builds one shared profile for this model. The constructor sets its transport flags and numeric
 * timing and retry values, and assigns its own intervals table. getInstance creates the object
 * lazily, and the overrides return fixed identity strings.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Boazu device.
 */
public final class BoazuProfile extends TargetProfile
{
    private static BoazuProfile instance;
    /**
     * Eight ascending values, some written as products; the largest is 16 * 3600 = 57600. The
     * constructor hands the array to the inherited intervals field by reference.
     */
    private static final long[] intervals2 = {60, 300, 900, 3600, 2 * 3600, 4 * 3600, 12 * 3600, 16 * 3600};

    public static BoazuProfile getInstance() {
        if (instance == null) {
            instance = new BoazuProfile();
            return instance;
        }
        
        return instance;
    }
    
    private BoazuProfile()
    {
        // Features
        usable = false;
        gprsSupported = true;
        protocolVersion = 2;
        extendedTimeouts = true;
        reverseGeocode = true;
        tlsEnabled = true;
        smsSupported = true;
        legacy = true;
        signalThreshold = 60;
        responseDelay = 20;
        gprsPeriod = -1;
        maxAttempts = 15;
        intervals = intervals2;
        experimental = false;
        // modeOrder is inherited from TargetProfile and is not declared in this class.
        speedCodes = modeOrder;
    }

    @Override
    public final String getProfileName() {
        return "Boazu";
    }

    @Override
    public final String getDescription() {
        return "Tracker Boazu";
    }

    @Override
    public final int getId() {
        return 30;
    }

    @Override
    public final String getHelpUrl() {
        return "G400.V2-07.106-09";
    }
}
