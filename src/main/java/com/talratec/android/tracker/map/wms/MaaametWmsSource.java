/*
 * Maps between geographic coordinates, a projected planar grid and tile indices at one fixed
 * ground resolution, and indexes WMS tiles cached on disk. Tile indices count whole tiles from the
 * given center, with x growing east and y growing south, and each tile spans pixelSize units.
 * Screen pixels are measured instead from MapConstants.BOUNDS_NORTH, using CoordinateConverter's
 * Lambert conversions. loadTiles scans the cache directory once, reads each tile's bounds from its
 * file name and indexes it by tileKey, and every added tile widens the shared bounds that findTile
 * checks first.
 */
package com.talratec.android.tracker.map.wms;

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

public final class MaaametWmsSource implements MapProjection {

    private static final int TILE_SIZE = 256;

    private final int sourceId;

    private final String name;

    /**
     * Ground units per pixel; pixelSize is one tile's span, for example scale 2 gives 512.
     */
    private final double scale;

    private final double pixelSize;

    private final String layerName;

    private final String style;

    private final String cachePath;

    private Hashtable<String, MapTile> tiles = null;
    private boolean loaded = false;
    private boolean loadDone = false;
    private BoundingBox bounds = null;

    private int lastX = 0;
    private int lastY = 0;

    private final String serverUrl;

    private final GeoPoint center;

    private final boolean overlay;

    public MaaametWmsSource(int id, String n, String layerName, String style, double lods, String rPath, String server, GeoPoint center) {
        this.sourceId = id;
        this.name = n;
        scale = lods;
        pixelSize = scale * TILE_SIZE;
        this.layerName = layerName;
        this.style = style;
        // Ends with "/", so deleteTile appends names directly; for example, rPath "root/", layer
        // "L", style "S" and scale 2 give "root/maaamet/wms/256/L/S/2.0/".
        this.cachePath = rPath + "maaamet/wms/" + TILE_SIZE + "/" + this.layerName + "/" + this.style + "/" + scale + "/";
        tiles = new Hashtable<String, MapTile>();
        this.serverUrl = server;
        this.center = center;
        overlay = false;
    }

    @Override
    public final int getZoom() {
        return sourceId;
    }

    @Override
    public Point toScreenPoint(float longitude, float latitude, Point result) {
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

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final double getScale() {
        return scale;
    }

    @Override
    public final GeoPoint tileToGeo(final int x, final int y) {
        if (center != null) {
            // Tile centre, y tiles south and x tiles east of center; for example, center (6000,
            // 400), pixelSize 512 and tile (1, 2) give lat 6000 - 1024 - 256 = 4720 and lon 400 +
            // 512 + 256 = 1168.
            double lat = center.getLat() - (y * pixelSize) - (pixelSize / 2);
            double lon = center.getLon() + (x * pixelSize) + (pixelSize / 2);
            return new GeoPoint(4, lat, lon);
        }
        return null;
    }

    @Override
    public final int lonToTileX(final double lon) {
        if (center != null) {
            // Rounds to the nearest index, with halves away from zero, by adding plus or minus 0.5
            // before truncating; for example, 1.4 gives 1, -1.6 gives -2 and -1.4 gives -1.
            double offset = (lon - center.getLon()) / pixelSize;
            if (offset < 0.0) {
                return (int) (offset - 0.5);
            }
            return (int) (offset + 0.5);
        }
        return 0;
    }

    @Override
    public final int latToTileY(final double lat) {
        if (center != null) {
            // Counts southward from center, with the same rounding as lonToTileX.
            double offset = (center.getLat() - lat) / pixelSize;
            if (offset < 0.0) {
                return (int) (offset - 0.5);
            }
            return (int) (offset + 0.5);
        }
        return 0;
    }

    @Override
    public double toPixelCoordinate(final double centerLatitude, final double offsetMeters, final float scale) {
        // Turns metres into pixels by dividing by units per pixel, then applies the view scale;
        // for example, 100 with scale 2 and factor 1.5 gives 75.
        double o = (offsetMeters / this.scale) * (double) scale;
        return o;
    }

    /**
     * Rejects points outside the overall bounds, then returns the first tile in Hashtable order
     * whose bounds contain the point.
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

    @Override
    public final MapTile getTileAt(final int xx, final int yx) {
        final String key = "" + xx + "_" + yx;
        return tiles.containsKey(key) ? tiles.get(key) : null;
    }

    @Override
    public final boolean isTileVisible(final int x, final int y) {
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
        // Pixels from the BOUNDS_NORTH corner, y southward and x eastward; dividing by the tile
        // span and multiplying by 256 equals dividing by scale, so 1024 units with scale 2 give
        // 512 pixels.
        GeoPoint lambertPoint = CoordinateConverter.toLambertPoint(p);
        if (lambertPoint != null) {
            double y = ((MapConstants.BOUNDS_NORTH.getLat() - lambertPoint.getLat()) / pixelSize) * TILE_SIZE;
            r.y = (float) y;
            double x = ((lambertPoint.getLon() - MapConstants.BOUNDS_NORTH.getLon()) / pixelSize) * TILE_SIZE;
            r.x = (float) x;
            return r;
        }
        return null;
    }

    @Override
    public final GeoPoint screenToGeo(float x, float y) {
        GeoPoint g = new GeoPoint(0, 0);

        // Inverse of toScreenPointF in the planar grid, then converted back from Lambert.
        double latitude = MapConstants.BOUNDS_NORTH.getLat() - (pixelSize * y / TILE_SIZE);
        double longitude = MapConstants.BOUNDS_NORTH.getLon() + (pixelSize * x / TILE_SIZE);

        GeoPoint g84 = CoordinateConverter.fromLambert(longitude, latitude);
        g.setLat(g84.getLat());
        g.setLon(g84.getLon());

        return g;
    }

    @Override
    public final int getTileIndexAt(LocationProvider p, float scaleFactor, int lineIndex) {
        if ((center != null) && (p != null)) {
            // Only zoom level 4 yields a value; otherwise, or with a null center or location, the
            // result is Integer.MIN_VALUE.
            if (p.getZoomLevel() == 4) {
                // -e is the location's easting from the corner; it is turned into pixels and
                // scaled, and then lineIndex scaled tiles are subtracted.
                double e = (MapConstants.BOUNDS_NORTH.getLon() - p.getLongitude());
                double o = lineIndex * TILE_SIZE * scaleFactor;
                double sf = (-e / pixelSize) * TILE_SIZE;
                return (int) ((sf * scaleFactor) - o);
            }
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public final int getTileIndexForView(LocationProvider p, float scaleFactor, int lineIndex) {
        if ((center != null) && (p != null)) {
            if (p.getZoomLevel() == 4) {
            // Same as getTileIndexForView's x counterpart, but measured southward from the
            // corner's northing.
            double e = (MapConstants.BOUNDS_NORTH.getLat() - p.getLatitude());
            double o = lineIndex * TILE_SIZE * scaleFactor;
            double sf = (e / pixelSize) * TILE_SIZE;
                return (int) ((sf * scaleFactor) - o);
            }
        }
        return Integer.MIN_VALUE;
    }

    public final String getLayerName() {
        return layerName;
    }

    public final double getPixelSize() {
        return pixelSize;
    }

    public final String getCachePath() {
        return cachePath;
    }

    public final boolean addTile3(final MapTile tile) {
        expandBounds(tile.bounds);
        if (tiles == null) {
            tiles = new Hashtable<String, MapTile>();
        }
        return (tiles.put(tile.tileKey(), tile) != null);
    }

    /**
     * loaded is set before the scan, so the single flat directory is read once; names that
     * parseBounds rejects are skipped.
     */
    public final boolean loadTiles() {
        if (!loaded) {
            loaded = true;
            File path = new File(cachePath);
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        String name = file.getName();
                        final BoundingBox bb = parseBounds(name);
                        if (bb != null) {
                            // Drops the last four characters, a dot plus a three-letter extension,
                            // which deleteTile adds back as ".dat".
                            name = name.substring(0, name.length() - 4);
                            // Indices come from the tile's west and north edges through the
                            // rounding of lonToTileX and latToTileY.
                            MapTile tile = new MapTile(bb, name, lonToTileX(bb.getWest()), latToTileY(bb.getNorth()));
                            expandBounds(bb);
                            tiles.put(tile.tileKey(), tile);
                        }
                    }
                }
            }

