package com.talratec.android.tracker.map.grid;

import android.graphics.Point;
import android.graphics.PointF;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTile;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map grid of cached tiles
 */
public final class TileGrid implements MapProjection {

    /**
     * Null when logging is disabled; only use it inside the loggingEnabled checks.
     */
    private final Logger log = (TrackerConstants.loggingEnabled) ? LoggerFactory.getLogger("ScaleGM") : null;

    private final String layerName;
    private final String dirPath;
    private final int zoomLevel;
    private final double resolution;

    private int offsetX = 0;
    private int offsetY = 0;

    private final double tileSpan;

    private boolean scanned = false;
    private boolean loaded = false;

    private Hashtable<String, MapTile> tiles = null;
    private BoundingBox bounds = null;

    private final int layerVersion;
    private long originTime = Long.MAX_VALUE;
    private GeoPoint origin;
    private final int scale;
    private final boolean usePb;

    /**
     * Build new scale
     *
     * @param zoom       zoom
     * @param dir        directory
     * @param scale      scale
     * @param name       displayed name
     * @param resolution resolution multiplier
     * @param usePb      also delete tiles in the "pb" subfolder
     */
    public TileGrid(int zoom, String dir, int scale, String name, int resolution, boolean usePb) {
        this.zoomLevel = zoom;

        this.scale = scale;
        this.resolution = resolution;
        this.layerName = name;

        this.layerVersion = 1;

        // Tiles are read from a fixed "gm/240/1/<scale>/" subfolder, so dir must end with a
        // separator.
        this.dirPath = dir + "gm/240/1/" + scale + "/";

        this.tiles = new Hashtable<String, MapTile>();

        // One tile covers 240 pixels, so a tile spans resolution times 240 map units; for example,
        // resolution 2 gives a span of 480.
        this.tileSpan = this.resolution * 240.0;

        this.usePb = usePb;
    }

    /**
     * Returns the layer name.
     *
     * @return layer name
     */
    @Override
    public final String getName() {
        return layerName;
    }


    /**
     * Resolution multiplier
     *
     * @return resolution
     */
    @Override
    public final double getScale() {
        return resolution;
    }

    /**
     * Convert screen coordinates to tile indices
     *
     * @param x     x coordinate to be converted.
     * @param y     y coordinate to be converted.
     * @param reuse a Point to save the result into.
     * @return the given point.
     */
    @Override
    public final Point toScreenPoint(float x, float y, Point reuse) {
        if (null == reuse) {
            reuse = new Point();
        }

        // Pixels are converted to tile indices by dividing by the 240 pixel tile size and
        // truncating toward zero; for example, 500 gives 2 and -100 gives 0.
        reuse.x = (int) (x / 240.0F);
        reuse.y = (int) (y / 240.0F);
        return reuse;
    }

    @Override
    public final int hashCode() {
        // Equality and hash use only the version and tile span; the hash uses the truncated span,
        // which is consistent with equals because equal spans give equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + layerVersion;
        result = prime * result + (int) tileSpan;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TileGrid other = (TileGrid) obj;
        if (layerVersion != other.layerVersion)
            return false;
        return tileSpan == other.tileSpan;
    }

    /**
     * Current horizontal tile offset (x).
     *
     * @return horizontal offset
     */
    @Override
    public final int getTileWidth() {
        return offsetX;
    }

    /**
     * Current vertical tile offset (y).
     *
     * @return vertical offset
     */
    @Override
    public final int getTileHeight() {
        return offsetY;
    }

    /**
     * Converts the given tile indices to a {@link GeoPoint}
     *
     * @param x tile index
     * @param y tile index
     * @return the {@link GeoPoint}
     */
    @Override
    public final GeoPoint tileToGeo(int x, int y) {

        if (null != this.origin) {
            // GeoPoint latitude holds the northing and longitude the easting: rows step down from
            // the origin, columns step right, and the result is the center of the tile.
            double latitude = this.origin.getLatitude() - (y) * tileSpan - tileSpan / 2D;
            double longitude = this.origin.getLongitude() + (x) * tileSpan + tileSpan / 2D;
            return new GeoPoint(
                    2,
                    latitude,
                    longitude);
        }

        return null;
    }

    /**
     * snap to tile
     *
     * @param point point
     * @return tile
     */
    public final GeoPoint snapToTile(GeoPoint point) {
        if (null != this.origin) {
            // The half-tile shift cancels the rounding in latToTileY and lonToTileX, so the point
            // snaps to the tile that contains it and not to the nearest tile corner.
            int ty = latToTileY(point.getLatitude() + tileSpan / 2D);
            int tx = lonToTileX(point.getLongitude() - tileSpan / 2D);

            double latitude = this.origin.getLatitude() - (ty) * tileSpan - tileSpan / 2D;
            double longitude = this.origin.getLongitude() + (tx) * tileSpan + tileSpan / 2D;
            return new GeoPoint(
                    2,
                    latitude,
                    longitude);
        }

        return point;
    }

