package com.talratec.android.tracker.msg.a;

/**
 * Day separator of a chat list; shows the day and is keyed by it.
 */
public class FlaggedMessageRecord extends MessageRecord {

  private static final long serialVersionUID = 1L;

  public FlaggedMessageRecord(String day) {
    super(day, null, false, day, null, -1);
  }

  @Override
  public boolean isFlagged() {
    return true;
  }
}
