package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that asks the download server for the latest app version.
 */
public class QueryAppVersionIntent extends Intent {

  public QueryAppVersionIntent(Context context) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.QUERY_APP_VERSION_INFO");
  }
}
