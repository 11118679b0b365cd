/*
 * Maps between positions, a fixed-origin grid of 256-pixel tiles, and tile files cached on disk
 * for one layer and zoom. Grid math rests on origin and tileSpan, with X growing east from the
 * origin and Y growing south from it. loadTiles scans the cache directory once, turning each
 * parseable file name into a MapTile stored in the hashtable and widening the overall bounds,
 * which findTileAt then uses as a fast reject. The view offset set by isTileVisible is shared
 * state read by getOffsetTile, getTileWidth and getTileHeight.
 */
package com.talratec.android.tracker.map.kkwmts.cache;

import android.graphics.Point;
import android.graphics.PointF;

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
 * Tile layer.
 */
public final class KkTileLayer implements MapProjection {

	// tile zoom values
	private final int zoomLevel;

	private final int zoom;

	private final String layerName;

	private final String serviceName;

	/**
	 * Map units covered by one tile edge: resolution times 256, e.g. resolution 2.0 gives 512.
	 */
	private final double tileSpan;

	private final double resolution;

	private final String cacheDir;

	private final String accessKey;

	private final boolean preloadable;

	private final boolean cacheable;

	private final GeoPoint origin;

	private final String legend;

	/**
	 * Current view offset in tiles; only isTileVisible changes it.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Set by the first loadTiles call so the directory is scanned only once.
	 */
	private boolean listed = false;

	private boolean loaded = false;

	private Hashtable<String, MapTile> tiles = null;

	/**
	 * Union of all registered tile bounds; null until the first tile is added.
	 */
	private BoundingBox bounds = null;

	public KkTileLayer(int zoomLevel, String layerCode, String serviceName, String layerName,
			int detailedZoom, double unitsPerTile, String cacheDir,
			String accessKey, boolean preloadable, boolean cacheable,
			GeoPoint origin, String legend) {
		this.zoomLevel = zoomLevel;
		this.layerName = layerName;
		this.resolution = unitsPerTile;
		this.tileSpan = this.resolution * 256.0;
		this.zoom = detailedZoom;
		this.serviceName = serviceName;
		// cacheDir is concatenated without a separator, so it must end with one; "/sd/maps/" with
		// code "A" and zoom 7 gives "/sd/maps/kkwmts/256/A/7/".
		this.cacheDir = cacheDir + "kkwmts/256/" + layerCode + "/" + detailedZoom + "/";
		this.tiles = new Hashtable<String, MapTile>();
		this.accessKey = accessKey;
		this.origin = origin;
		this.preloadable = preloadable;
		this.cacheable = cacheable;
		this.legend = legend;
	}

	public final int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	public final String getName() {
		return layerName;
	}

	@Override
	public final double getScale() {
		return this.resolution;
	}

	@Override
	public final Point toScreenPoint(float x, float y, Point reuse) {
		if (reuse == null) {
			reuse = new Point();
		}
		// The int cast truncates toward zero, so pixel 300 maps to tile 1 and pixel -10 to tile 0.
		reuse.x = (int)(x / 256.0F);
		reuse.y = (int)(y / 256.0F);
		return reuse;
	}

	@Override
	public final int getTileWidth() {
		return offsetX;
	}

	@Override
	public final int getTileHeight() {
		return offsetY;
	}

	@Override
	public final GeoPoint tileToGeo(int xt, int yt) {
		if (this.origin != null) {
			// The tile's corner is offset from the origin by whole tile spans, east for xt and
			// south for yt; null without an origin.
			return new GeoPoint(3, this.origin.getY() - yt * this.tileSpan, this.origin.getX() + xt * this.tileSpan);
		}
		return null;
	}

	@Override
	public final int lonToTileX(double x) {
		if (this.origin != null) {
			// Example: origin X 300000, tileSpan 512, x 301100 gives 1100 / 512 = 2.15, truncated
			// to tile 2; without an origin 0 is returned, the same as a real first column.
			return (int)((x - this.origin.getX()) / this.tileSpan);
		}
		return 0;
	}

	@Override
	public final int latToTileY(double y) {
		if (this.origin != null) {
			return (int)((this.origin.getY() - y) / this.tileSpan);
		}
		return 0;
	}

