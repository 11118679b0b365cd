/*
 * Maps between WGS84 coordinates, Web Mercator global pixels and 256-pixel tile indices at one
 * fixed zoom, and keeps an in-memory table of tiles cached on disk under cacheRoot. The first
 * constructor sets type 4, which TileUrls turns into a WMTS query; the second sets type -1 with a
 * map name and attribution, and gets z/x/y paths. ensureLoaded() has to run before findTileAt() or
 * getTileAt() can see tiles on disk: it scans the cache folders once, builds each tile's box from
 * its x and y and widens the overall bounds with it. storeTile() and addTile() add tiles and widen
 * the bounds, while removeTile() deletes a tile's file and entry but leaves the bounds as they
 * are. isTileVisible() records the last visible tile pair, which getTileWidth() and
 * getTileHeight() report.
 */
package com.talratec.android.tracker.map.osm;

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

public final class OsmTileSource implements MapProjection {
    /**
     * Created only when TrackerConstants.loggingEnabled is set, otherwise null; its one use below
     * checks the same flag first.
     */
    private static final Logger log = TrackerConstants.loggingEnabled ?
            LoggerFactory.getLogger("ScaleOSM") : null;
    /**
     * Tile edge in pixels; at zoom z the world is 256 << z pixels wide, e.g. 262144 at zoom 10.
     */
    private final static int TILE_SIZE = 256;
    /**
     * Last tile pair accepted by isTileVisible() and reported by getTileWidth() and
     * getTileHeight(); it starts at 0,0, so a first call with (0, 0) returns false.
     */
    private int currentX = 0;
    private int currentY = 0;
    private final int zoom;
    private final int sourceId;
    /**
     * Longitude span of one tile, 360 / 2^zoom, e.g. 0.3515625 at zoom 10.
     */
    private final double degreesPerTile;
    /**
     * Only the longitude, -180, is read, as the left edge of tile column 0.
     */
    private final GeoPoint origin = new GeoPoint(90d, -180d);

    private final boolean enabled;

    private final String title;

    private String mapName = null;

    private final int type;
    private final String style;
    private final String layer;
    private final String format;

    private final boolean flipY;
    private final String cacheRoot;

    private final String attribution;
    private final boolean legacy;

    private String token;
    private String tokenSecret;
    private final String baseDir;
    private boolean loaded = false;
    /**
     * Tiles keyed by MapTile.tileKey(); filled by loadTiles() and storeTile().
     */
    private Hashtable<String, MapTile> tiles = null;
    /**
     * Highest tile index on either axis, 2^zoom - 1, e.g. 1023 at zoom 10.
     */
    private final int maxIndex;

    /**
     * Union of every tile box registered so far; null until the first tile is loaded or stored,
     * and findTileAt() returns null while it is.
     */
    private BoundingBox bounds = null;

    /**
     * Builds a type 4 source whose cache sits in a fixed folder name below aRootDir, e.g. root
     * "root/" at zoom 10 gives "root/maasto_ja_merikartta/256/10"; no separator is inserted, so
     * aRootDir has to end with one. mapName and attribution stay null.
     */
    public OsmTileSource(final int aSourceId,
                         final int aZoom,
                         final String aStyle,
                         final String aLayer,
                         final String aTitle,
                         final String aBaseDir,
                         final String aRootDir,
                         final String aFormat,
                         final String aToken,
                         final String aTokenSecret,
                         final boolean aFlipYAxis) {

        sourceId = aSourceId;
        zoom = aZoom;
        degreesPerTile = 360d / Math.pow(2, zoom);
        title = aTitle;
        baseDir = aBaseDir;
        cacheRoot = aRootDir + "maasto_ja_merikartta/" + TILE_SIZE + "/" + zoom;
        tiles = new Hashtable<String, MapTile>();
        maxIndex = (int) Math.pow(2, zoom) - 1;
        mapName = null;
        layer = aLayer;
        style = aStyle;
        type = 4;
        format = aFormat;
        flipY = aFlipYAxis;
        enabled = true;
        token = aToken;
        tokenSecret = aTokenSecret;
        attribution = null;
        legacy = false;
    }

    /**
     * Builds a type -1 source cached under aLegacyName below aRootDir, with no layer, style,
     * format or tokens, flipY off and enabled false; the map name, attribution and legacy flag are
     * kept for their getters.
     */
    public OsmTileSource(final int aSourceId,
                         final int aZoom,
                         final String aLegacyName,
                         final String aTitle,
                         final String aBaseDir,
                         final String aRootDir,
                         final String aMapName,
                         final String anAttribution,
                         final boolean aLegacy) {

        sourceId = aSourceId;
        zoom = aZoom;
        degreesPerTile = 360d / Math.pow(2, zoom);
        title = aTitle;
        baseDir = aBaseDir;
        cacheRoot = aRootDir + aLegacyName + "/" + TILE_SIZE + "/" + zoom;
        tiles = new Hashtable<String, MapTile>();
        maxIndex = (int) Math.pow(2, zoom) - 1;
        mapName = aMapName;
        layer = null;
        style = null;
        type = -1;
        flipY = false;
        enabled = false;
        format = null;
        token = null;
        tokenSecret = null;
        attribution = anAttribution;
        legacy = aLegacy;
    }

