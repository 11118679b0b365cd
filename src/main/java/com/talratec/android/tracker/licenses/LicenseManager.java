package com.talratec.android.tracker.licenses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.utils.Md5Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's licence state: the registration code and its check key, the expiry of the app licence
 * and of the two add-ons, and the status from the last licence reply. TRSWApplication holds the
 * one instance and fills it from GeneralPreferences; LicenseService and the app's receiver update
 * it from the licence server's replies.
 *
 * The expiries and the clock offset are static, since the app sets them through the class. An
 * expiry is in epoch milliseconds; -1 means none and, for the app licence only, -2 unlimited.
 * Every check here reads only that stored state: nothing grants a licence that the server did not
 * give.
 */
public class LicenseManager {

  private static final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("LicenseManager") : null;

  /** A licence check is due this long after the last successful one. */
  private static final long CHECK_PERIOD = 24L * 60L * 60L * 1000L;
  /** The app licence counts as expiring soon within this time of its expiry. */
  private static final long EXPIRY_WARNING_PERIOD = 7L * 24L * 60L * 60L * 1000L;

  private static long expiryDate = -1;
  /** Holds the Ultrapoint expiry (preference ultraPointExpDate). */
  private static long progExpiry = -1;
  /** Holds the Map Pro expiry (preference mapProExpDate). */
  private static long ultraPointExpiry = -1;
  private static long clockOffset = 0;

  private String regCode = null;
  private String confKey = null;
  private String licenseStatus = null;
  private String password = null;
  /** 10 when the last licence reply was parsed in full (free terrain maps); -1 when none. */
  private int errorCode = -1;

  public LicenseManager() {
  }

