package com.talratec.android.tracker.msg.a;

import java.io.Serializable;

/**
 * One row of a chat list (MessageAdapter). The day key "dd.MM.yyyy" is read back through
 * getPhoneNumber(), the time "HH.mm" through getHeader() and the message id through
 * getRetryCount().
 */
public class MessageRecord implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final String text;
  private final boolean outgoing;
  private final String day;
  private final String time;
  private final int msgId;
  private int state = -1;
  private long createdAt = 0;

  public MessageRecord(String name, String text, boolean outgoing, String day, String time, int msgId) {
    this.name = name;
    this.text = text;
    this.outgoing = outgoing;
    this.day = day;
    this.time = time;
    this.msgId = msgId;
  }

  /** Sender name shown after the time; null for a direct chat. */
  public String getDisplayName() {
    return name;
  }

  public String getHeader() {
    return time;
  }

  public String getText() {
    return text;
  }

  public boolean isOutgoing() {
    return outgoing;
  }

  public String getPhoneNumber() {
    return day;
  }

  public int getRetryCount() {
    return msgId;
  }

  /** Delivery state; -1 hides the delivery icon. */
  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public boolean isFlagged() {
    return false;
  }

  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
  }
}
