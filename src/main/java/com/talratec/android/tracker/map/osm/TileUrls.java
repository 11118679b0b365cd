/*
 * Builds the relative request for one tile of an OsmTileSource, picking the form by the source's
 * type: a z/x/y.png path or a WMTS GetTile query string.
 */
package com.talratec.android.tracker.map.osm;

import java.util.Locale;

/**
 * Provider-specific request builder for OSM tiles.
 */
public final class TileUrls {

    /**
     * For a source not of type 4, zoom 12 and tile (2345, 1234) give "12/2345/1234.png"; neither
     * form carries a host part.
     */
    public static String tileUrl(final OsmTileSource source, final int tileX, final int tileY) {
        final StringBuffer request = new StringBuffer();
        // Type 4 sources are requested through a WMTS GetTile query, all others by a z/x/y path
        if (source.getType() != 4) {
            return String.format(Locale.ROOT, "%d/%d/%d.png", source.getZoomLevel(), tileX, tileY);
        } else {
            request.append("service/wmts?");
            request.append("request=GetTile&");
            request.append("version=1.0.0&");
            request.append("service=wmts&");
            // The Layer value comes from getStyle(), not getLayer(); TileRow takes the y index and
            // TileCol the x index.
            request.append("Layer=").append(source.getStyle()).append("&");
            request.append("Style=default&");
            request.append("TileMatrixSet=WGS84_Pseudo-Mercator&");
            request.append("TileRow=").append(tileY).append("&");
            request.append("TileCol=").append(tileX).append("&");
            request.append("TileMatrix=WGS84_Pseudo-Mercator:").append(source.getZoomLevel()).append("&");
            request.append("Format=image/png");
        }

        return request.toString();
    }
}
