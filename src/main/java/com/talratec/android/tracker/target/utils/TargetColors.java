package com.talratec.android.tracker.target.utils;

import android.graphics.Color;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Static helpers for target colors: the track color pairs handed out to new trackers, the
 * Bundle/JSON conversion of target group entries, and the levels and colors of the signal,
 * satellite and battery bars.
 */
public final class TargetColors {

  /**
   * Fill and stroke pairs given to new trackers, the same pairs the track color screen offers.
   */
  private static final int[][] PAIRS = {
      {0xFF663380, 0xFF00FFCC}, {0xFF213100, 0xFFFF6CDA}, {0xFF4C4C00, 0xFFFFFF4D},
      {0xFF1F1F4C, 0xFFFF5C33}, {0xFF000066, 0xFF4DFF4D}, {0xFF4C0000, 0xFFFF3300}};

  /**
   * Number of targets using each pair.
   */
  private static final int[] useCounts = new int[PAIRS.length];

  /**
   * Bar levels: -1 no value, 1 low, 2 medium, 3 good.
   */
  private static final int LEVEL_NONE = -1;
  private static final int LEVEL_LOW = 1;
  private static final int LEVEL_MEDIUM = 2;
  private static final int LEVEL_GOOD = 3;

  private TargetColors() {
  }

  /**
   * Hands out the least used pair, the first one on a tie, and counts it as used.
   *
   * @return a new array {fill, stroke}.
   */
  public static synchronized int[] nextFreeColors() {
    int best = 0;
    for (int i = 1; i < PAIRS.length; i++) {
      if (useCounts[i] < useCounts[best]) {
        best = i;
      }
    }
    useCounts[best]++;
    return new int[] {PAIRS[best][0], PAIRS[best][1]};
  }

  /**
   * Same as nextFreeColors; never null.
   */
  public static int[] nextColors() {
    return nextFreeColors();
  }

  /**
   * Counts a pair already held by a target as used; pairs not in the palette are ignored.
   */
  public static synchronized void registerColors(int fill, int stroke) {
    int i = indexOf(fill, stroke);
    if (i != -1) {
      useCounts[i]++;
    }
  }

  /**
   * Gives a pair back when its target goes away.
   */
  public static synchronized void releaseColors(int fill, int stroke) {
    int i = indexOf(fill, stroke);
    if (i != -1 && useCounts[i] > 0) {
      useCounts[i]--;
    }
  }

  private static int indexOf(int fill, int stroke) {
    for (int i = 0; i < PAIRS.length; i++) {
      if (PAIRS[i][0] == fill && PAIRS[i][1] == stroke) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Bundle of a JSON object whose values are ints, longs, doubles, booleans or strings; null and
   * nested values are left out.
   */
  public static Bundle toBundle(JSONObject object) {
    Bundle bundle = new Bundle();
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = object.opt(key);
      if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        bundle.putLong(key, (Long) value);
      } else if (value instanceof Double) {
        bundle.putDouble(key, (Double) value);
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof String) {
        bundle.putString(key, (String) value);
      }
    }
    return bundle;
  }

  /**
   * Value of a Bundle entry as it can be put into a JSON object; null becomes JSON null.
   */
  public static Object toJsonValue(Object value) {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof Integer || value instanceof Long || value instanceof Double
        || value instanceof Boolean || value instanceof String) {
      return value;
    }
    if (value instanceof Float) {
      return ((Float) value).doubleValue();
    }
    return value.toString();
  }

  /**
   * Level of a satellite count: under 4 low, under 7 medium, otherwise good.
   */
  public static int satelliteLevel(int satellites) {
    if (satellites < 0) {
      return LEVEL_NONE;
    } else if (satellites < 4) {
      return LEVEL_LOW;
    } else if (satellites < 7) {
      return LEVEL_MEDIUM;
    }
    return LEVEL_GOOD;
  }

  public static int levelForCount(int count) {
    return satelliteLevel(count);
  }

  /**
   * Level of a GSM signal given as -dBm (MeasureUtils.toDbm): 101 and weaker low, 87 and weaker
   * medium, otherwise good; -1 means no value.
   */
  public static int signalLevel(int dbm) {
    if (dbm < 0) {
      return LEVEL_NONE;
    } else if (dbm >= 101) {
      return LEVEL_LOW;
    } else if (dbm >= 87) {
      return LEVEL_MEDIUM;
    }
    return LEVEL_GOOD;
  }

  public static int levelForDbm(int dbm) {
    return signalLevel(dbm);
  }

  /**
   * Level of a battery percentage: under 50 medium and under the low limit low, the limit being 30
   * for locators and 20 otherwise.
   */
  public static int batteryLevel(int percent, boolean locator) {
    if (percent < 0) {
      return LEVEL_NONE;
    } else if (percent < (locator ? 30 : 20)) {
      return LEVEL_LOW;
    } else if (percent < 50) {
      return LEVEL_MEDIUM;
    }
    return LEVEL_GOOD;
  }

  public static int levelForPercent(int percent, boolean locator) {
    return batteryLevel(percent, locator);
  }

  public static int getLevel(int percent, boolean locator) {
    return batteryLevel(percent, locator);
  }

  /**
   * Bar color of a level: red, yellow, green, or gray for no value.
   */
  public static int colorOf(int level) {
    switch (level) {
      case LEVEL_LOW:
        return Color.RED;
      case LEVEL_MEDIUM:
        return Color.YELLOW;
      case LEVEL_GOOD:
        return Color.GREEN;
      default:
        return Color.GRAY;
    }
  }

  public static int colorForLevel(int level) {
    return colorOf(level);
  }

  public static int getLevelColor(int level) {
    return colorOf(level);
  }
}
