package com.talratec.android.tracker;

/**
 * Phone number helpers.
 */
public final class PhoneUtils {

  private PhoneUtils() {
  }

  /**
   * Returns the mobile country code for a number in international "+" form, or -1 when the
   * prefix is not known.
   */
  public static int getMobileCountryCode(String msisdn) {
    return TrackerConstants.countryCodeOf(msisdn);
  }
}
