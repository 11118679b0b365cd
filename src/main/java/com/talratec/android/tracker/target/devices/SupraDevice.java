package com.talratec.android.tracker.target.devices;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Contains profile definitions for Supra device. Its features are those of the G500 and G1000 trackers; no
 * firmware-dependent commands are listed, so supportsCommand stays false.
 */
public final class SupraDevice extends TargetProfile {

  private static SupraDevice instance;

  private static final int[] defaultOrder = {0, 1, 2, 3, 4};
  private static final int[] altOrder = {3, 1, 0, 4};

  /**
   * Lazily creates the single instance without synchronization.
   */
  public static SupraDevice getInstance() {
    if (instance == null) {
      instance = new SupraDevice();
    }
    return instance;
  }

  /**
   * Fields not set here keep the defaults from TargetProfile.
   */
  private SupraDevice() {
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
    gsmFallback = true;
    wifiEnabled = true;
    cellTracking = true;
    driverLogin = true;
    geofenceEnabled = true;
    batterySaver = true;
  }

  @Override
  public final String getProfileName() {
    return "Supra";
  }

  @Override
  public final String getDescription() {
    return "Tracker Supra";
  }

  @Override
  public final int getId() {
    return 44;
  }

  /**
   * No firmware string is known for this device.
   */
  @Override
  public final String getHelpUrl() {
    return null;
  }
}
