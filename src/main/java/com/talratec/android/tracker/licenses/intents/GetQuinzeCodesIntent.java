package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that searches the licences registered to a phone number.
 */
public class GetQuinzeCodesIntent extends Intent {

  public GetQuinzeCodesIntent(Context context, String phone) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.ACTION_LICENSE_GET_REGCODES_QUINZE");
    putExtra("phone", phone);
  }
}
