/*
 * Preloads map tiles for a rectangle of the map across several layers on a background thread and
 * reports progress through local broadcasts. The caller gets the shared instance from getInstance
 * and calls start with a Bundle holding two corner points and a list of layer ids. PreloadTask
 * walks each layer's tile grid between the corners and builds a request per tile. A loader chosen
 * by the layer kind skips tiles already present and otherwise calls fetch, which runs downloadTile
 * to build the URL, download the tile, write it through TileFileWriter and register it with the
 * layer. The errorCount, finished and cancelled fields are shared between the caller and the task,
 * and each processed tile sends a progress broadcast before a final finished broadcast.
 */
package com.talratec.android.tracker.map;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.map.kkwmts.cache.KkTileLayer;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.map.osm.TileUrls;
import com.talratec.android.tracker.map.outdooractive.OutdoorActiveTileSource;
import com.talratec.android.tracker.map.outdooractive.TilePaths;
import com.talratec.android.tracker.map.tilesource.wmts.WmtsTileSource;
import com.talratec.android.tracker.map.wmts.WmtsLayer;
import com.talratec.android.tracker.utils.Base64Encoder;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.NetworkConnectivity;
import com.talratec.android.tracker.views.utils.SizeChangeListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SizeChangeListener so the instance can be handed to IoUtils.copyStreamWithProgress as
 * the byte-progress listener; onSizeChanged is empty, so progress is reported per tile only.
 */
public final class MapTilePreloader implements SizeChangeListener {

	/**
	 * Total tile count supplied by the caller; it is only echoed as totalAmount in each progress
	 * broadcast and is replaced on every getInstance call once the instance exists.
	 */
	private int totalAmount;
	/**
	 * Held until reset(); while it exists, getInstance returns it and ignores the Context passed
	 * in later calls.
	 */
	private static MapTilePreloader instance;
	private final ConnectionChecker networkChecker;
	/**
	 * True until start is called and set back to true in onPostExecute, so isFinished reflects
	 * whether a run is in progress.
	 */
	private boolean finished = true;
	/**
	 * Reset by start and incremented by the loaders on the background thread; sent as errorAmount
	 * in each progress broadcast.
	 */
	private int errorCount = 0;
	private TileFileWriter tileCache;
	/**
	 * Volatile because cancel is called from another thread than the loop that reads it;
	 * doInBackground clears it at the end so the next start is not stopped at once.
	 */
	private volatile boolean cancelled;
	private final LocalBroadcastManager broadcastManager;
	
	private final Context context;
	
	/**
	 * Null when logging is disabled, so every use must stay behind a
	 * TrackerConstants.loggingEnabled check.
	 */
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MapTilePreLoader") : null;
	
	@Override
    public final void onSizeChanged(int oldWidth, int oldHeight) {
		
	}
	
	/**
	 * The first call builds the instance with this context and total; later calls only update
	 * totalAmount.
	 */
	public static MapTilePreloader getInstance(Context context, int totalTileAmount){
		if(instance == null){
			instance = new MapTilePreloader(context, totalTileAmount);
		} else {
			instance.totalAmount = totalTileAmount;
		}
		return instance;
	}
	
	/**
	 * Only drops the static reference; a task already running keeps its own instance and still
	 * sends its broadcasts.
	 */
	public static void reset() {
		instance = null;
	}
	
	private MapTilePreloader(final Context context, final int totalTileAmount){
		this.context = context;
		this.totalAmount = totalTileAmount;
		// The field is always null at this point in the constructor, so one writer is created per
		// instance.
		if(tileCache == null){
			tileCache = new TileFileWriter(TrackerConstants.getFolderName(), TRSWApplication.getAppDeviceId());
		}
		networkChecker = new NetworkConnectivity(this.context);
		broadcastManager = LocalBroadcastManager.getInstance(this.context);
	}
	
	/**
	 * Resets the run state before launching a new PreloadTask; AsyncTask requires execute to be
	 * called on the main thread. The Bundle must contain "leftTop", "rightBottom" and "scales".
	 */
	public final void start(final Bundle bundle){
		finished = false;
		errorCount = 0;
		new PreloadTask().execute(bundle);
	}
	
	public final boolean isFinished(){
		return finished;
	}
	
	/**
	 * The loops check the flag before each layer and each tile, so a download in progress still
	 * completes, and onPostExecute still sends the finished broadcast.
	 */
	public final void cancel(){
		this.cancelled = true;
	}
	
