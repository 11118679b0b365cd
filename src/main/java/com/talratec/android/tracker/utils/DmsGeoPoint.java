/*
 * Formats a latitude/longitude pair held by the FormattedGeoPoint superclass as readable text.
 * toString fixes the display mode to DEGREES_MINUTES_SECONDS, so both coordinates pass through
 * formatDegreesMinutesSeconds. The hemisphere letter (N/S, E/W) is chosen by sign, and the two
 * strings are joined into one line.
 */
package com.talratec.android.tracker.utils;

import java.util.Locale;

public final class DmsGeoPoint extends FormattedGeoPoint {

    public DmsGeoPoint() {
        super(CoordFormat.DMS);
    }

    public DmsGeoPoint(double lat, double lng) {
        super(lat, lng, CoordFormat.DMS);
    }

    private static String formatDegreesMinutes(double raw, String posSym, String negSym) {
        // A coordinate equal to Double.MIN_VALUE yields an empty string instead of a number.
        if (raw == Double.MIN_VALUE) return "";

        double degr = Math.floor(Math.abs(raw));
        double mins = (Math.abs(raw) - degr) * 60.0;
        // Minutes are cut to four decimals here, but the format below prints them rounded to whole
        // minutes, e.g. 12.5 gives N 12° 30'.
        mins = Math.floor(mins * 10000) / 10000;

        return String.format(Locale.US, "%s %.0f\u00b0 %.0f'", (raw >= 0 ? posSym : negSym), degr, mins);
    }

    private static String formatDegreesMinutesSeconds(double raw, String posSym, String negSym) {
        if (raw == Double.MIN_VALUE) return "";

        double degr = Math.floor(Math.abs(raw));
        // Whole minutes first, then seconds from what remains: 48.8584 gives 48 degrees, 51
        // minutes and (0.8584 - 0.85) * 3600 = 30.24 seconds, printed as N 48° 51' 30.24000".
        double mins = Math.floor((Math.abs(raw) - degr) * 60.0);
        double secs = (Math.abs(raw) - degr - mins / 60.0) * 3600.0;
        secs = Math.round(secs * 100000) / 100000.0;

        return String.format(Locale.US, "%s %.0f\u00b0 %.0f' %.5f\"", (raw >= 0 ? posSym : negSym), degr, mins, secs);
    }

    @Override
    public final String toString() {
        String latText = "";
        String lonText = "";

        int mode = CoordDisplayMode.DEGREES_MINUTES_SECONDS;
        if (mode == CoordDisplayMode.DEGREES_MINUTES) {
            latText = formatDegreesMinutes(latitude,
                    "N", "S");
        } else if (mode == CoordDisplayMode.DEGREES_MINUTES_SECONDS) {
            latText = formatDegreesMinutesSeconds(latitude,
                    "N", "S");
        } else {
            latText = String.format(Locale.US, "%.10f", latitude);
        }

        if (mode == CoordDisplayMode.DEGREES_MINUTES) {
            lonText = formatDegreesMinutes(longitude,
                    "E", "W");
        } else if (mode == CoordDisplayMode.DEGREES_MINUTES_SECONDS) {
            lonText = formatDegreesMinutesSeconds(longitude,
                    "E", "W");
        } else {
            lonText = String.format(Locale.US, "%.10f", longitude);
        }

        return String.format(Locale.US, "Latitude: %s  Longitude: %s", latText, lonText);
    }

    /**
     * Integer codes for the three display styles compared in toString.
     */
    public static final class CoordDisplayMode {

        public static final int DECIMAL = 1;
        public static final int DEGREES_MINUTES = 2;
        public static final int DEGREES_MINUTES_SECONDS = 3;
        private static final int[] VALUES = {DECIMAL, DEGREES_MINUTES, DEGREES_MINUTES_SECONDS};

        protected CoordDisplayMode() {
        }
    }

}
