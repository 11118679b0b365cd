package com.talratec.android.tracker.msg.a;

/**
 * Location received from a device (type 4).
 */
public class PhoneMessage extends SmsMessage2 {

  private static final long serialVersionUID = 1L;

  public PhoneMessage(long timestamp, String phoneNumber, String text, String title, String displayName) {
    super(4, timestamp, phoneNumber, text, title, displayName);
  }
}
