package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Super Boazu device. Its features are those of the Boazu; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class SuperBoazuDevice extends TargetProfile {

  private static SuperBoazuDevice instance;

  /**
   * Seconds, from one minute to sixteen hours, as for the Boazu.
   */
  private static final long[] boazuIntervals = {60, 300, 900, 3600, 2 * 3600, 4 * 3600, 12 * 3600,
      16 * 3600};

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static SuperBoazuDevice getInstance() {
    if (instance == null) {
      instance = new SuperBoazuDevice();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private SuperBoazuDevice() {
    // Features
    usable = false;
    gprsSupported = true;
    protocolVersion = 2;
    extendedTimeouts = true;
    reverseGeocode = true;
    tlsEnabled = true;
    smsSupported = true;
    legacy = true;
    signalThreshold = 60;
    responseDelay = 20;
    gprsPeriod = -1;
    maxAttempts = 15;
    intervals = boazuIntervals;
    experimental = false;
    speedCodes = modeOrder;
  }

  @Override
  public final String getProfileName() {
    return "Super Boazu";
  }

  @Override
  public final String getDescription() {
    return "Tracker Super Boazu";
  }

  @Override
  public final int getId() {
    return 34;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
