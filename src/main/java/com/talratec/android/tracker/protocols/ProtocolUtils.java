package com.talratec.android.tracker.protocols;

/**
 * Numbers in the tracker protocols are written in base 64, most significant digit first, with the
 * alphabet A-Z a-z 0-9 + / (a character's index is its digit value, as in MptpMessageParser).
 */
public final class ProtocolUtils {

  private static final String BASE64_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private ProtocolUtils() {
  }

  /** Digit value of one base-64 character; unknown characters count as 0. */
  public static int decodeChar(char ch) {
    int value = BASE64_CHARS.indexOf(ch);
    return value < 0 ? 0 : value;
  }

  public static int decodeText(String text) {
    return decodeText(text, 0, text.length());
  }

  /** Base-64 number in text[from, to); an optional field cut short by the message ends there. */
  public static int decodeText(String text, int from, int to) {
    int value = 0;
    for (int i = from; i < Math.min(to, text.length()); i++) {
      value = value * 64 + decodeChar(text.charAt(i));
    }
    return value;
  }

  /** Numeric field of a message; the fields are base 64 ("//" = 4095 marks an empty one). */
  public static int parseNumber(String text, int from, int to) {
    return decodeText(text, from, to);
  }

  /** Message markers are compared by their character codes. */
  public static int decodeMarker(char ch) {
    return ch;
  }

  /** Segment code of a group letter, 'A' being 0. */
  public static int charToIndex(char ch) {
    return ch - 'A';
  }

  /** Decimal text of a base-64 field. */
  public static String decodeValue(String text) {
    return String.valueOf(decodeText(text));
  }

  /** Decimal text of the base-64 number that follows the length digit of a location record. */
  public static String decodeLocationRecord(String text) {
    return String.valueOf(decodeText(text));
  }

  /** Base-64 text of the value, read as unsigned. */
  public static String encodeInt(int value) {
    StringBuilder text = new StringBuilder();
    long rest = value & 0xffffffffL;
    do {
      text.insert(0, BASE64_CHARS.charAt((int) (rest % 64)));
      rest /= 64;
    } while (rest > 0);
    return text.toString();
  }

  public static String encodeNumber(int value) {
    return encodeInt(value);
  }

  public static String formatDeviceId(int deviceId) {
    return encodeInt(deviceId);
  }

  public static int parseId(String text) {
    return decodeText(text);
  }

  /** Luhn (mod 10) check digit of the digits in text; other characters are skipped. */
  public static int computeCheckDigit(String text) {
    int sum = 0;
    boolean doubled = true;
    for (int i = text.length() - 1; i >= 0; i--) {
      char ch = text.charAt(i);
      if (ch < '0' || ch > '9') {
        continue;
      }
      int digit = ch - '0';
      if (doubled) {
        digit *= 2;
        if (digit > 9) {
          digit -= 9;
        }
      }
      sum += digit;
      doubled = !doubled;
    }
    return (10 - sum % 10) % 10;
  }
}
