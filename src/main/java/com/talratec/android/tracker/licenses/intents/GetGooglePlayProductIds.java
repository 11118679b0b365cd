package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that fetches the Google Play product ids on sale.
 */
public class GetGooglePlayProductIds extends Intent {

  public GetGooglePlayProductIds(Context context) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.GET_GOOGLE_PLAY_PRODUCT_IDS");
  }
}
