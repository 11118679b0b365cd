package com.talratec.android.tracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Support class that wraps "isConnected" functionality used in the application.
 *
 */
public final class NetworkConnectivity implements ConnectionChecker {
  private final ConnectivityManager connectivityManager;

  public NetworkConnectivity(Context context) {
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Override
  public final boolean isConnected() {
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }
}
