/*
 * Maps between WGS84 coordinates, Web Mercator global pixels and 256-pixel tile indices at one
 * fixed zoom, and keeps an in-memory table of tiles cached below aRootDir + aLegacyName + "/256/"
 * + zoom. ensureLoaded() scans that folder once, turning each x folder and y file into a tile
 * whose box also widens the overall bounds; getTileAt() and findTileAt() then search that table.
 * storeTile() and addTile() register further tiles, removeTile() deletes a tile's file and entry.
 * isTileVisible() records the last visible tile pair that getTileWidth() and getTileHeight()
 * report.
 */
package com.talratec.android.tracker.map.outdooractive;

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

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web Mercator tile geometry and tile cache for OutdoorActive tiles.
 */
public final class OutdoorActiveTileSource implements MapProjection {
    /**
     * Created only when TrackerConstants.loggingEnabled is set; its one use checks the same flag.
     */
    private static final Logger log = TrackerConstants.loggingEnabled ?
            LoggerFactory.getLogger("ScaleOutdoorActive") : null;
    private final static int TILE_SIZE = 256;
    /**
     * Last pair accepted by isTileVisible(); starting at 0,0 means a first call with (0, 0)
     * returns false.
     */
    private int currentX = 0;
    private int currentY = 0;
    private final int zoom;
    private final int sourceId;
    /**
     * 360 / 2^zoom degrees of longitude per tile, e.g. 0.3515625 at zoom 10.
     */
    private final double degreesPerTile;
    /**
     * Only the longitude, -180, is read, as the left edge of column 0.
     */
    private final GeoPoint origin = new GeoPoint(90d, -180d);

    private final String title;

    private final String cacheRoot;

    private final String baseDir;
    private boolean loaded = false;
    /**
     * Tiles keyed by MapTile.tileKey(), filled by loadTiles() and storeTile().
     */
    private Hashtable<String, MapTile> tiles = null;
    /**
     * 2^zoom - 1, e.g. 1023 at zoom 10.
     */
    private final int maxIndex;

    /**
     * Union of registered tile boxes; null until a tile is loaded or stored.
     */
    private BoundingBox bounds = null;

    /**
     * aRootDir is joined to aLegacyName with no separator, so it has to end with one: "root/" and
     * "oa" at zoom 10 give "root/oa/256/10".
     */
    public OutdoorActiveTileSource(final int aSourceId,
                         final int aZoom,
                         final String aLegacyName,
                         final String aTitle,
                         final String aBaseDir,
                         final String aRootDir) {

        sourceId = aSourceId;
        zoom = aZoom;
        degreesPerTile = 360d / Math.pow(2, zoom);
        title = aTitle;
        baseDir = aBaseDir;
        cacheRoot = aRootDir + aLegacyName + "/" + TILE_SIZE + "/" + zoom;
        tiles = new Hashtable<String, MapTile>();
        maxIndex = (int) Math.pow(2, zoom) - 1;
    }

    /**
     * Returns the source id, not the zoom; getZoomLevel() gives the zoom.
     */
    @Override
    public int getZoom() {
        return sourceId;
    }

    @Override
    public String getName() {
        return title;
    }

    /**
     * This and setName, setAttribution, setUrlTemplate and setUserAgent have empty bodies and
     * change nothing.
     */
    @Override
    public void setCopyright(final String aCopyright) {
    }

    @Override
    public int getMaxZoom() {
        return 1;
    }

    @Override
    public double getScale() {
        return 0;
    }

    @Override
    public void setName(final String mTitle) {
    }

    @Override
    public void setAttribution(final String attribution) {
    }

    @Override
    public void setUrlTemplate(final String aUrl) {
    }

    @Override
    public void setUserAgent(final String aUserAgent) {
    }

    @Override
    public String getUrl() {
        return null;
    }

    /**
     * Reports the x index last recorded by isTileVisible(); getTileHeight() gives its y.
     */
    @Override
    public int getTileWidth() {
        return currentX;
    }

    @Override
    public int getTileHeight() {
        return currentY;
    }

    /**
     * Truncating division by 256 turns global pixels into tile indices, e.g. (600, 300) into (2,
     * 1); aPoint is reused when given.
     */
    @Override
    public Point toScreenPoint(final float aX, final float aY, Point aPoint) {
        if (aPoint == null) {
            aPoint = new Point();
        }

        aPoint.x = (int) (aX / TILE_SIZE);
        aPoint.y = (int) (aY / TILE_SIZE);

        return aPoint;
    }

