/*
 * Describes one model as a single shared profile. The constructor sets feature flags, code orders
 * and a table from command id to minimum version string. supportsCommand compares the device
 * firmware against that table using the two numbers CodeParser reads from each string, and
 * requires each to reach its minimum. Identity values come from fixed overrides.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.CodeParser;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import java.util.Hashtable;

/**
 * Contains profile definitions for G500 2013 device.
 */
public final class G500Profile2013 extends TargetProfile
{
    /**
     * Filled by the first getInstance call and reused afterwards.
     */
    private static G500Profile2013 instance;
    
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    private final static int[] altOrder = {3, 1, 0, 4};
    
    /**
     * Constructs the profile once; the private constructor prevents other instances.
     */
    public static G500Profile2013 getInstance() {
        if (instance == null) {
            instance = new G500Profile2013();
            return instance;
        }
        
        return instance;
    }
    
    private G500Profile2013()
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
        batterySaver = true;
        
        // Keys run from 2 to 13 except 4. Ids 1 and 4 are not listed, so supportsCommand returns
        // false for them.
        labels = new Hashtable<Integer, String>();
        labels.put(2, "H:D01.01.00-S:B01.04.00");
        labels.put(3, "H:D01.01.00-S:B01.17.03");
        labels.put(5, "H:D02.16.00-S:B01.22.01");
        labels.put(6, "H:H01.01.00-S:B01.25.03");
        labels.put(7, "H:H01.01.00-S:B01.27.05");
        labels.put(8, "H:H02.16.00-S:B01.27.10");
        labels.put(9, "H:H01.01.00-S:B01.26.00");
        labels.put(10, "H:H01.01.00-S:B01.27.09");
        labels.put(11, "H:H01.01.00-S:B01.30.04");
        labels.put(12, "H:H01.01.00-S:B01.30.06");
        labels.put(13, "H:H01.01.00-S:B01.30.11");
    }

    @Override
    public final boolean supportsCommand(final int commandId, final String firmwareVersion) {
        // Both version parts of the firmware must reach the listed minimum
        if (firmwareVersion == null || labels == null || !labels.containsKey(commandId)) return false;

        // The firmware's primary number must be at least the listed one, and a listed value of -1
        // rejects.
        int fw = CodeParser.parsePrimaryVersion(firmwareVersion);
        int req = CodeParser.parsePrimaryVersion(labels.get(commandId));
        
        if (req == -1 || fw < req)
            return false;
        
        // The secondary numbers are compared separately. A firmware primary of 2 against a listed
        // 1 does not rescue a secondary of 3 against a listed 4, which returns false.
        fw = CodeParser.parseSecondaryVersion(firmwareVersion);
        req = CodeParser.parseSecondaryVersion(labels.get(commandId));

        return (req != -1 && fw >= req);
    }

    @Override
    public final String getProfileName() {
        return "G500 2013";
    }

    @Override
    public final String getDescription() {
        return "Tracker G500 2013";
    }

    @Override
    public final int getId() {
        return 37;
    }

    @Override
    public final String getHelpUrl() {
        return "H:D01.01.00-S:B01.00.02";
    }
}
