package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics, which is not served here. There is no analytics server, so
 * logged events are dropped.
 */
public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  private FirebaseAnalytics() {
  }

  /** Returns the single instance; the context is not needed without a server. */
  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  /** Accepts an event and its parameters and sends nothing. */
  public void logEvent(String name, Bundle params) {
  }
}
