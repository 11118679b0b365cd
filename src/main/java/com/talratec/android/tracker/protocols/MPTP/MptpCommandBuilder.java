/*
 * Builds the text commands of the MPTP protocol as strings that start with '?' and a command name,
 * followed by fields separated by '_'. Numeric inputs pass through clamp first, so out-of-range
 * values are pinned to each command's limits instead of being rejected. The fixed commands return
 * constant strings. buildTrgCommand also writes a GeoPoint as a hemisphere letter plus base-60
 * parts of each coordinate.
 */
package com.talratec.android.tracker.protocols.MPTP;

import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.utils.MeasureUtils;

public final class MptpCommandBuilder {

    /**
     * Both limits are kept in 1–99 before padding. For example, (0, 150) becomes padTwoDigits(1)
     * and padTwoDigits(99) in "?TRC_.._..".
     */
    public static String buildTrcCommand(int dayLimit, int zoneLimit) {
        StringBuffer sb = new StringBuffer();
        dayLimit = clamp(dayLimit, 1, 99);
        zoneLimit = clamp(zoneLimit, 1, 99);
        sb.setLength(0);
        sb.append("?");
        sb.append("TRC");
        sb.append("_");
        sb.append(MeasureUtils.padTwoDigits(dayLimit));
        sb.append("_");
        sb.append(MeasureUtils.padTwoDigits(zoneLimit));
        return sb.toString();
    }

    public static String buildTrgCommand(int minutes, GeoPoint point, int index) {
        StringBuffer sb = new StringBuffer();
        // Minutes are kept in 1–9999 and written without padding. The index is kept in 1–99 and
        // padded at the end.
        minutes = clamp(minutes, 1, 9999);
        index = clamp(index, 1, 99);
        sb.setLength(0);
        sb.append("?");
        sb.append("TRG");
        sb.append("_");
        sb.append("0");
        sb.append("_");
        sb.append("1");
        sb.append("_");
        sb.append(Integer.toString(minutes));
        sb.append("_");
        sb.append("0");

        // The latitude and longitude of gps are overwritten step by step with the leftover
        // fraction. Each setter must therefore come after the read that still needs the previous
        // value.
        GeoPointGPS gps = new GeoPointGPS(point, -1);

        // LAT
        StringBuffer sb2 = new StringBuffer();
        sb2.append("_");
        // The hemisphere letter carries the sign, so the later steps work on the absolute value.
        if (gps.getLatitude() < 0) {
            sb2.append("S");
            gps.setLatitude(-1f * gps.getLatitude());
        } else {
            sb2.append("N");
        }

        // Splits the value in base 60: the whole part, then the fraction times 60, then that
        // fraction times 60 again, then tenths after a comma. For example, 33.5 gives 33, 30, 0
        // and 0.
        int minu = (int) gps.getLatitude();
        sb2.append(MeasureUtils.padTwoDigits(minu));
        sb2.append(".");
        double min = gps.getLatitude() - minu;
        gps.setLatitude(60f * min);

        int decim = (int) gps.getLatitude();
        sb2.append(MeasureUtils.padTwoDigits(decim));
        sb2.append(".");
        double dec = gps.getLatitude() - decim;
        gps.setLatitude(60f * dec);

        sb2.append(MeasureUtils.padTwoDigits((int)gps.getLatitude()));
        sb2.append(',');

        dec = gps.getLatitude() - (int) gps.getLatitude();
        gps.setLatitude(10f * dec);

        sb2.append(Integer.toString((int)gps.getLatitude()));
        // LON
        sb2.append("_");
        if (gps.getLongitude() < 0) {
            sb2.append("W");
            gps.setLongitude(-1f * gps.getLongitude());
        } else {
            sb2.append("E");
        }

        // The two checks pad the whole part to three digits: 5 gets two zeros, 45 gets one and 120
        // gets none.
        minu = (int) gps.getLongitude();
        if (minu < 10) {
            sb2.append("0");
        }
        if (minu < 100) {
            sb2.append("0");
        }

        sb2.append(Integer.toString(minu));
        sb2.append(".");
        min = gps.getLongitude() - minu;
        gps.setLongitude(min * 60f);

        decim = (int) gps.getLongitude();
        // Only one zero is added here, so values under 10 become two digits.
        if (decim < 10) {
            sb2.append("0");
        }
        sb2.append(Integer.toString(decim));
        sb2.append(".");

        dec = gps.getLongitude() - decim;
        gps.setLongitude(60f * dec);

        sb2.append(MeasureUtils.padTwoDigits((int)gps.getLongitude()));
        sb2.append(',');

        dec = gps.getLongitude() - (int) gps.getLongitude();
        gps.setLongitude(10f * dec);

        sb2.append(Integer.toString((int)gps.getLongitude()));
        // Join
        sb.append(sb2.toString());
        sb.append("_");
        sb.append(MeasureUtils.padTwoDigits(index));
        return sb.toString();
    }

    public static String buildTrg50Command(int minutes, int distance) {
        StringBuffer sb = new StringBuffer();
        // Minutes are kept in 1–10 and sent as seconds, and distance is kept in 0–200. For
        // example, (3, 250) gives "?TRG_50_1_200_4_180".
        minutes = clamp(minutes, 1, 10);
        distance = clamp(distance, 0, 200);
        sb.setLength(0);
        sb.append("?").append("TRG_50_1_");
        // Distance
        sb.append(Integer.toString(distance));
        sb.append("_");
        sb.append("4");
        sb.append("_");
        // Minutes
        sb.append(Integer.toString(minutes * 60));
        return sb.toString();
    }

    /**
     * The message content is trimmed before text is appended, while text itself is kept as given.
     */
    public static String appendToMessageText(IncomingMessage msg, String text) {
        return new StringBuffer(msg.getContent().trim()).append(text).toString();
    }

    /**
     * Both bounds are inclusive. A value equal to max returns max, which is the same number.
     */
    private static int clamp(int val, int min, int max) {
        if (val < min)
            return min;
        else if (val < max)
            return val;
        else
            return max;
    }

    public static String buildTrgZeroCommand() {
        return "?TRG_0_0";
    }

    public static String buildTrg50ZeroCommand() {
        return "?TRG_50_0";
    }

    public static String buildConfigCommand() {
        return "?CNF_01/01_0347_0__";
    }
}
