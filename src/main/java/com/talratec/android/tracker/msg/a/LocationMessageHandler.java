package com.talratec.android.tracker.msg.a;

/**
 * Settings reply received from a device (type 5).
 */
public class LocationMessageHandler extends SmsMessage2 {

  private static final long serialVersionUID = 1L;

  public LocationMessageHandler(long timestamp, String phoneNumber, String text, String title, String displayName) {
    super(5, timestamp, phoneNumber, text, title, displayName);
  }
}
