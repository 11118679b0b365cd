/*
 * Abstract base for target device profiles. It holds the capability flags, limits and interval
 * sets that a profile exposes, with defaults that each concrete profile changes by assigning the
 * protected fields in its private constructor. The public getters are final and read those fields
 * directly, so a profile's behaviour comes only from its constructor and the four abstract
 * identity methods. Every command check funnels into a supportsCommand overload that returns false
 * unless overridden. The three operator queries report gprsSupported. The public static interval
 * arrays are the sets CodeParser.intervalsFor returns for an interval code.
 */
package com.talratec.android.tracker.target.profiles;

import com.talratec.android.tracker.target.TargetStatusCodes;
import java.util.Hashtable;

/**
 * Base class for all Target Profiles
 */

public abstract class TargetProfile implements TargetStatusCodes {
    /**
     * Eight intervals in seconds, rising from 60 to 7200; a profile reports these through
     * getIntervals until its constructor assigns another array to intervals.
     */
    private final static long[] defaultIntervals = {60, 120, 300, 600, 1800,
            2700, 3600, 7200};

    /**
     * Interval sets in seconds, selected by {@link CodeParser}
     */
    public static final long[] slowIntervals = {600, 900, 1800, 2700, 3600};
    /**
     * Every set is in seconds and ascending. Thirteen sets hold five values but maxIntervals holds
     * six, so callers must use the array length rather than a fixed count. Types 30, 34 and 43
     * change the pick: for code 300 with type 34, CodeParser returns economyIntervals (1800 up to
     * 14400), while any other type gets frequentIntervals (1800 up to 21600). Declaring the arrays
     * final fixes only the reference; their elements can still be written, and every reader would
     * see the change.
     */
    public static final long[] mediumIntervals = {300, 600, 900, 1200, 1800};
    public static final long[] balancedIntervals = {1200, 1800, 3600, 7200, 10800};
    public static final long[] frequentIntervals = {1800, 2700, 3600, 10800, 21600};
    public static final long[] economyIntervals = {1800, 3600, 7200, 10800, 14400};
    public static final long[] hourlyIntervals = {3600, 7200, 10800, 21600, 32400};
    public static final long[] longIntervals = {3600, 7200, 10800, 14400, 18000};
    public static final long[] dailyIntervals = {10800, 21600, 32400, 43200, 86400};
    public static final long[] nightIntervals = {32400, 54000, 86400, 172800, 259200};
    public static final long[] weeklyIntervals = {21600, 43200, 86400, 172800, 259200};
    public static final long[] extendedIntervals = {43200, 86400, 172800, 345600, 518400};
    public static final long[] bulkIntervals = {86400, 172800, 345600, 691200, 1036800};
    public static final long[] sparseIntervals = {259200, 518400, 1036800, 2073600, 3110400};
    public static final long[] maxIntervals = {345600, 691200, 1382400, 2764800, 4147200,
            5184000};

    protected static final int[] modeOrder = {
            0, 3, 1
    };

    /**
     * These lookup tables start null and are returned as they are by their getters, so callers
     * must handle null.
     */
    protected Hashtable<Integer, String> labels = null;
    protected int[] speedCodes = null;
    protected int[] altitudeCodes = null;
    protected int[] courseCodes = null;
    protected int[] statusCodes = null;
    protected int[] eventCodes = null;
    protected int[] alarmCodes = null;
    protected int[] batteryCodes = null;

    /**
     * This holds the shared defaultIntervals array itself, not a copy, so writing into what
     * getIntervals or getSmsIntervals returns changes it for every profile that kept the default.
     */
    protected long[] intervals = defaultIntervals;
    /**
     * Starts at 1; the newer profiles' constructors raise it to 2.
     */
    protected int protocolVersion = 1;
    protected double scale = 0;
    /**
     * Cleared by the Bbark MC and Ultrapoint MC constructors; isUsable reports it.
     */
    protected boolean usable = true;
    protected boolean legacy = false;
    protected boolean experimental = false;
    protected boolean smsSupported = false;
    protected boolean gprsSupported = false;
    private final boolean initialized = false;
    protected boolean secureLogin = false;
    protected boolean compressedUpload = false;
    protected boolean batchUpload = false;
    protected boolean retryOnFail = false;
    protected boolean offlineMode = false;
    private final boolean verbose = false;
    protected boolean hasStatus = false;
    private final boolean readOnly = false;
    private boolean enabled = false;
    protected boolean pollingEnabled = false;
    protected boolean ackRequired = false;
    protected boolean reverseGeocode = false;
    protected boolean textOnly = false;
    protected boolean tlsEnabled = false;
    protected boolean debugMode = false;