	@Override
	public final double toPixelCoordinate(double latitude, double scaleFactor, float accuracy) {
		// Latitude is not used; accuracy is scaled by scaleFactor over resolution, so 1.0 / 2.0 *
		// 10 gives 5.
		double scaledAccuracy = (double)((scaleFactor / this.resolution) * accuracy);
		return scaledAccuracy;
	}

	public final MapTile findTileAt(GeoPoint point) {
		// The layer bounds reject points outside every tile before a linear scan; if tiles
		// overlap, the first one in the hashtable's enumeration order wins.
		if (this.bounds != null && this.bounds.contains(point)) {
			for (Enumeration<MapTile> e = this.tiles.elements(); e.hasMoreElements();) {
				MapTile tile = e.nextElement();
				if (tile.bounds.contains(point)) {
					return tile;
				}
			}
		}
		return null;
	}

	public final MapTile getOffsetTile(int xt, int yt) {
		// Indices are relative to the offset set by isTileVisible, so (0, 0) is the tile at that
		// offset.
		String key = (offsetX + xt) + "_" + (offsetY + yt);
		if (this.tiles.containsKey(key)) {
			return this.tiles.get(key);
		}
		return null;
	}

	@Override
	public final MapTile getTileAt(int xt, int yt) {
		String key = xt + "_" + yt;
		if (this.tiles.containsKey(key)) {
			return this.tiles.get(key);
		}
		return null;
	}

	@Override
	public final boolean isTileVisible(int x, int y) {
		// Records the new offset and reports whether it changed, so callers can refresh only when
		// the view moves.
		if (offsetX != x || offsetY != y) {
			offsetX = x;
			offsetY = y;
			return true;
		}
		return false;
	}

	@Override
	public final PointF toScreenPointF(LocationProvider lp) {
		PointF pt = new PointF();
		GeoPoint cp = CoordinateConverter.toEstoniaPoint(lp);
		if (cp != null) {
			// The offset from the origin in map units divided by tileSpan gives tiles, and times
			// 256 gives pixels, with Y measured downward from origin Y; null is returned when the
			// conversion yields no point.
			pt.y = (float)((this.origin.getY() - cp.getY()) / this.tileSpan * 256.0);
			pt.x = (float)((cp.getX() - this.origin.getX()) / this.tileSpan * 256.0);
			return pt;
		}
		return null;
	}

	@Override
	public final GeoPoint screenToGeo(float x, float y) {
		GeoPoint wp = new GeoPoint(0.0d, 0.0d);
		// Inverse of toScreenPointF: pixels become grid units relative to the origin, are
		// converted by fromTransverseMercator and copied into a new point.
		GeoPoint gp = CoordinateConverter.fromTransverseMercator(this.origin.getX() + this.tileSpan * x / 256.0, this.origin.getY() - this.tileSpan * y / 256.0);
		wp.setY(gp.getY());
		wp.setX(gp.getX());
		return wp;
	}

