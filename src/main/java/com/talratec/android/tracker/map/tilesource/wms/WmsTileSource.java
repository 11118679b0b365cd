/*
 * Maps between tile indices, screen pixels and projected coordinates for a grid of 240-pixel
 * tiles, each covering scale times 240 units, and keeps an in-memory index of tiles found in a
 * local cache directory. loadCachedTiles scans that directory once. It parses each file name into
 * a bounding box, derives the tile's column and row from the box's west and north edges, and
 * stores the tile under its tileKey. cacheTile and addTile store further tiles. Every stored box
 * widens the shared bounds, which findTileContaining tests before scanning. isTileVisible records
 * the last requested indices, which getTileWidth and getTileHeight return.
 */
package com.talratec.android.tracker.map.tilesource.wms;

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

public final class WmsTileSource implements MapProjection {
	private final int zoomLevel;
		private final String name;
		private final double scale;
		/**
		 * Ground distance covered by one tile, in the units of origin; with scale 2.0 a tile spans
		 * 480.
		 */
		private final double tileSpan;
		private final String layer;
		private final String style;
		private final String cacheDir;
		private final String attribution;
		private final GeoPoint origin;
		private final boolean enabled;
		/**
		 * Column and row last recorded by isTileVisible; getTileWidth and getTileHeight return
		 * these, not pixel sizes.
		 */
		private int tileX = 0;
		private int tileY = 0;
		private boolean loadStarted = false;
		private boolean loadFinished = false;
		/**
		 * Tiles are stored under tileKey(); getTileAt finds one only when that key equals the x_y
		 * string it builds.
		 */
		private Hashtable<String, MapTile> tiles = null;
		/**
		 * Union of every box passed to extendBounds; null until the first tile is cached or
		 * loaded, and deleteTile never shrinks it.
		 */
		private BoundingBox bounds = null;
		
		public WmsTileSource(int zoom, String name, String layer, String style, double scale, String cacheDirBase, String attribution, boolean enabled, GeoPoint origin) {
			this.zoomLevel = zoom;
			this.name = name;
			this.scale = scale;
			this.tileSpan = this.scale * 240.0;
			this.layer = layer;
			this.style = style;
			// The path ends in a separator, so loadCachedTiles and deleteTile append file names
			// directly; the scale's double text, such as 2.0, becomes a folder name.
			this.cacheDir = cacheDirBase + "mml/wms2/240/" + this.layer + "/" + this.style + "/" + this.scale + "/";
			this.tiles = new Hashtable<String, MapTile>();
			this.attribution = attribution;
			this.origin = origin;
			this.enabled = enabled;
		}
		
		@Override
		public final int getZoom() {
			return this.zoomLevel;
		}
		
		@Override
		public final String getName() {
			return this.name;
		}
		
		@Override
		public final double getScale() {
			return this.scale;
		}
		
		@Override
		public final GeoPoint screenToGeo(float x, float y) {
			GeoPoint p = new GeoPoint(0,0);
			// Pixels map linearly from MapConstants.ORIGIN_ALT rather than this.origin, at 240
			// pixels per tileSpan; with tileSpan 480, y = 240 gives a northing 480 below the
			// reference.
			double northing = (MapConstants.ORIGIN_ALT.getLatitude() - (this.tileSpan * y / 240.0));
			double easting = (MapConstants.ORIGIN_ALT.getLongitude() + (this.tileSpan * x / 240.0));
			// The projected pair is converted, and its latitude and longitude are copied into a
			// fresh point.
			GeoPoint as = CoordinateConverter.fromTransverseMercator(easting, northing);
			p.setLatitude(as.getLatitude());
			p.setLongitude(as.getLongitude());
			return p;
		}
		
		@Override
		public final Point toScreenPoint(float x, float y, Point out) {
			if (out == null) {
				out = new Point();
			}
			// Casting truncates toward zero, so 500 px gives index 2 and -100 px gives 0.
			out.x = (int) (x / 240.0F);
			out.y = (int) (y / 240.0F);
			return out;
		}
		
		@Override
		public final int getTileWidth() {
			return this.tileX;
		}
		
		@Override
		public final int getTileHeight() {
			return this.tileY;
		}
		
		@Override
		public final GeoPoint tileToGeo(int x, int y) {
			// Returns the tile centre, which is the column's west edge plus half a span and the
			// row's north edge minus half a span; returns null when no origin was given.
			if (this.origin != null) {
				return new GeoPoint(3, this.origin.getLatitude() - y * this.tileSpan - this.tileSpan/2d, this.origin.getLongitude() + x * this.tileSpan + this.tileSpan/2d);
			}
			return null;
		}
		
		@Override
		public final int lonToTileX(double lon) {
			int x = 0;
			if (this.origin != null) {
				// Adding or subtracting 0.5 before the truncating cast rounds half away from zero:
				// t = 2.4 gives 2, 2.6 gives 3 and -1.6 gives -2. Without an origin the result is
				// 0.
				double t = (lon - this.origin.getLongitude()) / this.tileSpan;
				if (t < 0d) {
					x = (int)(t - 0.5d);
				}
				else {
					x = (int)(t + 0.5d);
				}
			}
			return x;
		}
		
