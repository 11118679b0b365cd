/*
 * Converts a UTM coordinate string into latitude and longitude in degrees, using the inverse
 * transverse Mercator series on the WGS84 ellipsoid. toLatLon creates a fresh UtmState for each
 * call and fills its fields one step at a time. Each later formula reads values stored by earlier
 * ones, so the order of the assignments matters. LatitudeBandLookup maps a latitude to its band
 * letter, and Wgs84Constants holds a separate set of ellipsoid and series values.
 */
package com.talratec.android.tracker.utils;

public final class UtmConverter {
    /**
     * Expects exactly "zone band easting northing" separated by single spaces, for example "33 U
     * 389000 5819000", and returns {latitude, longitude}. Fewer than four parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric zone, easting or northing throws
     * NumberFormatException; neither is caught here.
     */
    public final double[] toLatLon(String utmCoord) {
        UtmState state = new UtmState();
        double[] latLon = { 0.0D, 0.0D };
        String[] utmParts = utmCoord.split(" ");
        state.zone = Integer.parseInt(utmParts[0]);
        String latitudeBand = utmParts[1];
        state.easting = Double.parseDouble(utmParts[2]);
        state.northing = Double.parseDouble(utmParts[3]);
        String hemisphere = "N";
        // Bands A through M lie south of the equator. The test is a case-sensitive
        // String.contains, so a lowercase letter is treated as northern.
        if (state.bandLetterSet.contains(latitudeBand)) {
            hemisphere = "S";
        }
        // Southern northings count down from a 10,000,000 m origin at the equator, so 9,000,000
        // becomes a distance of 1,000,000 m. The series then runs as if in the north, and the
        // latitude sign is flipped at the end.
        if (hemisphere.equals("S")) {
            state.northing = 1.0E7D - state.northing;
        }
        // Divides out the 0.9996 central-meridian scale factor to get the true meridional arc
        // length.
        state.scaledNorthing = (state.northing / state.scaleFactor);
        // Rectifying latitude mu in radians: the arc length divided by a(1 - e²/4 - 3e⁴/64 -
        // 5e⁶/256).
        state.meridionalArc = (state.scaledNorthing / (state.equatorialRadius * (1.0D - Math.pow(state.eccentricity, 2.0D) / 4.0D - (3.0D * Math.pow(state.eccentricity, 4.0D)) / 64.0D - (5.0D * Math.pow(state.eccentricity, 6.0D)) / 256.0D)));
        // 0.9933056199841055 is 1 - e^2
        state.flatteningFactor = ((1.0D - Math.pow(0.9933056199841055D, 0.5D)) / (Math.pow(0.9933056199841055D, 0.5D) + 1.0D));
        // These four coefficients are powers of the flattening factor e1 and weight the sine terms
        // of the footpoint latitude below.
        state.seriesCoefH = (3.0D * state.flatteningFactor / 2.0D - 27.0D * Math.pow(state.flatteningFactor, 3.0D) / 32.0D);
        state.seriesCoefI = 21.0D * Math.pow(state.flatteningFactor, 2.0D) / 16.0D - 55.0D * Math.pow(state.flatteningFactor, 4.0D) / 32.0D;
        state.seriesCoefJ = 151.0D * Math.pow(state.flatteningFactor, 3.0D) / 96.0D;
        state.seriesCoefK = 1097.0D * Math.pow(state.flatteningFactor, 4.0D) / 512.0D;
        // Footpoint latitude: the latitude on the central meridian that has the same northing,
        // computed as mu plus sine terms in 2, 4, 6 and 8 times mu.
        state.footpointLatitude = (state.meridionalArc + state.seriesCoefH * Math.sin(2.0D * state.meridionalArc) + state.seriesCoefI * Math.sin(4.0D * state.meridionalArc) + state.seriesCoefJ * Math.sin(6.0D * state.meridionalArc) + state.seriesCoefK * Math.sin(8.0D * state.meridionalArc));
        // Radius of curvature in the prime vertical at the footpoint, a / sqrt(1 - e² sin²φ1).
        state.primeVerticalRadius = (state.equatorialRadius / Math.pow(1.0D - Math.pow(state.eccentricity * Math.sin(state.footpointLatitude), 2.0D), 0.5D));
        // 6335439.327128563 is a * (1 - e^2)
        state.meridionalRadius = (6.335439327128563E6D /
                Math.pow(1.0D - Math.pow(state.eccentricity * Math.sin(state.footpointLatitude), 2.0D), 1.5D));
        // N tan(φ1) / R, the factor that scales the even-power latitude correction.
        state.footprintFactor = (state.primeVerticalRadius * Math.tan(state.footpointLatitude) / state.meridionalRadius);
        // Measured as 500000 minus easting, so a point east of the central meridian gives a
        // negative value. The even powers in the latitude terms hide this sign, and the longitude
        // step subtracts the result to undo it.
        state.eastingOffset = (500000.0D - state.easting);
        // D, the easting offset divided by N and the scale factor. footTermR below recomputes the
        // same quantity for the longitude series.
        state.scaledEasting = state.eastingOffset / (state.primeVerticalRadius * state.scaleFactor);
        state.termX = (state.scaledEasting * state.scaledEasting / 2.0D);
        state.tanSquared = Math.pow(Math.tan(state.footpointLatitude), 2.0D);
        // C, the second eccentricity squared times cos² of the footpoint latitude; tanSquared
        // above is T.
        state.cSquared = (Math.pow(Math.cos(state.footpointLatitude), 2.0D) * state.eccentricitySquaredPrime);
        // termX, termY and termZ are the D², D⁴ and D⁶ terms of the latitude correction, combined
        // below as X - Y + Z.
        state.termY = ((5.0D + state.tanSquared * 3.0D + state.cSquared * 10.0D - state.cSquared * 4.0D * state.cSquared - 9.0D * state.eccentricitySquaredPrime) * Math.pow(state.scaledEasting, 4.0D) / 24.0D);
        state.termZ = ((61.0D + state.tanSquared * 90.0D + state.cSquared * 298.0D + state.tanSquared * 45.0D * state.tanSquared - 252.0D * state.eccentricitySquaredPrime - 3.0D * state.cSquared * state.cSquared) * Math.pow(state.scaledEasting, 6.0D) / 720.0D);
        state.footTermR = (state.eastingOffset / (state.primeVerticalRadius * state.scaleFactor));
        state.seriesTermS = ((1.0D + state.tanSquared * 2.0D + state.cSquared) * Math.pow(state.scaledEasting, 3.0D) / 6.0D);
        state.seriesTermT = ((5.0D - state.cSquared * 2.0D + state.tanSquared * 28.0D - Math.pow(state.cSquared, 2.0D) * 3.0D + 8.0D * state.eccentricitySquaredPrime + Math.pow(state.tanSquared, 2.0D) * 24.0D) * Math.pow(state.scaledEasting, 5.0D) / 120.0D);
        // Offset from the central meridian in radians: (D - (1 + 2T + C)D³/6 + the D⁵ term) / cos
        // φ1.
        state.longitudeRadians = ((state.footTermR - state.seriesTermS + state.seriesTermT) / Math.cos(state.footpointLatitude));
        state.longitudeOffset = (180.0D * state.longitudeRadians / Math.PI);
        // Subtracts the correction from the footpoint latitude and converts radians to degrees.
        double latitudeDegrees = 180.0D * (state.footpointLatitude - state.footprintFactor * (state.termX - state.termY + state.termZ)) / Math.PI;
        // The central meridian of zone n is 6n - 183 degrees, so zone 32 gives 9° and zone 1 gives
        // -177°.
        if (state.zone > 0) {
            double zoneNumber = state.zone * 6;
            state.longitudeOrigin = (zoneNumber - 183.0D);
        } else {
            // A zone of zero or below falls back to a 3° meridian.
            state.longitudeOrigin = 3.0D;
        }
        // Subtracts because the offset carries the sign of 500000 - easting. An easting of 600,000
        // gives a negative offset, which places the longitude east of the origin.
        double longitude = state.longitudeOrigin - state.longitudeOffset;
        // Restores the southern sign that was dropped when the northing was reflected above.
        if (hemisphere.equals("S")) {
            latitudeDegrees = -latitudeDegrees;
        }
        latLon[0] = latitudeDegrees;
        latLon[1] = longitude;
        return latLon;
    }