            loadDone = true;
        }
        return true;
    }

    private final void expandBounds(final BoundingBox b) {
        if (bounds == null) {
            bounds = new BoundingBox(b);
        } else {
            bounds.extend(b);
        }
    }

    // The file name holds four '_'-separated coordinates before the extension
    private static BoundingBox parseBounds(final String name) {
        if (name != null) {
            double west;
            double south;
            double east;
            double north;
            try {
                int b = 0;
                final int b2 = name.indexOf('_', b);
                west = MeasureUtils.decodeDouble(name.substring(b, b2));
                b = b2 + 1;
                final int b3 = name.indexOf('_', b);
                south = MeasureUtils.decodeDouble(name.substring(b, b3));
                b = b3 + 1;
                final int b4 = name.indexOf('_', b);
                east = MeasureUtils.decodeDouble(name.substring(b, b4));
                b = b4 + 1;
                final int b5 = name.indexOf('.', b);
                north = MeasureUtils.decodeDouble(name.substring(b, b5));

            } catch (Exception e) {
                return null;
            }
            return new BoundingBox(south, east, north, west);
        }
        return null;
    }

    /**
     * Shifts by half a tile before the rounding lookups so that they select the tile containing
     * the point, then returns that tile's centre; for example, center lon 400, pixelSize 512 and
     * lon 1000 give (1000 - 256 - 400) / 512 = 0.67, so 1, and centre 1168, with tile 1 spanning
     * 912 to 1424. A null center returns g unchanged.
     */
    public final GeoPoint snapToGrid(final GeoPoint g) {
        if (center != null) {
            int y = latToTileY(g.getLat() + pixelSize / 2);
            int x = lonToTileX(g.getLon() - pixelSize / 2);
            double lat = center.getLat() - (y * pixelSize) - (pixelSize / 2);
            double lon = center.getLon() + (x * pixelSize) + (pixelSize / 2);
            return new GeoPoint(4, lat, lon);
        }
        return g;
    }

    public final void deleteTile(final MapTile tile) {
        if (tile != null) {
            // cachePath ends with a separator, and loadTiles stored the name without its
            // extension.
            String filename = cachePath + tile.getName() + ".dat";
            File f = new File(filename);
            if (f.exists()) {
                f.delete();
            }
            // The entry is removed even when no file existed, and the bounds are not shrunk.
            tiles.remove(tile.tileKey());
        }
    }

    @Override
    public int getProviderId() {
        return 7;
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
    public void addTile(MapTile tile) {
        // Adding a tile here stores it in the tile map and extends the bounds.
        addTile3(tile);
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public boolean containsPoint(GeoPoint geo) {
        return true;
    }

    @Override
    public double getOffset() {
        return 0;
    }

    @Override
    public int getMaxZoom() {
        return 4;
    }

    /**
     * These setters ignore their argument; the values are fixed at construction.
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
