package com.talratec.android.tracker.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form URL encoding in UTF-8 without a checked exception.
 */
public final class UrlEncoder {

  private UrlEncoder() {
  }

  /** Returns the encoded text, or null for null. */
  public static String encode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      // UTF-8 is always supported
      throw new IllegalStateException(e);
    }
  }
}
