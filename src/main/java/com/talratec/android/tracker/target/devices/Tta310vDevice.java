package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for TTA310v device. Its features are those of the Pointer 2005 and 2008; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class Tta310vDevice extends TargetProfile {

  private static Tta310vDevice instance;

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static Tta310vDevice getInstance() {
    if (instance == null) {
      instance = new Tta310vDevice();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private Tta310vDevice() {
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
    return "TTA310v";
  }

  @Override
  public final String getDescription() {
    return "Tracker TTA310v";
  }

  @Override
  public final int getId() {
    return 23;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
