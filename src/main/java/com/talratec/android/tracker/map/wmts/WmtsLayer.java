/*
 * Converts between geographic positions and Web Mercator pixel and tile coordinates for one zoom
 * level of a tiled layer, and keeps an in-memory index of the tiles found in an on-disk cache.
 * loadTiles, usually reached through ensureLoaded, walks cacheDir once and turns each
 * x-directory/y-file pair into a MapTile whose bounds come from pixelToLatLon. cacheTile and
 * extendBounds grow one union bounding box, which findTileAt uses to reject points early. Tile
 * lookups use the tiles table, either with absolute indices (getTileAt) or shifted by the offset
 * last stored through isTileVisible (getCachedTile).
 */
package com.talratec.android.tracker.map.wmts;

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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WmtsLayer implements MapProjection {
    /**
     * The logger is null when logging is disabled; its only use, in loadTiles, checks the same
     * flag first.
     */
    private static final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("ScaleMmlWMS") : null;
    private int tileSize = 256;
    private final String description;
    private final int zoom;
    /**
     * Longitude span of one tile, 360 / 2^zoom: zoom 3 gives 45 degrees and zoom 10 about 0.3516.
     */
    private final double degreesPerTile;
    /**
     * maxTileIndex is 2^zoom - 1, the last column or row index, e.g. 7 at zoom 3.
     */
    private final int index, minZoom, maxTileIndex;
    private String title, label;
    private String attribution;
    private final String attributionUrl; //readonly
    private ArrayList<ReviiriOverlayMap> overlays;
    private final String cacheDir;
    private String layerName;
    private int offsetX = 0, offsetY = 0;
    private final boolean readOnly, offline;
    /**
     * Top-left corner of the world grid; the shown code reads only its longitude, -180, as the
     * base for tile columns.
     */
    private final GeoPoint origin = new GeoPoint(90, -180);
    private boolean tilesLoaded = false;
    private String baseUrl, key;
    private String format, suffix;
    /**
     * The tile index, keyed by strings of the form x_y when it is read through getTileAt and
     * getCachedTile.
     */
    private Hashtable<String, MapTile> tiles = null;
    /**
     * Union of the bounds of every tile added so far; it stays null until the first tile, and
     * findTileAt relies on that to return null early.
     */
    private BoundingBox bounds = null;

    /**
     * Builds an offline layer with the default 256-pixel tiles; the online fields (baseUrl, key,
     * attributionUrl, format, suffix) stay null.
     */
    public WmtsLayer(int i, int zoomLevel, String layer, String desc, String text, String url, String assetDir, boolean isOffline, int zoomMin, String src, String labelKey) {
        index = i;
        zoom = zoomLevel;
        layerName = layer;
        degreesPerTile = 360 / Math.pow(2, zoom);
        title = text;
        attribution = url;
        // The tile size is written as a literal 256 here because tileSize keeps its default in
        // this constructor.
        cacheDir = assetDir + desc + "/256/" + layer + "/" + zoomLevel;
        tiles = new Hashtable<>();
        maxTileIndex = (int) Math.pow(2, zoom) - 1;
        minZoom = zoomMin;
        offline = isOffline;
        readOnly = false;
        description = src;
        // online stuff follows with null values
        baseUrl = null;
        key = null;
        attributionUrl = null;
        format = null;
        suffix = null;
        overlays = null;
        label = labelKey;
    }

    /**
     * Builds a layer with a caller-chosen tile size and online settings; minZoom is fixed at 3 and
     * is not taken from a parameter.
     */
    public WmtsLayer(int i, int zoomLevel, String layer, String desc, String text, String url, String assetDir, boolean isOffline, boolean isReadOnly, String src, String base, String attribKey, String attribUrl, int size, String img, String suffixVal, String labelKey) {
        index = i;
        zoom = zoomLevel;
        layerName = layer;
        degreesPerTile = 360 / Math.pow(2, zoom);
        title = text;
        attribution = url;
        tileSize = size;
        cacheDir = assetDir + desc + "/" + tileSize + "/" + layer + "/" + zoomLevel;
        tiles = new Hashtable<>();
        maxTileIndex = (int) Math.pow(2, zoom) - 1;
        minZoom = 3;
        offline = isOffline;
        readOnly = isReadOnly;
        description = src;
        baseUrl = base;
        key = attribKey;
        attributionUrl = attribUrl;
        overlays = null;
        format = img;
        suffix = suffixVal;
        label = labelKey;
    }

    private static double clamp(double x, double max) {
        return Math.min(Math.max(x, 0), max);
    }

    public final String getAttribution() {
        return attribution;
    }

    public final int getZoomLevel() {
        return zoom;
    }

    @Override
    public final double getOffset() {
        // Degrees of longitude per pixel: at zoom 3 with 256-pixel tiles this is 45 / 256, about
        // 0.1758.
        return degreesPerTile / tileSize;
    }

    public final String getCacheRoot() {
        return cacheDir;
    }

    public final MapTile getCachedTile(int tileX, int tileY) {
        // The requested indices are relative to the offset stored by isTileVisible, so with offset
        // (10, 4) a request for (1, 2) looks up key 11_6.
        String tk = ((offsetX + tileX)) + "_" + ((offsetY + tileY));
        if (tiles.containsKey(tk)) {
            return tiles.get(tk);
        } else {
            return null;
        }
    }

    @Override
    public final boolean isTileVisible(int offX, int offY) {
        // Stores a new offset and reports true only when it differs from the one already held; a
        // repeated offset returns false and changes nothing.
        if ((offsetX == offX) && (offsetY == offY)) {
            return false;
        }
        offsetX = offX;
        offsetY = offY;
        return true;
    }

    private PointF latLonToPixel(double lat, double lon, int zoom) {
        PointF pointF = new PointF();
        // Mercator y as a fraction of the map height: 0 at the top, 0.5 at the equator. With lat
        // 0, lon 0, zoom 0 and 256-pixel tiles, both pixel coordinates come out at 128.5.
        double y = 0.5 - (Math.log((1 + Math.sin(lat * Math.PI / 180)) / (1 - Math.sin(lat * Math.PI / 180))) / (Math.PI * 4));
        int mapSize = (tileSize << zoom);
        double max = mapSize - 1;
        double d = 0.5;
        // The 0.5 is added before clamping, and the result is clamped to 0..mapSize-1, so points
        // beyond the poles or the date line land on the edge pixel.
        pointF.x = (float) clamp(((lon + 180) / 360) * mapSize + d, max);
        double d1 = mapSize;
        pointF.y = (float) clamp((y * d1) + d, max);
        return pointF;
    }

    private GeoPoint pixelToLatLon(float pixelX, float pixelY, int zoom) {
        GeoPoint g = new GeoPoint(0.0, 0.0);
        double mapSize = (tileSize << zoom);
        double max = mapSize - 1;
        double x = clamp(pixelX, max);
        double y = clamp(pixelY, max);
        double d = 0.5 - (y / mapSize);
        double PI = Math.PI;
        double d2 = (x / mapSize) - 0.5;
        double d3 = PI * 2.0;
        // This inverts latLonToPixel: pixel y = mapSize / 2 gives d = 0, atan(1) = pi/4 and a
        // latitude of 0. Pixel y is clamped to mapSize - 1, so the bottom edge is just short of
        // the southern limit.
        g.setLatitude(90 - ((360 * Math.atan(Math.exp(-d * d3))) / Math.PI));
        g.setLongitude(d2 * 360);
        return g;
    }

    public final int getMinZoom() {
        return minZoom;
    }

    @Override
    public final Point toScreenPoint(float latx, float laty, Point dst) {
        if (dst == null) {
            dst = new Point();
        }
        // Truncates pixel coordinates to tile indices, e.g. (300, 600) with 256-pixel tiles gives
        // (1, 2).
        dst.x = (int) (latx / tileSize);
        dst.y = (int) (laty / tileSize);
        return dst;
    }

    @Override
    public final PointF toScreenPointF(LocationProvider src) {
        PointF dst = new PointF();
        // Returns null when the location cannot be converted to WGS84; otherwise it returns the
        // pixel position at this layer's zoom.
        GeoPoint g = CoordinateConverter.toWgs84(src);
        if (g != null) {
            PointF pixel = latLonToPixel(g.getLatitude(), g.getLongitude(), zoom);
            dst.y = pixel.y;
            dst.x = pixel.x;
            return dst;
        } else {
            return null;
        }
    }

    @Override
    public final int getMaxZoom() {
        return 1;
    }

    @Override
    public final boolean isCacheEnabled() {
        return true;
    }

    @Override
    public final int getTileSizePx() {
        return tileSize;
    }

    @Override
    public final boolean isOnline() {
        return false;
    }

    @Override
    public final boolean containsPoint(GeoPoint point) {
        return true;
    }

    public final BoundingBox tileBounds(int x, int y) {
        // Example at zoom 1 with 256-pixel tiles, x = 1, y = 0: top is about 85.05, bottom 0, east
        // -180 + 2*180 = 180 and west 0. The argument order is top, east, bottom, west.
        double top = latToPixelY(y * tileSize);
        double bottom = latToPixelY((y + 1) * tileSize);
        return new BoundingBox(top, origin.getLongitude() + ((x + 1) * degreesPerTile),
                bottom, origin.getLongitude() + (x * degreesPerTile));
    }

    public final String getLabel() {
        return label;
    }

    @Override
    public final int getProviderId() {
        return 6;
    }

    @Override
    public final String getName() {
        return String.format("%s %d", title, zoom);
    }

    @Override
    public final int getTileIndexAt(LocationProvider loc, float tileSize, int zoomLevel) {
        PointF origin = latLonToPixel(MapConstants.CENTER_FINLAND.getLatitude(),
                MapConstants.CENTER_FINLAND.getLongitude(), zoom);
        PointF locHelPix = latLonToPixel(loc.getLatitude(), loc.getLongitude(), zoom);
        // The parameter tileSize shadows the field, so this.tileSize is used for the offset.
        // Adding and then subtracting origin.x leaves the location's own pixel x.
        float pixX = origin.x + (locHelPix.x - origin.x) - (zoomLevel * this.tileSize);
        return (int) (pixX * tileSize);

    }

    @Override
    public final int getTileIndexForView(LocationProvider loc, float tileSize, int zoomLevel) {
        PointF origin = latLonToPixel(MapConstants.CENTER_FINLAND.getLatitude(), MapConstants.CENTER_FINLAND.getLongitude(), zoom);
        PointF locHelPix = latLonToPixel(loc.getLatitude(), loc.getLongitude(), zoom);
        // Same calculation as getTileIndexAt, but on the y axis.
        float pixY = origin.y + (locHelPix.y - origin.y) - (zoomLevel * this.tileSize);
        return (int) (pixY * tileSize);
    }

    @Override
    public final GeoPoint screenToGeo(float pixX, float pixY) {
        GeoPoint sc = new GeoPoint(0.0, 0.0);
        // Copies the coordinates into a fresh GeoPoint and returns it.
        GeoPoint gp = pixelToLatLon(pixX, pixY, zoom);
        sc.setLatitude(gp.getLatitude());
        sc.setLongitude(gp.getLongitude());
        return sc;
    }

    @Override
    public final void setCopyright(String copyright) {
        title = copyright;
    }

    public final String getFormat() {
        return format;
    }

    public final String getSuffix() {
        return suffix;
    }

    @Override
    public final void setUserAgent(String uAgent) {
        suffix = uAgent;
    }

    @Override
    public final void setUrlTemplate(String url) {
        layerName = url;
    }

    @Override
    public final void setAttribution(String source) {
        key = source;
    }

    @Override
    public final void setName(String source) {
        baseUrl = source;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final String getKey() {
        return key;
    }

    @Override
    public final String getUrl() {
        return attributionUrl;
    }

    /** No property or hunting boundary overlays are composed on this layer's tiles. */
    public final boolean hasPropertyBoundaries() {
        return false;
    }

    public final boolean hasHuntingBoundaries() {
        return false;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public final double getScale() {
        return 0.0;
    }

    public final MapTile findTileAt(GeoPoint p) {
        // Rejects the point cheaply against the union box, then scans the tiles and returns the
        // first whose bounds contain it, in Hashtable enumeration order.
        if ((bounds == null) || !bounds.contains(p)) {
            return null;
        }
        MapTile tile;
        for (Enumeration e = tiles.elements(); e.hasMoreElements(); ) {
            tile = (MapTile) e.nextElement();
            if (tile.bounds.contains(p)) {
                return tile;
            }
        }
        return null;
    }

    @Override
    public final double toPixelCoordinate(double degreeOrPixel, double exponent, float scale) {
        // Converts meters to longitude degrees, divides by degrees per pixel (the getOffset value)
        // to get pixels, then applies scale.
        return (CoordinateConverter.metersToLongitude(degreeOrPixel, exponent) / (degreesPerTile / tileSize)) * scale;
    }

    @Override
    public final int lonToTileX(double lon) {
        // Not clamped: at zoom 3, lon 25 gives (25 + 180) / 45 = 4.55, which truncates to 4.
        // Exactly 180 gives 2^zoom.
        return (int) ((lon - origin.getLongitude()) / degreesPerTile);
    }

    @Override
    public final int latToTileY(double lat) {
        double y = 0.5 - (Math.log((1 + Math.sin(lat * Math.PI / 180)) / (1 - Math.sin(lat * Math.PI / 180))) / (Math.PI * 4));
        int mapSize = tileSize << zoom;
        // At zoom 3 with 256-pixel tiles, lat 0 gives pixel 1024.5, which is tile row 4. The clamp
        // keeps the row between 0 and 2^zoom - 1.
        return (int) (clamp((y * mapSize) + 0.5, mapSize - 1) / tileSize);
    }

    @Override
    public final int getTileWidth() {
        return offsetX;
    }

    @Override
    public final int getTileHeight() {
        return offsetY;
    }

    /**
     * Despite its name, this turns a pixel y into a latitude, using the same inverse formula as
     * pixelToLatLon.
     */
    private double latToPixelY(double y) {
        double mapSize = tileSize << zoom;
        double x = clamp(y, mapSize - 1);
        double d = 0.5 - (x / mapSize);
        double PI = Math.PI;
        return 90 - (360 * Math.atan(Math.exp((-d) * (PI * 2))) / PI);
    }

    @Override
    public final GeoPoint tileToGeo(int tileX, int tileY) {
        // Returns the centre of the tile: half a tile in pixels on the y axis and half of
        // degreesPerTile on the x axis.
        double lat = latToPixelY((tileY + 0.5d) * tileSize);
        double lon = origin.getLongitude() + (tileX * degreesPerTile) + (degreesPerTile * 0.5d);
        return new GeoPoint(lat, lon);
    }

    public final String getLayerName() {
        return layerName;
    }

    @Override
    public final MapTile getTileAt(int tileX, int tileY) {
        // Unlike getCachedTile, this uses the indices as given, with no stored offset added.
        String tk = ((tileX)) + "_" + (((tileY)));
        if (tiles.containsKey(tk)) {
            return tiles.get(tk);
        } else {
            return null;
        }
    }

    public final boolean cacheTile(MapTile tile) {
        extendBounds(tile.bounds);
        if (tiles == null) {
            tiles = new Hashtable<>();
        }
        // Returns true only when a tile with the same key was already present and has now been
        // replaced.
        return tiles.put(tile.tileKey(), tile) != null;
    }

    private void extendBounds(BoundingBox tb) {
        // The first tile seeds the box; each later tile widens it through union.
        if (bounds == null) {
            bounds = new BoundingBox(tb);
        } else {
            bounds.union(tb);
        }
    }

    @Override
    public final void addTile(MapTile tile) {
        cacheTile(tile);
    }

    public final void deleteTile(MapTile tile) {
        if (tile != null) {
            // Removes the cached file and the table entry. The union bounds are not reduced.
            File f = new File(cacheDir + tile.getName() + ".dat");
            if (f.exists()) {
                f.delete();
            }
            tiles.remove(tile.tileKey());
        }
    }

    public final int getMaxIndex() {
        return maxTileIndex;
    }

    @Override
    public final int getZoom() {
        // Returns the layer index from the constructor's first argument, not the zoom level.
        return index;
    }

    public final boolean isOffline() {
        return offline;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public final boolean ensureLoaded() {
        // Loads the tiles only on the first call; every later call returns true straight away.
        if (!tilesLoaded) {
            return loadTiles();
        }
        return true;
    }

    public final boolean loadTiles() {
        String tln;
        // Expects cacheDir/<x>/<y>.<ext> and reads x from the directory name and y from the file
        // name up to its first dot.
        if (!tilesLoaded) {
            File path = new File(cacheDir);
            int x, y;
            MapTile mt;
            // This local bounds hides the field; extendBounds below still updates the field.
            BoundingBox bounds;
            GeoPoint sw, ne;
            File fx[] = path.listFiles();
            if (fx != null) {
                for (File fx1 : fx) {
                    if ((fx1 != null) && fx1.isDirectory()) {
                        for (File fy1 : fx1.listFiles()) {
                            if (fy1 != null) {
                                tln = fy1.getName();
                                try {
                                    int i = tln.indexOf(".");
                                    if (i != -1) {
                                        y = Integer.parseInt(tln.substring(0, i));
                                        x = Integer.parseInt(fx1.getName());
                                        // The tile's pixel corners are x*tileSize and
                                        // (x+1)*tileSize. For file 12/5.dat with 256-pixel tiles,
                                        // x runs from 3072 to 3328 and y from 1280 to 1536.
                                        sw = pixelToLatLon((float) x * tileSize, (float) y * tileSize, zoom);
                                        ne = pixelToLatLon(x * tileSize + tileSize, y * tileSize + tileSize, zoom);
                                        bounds = new BoundingBox(sw.getLatitude(), ne.getLongitude(), ne.getLatitude(), sw.getLongitude());
                                        mt = new MapTile(bounds, (x + "/" + y + ".dat"), x, y);
                                        extendBounds(bounds);
                                        tiles.put(mt.tileKey(), mt);
                                    }
                                } catch (Exception e) {
                                    if (TrackerConstants.loggingEnabled) {
                                        log.debug("loadTiles() error path= " + path + " file=" + fx1 + "/" + tln + " Exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Set even when the directory is missing or empty, so the cache is never scanned again
            // for this instance.
            tilesLoaded = true;
        }
        return true;
    }
}