    /**
     * Returns the source id given to the constructor; the zoom level itself comes from
     * getZoomLevel().
     */
    @Override
    public int getZoom() {
        return sourceId;
    }

    /**
     * Joins title and zoom, e.g. title "Base" at zoom 12 gives "Base 12".
     */
    @Override
    public String getName() {
        return String.format("%s %d", title, zoom);
    }

    /**
     * setCopyright, setName, setAttribution, setUrlTemplate and setUserAgent have empty bodies, so
     * what they receive reaches no field; title and attribution come only from the constructors.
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

    /**
     * Returns null; TileUrls.tileUrl() builds the request text from this source's type, style and
     * zoom.
     */
    @Override
    public String getUrl() {
        return null;
    }

    /**
     * Reports the x index last recorded by isTileVisible(); getTileHeight() does the same for y.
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
     * Divides global pixel coordinates by 256 and truncates, giving tile indices: pixel (600, 300)
     * lands in tile (2, 1). A new Point is made only when aPoint is null; otherwise aPoint is
     * overwritten and returned.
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
     * North and south come from the top pixel rows of this tile and the next one through yToLat,
     * east and west are linear in longitude. At zoom 1, tile (1, 0) spans longitude 0 to 180 and
     * latitude about 85.05 down to 0; for the last row yToLat clamps the lower edge to one pixel
     * above the grid's end.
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
        // y is the normalised Mercator coordinate: 0 at the top, 0.5 at the equator, 1 at the
        // bottom. At latitude 90 the ratio divides by zero and y becomes negative infinity, at -90
        // the log of zero makes it positive infinity; clamp() pins these to pixel 0 and the last
        // pixel.
        final PointF result = new PointF();
        final double latitudeInRadians = latitude * Math.PI / 180.0d;
        final double y = 0.5 - Math.log((1 + Math.sin(latitudeInRadians)) / (1 - Math.sin(latitudeInRadians))) / (Math.PI * 4);

        // zoom has to stay below 23 so that 256 << zoom fits in an int.
        final int tileSize = TILE_SIZE << zoom;
        final double circumference = tileSize;
        final double pixel = tileSize - 1;
        // Adds 0.5 and clamps to 0..width-1; at zoom 0, latitude 0 and longitude 0 both map to
        // 128.5, the middle of the single tile.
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

        // Inputs are clamped first, then the Mercator y is inverted: pixel y 0 gives about 85.05
        // degrees and the vertical middle gives 0. Longitude is linear, x 0 giving -180 and the
        // middle 0.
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

    /**
     * Pins aValue into 0..aMaxValue; the lower bound is fixed at 0.
     */
    private static double clamp(final double aValue, final double aMaxValue) {
        final double result = Math.min(Math.max(aValue, 0), aMaxValue);
        return result;
    }

    /**
     * Divides what CoordinateConverter.metersToLongitude returns by the degrees per pixel from
     * getOffset(), then scales by aMultiplier; at zoom 0 that divisor is 1.40625.
     */
    @Override
    public double toPixelCoordinate(final double aLatitude, final double aLongitude, final float aMultiplier) {
        final double result = (CoordinateConverter.metersToLongitude(aLatitude, aLongitude) / (degreesPerTile / TILE_SIZE)) * aMultiplier;
        return result;
    }

    /**
     * Degrees of longitude per pixel, e.g. 0.3515625 / 256 = 0.001373291015625 at zoom 10.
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
     * Returns true and records the pair only when it differs from the last one, so repeated calls
     * with the same indices return false until the view reaches another tile.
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
     * Converts the location with CoordinateConverter.toWgs84 and projects it to global pixels at
     * this zoom; returns null when the conversion yields null.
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

    /**
     * Inverse of toScreenPointF for global pixels; points beyond the grid are clamped to its edge.
     */
    @Override
    public GeoPoint screenToGeo(final float aScreenX, final float aScreenY) {
        final GeoPoint result = new GeoPoint(0, 0);

        final GeoPoint wgsCoordinate = pixelToLatLon(aScreenX, aScreenY, zoom);
        result.setLatitude(wgsCoordinate.getLatitude());
        result.setLongitude(wgsCoordinate.getLongitude());

        return result;
    }

