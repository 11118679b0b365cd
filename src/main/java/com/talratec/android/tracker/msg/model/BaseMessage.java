package com.talratec.android.tracker.msg.model;

import java.io.Serializable;

/**
 * Root of every stored or broadcast message. Messages travel in intent extras as Serializable
 * objects under the "message" key.
 */
public class BaseMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Message kind; the values are the "type" column codes of MessageDatabaseHelper. */
  protected int type;

  /** For chat messages the sender's publish name, for device messages the title. */
  protected String header;

  public BaseMessage(int type, String header) {
    this.type = type;
    this.header = header;
  }

  public int getType() {
    return type;
  }

  public String getHeader() {
    return header;
  }
}
