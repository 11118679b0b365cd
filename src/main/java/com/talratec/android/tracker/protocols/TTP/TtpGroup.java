/*
 * Groups TtpValue entries by key and carries a numeric code, which is ProtocolUtils.charToIndex of
 * a character plus 1000.
 */
package com.talratec.android.tracker.protocols.TTP;

import java.util.Hashtable;

import com.talratec.android.tracker.protocols.ProtocolUtils;

public final class TtpGroup {
  private int code = 0;
  private int size = 0;
  private final Hashtable<Integer, TtpValue> entries = new Hashtable<Integer, TtpValue>();

  public TtpGroup(final int size) {
    this.size = size;
  }

  public final int getCode() {
    return this.code;
  }

  public final void setCode(char ch) {
    this.code = ProtocolUtils.charToIndex(ch);
    this.code += 1000;
  }

  /**
   * Entries are keyed by getKey(), so a second value with the same key replaces the first.
   */
  public final void addEntry(TtpValue value) {
    this.entries.put(Integer.valueOf(value.getKey()), value);
  }

  public final TtpValue getEntry(int key) {
    return this.entries.get(Integer.valueOf(key));
  }
}
