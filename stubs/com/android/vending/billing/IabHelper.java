package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing helper (Google's billing sample, reworked by the app), which is
 * not served here. It acts as an app store where nothing is ever paid: setup and inventory queries
 * succeed with the products asked for listed and nothing owned, a purchase fails with "billing
 * unavailable" and a consume fails.
 * Results are posted to the main looper; nothing here ever reports a purchase.
 */
public final class IabHelper {
  private static final int BILLING_UNAVAILABLE = 3;
  private static final int ITEM_NOT_OWNED = 8;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean setupStarted = false;

  /** Called when setup has finished. */
  public interface SetupListener {
    void onIabSetupFinished(IabResult result);
  }

  /** Called when an inventory query has finished. */
  public interface InventoryListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  /** Called when a purchase flow has finished; purchase is null on failure. */
  public interface PurchaseListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  /** Called by the app when a purchase has been activated as a license; the helper never calls it. */
  public interface LicenseListener {
    void onLicenseActivationFinished(Purchase purchase, IabResult result, boolean consume);
  }

  /** Called when consumes have finished, with one result per purchase. */
  public interface ConsumeListener {
    void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
  }

  /** The activity and key are not needed without an app store. */
  public IabHelper(Activity activity, String base64PublicKey) {
  }

  /**
   * Starts setup; the listener gets a success result on the main looper.
   *
   * @throws IllegalStateException when setup was already started on this helper
   */
  public void startSetup(final SetupListener listener) {
    if (setupStarted) {
      throw new IllegalStateException("IAB helper is already set up.");
    }
    setupStarted = true;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
      }
    });
  }

  /** Queries the products; the listener gets a success result and an inventory listing skus, none owned. */
  public void queryInventoryAsync(List<String> skus, final InventoryListener listener) {
    final Inventory inventory = new Inventory(skus);
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."),
            inventory);
      }
    });
  }

  /** Starts no purchase: the listener gets a "billing unavailable" failure and a null purchase. */
  public void launchPurchaseFlow(Activity activity, String sku, final PurchaseListener listener) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Billing unavailable."), null);
      }
    });
  }

  /**
   * Consumes nothing, since nothing is owned: the listener gets the purchase with a failure result.
   * queryInventory is the app's own flag for what follows the consume and is not used here.
   */
  public void consumeAsync(final Purchase purchase, final ConsumeListener listener, boolean queryInventory) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        List<IabResult> results = new ArrayList<IabResult>();
        results.add(new IabResult(ITEM_NOT_OWNED, "Item not owned."));
        listener.onConsumeMultiFinished(purchases, results);
      }
    });
  }

  /** No purchase flow is ever started, so no activity result belongs to this helper. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /** Nothing to release. */
  public void dispose() {
  }
}
