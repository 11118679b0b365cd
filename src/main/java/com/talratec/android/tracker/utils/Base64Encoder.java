package com.talratec.android.tracker.utils;

import android.util.Base64;

/**
 * Standard Base64 without line breaks, as used in HTTP Basic authorization and request data.
 */
public final class Base64Encoder {

  private Base64Encoder() {
  }

  /** Returns the Base64 text of the bytes, or null for null. */
  public static String encode(byte[] data) {
    if (data == null) {
      return null;
    }
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }
}
