/*
 * Stores a keyed value as text and parses it on demand as an int, long, double or boolean.
 */
package com.talratec.android.tracker.protocols.TTP;

public final class TtpValue {
  private int key = 0;
  private int type = 0;
  private int length = 0;
  private String text = null;

  public TtpValue(int k, int t, int v) {
    // Only keys from 100000 to 499998 are stored; any other key leaves key at 0, so 10005 becomes
    // 0 while 100010 is kept.
    if (99999 < k && k < 499999) {
      this.key = k;
    }
    this.type = t;
    this.text = Integer.toString(v);
    this.length = this.text.length();
  }

  public TtpValue(int key2, int type2, String value) {
    if (99999 < key2 && key2 < 499999) {
      this.key = key2;
    }
    this.type = type2;
    this.text = value;
    // value must be non-null, since length() is called on it.
    this.length = this.text.length();
  }

  public final int getKey() {
    return this.key;
  }

  public final String getText() {
    return this.text;
  }

  public final int asInt() {
    if (this.text != null) {
      return Integer.parseInt(this.text);
    }
    return -1;
  }

  public final long asLong() {
    if (this.text != null) {
      return Long.parseLong(this.text);
    }
    return -1;
  }

  public final double asDouble() {
    if (this.text != null) {
      return Double.parseDouble(this.text);
    }
    return Double.NaN;
  }

  public final boolean asBoolean() {
    if (this.text != null) {
      // This is an exact, case-sensitive match, so "True" gives false.
      return this.text.equals("true");
    }
    return false;
  }
}
