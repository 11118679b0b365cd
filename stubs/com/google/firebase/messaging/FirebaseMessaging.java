package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which is not served here. There is
 * no messaging server, so a topic subscription is only remembered locally and no message ever
 * arrives for it.
 */
public final class FirebaseMessaging {
  private static FirebaseMessaging instance;

  private final Set<String> topics = new LinkedHashSet<String>();

  private FirebaseMessaging() {
  }

  /** Returns the single instance. */
  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging();
    }
    return instance;
  }

  /** The topics subscribed so far (not in the real API: what a messaging server would know). */
  public Set<String> getTopics() {
    synchronized (topics) {
      return new LinkedHashSet<String>(topics);
    }
  }

  /** Remembers the topic; nothing is sent over the network. */
  public void subscribeToTopic(String topic) {
    synchronized (topics) {
      topics.add(topic);
    }
  }
}