  /**
   * Removes the stored licence from the preferences and forgets it here as well, so the next
   * check starts from no licence.
   */
  public static void clearPreferences(SharedPreferences prefs) {
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("regCodePref");
      editor.remove("confKeyPref");
      editor.remove("progExpDatePref");
      editor.remove("ultraPointExpDate");
      editor.remove("mapProExpDate");
      editor.remove("quinzelicStatus");
      editor.remove("lastRegCheck");
      editor.apply();
    }
    expiryDate = -1;
    progExpiry = -1;
    ultraPointExpiry = -1;
    LicenseManager manager = TRSWApplication.getLicenseManager();
    if (manager != null) {
      manager.regCode = null;
      manager.confKey = null;
      manager.licenseStatus = null;
      manager.errorCode = -1;
    }
    if (logger != null) {
      logger.debug("clearPreferences()");
    }
  }

  /** True when no check was made yet, or the last one is a check period old or in the future. */
  public static boolean isCheckDue(long lastCheck) {
    if (lastCheck <= 0) {
      return true;
    }
    long now = now();
    return now < lastCheck || now - lastCheck >= CHECK_PERIOD;
  }

  /** True when the app licence has a date and ends within the warning period. */
  public static boolean isExpiringSoon() {
    if (expiryDate <= 0) {
      return false;
    }
    long left = expiryDate - now();
    return left > 0 && left < EXPIRY_WARNING_PERIOD;
  }

  /** A registration code has 8, or 12 to 16, characters. */
  public static boolean isValidFormat(String code) {
    if (code == null) {
      return false;
    }
    int length = code.trim().length();
    return length == 8 || (length >= 12 && length <= 16);
  }

  public static void setExpiryDate(long date) {
    expiryDate = date;
  }

  public static void setProgExpiry(long date) {
    progExpiry = date;
  }

  public static void setUltraPointExpiry(long date) {
    ultraPointExpiry = date;
  }

  public static void setClockOffset(long offset) {
    clockOffset = offset;
  }

  /**
   * Reads the trusted-time offset stored under trustedTimePrefEncrypted. Nothing in the app writes
   * that preference and its form is not known, so no offset is taken from it: the result is 0.
   */
  public static long decryptExpiry(String encrypted) {
    if (encrypted != null && logger != null) {
      logger.debug("decryptExpiry() stored value ignored");
    }
    return 0;
  }

  /**
   * The text for a reply code of the licence server or of the first-login checks; null for a code
   * that needs no message.
   */
  public static String getErrorMessage(int code, Context context) {
    switch (code) {
      case 7:
      case 8:
        return context.getString(R.string.error_purchase_activation_failed);
      case 64:
        return context.getString(R.string.error_registration_invalid_regcode);
      case 128:
      case 1024:
        return context.getString(R.string.error_registration_regcode_in_use);
      case 8192:
        return context.getString(R.string.error_connection_failed);
      case 32768:
        return context.getString(R.string.error_registration_invalid_phone_number);
      case 32769:
        return context.getString(R.string.error_invalid_activation_code);
      case 65537:
        return context.getString(R.string.error_application_not_registered);
      case 0:
      case 1:
      case 32:
        return null;
      default:
        return context.getString(R.string.error_unknown);
    }
  }

  /** The Map Pro maps need a registered app whose Map Pro licence has not expired. */
  public static boolean isPhoneEligible() {
    LicenseManager manager = TRSWApplication.getLicenseManager();
    return manager != null && manager.isRegistrationValid() && ultraPointExpiry > now();
  }

  private static long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  public String getRegCode() {
    return regCode;
  }

  public void setRegCode(String code) {
    regCode = code;
  }

  /** The registration code, which the live server takes as this device's account. */
  public String getDeviceId() {
    return regCode;
  }

  /** The registration code. */
  public String getLicenseKey() {
    return regCode;
  }

  /** The registration code. */
  public String getUsername() {
    return regCode;
  }

  /** The registration code. */
  public String getAccountName() {
    return regCode;
  }

  /** The registration code. */
  public String getLicenseCode() {
    return regCode;
  }

  /** The registration code. */
  public String getRegistrationCode() {
    return regCode;
  }

  public String getConfKey() {
    return confKey;
  }

  public void setConfKey(String key) {
    confKey = key;
  }

  /** The check key kept with a registration code that came in a licence reply. */
  public String createConfKey(String key) {
    if (key == null) {
      return null;
    }
    return Md5Utils.md5Hex(key.trim());
  }

  /** True when confKey is the check key of code. */
  public boolean verifyKey(String code, String key) {
    if (code == null || key == null) {
      return false;
    }
    return key.equals(createConfKey(code));
  }

  public long getExpiryDate() {
    return expiryDate;
  }

  public long getProgExpiry() {
    return progExpiry;
  }

  public long getUltraPointExpiry() {
    return ultraPointExpiry;
  }

  public String getLicenseStatus() {
    return licenseStatus;
  }

  public void setLicenseStatus(String status) {
    licenseStatus = status;
  }

  public void setStatus(String status) {
    licenseStatus = status;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int code) {
    errorCode = code;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String passwd) {
    password = passwd;
  }

  /** Time left on the app licence in "days", "hours" and "mins", each the whole count; 0 when none. */
  public Bundle getRemainingTime() {
    long left = expiryDate > 0 ? expiryDate - now() : 0;
    if (left < 0) {
      left = 0;
    }
    Bundle bundle = new Bundle();
    bundle.putInt("days", (int) (left / (24L * 60L * 60L * 1000L)));
    bundle.putInt("hours", (int) (left / (60L * 60L * 1000L)));
    bundle.putInt("mins", (int) (left / (60L * 1000L)));
    return bundle;
  }

  /** The licence status for a listed registration code: the stored status when it is this app's code. */
  public String checkLicense(String code) {
    if (code != null && code.equals(regCode)) {
      return licenseStatus;
    }
    return null;
  }

  /** A registration code is stored and its check key matches. */
  public boolean isRegistrationValid() {
    return isValidFormat(regCode) && verifyKey(regCode, confKey);
  }

  /**
   * The app is registered, its licence is unlimited or ends after now, and the last reply did not
   * call it expired.
   */
  public boolean isNotExpired() {
    if (!isRegistrationValid() || "EXPIRED".equals(licenseStatus)) {
      return false;
    }
    return expiryDate == -2 || expiryDate > now();
  }

  /** Gates the live login retries: a registered app with a licence in force. */
  public boolean isRegistered() {
    return isNotExpired();
  }

  public boolean isValid() {
    return isNotExpired();
  }

  public boolean isLicenseValid() {
    return isNotExpired();
  }

  public boolean isLicensed() {
    return isNotExpired();
  }

  public boolean isLicenseAccepted() {
    return isNotExpired();
  }

  public boolean hasLiveLicense() {
    return isNotExpired();
  }

  public boolean isLoggedIn() {
    return isNotExpired();
  }

  public boolean isFullVersion() {
    return isNotExpired();
  }

  /** The app is registered and its Ultrapoint licence ends after now. */
  public boolean isProgActive() {
    return isRegistrationValid() && progExpiry > now();
  }
}