    /**
     * At zoom 1, tile (0, 1) spans longitude -180 to 0 and latitude 0 down to just above -85.05,
     * because yToLat clamps the lower edge of the last row.
     */
    public BoundingBox tileBounds(final int aX, final int aY) {
        final double latNorth = yToLat(aY * TILE_SIZE);
        final double latSouth = yToLat((aY + 1) * TILE_SIZE);
        final double lonEast = origin.getLongitude() + degreesPerTile * (aX + 1);
        final double lonWest = origin.getLongitude() + degreesPerTile * aX;

        return new BoundingBox(latNorth, lonEast, latSouth, lonWest);
    }

    // Web Mercator: latitude/longitude to global pixel coordinates at the given zoom
    private final static PointF latLonToPixel(final double latitude, final double longitude, final int zoom) {
        // Normalised Mercator y: 0.5 at the equator; latitude 90 or -90 yields an infinite y that
        // clamp() pins to the top or bottom pixel.
        final PointF result = new PointF();
        final double latitudeInRadians = latitude * Math.PI / 180.0d;
        final double y = 0.5 - Math.log((1 + Math.sin(latitudeInRadians)) / (1 - Math.sin(latitudeInRadians))) / (Math.PI * 4);

        // zoom has to stay below 23 so that 256 << zoom fits in an int.
        final int tileSize = TILE_SIZE << zoom;
        final double circumference = tileSize;
        final double pixel = tileSize - 1;
        // Adds 0.5 and clamps to 0..width-1, so at zoom 0 the point 0, 0 maps to 128.5.
        result.x = (float) clamp(circumference * ((longitude + 180.0d) / 360.0d) + 0.5d, pixel);
        result.y = (float) clamp(circumference * y + 0.5d, pixel);

        return result;
    }

    // Inverse of latLonToPixel
    private final static GeoPoint pixelToLatLon(final float pixelX, final float pixelY, final int zoom) {
        final GeoPoint result = new GeoPoint(0, 0);

        final int tileSize = TILE_SIZE << zoom;
        final double circumference = tileSize;
        final double pixel = circumference - 1.0d;

        // Clamps first, so any y at or above the bottom maps near -85.05 and y 0 to about 85.05; x
        // 0 gives -180.
        final double x = clamp(pixelX, pixel);
        final double y = clamp(pixelY, pixel);

        final double pixelY2 = (0.5d - (y / circumference)) * (2 * Math.PI);
        final double e2 = Math.exp(-pixelY2);
        final double zz = Math.atan(e2);
        result.setLatitude(90.0d - zz * 360.0d / Math.PI);

        final double pixelX2 = x / circumference - 0.5d;
        result.setLongitude(pixelX2 * 360.0d);

        return result;
    }

    private static double clamp(final double aValue, final double aMaxValue) {
        final double result = Math.min(Math.max(aValue, 0), aMaxValue);
        return result;
    }

    /**
     * Divides the CoordinateConverter.metersToLongitude result by getOffset() and scales by
     * aMultiplier.
     */
    @Override
    public double toPixelCoordinate(final double aLatitude, final double aLongitude, final float aMultiplier) {
        final double result = (CoordinateConverter.metersToLongitude(aLatitude, aLongitude) / (degreesPerTile / TILE_SIZE)) * aMultiplier;
        return result;
    }

    /**
     * 0.001373291015625 degrees per pixel at zoom 10.
     */
    @Override
    public double getOffset() {
        return degreesPerTile / TILE_SIZE;
    }

    @Override
    public int getTileSizePx() {
        return TILE_SIZE;
    }

    /**
     * Records the pair and returns true only when it differs from the last one recorded.
     */
    @Override
    public boolean isTileVisible(final int aLastVisibleX, final int aLastVisibleY) {
        if ((currentX == aLastVisibleX) && (currentY == aLastVisibleY)) {
            return false;
        } else {
            currentX = aLastVisibleX;
            currentY = aLastVisibleY;
            return true;
        }
    }

    /**
     * Returns null when CoordinateConverter.toWgs84 gives null; otherwise global pixels at this
     * zoom.
     */
    @Override
    public PointF toScreenPointF(final LocationProvider aCoordinate) {
        final PointF result = new PointF();
        final GeoPoint wgsCoordinate = CoordinateConverter.toWgs84(aCoordinate);
        if (wgsCoordinate != null) {
            final PointF tmp = latLonToPixel(wgsCoordinate.getLatitude(), wgsCoordinate.getLongitude(), zoom);
            result.y = tmp.y;
            result.x = tmp.x;
        } else {
            return null;
        }

        return result;
    }

