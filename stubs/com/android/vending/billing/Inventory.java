package com.android.vending.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing helper's Inventory, which is not served here. Without an app
 * store nothing is ever owned; the products asked for are listed, named by their ids.
 */
public final class Inventory implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<String> listed = new ArrayList<String>();

  Inventory(List<String> skus) {
    if (skus != null) {
      listed.addAll(skus);
    }
  }

  /** Always false: nothing is owned. */
  public boolean hasPurchase(String sku) {
    return false;
  }

  /** Always null: nothing is owned. */
  public Purchase getPurchase(String sku) {
    return null;
  }

  /** A product asked for, its title its id and no price (nothing is paid); else null. */
  public SkuDetails getSkuDetails(String sku) {
    return listed.contains(sku) ? new SkuDetails(sku, "") : null;
  }
}
