package com.talratec.android.tracker.msg.a;

/**
 * Command sent to a device (type 7).
 */
public class OutgoingMessage extends SmsMessage2 {

  private static final long serialVersionUID = 1L;

  public OutgoingMessage(long timestamp, String phoneNumber, String text, String title, String displayName) {
    super(7, timestamp, phoneNumber, text, title, displayName);
  }
}
