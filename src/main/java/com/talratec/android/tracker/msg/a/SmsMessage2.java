package com.talratec.android.tracker.msg.a;

/**
 * Message exchanged with a tracking device. The title (localized command or message name) is
 * stored in the header column, the text in original_message and the display name in
 * sender_display_name.
 */
public abstract class SmsMessage2 extends Message2 {

  private static final long serialVersionUID = 1L;

  private final String phoneNumber;
  private final String text;
  private int contentType = -1;

  protected SmsMessage2(int type, long timestamp, String phoneNumber, String text, String title, String displayName) {
    super(type, title, title, displayName, null);
    this.timestamp = timestamp;
    this.phoneNumber = phoneNumber;
    this.text = text;
  }

  public int getMsgType() {
    return type;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getText() {
    return text;
  }

  public String getTitle() {
    return sender;
  }

  /** The display name of the device, else its phone number. */
  public String getAddress() {
    return body != null ? body : phoneNumber;
  }

  /** Targets are looked up by phone number. */
  public String getTargetId() {
    return phoneNumber;
  }

  /** The parsed device message type (IncomingMessage.getType()), -1 when unknown. */
  public int getContentType() {
    return contentType;
  }

  public void setContentType(int contentType) {
    this.contentType = contentType;
  }

  public int getPriority() {
    return contentType;
  }
}
