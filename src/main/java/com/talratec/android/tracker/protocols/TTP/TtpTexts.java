package com.talratec.android.tracker.protocols.TTP;

/**
 * Power mode texts by position, for power modes 0, 1, 3, 4 and 5; each is the matching
 * TtpMessageEncoder message.
 */
public final class TtpTexts {

  private TtpTexts() {
  }

  /** Power mode 0: GPS and GSM off. */
  public static String first() {
    return TtpMessageEncoder.getPowerOffMessage();
  }

  /** Power mode 1: full power. */
  public static String second() {
    return TtpMessageEncoder.getFullPowerMessage();
  }

  /** Power mode 3: half power. */
  public static String third() {
    return TtpMessageEncoder.getHalfPowerMessage();
  }

  /** Power mode 4: GSM off. */
  public static String fourth() {
    return TtpMessageEncoder.getGsmOffMessage();
  }

  /** Power mode 5: automatic. */
  public static String fifth() {
    return TtpMessageEncoder.getAutoPowerMessage();
  }
}
