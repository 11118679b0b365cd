package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Pointer PM 2013 device. Its features are those of the Pointer Magnum and the 2013 G400 trackers; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class PointerPm2013Device extends TargetProfile {

  private static PointerPm2013Device instance;

  private static final int[] defaultOrder = {0, 1, 2, 3, 4};
  private static final int[] altOrder = {1, 0, 3, 4, 5};

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static PointerPm2013Device getInstance() {
    if (instance == null) {
      instance = new PointerPm2013Device();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private PointerPm2013Device() {
    // Features
    offlineMode = true;
    courseCodes = defaultOrder;
    batchUpload = true;
    ackRequired = true;
    pollingEnabled = true;
    reverseGeocode = true;
    mapEnabled = true;
    protocolVersion = 2;
    scale = 1.5;
    extendedTimeouts = true;
    hasStatus = true;
    speedCodes = altOrder;
    tlsEnabled = true;
    smsSupported = true;
    legacy = true;
    compressedUpload = true;
    retryOnFail = true;
    experimental = true;
    gsmFallback = false;
    wifiEnabled = true;
    cellTracking = true;
    batterySaver = true;
  }

  @Override
  public final String getProfileName() {
    return "Pointer PM 2013";
  }

  @Override
  public final String getDescription() {
    return "Pointer PM 2013";
  }

  @Override
  public final int getId() {
    return 41;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
