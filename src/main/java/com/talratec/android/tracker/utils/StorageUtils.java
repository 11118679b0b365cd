package com.talratec.android.tracker.utils;

import android.os.Environment;

import java.io.File;

/**
 * Storage space queries.
 */
public final class StorageUtils {

  private StorageUtils() {
  }

  /** Returns the space available to the app on the external storage, in megabytes. */
  public static long getFreeExternalSpace() {
    final File dir = Environment.getExternalStorageDirectory();
    if (dir == null) {
      return 0;
    }
    return dir.getUsableSpace() / (1024L * 1024L);
  }
}
