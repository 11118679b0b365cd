package com.android.vending.billing;

/**
 * Stand-in for the in-app billing helper's SkuDetails, which is not served here. It only gives the
 * type its shape: without an app store no product is listed, so no instance is ever created.
 */
public final class SkuDetails {
  private final String title;
  private final String price;

  private SkuDetails(String title, String price) {
    this.title = title;
    this.price = price;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }
}
