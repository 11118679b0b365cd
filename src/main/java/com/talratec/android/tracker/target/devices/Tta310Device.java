package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for TTA-310 device. Its features are those of the Pointer 2005 and 2008; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class Tta310Device extends TargetProfile {

  private static Tta310Device instance;

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static Tta310Device getInstance() {
    if (instance == null) {
      instance = new Tta310Device();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private Tta310Device() {
    // Features
    mapEnabled = true;
    reverseGeocode = true;
    tlsEnabled = true;
    legacy = true;
    smsSupported = true;
    experimental = false;
    speedCodes = modeOrder;
    compressedUpload = true;
  }

  @Override
  public final String getProfileName() {
    return "TTA-310";
  }

  @Override
  public final String getDescription() {
    return "Tracker TTA-310";
  }

  @Override
  public final int getId() {
    return 20;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