    /**
     * Same latitude inverse as in pixelToLatLon for a y already in pixels; y is clamped, so
     * negative rows give about 85.05 degrees.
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
     * X reduces to the location's own pixel x, as the CENTER_FINLAND term cancels up to float
     * rounding; the result is that pixel's offset from the left edge of column anIndex, times
     * aMultiplier. The location is projected as given, without toWgs84. At zoom 0, longitude 0
     * (pixel 128.5) with index 0 and multiplier 2 gives 257.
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
     * Same as getTileIndexAt on the y axis: the location's pixel y minus anIndex * 256, times
     * aMultiplier.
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
     * The overall bounds give a quick reject; otherwise tiles are scanned in Hashtable enumeration
     * order and the first box containing the point wins, which decides points on shared edges.
     * Returns null when nothing is registered or no tile matches.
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
     * loadTiles() returns true in every path, so this does too; it only decides whether the disk
     * scan still has to run.
     */
    public boolean ensureLoaded() {
        boolean result = false;

        if (!loaded) {
            result = loadTiles();
        } else {
            result = true;
        }

        return result;
    }

    // Scans the cache directory (one folder per x index holding y-named files) and registers each tile
    private boolean loadTiles() {
        // loaded is set even when the folder is missing or empty, so the disk is scanned at most
        // once per instance; tiles saved later come in through storeTile().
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
                                    // A file 34.dat in folder 12 gives x 12 and y 34; a name
                                    // without a dot is skipped, and non-numeric names throw and
                                    // are logged below.
                                    final int xIndex = name.indexOf(".");
                                    if (xIndex != -1) {
                                        final int y = Integer.parseInt(name.substring(0, xIndex));
                                        final int x = Integer.parseInt(f.getName());

                                        // n is the tile's top-left pixel and b its bottom-right
                                        // one, so n supplies north and west and b south and east.
                                        final GeoPoint n = pixelToLatLon(x * (float) TILE_SIZE, y * (float) TILE_SIZE, zoom);
                                        final GeoPoint b = pixelToLatLon((x * TILE_SIZE) + TILE_SIZE, (y * TILE_SIZE) + TILE_SIZE, zoom);

                                        final BoundingBox thisBounds = new BoundingBox(n.getLatitude(), b.getLongitude(), b.getLatitude(), n.getLongitude());
                                        // The stored name is x/y.dat whatever extension the file
                                        // on disk has; removeTile() builds its delete path from
                                        // this name.
                                        final MapTile thisTile = new MapTile(thisBounds, x + "/" + y + ".dat", x, y);
                                        extendBounds(thisBounds);
                                        tiles.put(thisTile.tileKey(), thisTile);
                                    }
                                } catch (final Exception e) {
                                    // A bad entry is skipped without stopping the scan.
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
     * Looks up x + "_" + y, so it finds tiles only when MapTile.tileKey() yields that same form.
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
        // aY is a tile index, converted to the pixel at the tile's vertical centre; longitude is
        // the tile centre too.
        final double latitude = yToLat(aY * (double) TILE_SIZE + TILE_SIZE * 0.5d);
        // Centre of the tile; at zoom 1, tile (0, 0) gives longitude -90 and, through yToLat(128),
        // latitude about 66.51.
        final double longitude = origin.getLongitude() + degreesPerTile * aX + degreesPerTile * 0.5;
        final GeoPoint result = new GeoPoint(latitude, longitude);
        return result;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getStyle() {
        return style;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getLayer() {
        return layer;
    }

    public int getType() {
        return type;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    public boolean isFlipY() {
        return flipY;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    public boolean isLegacy() {
        return legacy;
    }

    /**
     * Widens the overall bounds before inserting; returns true when a tile with the same key was
     * replaced, false for a new one.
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
     * The first box seeds a new BoundingBox, later ones widen it through extend(); nothing shrinks
     * it, so removed tiles stay inside the bounds.
     */
    private final void extendBounds(final BoundingBox aBounds) {
        if (bounds == null) {
            bounds = new BoundingBox(aBounds);
        } else {
            bounds.extend(aBounds);
        }

    }

    /**
     * Truncates (lon + 180) / degreesPerTile: longitude 25 at zoom 10 gives 583, and longitude 180
     * gives 2^zoom, one past getMaxIndex().
     */
    @Override
    public int lonToTileX(final double lon) {
        final int result = (int) ((lon - origin.getLongitude()) / degreesPerTile);
        return result;
    }

    /**
     * Projects like latLonToPixel, clamps to the grid and divides by 256, so the result stays in
     * 0..getMaxIndex(); latitude 0 at zoom 1 maps to pixel 256.5 and tile 1.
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
     * A null tile is ignored; otherwise the cached file is deleted if present, the result of
     * delete() is not checked, and the entry is dropped whether or not a file existed.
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
        return 3;
    }

    public String getMapName() {
        return mapName;
    }

    /**
     * Accepts every point; actual coverage is checked by findTileAt().
     */
    @Override
    public boolean containsPoint(final GeoPoint mGeoPoint) {
        return true;
    }

}
