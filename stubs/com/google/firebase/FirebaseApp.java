package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp, which is not served here. There is no Firebase project or
 * server, so initializing only creates one local instance and never throws.
 */
public final class FirebaseApp {
  private static FirebaseApp instance;

  private FirebaseApp() {
  }

  /** Returns the single app instance, creating it on the first call; the context is not needed. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (instance == null) {
      instance = new FirebaseApp();
    }
    return instance;
  }
}
