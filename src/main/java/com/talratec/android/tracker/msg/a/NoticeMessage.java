package com.talratec.android.tracker.msg.a;

/**
 * Notice (type 6); the text is kept in the content column.
 */
public class NoticeMessage extends Message2 {

  private static final long serialVersionUID = 1L;

  public NoticeMessage(String text) {
    super(6, null, text, null, null);
  }
}
