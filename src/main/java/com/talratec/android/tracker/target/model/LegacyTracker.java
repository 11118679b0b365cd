package com.talratec.android.tracker.target.model;

import android.graphics.Color;

/**
 * A phone client (kind 2, device types 1 to 19), which may allow positioning by SMS.
 */
public final class LegacyTracker extends TrackerBase {

  /**
   * @param locAuth 1 when positioning by SMS is allowed.
   */
  public LegacyTracker(int targetId, int deviceType, String name, int colorInline,
      int colorOutline, String phoneNumber, int iconId, int locAuth) {
    super(targetId, 2, deviceType, name, colorInline, colorOutline, phoneNumber, iconId);
    setSmsPositioningAllowed(locAuth == 1);
  }

  /**
   * A new client: no id yet and the default colors (cyan and black) that get replaced by a free
   * pair when it is added.
   */
  public LegacyTracker(int deviceType, String displayName, String phoneNumber) {
    this(-1, deviceType, displayName, Color.CYAN, Color.BLACK, phoneNumber, -1, 0);
  }

  public LegacyTracker(int deviceType) {
    this(deviceType, null, null);
  }

  /**
   * Whether positioning by SMS is allowed (stored as loc_auth).
   */
  @Override
  public boolean isLocked() {
    return isSmsPositioningAllowed();
  }
}
