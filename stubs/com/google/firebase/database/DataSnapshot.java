package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot, which is not served here: the value at a
 * database location at one moment. Nothing here creates one; the public constructor lets tests
 * pass one to a listener.
 */
public final class DataSnapshot {
  private final Object value;

  public DataSnapshot(Object value) {
    this.value = value;
  }

  /** The value, or null when the location holds nothing. */
  public Object getValue() {
    return value;
  }
}
