package com.android.vending.billing;

import java.io.Serializable;

/**
 * Stand-in for the in-app billing helper's Purchase, which is not served here. It only gives the
 * type its shape: without an app store nothing is bought, so no instance is ever created.
 */
public final class Purchase implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String sku;
  private final String orderId;
  private final String token;

  private Purchase(String sku, String orderId, String token) {
    this.sku = sku;
    this.orderId = orderId;
    this.token = token;
  }

  public String getSku() {
    return sku;
  }

  public String getToken() {
    return token;
  }

  public String getOrderId() {
    return orderId;
  }
}