    /**
     * Maps a latitude in degrees to its band letter, searching either the southern or the northern
     * table depending on the sign of the floored latitude.
     */
    final class LatitudeBandLookup {
        /**
         * Full band list, paired by index with bandDegrees, which holds the lower degree bound of
         * each band.
         */
        private final char[] bandLetters = {
                'A', 'C', 'D', 'E',
                'F', 'G', 'H', 'J',
                'K', 'L', 'M', 'N',
                'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W',
                'X', 'Z'};
        private final int[] bandDegrees = {
                -90, -84, -72, -64,
                -56, -48, -40, -32,
                -24, -16, -8, 0,
                8, 16, 24, 32,
                40, 48, 56, 64,
                72, 84};

        /**
         * Southern pair: the letter at index i starts at southDegrees[i].
         */
        private final char[] southLetters = {
                'A', 'C', 'D', 'E',
                'F', 'G', 'H', 'J',
                'K', 'L', 'M'};
        private final int[] southDegrees = {
                -90, -84, -72, -64,
                -56, -48, -40, -32,
                -24, -16, -8};

        /**
         * Northern pair, from N at the equator up to Z at 84°.
         */
        private final char[] northLetters = {
                'N', 'P', 'Q', 'R',
                'S', 'T', 'U', 'V',
                'W', 'X', 'Z'};
        private final int[] northDegrees = {
                0, 8, 16, 24,
                32, 40, 48, 56,
                64, 72, 84};