	@Override
	public final int getTileIndexAt(LocationProvider currLocation, float scale, int width) {
		// Computed only when the location reports zoom level 3, otherwise Integer.MIN_VALUE is the
		// no-result value; the location's pixel offset from the origin is scaled and shifted back
		// by width tiles of 256 scaled pixels.
		if (this.origin != null && currLocation != null && currLocation.getZoomLevel() == 3) {
			return (int)(256 * (-(this.origin.getX() - currLocation.getLongitude()) / this.tileSpan) * (double)scale - (double)(256 * width * scale));
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public final int getTileIndexForView(LocationProvider currLocation, float scale, int height) {
		// Same as getTileIndexAt for the vertical axis, measured downward from origin Y and
		// shifted back by height.
		if (this.origin != null && currLocation != null && currLocation.getZoomLevel() == 3) {
			return (int)(256 * ((this.origin.getY() - currLocation.getLatitude()) / this.tileSpan) * (double)scale - (double)(256 * height * scale));
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public final int getZoom() {
		return this.zoom;
	}

	@Override
	public final int getTileSizePx() {
		return 256;
	}

	@Override
	public final void setUserAgent(String userAgent) {
		// n/a
	}

	@Override
	public final int getProviderId() {
		return 10;
	}

	@Override
	public final void setUrlTemplate(String value) {
		// n/a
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
	public final double getOffset() {
		return 0.0;
	}

	@Override
	public final int getMaxZoom() {
		return 3;
	}

	@Override
	public final String getUrl() {
		return null;
	}

	@Override
	public final void setName(String token) {
		// n/a
	}

	@Override
	public final boolean containsPoint(GeoPoint point) {
		return true;
	}

	public final String getCacheRoot() {
		return this.cacheDir;
	}

	public final boolean putTile(MapTile tile) {
		this.expandBounds(tile.bounds);

		if (this.tiles == null) {
			this.tiles = new Hashtable<String, MapTile>();
		}
		// True only when a tile with the same key was already present and has been replaced.
		return this.tiles.put(tile.tileKey(), tile) != null;
	}

	public final boolean loadTiles() {
		// Later calls return true without rescanning, so files written after the first call reach
		// the table only through putTile or addTile.
		if (!this.listed) {
			this.listed = true;

			// load tiles from drive
			File[] files = (new File(this.cacheDir)).listFiles();
			// listFiles returns null when the directory is missing or unreadable; the layer is
			// then marked loaded with no tiles.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];

					if (file != null) {
						String fileName = file.getName();
						BoundingBox bounds = parseBounds(fileName);

						if (bounds != null) {
							// Drops the last four characters, the extension such as ".dat", to
							// form the key; the grid indices come from the box's min X and max Y
							// corner.
							String tileKey = fileName.substring(0, fileName.length() - 4);
							MapTile tile = new MapTile(bounds, tileKey, lonToTileX(bounds.getMinX()), latToTileY(bounds.getMaxY()));

							// expand bounds
							this.expandBounds(bounds);

							this.tiles.put(tile.tileKey(), tile);
						}
					}
				}
			}

			this.loaded = true;
			return true;
		}
		return true;
	}

	private final void expandBounds(BoundingBox bounds) {
		if (this.bounds == null) {
			this.bounds = new BoundingBox(bounds);
		}
		else {
			this.bounds.include(bounds);
		}
	}

	/**
	 * The name holds four '_'-separated numbers, the last ending at '.': for "a_b_c_d.dat" the box
	 * is built as (b, c, d, a). A missing separator makes indexOf return -1 and substring throw,
	 * and that or a decode failure returns null, so the file is skipped.
	 */
	private static BoundingBox parseBounds(String tileKey) {
		if (tileKey != null) {
			try {
				int startsAt = 0;
				int endsAt = tileKey.indexOf('_', startsAt);
				double minLatitude = MeasureUtils.decodeDouble(tileKey.substring(startsAt, endsAt));
				startsAt = endsAt + 1;

				endsAt = tileKey.indexOf('_', startsAt);
				double maxLongitude = MeasureUtils.decodeDouble(tileKey.substring(startsAt, endsAt));
				startsAt = endsAt + 1;

				endsAt = tileKey.indexOf('_', startsAt);
				double minLongitude = MeasureUtils.decodeDouble(tileKey.substring(startsAt, endsAt));
				startsAt = endsAt + 1;

				endsAt = tileKey.indexOf('.', startsAt);
				double maxLatitude = MeasureUtils.decodeDouble(tileKey.substring(startsAt, endsAt));

				// construct box
				BoundingBox bounds = new BoundingBox(maxLongitude, minLongitude, maxLatitude, minLatitude);

				return bounds;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public final void deleteTile(MapTile tile) {
		if (tile != null) {
			// delete file from filesystem
			File file = new File(this.cacheDir + tile.getName() + ".dat");
			if (file.exists()) {
				file.delete();
			}
			this.tiles.remove(tile.tileKey());
		}
	}

	@Override
	public final void addTile(MapTile tile) {
		// Delegates to putTile and drops its replaced-or-new result.
		this.putTile(tile);
	}

	public final boolean isCacheable() {
		return this.cacheable;
	}

	public final boolean isPreloadable() {
		return this.preloadable;
	}

	public final String getServiceName() {
		return serviceName;
	}

	@Override
	public final void setAttribution(String token) {
		// not supported
	}

	@Override
	public final void setCopyright(String serverUrl) {
		// not supported
	}

	/** This layer carries no property or hunting boundary overlays. */
	public final boolean hasPropertyBoundaries() {
		return false;
	}

	public final boolean hasHuntingBoundaries() {
		return false;
	}

    public final String getLegend() {
        return this.legend;
    }
}
