package com.talratec.android.tracker.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Name-based UUIDs (RFC 4122 version 5, SHA-1) that stand for the device id in licence requests,
 * so the raw id never leaves the device.
 */
public final class CodecUtil {

  /** Namespace of the device id UUIDs sent to the licence server. */
  public static final UUID DEFAULT_KEY = UUID.nameUUIDFromBytes(
      "com.talratec.android.tracker".getBytes(Charset.forName("UTF-8")));

  /**
   * Namespace of the cached "deviduid" preference. LicenseService takes that cached value in place
   * of encode(DEFAULT_KEY, id), so both must give the same UUID.
   */
  public static final UUID NAMESPACE = DEFAULT_KEY;

  private CodecUtil() {
  }

  /** Returns the UUID that stands for the name within the key's namespace. */
  public static UUID encode(UUID key, String name) {
    return createUid(key, name);
  }

  /** Returns the version 5 UUID of the name within the namespace. */
  public static UUID createUid(UUID namespace, String name) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (final NoSuchAlgorithmException e) {
      // every Java platform has SHA-1
      throw new IllegalStateException(e);
    }
    md.update(ByteBuffer.allocate(16).putLong(namespace.getMostSignificantBits())
        .putLong(namespace.getLeastSignificantBits()).array());
    md.update(name.getBytes(Charset.forName("UTF-8")));
    final byte[] hash = md.digest();
    hash[6] = (byte) ((hash[6] & 0x0f) | 0x50); // version 5
    hash[8] = (byte) ((hash[8] & 0x3f) | 0x80); // IETF variant
    final ByteBuffer bb = ByteBuffer.wrap(hash, 0, 16);
    return new UUID(bb.getLong(), bb.getLong());
  }
}
