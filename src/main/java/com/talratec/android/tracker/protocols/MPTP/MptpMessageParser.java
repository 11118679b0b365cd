package com.talratec.android.tracker.protocols.MPTP;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MptpMessageParser {

    public static final boolean parseMessage(String textValue, GeoPointGPS lastGps, ArrayList aList) {
        boolean parsed = false;
        int iCtr, iVal, iLng, iDec, iRad;

        // Only the trimmed text is checked for '*' or '#', so leading whitespace is allowed; an
        // empty or all-whitespace string is not a vector.
        boolean vector = textValue.trim().length() > 0 && textValue.trim().toCharArray()[0] == '*';
        // The length check uses the untrimmed text, and the trimmed text must also reach index 1.
        if (textValue.trim().length() >= 2 && (textValue.trim().toCharArray()[0] == '#' || vector) && textValue.length() >= 3) {
            if (textValue.trim().toCharArray()[1] == 'A') {
            }

            else if (textValue.trim().toCharArray()[1] == 'B') {
            }

            else if (textValue.trim().toCharArray()[1] == 'C') {
            }

            else if (textValue.trim().toCharArray()[1] == 'D') {
            }

            else if (textValue.trim().toCharArray()[1] == 'E') {
                // Trail

                Logger parserLogger;
                if (TrackerConstants.loggingEnabled) {
                    parserLogger = LoggerFactory.getLogger("Base64Parser");
                } else {
                    parserLogger = null;
                }

                // Parse and retrieve counter of locations (base64)

                char[] ss1 = textValue.trim().toCharArray();
                if (ss1.length < 3) return parsed;
                // The third character holds the point count as a single base64 digit; for example
                // 'C' gives 2 points, and 'A' or any character outside the alphabet gives 0, which
                // ends parsing as not parsed.
                iVal = indexOfBase64Char(ss1[2]);
                // A count of zero or an unknown character leaves parsed false and adds nothing to
                // the list.
                if (iVal <= 0) return parsed;

                // Verify that contains enough data for parsing
                if (ss1.length < 3 + iVal * 8) return parsed;

                // reconstruct trail

                int x, y;
                // Point records begin after the marker, the type letter and the count character.
                x = 3;
                // Timestamps are rebuilt backwards from the last known fix, and each record
                // subtracts its own delta.
                y = lastGps.timestamp;

                for (iCtr = 0; iCtr < iVal; iCtr++) {
                    // Each record has 2 characters for a direction in tenths of a degree, 3 for a
                    // distance and 3 for a time delta; for example "Dh" is 3*64+33=225, which
                    // gives 22.5 degrees.
                    iLng = decodeBase64Number(textValue.trim().substring(x, x + 2));
                    iDec = decodeBase64Number(textValue.trim().substring(x + 2, x + 5));
                    // Record offsets are read from the trimmed text, matching the length check on
                    // the trimmed array.
                    iRad = decodeBase64Number(textValue.trim().substring(x + 5, x + 8));

                    x += 8;
                    double d1 = (double) (iLng);
                    d1 /= 10.0;

                    // A record outside 0..360 degrees is logged and skipped; it consumes no time,
                    // and the next point is still measured from the previous accepted point.
                    if (d1 < 0 || d1 > 360 || iDec < 0 || iRad < 0) {
                        if (parserLogger != null)
                            parserLogger.debug("handleLongVectorTrail() else dir:" + d1 + " time:" + iRad);
                    } else {
                        y -= iRad;
                        GeoPointGPS gps = new GeoPointGPS();
                        gps.timestamp = y;

                        // A distance of 0 or 1 is treated as no movement, so the point reuses the
                        // previous position.
                        if (iDec <= 1) {
                            gps.setPosition(lastGps);
                        } else {
                            // Each point is measured from the previously accepted point, not from
                            // the original fix, so errors build up along the trail.
                            GeoPoint tpoint = lastGps.destinationPoint(iDec, (float) d1);
                            gps.setLongitude(tpoint.getLongitude());
                            gps.setLatitude(tpoint.getLatitude());
                        }

                        // Add to trail
                        aList.add(gps);
                        // This reassigns only the local parameter; the caller's fix is not
                        // changed.
                        lastGps = gps;
                    }

                } // for

                // Parsed is true even if every record was skipped.
                parsed = true;

            }

            else if (textValue.trim().toCharArray()[1] == 'F') {
            }

            else if (textValue.trim().toCharArray()[1] == 'I') {
                // io
                if (textValue.length() < 10) return parsed;
                int ios = decodeBase64Number(textValue.substring(2, 4));

                // The layout is 2 characters for the io id, then 1 and 5 characters of values; text
                // shorter than 10 characters is rejected as not parsed.
                int d1 = decodeBase64Number(textValue.substring(4, 5));
                int d2 = decodeBase64Number(textValue.substring(5, 10));

                // Adds an int array to the untyped list, so callers must check the element type:
                // GeoPointGPS for trails, int[] here.
                int iopk[] = {ios, d1, d2};
                aList.add(iopk);

                parsed = true;
            }
            else if (textValue.trim().toCharArray()[1] == 'J') {
                // Only the fourth character is read; the third character is skipped.
                int d = decodeBase64Number(textValue.substring(3, 4));

                // Uses a three-element array for the same shape as the io entry; only index 0 is
                // set.
                int d1[] = new int[3];
                d1[0] = d;
                aList.add(d1);

                parsed = true;
            }

            else {
                // Any other message type is reported as parsed
                parsed = true;
            }

        }

        // Return
        return parsed;
    }

    /**
     * Standard base64 alphabet plus '='; a character's index is its digit value.
     */
    private static final char[] BASE64_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    /**
     * Decodes most-significant digit first; "BA" is 1*64+0=64. Five digits reach 64^5, which
     * overflows int only for values above about 2^31.
     */
    private static int decodeBase64Number(String base64Chars) {
        int val = 0;
        for (int i = 0; i < base64Chars.length(); i++) {
            int pwr = (int) base64Power(base64Chars.length() - 1 - i);
            val += indexOfBase64Char(base64Chars.charAt(i)) * pwr;
        }
        return val;
    }


    /**
     * Unknown characters return 0, the same as 'A', so bad input decodes silently instead of
     * failing.
     */
    private static int indexOfBase64Char(char ch) {
        for (int i = 0; i < BASE64_CHARS.length; i++) {
            if (BASE64_CHARS[i] == ch)
                return i;
        }
        return 0;
    }

    /**
     * Computes 64 to the given power, using repeated multiplication in double.
     */
    private static double base64Power(int power) {
        double val = 1;
        for (int i = 0; i < power; i++) {
            val *= 64;
        }
        return val;
    }


}
