/*
 * Keeps a grid of fixed-size 240-pixel map tiles, read from files in a zoom-specific directory,
 * and converts between geographic coordinates, tile indices and screen pixels. Each tile covers
 * tileSpan projected units, and tile indices count east and south from the origin point.
 * loadTiles3 scans the directory once, drops some all-zero-heavy files, and fills the tile table
 * keyed by MapTile.tileKey(); addTile2 and deleteTile keep that table and the overall bounds in
 * step. isTileVisible stores the view offset that getTileAt2 and the width/height getters read
 * back.
 */
package com.talratec.android.tracker.map.grid;

import android.graphics.Point;
import android.graphics.PointF;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTile;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GmTileSource implements MapProjection {
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("ScaleGMNew") : null;
	/**
	 * Current view offset in tiles; only isTileVisible changes it, and getTileAt2 adds it to
	 * relative indices.
	 */
	private int offsetX = 0, offsetY = 0;
	private final int zoom, index;
	private final String name, tileDir, baseDir, label;
	private final double scale;
	private final double tileSpan;
	private final GeoPoint origin;
	private boolean loaded = false, tilesLoaded = false;
	/**
	 * Union of every added tile's box, null until the first tile; it only grows, even when tiles
	 * are replaced or deleted.
	 */
	private BoundingBox bounds = null;
	private Hashtable<String, MapTile> tiles = null;
	private final int version;
	private final boolean cacheEnabled;

	/**
	 * baseDir must end with a path separator, because the tile directory is built by plain
	 * concatenation.
	 */
	public GmTileSource(int index, String baseDir, int zoom, String name,
			int scale, boolean cacheEnabled, GeoPoint origin, String label) {
		this.index = index;
		this.zoom = zoom;
		this.scale = scale;
		this.name = name;
		this.version = 1;
		this.baseDir = baseDir;
		this.tileDir = baseDir + "gm2/240/1/" + zoom + "/";
		this.tiles = new Hashtable<String, MapTile>();
		// Projected units covered by one 240-pixel tile, e.g. scale 10 gives 2400 units per tile.
		this.tileSpan = this.scale
				* 240.0;
		this.cacheEnabled = cacheEnabled;
		this.origin = origin;
		this.label = label;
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
	public final void setAttribution(String s) {
	}

	@Override
	public final void setName(String s) {
	}

	@Override
	public final void setCopyright(String str) {
	}

	@Override
	public final int getTileSizePx() {
		return 240;
	}

	@Override
	public final void setUserAgent(String s) {
	}

	@Override
	public final int getProviderId() {
		return 5;
	}

	@Override
	public final void setUrlTemplate(String s) {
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
	public final Point toScreenPoint(float f, float f1, Point point) {
		if (point == null) {
			point = new Point();
		}
		// Integer cast truncates toward zero, so 500 gives 2 but -100 gives 0 rather than -1.
		point.x = (int) (f / 240);
		point.y = (int) (f1 / 240);
		return point;
	}

	@Override
	public final double getOffset() {
		return 0.0D;
	}

	@Override
	public final int hashCode() {
		// Uses only version and tileSpan, matching equals, so equal sources always hash alike.
		return (31 + version) * 31 + (int) tileSpan;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Identity is version plus tileSpan, so two sources with the same scale are equal whatever
		// their name or directory.
		if (getClass() != obj.getClass())
			return false;
		GmTileSource tilesource = (GmTileSource) obj;
		if (version != tilesource.version)
			return false;
		if (tileSpan != tilesource.tileSpan) {
			return false;
		}
		return true;
	}

	@Override
	public final int getTileWidth() {
		return offsetX;
	}

	@Override
	public final int getTileHeight() {
		return offsetY;
	}
	
	public final GeoPoint snapToTile(GeoPoint geopoint) {
		if (origin != null) {
			// The half-tile offset before rounding, followed by adding the half tile back, snaps
			// the point to the centre of its tile.
			int i = latToTileY(geopoint.getLatitude() + tileSpan / 2D);
			int j = lonToTileX(geopoint.getLongitude() - tileSpan / 2D);
			return new GeoPoint(3, origin.getLatitude() - (double) i * tileSpan - tileSpan / 2.0, origin.getLongitude() + (double) j * tileSpan + tileSpan / 2.0);
		} else {
			return geopoint;
		}
	}
	
	@Override
	public final GeoPoint tileToGeo(int i, int j) {
		if (origin != null) {
			// Returns the tile centre, with latitude decreasing as j grows: with tileSpan 2400 and
			// j = 1, latitude is origin minus 3600.
			return new GeoPoint(3, origin.getLatitude() - (double) j * tileSpan - tileSpan / 2.0, origin.getLongitude() + (double) i * tileSpan + tileSpan / 2.0);
		}
		return null;
	}

	@Override
	public final int lonToTileX(double d) {
		if (origin != null) {
			// Rounds half away from zero because the int cast truncates: with tileSpan 2400, an
			// offset of 3600 gives 1.5 and maps to 2, while -3600 maps to -2.
			double d2 = (d - origin.getLongitude()) / tileSpan;
			if (d2 < 0) {
				return (int) (d2 - 0.5D);
			}
				return (int) (d2 + 0.5D);
			}
		return 0;
	}

	@Override
	public final int latToTileY(double d) {
		if (origin != null) {
			// Reversed subtraction makes tile rows grow southward from the origin.
			double d2 = (origin.getLatitude() - d) / tileSpan;
			if (d2 < 0) {
				return (int) (d2 - 0.5D);
			}
			return (int) (d2 + 0.5D);
		}
		return 0;
	}

	@Override
	public final int getTileIndexAt(LocationProvider locationprovider, float f, int i) {
		// When there is no origin, no provider, or the zoom level is not 3, it returns
		// Integer.MIN_VALUE as a no-value marker.
		if (origin != null && locationprovider != null && locationprovider.getZoomLevel() == 3) {
			double d = MapConstants.ORIGIN_ALT.getLongitude() - locationprovider.getLongitude();
			// Pixel offset of the location east of ORIGIN_ALT, scaled by f, minus i whole tiles:
			// an offset of 4800 with tileSpan 2400 is 480 px, and with f = 1, i = 1 the result is
			// 240.
			return (int) ((-d / tileSpan * 240.0) * f - (double)(i * 240 * f));
		}
		return 0x80000000;
	}

	@Override
	public final int getTileIndexForView(LocationProvider locationprovider, float f, int i) {
		if (origin != null && locationprovider != null && locationprovider.getZoomLevel() == 3) {
			double d = MapConstants.ORIGIN_ALT.getLatitude() - locationprovider.getLatitude();
			return (int) ((d / tileSpan * 240.0) * f - (double)(i * 240 * f));
		}
		return 0x80000000;
	}

	@Override
	public final double toPixelCoordinate(double d, double d1, float f) {
		// The first argument is ignored; the distance is only divided by scale and multiplied by
		// f.
		return (d1 / scale) * (double) f;
	}

	@Override
	public final PointF toScreenPointF(LocationProvider locationprovider) {
		PointF pointf = new PointF();
		GeoPoint geopoint = CoordinateConverter.toEstoniaPoint(locationprovider);
		if (geopoint != null) {

			pointf.y = (float) ((MapConstants.ORIGIN_ALT.getLatitude() - geopoint
					.getLatitude()) / tileSpan * 240.0);
			pointf.x = (float) ((geopoint
					.getLongitude() - MapConstants.ORIGIN_ALT.getLongitude()) / tileSpan * 240.0);
			return pointf;
		}
		return null;
	}
	
	@Override
	public final boolean containsPoint(GeoPoint geopoint) {
		if (geopoint != null) {
			GeoPoint converted = CoordinateConverter.toEstoniaPoint(geopoint);
			// A point counts as covered only when it converts to a valid point.
			return converted != null && converted.isValid();
		} else {
			return false;
		}
	}

	public final int getTileSize() {
		return (int) tileSpan;
	}

	@Override
	public final GeoPoint screenToGeo(float f, float f1) {
		GeoPoint nodeHolder = new GeoPoint(0.0, 0.0);
		// Screen pixels are converted back to projected units at 240 pixels per tileSpan. The y
		// axis is inverted relative to latitude (northing).
		GeoPoint converted = CoordinateConverter.fromTransverseMercator(MapConstants.ORIGIN_ALT.getLongitude() + (double)(tileSpan * f) / 240, MapConstants.ORIGIN_ALT.getLatitude() - (double)(tileSpan * f1) / 240);
		nodeHolder.setLongitude(converted.getLongitude());
		nodeHolder.setLatitude(converted.getLatitude());
		return nodeHolder;
	}

	public final MapTile getTileAt2(int i, int j) {
		// Index is relative to the stored view offset, so it must match the absolute key form that
		// tileKey produces.
		String s = offsetX + i + "_" + (offsetY + j);
		if (tiles.containsKey(s)) {
			return tiles.get(s);
		}
		return null;
	}

	@Override
	public final MapTile getTileAt(int i, int j) {
		String s = i + "_" + j;
		if (tiles.containsKey(s)) {
			return tiles.get(s);
		}
		return null;
	}

	@Override
	public final boolean isTileVisible(int i, int j) {
		// Returns true only when the offset actually changes, so callers can skip redrawing when
		// it is unchanged.
		if (offsetX != i || offsetY != j) {
			offsetX = i;
			offsetY = j;
			return true;
		}
		return false;
	}

	@Override
	public final int getZoom() {
		// Returns the constructor's index; zoom is used only to build the tile directory path.
		return index;
	}

	@Override
	public final void addTile(MapTile maptile) {
		addTile2(maptile);
	}

	public final boolean addTile2(MapTile maptile) {
		// Bounds are widened before insertion, even when an existing tile is only being replaced.
		extendBounds(maptile.bounds);
		if (tiles == null) {
			tiles = new Hashtable<String, MapTile>();
		}
		Object obj = tiles.put(maptile.tileKey(), maptile);
		// True means a tile with the same key already existed and was overwritten.
		return obj != null;
	}

	/**
	 * Loads the tiles stored as files in the tile directory; each file name encodes the tile's bounding box.
	 * Tile files with more than 150 zero bytes are treated as black tiles and deleted.
	 */
	public final boolean loadTiles3() {
		if (loaded) {
			return true;
		}
		// Set before scanning, so every later call returns at once, even if the directory was
		// missing or unreadable.
		loaded = true;
		File[] files = new File(tileDir).listFiles();
		// listFiles returns null for a missing directory; the table then stays empty but counts as
		// loaded.
		if (files != null) {
			for (File file : files) {
				boolean flag = true;
				// Only files of exactly this length are examined for zero bytes; all other files
				// are kept unread.
				if (1258L == file.length()) {
					BufferedInputStream bufferedinputstream = null;
					long l = 0;
					try {
						bufferedinputstream = new BufferedInputStream(new FileInputStream(file), 8192);
						ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
						BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(byteoutputstream, 8192);
						IoUtils.copyStream(bufferedinputstream, bufferedoutputstream);
						bufferedoutputstream.flush();
						byte[] bytes = byteoutputstream.toByteArray();
						for (int j = 0; j < bytes.length; j++) {
							if (bytes[j] == 0) {
								l++;
							}
						}
					} catch (FileNotFoundException e) {
						if (TrackerConstants.loggingEnabled) {
							log.error((new StringBuilder("loadTiles() FileNotFoundException ")).append(e).toString());
						}
					} catch (IOException e) {
						if (TrackerConstants.loggingEnabled) {
							log.error((new StringBuilder("loadTiles() IOException ")).append(e).toString());
						}
					} finally {
						if (bufferedinputstream != null) {
							try {
								bufferedinputstream.close();
							} catch (IOException e) {
							}
						}
					}
					// If reading failed, the count stays at zero or below the limit, so the file
					// is kept.
					if (l > 150L) {
						if (TrackerConstants.loggingEnabled) {
							log.error((new StringBuilder("loadTiles() remove black tile ")).append(l).append(" ")
									.append(file.getName()).toString());
						}
						file.delete();
						flag = false;
					}
				}
				if (flag && file != null) {
					String fileName = file.getName();
					BoundingBox boundingbox = parseBoundingBox(fileName);
					if (boundingbox != null) {
						// Strips the four-character extension, matching the ".dat" suffix that
						// deleteTile appends.
						String s1 = fileName.substring(0, fileName.length() - 4);
						// The grid position comes from the box's left and top edges, rounded by
						// lonToTileX and latToTileY.
						MapTile maptile = new MapTile(boundingbox, s1, lonToTileX(boundingbox.getLeft()),
								latToTileY(boundingbox.getTop()));
						extendBounds(boundingbox);
						tiles.put(maptile.tileKey(), maptile);
					}
				}
			}
		}

		tilesLoaded = true;
		return true;
	}

	private void extendBounds(BoundingBox boundingbox) {
		if (bounds == null) {
			bounds = new BoundingBox(boundingbox);
		} else {
			bounds.union(boundingbox);
		}
	}

	/**
	 * Expects four underscore-separated numbers before a dot; a missing separator makes indexOf
	 * return -1, substring throws, and the name is rejected as null.
	 */
	private static BoundingBox parseBoundingBox(String s) {
		if (s != null) {
			try {
				int i = s.indexOf('_', 0);
				double d = MeasureUtils.decodeDouble(s.substring(0, i));
				int j = i + 1;
				i = s.indexOf('_', j);
				double d1 = MeasureUtils.decodeDouble(s.substring(j, i));
				j = i + 1;
				i = s.indexOf('_', j);
				double d2 = MeasureUtils.decodeDouble(s.substring(j, i));
				j = i + 1;
				i = s.indexOf('.', j);
				double d3 = MeasureUtils.decodeDouble(s.substring(j, i));
				// The first field of the name is passed as the last constructor argument.
				return new BoundingBox(d1, d2, d3, d);
			} catch (Exception exception) {
				return null;
			}
		}
		return null;
	}

	public final int getVersion() {
		return version;
	}

	public final MapTile tileContaining(GeoPoint geopoint) {
		// The overall bounds test skips the scan for points outside every tile.
		if (tiles != null && bounds != null && bounds.contains(geopoint)) {
			MapTile maptile;
			// Linear scan returns the first match in Hashtable order, which is unspecified when
			// tiles overlap.
			for (Enumeration<MapTile> enumeration = tiles.elements(); enumeration.hasMoreElements(); ) {
				if ((maptile = (MapTile) enumeration.nextElement()) != null && maptile.bounds != null && maptile.bounds.contains(geopoint)) {
					return maptile;
				}
			}

			return null;
		}
		return null;
	}
	
	public final String getTileDir() {
		return tileDir;
	}

	public final boolean isCacheEnabled2() {
		return cacheEnabled;
	}

	public final void deleteTile(MapTile maptile) {
		if (maptile != null) {
			File file = new File(tileDir + maptile.getName() + ".dat");
			if (file.exists()) {
				file.delete();
			}
			// The copy under pb/ is removed only when caching is on; the table entry is dropped
			// even if neither file existed.
			if (cacheEnabled) {
				File file1 = new File(baseDir + "pb/" + maptile.getName() + ".dat");
				if (file1.exists()) {
					file1.delete();
				}
			}
			tiles.remove(maptile.tileKey());
		}
	}

	@Override
	public final String getUrl() {
		return null;
	}
	
	public final String getLabel() {
		return label;
	}

	@Override
	public final int getMaxZoom() {
		return 3;
	}
}
