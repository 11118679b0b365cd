package com.talratec.android.tracker.target.profiles;

import com.talratec.android.tracker.protocols.ProtocolUtils;

/**
 * Utility class to parse interval codes and version strings
 */

public final class CodeParser {
    /**
     * Select the interval set for an interval code
     *
     * @param code Original interval code
     * @param type Target protocol type; types 30, 34 and 43 get shorter sets for some codes
     * @return Interval set in seconds, or null for an unknown code
     */
    public static final long[] intervalsFor(int code, int type) {
        long[] intervals;

        switch (code) {
            case 60:
                // Example: code 60 with type 34 gives {300, 600, 900, 1200, 1800}, any other type
                // gives {600, 900, 1800, 2700, 3600}.
                intervals = (type == 34 || type == 30 || type == 43) ? TargetProfile.mediumIntervals : TargetProfile.slowIntervals;
                break;
            case 300:
                intervals = (type == 34 || type == 30 || type == 43) ? TargetProfile.economyIntervals : TargetProfile.frequentIntervals;
                break;
            case 600:
                intervals = TargetProfile.hourlyIntervals;
                break;
            case 900:
                intervals = TargetProfile.longIntervals;
                break;
            case 1800:
                intervals = TargetProfile.dailyIntervals;
                break;
            case 2700:
                intervals = TargetProfile.nightIntervals;
                break;
            case 3600:
                intervals = TargetProfile.weeklyIntervals;
                break;
            case 7200:
                intervals = TargetProfile.extendedIntervals;
                break;
            case 120:
                intervals = TargetProfile.balancedIntervals;
                break;
            case 43200:
                intervals = TargetProfile.sparseIntervals;
                break;
            case 57600:
                intervals = TargetProfile.maxIntervals;
                break;
            case 14400:
                intervals = TargetProfile.bulkIntervals;
                break;
            default:
                intervals = null;
                break;
        }
        return intervals;
    }

    /**
     * Read the number from the second dash-separated part of a version string
     *
     * @param fw Firmware / protocol version string
     * @return Digits after the first three characters, dots removed;
     * if parsing fails, return -1.
     */
    public static final int parseSecondPart(String fw) {
        int cc = -1;
        String[] fwParts;

        try {
            // The -1 limit keeps trailing empty parts, so "a-" still has a second element.
            fwParts = fw.split("-", -1);

            // Example: "X-v1.2.3" takes "1.2.3" from the second part, removes dots, and returns
            // 123.
            cc = Integer.parseInt(fwParts[1].substring(3).replaceAll(
                    "\\.", ""));
        } catch (Exception ex) {
            cc = -1;
        }

        return cc;
    }

    /**
     * Read the number from the third dash-separated part of a version string,
     * with its last character replaced by a computed digit
     *
     * @param fw Firmware / protocol version string
     * @return Parsed number, dots removed;
     * if parsing fails, return -1.
     */
    public static final int parseThirdPart(String fw) {
        int cc = -1;
        String[] fwParts;

        try {
            fwParts = fw.split("-", -1);
            // Keeps all but the last character of the third part and appends the check digit
            // computed from that part from its third character on.
            String fwValue = fwParts[2].substring(0, fwParts[2].length() - 1)
                    + String.valueOf(ProtocolUtils.computeCheckDigit(fwParts[2].substring(
                    2)));
            cc = Integer.parseInt(fwValue.replaceAll("\\.", ""));
        } catch (Exception ex) {
            cc = -1;
        }

        return cc;
    }

    /**
     * Read the number from the first dash-separated part of a version string
     *
     * @param fw Firmware / protocol version string
     * @return Digits after the first three characters, dots removed;
     * if parsing fails, return -1.
     */
    public static final int parseFirstPart(String fw) {
        int cc = -1;
        String[] fwParts;

        try {
            // Without a limit, trailing empty parts are dropped; that does not matter here since
            // only the first part is read.
            fwParts = fw.split("-");

            // Example: "ABC1.05-x" gives "1.05", then 105.
            cc = Integer.parseInt(fwParts[0].substring(3).replaceAll(
                    "\\.", ""));
        } catch (Exception ex) {
            cc = -1;
        }

        return cc;
    }

    /**
     * Same as {@link #parseFirstPart(String)}: the hardware ("H:") part of a version string.
     */
    public static final int parsePrimaryVersion(String fw) {
        return parseFirstPart(fw);
    }

    /**
     * Same as {@link #parseSecondPart(String)}: the software ("S:") part of a version string.
     */
    public static final int parseSecondaryVersion(String fw) {
        return parseSecondPart(fw);
    }
}
