package com.talratec.android.tracker.map;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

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
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MapTilePreloader implements SizeChangeListener {

	private int totalAmount;
	private static MapTilePreloader instance;
	private final ConnectionChecker networkChecker;
	private boolean finished = true;
	private int errorCount = 0;
	private TileFileWriter tileCache;
	private boolean cancelled;
	private final LocalBroadcastManager broadcastManager;
	
	private final Context context;
	
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MapTilePreLoader") : null;
	
	@Override
    public final void onSizeChanged(int oldWidth, int oldHeight) {
		
	}
	
	public static MapTilePreloader getInstance(Context context, int totalTileAmount){
		if(instance == null){
			instance = new MapTilePreloader(context, totalTileAmount);
		} else {
			instance.totalAmount = totalTileAmount;
		}
		return instance;
	}
	
	public static void reset() {
		instance = null;
	}
	
	private MapTilePreloader(final Context context, final int totalTileAmount){
		this.context = context;
		this.totalAmount = totalTileAmount;
		if(tileCache == null){
			tileCache = new TileFileWriter(TrackerConstants.getFolderName(), TRSWApplication.getAppDeviceId());
		}
		networkChecker = new NetworkConnectivity(this.context);
		broadcastManager = LocalBroadcastManager.getInstance(this.context);
	}
	
	public final void start(final Bundle bundle){
		finished = false;
		errorCount = 0;
		new PreloadTask().execute(bundle);
	}
	
	public final boolean isFinished(){
		return finished;
	}
	
	public final void cancel(){
		this.cancelled = true;
	}
	
	private final class PreloadTask extends AsyncTask {

		@Override
		protected final Object doInBackground(final Object... params) {
			final Bundle bundle = (Bundle) params[0];
			GeoPoint leftTopPoint = bundle.getParcelable("leftTop");
			GeoPoint rightBottomPoint = bundle.getParcelable("rightBottom");
			final ArrayList<Integer> sourceIds = bundle.getIntegerArrayList("scales");
			int loadedCount = 0;
			//request tiles
			for(int i = 0; i < sourceIds.size(); i++){
				if(!cancelled){
					final MapProjection projection = MapController.findLayerById(sourceIds.get(i));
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
				if (projection.getProviderId() == 3
						|| projection.getProviderId() == 10
						|| projection.getProviderId() == 6
						|| projection.getProviderId() == 11
						|| projection.getProviderId() == 8) {
					if(leftTopPoint != null && rightBottomPoint != null){
						int tile_x0 = projection.lonToTileX(leftTopPoint.getLongitude());
						int tile_x1 = projection.lonToTileX(rightBottomPoint.getLongitude());
						int tile_y0 = projection.latToTileY(leftTopPoint.getLatitude());
						int tile_y1 = projection.latToTileY(rightBottomPoint.getLatitude());
						// loading tiles
						for (int x = tile_x0; x < tile_x1 && !cancelled; x++) {
							for (int y = tile_y0; y < tile_y1 && !cancelled; y++) {
								final MapTileRequest request = createTileRequest(projection, projection.tileToGeo(x, y), x, y);
								if(request != null){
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
			// calculate bounding box
			final BoundingBox bounds = p.tileBounds(x, y);
		    final HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used. 
		    int timeoutConnection = 5000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    HttpClient client = new DefaultHttpClient(httpParameters);
			final String url = TileUrls.tileUrl(p, x, y);
			final StringBuilder b = new StringBuilder();
			b.append(p.getBaseDir());
			b.append(url);
			final String input_url = b.toString();
			final HttpGet get = new HttpGet(input_url);
			BufferedOutputStream output = null;
			InputStream stream = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						if(TrackerConstants.loggingEnabled){
							log.error(new StringBuilder().append(
								"loadTileOSM() error ").append(
										p.getBaseDir()).append(url).toString());
						}
						success = false;
					} else {
						Header lengthHeader = response.getFirstHeader("Content-Length");
						if(lengthHeader != null){
							int length_total = Integer.parseInt(lengthHeader.getValue());
							if(length_total > 0){
							    HttpEntity entity = response.getEntity();
							    
								final MapTile tile = new MapTile(-1, -1, bounds, sb.toString(), x, y);
								stream = entity.getContent();
								 final 
							    ByteArrayOutputStream baos = new ByteArrayOutputStream();
								output = new BufferedOutputStream(baos, 8192);
								IoUtils.copyStreamWithProgress(MapTilePreloader.this, length_total, stream, output);
								output.flush();
								final byte[] data = baos.toByteArray();
								final ByteArrayInputStream is = new ByteArrayInputStream(data);
								if(tileCache != null){
									tileCache.saveStream(
											out.toString(), is);
									is.reset();
								}
								p.addTile(tile);
							}	
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << ClientProtocolException" + e);
					}
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << IOException " + e);
					}
					success = false;
				} finally {
					IoUtils.closeQuietly(stream);
					IoUtils.closeQuietly(output);
				}
			}
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}
		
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
			// calculate bounding box
			final BoundingBox bounds = new BoundingBox(p.tileBounds(x, y));
		    final HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used. 
		    int timeoutConnection = 5000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    HttpClient client = new DefaultHttpClient(httpParameters);
			StringBuffer url = new StringBuffer(p.getBaseUrl());
			url.append(p.getLayerName());
			url.append("/");
			url.append(p.getStyle());
			url.append("/");
			url.append("256");
			url.append("/");
			url.append(p.getTileMatrixSet());
			url.append("/");
			url.append(y);
			url.append("/");
			url.append(x);
			url.append("?");
			url.append(p.getFormat());
			final HttpGet get = new HttpGet(url.toString());
			BufferedOutputStream output = null;
			InputStream stream = null;
				try {
					HttpResponse response = client.execute(get);
					
					if (response.getStatusLine().getStatusCode() != 200) {
						if(TrackerConstants.loggingEnabled){
							log.debug(new StringBuilder().
									append("loadTileKKWMTS() STATUS CODE != 200 ").
									append(url.toString()).toString());
						}
						success = false;
					} else {
					    HttpEntity entity = response.getEntity();
					    Header lengthHeader = response.getFirstHeader("Content-Length");
					    int length_total = 0;
					    if(lengthHeader != null){
					    	length_total = Integer.parseInt(lengthHeader.getValue());
					    }
						
					    
					    final MapTile tile_new = new MapTile(-1, -1, bounds, MapTile.boundsKey(bounds), x, y);
					    final StringBuilder tile_input = new StringBuilder()
					    	.append(p.getCacheRoot()+ "/")
					    	.append(tile_new.buildFilePath(6, -1, -1, -1));
						
						stream = entity.getContent();
						
							 final 
						    ByteArrayOutputStream baos = new ByteArrayOutputStream();
							output = new BufferedOutputStream(baos, 8192);
							IoUtils.copyStreamWithProgress(MapTilePreloader.this, length_total, stream, output);
							output.flush();
							final byte[] data = baos.toByteArray();
							final ByteArrayInputStream is = new ByteArrayInputStream(data);
							if(tileCache != null){
								tileCache.saveStream(
										tile_input.toString(), is);
								is.reset();
							}
							p.cacheTile(tile_new);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << ClientProtocolException" + e);
					}
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << IOException " + e);
					}
					success = false;
				} finally {
					IoUtils.closeQuietly(stream);
					IoUtils.closeQuietly(output);
				}	
			}
			
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			
			return true;
		}
		
		private double parseHeaderDouble(final String value) throws IOException {
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException e) {
				throw new IOException("invalid tile bounds");
			}
		}
		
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
		    final HttpParams httpParameters = new BasicHttpParams();
		    int timeoutConnection = 5000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    final String name = "KK_USERNAME";
	        final String pass = "KK_PASSWORD";
	        final String auth = name + ":" + pass;
		    HttpClient client = new DefaultHttpClient(httpParameters);
			StringBuffer url = new StringBuffer("http://maps.example/KkWmtsnew/");
			url.append("?request=GetTile");
			url.append("&service=WMTS");
			url.append("&Layer=");
			url.append(p.getServiceName());
			url.append("&FORMAT=image/png8");
			url.append("&TILEMATRIXSET=");
			url.append(p.getLegend());
			url.append("&TileMatrix=");
			url.append(p.getLegend());
			url.append(":");
			url.append(p.getZoomLevel());
			url.append("&TileRow=");
			url.append(y);
			url.append("&TileCol=");
			url.append(x);
			final HttpGet get = new HttpGet(url.toString());
			get.setHeader("Authorization", "Basic " + Base64Encoder.encode(auth.getBytes()));
			BufferedOutputStream output = null;
			InputStream stream = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						if(TrackerConstants.loggingEnabled){
							log.debug(new StringBuilder().
									append("loadTileKKWMTS() STATUS CODE != 200 ").
									append(url.toString()).toString());
						}
						success = false;
					} else {
					    HttpEntity entity = response.getEntity();
					    Header bounds_header = response.getFirstHeader("geowebcache-tile-bounds");
					    String[] g = null;
					    if(bounds_header != null){
					    	final String bounds_string = bounds_header.getValue();
					    	g = bounds_string.split(",");
					    }
					    if(g == null || g.length < 4){
					    	throw new IOException("missing tile bounds");
					    }
					    // fetch the tile bounds
						final BoundingBox bounds = new BoundingBox(parseHeaderDouble(g[3]), 
								parseHeaderDouble(g[2]),
								parseHeaderDouble(g[1]),
								parseHeaderDouble(g[0]));
						Header lengthHeader = response.getFirstHeader("Content-Length");
					    int length_total = 0;
					    if(lengthHeader != null){
					    	try {
					    		length_total = Integer.parseInt(lengthHeader.getValue());
					    	} catch (NumberFormatException e) {
					    		throw new IOException("invalid content length");
					    	}
					    }
						
					    
					    final MapTile tile_new = new MapTile(-1, -1, bounds, MapTile.boundsKey(bounds), x, y);
					    final StringBuilder tile_input = new StringBuilder()
					    	.append(p.getCacheRoot())
					    	.append(tile_new.buildFilePath(10, -1, -1, -1));
						
						stream = entity.getContent();
						
							 final 
						    ByteArrayOutputStream baos = new ByteArrayOutputStream();
							output = new BufferedOutputStream(baos, 8192);
							IoUtils.copyStreamWithProgress(MapTilePreloader.this, length_total, stream, output);
							output.flush();
							final byte[] data = baos.toByteArray();
							final ByteArrayInputStream is = new ByteArrayInputStream(data);
							if(tileCache != null){
								tileCache.saveStream(
										tile_input.toString(), is);
								is.reset();
							}
							bounds.recycle();
							p.addTile(tile_new);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << ClientProtocolException" + e);
					}
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << IOException " + e);
					}
					success = false;
				} finally {
					IoUtils.closeQuietly(stream);
					IoUtils.closeQuietly(output);
				}
			}
			
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}    
		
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
			// calculate bounding box
			// get tile span in degrees at given zoom level
			final double span = p.getTileSpan();
			final double min_longitude = req.getPoint().getLongitude();
			final double max_latitude = req.getPoint().getLatitude();
			final double max_longitude = req.getPoint().getLatitude() - span;
			final double min_latitude = req.getPoint().getLongitude() + span;
			final BoundingBox bounds = new BoundingBox(max_latitude, min_latitude, max_longitude, min_longitude);
		    final HttpParams httpParameters = new BasicHttpParams();
		    int timeoutConnection = 5000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    final String name = "MML_USERNAME";
	        final String pass = "MML_PASSWORD";
	        final String auth = name + ":" + pass;
		    HttpClient client = new DefaultHttpClient(httpParameters);
			StringBuffer url = new StringBuffer("https://karttakuva.maanmittauslaitos.fi/maasto/wmts");
			url.append("?service=WMTS&request=GetTile");
			url.append("&version=1.0.0");
			url.append("&layer=");
			url.append(p.getLayerName());
			url.append("&style=default");
			url.append("&format=");
			url.append(p.getAttribution());
			url.append("&TileMatrixSet=ETRS-TM35FIN");
			url.append("&TileMatrix=");
			url.append(p.getLayerIndex());
			url.append("&TileRow=");
			url.append(y);
			url.append("&TileCol=");
			url.append(x);
			final HttpGet get = new HttpGet(url.toString());
			get.setHeader("Authorization", "Basic " + Base64Encoder.encode(auth.getBytes()));
			BufferedOutputStream output = null;
			InputStream stream = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						if(TrackerConstants.loggingEnabled){
							log.debug(new StringBuilder().
									append("loadTileKKWMTS() STATUS CODE != 200 ").
									append(url.toString()).toString());
						}
						success = false;
					} else {
					    HttpEntity entity = response.getEntity();
						Header lengthHeader = response.getFirstHeader("Content-Length");
					    int length_total = 0;
					    if(lengthHeader != null){
					    	length_total = Integer.parseInt(lengthHeader.getValue());
					    }
						
					    final MapTile tile_new = new MapTile(-1, -1, bounds, MapTile.boundsKey(bounds), x, y);
					    final StringBuilder tile_input = new StringBuilder()
					    	.append(p.getBaseUrl())
					    	.append(tile_new.buildFilePath(11, -1, -1, -1));
						
						stream = entity.getContent();
						
							 final 
						    ByteArrayOutputStream baos = new ByteArrayOutputStream();
							output = new BufferedOutputStream(baos, 8192);
							IoUtils.copyStreamWithProgress(MapTilePreloader.this, length_total, stream, output);
							output.flush();
							final byte[] data = baos.toByteArray();
							final ByteArrayInputStream is = new ByteArrayInputStream(data);
							if(tileCache != null){
								tileCache.saveStream(
										tile_input.toString(), is);
								is.reset();
							}
							bounds.recycle();
							p.addTile(tile_new);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << ClientProtocolException" + e);
					}
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << IOException " + e);
					}
					success = false;
				} finally {
					IoUtils.closeQuietly(stream);
					IoUtils.closeQuietly(output);
				}
			}
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}
		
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
			// calculate bounding box
			final BoundingBox bounds = p.tileBounds(x, y);
		    final HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used. 
		    int timeoutConnection = 5000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    HttpClient client = new DefaultHttpClient(httpParameters);
			final String url = TilePaths.tilePath(p.getZoomLevel(), x, y);
			final StringBuilder b = new StringBuilder();
			b.append(p.getBaseDir());
			b.append(url);
			final String input_url = b.toString();
			final HttpGet get = new HttpGet(input_url);
			get.addHeader("User-Agent", TRSWApplication.getAppVersionLabel());
			get.addHeader("Referer", "Example App for Android://online");
			BufferedOutputStream output = null;
			InputStream stream = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						if(TrackerConstants.loggingEnabled){
							log.error(new StringBuilder().append(
								"loadTileOSM() error ").append(
										p.getBaseDir()).append(url).toString());
						}
						success = false;
					} else {
						Header lengthHeader = response.getFirstHeader("Content-Length");
						if(lengthHeader != null){
							int length_total = Integer.parseInt(lengthHeader.getValue());
							if(length_total > 0){
							    HttpEntity entity = response.getEntity();
							    
								final MapTile tile = new MapTile(-1, -1, bounds, sb.toString(), x, y);
								stream = entity.getContent();
								 final 
							    ByteArrayOutputStream baos = new ByteArrayOutputStream();
								output = new BufferedOutputStream(baos, 8192);
								IoUtils.copyStreamWithProgress(MapTilePreloader.this, length_total, stream, output);
								output.flush();
								final byte[] data = baos.toByteArray();
								final ByteArrayInputStream is = new ByteArrayInputStream(data);
								if(tileCache != null){
									tileCache.saveStream(
											out.toString(), is);
									is.reset();
								}
								p.addTile(tile);
							}	
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << ClientProtocolException" + e);
					}
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					if(TrackerConstants.loggingEnabled){
						log.error("loadTileOSM() << IOException " + e);
					}
					success = false;
				} finally {
					IoUtils.closeQuietly(stream);
					IoUtils.closeQuietly(output);
				}
			}
			if(success){
				publishProgress(new Integer[]{j, errorCount});
			} else {
				errorCount++;
				publishProgress(new Integer[]{j, errorCount});
			}
			return true;
		}
		
		@Override
	    protected final void onProgressUpdate(final Object... values){
	    	final Integer[] progress = (Integer[]) values;
	    	final Intent intent = new Intent("com.talratec.android.map.preload.on.progress");
	        intent.putExtra("loadedAmount", progress[0].intValue());
	        intent.putExtra("errorAmount", progress[1].intValue());
	        intent.putExtra("totalAmount", totalAmount);
	        broadcastManager.sendBroadcast(intent);
	    }
		
		@Override
		protected final void onPostExecute(final Object result){
			finished = true;
			final Intent intent = new Intent("com.talratec.android.map.preload.finished");
			broadcastManager.sendBroadcast(intent);
		}
		
	}
	
}
