/*
 * Describes one tracker model as a lazily created shared profile. The constructor sets a broad
 * feature set and fills a table mapping command ids to minimum version strings. supportsCommand
 * checks a device's firmware string against the entry for a command by comparing the primary and
 * secondary numbers that CodeParser extracts. Each of the two numbers must reach its minimum
 * independently. Name, description, id and help text are fixed returns.
 */
package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.CodeParser;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import java.util.Hashtable;

/**
 * Contains profile definitions for G1000 device.
 */
public final class G1000Profile extends TargetProfile
{
    /**
     * Set by the first getInstance call and shared by all later callers.
     */
    private static G1000Profile instance;
    
    private final static int[] defaultOrder = {0, 1, 2, 3, 4};
    private final static int[] altOrder = {3, 1, 0, 4};
    
    /**
     * Lazily constructs the single profile; the private constructor keeps other code from making a
     * second one.
     */
    public static G1000Profile getInstance() {
        if (instance == null) {
            instance = new G1000Profile();
            return instance;
        }
        
        return instance;
    }
    
    private G1000Profile()
    {
        // Features
        offlineMode = true;
        // Same array reference as the static field, not a copy.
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
        driverLogin = true;
        geofenceEnabled = true;
        batterySaver = true;
        
        // Holds entries for ids 1 and 3 through 13. Id 2 is absent, so supportsCommand(2, ...) is
        // always false on this model.
        labels = new Hashtable<Integer, String>();
        labels.put(1, "H:E01.01.00-S:B01.10.02");
        labels.put(3, "H:E01.01.00-S:B01.17.02");
        labels.put(4, "H:E01.01.00-S:B01.21.00");
        labels.put(5, "H:E02.16.00-S:B01.22.01");
        labels.put(6, "H:E01.01.00-S:B01.25.03");
        labels.put(7, "H:E01.01.00-S:B01.27.05");
        labels.put(8, "H:E02.16.00-S:B01.27.10");
        labels.put(9, "H:E01.01.00-S:B01.26.00");
        labels.put(10, "H:E01.01.00-S:B01.27.09");
        labels.put(11, "H:E01.01.00-S:B01.30.04");
        labels.put(12, "H:E01.01.00-S:B01.30.06");
        labels.put(13, "H:E01.01.00-S:B01.30.11");
    }
    
    @Override
    public final boolean supportsCommand(final int commandId, final String firmwareVersion) {
        // Both version parts of the firmware must reach the listed minimum
        if (firmwareVersion == null || labels == null || !labels.containsKey(commandId)) return false;

        // The primary numbers are checked first, and a lower firmware value or an unreadable (-1)
        // minimum rejects at once.
        int fw = CodeParser.parsePrimaryVersion(firmwareVersion);
        int req = CodeParser.parsePrimaryVersion(labels.get(commandId));
        
        if (req == -1 || fw < req)
            return false;
        
        // The secondary numbers must also reach the minimum. For example, a firmware primary of 2
        // meets a required 1, but a secondary of 5 under a required 10 still returns false.
        fw = CodeParser.parseSecondaryVersion(firmwareVersion);
        req = CodeParser.parseSecondaryVersion(labels.get(commandId));

        return (req != -1 && fw >= req);
    }

    @Override
    public final String getProfileName() {
        return "G1000";
    }

    @Override
    public final String getDescription() {
        return "Tracker G1000";
    }

    @Override
    public final int getId() {
        return 42;
    }

    @Override
    public final String getHelpUrl() {
        return "H:E01.01.00-S:B01.03.05";
    }
}
