/*
 * Maps between geographic coordinates and global pixel or tile positions on a spherical Mercator
 * grid at one fixed zoom with 256 px tiles, and keeps an in-memory table of tiles found in a disk
 * cache. The constructor fixes the tile width in degrees, the cache directory and the highest tile
 * index from the zoom. latLonToPixel, pixelToGeo, yToLat and latToTileY all use the same Mercator
 * formula. ensureLoaded must run before findTileAt can see cached tiles: loadTiles fills the table
 * from cacheDir/<x>/<y>.<ext> and grows the union bounds that findTileAt checks first, while
 * putTile, addTile and removeTile edit the same table at runtime.
 */
package com.talratec.android.tracker.map.scale;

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
 * Mercator projection over 256 px scale map tiles cached on disk.
 */
public final class ScaleTileSource implements MapProjection {

    /**
     * The logger exists only when logging is enabled, and its single use below is guarded by the
     * same flag, so the null logger is not dereferenced.
     */
    private static final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("ScaleMapBox") : null;

    private final String key;

    private boolean loaded = false;

    /**
     * Tile table keyed by MapTile.tileKey(); loadTiles and putTile fill it, and findTileAt and
     * getTileAt read it.
     */
    private Hashtable<String, MapTile> tiles = null;

    private final String name;

    /**
     * Zoom level
     */
    private final int zoom;

    private final String cacheDir;

    private final int minZoom;

    /**
     * Last tile position recorded by isTileVisible; getTileWidth and getTileHeight return these
     * pair values.
     */
    private int currentX = 0;

    private int currentY = 0;

    /**
     * Longitude span of one tile, 360 / 2^zoom: at zoom 3 each tile covers 45 degrees.
     */
    private final double tileDegrees;

    /**
     * Highest tile index per axis, 2^zoom - 1, for example 7 at zoom 3.
     */
    private final int maxTileIndex;

    private String source = null;

    /**
     * Top-left corner of the world grid; only its longitude, -180, is read, as the x offset in
     * getTileBounds, lonToTileX and tileToGeo.
     */
    private final GeoPoint origin = new GeoPoint(90.0, -180.0);

    /**
     * Union of all known tile boxes, null until the first tile is loaded or added; findTileAt
     * rejects points outside it before scanning.
     */
    private BoundingBox bounds = null;

    public ScaleTileSource(int minZoom, int zoomLevel, String fileName,
                           String mapName, String key, String filePath, String source) {
        this.minZoom = minZoom;
        zoom = zoomLevel;
        tileDegrees = 360d / Math.pow(2d, zoom);

        String apiPath = "/256";

        name = mapName;
        this.key = key;
        // The path is filePath + fileName + "/256/" + zoom with no separator inserted after
        // filePath, so filePath has to end with one.
        cacheDir = filePath + fileName + apiPath + "/" + zoom;
        tiles = new Hashtable<String, MapTile>();
        maxTileIndex = ((int) Math.pow(2d, zoom)) - 1;
        this.source = source;
    }

    @Override
    public final int getZoom() {
        // Reports minZoom, not the zoom used for projection; getZoomLevel returns that one.
        return minZoom;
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
        return 0;
    }

    @Override
    public final Point toScreenPoint(final float x, final float y, Point screenPoint) {
        // Reuses the caller's Point when one is given; a new one is made only for null.
        if (screenPoint == null) {
            screenPoint = new Point();
        }
        // Divides global pixel coordinates by the 256 px tile size and truncates, so pixel (600,
        // 300) gives tile (2, 1).
        screenPoint.x = (int) (x / 256.0F);
        screenPoint.y = (int) (y / 256.0F);

        return screenPoint;
    }

    @Override
    public final int getTileSizePx() {
        return 256;
    }

