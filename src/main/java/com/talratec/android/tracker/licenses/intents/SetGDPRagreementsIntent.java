package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;
import com.talratec.android.tracker.msg.GDPRMessage;

import java.util.ArrayList;

/**
 * Explicit intent for LicenseService that sends the user's GDPR choices for a registration code.
 */
public class SetGDPRagreementsIntent extends Intent {

  public SetGDPRagreementsIntent(Context context, ArrayList<GDPRMessage> messages, String regCode) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.ACTION_LICENSE_SET_GDPR");
    putParcelableArrayListExtra("gdprmessages", messages);
    putExtra("productcode", regCode);
  }
}
