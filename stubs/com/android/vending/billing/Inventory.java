package com.android.vending.billing;

import java.io.Serializable;

/**
 * Stand-in for the in-app billing helper's Inventory, which is not served here. Without an app
 * store nothing is ever owned or listed, so every inventory is empty.
 */
public final class Inventory implements Serializable {
  private static final long serialVersionUID = 1L;

  Inventory() {
  }

  /** Always false: nothing is owned. */
  public boolean hasPurchase(String sku) {
    return false;
  }

  /** Always null: nothing is owned. */
  public Purchase getPurchase(String sku) {
    return null;
  }

  /** Always null: no product details are known. */
  public SkuDetails getSkuDetails(String sku) {
    return null;
  }
}
