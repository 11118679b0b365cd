package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference, which is not served here. It keeps
 * the listeners added to it; with no server no data ever arrives, so they are never called.
 */
public final class DatabaseReference {
  private final List<ValueEventListener> listeners = new ArrayList<ValueEventListener>();

  DatabaseReference() {
  }

  /** Registers the listener and returns it. */
  public ValueEventListener addValueEventListener(ValueEventListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
    return listener;
  }

  /** Unregisters the listener. */
  public void removeEventListener(ValueEventListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
}