	/**
	 * Turns a malformed number into an IOException so fetch counts the tile as failed instead of
	 * letting a runtime exception end the task.
	 */
	private static double parseHeaderDouble(final String value) throws IOException {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new IOException("invalid tile bounds");
		}
	}
	
	/**
	 * With the key map_server_ip in the test configuration (tracker_test_cnf.txt), every tile
	 * download goes over plain HTTP to that address (host or host:port) instead of its own host;
	 * the path and query stay. Without the key the URL is returned unchanged.
	 */
	static String toServer(final String url) {
		final KeyValueStore testConfig = TRSWApplication.getTestConfig();
		if (testConfig == null || !testConfig.containsKey("map_server_ip")) {
			return url;
		}
		final int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		// A URL with no path after the host keeps nothing but the configured address.
		if (pathStart < 0) {
			pathStart = url.length();
		}
		return "http://" + testConfig.get("map_server_ip") + url.substring(pathStart);
	}
	
	/**
	 * Where the local loader reads a tile of layer p (source kinds 3, 6, 8, 10 and 11).
	 */
	static String tilePath(final MapProjection p, final MapTile tile) {
		// Kinds 3, 6 and 8 join root and file path with a slash, while kinds 10 and 11 append
		// directly; every other kind falls to the default branch and is cast to WmtsTileSource.
		switch(p.getProviderId()){
			case 3:
				return ((OsmTileSource) p).getCacheRoot() + "/" + tile.buildFilePath(3, -1, -1, -1);
			case 6:
				return ((WmtsLayer) p).getCacheRoot() + "/" + tile.buildFilePath(6, -1, -1, -1);
			case 8:
				return ((OutdoorActiveTileSource) p).getCacheRoot() + "/" + tile.buildFilePath(8, -1, -1, -1);
			case 10:
				return ((KkTileLayer) p).getCacheRoot() + tile.buildFilePath(10, -1, -1, -1);
			default:
				return ((WmtsTileSource) p).getBaseUrl() + tile.buildFilePath(11, -1, -1, -1);
		}
	}
	
	/**
	 * Downloads tile x, y of layer p by its source kind (3, 6, 8, 10 or 11), saves it through
	 * writer under tilePath and adds it to the layer. Returns the saved tile, or null when nothing
	 * was saved: a kind without a download, a tile of kinds 3, 6 and 8 outside the layer's grid
	 * (as the preloader loop keeps to it), or kinds 3 and 8 answered without Content-Length. A
	 * status other than 200, or kind 10 without its bounds header, throws IOException. point is
	 * the request point, from which kind 11 takes its bounds.
	 */
	static MapTile downloadTile(final MapProjection p, final int x, final int y, final GeoPoint point,
			final TileFileWriter writer, final SizeChangeListener listener) throws IOException {
		final int kind = p.getProviderId();
		final StringBuilder url = new StringBuilder();
		String auth = null;
		BoundingBox bounds = null;
		// Each case builds the request URL and, except kind 10, the tile bounds; kind 10 takes its
		// bounds from a response header below.
		switch(kind){
			case 3: {
				final OsmTileSource s = (OsmTileSource) p;
				// Same grid check as createTileRequest, repeated so a direct caller also gets null
				// for an index outside 0..getMaxIndex().
				if(x < 0 || y < 0 || x > s.getMaxIndex() || y > s.getMaxIndex()){
					return null;
				}
				bounds = s.tileBounds(x, y);
				url.append(s.getBaseDir()).append(TileUrls.tileUrl(s, x, y));
				break;
			}
			case 6: {
				final WmtsLayer s = (WmtsLayer) p;
				if(x < 0 || y < 0 || x > s.getMaxIndex() || y > s.getMaxIndex()){
					return null;
				}
				bounds = new BoundingBox(s.tileBounds(x, y));
				url.append(s.getBaseUrl()).append(s.getLayerName()).append("/").append(s.getSuffix()).append("/256/")
						.append(s.getZoomLevel()).append("/").append(y).append("/").append(x).append("?").append(s.getFormat());
				break;
			}
			case 8: {
				final OutdoorActiveTileSource s = (OutdoorActiveTileSource) p;
				if(x < 0 || y < 0 || x > s.getMaxIndex() || y > s.getMaxIndex()){
					return null;
				}
				bounds = s.tileBounds(x, y);
				url.append(s.getBaseDir()).append(TilePaths.tilePath(s.getZoomLevel(), x, y));
				break;
			}
			case 10: {
				final KkTileLayer s = (KkTileLayer) p;
				// Joined as user:password and sent below as a Basic Authorization header.
				auth = "KK_USERNAME" + ":" + "KK_PASSWORD";
				url.append("https://maps.example/KkWmtsnew/");
				url.append("?request=GetTile");
				url.append("&service=WMTS");
				url.append("&Layer=").append(s.getServiceName());
				url.append("&FORMAT=image/png8");
				url.append("&TILEMATRIXSET=").append(s.getLegend());
				url.append("&TileMatrix=").append(s.getLegend()).append(":").append(s.getZoomLevel());
				url.append("&TileRow=").append(y);
				url.append("&TileCol=").append(x);
				break;
			}
			case 11: {
				final WmtsTileSource s = (WmtsTileSource) p;
				auth = "MML_USERNAME" + ":" + "MML_PASSWORD";
				// get tile span in degrees at given zoom level
				final double span = s.getTileSpan();
				// The request point is treated as the tile's top-left corner. Example: lat 60, lon
				// 25 and span 0.5 give latitudes 59.5 to 60 and longitudes 25 to 25.5.
				final double min_longitude = point.getLongitude();
				final double max_latitude = point.getLatitude();
				final double max_longitude = point.getLongitude() + span;
				final double min_latitude = point.getLatitude() - span;
				// Argument order is max latitude, max longitude, min latitude, min longitude, the
				// same order used for the kind-10 header values below.
				bounds = new BoundingBox(max_latitude, max_longitude, min_latitude, min_longitude);
				url.append("https://karttakuva.maanmittauslaitos.fi/maasto/wmts");
				url.append("?service=WMTS&request=GetTile");
				url.append("&version=1.0.0");
				url.append("&layer=").append(s.getLayerName());
				url.append("&style=default");
				url.append("&format=").append(s.getAttribution());
				url.append("&TileMatrixSet=ETRS-TM35FIN");
				url.append("&TileMatrix=").append(s.getLayerIndex());
				url.append("&TileRow=").append(y);
				url.append("&TileCol=").append(x);
				break;
			}
			default:
				return null;
		}
		// A new client is built for every tile and its connection manager is shut down in the
		// finally block.
		final HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds, the wait for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		final HttpClient client = new DefaultHttpClient(httpParameters);
		// toServer swaps the host only when the test configuration defines map_server_ip.
		final HttpGet get = new HttpGet(toServer(url.toString()));
		if(auth != null){
			get.setHeader("Authorization", "Basic " + Base64Encoder.encode(auth.getBytes()));
		}
		if(kind == 8){
			get.addHeader("User-Agent", TRSWApplication.getAppVersionLabel());
			get.addHeader("Referer", "Example App for Android://online");
		}
		BufferedOutputStream output = null;
		InputStream stream = null;
		try {
			final HttpResponse response = client.execute(get);
			// Any status other than 200 ends the download before any bytes are saved; the finally
			// block still releases the stream and client.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("STATUS CODE " + response.getStatusLine().getStatusCode() + " " + url);
			}
			if(kind == 10){
				final Header bounds_header = response.getFirstHeader("geowebcache-tile-bounds");
				// The header must hold at least four comma-separated numbers; g[0] to g[3] are
				// read as min longitude, min latitude, max longitude and max latitude.
				final String[] g = bounds_header != null ? bounds_header.getValue().split(",") : null;
				if(g == null || g.length < 4){
					throw new IOException("missing tile bounds");
				}
				// fetch the tile bounds
				bounds = new BoundingBox(parseHeaderDouble(g[3]), parseHeaderDouble(g[2]),
						parseHeaderDouble(g[1]), parseHeaderDouble(g[0]));
			}
			final Header lengthHeader = response.getFirstHeader("Content-Length");
			// Stays 0 when the header is absent, which is passed on as the expected size; a
			// non-numeric value throws.
			int length_total = 0;
			if(lengthHeader != null){
				try {
					length_total = Integer.parseInt(lengthHeader.getValue());
				} catch (NumberFormatException e) {
					throw new IOException("invalid content length");
				}
			}
			// OSM and raster tiles are saved only with a positive length
			if((kind == 3 || kind == 8) && length_total <= 0){
				return null;
			}
			// Kinds 3 and 8 are named "x/y.dat" (x 5, y 7 gives "5/7.dat"), the same path the OSM
			// and raster loaders test for existence; other kinds are keyed by their bounds.
			final MapTile tile = new MapTile(-1, -1, bounds, kind == 3 || kind == 8 ? x + "/" + y + ".dat" : MapTile.boundsKey(bounds), x, y);
			final String path = tilePath(p, tile);
			stream = response.getEntity().getContent();
			// The whole body is buffered in memory first, so the writer is called only after the
			// copy has finished without an exception.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new BufferedOutputStream(baos, 8192);
			IoUtils.copyStreamWithProgress(listener, length_total, stream, output);
			output.flush();
			// With a null writer the tile is only registered with the layer and is not stored on
			// disk.
			if(writer != null){
				writer.saveStream(path, new ByteArrayInputStream(baos.toByteArray()));
			}
			// WMTS tiles go into the layer's own cache; the other kinds are added through addTile.
			if(kind == 6){
				((WmtsLayer) p).cacheTile(tile);
			} else {
				if(kind == 10 || kind == 11){
					bounds.recycle();
				}
				p.addTile(tile);
			}
			return tile;
		} finally {
			// Runs on success, on an early null return and on exceptions, so every path closes the
			// streams and shuts down the client.
			IoUtils.closeQuietly(stream);
			IoUtils.closeQuietly(output);
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Raw AsyncTask: doInBackground runs on a worker thread, while onProgressUpdate and
	 * onPostExecute run on the main thread where broadcasts are sent.
	 */
	private final class PreloadTask extends AsyncTask {

		@Override
		protected final Object doInBackground(final Object... params) {
			final Bundle bundle = (Bundle) params[0];
			final GeoPoint leftTop = bundle.getParcelable("leftTop");
			final GeoPoint rightBottom = bundle.getParcelable("rightBottom");
			// Despite the key name, the values are layer ids resolved through
			// MapController.findLayerById.
			final ArrayList<Integer> sourceIds = bundle.getIntegerArrayList("scales");
			int loadedCount = 0;
			//request tiles
			for(int i = 0; i < sourceIds.size(); i++){
				if(!cancelled){
					final MapProjection projection = MapController.findLayerById(sourceIds.get(i));
					GeoPoint leftTopPoint = leftTop;
					GeoPoint rightBottomPoint = rightBottom;
				// For kinds 10 and 11, the corners pass through CoordinateConverter.toEstoniaPoint
				// before the tile indices are computed, so lonToTileX and latToTileY receive the
				// converted values.
				switch(projection.getProviderId()){
					case 10:
					case 11:
						leftTopPoint = CoordinateConverter.toEstoniaPoint(leftTopPoint);
						rightBottomPoint = CoordinateConverter.toEstoniaPoint(rightBottomPoint);
						break;
					case 4:
						leftTopPoint = CoordinateConverter.toEstoniaPoint(leftTopPoint);
						rightBottomPoint = CoordinateConverter.toEstoniaPoint(rightBottomPoint);
						break;
				}
				// Only these five kinds are preloaded; layers of any other kind are skipped
				// without counting progress or errors.
				if (projection.getProviderId() == 3
						|| projection.getProviderId() == 10
						|| projection.getProviderId() == 6
						|| projection.getProviderId() == 11
						|| projection.getProviderId() == 8) {
					if(leftTopPoint != null && rightBottomPoint != null){
						// Both index ranges are inclusive, and an empty range gives no iterations.
						// Example: x 10..12 and y 4..5 produce six requests.
						int tile_x0 = projection.lonToTileX(leftTopPoint.getLongitude());
						int tile_x1 = projection.lonToTileX(rightBottomPoint.getLongitude());
						int tile_y0 = projection.latToTileY(leftTopPoint.getLatitude());
						int tile_y1 = projection.latToTileY(rightBottomPoint.getLatitude());
						// loading tiles
						for (int x = tile_x0; x <= tile_x1 && !cancelled; x++) {
							for (int y = tile_y0; y <= tile_y1 && !cancelled; y++) {
								final MapTileRequest request = createTileRequest(projection, projection.tileToGeo(x, y), x, y);
								if(request != null){
									// Counts tiles that got a request, not successful downloads,
									// and is sent as the loaded amount.
									loadedCount++;
									switch(request.getSourceKind()){
									case 3:
										loadOsmTile(request, x, y, loadedCount);
										break;
									case 8:
										loadRasterTile(request, x, y, loadedCount);
										break;
									case 6:
										loadWmtsTile(request, x, y, loadedCount);
										break;
									case 10:
										loadKkWmtsTile(request, x, y, loadedCount);
										break;
									case 11:
										loadMmlWmtsTile(request, x, y, loadedCount);
										break;
									}
								}
							}
						}
					}
				}
			}}
			// Cleared so a later start is not stopped by a cancel from this run.
			cancelled = false;
			return null;
		}
		
		// builds a request for the given tile, or null if there is no point or the tile is outside the grid
		private MapTileRequest createTileRequest(final MapProjection projection, final GeoPoint point, final int x, final int y){
			if(point == null){
				return null;
			}
			switch(projection.getProviderId()){
				case 3: {
					final int max = ((OsmTileSource) projection).getMaxIndex();
					if(x >= 0 && y >= 0 && x <= max && y <= max){
						return new MapTileRequest(1, 1, projection, point, x, y, false);
					}
					return null;
				}
				case 6: {
					final int max = ((WmtsLayer) projection).getMaxIndex();
					if(x >= 0 && y >= 0 && x <= max && y <= max){
						return new MapTileRequest(1, 1, projection, point, x, y, true);
					}
					return null;
				}
				case 8: {
					final int max = ((OutdoorActiveTileSource) projection).getMaxIndex();
					if(x >= 0 && y >= 0 && x <= max && y <= max){
						return new MapTileRequest(1, 1, projection, point, x, y, false);
					}
					return null;
				}
				case 10:
				case 11:
					return new MapTileRequest(1, 1, projection, point, x, y, true);
				default:
					return null;
			}
		}
		
		/**
		 * A missing request, no network while a checker exists, or an invalid license each count
		 * one error and return false without downloading. Otherwise it returns true, and success
		 * or failure is shown only through errorCount.
		 */
		private boolean loadOsmTile(MapTileRequest request, int x, int y, int j){
			if(request == null){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			if(networkChecker != null){
			if(!networkChecker.isConnected()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			}
			if(!TRSWApplication.getLicenseManager().isValid()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			boolean success = true;
			// Looked up by the request's source type; the code below dereferences p without a null
			// check.
			final OsmTileSource p = MapController.findSatelliteLayer(request.getSourceType());
			final StringBuilder sb = new StringBuilder();
			sb.append(x);
			sb.append("/");
			sb.append(y);
			sb.append(".dat");
			final StringBuilder out = new StringBuilder();
			out.append(p.getCacheRoot());
			out.append("/");
			out.append(sb.toString());
			// cached tiles and tiles outside the grid count as loaded
			if(!new File(out.toString()).exists() && x >= 0 && y >= 0 && x <= p.getMaxIndex() && y <= p.getMaxIndex()){
				success = fetch(p, x, y, request.getPoint());
			}
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}
		
		/**
		 * After the same three gates as loadOsmTile, it searches the layer's loaded tiles by point
		 * and then by index, downloading only when both miss. A missing layer reaches fetch with
		 * null and counts as an error.
		 */
		private boolean loadWmtsTile(MapTileRequest req, int x, int y, int j){
			if(req == null){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			if(networkChecker != null){
			if(!networkChecker.isConnected()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			}
			if(!TRSWApplication.getLicenseManager().isValid()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			boolean success = true;
			final WmtsLayer p = MapController.findWmtsLayer(req.getSourceType());
			MapTile tile = null;
			if(p != null){
				// Loads the layer's tiles before the lookups, so tiles that are already known are
				// not downloaded again.
				p.ensureLoaded();
				tile = p.findTileAt(req.getPoint());
				if (tile == null) {
					final GeoPoint point = req.getPoint();
					req.setPoint(point);
					tile = p.findTileAt(point);
					if (tile == null) {
						tile = p.getTileAt(x, y);
					}
				}
			}
			if(tile == null){
				success = fetch(p, x, y, req.getPoint());
			}
			
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			
			return true;
		}
		
		// downloads and saves one tile; a failed download counts as an error
		private boolean fetch(final MapProjection p, final int x, final int y, final GeoPoint point){
			if(p == null){
				return false;
			}
			try {
				return downloadTile(p, x, y, point, tileCache, MapTilePreloader.this) != null;
			} catch (IOException e) {
				e.printStackTrace();
				if(TrackerConstants.loggingEnabled){
					log.error("fetch() << IOException " + e);
				}
				return false;
			}
		}
		
		/**
		 * Same flow as loadWmtsTile for kind 10, with loadTiles preparing the layer before the
		 * lookups.
		 */
		private boolean loadKkWmtsTile(MapTileRequest req, int x, int y, int j){
			if(req == null){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			if(networkChecker != null){
			if(!networkChecker.isConnected()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			}
			if(!TRSWApplication.getLicenseManager().isValid()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			boolean success = true;
			final KkTileLayer p = MapController.findContourLayer(req.getSourceType());
			MapTile tile = null;
			if(p != null){
				p.loadTiles();
				tile = p.findTileAt(req.getPoint());
				if (tile == null) {
					final GeoPoint point = req.getPoint();
					req.setPoint(point);
					tile = p.findTileAt(point);
					if (tile == null) {
						tile = p.getTileAt(x, y);
					}
				}
			}
			if(tile == null){
				success = fetch(p, x, y, req.getPoint());
			}
			
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}    
		
		/**
		 * Same flow for kind 11, using loadCachedTiles, findTileContaining and getTileWithOffset
		 * for the lookups.
		 */
		private boolean loadMmlWmtsTile(MapTileRequest req, int x, int y, int j){
			if(req == null){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			if(networkChecker != null){
			if(!networkChecker.isConnected()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			}
			if(!TRSWApplication.getLicenseManager().isValid()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			boolean success = true;
			final WmtsTileSource p = MapController.findHeatLayer(req.getSourceType());
			MapTile tile = null;
			if(p != null){
				p.loadCachedTiles();
				tile = p.findTileContaining(req.getPoint());
				if (tile == null) {
					final GeoPoint point = req.getPoint();
					req.setPoint(point);
					tile = p.findTileContaining(point);
					if (tile == null) {
						tile = p.getTileWithOffset(x, y);
					}
				}
			}
			if(tile == null){
				success = fetch(p, x, y, req.getPoint());
			}
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}
		
		/**
		 * Same flow as loadOsmTile for kind 8, using the layer found by findBingLayer; p is
		 * dereferenced without a null check.
		 */
		private boolean loadRasterTile(final MapTileRequest request, final int x, final int y, final int j){

			if(request == null){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			if(networkChecker != null){
			if(!networkChecker.isConnected()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			}
			if(!TRSWApplication.getLicenseManager().isValid()){
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
				return false;
			}
			boolean success = true;
			final OutdoorActiveTileSource p = MapController.findBingLayer(request.getSourceType());
			final StringBuilder sb = new StringBuilder();
			sb.append(x);
			sb.append("/");
			sb.append(y);
			sb.append(".dat");
			final StringBuilder out = new StringBuilder();
			out.append(p.getCacheRoot());
			out.append("/");
			out.append(sb.toString());
			// cached tiles and tiles outside the grid count as loaded
			if(!new File(out.toString()).exists() && x >= 0 && y >= 0 && x <= p.getMaxIndex() && y <= p.getMaxIndex()){
				success = fetch(p, x, y, request.getPoint());
			}
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}
		
		/**
		 * Every publishProgress call passes an Integer[] of {loaded count, error count}. Example:
		 * the third tile after one failure broadcasts loadedAmount 3 and errorAmount 1, plus the
		 * caller's totalAmount.
		 */
		@Override
	    protected final void onProgressUpdate(final Object... values){
	    	final Integer[] progress = (Integer[]) values;
	    	final Intent intent = new Intent("com.talratec.android.map.preload.on.progress");
	        intent.putExtra("loadedAmount", progress[0].intValue());
	        intent.putExtra("errorAmount", progress[1].intValue());
	        intent.putExtra("totalAmount", totalAmount);
	        broadcastManager.sendBroadcast(intent);
	    }
		
		/**
		 * Runs after the loop ends, whether it ran through or stopped because the cancel flag was
		 * set; the task is never cancelled through AsyncTask.cancel.
		 */
		@Override
		protected final void onPostExecute(final Object result){
			finished = true;
			final Intent intent = new Intent("com.talratec.android.map.preload.finished");
			broadcastManager.sendBroadcast(intent);
		}
		
	}
	
}
