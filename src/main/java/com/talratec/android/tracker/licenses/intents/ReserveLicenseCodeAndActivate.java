package com.talratec.android.tracker.licenses.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.licenses.LicenseService;

/**
 * Explicit intent for LicenseService that activates a licence for a Google Play purchase.
 */
public class ReserveLicenseCodeAndActivate extends Intent {

  /**
   * @param purchaseJson the purchase as JSON (productId, packageName, purchaseToken)
   * @param queryInventory whether the purchase came from the inventory query, echoed in the reply
   */
  public ReserveLicenseCodeAndActivate(Context context, String purchaseJson, boolean queryInventory) {
    super(context, LicenseService.class);
    setAction("com.talratec.android.license.RESERVE_CODE_AND_ACTIVATE");
    putExtra("jSon", purchaseJson);
    putExtra("queryInventory", queryInventory);
  }
}
