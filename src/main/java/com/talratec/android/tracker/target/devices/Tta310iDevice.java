package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for TTA310i device. Its features are those of the Pointer 2005 and 2008; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class Tta310iDevice extends TargetProfile {

  private static Tta310iDevice instance;

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static Tta310iDevice getInstance() {
    if (instance == null) {
      instance = new Tta310iDevice();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private Tta310iDevice() {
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
    return "TTA310i";
  }

  @Override
  public final String getDescription() {
    return "Tracker TTA310i";
  }

  @Override
  public final int getId() {
    return 21;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
