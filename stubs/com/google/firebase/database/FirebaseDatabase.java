package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase, which is not served here. There is
 * no database server, so it only hands out local references, one per path.
 */
public final class FirebaseDatabase {
  private static FirebaseDatabase instance;

  private final Map<String, DatabaseReference> references = new HashMap<String, DatabaseReference>();

  private FirebaseDatabase() {
  }

  /** Returns the single instance. */
  public static synchronized FirebaseDatabase getInstance() {
    if (instance == null) {
      instance = new FirebaseDatabase();
    }
    return instance;
  }

  /** Returns the reference for the path; the same path always gives the same reference. */
  public synchronized DatabaseReference getReference(String path) {
    DatabaseReference reference = references.get(path);
    if (reference == null) {
      reference = new DatabaseReference();
      references.put(path, reference);
    }
    return reference;
  }
}
