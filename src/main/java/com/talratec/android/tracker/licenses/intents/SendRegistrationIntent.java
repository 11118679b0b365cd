package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that activates a registration code. Callers add
 * "transferRegistation" when the code moves from another device.
 */
public class SendRegistrationIntent extends Intent {

  /**
   * @param regInfo by position: code, name, phone, email, a fifth value and, when present, the
   *     session of the device to transfer from
   */
  public SendRegistrationIntent(Context context, String[] regInfo) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.SEND_REGISTRATION");
    putExtra("reginfo", regInfo);
  }
}
