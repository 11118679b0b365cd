package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that releases the registration code from this device.
 */
public class SendUnregistrationIntent extends Intent {

  /**
   * @param confKey the code's check key; LicenseService reads no such extra, so it is not sent
   */
  public SendUnregistrationIntent(Context context, String regCode, String confKey, String deviceId) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.SEND_UN_REGISTRATION");
    putExtra("regcode", regCode);
    putExtra("deviceid", deviceId);
  }
}
