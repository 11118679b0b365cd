package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that checks the stored registration with the licence server.
 */
public class RegCheckIntent extends Intent {

  /**
   * @param showAppLicExpAlert whether the reply may show the app licence expiry alert
   * @param fromStartup set by the application's own start-up check; LicenseService reads no such
   *     extra, so it is not sent
   */
  public RegCheckIntent(Context context, boolean showAppLicExpAlert, boolean fromStartup) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.CHECK_REGISTRATION");
    putExtra("showAppLicExpAlert", showAppLicExpAlert);
  }
}
