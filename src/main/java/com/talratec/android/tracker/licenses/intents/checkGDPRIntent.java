package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that fetches the GDPR permissions of a registration code.
 */
public class checkGDPRIntent extends Intent {

  /**
   * @param regCode the registration code, sent as "productcode"
   * @param open whether the reply should open the permissions screen, sent as "Open"
   */
  public checkGDPRIntent(Context context, String regCode, boolean open) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
    putExtra("productcode", regCode);
    putExtra("Open", open);
  }
}