    /**
     * Interval bounds in seconds: 60 up to 5940 (99 minutes), with a default of 300 (5 minutes).
     */
    protected int minIntervalSeconds = 60;
    protected int maxIntervalSeconds = 5940;
    protected int defaultIntervalSeconds = 300;
    protected int minRetries = 1;
    protected int maxRecords = 9999;
    protected int bufferSize = 100;
    protected int maxSessions = 2;
    protected int ackTimeout = 120;
    protected int sendPeriod = 60;
    protected int dailyLimit = 86400;
    protected int signalThreshold = 55;
    protected int signalDelay = 18;
    protected int responseDelay = 0;
    protected int gprsPeriod = 60;
    protected int maxAttempts = 8;
    private final int retryCount = 3;
    private final int portIndex = 5;
    private final int idleTimeout = 60;
    protected int heartbeat = 5;
    private final int sleepSeconds = 1200;
    private final int pageSize = 10;
    private final int startOffset = 0;
    private final int pingSeconds = 60;
    private final int queueLimit = 20;
    private final int burstCount = 5;

    protected boolean mapEnabled = false;
    protected boolean extendedTimeouts = false;
    protected boolean altitudeSupported = false;
    protected boolean gsmFallback = false;
    protected boolean wifiEnabled = false;
    protected boolean cellTracking = false;
    protected boolean driverLogin = false;
    protected boolean geofenceEnabled = false;
    protected boolean batterySaver = false;

    /**
     * The getters are final, so a subclass can change these values only through the protected
     * fields, not by overriding.
     */
    public final double getScale() {
        return scale;
    }

    public final boolean isLegacy() {
        return legacy;
    }

    public final boolean isExperimental() {
        return experimental;
    }

    public final boolean isSmsSupported() {
        return smsSupported;
    }

    public final boolean isSecureLogin() {
        return secureLogin;
    }

    public final boolean isCompressedUpload() {
        return compressedUpload;
    }

    public final boolean isBatchUpload() {
        return batchUpload;
    }

    public final boolean isRetryOnFail() {
        return retryOnFail;
    }

    public final boolean isUsable() {
        return usable;
    }

    public final boolean isOfflineMode() {
        return offlineMode;
    }

    public final boolean hasStatus() {
        return hasStatus;
    }

    public final boolean isPollingEnabled() {
        return pollingEnabled;
    }

    public final boolean isAckRequired() {
        return ackRequired;
    }

    public final long[] getIntervals() {
        return intervals;
    }

    public final int[] getSpeedCodes() {
        return speedCodes;
    }

    public final int[] getCourseCodes() {
        return courseCodes;
    }

    public final int[] getStatusCodes() {
        return statusCodes;
    }

    public final int[] getEventCodes() {
        return eventCodes;
    }

    public final int[] getBatteryCodes() {
        return batteryCodes;
    }

    public final int[] getAlarmCodes() {
        return alarmCodes;
    }

    public final boolean isExtendedTimeouts() {
        return extendedTimeouts;
    }

    public final boolean isAltitudeSupported() {
        return altitudeSupported;
    }

    public final boolean isGsmFallback() {
        return gsmFallback;
    }

    public final boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public final boolean isCellTracking() {
        return cellTracking;
    }

    public final boolean isDriverLogin() {
        return driverLogin;
    }

    public final boolean isTextOnly() {
        return textOnly;
    }

    public final boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    public final boolean isBatterySaver() {
        return batterySaver;
    }


    /**
     * Each profile supplies these. getProfileName is a fixed name, while getDescription is display
     * text that some profiles replace with a custom name. getId is the numeric type, and
     * getHelpUrl may return null, which callers must handle.
     */
    public abstract String getProfileName();

    public abstract String getDescription();

    public abstract int getId();

    public abstract String getHelpUrl();

    /**
     * Returns false for any command and parameters. isCommandAllowed, isFeatureSupported and
     * supportsCapability all delegate here, so overriding this one method changes all three.
     */
    public boolean supportsCommand(int command, String params) {
        return false;
    }

    /**
     * Same as getId.
     */
    public final int getDeviceType() {
        // Dispatches to the subclass's getId; on the Benefon profile, for example, this returns 8.
        return getId();
    }

    /**
     * Same as getDescription.
     */
    public final String getModelName() {
        return getDescription();
    }

    /**
     * Same as getProfileName.
     */
    public final String getDeviceCode() {
        return getProfileName();
    }

    /**
     * Same as getIntervals.
     */
    public final long[] getSmsIntervals() {
        // Returns the same array reference as getIntervals, so there is no separate SMS set.
        return intervals;
    }

    /**
     * Same as supportsCommand(int, String).
     */
    public final boolean isCommandAllowed(int command, String params) {
        return supportsCommand(command, params);
    }

    public final boolean isFeatureSupported(int command, String params) {
        return supportsCommand(command, params);
    }

    public final boolean supportsCapability(int command, String params) {
        return supportsCommand(command, params);
    }

    /**
     * Command support by protocol version; base profiles support no commands.
     */
    public boolean supportsCommand(int command, int version) {
        // This overload is keyed by protocol version and does not call the String overload, so
        // overriding one leaves the other returning false.
        return false;
    }

    /**
     * GPRS devices take an operator (APN) setting, so adding or editing one asks for the
     * operator.
     */
    public final boolean needsOperatorSelection() {
        // All three operator queries return gprsSupported, which starts false and is never
        // assigned in this class.
        return gprsSupported;
    }

    public final boolean supportsOperatorChange() {
        return gprsSupported;
    }

    public final boolean isCustomDevice() {
        return gprsSupported;
    }
}
