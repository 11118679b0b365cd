/*
 * Maps between grid coordinates and pixel or tile positions for a fixed-resolution grid of 256 px
 * tiles, and keeps a table of tiles cached on disk. One tile spans 256 times the resolution in map
 * units. Tile indices count from the supplied origin, while screen-pixel conversions and view
 * offsets count from MapConstants.BOUNDS_EAST. loadTiles scans cacheDir once, turns each file name
 * into a box with parseBoundingBox and places the tile by its west and north edges; findTileAt
 * sees only tiles from that scan or from putTile. Methods that read origin fall back to 0, null,
 * Integer.MIN_VALUE or the unchanged point when it is null.
 */
package com.talratec.android.tracker.map.wms2;

import android.graphics.Point;
import android.graphics.PointF;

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

/**
 * Projection over fixed-resolution grid tiles cached on disk.
 */
public final class MetriaTileSource implements MapProjection {

    /**
     * Reported by getZoom only; the projection arithmetic depends on resolution.
     */
    private final int zoom;

    private int currentX = 0;

    private int currentY = 0;

    /**
     * Grid corner that tile indices count from: columns go right from its longitude and rows go
     * down from its latitude, each by tileDegrees. It may be null.
     */
    private final GeoPoint origin;

    private boolean loaded = false;

    private boolean scanned = false;

    private Hashtable<String, MapTile> tiles = null;

    private BoundingBox bounds = null;

    private final String name;

    /**
     * Map units per pixel; getScale returns it and toPixelCoordinate divides by it.
     */
    private final double resolution;

    private final String cacheDir;

    /**
     * Size of one tile in map units, 256 * resolution: a resolution of 2.0 gives 512.
     */
    private final double tileDegrees;

    private final String key;

    private final String format;

    private final String layer;

    private final String urlTemplate;

    /**
     * Only stored here and reported by isRestrictToBounds.
     */
    private final boolean restrictToBounds;

    public MetriaTileSource(int zoom, String mapName, String source, String key,
                            double resolution, String filePath, String format,
                            boolean restrictToBounds, GeoPoint origin, String urlTemplate) {

        this.zoom = zoom;
        this.name = mapName;
        this.resolution = resolution;
        this.tileDegrees = 256 * this.resolution;

        this.key = key;

        layer = null;

        // Path built from source, layer and the resolution as Java prints a double, for example
        // "2.0", ending with a slash.
        cacheDir = filePath + "metria/wms/256/" + source + "/" + layer + "/" + this.resolution + "/";
        tiles = new Hashtable<String, MapTile>();
        this.format = format;
        this.origin = origin;
        this.restrictToBounds = restrictToBounds;
        this.urlTemplate = urlTemplate;
    }

