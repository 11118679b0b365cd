package com.talratec.android.tracker.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultJwtBuilder;

import com.talratec.android.tracker.protocols.ProtocolUtils;

/**
 * Utility class that generates signed JWT tokens. The signing key is derived from
 * the current year and week, so it changes over time.
 *
 */
public final class JwtTokenUtils {
  
  /**
   * Creates a signed JwtToken and returns it as a compact encoded string
   * @param deviceId The device id that is being encoded
   * @param liveToken Value of the "live" claim
   * @param devices A list of included device serials that the user can connect to
   * @param generateSubject Whether the subject and live claims are included
   * @return A string value containing the token
   */
  public static String createSignedToken(int deviceId, String liveToken, List<String> devices, Boolean generateSubject) {
    StringBuilder builder = new StringBuilder();
    Iterator<String> iter = devices.iterator();
    while (iter.hasNext()) {
      String device = iter.next();
      device = device.replace("+","_");
      device = device.replace("/","~");
      builder.append(device);
      builder.append(",");
    }
    String encodedDeviceList = builder.toString();
    encodedDeviceList = encodedDeviceList.substring(0,encodedDeviceList.length() - 1);
    return generateSubject 
        ? new DefaultJwtBuilder()
        .claim("sub", ProtocolUtils.encodeInt(deviceId))
        .claim("devs", encodedDeviceList)
        .claim("live", liveToken)
        .signWith(SignatureAlgorithm.HS256, buildSigningKey())
        .compact()
      : new DefaultJwtBuilder()
        .claim("devs", encodedDeviceList)
        .signWith(SignatureAlgorithm.HS256, buildSigningKey())
        .compact();
  }

  /**
   * Generates an Id token for the supplied device id.
   * @param deviceId The id to be encoded
   * @return A string version of the IdToken
   */
  public static String createIdToken(int deviceId) {
    return new DefaultJwtBuilder()
      .claim("id", ProtocolUtils.encodeInt(deviceId))
      .signWith(SignatureAlgorithm.HS256, buildSigningKey())
      .compact();
  }

  /**
   * Same as {@link #createSignedToken(int, String, List, Boolean)}.
   */
  public static String createJwt(int deviceId, String liveToken, List<String> devices, Boolean generateSubject) {
    return createSignedToken(deviceId, liveToken, devices, generateSubject);
  }

  /**
   * Same as {@link #createIdToken(int)}.
   */
  public static String createToken(int deviceId) {
    return createIdToken(deviceId);
  }

  /**
   * Returns the signing key, built from a fixed part and the current year and week.
   * @return The signing key
   */
  private static String buildSigningKey() {
    Date date = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return ProtocolUtils.encodeInt(375442) + ProtocolUtils.encodeInt(java.lang.Integer.parseInt(java.lang.Integer.toString(calendar.get(1)) + java.lang.Integer.toString(getAdjustedWeekOfYear(date))));
  }

  /**
   * Returns the week of year, with Monday to Wednesday moved three days ahead first.
   * @param date Date to be checked for a week number
   * @return Int representing the week number
   */
  private static int getAdjustedWeekOfYear(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    if (dayOfWeek >= 2 && dayOfWeek <= 4) {
      calendar.add(Calendar.DATE, 3);
      calendar.getTime();
    }
    return calendar.get(Calendar.WEEK_OF_YEAR);
  }
}
