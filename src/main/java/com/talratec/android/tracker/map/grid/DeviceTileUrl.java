package com.talratec.android.tracker.map.grid;

import com.talratec.android.tracker.map.MapTileRequest;

/**
 * Static helper class to build tile request query strings
 */
public final class DeviceTileUrl {

    /**
     * Build url
     *
     * @param tile     tile instance
     * @param grid     grid
     * @param deviceId device id
     * @return query string
     */
    public static final String buildUrl(MapTileRequest tile, TileGrid grid, String deviceId) {
        // Latitude goes into x and longitude into y. The comma replacement keeps a decimal point
        // when the default locale formats numbers with a comma.
        return String.format(
                "?devId=%s&x=%s&y=%s&zoom=%d&width=%d&height=%d&type=2&copyright=0&coordsys=0&projection=0",
                deviceId,
                String.valueOf(tile.getPoint().getLatitude()).replace(',', '.'),
                String.valueOf(tile.getPoint().getLongitude()).replace(',', '.'),
                grid.getScaledTileSize(),
                grid.getTileSizePx(),
                grid.getTileSizePx());
    }

}
