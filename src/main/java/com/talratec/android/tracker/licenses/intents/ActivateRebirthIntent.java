package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that resets the sync state after a logout, so the app starts
 * over with the next licence.
 */
public class ActivateRebirthIntent extends Intent {

  public ActivateRebirthIntent(Context context) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.ACTION_LICENSE_ACTIVATE_REBIRTH");
  }
}