        private final int bandCount = 22;

        LatitudeBandLookup() {
        }

        /**
         * An exact bound picks that band; otherwise the band is the index just before the first
         * larger bound. For 10.3, the floor is 10 and the first larger bound is 16 at index 2, so
         * the result is index 1, which is P.
         */
        final String getBandLetter(double latitude) {
            // Flooring rounds down, so -0.5 becomes -1 and lands in band M.
            int latIntValue = (int) Math.floor(latitude);
            int letterIndex = 0;
            // -2 means no band matched
            int latIndex = -2;
            int i;
            int len;
            if (latIntValue >= 0) {
                len = this.northLetters.length;

                for (i = 0; i < len; ++i) {
                    if (latIntValue == this.northDegrees[i]) {
                        latIndex = i;
                        break;
                    }

                    // Equality was already handled on the line before, so this <= acts like <.
                    if (latIntValue <= this.northDegrees[i]) {
                        latIndex = i - 1;
                        break;
                    }
                }
            } else {
                len = this.southLetters.length;

                for (i = 0; i < len; ++i) {
                    if (latIntValue == this.southDegrees[i]) {
                        latIndex = i;
                        break;
                    }

                    // Below -90, the first comparison already succeeds and gives -1.
                    if (latIntValue < this.southDegrees[i]) {
                        latIndex = i - 1;
                        break;
                    }
                }
            }
            // -1 is not copied, so a latitude below -90 keeps letterIndex 0 and yields A. Any
            // other index, including -2, is copied.
            if (latIndex != -1) {
                letterIndex = latIndex;
            }

            // -2 means the latitude passed every bound, so it takes the top band of its half. 90
            // gives Z, and -0.5 (floored to -1) gives M.
            if (latIntValue >= 0) {
                if (letterIndex == -2) {
                    letterIndex = this.northLetters.length - 1;
                }
                return String.valueOf(this.northLetters[letterIndex]);
            } else {
                if (letterIndex == -2) {
                    letterIndex = this.southLetters.length - 1;
                }
                return String.valueOf(this.southLetters[letterIndex]);
            }
        }
    }

    /**
     * Scratch state for one toLatLon call: fixed ellipsoid and scale constants plus one field for
     * each intermediate result.
     */
    private final class UtmState {
        final String bandLetterSet = "ACDEFGHJKLM";
        double polarRadius = 6356752.314D;
        final double equatorialRadius = 6378137.0D;
        /**
         * First eccentricity e of the ellipsoid; eccentricitySquaredPrime is e'² = e²/(1 - e²).
         */
        final double eccentricity = 0.081819191D;
        final double eccentricitySquaredPrime = 0.006739497D;
        final double scaleFactor = 0.9996D;
        int zone;
        double easting;
        double northing;
        double scaledNorthing;
        double meridionalArc;
        double flatteningFactor;
        double seriesCoefH;
        double seriesCoefI;
        double seriesCoefJ;
        double seriesCoefK;
        double footpointLatitude;
        double primeVerticalRadius;
        double meridionalRadius;
        double footprintFactor;
        double eastingOffset;
        double scaledEasting;
        double termX;
        double termY;
        double termZ;
        double footTermR;
        double seriesTermS;
        double seriesTermT;
        double longitudeRadians;
        double longitudeOffset;
        double longitudeOrigin;
        double tanSquared;
        double cSquared;

        private UtmState() {
        }
    }

    /**
     * Ellipsoid and series values. eccentricity is computed from the minor-to-major axis ratio
     * 6356752.314 / 6378137, and eccentricitySquaredPrime from it as e²/(1 - e²).
     */
    final class Wgs84Constants {
        final double semiMajorAxis = 6378137.0D;
        final double semiMinorAxis = 6356752.314D;
        double flattening = 0.00335281066474748D;
        double inverseFlattening = 298.257223563D;
        double eccentricityPowerTerm = Math.pow(4.054423713375902E13D, 0.5D);
        final double kScale = 0.9996D;
        final double eccentricity = Math.sqrt(1.0D - Math.pow(0.996647189296812D, 2.0D));
        final double eccentricitySquaredPrime = this.eccentricity * this.eccentricity / (1.0D - this.eccentricity * this.eccentricity);
        double coefI = 0.0016792204056685965D;
        double rho = 6.368573744E6D;
        double nu = 6.389236914E6D;
        double meridionalArc = 5.103266421E6D;
        final double coefM = 6.367449146E6D;
        final double coefN = 16038.42955D;
        final double coefO = 16.83261333D;
        final double coefP = 0.021984404D;
        final double coefQ = 3.12705E-4D;
        double p = -0.483084D;
        final double coefS = 4.84814E-6D;
        double k1 = 5.101225115E6D;
        double k2 = 3750.291596D;
        double k3 = 1.397608151D;
        double k4 = 214839.3105D;
        double k5 = -2.995382942D;
        double a6 = -1.00541E-7D;

        Wgs84Constants() {
        }
    }
}
