/*
 * Converts between geographic coordinates and Web Mercator world pixels and tile indices at one
 * fixed zoom level, and keeps an in-memory index of cached tiles found on disk. The constructor
 * fixes the zoom, the per-tile span in degrees and the cache path. ensureLoaded scans that path
 * once, turning each x directory and y file into a MapTile whose bounds come from the inverse
 * projection. Every added tile widens the shared overall bounds, which findTile checks before its
 * linear search. isTileVisible stores the last tile pair it was asked about, and getTileWidth and
 * getTileHeight read that pair back.
 */
package com.talratec.android.tracker.map.scalebox;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.map.CacheTrimTask;
import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTile;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScaleMapBoxSource implements MapProjection {

    /**
     * Null when logging is disabled, so every use must sit behind the same flag, as the one in
     * loadTiles4 does.
     */
    private static final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("ScaleMapBox") : null;

    /**
     * Edge of a tile in pixels, and also the base of the world size in pixels, TILE_SIZE << zoom.
     */
    private static final int TILE_SIZE = 256;

    private final int sourceId;

    private final String name;
    private final String layerName;

    private final String rootDir;
    private final String dirName;

    private final String cachePath;

    private int count;

    private ArrayList<File> files;

    /**
     * Keyed by MapTile.tileKey(); loaded turns true after the first scan so that later
     * ensureLoaded calls skip the file system.
     */
    private Hashtable<String, MapTile> tiles = null;
    private boolean loaded = false;

    /**
     * Union of all tile bounds seen so far; it stays null until the first tile arrives, and
     * findTile returns null while it is null.
     */
    private BoundingBox bounds;

    private File cacheDir;

    /**
     * Highest tile index on one axis, 2^zoom - 1; for example, zoom 3 gives 7.
     */
    private final int maxTileIndex;
    private int lastX;
    private int lastY;

    private final int zoom;
    private final GeoPoint origin;
    /**
     * Width in degrees of one tile column; for example, zoom 3 gives 360 / 8 = 45.
     */
    private final double degreesPerTile;
    private final int capacity = 1000;

    public ScaleMapBoxSource(final int id, final int z, final String dName, final String n, final String urlTemplate, final String rPath) {
        count = 0;

        files = new ArrayList<File>();

        lastX = 0;
        lastY = 0;

        // Top-left corner of the world; longitude-to-tile math measures from its longitude of
        // -180.
        origin = new GeoPoint(90, -180);

        loaded = false;
        tiles = null;
        bounds = null;

        cacheDir = null;

        sourceId = id;
        zoom = z;
        degreesPerTile = 360.0 / Math.pow(2, zoom);

        name = n;
        layerName = urlTemplate;

        // No trailing separator; for example, rPath "root/", dName "base" and zoom 5 give
        // "root/base/256/5".
        cachePath = rPath + dName + "/" + TILE_SIZE + "/" + zoom;
        rootDir = rPath;

        tiles = new Hashtable<String, MapTile>();

        // The cast happens before the subtraction, so the double from Math.pow becomes an int
        // first.
        maxTileIndex = (int) Math.pow(2, zoom) - 1;

        dirName = dName;

        // Directory of the whole source, above the tile-size and zoom folders that cachePath
        // names; scanCacheDir hands it to the trim task.
        if (cacheDir == null) {
            cacheDir = new File(rootDir + "/" + dName);
        }
    }

    @Override
    public final int getZoom() {
        return sourceId;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Point toScreenPoint(final float longitude, final float latitude, final Point result) {
        Point r = result;
        if (r == null) {
            r = new Point();
        }
        r.x = (int) (longitude / TILE_SIZE);
        r.y = (int) (latitude / TILE_SIZE);
        return r;
    }

    @Override
    public final int getTileWidth() {
        return lastX;
    }

    @Override
    public final int getTileHeight() {
        return lastY;
    }

    public final BoundingBox getTileBounds(final int x, final int y) {
        // tileYToLat takes pixel rows, so the tile's top row and the next tile's top row give its
        // north and south edges; for example, zoom 1, y 0 gives rows 0 and 256, about 85.05 and 0.
        final double north = tileYToLat(y * TILE_SIZE);
        final double south = tileYToLat((y + 1) * TILE_SIZE);
        final double west = origin.getLon() + (x + 1) * degreesPerTile;
        final double east = origin.getLon() + (x * degreesPerTile);
        return new BoundingBox(north, west, south, east);
    }

    @Override
    public final int lonToTileX(final double lon) {
        // Truncates toward zero; for example, zoom 3 and lon 10 give (10 + 180) / 45 = 4.22, so 4.
        return (int) ((lon - origin.getLon()) / degreesPerTile);
    }

    // Web Mercator pixel coordinates at the given zoom level
    private static PointF latLonToPixel(double latitude, double longitude, int zoomLevel) {
        // merp is the normalized Mercator y, 0 at the top and 1 at the bottom, with 0.5 at the
        // equator; at latitude 90 the division gives infinity, so merp becomes negative infinity
        // and the clamp pins it to row 0, and at latitude -90 it pins to size - 1.
        double latRad = latitude * Math.PI / 180;
        PointF p = new PointF();
        double merp = latRad;
        merp = 0.5 - Math.log((1.0 + Math.sin(merp)) / (1 - Math.sin(merp))) / (4 * Math.PI);
        // World size in pixels; for example, zoom 3 gives 2048. The shift stays within int range
        // only up to zoom 22.
        int size = TILE_SIZE << zoomLevel;
        // For example, zoom 0, latitude 0 and longitude 0 give x = 0.5 * 256 + 0.5 = 128.5, and
        // likewise y = 128.5.
        p.x = (float) clamp((longitude + 180) / 360 * size + 0.5, size - 1);
        p.y = (float) clamp(merp * size + 0.5, size - 1);
        return p;
    }

    /**
     * Inverse of latLonToPixel: it clamps the pixel into the world, centres x on 0 so that the
     * longitude is 360 * xd, and undoes Mercator for y. For example, zoom 0 and (128, 128) give
     * latitude 0, longitude 0.
     */
    private static GeoPoint pixelToLatLon(float x, float y, int zoomLevel) {
        GeoPoint p = new GeoPoint(0, 0);
        int size = TILE_SIZE << zoomLevel;
        double cx = clamp(x, size - 1);
        double cy = clamp(y, size - 1);
        double xd = (cx / (double) size) - 0.5;
        double yd = 0.5 - (cy / (double) size);
        p.setLat(90 - 360 * Math.atan(Math.exp(-yd * 2 * Math.PI)) / Math.PI);
        p.setLon(360 * xd);
        return p;
    }

    /**
     * Bounds d to the closed range from 0 to rangeSize.
     */
    private static double clamp(final double d, final double rangeSize) {
        return Math.min(Math.max(d, 0.0), rangeSize);
    }

    @Override
    public final double toPixelCoordinate(final double centerLatitude, final double offsetMeters, final float scale) {
        // Converts metres to degrees of longitude at that latitude, then to pixels by dividing by
        // degrees per pixel, then applies the view scale; for example, at zoom 3 a pixel is 45 /
        // 256 = 0.1758 degrees, so 1 degree is 5.69 pixels.
        final double offsetDegrees = CoordinateConverter.metersToLongitude(centerLatitude, offsetMeters);
        final double skaalattu = offsetDegrees / (degreesPerTile / TILE_SIZE);
        final double tuome = skaalattu * (double) scale;
        return tuome;
    }

    @Override
    public final double getOffset() {
        return degreesPerTile / TILE_SIZE;
    }

    @Override
    public final boolean isTileVisible(final int x, final int y) {
        // Returns true only when the pair differs from the previous call and records it, so a
        // repeated call with the same tile returns false.
        if ((lastX != x) || lastY != y) {
            lastX = x;
            lastY = y;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final PointF toScreenPointF(LocationProvider p) {
        PointF r = new PointF();
        // A failed conversion to WGS84 yields null rather than a point.
        GeoPoint wgs84 = CoordinateConverter.toWgs84(p);
        if (wgs84 != null) {
            PointF pointF = latLonToPixel(wgs84.getLat(), wgs84.getLon(), zoom);
            r.y = pointF.y;
            r.x = pointF.x;
            return r;
        }
        return null;
    }

    @Override
    public final GeoPoint screenToGeo(float x, float y) {
        GeoPoint g = new GeoPoint(0, 0);
        // x and y are in the same world-pixel space that toScreenPointF produces.
        GeoPoint g84 = pixelToLatLon(x, y, zoom);
        g.setLat(g84.getLat());
        g.setLon(g84.getLon());
        return g;
    }

    @Override
    public boolean containsPoint(GeoPoint point) {
        return true;
    }

    /**
     * Takes a world pixel row, not a tile index, so callers multiply tile numbers by TILE_SIZE
     * first.
     */
    private double tileYToLat(double y) {
        int size = TILE_SIZE << zoom;
        y = clamp(y, size - 1);
        double yd = 0.5 - (y / (double) size);
        return 90 - 360 * Math.atan(Math.exp(-yd * 2 * Math.PI)) / Math.PI;
    }

    @Override
    public final int getTileIndexAt(LocationProvider p, float scaleFactor, int lineIndex) {
        // c.x + (e.x - c.x) equals e.x, so the result is the location's pixel x minus lineIndex
        // tiles, scaled; for example, e.x 1000, lineIndex 3 and scale 2 give (1000 - 768) * 2 =
        // 464.
        PointF c = latLonToPixel(MapConstants.CENTER_FINLAND.getLat(), MapConstants.CENTER_FINLAND.getLon(), zoom);
        PointF e = latLonToPixel(p.getLatitude(), p.getLongitude(), zoom);

        return (int) (((c.x + (e.x - c.x)) - lineIndex * TILE_SIZE) * scaleFactor);
    }

    @Override
    public final int getTileIndexForView(LocationProvider p, float scaleFactor, int lineIndex) {
        PointF c = latLonToPixel(MapConstants.CENTER_FINLAND.getLat(), MapConstants.CENTER_FINLAND.getLon(), zoom);
        PointF e = latLonToPixel(p.getLatitude(), p.getLongitude(), zoom);

        return (int) (((c.y + (e.y - c.y)) - lineIndex * TILE_SIZE) * scaleFactor);
    }

    /**
     * First rejects points outside the overall bounds, then scans every tile and returns the first
     * one that contains the point; Hashtable order decides which one wins where tiles overlap.
     */
    public final MapTile findTile(final GeoPoint geo) {
        if (bounds != null) {
            if (bounds.contains(geo)) {
                Enumeration<MapTile> t = tiles.elements();
                while (t.hasMoreElements()) {
                    MapTile mapTile = t.nextElement();
                    if (mapTile.bounds.contains(geo)) {
                        return mapTile;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first call triggers the directory scan; the method returns true either way.
     */
    public final boolean ensureLoaded() {
        return loaded ? true : loadTiles4();
    }

   /**
    * Expects the layout cachePath/<x>/<y>.<ext>; an entry whose name does not parse as integers is
    * logged and skipped.
    */
   private boolean loadTiles4() {
        if (!loaded) {
            File path = new File(cachePath);
            File[] subPaths = path.listFiles();
            if (subPaths != null) {
                for (File f : subPaths) {
                    if (f != null && f.isDirectory()) {
                        File[] files = f.listFiles();
                        for (File file : files) {
                            if (file != null) {
                                String name = file.getName();
                                String x, yx;
                                try {
                                    // y is the part of the name before the first dot; for example,
                                    // "12.dat" gives 12.
                                    int i = name.indexOf(".");
                                    if (i != -1) {
                                        yx = name.substring(0, i);

                                        int y = Integer.parseInt(yx);
                                        x = f.getName();
                                        int xx = Integer.parseInt(x);

                                        // s1 is the tile's top-left pixel and s2 the next tile's
                                        // top-left; for example, at zoom 1 tile (1, 0) uses (256,
                                        // 0) and (512, 256), where x 512 is clamped to 511.
                                        GeoPoint s1 = pixelToLatLon(xx * TILE_SIZE, y * TILE_SIZE, zoom);
                                        GeoPoint s2 = pixelToLatLon((xx * TILE_SIZE) + TILE_SIZE, (y * TILE_SIZE) + TILE_SIZE, zoom);

                                        final BoundingBox tileBounds = new BoundingBox(s1.getLat(), s2.getLon(), s2.getLat(), s1.getLon());
                                        // The name "x/y.dat" is relative to cachePath, which
                                        // deleteTile relies on.
                                        MapTile tile = new MapTile(tileBounds, xx + "/" + y + ".dat", xx, y);
                                        expandBounds(tileBounds);
                                        tiles.put(tile.tileKey(), tile);
                                    }
                                } catch (Exception e) {
                                    if (TrackerConstants.loggingEnabled) {
                                        logger.debug("loadTiles() error path= " + path + " file=" + f + "/" + name + " Exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Set even when the directory is missing or empty, so later ensureLoaded calls do not
            // scan again.
            loaded = true;
        }
        return true;
    }

    @Override
    public final MapTile getTileAt(final int xx, final int yx) {
        // A tile is found only if its tileKey() yields this same "x_y" text.
        final String key = "" + xx + "_" + yx;
        return tiles.containsKey(key) ? tiles.get(key) : null;
    }

    @Override
    public final GeoPoint tileToGeo(final int x, final int y) {
        // Turns the tile index into the pixel row at the tile center before the inverse, and the
        // longitude is the tile center.
        double lat = tileYToLat(y * TILE_SIZE + TILE_SIZE / 2.0);
        // For example, zoom 3 and x 4 give -180 + 180 + 22.5 = 22.5.
        double lon = origin.getLon() + (x * degreesPerTile) + degreesPerTile * 0.5;
        GeoPoint centerPoint = new GeoPoint(lat, lon);
        return centerPoint;
    }

    public final String getLayerName() {
        return layerName;
    }

    public final int getZoom2() {
        return zoom;
    }

    public final String getCachePath() {
        return cachePath;
    }

    public final String getRootDir() {
        return rootDir;
    }

    /**
     * Returns true when a tile with the same key was replaced; the bounds grow even then, and
     * nothing here shrinks them.
     */
    public final boolean addTile3(final MapTile tile) {
        expandBounds(tile.bounds);
        if (tiles == null) {
            tiles = new Hashtable<String, MapTile>();
        }
        return (tiles.put(tile.tileKey(), tile) != null);
    }

    private final void expandBounds(final BoundingBox b) {
        if (bounds == null) {
            bounds = new BoundingBox(b);
        } else {
            bounds.extend(b);
        }
    }

    public final int getMaxTileIndex() {
        return maxTileIndex;
    }

    public final void scanCacheDir() {
        if (cacheDir.exists()) {
            // Runs CacheTrimTask over the source directory on the shared pool and returns at once;
            // it does nothing if the directory is absent.
            new CacheTrimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheDir);
        }
    }

    public final void deleteTile(final MapTile tile) {
        if (tile != null) {
            // cachePath has no trailing separator, so a "/" is added before the tile name, which
            // already carries its extension.
            String filename = cachePath + "/" + tile.getName();
            File f = new File(filename);
            if (f.exists()) {
                f.delete();
            }
            // The entry is dropped from the map even when no file existed, and the overall bounds
            // are left as they are.
            tiles.remove(tile.tileKey());
        }
    }

    @Override
    public final void addTile(MapTile t) {
        // Adding a tile here stores it in the map and extends the bounds.
        addTile3(t);
    }

    public final String getDirName() {
        return dirName;
    }

    @Override
    public final int latToTileY(final double lat) {
        // Same projection as latLonToPixel, then whole tiles; for example, zoom 1 and latitude 0
        // give 0.5 * 512 + 0.5 = 256.5, so row 1.
        double latRad = lat * Math.PI / 180;
        double merp = 0.5 - Math.log((1.0 + Math.sin(latRad)) / (1 - Math.sin(latRad))) / (4 * Math.PI);
        int size = TILE_SIZE << zoom;
        double v = clamp(merp * size + 0.5, size - 1);
        return (int) (v / TILE_SIZE);
    }

    @Override
    public int getProviderId() {
        return 13;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public int getTileSizePx() {
        return TILE_SIZE;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public double getScale() {
        return 0;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public int getMaxZoom() {
        return 1;
    }

    /**
     * These setters ignore their argument; the fields are fixed at construction.
     */
    @Override
    public void setUrlTemplate(String urlTemplate) {

    }

    @Override
    public void setAttribution(String attribution) {

    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void setCopyright(String copyright) {
    }

    @Override
    public void setUserAgent(String userAgent) {
    }
}
