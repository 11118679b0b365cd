/*
 * Formats a tile's relative z/x/y.png path, e.g. zoom 12, tile (2345, 1234) gives
 * "12/2345/1234.png".
 */
package com.talratec.android.tracker.map.outdooractive;

import java.util.Locale;

/**
 * Provider-specific request builder for OutdoorActive tiles.
 */
public final class TilePaths {

    public static String tilePath(final int zoom, final int tileX, final int tileY) {
        return String.format(Locale.ROOT, "%d/%d/%d.png", zoom, tileX, tileY);
    }
}
