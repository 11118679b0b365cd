package com.talratec.android.tracker.msg.a;

/**
 * Instant (chat) message. Type 1 is received, type 8 is sent. The getters follow the columns
 * MessageDatabaseHelper writes: getSender() is the text (content), getHeader() the sender's publish
 * name (sender_user_name), getBody() the display name (sender_display_name; for type 8 the
 * recipient), getLabel() the send time "dd.MM.yyyy HH:mm:ss" (sent_date_time) and getGroup() the
 * group name (to_groups, null for a direct message).
 */
public class ChatMessage extends Message2 {

  private static final long serialVersionUID = 1L;

  private String group;
  private int senderDeviceType;
  private int deliveryStatus = -1;

  /** Received message (type 1). */
  public ChatMessage(String sentAt, String text, String publishName, String displayName, String group, int senderDeviceType) {
    super(1, publishName, text, displayName, sentAt);
    this.group = group;
    this.senderDeviceType = senderDeviceType;
  }

  /** Sent message (type 8), addressed to a publish name or a group name. */
  public ChatMessage(String text, String recipient) {
    super(8, null, text, recipient, null);
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getMessageType() {
    return type;
  }

  public String getMessageText() {
    return sender;
  }

  public String getSenderName() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  /** 0 for a friend, above 0 for a service sender (1 = live admin). */
  public int getSenderDeviceType() {
    return senderDeviceType;
  }

  /** MessageDatabaseHelper feeds the delivery status column of sent messages here. */
  public void setDeviceType(int deliveryStatus) {
    this.deliveryStatus = deliveryStatus;
  }

  public int getDeliveryStatus() {
    return deliveryStatus;
  }
}
