/*
 * Converts coordinates between WGS84 latitude/longitude (type 1) and five plane grids with integer
 * type codes 2 to 6, and parses and formats coordinate strings. Points of every type travel as
 * GeoPoint or LocationProvider values; for grid types the latitude slot carries the northing and
 * the longitude slot the easting. The dispatchers toWgs84, toLksPoint, toEstoniaPoint,
 * toLambertPoint and toTmPoint switch on getType and return null for null input, unsupported
 * types, failed conversions or points that fail isEnabled. Types 2 and 3 use hand-coded transverse
 * Mercator series built on the static coefficients and the expSeries, asinh and atanh helpers;
 * types 4 and 6 use com.jhlabs PROJ.4 specifications, and type 5 uses GridCoordinate. The class
 * holds only static final fields and no per-call state, so its methods can be called in any order.
 */
package com.talratec.android.tracker.utils;

import com.geo.mgrs.MgrsConverter;

import java.awt.geom.Point2D;

/**
 * Conversions between WGS84 latitude/longitude and several plane grids, and
 * parsing and formatting of coordinate strings.
 */
public final class CoordinateConverter {
    private static final char[] letters = new char[] {'A','B','C','D','E','F','G','H','I','J','K','L','M',
            'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
    /**
     * Central meridian shared by fromTransverseMercator, where it is added to the computed
     * longitude offset, and toGaussKrugerGrid, where it is subtracted before projecting. A point
     * at 27 degrees east therefore maps to easting 500000 and back.
     */
    private static final double centralMeridianRad = Math.toRadians(27.0);
    // Rectifying radius of the ellipsoid
    private static final double r1 = (Math.pow(0.0016792203863837047, 2.0) / 4.0 + 1.0
            + Math.pow(0.0016792203863837047, 4.0) / 64.0) * 6.367444657122589E06;
    /**
     * Serves as the e in every e·atanh(e·x) correction of the type 3 conversions. It must stay
     * below 1, or the log argument inside atanh turns negative and the results become NaN.
     */
    private static final double eccentricity = Math.sqrt(0.006705621329494961 - Math.pow(0.0033528106647474805, 2.0));
    // Series coefficients for the inverse transverse Mercator projection
    private static final double inverseSeriesA = 0.0008396101931918523 - Math.pow(0.0016792203863837047, 2.0) * 0.6666666666666666
            + Math.pow(0.0016792203863837047, 3.0) * 0.3854166666666667
            - Math.pow(0.0016792203863837047, 4.0) * 0.002777777777777778;
    /**
     * A to D weight the 2x, 4x, 6x and 8x harmonic terms that fromTransverseMercator subtracts, in
     * that order.
     */
    private static final double inverseSeriesB = Math.pow(0.0016792203863837047, 2.0) * 0.020833333333333332
            + Math.pow(0.0016792203863837047, 3.0) * 0.06666666666666667
            - Math.pow(0.0016792203863837047, 4.0) * 0.3034722222222222;
    private static final double inverseSeriesC = Math.pow(0.0016792203863837047, 3.0) * 0.035416666666666666
            - Math.pow(0.0016792203863837047, 4.0) * 0.04404761904761905;
    private static final double inverseSeriesD = Math.pow(0.0016792203863837047, 4.0) * 0.02726314484126984;
    // Series coefficients for the forward transverse Mercator projection
    private static final double forwardSeriesA = 0.0008396101931918523 - Math.pow(0.0016792203863837047, 2.0) * 0.6666666666666666
            + Math.pow(0.0016792203863837047, 3.0) * 0.3125 + Math.pow(0.0016792203863837047, 4.0) * 0.22777777777777777;
    /**
     * These A to D weight the harmonic terms that toGaussKrugerGrid adds, in the same 2x to 8x
     * order; the inverse and forward sets cannot be swapped.
     */
    private static final double forwardSeriesB = Math.pow(0.0016792203863837047, 2.0) * 0.2708333333333333
            - Math.pow(0.0016792203863837047, 3.0) * 0.6 + Math.pow(0.0016792203863837047, 4.0) * 0.38680555555555557;
    private static final double forwardSeriesC = Math.pow(0.0016792203863837047, 3.0) * 0.25416666666666665
            - Math.pow(0.0016792203863837047, 4.0) * 0.7357142857142858;
    private static final double forwardSeriesD = Math.pow(0.0016792203863837047, 4.0) * 0.30729786706349205;


    /**
     * Multiplies the second argument by a fixed length per degree, 40075820.93/360 ≈ 111321.7
     * metres, scaled by the cosine of the first argument taken in degrees. For example, (60, 2)
     * gives 2 × 0.5 × 111321.7 ≈ 222643 metres.
     */
    public static final double longitudeToMeters(double longitude, double latitude) throws ArithmeticException
    {
        if (latitude < 0.0) {throw new ArithmeticException("Unable to convert negative value");}
        // Zero returns before any trigonometry, so a zero second argument never reaches the NaN
        // check; a negative one has already thrown.
        if (latitude == 0.0) {return 0.0;}
        // 0.01745329251994 is π/180 and turns the degrees into radians for Math.cos.
        double cos = Math.cos(longitude * 0.01745329251994);
        // Math.cos returns NaN for a NaN or infinite argument, and that case is raised as an
        // exception instead of being returned as a NaN distance.
        if (Double.isNaN(cos)) {throw new ArithmeticException("Cos returned NaN");}
        return latitude * (cos * 40075.82093329781 * 1000.0 / 360.0);
    }

    /**
     * Linear in its argument: it converts degrees to radians and multiplies by 6378137, so 1
     * degree gives about 111319.5.
     */
    public static final double mercatorX(double latitude)
    {
        return Math.toRadians(latitude) * 6378137.0;
    }

    /**
     * Computes ln(tan(π/4 + φ/2)) × 6378137 for φ in degrees. An input of 0 gives 0, and 45 gives
     * about 0.8814 × 6378137 ≈ 5621521. The value grows without bound toward 90.
     */
    public static final double mercatorY(double longitude)
    {
        return Math.log(Math.tan(Math.toRadians(longitude) / 2.0 + Math.PI / 4.0)) * 6378137.0;
    }

    /**
     * Inverts longitudeToMeters by dividing by the metres for one unit at the given angle, so (60,
     * 111321.7) gives about 2. Passing 1.0 means the negative and zero guards there never fire;
     * only a NaN cosine can throw.
     */
    public static final double metersToLongitude(double longitude, double meters) throws ArithmeticException
    {
        return meters / longitudeToMeters(longitude, 1.0);
    }

    /**
     * Same as {@link #metersToLongitude(double, double)}.
     */
    public static final double metersToDegrees(double longitude, double meters) throws ArithmeticException
    {
        return metersToLongitude(longitude, meters);
    }

    /**
     * Converts a WGS84 location to the type 2 grid.
     *
     * @return the grid point, or null when it lies outside the grid bounds
     */
    public static GeoPoint toGrid(LocationProvider old) {
        double lat = old.getLatitude();
        double lon = old.getLongitude();

        // Shifts the latitude by a second-order polynomial in latitude and longitude given in
        // arc-seconds (hence /3600). Dividing by 57.2957795130824 degrees per radian then gives
        // radians. gridToWgs84 applies a polynomial with nearly opposite coefficients.
        double phi = ((0.269941 * lat + -1.24766 + -0.191342 * lon + -0.00356086 * lat * lat + 0.00122353 * lat * lon
                + 0.000335456 * lon * lon) / 3600.0 + lat) / 57.2957795130824;
        double tan = Math.tan(phi);
        // log(t + √(t²+1)) is asinh(tan φ). The next line subtracts the ellipsoidal part, using
        // the same constant that scales eSin.
        double log = Math.log(tan + Math.sqrt(tan * tan + 1.0));
        double eSin = Math.sin(phi) * 0.08199188997902919;
        double q = log - Math.log((eSin + 1.0) / (1.0 - eSin)) * 0.5 * 0.08199188997902919;
        // (e^q − e^−q)/2 is sinh q, so this is atan(sinh q), which turns the corrected isometric
        // value back into a latitude. expSeries is used wherever Math.exp would otherwise appear.
        double conformalLat = Math.atan((expSeries(q) - expSeries(-q)) / 2.0);
        // Longitude gets its own arc-second polynomial, and then 27 is subtracted, so the sine is
        // taken of the offset from 27 degrees east. The product cos χ · sin Δλ feeds the
        // transverse projection.
        double cosSin = Math.cos(conformalLat) * Math.sin((lon + (-1.14139 * lat + 28.6008 + 0.581329 * lon + 0.0152376 * lat * lat
                + lat * -0.0118166 * lon + -0.000826201 * lon * lon) / 3600.0 - 27.0) / 57.2957795130824);
        // eta is atanh of cosSin. It becomes infinite when cosSin reaches ±1, which is 90 degrees
        // of longitude away from 27 east on the equator.
        double eta = Math.log((cosSin + 1.0) / (1.0 - cosSin)) * 0.5;
        // 2/(e^η + e^−η) is sech η, so dividing by it in the next line gives xi = asin(sin χ ·
        // cosh η).
        double sech = 2.0 / (expSeries(eta) + expSeries(-eta));
        double xi = Math.asin(Math.sin(conformalLat) / sech);
        // The harmonic terms use sines of 2, 4, 6 and 8 times xi and exponentials of the matching
        // multiples of eta. Their differences and sums over 2 are sinh and cosh of k·eta.
        double xi2 = xi * 2.0;
        double sin2 = Math.sin(xi2);
        double xi4 = xi * 4.0;
        double sin4 = Math.sin(xi4);
        double xi6 = xi * 6.0;
        double sin6 = Math.sin(xi6);
        double xi8 = xi * 8.0;
        double sin8 = Math.sin(xi8);
        double exp2 = expSeries(eta * 2.0);
        double expMinus2 = expSeries(-2.0 * eta);
        double exp4 = expSeries(4.0 * eta);
        double expMinus4 = expSeries(-4.0 * eta);
        double exp6 = expSeries(6.0 * eta);
        double expMinus6 = expSeries(-6.0 * eta);
        double exp8 = expSeries(8.0 * eta);
        double expMinus8 = expSeries(-8.0 * eta);
        // The easting series is eta plus coefficient × cos(k·xi) × sinh(k·eta) for k = 2, 4, 6, 8.
        // The northing uses sin(k·xi) × cosh(k·eta) with the same coefficients.
        double etaSum = eta + (Math.cos(xi2) * 0.0008412759910095592 * (exp2 - expMinus2)
                + Math.cos(xi4) * 7.673066862840761e-07 * (exp4 - expMinus4) + Math.cos(xi6) * 1.2129122957736518e-09 * (exp6 - expMinus6)
                + Math.cos(xi8) * 2.4850822787824912e-12 * (exp8 - expMinus8)) / 2.0;

        // rounded to millimeters
        double northing = (long) (((xi + (sin2 * 0.0008412759910095592 * (exp2 + expMinus2)
                + sin4 * 7.673066862840761e-07 * (exp4 + expMinus4) + sin6 * 1.2129122957736518e-09 * (exp6 + expMinus6)
                + sin8 * 2.4850822787824912e-12 * (exp8 + expMinus8)) / 2.0) * 6.367654500057584E06 + 0.0005) * 1000.0) / 1000.0;
        // Easting adds 3500000, so a point on 27 degrees east (eta 0) lands exactly on 3500000,
        // which inverseTransverseMercator reads as zone 3. Adding 0.0005 before truncating rounds
        // positive values to the millimetre, e.g. 123.4566 → 123457.1 → 123.457.
        double easting = (long) ((etaSum * 6.367654500057584E06 + 3.5E06 + 0.0005) * 1000.0) / 1000.0;

        // Points outside isWithinBounds become null rather than a GeoPoint. This is why toLksPoint
        // and formatCoordinate mode 6 test for null before calling isEnabled.
        return isWithinBounds(northing, easting) ? new GeoPoint(2, northing, easting) : null;

    }

    /**
     * Converts a type 2 grid location to WGS84.
     */
    private static GeoPoint gridToWgs84(LocationProvider into) {

        // The type 2 point holds the northing in its latitude slot and the easting, with its zone
        // millions, in its longitude slot, as toGrid builds it.
        GeoPoint geo = inverseTransverseMercator(into.getLatitude(), into.getLongitude());
        double lat = geo.latitude;
        double lon = geo.longitude;
        // Applies the reverse arc-second polynomial, then adds 5e-07 and truncates at 1e-6 degree.
        // For positive values this rounds, e.g. 24.1234567 → 24123457.2 → 24.123457.
        double latitude = (int) (((-0.269982 * lat + 1.24867 + 0.19133 * lon + 0.0035611 * lat * lat + -0.00122312 * lat * lon
                + -0.000335514 * lon * lon) / 3600.0 + lat + 5e-07) * 1E06);
        double longitude = (int) ((lon + (1.14183 * lat + -28.6111 + -0.581428 * lon + -0.0152421 * lat * lat + lat * 0.0118177 * lon
                + 0.000826646 * lon * lon) / 3600.0 + 5e-07) * 1E06);
        return new GeoPoint(latitude / 1E06, longitude / 1E06);
    }

    /**
     * Converts type 2 grid coordinates to WGS84.
     *
     * @param x the northing
     * @param y the easting
     * @return the WGS-84 coordinates
     */
    public static GeoPoint gridToWgs84Coords1(double x, double y) {
        // Runs the same steps as the private gridToWgs84 but on raw numbers, with x as the
        // northing and y as the easting including its zone millions.
        GeoPoint geo = inverseTransverseMercator(x, y);
        double lat = geo.latitude;
        double lon = geo.longitude;

        double latitude = (int) (((-0.269982 * lat + 1.24867 + 0.19133 * lon + 0.0035611 * lat * lat + -0.00122312 * lat * lon
                + -0.000335514 * lon * lon) / 3600.0 + lat + 5e-07) * 1E06);
        double longitude = (int) ((lon + (1.14183 * lat + -28.6111 + -0.581428 * lon + -0.0152421 * lat * lat + lat * 0.0118177 * lon
                + 0.000826646 * lon * lon) / 3600.0 + 5e-07) * 1E06);
        return new GeoPoint(latitude / 1E06, longitude / 1E06);
    }

    /**
     * Same as {@link #gridToWgs84Coords1(double, double)}.
     */
    public static GeoPoint gridToWgs84Coords(double x, double y) {
        return gridToWgs84Coords1(x, y);
    }

    /**
     * Inverse transverse Mercator projection of the type 2 grid, before the
     * datum shift.
     *
     * @param x the northing
     * @param y the easting, prefixed with the zone number in millions
     * @return latitude and longitude in degrees
     */
    private static GeoPoint inverseTransverseMercator(double x, double y) {
        Math.sqrt(2.735039877198047E11);
        // The millions digit of the easting selects the zone. toGrid outputs lie between 3000000
        // and 4000000, so for them the zone is 3 (4 only at exactly 4000000), and the central
        // meridian becomes 3×3+18 = 27 degrees.
        double zone = (int) (y / 1E06);
        double xi = x / 6.367654500057584E06;
        // Removes the zone millions and a further 500000, so easting 3500000 gives eta 0 and
        // northing 0 gives xi 0. Both values are then in units of the same radius toGrid
        // multiplies by.
        double eta = (y - 1E06 * zone - 500000.0) / 6.367654500057584E06;
        double xi2 = xi * 2.0;
        double sin2 = Math.sin(xi2);
        double eta2 = eta * 2.0;
        double exp2 = expSeries(eta2);
        double etaMinus2 = -2.0 * eta;
        // Each term has the form coefficient × sin(k·xi) × cosh(k·eta). These coefficients differ
        // from toGrid's because this series runs from grid to sphere.
        double term2 = sin2 * 0.0008412763388185882 * (exp2 + expSeries(etaMinus2)) / 2.0;
        double xi4 = xi * 4.0;
        double sin4 = Math.sin(xi4);
        double eta4 = 4.0 * eta;
        double exp4 = expSeries(eta4);
        double etaMinus4 = -4.0 * eta;
        double term4 = sin4 * 5.934879545300646e-08 * (exp4 + expSeries(etaMinus4)) / 2.0;
        double xi6 = xi * 6.0;
        double sin6 = Math.sin(xi6);
        double eta6 = 6.0 * eta;
        double exp6 = expSeries(eta6);
        double etaMinus6 = -6.0 * eta;
        double term6 = sin6 * 1.694852087629423e-10 * (exp6 + expSeries(etaMinus6)) / 2.0;
        double xi8 = xi * 8.0;
        double sin8 = Math.sin(xi8);
        double eta8 = 8.0 * eta;
        double exp8 = expSeries(eta8);
        double etaMinus8 = -8.0 * eta;
        // Subtracting the four terms recovers the spherical transverse coordinates. etaPrime
        // repeats the same exponentials with cos(k·xi) × sinh(k·eta).
        double xiPrime = xi - term2 - term4 - term6 - sin8 * 2.2047389640658204e-13 * (exp8 + expSeries(etaMinus8)) / 2.0;
        double etaPrime = eta - Math.cos(xi2) * 0.0008412763388185882 * (expSeries(eta2) - expSeries(etaMinus2)) / 2.0
                - Math.cos(xi4) * 5.934879545300646e-08 * (expSeries(eta4) - expSeries(etaMinus4)) / 2.0
                - Math.cos(xi6) * 1.694852087629423e-10 * (expSeries(eta6) - expSeries(etaMinus6)) / 2.0
                - Math.cos(xi8) * 2.2047389640658204e-13 * (expSeries(eta8) - expSeries(etaMinus8)) / 2.0;
        double expEta = expSeries(etaPrime);
        double minusEta = -etaPrime;
        // sech(eta') × sin(xi') is the sine of the conformal latitude χ; the next step then takes
        // Δλ = asin(tanh(eta') / cos χ).
        double conformalLat = Math.asin(2.0 / (expEta + expSeries(minusEta)) * Math.sin(xiPrime));
        double expPlus = expSeries(etaPrime);
        double expMinus = expSeries(minusEta);
        // (e^x − e^−x)/(e^x + e^−x) is tanh eta', written out with expSeries.
        double deltaLon = Math.asin((expPlus - expMinus) / (expPlus + expMinus) / Math.cos(conformalLat));
        double tan = Math.tan(conformalLat);
        double log = Math.log(tan + Math.sqrt(tan * tan + 1.0));
        // iterate from the conformal to the geodetic isometric latitude
        double q = log;
        // Fixed-point iteration q = ψ + (c/2)·ln((1 + c·tanh q)/(1 − c·tanh q)), where ψ is
        // asinh(tan χ) and c is the constant inside eSin. The number 0.040995944989514595 is
        // exactly half that constant. Ten rounds run with no convergence test.
        for (int i = 0; i < 10; i++) {
            double expQ = expSeries(q);
            double expMinusQ = expSeries(-q);
            double eSin = (expQ - expMinusQ) * 0.08199188997902919 / (expQ + expMinusQ);
            q = Math.log((eSin + 1.0) / (1.0 - eSin)) * 0.040995944989514595 + log;
        }
        // atan(sinh q), converted with 57.2957795130824 degrees per radian, gives the latitude
        // before the datum polynomial.
        double latitude = Math.atan((expSeries(q) - expSeries(-q)) / 2.0) * 57.2957795130824;
        // Longitude adds the central meridian zone×3+18. Easting 3500000 (zone 3, Δλ 0) therefore
        // yields exactly 27 degrees before gridToWgs84's correction.
        return new GeoPoint(latitude, deltaLon * 57.2957795130824 + (zone * 3.0 + 18.0));
    }

    /**
     * e raised to the given power, from a truncated Taylor series.
     */
    private static double expSeries(double arg) {
        // Zero returns 1 directly. Otherwise the sum 1 + x + x²/2! + … + x²³/23! is built, 24
        // terms in all.
        if (arg == 0.0)
            return 1.0;
        // For a negative argument the series of |arg| is summed and its reciprocal returned, so
        // every added term is positive and no alternating cancellation occurs; expSeries(−1) =
        // 1/2.71828… ≈ 0.367879.
        if (arg < 0.0) {
            arg = -arg;
            double ep = arg;
            double e = 1.0;
            // After adding x^(i−1)/(i−1)!, ep becomes x^i/i!. The fixed term count tracks e^x
            // closely only while |arg| stays moderate.
            for (int i = 2; i < 25; i++) {
                e += ep;
                ep = ep * arg / i;
            }
            return 1.0 / e;
        }
        double ep = arg;
        double e = 1.0;
        for (int i = 2; i < 25; i++) {
            e += ep;
            ep = ep * arg / i;
        }
        return e;

    }

    /**
     * Formats the WGS84 form of a point as compact degree, minute, second and
     * tenth-of-second strings, latitude first.
     */
    public static final String[] toCoordinateStrings(GeoPoint point) {
        // Both entries stay null when toWgs84 returns null for the point.
        String[] cs = new String[]{null, null};
        // Every supported type is first converted to WGS84, so grid points are also written in
        // degrees.
        GeoPoint g = toWgs84(point);
        if (g != null) {
            StringBuffer x = new StringBuffer();
            StringBuffer y = new StringBuffer();

            double lat = g.latitude;
            // The sign becomes a leading '-' and the digits come from the absolute value;
            // fromDmmStrings strips that sign again.
            if (lat < 0.0) {
                x.append('-');
                lat = -lat;
            }
            double lon = g.longitude;
            if (lon < 0.0) {
                y.append('-');
                lon = -lon;
            }
            // Whole tenths of an arc-second, rounded by adding 0.5, so 24.2 degrees gives 871200.
            int lon_sgn = (int) (lon * 60.0 * 60.0 * 10.0 + 0.5);
            int lat_sgn = (int) (lat * 60.0 * 60.0 * 10.0 + 0.5);

            // Splits the count at 36000 tenths per degree, 600 per minute and 10 per second.
            // 871200 gives 24 degrees, 1452 % 60 = 12 minutes, 87120 % 60 = 0 seconds and 0
            // tenths.
            int deg = lon_sgn / 36000;
            int min = (lon_sgn / 600) % 60;
            int sec = (lon_sgn / 10) % 60;
            int dec = lon_sgn % 10;

            int madeg = lat_sgn / 36000;
            int mamin = (lat_sgn / 600) % 60;
            int masec = (lat_sgn / 10) % 60;
            int madec = lat_sgn % 10;

            // No separators are written: latitude is DDMMSSt and longitude DDDMMSSt, so 58.1, 24.2
            // become "5806000" and "02412000".
            cs[0] = x.append(zeroPad(madeg, 2)).append(zeroPad(mamin, 2)).append(zeroPad(masec, 2)).append(madec).toString();
            cs[1] = y.append(zeroPad(deg, 3)).append(zeroPad(min, 2)).append(zeroPad(sec, 2)).append(dec).toString();

        }

        return cs;
    }

    /**
     * Parses the strings produced by {@link #toCoordinateStrings(GeoPoint)}.
     *
     * @param x latitude string
     * @param y longitude string
     */
    public static final GeoPoint fromDmmStrings(String x, String y) {
        // The ±1 flags multiply the finished decimal value, not only the degrees.
        int lat_sgn = 1;
        int lon_sgn = 1;
        StringBuffer s_lat = new StringBuffer(x);
        StringBuffer s_lon = new StringBuffer(y);

        // An empty string throws StringIndexOutOfBoundsException here, and a null one has already
        // thrown NullPointerException when the StringBuffer was created.
        if (x.charAt(0) == '-') {
            lat_sgn = -1;
            s_lat.deleteCharAt(0);

        }
        if (y.charAt(0) == '-') {
            lon_sgn = -1;
            s_lon.deleteCharAt(0);
        }

        // Left-pads to the fixed widths 7 and 8, so a longitude written without its leading zero,
        // "2412000", still parses as "02412000".
        while (s_lat.length() < 7) {
            s_lat.insert(0, "0");
        }
        while (s_lon.length() < 8) {
            s_lon.insert(0, "0");
        }
        x = s_lat.toString();
        y = s_lon.toString();

        // Digits are read at fixed positions: latitude DD MM SS t and longitude DDD MM SS t. The
        // tenths digit becomes the decimal of the seconds, and characters past width 7 or 8 are
        // ignored.
        double lat_s = Double.parseDouble(x.substring(4, 6) + "." + x.substring(6, 7));
        int lat_m = Integer.parseInt(x.substring(2, 4));
        int lat_d = Integer.parseInt(x.substring(0, 2));
        double long_s = Double.parseDouble(y.substring(5, 7) + "." + y.substring(7, 8));
        int long_m = Integer.parseInt(y.substring(3, 5));
        int long_d = Integer.parseInt(y.substring(0, 3));

        // For "5806000" this is 58 + 6/60 + 0.0/3600 = 58.1.
        double lat = (lat_d + ((double) lat_m) / 60 + lat_s / 3600) * lat_sgn;
        double lon = lon_sgn * (long_d + ((double) long_m) / 60 + long_s / 3600);

        return new GeoPoint(lat, lon, 0.0);
    }

    /**
     * Parses a string such as "N58.1° E24.2°" (format 2), "N58°6.0' E24°12.0'"
     * (format 3) or "N58°6'0.0\" E24°12'0.0\"" (any other format).
     */
    public static final GeoPoint parseFormatted(String stringCoords, int format) {
        try {
            // Upper-casing lets lowercase hemisphere letters match. A null string throws here and,
            // like every other failure, ends in the catch as null.
            stringCoords = stringCoords.trim().toUpperCase();
            switch (format) {
                case 2: {
                    // The longitude is located by its hemisphere letter, 'E' first and then 'W'
                    // with sign −1. The letter's position anywhere in the string is used, so
                    // latitude and longitude may appear in either order.
                    int idx = stringCoords.indexOf('E');
                    int multi = 1;
                    if (idx < 0) {
                        idx = stringCoords.indexOf('W');
                        if (idx < 0) {
                            return null;
                        }
                        multi = -1;
                    }
                    idx++;
                    // The number runs from just after the letter to the next degree sign. If the
                    // sign is missing, indexOf gives −1, substring throws and null is returned.
                    int eidx = stringCoords.indexOf('\u00b0', idx);
                    String valx = stringCoords.substring(idx, eidx);
                    // Commas are accepted as decimal separators. For "N58.1° E24.2°" this yields
                    // longitude 24.2, and latitude 58.1 follows.
                    double longitude = Double.parseDouble(valx.replace(',', '.'));
                    // 'N' takes precedence when both 'N' and 'S' occur; with only 'S', the
                    // latitude is negated.
                    idx = stringCoords.indexOf('N');
                    int idx2 = stringCoords.indexOf('S');
                    if ((idx < 0) && (idx2 < 0)) {
                        return null;
                    }
                    int multi2 = 1;
                    if (idx < 0) {
                        idx = idx2;
                        multi2 = -1;
                    }
                    idx++;
                    eidx = stringCoords.indexOf('\u00b0', idx);
                    valx = stringCoords.substring(idx, eidx);
                    double latitude = Double.parseDouble(valx.replace(',', '.'));
                    return new GeoPoint(multi2 * latitude, multi * longitude, 0.0);
                }
                case 3: {
                    int idx = stringCoords.indexOf('E');
                    int multi = 1;
                    if (idx < 0) {
                        idx = stringCoords.indexOf('W');
                        if (idx < 0) {
                            return null;
                        }
                        multi = -1;
                    }
                    idx++;
                    int eidx = stringCoords.indexOf('\u00b0', idx);
                    String valx = stringCoords.substring(idx, eidx);
                    // The degrees must be a plain integer. "24.5", or a space after the letter,
                    // makes Integer.parseInt throw and the method return null; Double.parseDouble
                    // does tolerate surrounding spaces.
                    int deg = Integer.parseInt(valx);

                    idx = eidx + 1;
                    eidx = stringCoords.indexOf('\'', idx);
                    valx = stringCoords.substring(idx, eidx);
                    double longitude = Double.parseDouble(valx.replace(',', '.'));
                    // These are decimal minutes: "E24°12.0'" gives 24 + 12.0/60 = 24.2.
                    longitude = deg + longitude / 60;

                    idx = stringCoords.indexOf('N');
                    int idx2 = stringCoords.indexOf('S');
                    if ((idx < 0) && (idx2 < 0)) {
                        return null;
                    }
                    int multi2 = 1;
                    if (idx < 0) {
                        idx = idx2;
                        multi2 = -1;
                    }
                    idx++;
                    eidx = stringCoords.indexOf('\u00b0', idx);
                    valx = stringCoords.substring(idx, eidx);
                    deg = Integer.parseInt(valx);

                    idx = eidx + 1;
                    eidx = stringCoords.indexOf('\'', idx);
                    valx = stringCoords.substring(idx, eidx);
                    double latitude = deg + Double.parseDouble(valx.replace(',', '.')) / 60;

                    return new GeoPoint(multi2 * latitude, multi * longitude, 0.0);
                }
                default: {
                    int idx = stringCoords.indexOf('E');
                    int multi = 1;
                    if (idx < 0) {
                        idx = stringCoords.indexOf('W');
                        if (idx < 0) {
                            return null;
                        }
                        multi = -1;
                    }
                    idx++;
                    int eidx = stringCoords.indexOf('\u00b0', idx);
                    String valx = stringCoords.substring(idx, eidx);
                    int deg = Integer.parseInt(valx);

                    idx = eidx + 1;
                    eidx = stringCoords.indexOf('\'', idx);
                    valx = stringCoords.substring(idx, eidx);
                    // Degrees and minutes are integers here and only the seconds are decimal. No
                    // comma replacement happens in this branch, so "0,5" seconds fails and yields
                    // null.
                    int min = Integer.parseInt(valx);

                    idx = eidx + 1;
                    eidx = stringCoords.indexOf('"', idx);
                    valx = stringCoords.substring(idx, eidx);
                    double sec = Double.parseDouble(valx);
                    // "E24°12'0.0\"" gives 24 + 12/60 + 0.0/3600 = 24.2.
                    double longitude = deg + ((double) min) / 60 + sec / 3600;

                    idx = stringCoords.indexOf('N');
                    int idx2 = stringCoords.indexOf('S');
                    if ((idx < 0) && (idx2 < 0)) {
                        return null;
                    }
                    int multi2 = 1;
                    if (idx < 0) {
                        idx = idx2;
                        multi2 = -1;
                    }
                    idx++;
                    eidx = stringCoords.indexOf('\u00b0', idx);
                    valx = stringCoords.substring(idx, eidx);
                    deg = Integer.parseInt(valx);

                    idx = eidx + 1;
                    eidx = stringCoords.indexOf('\'', idx);
                    valx = stringCoords.substring(idx, eidx);
                    min = Integer.parseInt(valx);

                    idx = eidx + 1;
                    eidx = stringCoords.indexOf('"', idx);
                    valx = stringCoords.substring(idx, eidx);
                    sec = Double.parseDouble(valx);
                    double latitude = deg + ((double) min) / 60 + sec / 3600;

                    return new GeoPoint(multi2 * latitude, multi * longitude, 0.0);
                }
            }
        } catch (Exception ee) {
            // Index errors, number format errors and a null input all end here, so callers cannot
            // tell malformed text from an unrecognised format.
            return null;
        }
    }

    /**
     * Reads "first second" as two decimals for a type 2 point; any other shape gives null.
     */
    public static final GeoPoint parseDecimalPair(String stringCoords) {
        try {
            stringCoords = stringCoords.trim().toUpperCase();
            // Splits at the first space. After trim the string cannot start with a space, so idx >
            // 0 just means a space exists.
            int idx = stringCoords.indexOf(' ');
            if (idx > 0) {
                double ffirst = Double.parseDouble(stringCoords.substring(0, idx));

                String sval = stringCoords.substring(idx + 1).trim();
                // A space left after trimming the remainder means more than two tokens, and the
                // input is rejected.
                if (sval.indexOf(' ') > 0) {
                    return null;
                }
                double fsecond = Double.parseDouble(sval);

                // The first number goes into the latitude slot (the northing) and the second into
                // the longitude slot (the easting); "6500000.5 3400000.25" becomes that type 2
                // point.
                return new GeoPoint(2, ffirst, fsecond);
            }
            return null;
        } catch (Exception ee) {
            return null;
        }

    }

    /**
     * Same parsing as parseDecimalPair; only the type code 3 given to GeoPoint differs.
     */
    public static final GeoPoint parseDecimalPairType3(String stringCoords) {
        try {
            stringCoords = stringCoords.trim().toUpperCase();
            int idx = stringCoords.indexOf(' ');
            if (idx > 0) {
                double ffirst = Double.parseDouble(stringCoords.substring(0, idx));

                String sval = stringCoords.substring(idx + 1).trim();
                if (sval.indexOf(' ') > 0) {
                    return null;
                }
                double fsecond = Double.parseDouble(sval);

                return new GeoPoint(3, ffirst, fsecond);
            }
            return null;
        } catch (Exception ee) {
            return null;
        }

    }

    /**
     * Same parsing as parseDecimalPair; only the type code 5 given to GeoPoint differs.
     */
    public static final GeoPoint parseDecimalPairType5(String stringCoords) {
        try {
            stringCoords = stringCoords.trim().toUpperCase();
            int idx = stringCoords.indexOf(' ');
            if (idx > 0) {
                double ffirst = Double.parseDouble(stringCoords.substring(0, idx));

                String sval = stringCoords.substring(idx + 1).trim();
                if (sval.indexOf(' ') > 0) {
                    return null;
                }
                double fsecond = Double.parseDouble(sval);

                return new GeoPoint(5, ffirst, fsecond);
            }
            return null;
        } catch (Exception ee) {
            return null;
        }

    }

    /**
     * Same parsing as parseDecimalPair; only the type code 6 given to GeoPoint differs.
     */
    public static final GeoPoint parseDecimalPairType6(String stringCoords) {
        try {
            stringCoords = stringCoords.trim().toUpperCase();
            int idx = stringCoords.indexOf(' ');
            if (idx > 0) {
                double ffirst = Double.parseDouble(stringCoords.substring(0, idx));

                String sval = stringCoords.substring(idx + 1).trim();
                if (sval.indexOf(' ') > 0) {
                    return null;
                }
                double fsecond = Double.parseDouble(sval);

                return new GeoPoint(6, ffirst, fsecond);
            }
            return null;
        } catch (Exception ee) {
            return null;
        }

    }

    /**
     * Same as {@link #formatCoordinate(LocationProvider, int)}.
     */
    public static final String format(GeoPoint g, int mode) {
        return formatCoordinate(g, mode);
    }

    /**
     * Formats a WGS84 location in the requested display mode.
     *
     * @param g    the WGS84 location
     * @param mode the display mode
     * @return the formatted text, or null when the point cannot be converted
     */
    public static final String formatCoordinate(LocationProvider g, int mode) {
        // Every mode treats the getters as WGS84 degrees and none calls toWgs84 first. Modes 5, 6,
        // 9, 10 and 11 project the point, modes 4 and 7 go through MgrsConverter, and the rest
        // format the degrees directly.
        switch (mode) {
            case 2: {
                double longitude = g.getLongitude();
                double latitude = g.getLatitude();
                char eastWest = 'E';
                if (longitude < 0.0) {
                    longitude = -longitude;
                    eastWest = 'W';
                }
                char northSouth = 'N';
                if (latitude < 0.0) {
                    latitude = -latitude;
                    northSouth = 'S';
                }
                // Adding 5e-08 and truncating the ×1e7 value rounds positive degrees to seven
                // decimals. 180 × 1e7 still fits in an int, and the ×36000/36000 leaves the value
                // unchanged apart from floating-point error.
                double lon = (int) ((longitude * 60.0 * 60.0 * 10.0 / 36000.0 + 5e-08) * 1E07);
                double lat = (int) ((latitude * 60.0 * 60.0 * 10.0 / 36000.0 + 5e-08) * 1E07);
                // formatFixedDecimal pads to at least 2 or 3 integer digits and 7 decimals, so
                // 58.1, 24.2 give "N58.1000000° E024.2000000°".
                return northSouth + formatFixedDecimal(lat / 1E07, 2, 7) + "\u00b0 " + eastWest
                        + formatFixedDecimal(lon / 1E07, 3, 7) + "\u00b0";
            }
            case 3: {
                double longitude = g.getLongitude();
                double latitude = g.getLatitude();
                char eastWest = 'E';
                if (longitude < 0.0) {
                    longitude = -longitude;
                    eastWest = 'W';
                }
                char northSouth;
                if (latitude < 0.0) {
                    latitude = -latitude;
                    northSouth = 'S';
                } else {
                    northSouth = 'N';
                }
                // Both coordinates are first turned into tenths of an arcsecond, then rounded once
                // to thousandths of a minute; whole degrees and minutes both come from that value.
                double lonTenths = longitude * 60.0 * 60.0 * 10.0;
                double latTenths = latitude * 60.0 * 60.0 * 10.0;
                // For 58.1: 58.1 × 36000 / 0.6 = 3486000, which splits into 3486000/60000 = 58
                // degrees with remainder 6000, printed as 06.000 minutes.
                int lat_sgn = (int) (0.5 + latTenths / 0.6);
                int lonDeg = (int) (lonTenths / 0.6 + 0.5) / 60000;
                double lonMin = (int) (lonTenths / 0.6 + 0.5) % 60000;
                int latDeg = lat_sgn / 60000;
                double latMin = lat_sgn % 60000;
                // Produces text such as "N58°06.000' E024°12.000'", with minutes shown with at
                // least two integer and three decimal digits.
                return northSouth + zeroPad(latDeg, 2) + "\u00b0" + formatFixedDecimal(latMin / 1000.0, 2, 3) + "' "
                        + eastWest + zeroPad(lonDeg, 3) + "\u00b0" + formatFixedDecimal(lonMin / 1000.0, 2, 3) + "'";
            }
            case 4:
                // formatMgrs regroups the reference string; modes 4 and 7 cut it at different
                // positions.
                return formatMgrs(MgrsConverter.toMgrs(g.getLatitude(), g.getLongitude()), 4);
            case 5: {
                GeoPoint lks2 = toGaussKrugerGrid(g);
                // toGaussKrugerGrid never returns null, so only isEnabled is checked. The type 3
                // values print as whole metres, northing first.
                if (lks2.isEnabled()) {
                    return String.format("N%.0f E%.0f", lks2.latitude, lks2.longitude);
                }
                return null;
            }
            case 6: {
                GeoPoint lks2 = toGrid(g);
                // Of the projections used here, only toGrid can return null, for points outside
                // isWithinBounds, hence the extra check. String.format uses the default locale, so
                // the decimal separator follows it.
                if (lks2 != null && lks2.isEnabled()) {
                    return String.format("N%.3f E%.3f", lks2.latitude, lks2.longitude);
                }
                return null;
            }
            case 7:
                return formatMgrs(MgrsConverter.toMgrs(g.getLatitude(), g.getLongitude()), 7);
            case 8: {
                // UTM: zone, latitude band, easting and northing
                UtmConverter converter = new UtmConverter();
                double latitude = g.getLatitude();
                double longitude = g.getLongitude();
                UtmConverter.Wgs84Constants utm = converter.new Wgs84Constants();
                // Out-of-range input throws here. Longitude 180 itself is excluded, which keeps
                // the zone number at most 60.
                if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude >= 180.0) {
                    throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
                }
                // latRad is the latitude in radians. rho, nu, meridionalArc and k1 to k5 are
                // staged on the Wgs84Constants instance, whose eccentricity fields come from
                // UtmConverter.
                double latRad = 3.141592653589793 * latitude / 180.0;
                utm.rho = (1.0 - utm.eccentricity * utm.eccentricity) * 6.378137E06
                        / Math.pow(1.0 - Math.pow(utm.eccentricity * Math.sin(latRad), 2.0), 1.5);
                utm.nu = 6.378137E06 / Math.pow(1.0 - Math.pow(utm.eccentricity * Math.sin(latRad), 2.0), 0.5);
                // p is the offset from the zone's central meridian, zone×6 − 183 degrees, in units
                // of 10000 arc-seconds. For 24.2 the zone is int(24.2/6) + 31 = 35, the meridian
                // is 27 and p = −2.8 × 0.36 = −1.008; −3 gives zone 30, meridian −3 and p 0.
                utm.p = (longitude - ((longitude < 0.0 ? (double) ((int) ((180.0 + longitude) / 6.0) + 1) : (int) (longitude / 6.0) + 31) * 6.0
                        - 183.0)) * 3600.0 / 10000.0;
                utm.meridionalArc = 6.367449146E06 * latRad - Math.sin(latRad * 2.0) * 16038.42955 + Math.sin(latRad * 4.0) * 16.83261333
                        - Math.sin(latRad * 6.0) * 0.021984404 + Math.sin(8.0 * latRad) * 0.000312705;
                utm.k1 = utm.meridionalArc * 0.9996;
                utm.k2 = utm.nu * Math.sin(latRad) * Math.cos(latRad) * Math.pow(4.84814e-06, 2.0) * 0.9996 * 1E08 / 2.0;
                utm.k3 = Math.pow(4.84814e-06, 4.0) * utm.nu * Math.sin(latRad) * Math.pow(Math.cos(latRad), 3.0) / 24.0 * (5.0
                        - Math.pow(Math.tan(latRad), 2.0) + utm.eccentricitySquaredPrime * 9.0 * Math.pow(Math.cos(latRad), 2.0)
                        + Math.pow(utm.eccentricitySquaredPrime, 2.0) * 4.0 * Math.pow(Math.cos(latRad), 4.0)) * 0.9996 * 1E16;
                utm.k4 = utm.nu * Math.cos(latRad) * 4.84814e-06 * 0.9996 * 10000.0;
                utm.k5 = Math.pow(Math.cos(latRad) * 4.84814e-06, 3.0) * (utm.nu / 6.0)
                        * (1.0 - Math.pow(Math.tan(latRad), 2.0) + utm.eccentricitySquaredPrime * Math.pow(Math.cos(latRad), 2.0)) * 0.9996 * 1E12;
                utm.a6 = Math.pow(utm.p * 4.84814e-06, 6.0) * utm.nu * Math.sin(latRad) * Math.pow(Math.cos(latRad), 5.0) / 720.0
                        * (61.0 - Math.pow(Math.tan(latRad), 2.0) * 58.0 + Math.pow(Math.tan(latRad), 4.0)
                        + utm.eccentricitySquaredPrime * 270.0 * Math.pow(Math.cos(latRad), 2.0) - utm.eccentricitySquaredPrime * 330.0 * Math.pow(Math.sin(latRad), 2.0))
                        * 0.9996 * 1E24;
                // Recomputes the same zone number as p's formula, because adding the whole 1 or 31
                // before truncating changes nothing. Single digits are padded, so 5 becomes "05".
                String zone = String.valueOf((int) (longitude < 0.0 ? (longitude + 180.0) / 6.0 + 1.0 : longitude / 6.0 + 31.0));
                String paddedZone = zone.length() == 1 ? "0" + zone : zone;
                String band = converter.new LatitudeBandLookup().getBandLetter(latitude);
                // Easting sums the odd powers of p plus 500000, and northing sums the even powers.
                // The (int) casts then cut both to whole metres toward zero.
                double easting = utm.k4 * utm.p + utm.k5 * Math.pow(utm.p, 3.0) + 500000.0;
                double northing = utm.k1 + utm.k2 * utm.p * utm.p + utm.k3 * Math.pow(utm.p, 4.0);
                // Southern latitudes add 10000000 to the northing. The result is zone, band
                // letter, easting and northing separated by single spaces.
                return paddedZone + " " + band + " " + (int) easting + " " + (int) (latitude < 0.0 ? northing + 1E07 : northing);
            }
            case 9: {
                // toLambertGrid, toAlternateGrid and toBesselTm construct a GeoPoint on every
                // path, so modes 9 to 11 check only isEnabled.
                GeoPoint lks2 = toLambertGrid(g);
                if (lks2.isEnabled()) {
                    return String.format("N%.3f E%.3f", lks2.latitude, lks2.longitude);
                }
                return null;
            }
            case 10: {
                GeoPoint lks2 = toAlternateGrid(g);
                if (lks2.isEnabled()) {
                    return String.format("N%.3f E%.3f", lks2.latitude, lks2.longitude);
                }
                return null;
            }
            case 11: {
                GeoPoint lks2 = toBesselTm(g);
                if (lks2.isEnabled()) {
                    return String.format("N%.3f E%.3f", lks2.latitude, lks2.longitude);
                }
                return null;
            }
            default: {
                double longitude = g.getLongitude();
                double latitude = g.getLatitude();
                char eastWest = 'E';
                if (longitude < 0.0) {
                    longitude = -longitude;
                    eastWest = 'W';
                }
                char northSouth = 'N';
                if (latitude < 0.0) {
                    latitude = -latitude;
                    northSouth = 'S';
                }
                // Uses the same tenths-of-arc-second split as toCoordinateStrings, but adds
                // degree, minute and second marks and writes hemisphere letters instead of a minus
                // sign.
                int lon_sgn = (int) (longitude * 60.0 * 60.0 * 10.0 + 0.5);
                int lat_sgn = (int) (latitude * 60.0 * 60.0 * 10.0 + 0.5);
                int deg = lon_sgn / 36000;
                int min = lon_sgn / 600 % 60;
                int sec = lon_sgn / 10 % 60;
                int dec = lon_sgn % 10;
                int madeg = lat_sgn / 36000;
                int mamin = lat_sgn / 600 % 60;
                int masec = lat_sgn / 10 % 60;
                int madec = lat_sgn % 10;
                // 58.1, 24.2 print as "N58°06'00.0\" E024°12'00.0\"", the shape that
                // parseFormatted's default branch reads back.
                return northSouth + zeroPad(madeg, 2) + "\u00b0" + zeroPad(mamin, 2) + "'" + zeroPad(masec, 2) + "." + madec + "\" "
                        + eastWest + zeroPad(deg, 3) + "\u00b0" + zeroPad(min, 2) + "'" + zeroPad(sec, 2) + "." + dec + "\"";
            }
        }
    }

