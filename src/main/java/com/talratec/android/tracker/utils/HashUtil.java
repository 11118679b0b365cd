package com.talratec.android.tracker.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 hash of a text as 64 lower-case hex digits.
 */
public final class HashUtil {

  private HashUtil() {
  }

  /** Hashes the UTF-8 bytes of the text. */
  public static String hash(String text) throws NoSuchAlgorithmException {
    final MessageDigest md = MessageDigest.getInstance("SHA-256");
    final byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
    final StringBuilder hex = new StringBuilder(digest.length * 2);
    for (final byte b : digest) {
      hex.append(Character.forDigit((b >> 4) & 0x0f, 16));
      hex.append(Character.forDigit(b & 0x0f, 16));
    }
    return hex.toString();
  }
}
