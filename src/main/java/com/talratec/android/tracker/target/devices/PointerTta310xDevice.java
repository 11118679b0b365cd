package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Pointer TTA310x device. Its features are those of the Pointer 2005 and 2008; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class PointerTta310xDevice extends TargetProfile {

  private static PointerTta310xDevice instance;

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static PointerTta310xDevice getInstance() {
    if (instance == null) {
      instance = new PointerTta310xDevice();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private PointerTta310xDevice() {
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
    return "Pointer TTA310x";
  }

  @Override
  public final String getDescription() {
    return "Pointer TTA310x";
  }

  @Override
  public final int getId() {
    return 24;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
