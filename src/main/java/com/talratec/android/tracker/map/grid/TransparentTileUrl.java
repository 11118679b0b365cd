package com.talratec.android.tracker.map.grid;

import com.talratec.android.tracker.map.MapTileRequest;

/**
 * Transparent tile query string builder
 */
public final class TransparentTileUrl {

    /**
     * Build query string
     *
     * @param tile       dynamic tile instance
     * @param zoom       zoom
     * @param tileSizePx tile width and height
     * @param deviceId   device id
     * @return query string
     */
    public static final String buildUrl(MapTileRequest tile, int zoom, int tileSizePx, String deviceId) {
        // Coordinates use the same x/y order and decimal point handling as DeviceTileUrl; zoom and
        // tile size are passed in by the caller instead of taken from a grid.
        return String.format(
                "?devId=%s&x=%s&y=%s&zoom=%d&width=%d&height=%d&type=4&copyright=0&coordsys=2&projection=2&transparent_layers=53007",
                deviceId,
                String.valueOf(tile.getPoint().getLatitude()).replace(',', '.'),
                String.valueOf(tile.getPoint().getLongitude()).replace(',', '.'),
                zoom,
                tileSizePx,
                tileSizePx);
    }

}
