/*
 * Defines one tracker model as a single shared TargetProfile. The private constructor fills the
 * inherited feature flags and code-order arrays, and builds a table of minimum version strings
 * keyed by command id. getInstance hands out that one object. supportsCommand looks a command up
 * in the table and splits both the device firmware string and the listed minimum into two numbers
 * through CodeParser. It grants the command only when each number reaches its minimum. The other
 * overrides return fixed name, description, id and help strings.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.CodeParser;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import java.util.Hashtable;

/**
 * Contains profile definitions for Artemis device.
 */
public final class ArtemisProfile extends TargetProfile
{
    /**
     * Left null until the first getInstance call, then reused for every later call.
     */
    private static ArtemisProfile instance;
    
    /**
     * These arrays are assigned by reference to inherited fields, so the profile holds these same
     * objects; changing an element changes what the profile reports.
     */
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    private final static int[] altOrder = {3, 1, 0, 4};
    private final static int[] shortOrder = {1, 2, 4, 3};
    private final static int[] triOrder = {1, 2, 3};
    private final static int[] pairOrder = {3, 4};
    private final static int[] duoOrder = {1, 2};
    
    /**
     * The first call builds the profile and later calls return that same object. The constructor
     * is private, so this is the only way to obtain one.
     */
    public static ArtemisProfile getInstance() {
        if (instance == null) {
            instance = new ArtemisProfile();
            return instance;
        }
        
        return instance;
    }
    
    private ArtemisProfile()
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
        usable = false;
        extendedTimeouts = true;
        hasStatus = true;
        speedCodes = altOrder;
        statusCodes = shortOrder;
        eventCodes = triOrder;
        alarmCodes = duoOrder;
        batteryCodes = pairOrder;
        tlsEnabled = true;
        smsSupported = true;
        compressedUpload = true;
        retryOnFail = true;
        experimental = true;
        gsmFallback = false;
        wifiEnabled = true;
        cellTracking = true;
        driverLogin = true;
        geofenceEnabled = true;
        batterySaver = true;
        secureLogin = true;
        
        // Keys are command ids and values are minimum version strings read by supportsCommand. Ids
        // 2 and 12 have no entry, so supportsCommand returns false for them whatever the firmware.
        labels = new Hashtable<Integer, String>();
        
        labels.put(1, "H:O01-S:G01.01.07");
        labels.put(3, "H:O01-S:G01.01.07");
        labels.put(4, "H:O01-S:G01.01.07");
        labels.put(5, "H:O01-S:G01.01.07");
        labels.put(6, "H:O01-S:G01.01.07");
        labels.put(7, "H:O01-S:G01.01.07");
        labels.put(8, "H:O01-S:G01.01.07");
        labels.put(9, "H:O01-S:G01.01.07");
        labels.put(10, "H:O01-S:G01.01.07");
        labels.put(11, "H:O01-S:G01.01.07");
        labels.put(13, "H:O01-S:G01.01.07");
        labels.put(14, "H:O01-S:G01.03.01");
        labels.put(15, "H:O01-S:G01.03.02");
        labels.put(16, "H:O01-S:G01.05.00");
    }

    @Override
    public final boolean supportsCommand(final int commandId, final String firmwareVersion) {
        // Both version parts of the firmware must reach the listed minimum
        if (firmwareVersion == null || labels == null || !labels.containsKey(commandId)) return false;

        // The firmware is rejected when its primary number is below the listed one. A listed value
        // that parses to -1 rejects as well, so an unreadable table entry never grants a command.
        int fw = CodeParser.parsePrimaryVersion(firmwareVersion);
        int req = CodeParser.parsePrimaryVersion(labels.get(commandId));
        
        if (req == -1 || fw < req)
            return false;
        
        // The secondary numbers are compared on their own, not only as a tie-break: a primary of 3
        // against a minimum of 2 with a secondary of 1 against 5 still ends in false.
        fw = CodeParser.parseSecondaryVersion(firmwareVersion);
        req = CodeParser.parseSecondaryVersion(labels.get(commandId));

        return (req != -1 && fw >= req);
    }

    @Override
    public final String getProfileName() {
        return "Artemis";
    }

    @Override
    public final String getDescription() {
        return "Tracker Artemis";
    }

    @Override
    public final int getId() {
        return 45;
    }

    @Override
    public final String getHelpUrl() {
        return "H:Q01.01.00-S:G01.01.01";
    }
}