		@Override
		public final int latToTileY(double lat) {
			int y = 0;
			if (this.origin != null) {
				// Rows grow southward because the latitude is subtracted from the origin's;
				// rounding works as in lonToTileX.
				double t = (this.origin.getLatitude() - lat) / this.tileSpan;
				if (t < 0d) {
					y = (int)(t - 0.5d);
				}
				else {
					y = (int)(t + 0.5d);
				}
			}
			return y;
		}
		
		@Override
		public final double toPixelCoordinate(double northing, double easting, float scale) {
			// Northing is ignored; easting is divided by this source's scale and multiplied by the
			// given factor, e.g. 1000 / 2 * 1.5 = 750.
			return (easting / this.scale) * (double)scale;
		}
		
		public final MapTile findTileContaining(GeoPoint p) {
			MapTile tile = null;
			// Outside the aggregate bounds the linear scan is skipped; where tiles overlap, the
			// first match in Hashtable enumeration order wins.
			if (this.bounds != null && this.bounds.contains(p)) { // the point is in the overall tile map area
				Enumeration<MapTile> en = this.tiles.elements();
				while (en.hasMoreElements()) {
					MapTile t = en.nextElement();
					if (t.bounds.contains(p)) {
						tile = t;
						break;
					}
				}
			}
			return tile;
		}
		
		@Override
		public final MapTile getTileAt(int x, int y) {
			MapTile tile = null;
			String key = x + "_" + y;
			if (this.tiles.containsKey(key)) {
				tile = (MapTile) this.tiles.get(key);
			}
			return tile;
		}
		
		@Override
		public final boolean isTileVisible(int xIdx, int yIdx) {
			boolean visible = true;
			// Records the pair and returns true only when it differs from the last recorded pair,
			// so repeating a pair, or a first call with 0,0, returns false.
			if (this.tileX != xIdx || this.tileY != yIdx) {
				this.tileX = xIdx;
				this.tileY = yIdx;
				visible = true;
			}
			else {
				visible = false;
			}
			return visible;
		}
		
		@Override
		public final PointF toScreenPointF(LocationProvider location) {
			PointF screen = new PointF();
			GeoPoint p = CoordinateConverter.toEstoniaPoint(location);
			if (p != null) {
				// Inverse of the linear step in screenToGeo, again against
				// MapConstants.ORIGIN_ALT; null when the converter yields no point.
				double y = (MapConstants.ORIGIN_ALT.getLatitude() - p.getLatitude()) / this.tileSpan * 240.0;
				double x = (p.getLongitude() - MapConstants.ORIGIN_ALT.getLongitude()) / this.tileSpan * 240.0;
				screen.x = (float)x;
				screen.y = (float)y;
			}
			else {
				screen = null;
			}
			return screen;
		}
		
		@Override
		public final int getTileIndexAt(LocationProvider location, float extraZoom, int axis) {
			// Integer.MIN_VALUE means no index: no origin, no location, or a location zoom level
			// other than 3.
			int idx = Integer.MIN_VALUE;
			if (this.origin != null && location != null) {
				if (location.getZoomLevel() == 3) {
					double xNormal = MapConstants.ORIGIN_ALT.getLongitude() - location.getLongitude(); // normalize relative to the origin
					double yOffset = axis * 240 * extraZoom;
					// The longitude is used unconverted; with tileSpan 480, a longitude 960 east
					// of the reference, extraZoom 1 and axis 1, this gives 960 / 480 * 240 - 240 =
					// 240.
					idx = (int)(((-xNormal / this.tileSpan * 240.0 * (double)extraZoom) - yOffset)); // determine the key index column
				}
			}
			return idx;
		}
		
		@Override
		public final int getTileIndexForView(LocationProvider location, float extraZoom, int axis) {
			int idx = Integer.MIN_VALUE;
			if (this.origin != null && location != null) {
				if (location.getZoomLevel() == 3) {
					double yNormal = MapConstants.ORIGIN_ALT.getLatitude() - location.getLatitude(); // normalize relative to the origin
					double yOffset = axis * 240 * extraZoom;
					// Same arithmetic as getTileIndexAt on the latitude axis, with rows growing
					// southward.
					idx = (int)((yNormal / this.tileSpan * 240.0 * (double)extraZoom) - yOffset); // determine the key index row
				}
			}
			return idx;
		}
		
		public final String getLayer() {
			return this.layer;
		}
		
		public final double getTileSpan() {
			return this.tileSpan;
		}
		
		public final String getCacheDir() {
			return this.cacheDir;
		}
		
		public final boolean cacheTile(MapTile tile) {
			boolean added = false;
			// Bounds widen before the tile is stored, even when it replaces an entry with the same
			// key.
			this.extendBounds(tile.bounds);
			if (this.tiles == null) {
				this.tiles = new Hashtable<String, MapTile>();
			}
			// Hashtable.put returns the previous value, so the result is true only when a tile
			// with this key was already stored.
			if (this.tiles.put(tile.tileKey(), tile) != null) {
				added = true;
			}
			return added;
		}
		