    @Override
    public GeoPoint screenToGeo(final float aScreenX, final float aScreenY) {
        final GeoPoint result = new GeoPoint(0, 0);

        final GeoPoint wgsCoordinate = pixelToLatLon(aScreenX, aScreenY, zoom);
        result.setLatitude(wgsCoordinate.getLatitude());
        result.setLongitude(wgsCoordinate.getLongitude());

        return result;
    }

    /**
     * Latitude of pixel row y, clamped to the grid, by the same inverse as pixelToLatLon.
     */
    private final double yToLat(final double y) {
        final int tileSize = TILE_SIZE << zoom;
        final double circumference = tileSize;
        final double pixel = circumference - 1.0d;
        final double pixelY2 = (0.5d - (clamp(y, pixel) / circumference)) * (2 * Math.PI);
        final double e2 = Math.exp(-pixelY2);
        final double zz = Math.atan(e2);

        final double result = 90.0d - zz * 360.0d / Math.PI;

        return result;
    }

    /**
     * X equals the location's own pixel x up to float rounding, since the CENTER_FINLAND term
     * cancels; result is (X - anIndex * 256) * aMultiplier, e.g. 257 for pixel 128.5, index 0,
     * multiplier 2.
     */
    @Override
    public int getTileIndexAt(final LocationProvider thisLocation, final float aMultiplier, final int anIndex) {
        final PointF finlandCenter = latLonToPixel(MapConstants.CENTER_FINLAND.getLatitude(), MapConstants.CENTER_FINLAND.getLongitude(), zoom);
        final PointF thisCenter = latLonToPixel(thisLocation.getLatitude(), thisLocation.getLongitude(), zoom);
        final float X = finlandCenter.x + (thisCenter.x - finlandCenter.x);

        final int result = (int) ((X - (anIndex * TILE_SIZE)) * aMultiplier);
        return result;
    }

    /**
     * The y-axis twin of getTileIndexAt.
     */
    @Override
    public int getTileIndexForView(final LocationProvider thisLocation, final float aMultiplier, final int anIndex) {
        final PointF finlandCenter = latLonToPixel(MapConstants.CENTER_FINLAND.getLatitude(), MapConstants.CENTER_FINLAND.getLongitude(), zoom);
        final PointF thisCenter = latLonToPixel(thisLocation.getLatitude(), thisLocation.getLongitude(), zoom);
        final float Y = finlandCenter.y + (thisCenter.y - finlandCenter.y);

        final int result = (int) ((Y - (anIndex * TILE_SIZE)) * aMultiplier);
        return result;
    }

    /**
     * Rejects points outside the overall bounds, then returns the first tile in enumeration order
     * whose box contains the point, or null.
     */
    public MapTile findTileAt(final GeoPoint aLocation) {
        MapTile result = null;
        if (bounds != null && bounds.contains(aLocation)) {
            final Enumeration<MapTile> e = tiles.elements();

            MapTile currentTile = null;
            boolean found = false;
            while (e.hasMoreElements() && !found) {
                currentTile = e.nextElement();
                if (currentTile.bounds.contains(aLocation)) {
                    result = currentTile;
                    found = true;
                }
            }
        }

        return result;
    }

    /**
     * loadTiles() returns true in every path, so this always returns true.
     */
    public boolean ensureLoaded() {
        if (!loaded) {
            return loadTiles();
        }
        return true;
    }