    @Override
    public final int getZoom() {
        return zoom;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final double getScale() {
        return resolution;
    }

    @Override
    public final Point toScreenPoint(final float x, final float y, Point screenPoint) {
        if (screenPoint == null) {
            screenPoint = new Point();
        }
        // Truncating division by the 256 px tile size turns pixel coordinates into tile indices.
        screenPoint.x = (int) (x / 256.0F);
        screenPoint.y = (int) (y / 256.0F);

        return screenPoint;

    }

    @Override
    public final int getTileSizePx() {
        return 256;
    }

    @Override
    public final int getTileWidth() {
        return currentX;
    }

    @Override
    public final int getTileHeight() {
        return currentY;
    }

    @Override
    public final GeoPoint tileToGeo(int x, int y) {
        if (origin != null) {
            // Returns the tile centre, half a tile right of the column's left edge and below the
            // row's top edge: origin (1000, 0), tileDegrees 512 and tile (1, 0) give lat 744, lon
            // 768. The point is built with type 5, the type getTileIndexAt accepts.
            final double lat = (origin.getLatitude() - (y * tileDegrees) - (tileDegrees / 2));
            final double lon = (origin.getLongitude() + (x * tileDegrees) + tileDegrees / 2);
            return new GeoPoint(5, lat, lon);
        }
        return null;
    }

    @Override
    public final int lonToTileX(double lon) {
        if (origin != null) {
            // Rounds to the nearest index, with halves going away from zero: 2.4 gives 2, 2.6
            // gives 3 and -2.6 gives -3. A point in a column's right half therefore maps to the
            // next column, which is why snapToTile shifts by half a tile first.
            double dx = ((lon - origin.getLongitude()) / tileDegrees);
            if (dx < 0) {
                return (int) (dx - 0.5);
            } else {
                return (int) (dx + 0.5);
            }
        }
        return 0;
    }

    @Override
    public final int latToTileY(double lat) {
        if (origin != null) {
            // Rows count downward from the origin's latitude and use the same rounding.
            double dy = ((origin.getLatitude() - lat) / tileDegrees);
            if (dy < 0) {
                return (int) (dy - 0.5);
            } else {
                return (int) (dy + 0.5);
            }
        }
        return 0;
    }

    @Override
    public final boolean containsPoint(final GeoPoint point) {
        return true;
    }

    @Override
    public final double toPixelCoordinate(final double x, final double y, final float screenScaleFactor) {
        // Only y is used, divided by the resolution and scaled: y = 100, resolution 2 and factor
        // 1.5 give 75.
        return (y / resolution) * screenScaleFactor;
    }

    @Override
    public final int getMaxZoom() {
        return 5;
    }

    @Override
    public final void setName(final String name) {
    }

    @Override
    public final double getOffset() {
        return 0;
    }

    @Override
    public final void setUserAgent(final String userAgent) {
    }

    @Override
    public final void setCopyright(final String copyright) {

    }

    @Override
    public final void setAttribution(final String attribution) {

    }

    @Override
    public final void setUrlTemplate(final String urlTemplate) {

    }

    @Override
    public final boolean isOnline() {
        return false;
    }

    @Override
    public final boolean isCacheEnabled() {
        return true;
    }

    /**
     * Null before any tile is known or outside the union box; otherwise the first tile in
     * Hashtable order whose box holds the point.
     */
    public final MapTile findTileAt(GeoPoint point) {
        if (bounds != null && bounds.contains(point)) {
            Enumeration<MapTile> items = tiles.elements();
            while (items.hasMoreElements()) {
                final MapTile tile = items.nextElement();
                if (tile.bounds.contains(point)) {
                    return tile;
                }
            }
        }
        return null;
    }

    @Override
    public final MapTile getTileAt(int x, int y) {
        // Looks up the key x + "_" + y, so only tiles whose tileKey() has that form are found.
        String key = x + "_" + y;
        if (tiles.containsKey(key)) {
            return tiles.get(key);
        } else {
            return null;
        }
    }

    @Override
    public final boolean isTileVisible(int x, int y) {
        // Returns true only when (x, y) differs from the last call and records it; getTileWidth
        // and getTileHeight report the recorded pair.
        if (currentX != x || currentY != y) {
            currentX = x;
            currentY = y;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final PointF toScreenPointF(LocationProvider location) {

        PointF x = new PointF();

        // Null when toTmPoint can't convert the location. Otherwise x grows with longitude east of
        // BOUNDS_EAST and y with latitude below it, at 256 / tileDegrees, which is 1 / resolution,
        // pixels per unit.
        GeoPoint p = CoordinateConverter.toTmPoint(location);
        if (p != null) {
            x.y = (float) (((MapConstants.BOUNDS_EAST.getLatitude() - p.getLatitude())) / tileDegrees * 256);
            x.x = (float) (((p.getLongitude() - MapConstants.BOUNDS_EAST.getLongitude())) / tileDegrees * 256);
        } else {
            return null;
        }
        return x;
    }

    @Override
    public final GeoPoint screenToGeo(float x, float y) {
        GeoPoint geoPoint = new GeoPoint(0d, 0d);
        // Reverses the pixel arithmetic of toScreenPointF, then converts through fromAlternateGrid
        // with the longitude-derived value passed first.
        GeoPoint point = CoordinateConverter.fromAlternateGrid(
                (MapConstants.BOUNDS_EAST.getLongitude() + ((tileDegrees * x) / 256d)),
                (MapConstants.BOUNDS_EAST.getLatitude() - ((tileDegrees * y) / 256d)));
        geoPoint.setLatitude(point.getLatitude());
        geoPoint.setLongitude(point.getLongitude());
        return geoPoint;
    }

    @Override
    public final int getTileIndexAt(LocationProvider location,
                                    float screenScaleFactor, int index) {
        // Integer.MIN_VALUE marks no result: origin or location is null, or the location's type is
        // not 5.
        int diffY = Integer.MIN_VALUE;

        // pixel offset from the map origin, minus the offset of the tile index
        if (origin != null && location != null
                && location.getType() == 5) {
            final double distanceToOriginY = MapConstants.BOUNDS_EAST
                    .getLongitude()
                    - location.getLongitude();

            // Pixel distance of the location's longitude east of BOUNDS_EAST, minus index whole
            // tiles, all times the scale: 1024 units with tileDegrees 512, index 1 and scale 1
            // give 512 - 256 = 256.
            diffY = (int) ((((-distanceToOriginY / tileDegrees) * 256 * screenScaleFactor)) - (index * 256
                    * screenScaleFactor));

        }

        return diffY;
    }

    @Override
    public final int getTileIndexForView(LocationProvider location,
                                         float screenScaleFactor, int index) {
        int diffX = Integer.MIN_VALUE;

        // pixel offset from the map origin, minus the offset of the tile index
        if (origin != null && location != null
                && location.getType() == 5) {
            final double distanceToOriginX = MapConstants.BOUNDS_EAST
                    .getLatitude()
                    - location.getLatitude();

            // Same computation with latitude measured downward from BOUNDS_EAST.
            diffX = (int) ((((distanceToOriginX / tileDegrees) * 256 * screenScaleFactor)) - (index * 256
                    * screenScaleFactor));

        }

        return diffX;
    }

    @Override
    public final int getProviderId() {
        return 12;
    }

    public final String getKey() {
        return key;
    }

    public final String getUrlTemplate() {
        return urlTemplate;
    }

    public final double getTileDegrees() {
        return tileDegrees;
    }

    public final String getCacheDir() {
        return cacheDir;
    }

    public final boolean putTile(MapTile newTile) {
        // Grows the union bounds, then returns true only when an entry with the same key was
        // replaced.
        extendBounds(newTile.bounds);
        if (tiles == null){
            tiles = new Hashtable<String, MapTile>();
        }
        return tiles.put(newTile.tileKey(), newTile) != null;
    }

    public final boolean loadTiles() {
        if (!loaded) {
            // Set before scanning, so an empty or unreadable directory is not scanned again.
            loaded = true;

            File file = new File(cacheDir);
            File[] files = file.listFiles();
            if (files != null)
                for (File dir : files) {
                    if (dir != null) {
                        final String name = dir.getName();
                        // Entries whose names don't parse as a four-value box are skipped.
                        final BoundingBox bounds = parseBoundingBox(name);
                        if (bounds != null) {
                            // The key drops the last four characters, such as a ".dat" extension.
                            final String tileKey = name.substring(0, name.length() - 4);

                            // Edges within half a tile of a grid line map to that line's index,
                            // because of the rounding in lonToTileX and latToTileY.
                            int x = this.lonToTileX(bounds.getWest());
                            int y = this.latToTileY(bounds.getNorth());

                            final MapTile tile = new MapTile(bounds, tileKey, x, y);
                            extendBounds(bounds);

                            tiles.put(tile.tileKey(), tile);
                        }
                    }
                }
            scanned = true;
            return true;
        } else {
            return true;
        }
    }

    private final void extendBounds(BoundingBox box) {
        if (bounds == null) {
            bounds = new BoundingBox(box);
        } else {
            bounds.extend(box);
        }
    }

    /**
     * Names have the form a_b_c_d.ext, and each value is decoded with MeasureUtils.decodeDouble. A
     * missing separator or a failed decode throws inside the try and yields null, as does a null
     * name.
     */
    private static BoundingBox parseBoundingBox(String name) {
        if (name != null) {
            try {
                int index = 0;

                int next = name.indexOf('_', index);
                final double maxY = MeasureUtils
                        .decodeDouble(name.substring(index, next));
                index = next + 1;
                next = name.indexOf('_', index);
                final double maxX = MeasureUtils
                        .decodeDouble(name.substring(index, next));
                index = next + 1;
                next = name.indexOf('_', index);
                final double minX = MeasureUtils
                        .decodeDouble(name.substring(index, next));
                index = next + 1;
                next = name.indexOf('.', index);
                final double minY = MeasureUtils
                        .decodeDouble(name.substring(index, next));

                // The values, in name order, are read as maxY, maxX, minX, minY and passed to
                // BoundingBox as maxX, minX, minY, maxY.
                return new BoundingBox(maxX, minX, minY, maxY);

            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Shifts by half a tile before the rounding index lookups to pick the containing tile, then
     * returns its centre: origin lon 0, tileDegrees 512 and lon 700 give (700 - 256) / 512 = 0.87,
     * rounded to 1, centre 768.
     */
    public final GeoPoint snapToTile(GeoPoint point) {
        if (origin != null) {
            int y = latToTileY(point.getLatitude() + (tileDegrees / 2));
            int x = lonToTileX(point.getLongitude() - (tileDegrees / 2));
            final double lat = origin.getLatitude() - (y * tileDegrees) - (tileDegrees / 2);
            final double lon = origin.getLongitude() + (x * tileDegrees) + (tileDegrees / 2);
            return new GeoPoint(5, lat, lon);
        }
        return point;
    }

    public final void removeTile(MapTile tile) {
        if (tile != null) {
            // Deletes cacheDir + tile name + ".dat" if present and drops the table entry; the
            // union bounds stay as they were.
            File file = new File(cacheDir + tile.getName() + ".dat");
            if (file.exists()) {
                file.delete();
            }
            tiles.remove(tile.tileKey());
        }
    }

    @Override
    public final void addTile(MapTile newTile) {
        // Delegates to putTile and discards its replaced flag.
        putTile(newTile);
    }

    public final boolean isRestrictToBounds() {
        return restrictToBounds;
    }
}
