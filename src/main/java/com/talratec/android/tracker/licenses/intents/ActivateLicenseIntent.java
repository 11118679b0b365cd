package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that extends the licence with the code the user entered.
 */
public class ActivateLicenseIntent extends Intent {

  public ActivateLicenseIntent(Context context, String regCode) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.ACTIVATE_LICENSE");
    putExtra("regcode", regCode);
  }
}
