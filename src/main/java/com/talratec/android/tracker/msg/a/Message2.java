package com.talratec.android.tracker.msg.a;

import com.talratec.android.tracker.msg.model.BaseMessage;

/**
 * A message as MessageDatabaseHelper stores it. The status holds the row id, -1 while the message
 * has no row.
 */
public abstract class Message2 extends BaseMessage {

  private static final long serialVersionUID = 1L;

  protected String body;
  protected String sender;
  protected String label;
  protected long timestamp = 0;
  protected int status = -1;

  protected Message2(int type, String header, String sender, String body, String label) {
    super(type, header);
    this.sender = sender;
    this.body = body;
    this.label = label;
  }

  public String getBody() {
    return body;
  }

  public String getSender() {
    return sender;
  }

  public String getLabel() {
    return label;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
}
