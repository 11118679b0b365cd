/*
 * Maps between tile indices, screen pixels and projected coordinates for a grid of 256-pixel
 * tiles, each covering scale times 256 units, and keeps an in-memory index of tiles found in a
 * local cache directory. loadCachedTiles scans that directory once. It turns each parseable file
 * name into a bounding box, derives the column and row from its west and north edges, and stores
 * the tile under its tileKey; cacheTile and addTile add more. The stored boxes build shared bounds
 * that findTileContaining tests first. isTileVisible records the current tile indices, which
 * getTileWithOffset uses to reach neighbouring tiles.
 */
package com.talratec.android.tracker.map.tilesource.wmts;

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

public final class WmtsTileSource implements MapProjection {
	private final int zoomLevel;
		private final String name;
		private final double scale;
		/**
		 * Units covered by one tile; scale 0.5 gives 128.
		 */
		private final double tileSpan;
		private final int layerIndex;
		private final String layerName;
		private final String baseUrl;
		private final String attribution;
		private final GeoPoint origin;
		private final boolean enabled;
		/**
		 * Indices last recorded by isTileVisible; getTileWidth, getTileHeight and
		 * getTileWithOffset read them.
		 */
		private int tileX = 0;
		private int tileY = 0;
		private boolean loadStarted = false;
		private boolean loadFinished = false;
		private Hashtable<String, MapTile> tiles = null;
		/**
		 * Grows by union with each cached or loaded tile box and stays null until the first one.
		 */
		private BoundingBox bounds = null;
		
		public WmtsTileSource(int zoom, String layerName, String name, int layerIndex, double scale, String cacheDirBase, String attribution, boolean enabled, GeoPoint origin) {
			this.zoomLevel = zoom;
			this.name = name;
			this.scale = scale;
			this.tileSpan = this.scale * 256.0;
			this.layerIndex = layerIndex;
			this.layerName = layerName;
			// Despite the field name, this is the local directory that loadCachedTiles lists and
			// deleteTile deletes from; it ends in a separator so file names are appended directly.
			this.baseUrl = cacheDirBase + "mmlwmts/256/" + this.layerName + "/" + this.layerIndex + "/";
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
			// Pixels map linearly from MapConstants.BOUNDS_WEST, at 256 pixels per tileSpan; with
			// tileSpan 512, x = 128 gives an easting 256 east of it.
			double northing = (MapConstants.BOUNDS_WEST.getLatitude() - (this.tileSpan * y / 256.0));
			double easting = (MapConstants.BOUNDS_WEST.getLongitude() + (this.tileSpan * x / 256.0));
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
			// Truncation toward zero gives the tile index, e.g. 600 px gives 2.
			out.x = (int) (x / 256.0F);
			out.y = (int) (y / 256.0F);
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
			if (this.origin != null) {
				// Unlike the centre some tile sources return, this is the tile's north-west
				// corner; null without an origin.
				return new GeoPoint(3, this.origin.getLatitude() - y * this.tileSpan, this.origin.getLongitude() + x * this.tileSpan);
			}
			return null;
		}
		
		@Override
		public final int lonToTileX(double lon) {
			int x = 0;
			if (this.origin != null) {
				double t = (lon - this.origin.getLongitude()) / this.tileSpan;
				// The plain cast truncates toward zero, so t = 1.9 gives 1 and t = -0.5 gives 0,
				// matching column 0 east of the origin.
				x = (int) t;
			}
			return x;
		}
		
		@Override
		public final int latToTileY(double lat) {
			int y = 0;
			if (this.origin != null) {
				double t = (this.origin.getLatitude() - lat) / this.tileSpan;
				// Rows grow southward; truncation works as in lonToTileX.
				y = (int) t;
			}
			return y;
		}
		
		@Override
		public final double toPixelCoordinate(double northing, double easting, float scale) {
			// Only easting matters: 1000 / 2 * 1.5 = 750.
			return (easting / this.scale) * (double)scale;
		}
		
