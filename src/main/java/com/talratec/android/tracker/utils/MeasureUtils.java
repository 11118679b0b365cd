/*
 * Formats track measurements for display: numbers, distances, speeds, accuracy, areas, durations,
 * clock times and signal strength. An instance holds one piece of state, the unit system, which
 * setUnit or setUnitSystem set and which the distance, speed and accuracy methods read; it
 * defaults to metric. Most numbers are written by appendNumber into a caller's StringBuffer.
 * appendDistanceAuto also returns a unit code that appendUnitName turns into its label. The static
 * helpers keep no state.
 */
package com.talratec.android.tracker.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.talratec.android.tracker.target.track.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MeasureUtils {

    /**
     * appendNumber indexes this with a single digit 0-9 to get its character.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Splits a time into leading digits, one separator character, digits and the rest, e.g. 2:05
     * PM gives 2, :, 05 and " PM".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d+)(.)(\\d+)(.*)");

    /**
     * Gives a string with no '.' or leading '-', e.g. -1.5 becomes "n1d5", which decodeDouble
     * reads back.
     */
    public static final String encodeDouble(double value) {
        String encoded = String.valueOf(value);
        encoded = encoded.replace('.', 'd');
        // String.replace swaps every '-', so -1.0E-5 becomes n1d0En5; decodeDouble reverses this
        // because it also replaces every 'n'.
        if (encoded.startsWith("-")) encoded = encoded.replace('-', 'n');
        return encoded;
    }

    /**
     * Null gives 0; text that Double.parseDouble rejects throws NumberFormatException.
     */
    public static final double decodeDouble(String encoded) {
        if (encoded != null) {
            encoded = encoded.replace('d', '.');
            if (encoded.startsWith("n")) encoded = encoded.replace('n', '-');
            return Double.parseDouble(encoded);
        }

        return 0;
    }

    /**
     * Only 0 to 9 get a leading zero, e.g. 7 gives 07; negatives and 10 or more are returned as
     * is.
     */
    public static final String padTwoDigits(int n) {
        String s = null;
        if (n >= 0 && n < 10) s = "0" + String.valueOf(n);
        else s = String.valueOf(n);

        return s;
    }

    /**
     * Formats the time of day in the device's style with DateUtils. If the text starts with
     * digits, a separator and digits, the seconds are added after the minutes; otherwise the text
     * is returned unchanged.
     */
    public static String formatLocalDateTime(Context context, long time) {

        String formatted = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);

        Matcher mc = DATE_PATTERN.matcher(formatted);
        if (mc.matches() && mc.groupCount() == 4) {
            org.joda.time.base.AbstractDateTime chronology = new org.joda.time.DateTime(time);
            // Group 2 is reused as the separator before the seconds, which are read from a Joda
            // DateTime of the same instant and padded by %02d: 14:05 at 9 seconds past becomes
            // 14:05:09.
            return String.format(Locale.getDefault(), "%1$s%2$s%3$s%2$s%4$02d%5$s", mc.group(1), mc.group(2), mc.group(3), chronology.getChronology().secondOfMinute().get(chronology.getMillis()), mc.group(4));
        }

        return formatted;
    }

    // 1 = metric, 2 = imperial, 3 = nautical
    private int unit = 1;

    /**
     * The cast truncates toward zero after adding or subtracting 0.5, so halves move away from
     * zero: 2.5 gives 3 and -2.5 gives -3.
     */
    private static final int roundHalfAway(double d) {
        return (int) (d >= 0.0 ? d + 0.5 : d - 0.5);
    }

    /**
     * Integer digits come from the truncated absolute value and are inserted at index 0 of sb,
     * with the sign before them, while the fraction is appended. The text therefore reads
     * correctly only when sb starts empty.
     */
    private static void appendNumber(double n,
                                     int fractionPoints,
                                     long inteydddddRequired,
                                     StringBuffer sb) {
        int ni = roundHalfAway(n);

        double dbl = n;
        if (n < 0) {
            dbl *= -1.0;
        }

        // A positive threshold switches to whole numbers: once the rounded value reaches it, only
        // that integer is written, e.g. 123.6 with threshold 100 gives 124.
        if ((inteydddddRequired > 0) && ((long) ni >= inteydddddRequired)) {
            sb.append(Long.toString(ni));
            return;
        }

        double intPart = dbl;
        int i;
        // Takes the lowest digit each pass: 123.4 inserts 3, then 2 from 12.34, then 1 from 1.234,
        // and stops at 0.1234.
        do {
            i = (int) intPart % 10;
            sb.insert(0, DIGITS[i]);
            intPart /= 10;
        } while (intPart >= 1);

        if (n < 0) {
            sb.insert(0, '-');
        }

        dbl -= (int) dbl;

        int decimals = 0;
        if (dbl > 0 && dbl < 1 && fractionPoints > 0) {
            sb.append('.');
            do {
                dbl *= 10;
                if (dbl >= 10) {
                    // dbl keeps its digit after it is appended, so from the second pass on the
                    // previous digit times ten is removed: for 0.75, 7.5 gives 7, then 75 - 70
                    // gives 5. Digits are truncated, so 2.759 with two places prints 2.75.
                    dbl -= 10 * i;
                }
                i = (int) dbl;
                sb.append(DIGITS[i]);
                decimals++;
            } while ((fractionPoints > 0 && decimals <= (fractionPoints - 1)) && dbl > 0);
        }

        // A value with no fractional part is padded to the requested places, e.g. 3.0 with two
        // places becomes 3.00.
        if (fractionPoints > 0 && decimals < fractionPoints) {
            if (0 == decimals) {
                sb.append('.');
            } else {
                ++decimals;
            }

            while (decimals < fractionPoints) {
                ++decimals;
                sb.append(DIGITS[0]);
            }
        }
    }

    // Returns the unit code: 1 = m, 2 = km, 3 = yd, 4 = mi, 5 = nmi, -1 = out of range
    public final int appendDistanceAuto(double distanceMeters, StringBuffer unitText) {
        // Picks the unit and precision by magnitude and appends only the number; the return value
        // names the unit. For metric, 2345 m gives 2.34 with code 2 (km), because appendNumber
        // truncates.
        int unitCode;
        double value;
        switch (unit) {
            case 1:
                if (distanceMeters < 1000) {
                    appendNumber(distanceMeters, 0, 0, unitText);
                    unitCode = 1;
                } else if (distanceMeters < 10000) {
                    appendNumber(distanceMeters / 1000, 2, 0, unitText);
                    unitCode = 2;
                } else if (distanceMeters < 100000) {
                    appendNumber(distanceMeters / 1000, 1, 0, unitText);
                    unitCode = 2;
                } else if (distanceMeters < 10000000) {
                    appendNumber(distanceMeters / 1000, 0, 0, unitText);
                    unitCode = 2;
                } else {
                    // Ten thousand kilometres or more writes a dash and returns -1.
                    unitCode = -1;
                    unitText.append("-");
                }
                break;
            case 2:
                value = distanceMeters * 1.0936;
                // Below 1760 yards the value stays in yards, with fewer decimals as it grows. From
                // there it is converted to miles, and 10000 miles or more returns -1 without
                // appending anything.
                if (value < 1760) {
                    // yards
                    if (value < 10) {
                        appendNumber(value, 2, 0, unitText);
                    } else if (value < 100) {
                        appendNumber(value, 1, 0, unitText);
                    } else {
                        appendNumber(value, 0, 0, unitText);
                    }
                    unitCode = 3;
                } else {
                    value = distanceMeters / 1000 * 0.6213711922;
                    if (value < 10) {
                        appendNumber(value, 2, 0, unitText);
                        unitCode = 4;
                    } else if (value < 100) {
                        appendNumber(value, 1, 0, unitText);
                        unitCode = 4;
                    } else if (value < 10000) {
                        appendNumber(value, 0, 0, unitText);
                        unitCode = 4;
                    } else {
                        unitCode = -1;
                    }
                }
                break;
            case 3:
                value = distanceMeters / 1000 * 0.5399568034;
                if (value < 10) {
                    appendNumber(value, 2, 0, unitText);
                } else if (value < 100) {
                    appendNumber(value, 1, 0, unitText);
                } else if (value < 10000) {
                    appendNumber(value, 0, 0, unitText);
                } else {
                    // Nautical values of 10000 or more append a dash and return -1 at once,
                    // skipping unitCode 5.
                    unitText.append("-");
                    return -1;
                }
                unitCode = 5;
                break;
            default:
                unitCode = -1;
        }

        return unitCode;
    }

    /**
     * Same as {@link #appendDistanceAuto(double, StringBuffer)}.
     */
    public final int formatDistance(double distanceMeters, StringBuffer unitText) {
        return appendDistanceAuto(distanceMeters, unitText);
    }

    /**
     * Same as {@link #appendUnitName(int, StringBuffer)}.
     */
    public static final void appendUnit(int unitCode, StringBuffer sb) {
        appendUnitName(unitCode, sb);
    }

    /**
     * Writes an accuracy given in metres as a whole number in the unit of {@link #getAccuracyUnit()}.
     */
    public final void formatAccuracy(double accuracyMeters, StringBuffer sb) {
        appendNumber(unit == 2 ? accuracyMeters * 1.0936 : accuracyMeters, 0, 0, sb);
    }

    /**
     * Unit of formatAccuracy: yards for imperial, metres otherwise.
     */
    public final String getAccuracyUnit() {
        return unit == 2 ? "y" : "m";
    }

    /**
     * Codes follow appendDistanceAuto; -1 and any other code append nothing.
     */
    public static final void appendUnitName(int unitCode, StringBuffer sb) {
        switch (unitCode) {
            case 1:
                sb.append("m");
                break;
            case 2:
                sb.append("km");
                break;
            case 5:
                sb.append("nmi");
                break;
            case 4:
                sb.append("mi");
                break;
            case 3:
                sb.append("yd");
                break;
        }
    }

    /**
     * With meters true, the value is written in yards (y) or metres (m), except in nautical mode,
     * where it is written in nautical miles. Otherwise it is written in km, mi or nmi with the
     * label from distanceUnit. Both cases print truncated whole numbers, e.g. 1500 m metric with
     * meters false gives 1km.
     */
    public final void appendDistanceFormatted(boolean meters, double distanceMeters, StringBuffer sb) {
        if (meters) {
            if (unit == 2) {
                distanceMeters *= 1.0936;
            } else if (unit == 3) {
                distanceMeters = distanceMeters / 1000 * 0.5399568034;
            }

            appendNumber(distanceMeters, 0, 0, sb);
            if (unit == 2) {
                sb.append("y");
            } else if (unit == 3) {
                sb.append("nmi");
            } else {
                sb.append("m");
            }
        } else {
            double dist = distanceMeters / 1000;
            if (unit == 2) {
                dist *= 0.6213711922;
            } else if (unit == 3) {
                dist *= 0.5399568034;
            }

            appendNumber(dist, 0, 0, sb);
            sb.append(distanceUnit());
        }
    }

    public final void appendSpeed(double speedKmh, StringBuffer sb) {
        double iSpeed = convertSpeed(speedKmh);
        // The decimal count depends on the raw km/h: 8 km/h imperial is 4.97 mph and prints 4.9.
        // Converted values that round to 100 or more print as whole numbers.
        appendNumber(iSpeed, speedKmh < 10 ? 1 : 0, 100, sb);
    }

    public final String formatSpeed(double kmh) {
        double speed = convertSpeed(kmh);

        StringBuffer sb = new StringBuffer();
        // Always one decimal below the threshold of 100, e.g. 55.55 km/h metric gives 55.5, while
        // 150 gives 150.
        appendNumber(speed, 1, 100, sb);
        return sb.toString();
    }

    /**
     * Any unit other than 2 or 3 leaves km/h unchanged.
     */
    private double convertSpeed(double speedKmh) {
        switch (unit) {
            case 2:
                return speedKmh * 0.6213711922;
            case 3:
                return speedKmh * 0.5399568034;
            default:
                return speedKmh;
        }
    }

    public final String speedUnit() {
        switch (unit) {
            case 2:
                return "mp/h";
            case 3:
                return "kn";
            default:
                return "km/h";
        }
    }

    public final String getSpeedUnit() {
        return speedUnit();
    }

    public final String distanceUnit() {
        switch (unit) {
            case 2:
                return "mi";
            case 3:
                return "nmi";
            default:
                return "km";
        }
    }

    public static final void appendTwoDigits(StringBuffer sb, int number) {
        if (number >= 0 && number < 10) {
            // StringBuffer.append(int) writes the character 0, so 5 becomes 05.
            sb.append(0);
        }

        sb.append(number);
    }

    /**
     * Any int is stored. Values other than 2 and 3 give metric labels and conversions, while
     * appendDistanceAuto returns -1 for anything but 1 to 3.
     */
    public final void setUnit(int unit) {
        this.unit = unit;
    }

    public final void setUnitSystem(int unit) {
        setUnit(unit);
    }

    /**
     * Same as {@link #appendTwoDigits(StringBuffer, int)}.
     */
    public static final void appendNumber(StringBuffer sb, int number) {
        appendTwoDigits(sb, number);
    }

    /**
     * Left-pads one to four characters to four and splits them into pairs with a dash: 7 gives
     * 00-07, 123 gives 01-23, 1234 gives 12-34. Null, empty or longer input gives an empty string.
     */
    public static final String formatGroupedCode(String count) {
        StringBuffer sb = new StringBuffer();

        if (count != null) {
            if (count.length() == 1) {
                sb.append("00-0").append(count);
            } else if (count.length() == 2) {
                sb.append("00-").append(count);
            } else if (count.length() == 3) {
                sb.append("0").append(count.substring(0, 1));
                sb.append("-").append(count.substring(1, 3));
            } else if (count.length() == 4) {
                sb.append(count.substring(0, 2));
                sb.append("-").append(count.substring(2, 4));
            }
        }

        return sb.toString();
    }

    /**
     * Calculates the area enclosed by the track points (shoelace formula)
     * and formats it in hectares or square kilometres.
     *
     * @param trkaeaPixels track points outlining the area
     * @return formatted area, or null if it falls outside the handled ranges
     */
    public static String formatArea(List<TrackPoint> trkaeaPixels) {
        // Stays 0 for fewer than three points, which lands in the smallest range below.
        double area = 0.0;
        // Earth's circumference in meters (2 * PI * 6371 km)
        final double circumference = 4.003017359204114E07;
        if (trkaeaPixels.size() >= 3) {
            List<Double> listX = new ArrayList<>();
            List<Double> listY = new ArrayList<>();
            List<Double> areaXY = new ArrayList<>();
            // The first point is the origin, and every other point becomes an offset in metres at
            // circumference / 360 per degree. The y offset is also scaled by the cosine of that
            // point's latitude.
            double firstX = trkaeaPixels.get(0).getLon();
            double firstY = trkaeaPixels.get(0).getLat();
            for (int i = 1; i < trkaeaPixels.size(); i++) {
                double anotherX = trkaeaPixels.get(i).getLon();
                double anotherY = trkaeaPixels.get(i).getLat();

                //x
                listX.add(Double.valueOf((anotherX - firstX) * circumference / 360.0));
                //y
                listY.add(Double.valueOf((anotherY - firstY) * circumference * Math.cos(Math.toRadians(anotherY)) / 360.0));
            }

            // Shoelace sum over consecutive offsets. Edges to and from the origin add nothing
            // because it is (0, 0), and the absolute value removes the effect of the point order's
            // direction.
            for (int i = 1; i < listY.size(); i++) {
                areaXY.add(Double.valueOf((listX.get(i - 1) * listY.get(i) - listY.get(i - 1) * listX.get(i)) / 2.0));
            }

            for (Double d : areaXY) {
                area += d.doubleValue();
            }
            area = Math.abs(area);
        }

        String areaDim = null;
        // Square metres are shown in hectares with fewer decimals as they grow, then in km2, e.g.
        // 25000 m2 gives 2.50ha. Exactly 100000, 1000000 or 500000000 match no branch and give
        // null. String.format here uses the default locale's decimal separator.
        if (area >= 0 && area < 10000) {
            areaDim = String.format("%.3f", area / 10000) + "ha";
        } else if (area >= 10000 && area < 100000) {
            areaDim = String.format("%.2f", area / 10000) + "ha";
        } else if (area > 100000 && area < 1000000) {
            areaDim = String.format("%.1f", area / 10000) + "ha";
        } else if (area > 1000000 && area < 500000000) {
            areaDim = String.format("%.0f", area / 10000) + "ha";
        } else if (area > 500000000) {
            areaDim = String.format("%.0f", area / 1000000) + "km2";
        }
        return areaDim;
    }

    /**
     * 3725 gives 01:02:05; hours do not wrap, so 90000 gives 25:00:00.
     */
    public static String formatHms(int elapsed) {
        int h, m, s;

        h = elapsed / 3600;
        elapsed %= 3600;
        m = elapsed / 60;
        s = elapsed % 60;

        return zeroPad(h) + ":" + zeroPad(m) + ":" + zeroPad(s);
    }

    /**
     * Seconds are dropped, not rounded: 3599 gives 00:59.
     */
    public static String formatHm(int elapsed) {
        int h, m;

        h = elapsed / 3600;
        elapsed %= 3600;
        m = elapsed / 60;

        return zeroPad(h) + ":" + zeroPad(m);
    }

    private static String zeroPad(int n) {
        if (n == 0) return "00";
        else if ((n / 10) == 0) return "0" + String.valueOf(n);
        else return String.valueOf(n);
    }

    /**
     * Writes the time in its largest whole unit, truncated, with the unit letter in unitText: 299
     * gives 299 s, 300 gives 5 m, 7200 gives 2 h. A year counts as 31556926 seconds.
     */
    public static final void appendDuration(int elapsedSec, StringBuffer sb, StringBuffer unitText) {
        long value;
        int unitCode;

        if (elapsedSec < 5 * 60) {  //5 minutes
            value = elapsedSec;
            sb.append(value);
            unitCode = 1;
        } else if (elapsedSec < 60 * 60) {  //1 hour
            value = elapsedSec / 60;
            sb.append((int) value);
            unitCode = 2;
        } else if (elapsedSec < 24 * 60 * 60) { //1 day
            value = elapsedSec / 60 / 60;
            sb.append((int) value);
            unitCode = 3;
        } else if (elapsedSec < 31556926) {   //1 year
            value = elapsedSec / 60 / 60 / 24;
            sb.append((int) value);
            unitCode = 4;
        } else {
            value = elapsedSec / 31556926;
            sb.append((int) value);
            unitCode = 7;
        }

        switch (unitCode) {
            case 1:
                unitText.append("s");
                break;
            case 2:
                unitText.append("m");
                break;
            case 3:
                unitText.append("h");
                break;
            case 4:
                unitText.append("d");
                break;
            case 7:
                unitText.append("Y");
                break;
        }
    }

    /**
     * Converts an RSSI step to -dBm as 113 - 2*rssi, e.g. 31 gives 51 for -51 dBm. The values -1
     * and 99 mean unknown and map to -1.
     */
    public static final int toDbm(int rssi) {
        if (rssi != -1 && rssi != 99) return 113 - rssi * 2;
        else return -1;
    }

}