		public final boolean loadCachedTiles() {
			// The scan runs once per instance; later calls return true without rereading the
			// directory, so files written afterwards enter only through cacheTile.
			if (!this.loadStarted) {
				this.loadStarted = true;
				File dir = new File(this.cacheDir);
				// listFiles returns null when the directory is missing or unreadable, leaving the
				// index empty.
				File[] list = dir.listFiles();
				if (list != null) {
					for (File f : list) {
						if (f != null) {
							String n = f.getName();
							BoundingBox bb = parseBoundingBox(n);
							if (bb != null) {
								// Drops the last four characters, which fits a dot and
								// three-letter extension such as the .dat that deleteTile uses.
								String tileName = n.substring(0, n.length() - 4);
								// Indices come from the box's west and north edges through the
								// rounding converters.
								int x = this.lonToTileX(bb.getWest());
								int y = this.latToTileY(bb.getNorth());
								MapTile tile = new MapTile(bb, tileName, x, y);
								this.extendBounds(bb);
								this.tiles.put(tile.tileKey(), tile);
							}
						}
					}
				}
				this.loadFinished = true;
			}
			return true;
		}
		
		private final void extendBounds(BoundingBox box) {
			if (this.bounds == null) {
				this.bounds = new BoundingBox(box);
			}
			else {
				this.bounds.union(box);
			}
		}
		
		// The file name holds four '_'-separated coordinates followed by the extension
		private static final BoundingBox parseBoundingBox(String filename) {
			BoundingBox bb = null;
			if (filename != null) {
				// Any exception, such as substring failing when indexOf finds no separator and
				// returns -1, yields null so the file is skipped.
				try {
					int l = 0;
					int r = filename.indexOf('_', 0);
					double north1 = MeasureUtils.decodeDouble(filename.substring(0, r));
					l = r + 1;
					r = filename.indexOf('_', l);
					double south1 = MeasureUtils.decodeDouble(filename.substring(l, r));
					l = r + 1;
					r = filename.indexOf('_', l);
					double east1 = MeasureUtils.decodeDouble(filename.substring(l, r));
					l = r + 1;
					r = filename.indexOf('.', l);
					double west1 = MeasureUtils.decodeDouble(filename.substring(l, r));
					
					// Fields are read as north, south, east, west but passed to the constructor as
					// south, east, west, north.
					bb = new BoundingBox(south1, east1, west1, north1);
				}
				catch (Exception ex) {
					bb = null;
				}
			}
			return bb;
		}
		
		public final GeoPoint snapToTile(GeoPoint p) {
			if (this.origin != null) {
				// The half-span shift before rounding selects the containing tile: with origin
				// longitude 0, span 100 and longitude 130, 80 rounds to column 1, whose centre 150
				// is returned.
				int yIdx = latToTileY(p.getLatitude() + this.tileSpan/2d);
				int xIdx = lonToTileX(p.getLongitude() - this.tileSpan/2d);
				return new GeoPoint(3, this.origin.getLatitude() - yIdx * this.tileSpan - this.tileSpan/2d, this.origin.getLongitude() + xIdx * this.tileSpan + this.tileSpan/2d);
			
			}
			// Without an origin the same point object is returned.
			return p;
		}
		
		public final String getAttribution() {
			return this.attribution;
		}
		
		public final void deleteTile(MapTile tile) {
			if (tile != null) {
				// Only the .dat file is removed from disk; the shared bounds still cover the
				// deleted tile's area.
				File f = new File(this.cacheDir + tile.getName() + ".dat");
				if (f.exists()) {
					f.delete();
				}
				this.tiles.remove(tile.tileKey());
			}
		}
		
		@Override
		public final void addTile(MapTile tile) {
			// The replaced-entry flag from cacheTile is discarded.
			this.cacheTile(tile);
		}
		
		public final boolean isEnabled() {
			return this.enabled;
		}

		@Override
		public void setName(String name) {
			/*
			 * Not Implemented
			 */
		}

		@Override
		public int getMaxZoom() {
			return 3;
		}

		@Override
		public void setAttribution(String attr) {
			/*
			 * Not Implemented
			 */
		}

		@Override
		public void setCopyright(String copyright) {
			/*
			 * Not Implemented
			 */
		}

		@Override
		public int getTileSizePx() {
			return 240;
		}

		@Override
		public double getOffset() {
			return 0;
		}

		@Override
		public boolean containsPoint(GeoPoint p) {
			// Accepts any point without consulting bounds.
			return true;
		}

		@Override
		public void setUserAgent(String agent) {
			/*
			 * Not Implemented
			 */
		}

		@Override
		public int getProviderId() {
			return 4;
		}

		@Override
		public String getUrl() {
			return null;
		}

		@Override
		public void setUrlTemplate(String urlTemplate) {
			/*
			 * Not Implemented
			 */
		}

		@Override
		public boolean isOnline() {
			return false;
		}

		@Override
		public boolean isCacheEnabled() {
			return true;
		}




}
