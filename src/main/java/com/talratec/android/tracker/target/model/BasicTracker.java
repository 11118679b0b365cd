package com.talratec.android.tracker.target.model;

import android.graphics.Color;

/**
 * A tracking device (kind 1, device types 20 to 47).
 */
public final class BasicTracker extends TrackerBase {

  public BasicTracker(int targetId, int deviceType, String name, int colorInline,
      int colorOutline, String phoneNumber, int iconId) {
    super(targetId, 1, deviceType, name, colorInline, colorOutline, phoneNumber, iconId);
  }

  /**
   * A new device: no id yet and the default colors (cyan and blue) that get replaced by a free
   * pair when it is added.
   */
  public BasicTracker(int deviceType, String displayName, String phoneNumber) {
    this(-1, deviceType, displayName, Color.CYAN, Color.BLUE, phoneNumber, -1);
  }

  public BasicTracker(int deviceType) {
    this(deviceType, null, null);
  }
}