		public final MapTile findTileContaining(GeoPoint p) {
			MapTile tile = null;
			// The bounds test avoids scanning for far-away points; with overlaps, Hashtable
			// enumeration order decides which tile is returned.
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
		
		public final MapTile getTileWithOffset(int xOffset, int yOffset) {
			MapTile tile = null;
			// Offsets apply to the pair last recorded by isTileVisible, so with recorded 5,7 and
			// offsets -1,0 the key is 4_7; null when not cached.
			String key = (this.tileX + xOffset) + "_" + (this.tileY + yOffset);
			if (this.tiles.containsKey(key)) {
				tile = (MapTile) this.tiles.get(key);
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
			// True, with the pair stored, only when the pair changed; the initial 0,0 counts as
			// already recorded.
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
				// Inverse of screenToGeo's linear step against MapConstants.BOUNDS_WEST; null when
				// conversion fails.
				double y = (MapConstants.BOUNDS_WEST.getLatitude() - p.getLatitude()) / this.tileSpan * 256.0;
				double x = (p.getLongitude() - MapConstants.BOUNDS_WEST.getLongitude()) / this.tileSpan * 256.0;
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
			// Integer.MIN_VALUE is returned unless an origin and location exist and the location's
			// zoom level is 3.
			int idx = Integer.MIN_VALUE;
			if (this.origin != null && location != null) {
				if (location.getZoomLevel() == 3) {
					double xNormal = MapConstants.BOUNDS_WEST.getLongitude() - location.getLongitude(); // normalize relative to the origin
					double yOffset = axis * 256 * extraZoom;
					// With tileSpan 512, a longitude 1024 east of the reference, extraZoom 2 and
					// axis 1: 1024 / 512 * 256 * 2 - 512 = 512.
					idx = (int)(((-xNormal / this.tileSpan * 256.0 * (double)extraZoom) - yOffset)); // determine the key index column
				}
			}
			return idx;
		}
		
		@Override
		public final int getTileIndexForView(LocationProvider location, float extraZoom, int axis) {
			int idx = Integer.MIN_VALUE;
			if (this.origin != null && location != null) {
				if (location.getZoomLevel() == 3) {
					double yNormal = MapConstants.BOUNDS_WEST.getLatitude() - location.getLatitude(); // normalize relative to the origin
					double yOffset = axis * 256 * extraZoom;
					// Latitude counterpart of getTileIndexAt; southward offsets give positive
					// rows.
					idx = (int)((yNormal / this.tileSpan * 256.0 * (double)extraZoom) - yOffset); // determine the key index row
				}
			}
			return idx;
		}
		
		public final int getLayerIndex() {
			return this.layerIndex;
		}
		
		public final double getTileSpan() {
			return this.tileSpan;
		}
		
		public final String getBaseUrl() {
			return this.baseUrl;
		}
		
		public final boolean cacheTile(MapTile tile) {
			boolean added = false;
			// The box is merged before insertion, even when the key already exists.
			this.extendBounds(tile.bounds);
			if (this.tiles == null) {
				this.tiles = new Hashtable<String, MapTile>();
			}
			// True only when an older tile had the same key, since put returns the replaced value.
			if (this.tiles.put(tile.tileKey(), tile) != null) {
				added = true;
			}
			return added;
		}
		
		public final boolean loadCachedTiles() {
			if (!this.loadStarted) {
				// Set before scanning, so the directory is read once per instance and later calls
				// just return true.
				this.loadStarted = true;
				File dir = new File(this.baseUrl);
				// Null when the directory does not exist, which leaves the index empty.
				File[] list = dir.listFiles();
				if (list != null) {
					for (File f : list) {
						if (f != null) {
							String n = f.getName();
							BoundingBox bb = parseBoundingBox(n);
							if (bb != null) {
								// Removes a four-character suffix such as the .dat that deleteTile
								// uses.
								String tileName = n.substring(0, n.length() - 4);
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
				// A missing separator makes indexOf return -1 and substring throw; that or any
				// other exception gives null.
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
					
					// Parsed north, south, east, west; the constructor takes south, east, west,
					// north.
					bb = new BoundingBox(south1, east1, west1, north1);
				}
				catch (Exception ex) {
					bb = null;
				}
			}
			return bb;
		}
		
		public final String getAttribution() {
			return this.attribution;
		}
		
		public final void deleteTile(MapTile tile) {
			if (tile != null) {
				// Deletes the file from disk if present and drops the entry, but leaves bounds
				// unchanged.
				File f = new File(this.baseUrl + tile.getName() + ".dat");
				if (f.exists()) {
					f.delete();
				}
				this.tiles.remove(tile.tileKey());
			}
		}
		
		@Override
		public final void addTile(MapTile tile) {
			// The cacheTile result is ignored.
			this.cacheTile(tile);
		}
		
		public final boolean isEnabled() {
			return this.enabled;
		}
		
		public String getLayerName() {
			return this.layerName;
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
			return 256;
		}

		@Override
		public double getOffset() {
			return 0;
		}

		@Override
		public boolean containsPoint(GeoPoint p) {
			// Reports every point as contained.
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
			return 11;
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
