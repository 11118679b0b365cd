package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DatabaseError, which is not served here. It exists only
 * as the type of ValueEventListener.onCancelled; without a server no error is ever reported.
 */
public final class DatabaseError {
  private DatabaseError() {
  }
}