    private final static double LAT_OFFSET = 0.5;

    /**
     * Convert geo lon to tile index
     *
     * @param lon longitude
     * @return tile index
     */
    @Override
    public final int lonToTileX(double lon) {
        if (null != origin) {
            double offset = LAT_OFFSET;
            // Adding 0.5 for positive values and -0.5 for negative values, then truncating, rounds
            // half away from zero; for example, 1.6 gives 2 and -1.6 gives -2.
            double longitude = (lon - origin.getLongitude()) / tileSpan;

            if (longitude < 0D) {
                offset = -LAT_OFFSET;
            }

            return (int) (longitude + offset);
        }

        return 0;
    }

    /**
     * Convert geo lat to tile index
     *
     * @param lat latitude
     * @return tile index
     */
    @Override
    public final int latToTileY(double lat) {
        if (null != origin) {
            double offset = LAT_OFFSET;
            double latitude = (origin.getLatitude() - lat) / tileSpan;

            if (latitude < 0D) {
                offset = -LAT_OFFSET;
            }

            return (int) (latitude + offset);
        }

        return 0;
    }

    /**
     * Get tile index point at
     *
     * @param point     point
     * @param tileScale tile scale
     * @param fixedSize fixed
     * @return tile number
     */
    @Override
    public final int getTileIndexAt(LocationProvider point, float tileScale, int fixedSize) {
        // Zoom level 2 is the only level this grid serves, and Integer.MIN_VALUE tells the caller
        // that no index could be computed.
        if (null != origin && null != point && point.getZoomLevel() == 2) {
            double latitude = MapConstants.ORIGIN_WEB.getLongitude() - point.getLongitude();
            double longitude = MapConstants.ORIGIN_WEB.getLongitude() - origin.getLongitude() - latitude;

            // Offset
            double a = ((240 * fixedSize) * tileScale);
            double v = longitude / tileSpan;

            // tilesize
            v = (v * 240.0);
            v = (v * tileScale) - a;

            return (int) v;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Get tile index on Y
     *
     * @param point     point
     * @param tileScale scale
     * @param fixedSize fixed units
     * @return index
     */
    @Override
    public final int getTileIndexForView(LocationProvider point, float tileScale, int fixedSize) {
        if (null != origin && null != point && point.getZoomLevel() == 2) {
            double latitude = MapConstants.ORIGIN_WEB.getLatitude() - point.getLatitude();
            double longitude = origin.getLatitude() - MapConstants.ORIGIN_WEB.getLatitude() + latitude;

            // Offset
            double a = ((240 * fixedSize) * tileScale);
            double v = longitude / tileSpan;

            // tilesize
            v = (v * 240.0);
            v = (v * tileScale) - a;

            return (int) v;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Scales a distance by the tile size, relative to the resolution.
     *
     * @param mapPosition not used.
     * @param zoom        the value to be scaled.
     * @param tileSize    the size of the tile.
     * @return the scaled value.
     */
    @Override
    public final double toPixelCoordinate(double mapPosition, double zoom, float tileSize) {
        // The result is zoom divided by resolution, times tileSize; for example, 480 with
        // resolution 2 and size 240 gives 57600.
        double point = zoom / this.getScale() * tileSize;
        return point;
    }

    @Override
    public final PointF toScreenPointF(LocationProvider latLngPoint) {
        PointF point = new PointF();
        GeoPoint lks = CoordinateConverter.toLksPoint(latLngPoint);
        if (null != lks) {
            // The y axis grows downward, so it is ORIGIN_WEB minus the point, divided by the span
            // and multiplied by 240 pixels.
            point.y = (float) ((MapConstants.ORIGIN_WEB.getLatitude() - lks.getLatitude()) / tileSpan * 240.0);
            point.x = (float) ((lks.getLongitude() - MapConstants.ORIGIN_WEB.getLongitude()) / tileSpan * 240.0);
            return point;
        }
        return null;
    }

    /**
     * Convert point to geodata
     *
     * @param x x
     * @param y y
     * @return geopoint
     */
    @Override
    public final GeoPoint screenToGeo(float x, float y) {
        GeoPoint result = new GeoPoint(0.0, 0.0);

        double latGrid = MapConstants.ORIGIN_WEB.getLatitude() - tileSpan * y / 240D;
        double lonGrid = MapConstants.ORIGIN_WEB.getLongitude() + tileSpan * x / 240D;

        final GeoPoint p = CoordinateConverter.gridToWgs84Coords(latGrid, lonGrid);
        result.setLongitude(p.getLongitude());
        result.setLatitude(p.getLatitude());
        return result;
    }

    /**
     * Find tile at index, relative to the current offset
     *
     * @param x horizontal index relative to the offset
     * @param y vertical index relative to the offset
     * @return tile or null
     */
    public final MapTile findTile(int x, int y) {
        // Indices are shifted by the scroll offset set through isTileVisible; keys have the form
        // "x_y".
        int xi = offsetX + (int) x;
        int yi = offsetY + (int) y;
        String key = xi + "_" + yi;
        if (tiles.containsKey(key)) {
            return tiles.get(key);
        }

        return null;
    }

    /**
     * Get tile at
     *
     * @param x point
     * @param y point
     * @return tile
     */
    @Override
    public final MapTile getTileAt(int x, int y) {
        String key = x + "_" + y;
        if (tiles.containsKey(key)) {
            return tiles.get(key);
        }

        return null;
    }

    /**
     * Scroll event
     *
     * @param x new x offset
     * @param y new y offset
     * @return is modified
     */
    @Override
    public final boolean isTileVisible(int x, int y) {
        // This records a scroll offset despite its name, and returns true only when the offset
        // changed.
        if (offsetX == x && offsetY == y) {
            return false;
        }

        offsetX = x;
        offsetY = y;
        return true;
    }

    /**
     * Add tile to the grid
     *
     * @param tile      tile
     * @param geoOrigin origin, used when no origin is set yet
     * @return true if a tile with the same key was replaced
     */
    public final boolean addTile(MapTile tile, GeoPoint geoOrigin) {
        // The first origin set is kept; a later geoOrigin is ignored.
        if (null == origin) {
            origin = geoOrigin;
        }

        extendBounds(tile.bounds);

        if (null == tiles) {
            tiles = new Hashtable<String, MapTile>();
        }

        /**
         * Replace or add tile
         */
        return tiles.put(tile.tileKey(), tile) != null;
    }

    /**
     * Scan for cached tiles
     *
     * @return is loaded
     */
    public final boolean loadTiles2() {
        /**
         * Initialize ?
         */
        if (!scanned) {
            /**
             * One time scan
             */
            scanned = true;

            /**
             * Get directory
             */
            File dir = new File(dirPath);

            /**
             * Load tiles
             */
            File[] files = dir.listFiles();
            if (null != files) {
                final int length = files.length;

                for (int i = 0; i < length; i++) {
                    File f = files[i];

                    if (null != f) {
                        long mod = f.lastModified();
                        // The first pass picks the top-left corner of the oldest parsable tile as
                        // the origin, so tile indices are relative to it.
                        if (mod < originTime) {
                            final String fileName = f.getName();

                            /**
                             * Range
                             */
                            BoundingBox range = parseTileBox(fileName);

                            if (null != range) {
                                /**
                                 * Oldest tile so far
                                 */
                                originTime = mod;

                                /**
                                 * Replace origin
                                 */
                                origin = range.getTopLeft();
                            }
                        }
                    }
                }

                if (TrackerConstants.loggingEnabled) {
                    log.debug("loadTiles() origin date " + originTime);
                }

                // The second pass needs the final origin from the first pass, because lonToTileX
                // and latToTileY depend on it.
                for (int i = 0; i < length; i++) {
                    File f = files[i];

                    if (null != f) {
                        final String fileName = f.getName();

                        /**
                         * Range
                         */
                        BoundingBox range = parseTileBox(fileName);

                        if (null != range) {
                            /**
                             * Tile name without extension
                             */
                            String tn = fileName.substring(0, fileName.length() - 4);

                            /**
                             * Tile indices
                             */
                            int sx = lonToTileX(range.getLeft());
                            int sy = latToTileY(range.getTop());

                            /**
                             * New tile
                             */
                            MapTile tile = new MapTile(range, tn, sx, sy);

                            /**
                             * Calculate final bounds
                             */
                            extendBounds(range);

                            /**
                             * Append tile
                             */
                            tiles.put(tile.tileKey(), tile);
                        }
                    }
                }
            }

            loaded = true;
            return true;
        }

        return true;
    }

    /**
     * Build or extend bounds used for scroll action
     *
     * @param range tile range
     */
    private void extendBounds(BoundingBox range) {
        if (null == bounds) {
            bounds = new BoundingBox(range);
        } else {
            bounds.union(range);
        }
    }

    /**
     * Parse tile range from file name
     *
     * @param fileName file name
     * @return range
     */
    private static BoundingBox parseTileBox(String fileName) {
        if (null != fileName) {
            try {
                int i = 0;
                int n = fileName.indexOf('_', i);

                double minN = MeasureUtils.decodeDouble(fileName.substring(i, n));

                i = n + 1;
                n = fileName.indexOf('_', i);

                double minE = MeasureUtils.decodeDouble(fileName.substring(i, n));

                i = n + 1;
                n = fileName.indexOf('_', i);

                double maxN = MeasureUtils.decodeDouble(fileName.substring(i, n));

                i = n + 1;
                n = fileName.indexOf('.', i);

                double maxE = MeasureUtils.decodeDouble(fileName.substring(i, n));

                /**
                 * New range here ...
                 */
                return new BoundingBox((minE), (maxN), maxE, (minN));
            } catch (Exception e) {

                return null;
            }
        }

        return null;
    }

    /**
     * Grid version
     *
     * @return version
     */
    public final int version() {
        return layerVersion;
    }

    /**
     * Find tile at
     *
     * @param point point
     * @return tile
     */
    public final MapTile findTileAt(GeoPoint point) {
        // The overall bounds are checked first as a quick rejection before the linear search
        // through all tiles.
        if (null != tiles && null != bounds && bounds.contains(point)) {
            Enumeration<MapTile> tt = tiles.elements();
            while (tt.hasMoreElements()) {
                MapTile t = tt.nextElement();
                if (null != t && null != t.bounds && t.bounds.contains(point)) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Get scale source folder
     *
     * @return file path
     */
    public final String getDirPath() {
        return dirPath;
    }

    /**
     * Not used by grids
     *
     * @param appTitle ignored
     */
    @Override
    public final void setAttribution(String appTitle) {
    }

    /**
     * Scale level
     *
     * @return level
     */
    @Override
    public final int getZoom() {
        return zoomLevel;
    }

    /**
     * Not used by grids
     *
     * @param name ignored
     */
    @Override
    public final void setName(String name) {
    }

    /**
     * Not used by grids
     *
     * @param copyright ignored
     */
    @Override
    public final void setCopyright(String copyright) {
    }

    /**
     * Check whether the point can be converted to a valid grid point
     *
     * @param point point
     * @return is inside
     */
    @Override
    public final boolean containsPoint(GeoPoint point) {

        if (null != point) {
            GeoPoint lks = CoordinateConverter.toLksPoint(point);
            return (null != lks && lks.isValid());
        }
        return false;
    }

    /**
     * Tile size in pixels.
     *
     * @return always 240
     */
    @Override
    public final int getTileSizePx() {
        return 240;
    }

    /**
     * Returns the maximum allowed zoom-level.
     *
     * @return always 2
     */
    @Override
    public final int getMaxZoom() {
        return 2;
    }

    /**
     * Not used by grids
     *
     * @param userAgent ignored
     */
    @Override
    public final void setUserAgent(String userAgent) {
    }

    /**
     * Tile span, truncated to an int.
     *
     * @return tile span
     */
    public final int getScaledTileSize() {
        return (int) tileSpan;
    }

    /**
     * Always false for grids
     *
     * @return is URL overlay
     */
    @Override
    public final boolean isOnline() {
        return false;
    }

    @Override
    public final int getProviderId() {
        return 2;
    }

    /**
     * Whether tiles in the "pb" subfolder are deleted too
     *
     * @return flag
     */
    public final boolean usesPb() {
        return usePb;
    }

    /**
     * Not used by grids
     *
     * @param urlTemplate template
     */
    @Override
    public final void setUrlTemplate(String urlTemplate) {
    }

    /**
     * Delete tile from the map
     *
     * @param tile tile
     */
    public final void deleteTile(MapTile tile) {
        if (null != tile) {
            // The file path must match the names that loadTiles2 scans, so ".dat" here has to
            // match the files kept in dirPath.
            File t = new File(dirPath + tile.getName() + ".dat");
            if (t.exists()) {
                t.delete();
            }

            if (usePb) {
                File p = new File(dirPath + "pb/" + tile.getName() + ".dat");
                if (p.exists()) {
                    p.delete();
                }
            }

            // The entry is removed from the map even when the file was already gone.
            this.tiles.remove(tile.tileKey());
        }
    }

    /**
     * Add tile to the grid
     *
     * @param tile tile
     */
    @Override
    public final void addTile(MapTile tile) {
        addTile(tile, origin);
    }

    /**
     * Always enabled
     *
     * @return true
     */
    @Override
    public final boolean isCacheEnabled() {
        return true;
    }

    /**
     * Get the URL template used by this tile provider.
     *
     * @return always null for grids
     */
    @Override
    public final String getUrl() {
        return null;
    }

    /**
     * Get offset for grid
     *
     * @return offset
     */
    @Override
    public final double getOffset() {
        return 0.0;
    }
}
