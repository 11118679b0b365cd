package com.talratec.android.tracker.msg.a;

/**
 * Alarm received from a device (type 2).
 */
public class PositionMessageHandler extends SmsMessage2 {

  private static final long serialVersionUID = 1L;

  public PositionMessageHandler(long timestamp, String phoneNumber, String text, String title, String displayName) {
    super(2, timestamp, phoneNumber, text, title, displayName);
  }
}