    /**
     * Prepends zeros until the text has len characters and never shortens it, so zeroPad(6, 2)
     * gives "06" and zeroPad(123, 2) stays "123".
     */
    public static final String zeroPad(int x, int len) {
        String s = Integer.toString(x);
        int i_len = s.length();
        for (int i = 0; i < len - i_len; i++) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * @param dd the value
     * @param l1 character count required before decimal point
     * @param l2 character count required after decimal point
     */
    public static final String formatFixedDecimal(double dd, int l1, int l2) {
        // Splitting at '.' assumes plain notation, which Double.toString produces for magnitudes
        // from 0.001 up to below 10^7.
        String s = Double.toString(dd);
        String next = s.substring(s.indexOf(".") + 1, s.length());
        String before = s.substring(0, s.indexOf("."));
        int i_len = before.length();
        for (int i = 0; i < l1 - i_len; i++) {
            before = "0" + before;
        }
        i_len = next.length();
        // The fraction is padded with trailing zeros to l2 digits; a longer fraction is kept
        // whole, not rounded or cut. So (6.0, 2, 3) gives "06.000".
        for (int i = 0; i < l2 - i_len; i++) {
            next = next + "0";
        }
        return before + "." + next;
    }

    /**
     * Converts type 3 transverse Mercator coordinates to WGS84.
     */
    public static GeoPoint fromTransverseMercator(double easting, double northing) {
        // Normalises the northing, and the easting minus 500000, by r1 × 0.9996, so (500000, 0)
        // gives x = y = 0.
        double y = northing / (r1 * 0.9996);
        double x = (easting - 500000.0) / (r1 * 0.9996);
        // Subtracts the four inverse harmonics, sin(k·y)·cosh(k·x) for y_ and cos(k·y)·sinh(k·x)
        // for x_, with k = 2, 4, 6, 8.
        double y_ = y - inverseSeriesA * Math.sin(y * 2.0) * Math.cosh(2.0 * x) - inverseSeriesB * Math.sin(y * 4.0) * Math.cosh(4.0 * x)
                - inverseSeriesC * Math.sin(y * 6.0) * Math.cosh(6.0 * x) - inverseSeriesD * Math.sin(y * 8.0) * Math.cosh(8.0 * x);
        double x_ = x - inverseSeriesA * Math.cos(y * 2.0) * Math.sinh(2.0 * x) - inverseSeriesB * Math.cos(y * 4.0) * Math.sinh(4.0 * x)
                - inverseSeriesC * Math.cos(y * 6.0) * Math.sinh(6.0 * x) - inverseSeriesD * Math.cos(y * 8.0) * Math.sinh(8.0 * x);

        // asin(sin y_ / cosh x_) gives the conformal latitude, which is 0 for the origin above.
        double latITMCPrimeRad = Math.asin(Math.sin(y_) / Math.cosh(x_));

        // latK1 = asinh(tan χ). Each following step adds e·atanh(e·tanh(previous)) to latK1, a
        // fixed four-round iteration with no convergence test.
        double latK1 = asinh(Math.tan(latITMCPrimeRad));
        double latK2 = eccentricity * atanh(Math.tanh(latK1) * eccentricity) + latK1;
        double latK3 = eccentricity * atanh(Math.tanh(latK2) * eccentricity) + latK1;
        double latK4 = eccentricity * atanh(Math.tanh(latK3) * eccentricity) + latK1;
        double latK5 = latK1 + eccentricity * atanh(Math.tanh(latK4) * eccentricity);

        // atan(sinh q) gives the latitude. The longitude adds asin(tanh x_ / cos χ) to the
        // 27-degree meridian, so (500000, 0) returns (0, 27).
        double latWGS84Rad = Math.atan(Math.sinh(latK5));
        double lonWGS84Rad = centralMeridianRad + Math.asin(Math.tanh(x_) / Math.cos(latITMCPrimeRad));

        return new GeoPoint(Math.toDegrees(latWGS84Rad), Math.toDegrees(lonWGS84Rad));
    }

    /**
     * Converts type 4 Lambert conformal conic coordinates to WGS84.
     */
    public static GeoPoint fromLambert(double easting, double northing) {
        // Builds a new projection from the PROJ.4 parameter list on every call and
        // inverse-transforms (easting, northing) as (x, y). toLambertGrid uses an identical list,
        // so the two lists must change together.
        Point2D.Double dp = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(new String[]{"+proj=lcc", "+lat_1=59.33333333333334",
                "+lat_2=58", "+lat_0=57.51755393055556", "+lon_0=24", "+x_0=500000", "+y_0=6375000",
                "+ellps=GRS80", "+towgs84=0,0,0,0,0,0,0", "+units=m", "+no_defs"}).inverseTransform(new Point2D.Double(easting, northing), new Point2D.Double());
        // The library point holds longitude in x and latitude in y, so y is passed first. The
        // result is tagged type 1, which toWgs84 returns as is.
        return new GeoPoint(1, dp.y, dp.x);
    }

    /**
     * Converts type 5 grid coordinates to WGS84.
     */
    public static GeoPoint fromAlternateGrid(double e, double n) {
        // GridCoordinate receives the northing first, the reverse of this method's parameter
        // order. Its north and east results become the latitude and longitude of a type 1 point.
        FormattedGeoPoint x = new GridCoordinate(n, e).toLatLon();
        return new GeoPoint(1, x.north, x.east);
    }

    /**
     * Converts type 6 Bessel transverse Mercator coordinates to WGS84.
     */
    private static GeoPoint fromBesselTm(double easting, double northing) {
        // Follows the same pattern as fromLambert with the transverse Mercator list that
        // toBesselTm also uses; round trips depend on both lists matching.
        Point2D.Double dp = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(new String[]{"+proj=tmerc", "+lat_0=0",
                "+lon_0=15.80827777777778", "+k=1", "+x_0=1500000", "+y_0=0", "+ellps=bessel",
                "+units=m", "+no_defs"}).inverseTransform(new Point2D.Double(easting, northing), new Point2D.Double());
        return new GeoPoint(1, dp.y, dp.x);
    }

    /**
     * Converts a WGS84 location to type 3 transverse Mercator coordinates.
     */
    public static GeoPoint toGaussKrugerGrid(LocationProvider lp) {
        double latITMRad = Math.toRadians(lp.getLatitude());
        double longitudeRad = Math.toRadians(lp.getLongitude());

        // qPrime = asinh(tan φ). Subtracting e·atanh(e·sin φ) and taking atan(sinh) gives the
        // conformal latitude, reversing fromTransverseMercator's iteration in closed form.
        double qPrime = asinh(Math.tan(latITMRad));
        double latPrimeRad = Math.atan(Math.sinh(qPrime - eccentricity * atanh(Math.sin(latITMRad) * eccentricity)));
        // eStar = atanh(cos χ · sin Δλ) and xStar = asin(sin χ · cosh eStar) are the spherical
        // transverse coordinates relative to 27 degrees east. A point at (0, 27) makes both 0.
        double eStar = atanh(Math.cos(latPrimeRad) * Math.sin(longitudeRad - centralMeridianRad));
        double xStar = Math.asin(Math.sin(latPrimeRad) * Math.cosh(eStar));

        // The forward harmonics mirror the inverse ones, but they are added and use the
        // forwardSeries coefficients.
        double xStarT2 = forwardSeriesA * Math.sin(xStar * 2.0) * Math.cosh(2.0 * eStar);
        double xStarT4 = forwardSeriesB * Math.sin(xStar * 4.0) * Math.cosh(4.0 * eStar);
        double xStarT6 = forwardSeriesC * Math.sin(xStar * 6.0) * Math.cosh(6.0 * eStar);
        double xStarT8 = forwardSeriesD * Math.sin(xStar * 8.0) * Math.cosh(8.0 * eStar);

        double eStarT2 = forwardSeriesA * Math.cos(xStar * 2.0) * Math.sinh(2.0 * eStar);
        double eStarT4 = forwardSeriesB * Math.cos(xStar * 4.0) * Math.sinh(4.0 * eStar);
        double eStarT6 = forwardSeriesC * Math.cos(xStar * 6.0) * Math.sinh(6.0 * eStar);
        double eStarT8 = forwardSeriesD * Math.cos(xStar * 8.0) * Math.sinh(8.0 * eStar);

        // Scaling by r1 × 0.9996 and adding 500000 to the easting maps (0, 27) to northing 0,
        // easting 500000. The type 3 point stores the northing first.
        double northing = r1 * (xStar + xStarT2 + xStarT4 + xStarT6 + xStarT8) * 0.9996;
        double easting = r1 * (eStar + eStarT2 + eStarT4 + eStarT6 + eStarT8) * 0.9996 + 500000.0;

        return new GeoPoint(3, northing, easting);

    }

    /**
     * Converts a WGS84 location to type 4 Lambert conformal conic coordinates.
     */
    private static GeoPoint toLambertGrid(LocationProvider lp) {
        // Projects (longitude, latitude) as (x, y) with the same lcc list as fromLambert; y is the
        // northing and x the easting, stored northing first as type 4.
        Point2D.Double dp = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(new String[]{"+proj=lcc", "+lat_1=59.33333333333334",
                "+lat_2=58", "+lat_0=57.51755393055556", "+lon_0=24", "+x_0=500000", "+y_0=6375000",
                "+ellps=GRS80", "+towgs84=0,0,0,0,0,0,0", "+units=m", "+no_defs"})
                .transform(new Point2D.Double(lp.getLongitude(), lp.getLatitude()), new Point2D.Double());
        return new GeoPoint(4, dp.y, dp.x);
    }

    /**
     * Converts a WGS84 location to type 5 grid coordinates, rounded to millimeters.
     */
    public static GeoPoint toAlternateGrid(LocationProvider lp) {
        // A DmsGeoPoint is built from latitude and longitude and handed to GridCoordinate with its
        // LKS92 datum constant.
        DmsGeoPoint p = new DmsGeoPoint(lp.getLatitude(), lp.getLongitude());
        FormattedGeoPoint x = new GridCoordinate(p, GridCoordinate.Datum.LKS92);
        // Math.round of the ×1000 value keeps three decimals, e.g. 6400000.12345 → 6400000123 →
        // 6400000.123.
        double north = Math.round(x.north * 1000.0);
        double east = Math.round(x.east * 1000.0);
        return new GeoPoint(5, north / 1000.0, east / 1000.0);
    }

    /**
     * Converts a WGS84 location to type 6 Bessel transverse Mercator coordinates.
     */
    public static GeoPoint toBesselTm(LocationProvider lp) {
        // Same as toLambertGrid but with the transverse Mercator list that fromBesselTm uses; the
        // result is type 6, northing first.
        Point2D.Double dp = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(new String[]{"+proj=tmerc", "+lat_0=0",
                "+lon_0=15.80827777777778", "+k=1", "+x_0=1500000", "+y_0=0", "+ellps=bessel",
                "+units=m", "+no_defs"}).transform(new Point2D.Double(lp.getLongitude(), lp.getLatitude()), new Point2D.Double());
        return new GeoPoint(6, dp.y, dp.x);
    }

    /**
     * ln(x + √(x²+1)), defined for any finite x.
     */
    private static final double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1.0));
    }

    /**
     * ½·ln((1+x)/(1−x)) is finite only for |x| < 1; it is +∞ at 1, −∞ at −1 and NaN beyond.
     */
    private static final double atanh(double x) {
        return Math.log((x + 1.0) / (1.0 - x)) / 2.0;
    }

    /**
     * Converts a location to the type 2 grid.
     */
    public static GeoPoint toLksPoint(LocationProvider lp) {
        // Null input, types other than 1 to 3, and points that fail isEnabled all give null.
        if (lp != null) {
            switch (lp.getType()) {
                case 1: {
                    GeoPoint gp = toGrid(lp);
                    if (gp != null && gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 2:
                    if (lp.isEnabled()) {
                        // Type 2 input is returned as the same object. The cast throws
                        // ClassCastException if the LocationProvider is not a GeoPoint.
                        return (GeoPoint) lp;
                    }
                    return null;
                case 3: {
                    double x = lp.getLatitude();
                    double y = lp.getLongitude();
                    // Type 3 is mapped by a fixed linear transform, a scale of about 1.0004 with a
                    // small cross term, plus offsets of about 120 in northing and 2999947 in
                    // easting. The latter is close to the 3500000 − 500000 gap between the easting
                    // offsets of toGrid and toGaussKrugerGrid.
                    GeoPoint gp = new GeoPoint(2, x * 1.0004021568 - y * 3.1984e-06 + 119.9646,
                            x * 3.1984e-06 + y * 1.0004021568 + 2.9999473597E06);
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Converts a location to the type 3 transverse Mercator grid.
     */
    public static GeoPoint toEstoniaPoint(LocationProvider lp) {
        // Mirrors toLksPoint with the roles of types 2 and 3 swapped.
        if (lp != null) {
            switch (lp.getType()) {
                case 1: {
                    GeoPoint gp = toGaussKrugerGrid(lp);
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 2: {
                    double x = lp.getLatitude();
                    double y = lp.getLongitude();
                    // This 2 → 3 map has coefficients close to the inverse of toLksPoint's 3 → 2
                    // map; subtracting y × −3.1958e-06 adds the cross term.
                    GeoPoint gp = new GeoPoint(3, x * 0.9995980048 - y * -3.1958e-06 + -129.5035,
                            x * -3.1958e-06 + y * 0.9995980048 + -2.998741395E06);
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 3:
                    if (lp.isEnabled()) {
                        return (GeoPoint) lp;
                    }
                    return null;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Converts a location to the type 4 Lambert grid.
     */
    public static GeoPoint toLambertPoint(LocationProvider lp) {
        // Only WGS84 input, projected with toLambertGrid, and existing type 4 points are handled;
        // other grids give null instead of passing through WGS84.
        if (lp != null) {
            switch (lp.getType()) {
                case 1: {
                    GeoPoint gp = toLambertGrid(lp);
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 4:
                    if (lp.isEnabled()) {
                        return (GeoPoint) lp;
                    }
                    return null;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Converts a location to the type 5 grid.
     */
    public static GeoPoint toTmPoint(LocationProvider lp) {
        // Produces type 5 points: WGS84 input goes through toAlternateGrid and type 5 input is
        // returned unchanged, while every other type gives null.
        if (lp != null) {
            switch (lp.getType()) {
                case 1: {
                    GeoPoint gp = toAlternateGrid(lp);
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 5:
                    if (lp.isEnabled()) {
                        return (GeoPoint) lp;
                    }
                    return null;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Same as {@link #toWgs84(LocationProvider)}.
     */
    public static GeoPoint convert(GeoPoint g) {
        return toWgs84(g);
    }

    /**
     * Converts a location of any supported type to WGS84.
     */
    public static GeoPoint toWgs84(LocationProvider lp) {
        // Dispatches on getType. Each grid branch passes the longitude slot as the easting and the
        // latitude slot as the northing to the matching inverse, and keeps the result only when
        // isEnabled holds.
        if (lp != null) {
            switch (lp.getType()) {
                case 1:
                    if (lp.isEnabled()) {
                        return (GeoPoint) lp;
                    }
                    return null;
                case 2: {
                    // gridToWgs84 reads the northing and easting slots itself and applies the
                    // datum polynomial after the projection.
                    GeoPoint gp = gridToWgs84(lp);
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 3: {
                    GeoPoint gp = fromTransverseMercator(lp.getLongitude(), lp.getLatitude());
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 4: {
                    GeoPoint gp = fromLambert(lp.getLongitude(), lp.getLatitude());
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 5: {
                    GeoPoint gp = fromAlternateGrid(lp.getLongitude(), lp.getLatitude());
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                case 6: {
                    GeoPoint gp = fromBesselTm(lp.getLongitude(), lp.getLatitude());
                    if (gp.isEnabled()) {
                        return gp;
                    }
                    return null;
                }
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Splits a grid reference into space-separated groups.
     */
    private static String formatMgrs(String s, int mode) {
        // A null reference, or a mode other than 4 or 7, yields an empty string.
        StringBuffer buffer = new StringBuffer();
        if (s != null) {
            if (mode != 4) {
                if (mode == 7) {
                    // Cuts at 3, 5, 10 and 15, so "abcdefghijklmno" becomes "abc de fghij klmno";
                    // input shorter than 15 characters throws StringIndexOutOfBoundsException.
                    buffer.append(s.substring(0, 3));
                    buffer.append(" ");
                    buffer.append(s.substring(3, 5));
                    buffer.append(" ");
                    buffer.append(s.substring(5, 10));
                    buffer.append(" ");
                    buffer.append(s.substring(10, 15));
                }
            } else {
                // Keeps four characters in each of the last two groups and skips index 9 between
                // them, so "abcdefghijklmno" becomes "abc de fghi klmn".
                buffer.append(s.substring(0, 3));
                buffer.append(" ");
                buffer.append(s.substring(3, 5));
                buffer.append(" ");
                buffer.append(s.substring(5, 9));
                buffer.append(" ");
                buffer.append(s.substring(10, 14));
            }
        }
        return buffer.toString();
    }

    /**
     * Checks if the point lies within the type 2 grid bounds.
     */
    public static boolean isWithinBounds(double northing, double easting) {
        // Both ranges are inclusive: easting 3000000 to 4000000 and northing 6600000 to 8500000.
        // Northing 7000000 with easting 3500000 passes, while easting 2999999.999 fails.
        return 3000000. <= easting && easting <= 4000000. && 6600000. <= northing && northing <= 8500000.;
    }
}