    public final BoundingBox getTileBounds(final int i, final int j) {
        // North and south come from the Mercator pixel rows j*256 and (j+1)*256, while west and
        // east are linear in longitude; at zoom 3, i = 2 spans -90 to -45 degrees.
        final double north = yToLat((j * 256)), south = yToLat((j + 1) * 256);
        final double east = ((i + 1) * tileDegrees) + origin.getLongitude(), west = (i * tileDegrees) + origin.getLongitude();

        return new BoundingBox(north, east, south, west);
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
    public final boolean isTileVisible(int x, int y) {
        // Returns true only when (x, y) differs from the previous call, and records it, so a
        // repeated pair returns false; call order therefore matters.
        if (currentX != x || currentY != y) {
            currentX = x;
            currentY = y;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int lonToTileX(double lon) {
        // Truncates toward zero: at zoom 3, longitude 10 gives (10 + 180) / 45 = 4.22, tile 4.
        return (int) ((lon - origin.getLongitude()) / tileDegrees);
    }

    @Override
    public final boolean containsPoint(GeoPoint point) {
        return true;
    }

    private static PointF latLonToPixel(final double lat, final double lon, final int zoom) {
        PointF pixel = new PointF();
        // Mercator y runs from 0 at the top to 1 at the bottom, with 0.5 at the equator; at lat 0,
        // lon 0, zoom 0 both outputs are 128 + 0.5 = 128.5.
        final double sinLat = Math.sin(lat * Math.PI / 180);
        final double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);

        // The world is 256 * 2^zoom pixels wide; results are clamped to [0, pixels - 1] so points
        // beyond the Mercator latitude limit stay on the map.
        final int pixels = 256 << zoom;
        final double max = pixels - 1;
        pixel.x = (float) clamp(((lon + 180) / 360 * pixels) + 0.5, max);
        pixel.y = (float) clamp((y * pixels) + 0.5, max);

        return pixel;
    }

    private static GeoPoint pixelToGeo(final float x, final float y, final int zoom) {
        final GeoPoint geoPoint = new GeoPoint(0d, 0d);
        final int pixels = 256 << zoom;

        final double max = pixels - 1;
        // Inputs are clamped first, so the far edge pixel, such as 512 at zoom 1, is read as 511;
        // then they are centred to [-0.5, 0.5) and passed through the inverse Mercator.
        final double x3 = clamp(x, max);
        final double y3 = clamp(y, max);
        final double x2 = (x3 / pixels) - 0.5;
        final double y2 = 0.5 - (y3 / pixels);

        geoPoint.setLatitude(90 - 360 * Math.atan(Math.exp(-y2 * 2 * Math.PI)) / Math.PI);
        geoPoint.setLongitude(x2 * 360);

        return geoPoint;
    }

    private static double clamp(final double x, final double max) {
        return Math.min(Math.max(x, 0), max);
    }

    /**
     * Inverse Mercator for the y axis only at this zoom: at zoom 0, y = 0 gives about 85.05
     * degrees and y = 128 gives 0.
     */
    private final double yToLat(final double y) {
        final int pixels = 256 << zoom;
        final double max = pixels - 1;
        final double y3 = clamp(y, max);
        final double y2 = 0.5 - (y3 / pixels);
        return 90 - 360 * Math.atan(Math.exp(-y2 * 2 * Math.PI)) / Math.PI;
    }

    @Override
    public final double toPixelCoordinate(double x, double y, float screenScaleFactor) {
        // Converts the metre pair to degrees through CoordinateConverter, divides by degrees per
        // pixel (tileDegrees / 256, the value getOffset reports), then applies the screen scale.
        double px = CoordinateConverter.metersToDegrees(x, y) / (tileDegrees / 256);
        return px * screenScaleFactor;
    }

    @Override
    public final int getMaxZoom() {
        return 1;
    }

    @Override
    public final void setName(String name) {
    }

    @Override
    public final double getOffset() {
        return tileDegrees / 256;
    }

    @Override
    public final void setUserAgent(String userAgent) {
    }

    @Override
    public final void setCopyright(String copyright) {
    }

    @Override
    public final void setAttribution(String attribution) {
    }

    @Override
    public final void setUrlTemplate(String urlTemplate) {
    }

    @Override
    public final boolean isOnline() {
        return false;
    }

    @Override
    public final boolean isCacheEnabled() {
        return true;
    }

    @Override
    public final PointF toScreenPointF(LocationProvider location) {
        PointF x = new PointF();
        // Null when the location can't be converted to WGS84; otherwise the global pixel position
        // at this zoom.
        GeoPoint p = CoordinateConverter.toWgs84(location);
        if (p != null) {
            PointF lonLat = latLonToPixel(p.getLatitude(), p.getLongitude(), zoom);
            x.y = lonLat.y;
            x.x = lonLat.x;
            return x;
        } else {
            return null;
        }
    }

    @Override
    public final GeoPoint screenToGeo(float x, float y) {
        GeoPoint geoPoint = new GeoPoint(0d, 0d);
        // Applies the inverse of the conversion in toScreenPointF at this zoom, with the same
        // clamping.
        GeoPoint point = pixelToGeo(x, y, zoom);
        geoPoint.setLatitude(point.getLatitude());
        geoPoint.setLongitude(point.getLongitude());
        return geoPoint;
    }

    @Override
    public final GeoPoint tileToGeo(int tileX, int tileY) {
        // Uses the pixel row at the tile's vertical middle and the longitude half a tile east of
        // its west edge, giving the tile centre.
        final double lat = yToLat((tileY + 0.5) * 256);
        final double lon = ((tileX * tileDegrees) + origin.getLongitude()) + (tileDegrees * 0.5);
        return new GeoPoint(lat, lon);
    }

    @Override
    public final int latToTileY(double lat) {
        final double sinLat = Math.sin(lat * Math.PI / 180);
        final double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        final int pixels = 256 << zoom;
        final double max = pixels - 1;
        // Same forward Mercator as latLonToPixel, followed by an integer tile row: at zoom 1,
        // latitude 0 gives 256.5 / 256, row 1.
        final double y2 = clamp((y * pixels) + 0.5, max);

        return (int) (y2 / 256);
    }

    /**
     * Location latitude and longitude are used as given. The centre terms cancel, so the result is
     * the location's global pixel x minus baseY * 256, times the scale: pixel x 1000, baseY 3 and
     * scale 2 give (1000 - 768) * 2 = 464.
     */
    @Override
    public final int getTileIndexAt(LocationProvider location,
                                    float screenScaleFactor, int baseY) {
        // convert centerFinland to xy with provider
        PointF centerFinlandPixel = latLonToPixel(MapConstants.CENTER_FINLAND.getLatitude(),
                MapConstants.CENTER_FINLAND.getLongitude(), zoom);
        // convert user coordinates xy in given coordinate system
        PointF locationCoordinates = latLonToPixel(location.getLatitude(), location.getLongitude(), zoom);

        // x distance from centerFinland to the location
        float diffX = centerFinlandPixel.x + (locationCoordinates.x - centerFinlandPixel.x);
        // minus the offset of the tile index
        diffX -= (baseY * 256);
        // we need to scale this;
        diffX *= screenScaleFactor;
        return (int) diffX;
    }

    /**
     * Same arithmetic on the y axis: the location's global pixel y minus baseX * 256, times
     * screenScaleFactor.
     */
    @Override
    public final int getTileIndexForView(LocationProvider location,
                                         float screenScaleFactor, int baseX) {
        // convert centerFinland to xy with provider
        PointF centerFinlandPixel = latLonToPixel(MapConstants.CENTER_FINLAND.getLatitude(),
                MapConstants.CENTER_FINLAND.getLongitude(), zoom);
        // convert user coordinates to xy in given coordinate system
        PointF locationCoordinates = latLonToPixel(location.getLatitude(), location.getLongitude(), zoom);

        // y distance from centerFinland to the location
        float diffY = centerFinlandPixel.y
                + (locationCoordinates.y - centerFinlandPixel.y);

        // minus the offset of the tile index
        diffY -= (baseX * 256);
        // we need to scale this;
        diffY *= screenScaleFactor;
        return (int) diffY;
    }

    @Override
    public final int getProviderId() {
        return 9;
    }

    /**
     * Null before any tile is known or outside the union box; otherwise the first tile in
     * Hashtable order whose box holds the point, so with overlapping tiles the choice is not
     * fixed.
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

    /**
     * Returns true in every path; only the first call scans the disk.
     */
    public final boolean ensureLoaded() {
        if (!loaded) {
            return loadTiles();
        } else {
            return true;
        }
    }

    private boolean loadTiles() {
        if (!loaded) {
            // Expected layout is cacheDir/<x>/<y>.<ext>: x comes from the directory name and y
            // from the file name up to its first dot.
            File path = new File(cacheDir);
            File[] dirs = path.listFiles();
            // A missing cache directory gives null and is treated as empty; loaded is still set
            // below, so the scan is not repeated.
            if (dirs != null)
                for (File dir : dirs) {
                    if (dir != null && dir.isDirectory()) {
                        for (File file : dir.listFiles()) {
                            if (file != null) {
                                final String name = file.getName();
                                // A non-numeric name makes parseInt throw; that entry is skipped
                                // and logged only when logging is enabled.
                                try {
                                    final int total = name.indexOf(".");
                                    if (total != -1) {
                                        final int y = Integer.parseInt(name.substring(0, total));
                                        final int x = Integer.parseInt(dir.getName());

                                        // The first corner is the tile's top-left pixel, which
                                        // gives its north and west edges, and the second is its
                                        // bottom-right, which gives south and east, because pixel
                                        // y grows southward.
                                        GeoPoint sw = pixelToGeo((x * 256.0F), (y * 256.0F), zoom);
                                        GeoPoint ne = pixelToGeo(((x * 256) + 256), ((y
                                                * 256) + 256), zoom);

                                        BoundingBox bounds = new BoundingBox(sw.getLatitude(), ne.getLongitude(), ne.getLatitude(), sw.getLongitude());

                                        final String tileKey = x + "/" + y + ".dat";

                                        final MapTile tile = new MapTile(bounds, tileKey, x, y);
                                        extendBounds(bounds);

                                        tiles.put(tile.tileKey(), tile);
                                    }
                                } catch (Exception e) {
                                    if (TrackerConstants.loggingEnabled) {
                                        log.debug("loadTiles() error path= " + path + " file=" + dir + "/"
                                                + name + " Exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                }
            loaded = true;
            return true;
        } else {
            return true;
        }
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

    public final String getKey() {
        return key;
    }

    public final int getZoomLevel() {
        return zoom;
    }

    public final String getCachePath() {
        return cacheDir;
    }

    public final int getMaxTileIndex() {
        return maxTileIndex;
    }

    public final String getSource() {
        return source;
    }

    public final boolean putTile(MapTile newTile) {
        extendBounds(newTile.bounds);
        if (tiles == null) {
            tiles = new Hashtable<String, MapTile>();
        }
        // True only when an entry with the same key was replaced. The union bounds grow either
        // way, and removeTile never shrinks them.
        return tiles.put(newTile.tileKey(), newTile) != null;
    }

    private final void extendBounds(BoundingBox box) {
        if (bounds == null) {
            // The first box is wrapped in a new BoundingBox, so later extend calls change that
            // object and not the tile's own box.
            bounds = new BoundingBox(box);
        } else {
            bounds.extend(box);
        }
    }

    public final void removeTile(MapTile tile) {
        if (tile != null) {
            // Deletes cacheDir + tile name + ".dat" if it exists, without checking delete's
            // result, then drops the table entry.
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
}
