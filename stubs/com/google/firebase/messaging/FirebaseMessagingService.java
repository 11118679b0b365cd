package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here.
 * Without a messaging server nothing delivers messages or tokens, so the callbacks run only when
 * called directly (as tests do), and the service cannot be bound.
 */
public class FirebaseMessagingService extends Service {
  /** Called for each incoming message; does nothing unless overridden. */
  public void onMessageReceived(RemoteMessage message) {
  }

  /** Called when a new registration token is issued; does nothing unless overridden. */
  public void onNewToken(String token) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
