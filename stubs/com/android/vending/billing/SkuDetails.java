package com.android.vending.billing;

/**
 * Stand-in for the in-app billing helper's SkuDetails, which is not served here: a product the
 * inventory lists.
 */
public final class SkuDetails {
  private final String title;
  private final String price;

  SkuDetails(String title, String price) {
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
