package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served here. It is a plain
 * value object: the public constructor lets tests build the messages that a server would deliver.
 */
public final class RemoteMessage {
  private final String from;
  private final Map<String, String> data;
  private final long sentTime;
  private final Notification notification;

  /**
   * Builds a message. A null data map becomes an empty one and the map is copied, so later changes
   * to the caller's map do not show; notification may be null for a data-only message.
   */
  public RemoteMessage(String from, Map<String, String> data, long sentTime, Notification notification) {
    this.from = from;
    this.data = data == null
        ? Collections.<String, String>emptyMap()
        : Collections.unmodifiableMap(new HashMap<String, String>(data));
    this.sentTime = sentTime;
    this.notification = notification;
  }

  /** Sender: a topic such as "/topics/name" or a sender id. */
  public String getFrom() {
    return from;
  }

  /** Data payload; never null. */
  public Map<String, String> getData() {
    return data;
  }

  /** Send time in milliseconds since the epoch. */
  public long getSentTime() {
    return sentTime;
  }

  /** Notification part, or null when the message has none. */
  public Notification getNotification() {
    return notification;
  }

  /** The notification part of a message. */
  public static final class Notification {
    private final String body;

    public Notification(String body) {
      this.body = body;
    }

    public String getBody() {
      return body;
    }
  }
}