    // Scans the cache directory (one folder per x index holding y-named files) and registers each tile
    private boolean loadTiles() {
        // loaded is set even if the folder is missing, so the scan happens once per instance.
        if (!loaded) {
            final File path = new File(cacheRoot);
            final File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null && f.isDirectory()) {
                        for (File f2 : f.listFiles()) {
                            if (f2 != null) {
                                final String name = f2.getName();
                                try {
                                    // Folder 12 holding 34.dat gives tile (12, 34); names without
                                    // a dot are skipped, unparsable ones are logged.
                                    final int xIndex = name.indexOf(".");
                                    if (xIndex != -1) {
                                        final int y = Integer.parseInt(name.substring(0, xIndex));
                                        final int x = Integer.parseInt(f.getName());

                                        // n is the top-left pixel (north, west), b the
                                        // bottom-right one (south, east).
                                        final GeoPoint n = pixelToLatLon(x * (float) TILE_SIZE, y * (float) TILE_SIZE, zoom);
                                        final GeoPoint b = pixelToLatLon((x * TILE_SIZE) + TILE_SIZE, (y * TILE_SIZE) + TILE_SIZE, zoom);

                                        final BoundingBox thisBounds = new BoundingBox(n.getLatitude(), b.getLongitude(), b.getLatitude(), n.getLongitude());
                                        // The name is always x/y.dat; removeTile() deletes by this
                                        // name.
                                        final MapTile thisTile = new MapTile(thisBounds, x + "/" + y + ".dat", x, y);
                                        extendBounds(thisBounds);
                                        tiles.put(thisTile.tileKey(), thisTile);
                                    }
                                } catch (final Exception e) {
                                    if (TrackerConstants.loggingEnabled) {
                                        log.debug("loadTiles() error path= " + path + " file=" + f + "/" + name + " Exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            loaded = true;
        }

        return true;
    }

    /**
     * Uses the key x + "_" + y, which must match MapTile.tileKey() for tiles to be found.
     */
    @Override
    public MapTile getTileAt(final int x, final int y) {
        final String key = x + "_" + y;
        if (tiles.containsKey(key)) {
            return tiles.get(key);
        } else {
            return null;
        }
    }

    @Override
    public GeoPoint tileToGeo(final int aX, final int aY) {
        // aY is scaled to the pixel y of the tile centre; longitude is the tile centre.
        final double latitude = yToLat((aY + 0.5d) * TILE_SIZE);
        // At zoom 1, tile (0, 0) gives longitude -90 and latitude about 66.51 from yToLat(128).
        final double longitude = this.origin.getLongitude() + degreesPerTile * aX + degreesPerTile * 0.5;
        final GeoPoint result = new GeoPoint(latitude, longitude);
        return result;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    /**
     * Returns true when an entry with the same key was replaced.
     */
    public boolean storeTile(final MapTile aTile) {
        extendBounds(aTile.bounds);

        if (tiles == null) {
            tiles = new Hashtable<String, MapTile>();
        }

        final MapTile oldTile = tiles.put(aTile.tileKey(), aTile);

        return (oldTile != null); // Was there already tile at this coordinates
    }

    /**
     * Bounds only grow; removing a tile does not shrink them.
     */
    private final void extendBounds(final BoundingBox aBounds) {
        if (bounds == null) {
            bounds = new BoundingBox(aBounds);
        } else {
            bounds.extend(aBounds);
        }

    }

    /**
     * Longitude 25 at zoom 10 gives 583; longitude 180 gives 2^zoom, one past getMaxIndex().
     */
    @Override
    public int lonToTileX(final double lon) {
        final int result = (int) ((lon - origin.getLongitude()) / degreesPerTile);
        return result;
    }

    /**
     * Clamped pixel y divided by 256, so always 0..getMaxIndex(); latitude 0 at zoom 1 gives 1.
     */
    @Override
    public int latToTileY(final double lat) {
        final double latitudeInRadians = lat * Math.PI / 180.0d;
        final double y = 0.5 - Math.log((1 + Math.sin(latitudeInRadians)) / (1 - Math.sin(latitudeInRadians))) / (Math.PI * 4);

        final int tileSize = TILE_SIZE << zoom;
        final double circumference = tileSize;
        final double pixel = tileSize - 1;

        final int result = (int) (clamp(circumference * y + 0.5d, pixel) / TILE_SIZE);
        return result;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    /**
     * Ignores null; deletes the file if present without checking the result, then drops the entry.
     */
    public void removeTile(final MapTile tile) {
        if (tile != null) {
            // The tile name already holds the x/y path and the ".dat" extension.
            final File f = new File(cacheRoot + "/" + tile.getName());
            if (f.exists()) {
                f.delete();
            }

            tiles.remove(tile.tileKey());
        }
    }

    // Keeps a downloaded tile, so the map finds it by its x and y
    @Override
    public void addTile(final MapTile tile) {
        storeTile(tile);
    }

    @Override
    public int getProviderId() {
        return 8;
    }

    /**
     * Every point is accepted here.
     */
    @Override
    public boolean containsPoint(final GeoPoint mGeoPoint) {
        return true;
    }

}
