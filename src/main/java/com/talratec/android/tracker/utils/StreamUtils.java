package com.talratec.android.tracker.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole streams into strings.
 */
public final class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Reads the stream to its end as UTF-8 text, leaving it open. Returns null if reading fails.
   */
  public static String readString(InputStream in) {
    if (in == null) {
      return null;
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      IoUtils.copyStream(in, out);
      return out.toString("UTF-8");
    } catch (final IOException e) {
      return null;
    }
  }
}
