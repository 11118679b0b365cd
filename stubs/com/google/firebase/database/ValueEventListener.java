package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's ValueEventListener, which is not served here: the
 * callbacks for a value at a database location.
 */
public interface ValueEventListener {
  /** Called with the current value at the location. */
  void onDataChange(DataSnapshot snapshot);

  /** Called when listening fails or is refused. */
  void onCancelled(DatabaseError error);
}
