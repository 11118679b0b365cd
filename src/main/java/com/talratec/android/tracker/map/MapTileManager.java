/*
 * Coordinates tile loading for a map view. It turns a centre point and a map projection into tile
 * requests for two loader queues, takes their success and failure callbacks, keeps loaded
 * drawables in a shared cache and records a numeric state code for each tile index. refreshMap
 * converts the centre into the coordinate system that the projection's provider needs, starts a
 * new request generation and queues one request. The callbacks then make that request's layer the
 * current scale, request the rings of surrounding tiles and pass flagged requests between the
 * queues. Callbacks from older generations only release their drawables and tile states. The view
 * reads back drawables, state codes and the scale, and learns of changes through numbered handler
 * messages.
 */
package com.talratec.android.tracker.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.map.draw.MapViewHandler;
import com.talratec.android.tracker.map.wms.MaaametWmsSource;
import com.talratec.android.tracker.map.grid.GmTileSource;
import com.talratec.android.tracker.map.grid.TileGrid;
import com.talratec.android.tracker.map.kkwmts.MapLayer;
import com.talratec.android.tracker.map.kkwmts.ScaleKK;
import com.talratec.android.tracker.map.kkwmts.cache.KkTileLayer;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.map.outdooractive.OutdoorActiveTileSource;
import com.talratec.android.tracker.map.scale.ScaleTileSource;
import com.talratec.android.tracker.map.scalebox.ScaleMapBoxSource;
import com.talratec.android.tracker.map.wms2.MetriaTileSource;
import com.talratec.android.tracker.map.tilesource.wms.WmsTileSource;
import com.talratec.android.tracker.map.tilesource.wmts.WmtsTileSource;
import com.talratec.android.tracker.map.wmts.ReviiriOverlayMap;
import com.talratec.android.tracker.map.wmts.TangerMap;
import com.talratec.android.tracker.map.wmts.WmtsLayer;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.NetworkConnectivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Both loaders are built with this instance as their TileRequestListener, so their results arrive
 * through onTileLoaded and onTileRequestFailed. Those callbacks, refreshMap and the layer setters
 * all share tileStates, currentScale, the generation counter and the needed tile counts. Only
 * applyScale, getScale, requestNeighbourTiles and markTileRange hold the instance lock; the other
 * methods touch the same fields without it.
 */
public final class MapTileManager implements MapConstants, TileRequestListener {

    /**
     * Used for the preferences file, the loaders, the connectivity helper and the localized note
     * strings.
     */
    private final Context context;
    /**
     * Receives the first request of each refresh and requests for tiles that the scale already
     * knows through getTileAt. It is built around the same tileCache as this class, so both see
     * the same drawables.
     */
    private final LocalMapTileLoader downloader;
    /**
     * Receives requests built from a geographic point: prefetch requests, neighbours not yet known
     * to an offline scale, and requests forwarded from the callbacks. setServerEnabled also sets
     * its readiness.
     */
    private final MapTileLoader renderer;
    /**
     * Holds drawables keyed by MapTile. It is trimmed to the visible tile count in setMapRect and
     * setScale, and emptied when refreshMap sees a new scale or force, and in destroy.
     */
    private final DrawableLruCache tileCache;
    /**
     * Null when logging is off, so every use below is guarded by TrackerConstants.loggingEnabled.
     */
    private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MapTileProvider") : null;

    /**
     * Receives the numbered messages the view reacts to. Only refreshMap checks it for null; the
     * callbacks and applyScale use it directly, so it must be set before the first request
     * completes.
     */
    private final MapViewHandler messageHandler;

    /**
     * Tile counts across and down the view, each two more than the tiles that fit. They size the
     * cache and set the ring radius in the neighbour, prefetch and marking loops. They stay zero
     * until a map rect is set.
     */
    private int neededX = 0, neededY = 0;

    /**
     * Fallback centre given to the constructor. It is converted into the stored coordinate system
     * when the saved point is not valid.
     */
    private final GeoPoint startPoint;
    /**
     * Centre accepted by the last successful conversion in refreshMap, in the coordinate system of
     * that provider. The layer setters pass it back into refreshMap.
     */
    private GeoPoint center;
    /**
     * Assigned only inside applyScale. refreshMap and onTileRequestFailed also lock on this
     * object, which is why it is read there inside synchronized blocks.
     */
    private MapProjection currentScale = null;

    /**
     * overlayMaps is only stored by setOverlays. activeOverlayMaps is the filtered list last
     * handed to both loaders, and it is compared with the next list to decide on a refresh.
     */
    private ArrayList<ReviiriOverlayMap> overlayMaps, activeOverlayMaps;
    /**
     * Last extra-layer list handed to both loaders; applyExtraLayers compares the next list with
     * it.
     */
    private ArrayList<TangerMap> tangerLayers;
    /**
     * Null until setMapRect. refreshMap returns false, and the prefetch, neighbour and marking
     * loops do nothing, while it is null.
     */
    private Rect mapRect = null;

    /**
     * Same preferences file that refreshMap writes the last point into and that the constructor
     * and layer filters read.
     */
    private SharedPreferences prefs = null;
    /**
     * Read when failures are turned into state codes and zoomToNextLevel flags, and when deciding
     * whether offline neighbours are requested from the renderer.
     */
    private boolean serverEnabled = false;

    /**
     * Each flag mirrors the last value passed to its setter, so only a real change forces a
     * refresh.
     */
    private boolean flagX = false;
    private boolean flagY = false;
    private boolean flagZ = false;
    private boolean flagA = false;

    /**
     * Incremented by every refreshMap that gets past the coordinate check. A callback whose
     * getSequence differs from it belongs to an earlier refresh and is handled as stale.
     */
    private int requestGeneration = 0;
    /**
     * Source of request ids through nextRequestId; the first id is 0.
     */
    private int requestCounter = 0;

    /**
     * Reset by each refreshMap. It lets the guarded long note for -600, 8 and non-simple status-7
     * failures be added only once per refresh.
     */
    private boolean noteShown = false;
    // state code of each tile, keyed by "x_y"
    private final Hashtable<String, Integer> tileStates = new Hashtable<>();


    /**
     * Creates both loaders around the shared cache, then applies the given scale or the fallback
     * satellite layer. It then restores the centre that an earlier refreshMap saved, using the
     * stored coordinate system to decide how to validate it.
     */
    public MapTileManager(Context context, String dataDir, String dbName, String serverAddress, String gmapsKey, MapViewHandler messageHandler, GeoPoint center, MapProjection aScale) {
        this.context = context;
        // Both the restore below and the layer filters read from this file.
        this.prefs = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        tileCache = new DrawableLruCache();
        this.downloader = new LocalMapTileLoader(context, this, dataDir, dbName, tileCache);
        this.renderer = new MapTileLoader(context, this, dataDir, dbName, new NetworkConnectivity(context), serverAddress, gmapsKey);
        this.messageHandler = messageHandler;
        this.startPoint = center;
        // messageHandler must be assigned before this line because applyScale sends messages
        // through it. Tile (0, 0) and zoom -1 are passed, and -1 leaves a ScaleKK level unchanged.
        this.applyScale(aScale != null ? aScale : MapController.findSatelliteLayer(5003), 0, 0, -1);

        // refreshMap writes these three keys together. The defaults, -1 and NaN, mean that nothing
        // was saved.
        int lastCoordSys = prefs.getInt("mapLastReqPointCoordSys", -1);
        float lastLat = prefs.getFloat("mapLastReqPointLat", Float.NaN);
        float lastLon = prefs.getFloat("mapLastReqPointLon", Float.NaN);
        // With no stored coordinate system, a pair inside the latitude and longitude limits below
        // is used as a plain GeoPoint. Any other pair is tried as a coordSys 2 point, and
        // startPoint is used if that also fails.
        if (lastCoordSys == -1) {
            // NaN values from an empty preference file also take this branch, where only
            // CoordinateConverter.isWithinBounds decides whether the pair is kept.
            if (Float.isNaN(lastLat) || Float.isNaN(lastLon) || lastLat < -85.05112877980659 || lastLat > 85.05112877980659 || lastLon < -180 || lastLon > 180) {
                if (CoordinateConverter.isWithinBounds(lastLat, lastLon)) {
                    this.center = new GeoPoint(2, lastLat, lastLon);
                } else {
                    this.center = this.startPoint;
                }
            } else {
                this.center = new GeoPoint(lastLat, lastLon);
            }
        } else {
            // With a stored coordinate system, the saved point is kept when isValid accepts it.
            // Otherwise startPoint is converted into that same system, so the centre stays in the
            // kind of coordinates the stored provider used.
            GeoPoint p = new GeoPoint(lastCoordSys, lastLat, lastLon);
            switch (lastCoordSys) {
                // Case 1 keeps startPoint as it is, without conversion.
                case 1: {
                    if (p.isValid()) {
                        this.center = p;
                    } else {
                        this.center = this.startPoint;
                    }
                    break;
                }
                case 2: {
                    if (p.isValid()) {
                        this.center = p;
                    } else {
                        this.center = CoordinateConverter.toLksPoint(this.startPoint);
                    }
                    break;
                }
                case 3: {
                    if (p.isValid()) {
                        this.center = p;
                    } else {
                        this.center = CoordinateConverter.toEstoniaPoint(this.startPoint);
                    }
                    break;
                }
                case 4: {
                    if (p.isValid()) {
                        this.center = p;
                    } else {
                        this.center = CoordinateConverter.toLambertPoint(this.startPoint);
                    }
                    break;
                }
                case 5: {
                    if (p.isValid()) {
                        this.center = p;
                    } else {
                        this.center = CoordinateConverter.toTmPoint(this.startPoint);
                    }
                    break;
                }
                // Unknown coordinate systems fall back to startPoint unchanged.
                default:
                    this.center = this.startPoint;
            }
        }
    }

    /**
     * Sizes the visible tile grid from the current scale's tile size, so a scale must already be
     * applied. Example: a 1080 x 1920 rect with 256 px tiles gives 7 tiles across and 10 down, and
     * the cache is trimmed to 7 * 10 + 2 = 72 entries.
     */
    public final void setMapRect(Rect r) {
        mapRect = r;
        double s = currentScale.getTileSizePx();
        double rawWidth = mapRect.right - mapRect.left;
        double rawHeight = mapRect.bottom - mapRect.top;
        // Math.round(v + 0.5) equals floor(v) + 1, so 4.22 becomes 5 and even an exact 7.5 + 0.5 =
        // 8.0 becomes 8. Two spare tiles are then added to cover partly visible edges on both
        // sides.
        neededX = (int) Math.round(rawWidth / s + 0.5) + 2;
        neededY = (int) Math.round(rawHeight / s + 0.5) + 2;
        // The cache keeps room for every tile of the grid plus two.
        tileCache.trimCache(neededX * neededY + 2);
        if (TrackerConstants.loggingEnabled) log.debug("TILECACHE SIZE 2 = " + tileCache.size() + " capacity = " + tileCache.countEntries() + " neededX=" + neededX + " neededY=" + neededY);
    }

    /**
     * The needed tile counts are recomputed from the new tile size. The scale itself is not stored
     * here; refreshMap and applyScale do that.
     */
    public final void setScale(MapProjection aScale) {
        // Without a map rect there is nothing to size. setMapRect computes the counts later, using
        // whatever scale is current by then.
        if (mapRect != null) {
            double s = aScale.getTileSizePx();
            double rawWidth = mapRect.right - mapRect.left;
            double rawHeight = mapRect.bottom - mapRect.top;
            neededX = (int) Math.round(rawWidth / s + 0.5) + 2;
            neededY = (int) Math.round(rawHeight / s + 0.5) + 2;
            tileCache.trimCache(neededX * neededY + 2);
            if (TrackerConstants.loggingEnabled) log.debug("TILECACHE SIZE 2 = " + tileCache.size() + " capacity = " + tileCache.countEntries() + " neededX=" + neededX + " neededY=" + neededY);
        }
    }

    /**
     * Converts mapCenter into the coordinate system required by aScale's provider, then starts a
     * new request generation. Queues are cleared, the cache is cleared on a scale change or force,
     * the point is saved and one request goes to the downloader. It returns false, with nothing
     * queued and no counters touched, when there is no map rect or scale, the provider id is
     * unknown or the conversion gives null. The scale itself is applied later, when a callback
     * calls applyScale.
     */
    public final boolean refreshMap(GeoPoint mapCenter, MapProjection aScale, boolean force) {
        if (mapRect != null && aScale != null) {
            // Providers are grouped by converter. WGS84 serves 1, 3, 6, 8, 9, 13 and 14; LKS
            // serves 2; the Estonia point serves 4, 5, 10 and 11; Lambert serves 7 and TM serves
            // 12. A null result shows note_map_scale_not_available_here and ends the refresh
            // before any state changes.
            switch (aScale.getProviderId()) {
                case 1:
                case 3:
                case 6:
                case 8:
                case 9:
                case 13:
                case 14: {
                    GeoPoint p = CoordinateConverter.toWgs84(mapCenter);
                    if (p != null) {
                        this.center = p;
                    } else {
                        if (messageHandler != null) {
                            messageHandler.showMessage(context.getString(R.string.note_map_scale_not_available_here), false);
                        }
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("refreshMap() Trying to load WGS84 maps outside WGS84 area coordSys=" + mapCenter.getCoordSys() + " lat=" + mapCenter.getLat() + " lon=" + mapCenter.getLon() + " aScale=" + aScale.getZoom());
                        }
                        return false;
                    }
                }
                break;
                case 2: {
                    GeoPoint p = CoordinateConverter.toLksPoint(mapCenter);
                    if (p != null) {
                        this.center = p;
                    } else {
                        if (messageHandler != null) {
                            messageHandler.showMessage(context.getString(R.string.note_map_scale_not_available_here), true);
                        }
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("refreshMap() Trying to load KKJ maps outside KKJ area coordSys=" + mapCenter.getCoordSys() + " lat=" + mapCenter.getLat() + " lon=" + mapCenter.getLon() + " aScale=" + aScale.getZoom());
                        }
                        return false;
                    }
                }
                break;
                case 4:
                case 5:
                case 10:
                case 11: {
                    GeoPoint p = CoordinateConverter.toEstoniaPoint(mapCenter);
                    if (p != null) {
                        this.center = p;
                    } else {
                        if (messageHandler != null) {
                            messageHandler.showMessage(context.getString(R.string.note_map_scale_not_available_here), true);
                        }
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("refreshMap() Trying to load ETRSTM35FIN maps outside ETRSTM35FIN area coordSys=" + mapCenter.getCoordSys() + " lat=" + mapCenter.getLat() + " lon=" + mapCenter.getLon() + " aScale=" + aScale.getZoom());
                        }
                        return false;
                    }
                }
                break;
                case 7: {
                    GeoPoint p = CoordinateConverter.toLambertPoint(mapCenter);
                    if (p != null) {
                        this.center = p;
                    } else {
                        if (messageHandler != null) {
                            messageHandler.showMessage(context.getString(R.string.note_map_scale_not_available_here), true);
                        }
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("refreshMap() Trying to load L-EST maps outside EPSG 3301 area coordSys=" + mapCenter.getCoordSys() + " lat=" + mapCenter.getLat() + " lon=" + mapCenter.getLon() + " aScale=" + aScale.getZoom());
                        }
                        return false;
                    }
                }
                break;
                case 12: {
                    GeoPoint p = CoordinateConverter.toTmPoint(mapCenter);
                    if (p != null) {
                        this.center = p;
                    } else {
                        if (messageHandler != null) {
                            messageHandler.showMessage(context.getString(R.string.note_map_scale_not_available_here), true);
                        }
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("refreshMap() Trying to load Sweref maps outside EPSG 3006 area coordSys=" + mapCenter.getCoordSys() + " lat=" + mapCenter.getLat() + " lon=" + mapCenter.getLon() + " aScale=" + aScale.getZoom());
                        }
                        return false;
                    }
                }
                break;

                // Unknown provider ids are rejected silently, without a message to the view.
                default: {
                    if (TrackerConstants.loggingEnabled) {
                        log.debug("refreshMap() aScale.getTileSource() = default : " + aScale.getProviderId());
                    }
                    return false;
                }
            }

            // Every request made from here on carries the new generation, so callbacks still
            // arriving for earlier requests are handled as stale.
            requestGeneration++;

            // Requests of the previous generation are dropped from both queues, and the
            // once-per-refresh note may be shown again.
            noteShown = false;
            downloader.clearRequests();
            renderer.clearRequests();

            boolean cropped = false;
            // Cached drawables belong to the old scale's tiles, so the cache is emptied on a scale
            // change or a forced refresh. The result is also passed to the request as cropped.
            synchronized (currentScale) {
                if (!aScale.equals(currentScale) || force) {
                    tileCache.clear();
                    cropped = true;
                }
            }

            // center was set by the conversion above, so the request carries the converted point
            // and the new generation.
            MapTileRequest req = new MapTileRequest(nextRequestId(), requestGeneration, center, aScale, cropped);
            // The constructor reads these values back on the next start. Latitude and longitude
            // are narrowed to float when stored.
            if (center != null) {
                // remember the last requested position
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("mapLastReqScaleId", aScale.getZoom());
                editor.putFloat("mapLastReqPointLat", (float)center.getLat());
                editor.putFloat("mapLastReqPointLon", (float)center.getLon());
                editor.putInt("mapLastReqPointCoordSys", center.getCoordSys());
                editor.apply();
            }

            // Only this one request is queued here. The surrounding tiles follow from the
            // callbacks, which call requestNeighbourTiles when the layer is applied.
            downloader.enqueue(req);

            return true;
        } else {
            if (TrackerConstants.loggingEnabled) log.debug("refreshMap() mMapRect == null");
        }
        return false;
    }

    /**
     * Handles a finished load from either loader. For the current generation, a success caches the
     * drawable and applies the request's layer; a simple request also fans out to its neighbours.
     * Requests carrying one of the marker values are flagged and passed on to the renderer. Stale
     * results drop their tile state and recycle their bitmaps unless the cache still holds the
     * drawable. Finally, if a tile is attached and nothing was forwarded, its state code is set
     * from the status when no drawable came back, or removed when one did.
     */
    @Override
    public final void onTileLoaded(MapTileRequest request, Drawable drawable) {
        final MapTile rec = request.getTile();

        boolean queued = false;
        MapTileRequest forwardRequest = null;
        // Only callbacks of the current generation may change the cache, the scale or the
        // neighbour requests.
        if (request.getSequence() == requestGeneration) {
            if (request.isSuccess()) {
                if (rec != null && drawable != null) {
                    // A success without tile or drawable is only logged; the layer is still
                    // applied below.
                    tileCache.putDrawable(rec, drawable);
                } else {
                    if (TrackerConstants.loggingEnabled)
                        log.debug("mapTileRequestCompleted() tile or drawable null" + (rec != null) + " " + (drawable != null));
                }

                // The request's source type names the layer. If MapController does not know it, no
                // scale is applied, nothing is forwarded and only the live-service notice below
                // can still run.
                final MapProjection aScale = MapController.findLayerById(request.getSourceType());
                if (aScale != null) {
                    // A simple request applies its layer, which may switch the scale and clear
                    // every tile state, and then requests the rings around its own tile. Message 1
                    // is sent for simple requests and message 2 for all others.
                    if (request.isSimpleType()) {
                        applyScale(aScale, request.getTile().getTileX(), request.getTile().getTileY(), request.getScaleC());
                        requestNeighbourTiles(aScale, request.getTile().getTileX(), request.getTile().getTileY());
                        messageHandler.sendEmptyMessage(1);
                    } else {
                        messageHandler.sendEmptyMessage(2);
                    }

                    // pending layers are sent on to the renderer
                    if (request.getTileX() == -700 || request.getTileY() == -800 || request.getTileY() == 989
                            || request.getExtentX() == -900 || request.getExtentY() == -910) {
                        queued = true;
                        // Each marker value sets its own flag, and one request can carry several.
                        // The flagged request itself is forwarded, not a copy.
                        if (request.getTileX() == -700) {
                            request.setStreaming();
                        }
                        if (request.getTileY() == -800) {
                            request.setBatch();
                        }
                        if (request.getTileY() == 989) {
                            request.setTiled();
                        }
                        if (request.getExtentX() == -900) {
                            request.markError();
                        }
                        if (request.getExtentY() == -910) {
                            request.markLoading();
                        }
                        forwardRequest = request;
                    }
                }
                // The live service is told about each current-generation success that is neither
                // direct nor forwarded, with the request's source kind.
                if (!request.isDirect() && !queued) {
                    LiveService liveService = TRSWApplication.getLiveService();
                    if (liveService != null) {
                        liveService.onTileDownloaded(request.getSourceKind());
                    }
                }
            } else {
                // A failure reported through this callback only redraws, with message 1 for simple
                // requests and message 2 for others. Its state code is still set below.
                if (request.isSimpleType()) {
                    messageHandler.sendEmptyMessage(1);
                } else {
                    messageHandler.sendEmptyMessage(2);
                }
            }
        } else {
            // A stale tile's state is removed so that no outdated code is shown for that index.
            if (rec != null) {
                tileStates.remove(String.format("%s_%s", rec.getTileX(), rec.getTileY()));
            }
            if (drawable != null) {
                if (request != null && currentScale != null) {
                    if (request.getSourceType() != currentScale.getZoom()) {
                        if (TrackerConstants.loggingEnabled)
                            log.debug("mapTileRequestCompleted() scale changed " + request.toString());
                    }
                }
                // Recycling a bitmap that the cache still holds would break later draws of that
                // cached tile, so only drawables absent from the cache are recycled. For a
                // LayerDrawable, the bitmaps of layers 0 and 1 are recycled.
                if (drawable != null && (tileCache == null || !tileCache.hasDrawable(drawable))) {
                    if (TrackerConstants.loggingEnabled)
                        log.debug("mapTileRequestCompleted() recycle drawable:" + drawable.toString());
                    // Any exception or error while recycling is logged and swallowed, so the
                    // callback still finishes and the state code below is still set.
                    try {
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        } else if (drawable instanceof LayerDrawable) {
                            Drawable d = ((LayerDrawable)drawable).getDrawable(0);
                            if (d != null && d instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                            d = ((LayerDrawable)drawable).getDrawable(1);
                            if (d != null && d instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (TrackerConstants.loggingEnabled)
                            log.debug("mapTileRequestCompleted() recycle Exception " + e.toString());
                    } catch (Throwable e) {
                        if (TrackerConstants.loggingEnabled)
                            log.debug("mapTileRequestCompleted() recycle Throwable " + e.toString());
                    }
                }
            }
        }

        if (forwardRequest != null) {
            // Every forwardRequest in this method is set together with queued, so it goes to the
            // renderer queue.
            if (!forwardRequest.isDirect() || queued) {
                renderer.enqueue(forwardRequest);
            } else {
                downloader.enqueue(forwardRequest);
            }
        } else if (rec != null) {
            int state = -1;
            if (drawable == null) {
                // Example: status 7 with tileX 2 gives 11 and with tileX 1 gives 8. Status -100
                // gives 2 only while serverEnabled, and otherwise falls through to 3 like 102.
                // Status -600 gives 1, or 5 when tileX is also -600. Unlisted statuses give -1 and
                // leave states untouched.
                switch (request.getStatus()) {
                    case -600:
                        if (request.getTileX() != -600) {
                            state = 1;
                        } else {
                            state = 5;
                        }
                        break;
                    case -100:
                        if (serverEnabled) {
                            state = 2;
                            break;
                        }
                        // falls through
                    case 102:
                        state = 3;
                        break;
                    case 3:
                        state = 10;
                        break;
                    case 7:
                        switch (request.getTileX()) {
                            case 1:
                                state = 8;
                                break;
                            case 2:
                                state = 11;
                                break;
                            default:
                                state = 7;
                        }
                        break;
                    case 8:
                        state = 6;
                        break;
                    case 101:
                        state = 4;
                        break;
                    default:
                        state = -1;
                }
                if (state != -1) {
                    // For simple requests, markTileRange writes the code to the rings around the
                    // tile but not to the tile itself. Other requests mark only their own "x_y"
                    // key.
                    if (request.isSimpleType()) {
                        markTileRange(rec.getTileX(), rec.getTileY(), state);
                    } else {
                        tileStates.put(String.format("%s_%s", rec.getTileX(), rec.getTileY()), state);
                    }
                }
            } else {
                tileStates.remove(String.format("%s_%s", rec.getTileX(), rec.getTileY()));
            }
        }
    }

    /**
     * Handles a failed load; errCode is the request status and errDetailCode is its getTileX
     * value. For the current generation, a non-direct request becomes a UI message whose what and
     * bundle depend on errCode, and a -600 failure is retried. A direct request applies its layer:
     * if the layer is online it refreshes the neighbours, and if it is offline it is handed on
     * when the server is enabled. Finally, a retried request is queued according to its direct
     * flag; otherwise a state code is recorded, for stale requests as well.
     */
    @Override
    public final void onTileRequestFailed(MapTileRequest request) {
        final MapTile rec = request.getTile();
        MapTileRequest forwardRequest = null;
        int errCode = request.getStatus();
        int errDetailCode = request.getTileX();

        if (request.getSequence() == requestGeneration) {
            // Requests carrying these marker values stop here, with no message, no retry and no
            // state change.
            if (request.getTileX() == -700
                    || request.getTileY() == -800
                    || request.getExtentX() == -900) {
                return;
            }

            // Simple requests get their note up front. It is written into the bundle as longNote
            // after the switch, replacing any note set inside it.
            String note = null;
            if (request.isSimpleType()) {
                note = errorNote(errCode, errDetailCode);
            }

            // Non-direct failures are reported through one Message whose what starts at 0 and is
            // set per errCode below.
            if (!request.isDirect()) {
                Message m = new Message();
                Bundle data = new Bundle();
                boolean errorNoteNeeded = false;
                // -600 retries the request unless errDetailCode is also -600. Both -600 and 8 end
                // with what 11 and the guarded note. 101 and the default case set zoomToNextLevel
                // from serverEnabled or isFromCache, while 102 uses isFromCache alone.
                switch (errCode) {
                    case -600: {
                        // Simple requests are retried as direct, which sends them to the
                        // downloader below. Others are marked with setBatch and queued according
                        // to their direct flag.
                        if (errDetailCode != -600) {
                            if (request.isSimpleType()) {
                                request.setDirect();
                            } else {
                                request.setBatch();
                            }
                            forwardRequest = request;
                        }
                        errorNoteNeeded = true;
                    }
                    break;
                    // Status 3 sends what 12 with an empty bundle, apart from a simple request's
                    // note.
                    case 3: {
                        m.what = 12;
                    }
                    break;
                    case 7: {
                        if (request.isSimpleType()) {
                            data.putBoolean("zoomToNextLevel", request.isFromCache());
                            data.putBoolean("showError", true);
                            m.what = 4;
                        } else {
                            // For non-simple status-7 failures, the note and showError are added
                            // only on the first such failure since the last refresh. Later ones
                            // send what 5 with an empty bundle.
                            if (!noteShown) {
                                noteShown = true;
                                note = errorNote(errCode, errDetailCode);
                                if (note != null) {
                                    data.putString("longNote", note);
                                }
                                data.putBoolean("showError", true);
                            }
                            m.what = 5;
                        }
                    }
                    break;
                    case 8: {
                        errorNoteNeeded = true;
                    }
                    break;
                    case 101: {
                        m.what = 7;
                        data.putBoolean("zoomToNextLevel", serverEnabled | request.isFromCache());
                    }
                    break;
                    case 102: {
                        m.what = 6;
                        data.putBoolean("zoomToNextLevel", request.isFromCache());
                    }
                    break;
                    default: {
                        m.what = request.isSimpleType() ? 4 : 5;
                        data.putBoolean("zoomToNextLevel", serverEnabled | request.isFromCache());
                    }
                    break;
                }
                // what 11 overrides any value the switch set. The note and showError are added
                // only once per refresh.
                if (errorNoteNeeded) {
                    if (!noteShown) {
                        noteShown = true;
                        note = errorNote(errCode, errDetailCode);
                        if (note != null) {
                            data.putString("longNote", note);
                        }
                        data.putBoolean("showError", true);
                    }
                    m.what = 11;
                }
                if (note != null) {
                    data.putString("longNote", note);
                }
                m.setData(data);
                messageHandler.sendMessage(m);
            } else {
                // For direct requests, the layer is looked up by source type as in onTileLoaded.
                // An unknown layer ends handling without a message.
                final MapProjection aScale = MapController.findLayerById(request.getSourceType());
                if (aScale != null) {
                    // For an online layer the scale is applied, and neighbours are requested only
                    // when that switched the scale. The view is then redrawn with message 1 or 2.
                    if (aScale.isOnline()) {
                        if (applyScale(aScale, request.getTile().getTileX(), request.getTile().getTileY(), request.getScaleC())) {
                            requestNeighbourTiles(aScale, request.getTile().getTileX(), request.getTile().getTileY());
                        }
                        if (request.isSimpleType()) {
                            messageHandler.sendEmptyMessage(1);
                        } else {
                            messageHandler.sendEmptyMessage(2);
                        }
                    } else {
                        // With the server enabled, an offline layer's request is handed on.
                        // Message 10 is sent first if the failed tile is visible in the unchanged
                        // current scale. The request is then flagged streaming if simple, or tiled
                        // otherwise.
                        if (serverEnabled) {
                            synchronized (currentScale) {
                                if (currentScale.equals(aScale)) {
                                    if (currentScale.isTileVisible(request.getTile().getTileX(), request.getTile().getTileY())) {
                                        messageHandler.sendEmptyMessage(10);
                                    }
                                }
                            }
                            if (request.isSimpleType()) {
                                messageHandler.sendEmptyMessage(1);
                                request.setStreaming();
                            } else {
                                messageHandler.sendEmptyMessage(2);
                                request.setTiled();
                            }
                            forwardRequest = request;
                        } else {
                            // Without the server, only simple requests report, using what 8 and
                            // the request's note.
                            if (request.isSimpleType()) {
                                Message m = new Message();
                                m.what = 8;
                                Bundle data = new Bundle();
                                if (note != null) {
                                    data.putString("longNote", note);
                                }
                                boolean nextScaleUsable = false;
                                if (aScale instanceof ScaleKK) {
                                    // On a ScaleKK layer, the next scale must exist and have a
                                    // layer at the requested level to count as a usable level.
                                    ScaleKK nextScale = MapController.findScaleKK(request.getScaleA(), request.getScaleB());
                                    nextScaleUsable = nextScale != null && nextScale.hasActiveLayer();
                                }
                                // Zooming to the next level is offered when the next ScaleKK level
                                // is usable, the server is enabled or the tile came from cache.
                                // Layers other than ScaleKK rely on the last two only.
                                data.putBoolean("zoomToNextLevel", nextScaleUsable | (serverEnabled | request.isFromCache()));
                                m.setData(data);
                                messageHandler.sendMessage(m);
                            }
                        }
                    }
                }
            }
        }

        // A retried request goes to the downloader when direct and to the renderer otherwise. For
        // example, a simple -600 failure marked direct above lands in the downloader.
        if (forwardRequest != null) {
            if (forwardRequest.isDirect()) {
                downloader.enqueue(forwardRequest);
            } else {
                renderer.enqueue(forwardRequest);
            }
        } else if (rec != null) {
            // The state defaults to 3, which 102 and a non-direct -100 without the server keep. A
            // non-direct -100 with the server enabled gives 2. A direct -100 keeps 3 without the
            // server but falls into default (-1, no change) when the server is enabled. Other
            // unlisted codes also give -1.
            int state = 3;
            switch (errCode) {
                case -600:
                    if (errDetailCode != -600) {
                        state = 1;
                    } else {
                        state = 5;
                    }
                    break;
                case -100:
                    if (!request.isDirect()) {
                        if (serverEnabled) {
                            state = 2;
                        }
                        break;
                    }
                    if (!serverEnabled) {
                        break;
                    }
                    // falls through
                default:
                    state = -1;
                    break;
                case 3:
                    state = 10;
                    break;
                case 7:
                    switch (errDetailCode) {
                        case 1:
                            state = 8;
                            break;
                        case 2:
                            state = 11;
                            break;
                        default:
                            state = 7;
                    }
                    break;
                case 8:
                    state = 6;
                    break;
                case 101:
                    state = 4;
                    break;
                case 102:
                    break;
            }
            if (state != -1) {
                if (request.isSimpleType()) {
                    markTileRange(rec.getTileX(), rec.getTileY(), state);
                } else {
                    tileStates.put(String.format("%s_%s", rec.getTileX(), rec.getTileY()), state);
                }
            }
        }
    }

    /**
     * Makes aScale the current scale when its provider id matches its class and it differs from
     * the current scale. A switch sends message 3, clears all tile states and returns true. An
     * equal scale only reports visibility, though a ScaleKK may still change level, which sends
     * message 3 but returns false. If the class check fails, nothing changes. Message 10 follows
     * when tile (x, y) is visible or aScale's zoom is 1001.
     */
    private synchronized boolean applyScale(MapProjection aScale, int x, int y, int zoom) {
        boolean cropped = false;

        // set suitable scale object
        boolean isvisible = false;
        // Every case follows the same pattern. For example, provider id 3 given an object that is
        // not an OsmTileSource leaves currentScale as it was and returns false.
        if (aScale != null) {
            switch (aScale.getProviderId()) {
                case 1: {
                    if (aScale instanceof ScaleKK) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            ScaleKK aKKScale = (ScaleKK) aScale;
                            // zoom -1, as passed by the constructor, leaves the level as it is.
                            if (zoom != -1) {
                                aKKScale.setLevel(zoom);
                            }
                            isvisible = aKKScale.isTileVisible(x, y);
                            this.currentScale = aKKScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            ScaleKK aKKScale = (ScaleKK) currentScale;
                            // A true result from setLevel counts as a level change. It is reported
                            // with message 3 but does not count as a scale switch, so tile states
                            // survive.
                            if (zoom != -1 && aKKScale.setLevel(zoom)) {
                                messageHandler.sendEmptyMessage(3);
                            }
                            isvisible = aKKScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 2: {
                    if (aScale instanceof TileGrid) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 3: {
                    if (aScale instanceof OsmTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 4: {
                    if (aScale instanceof WmsTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 5: {
                    if (aScale instanceof GmTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 6: {
                    if (aScale instanceof WmtsLayer) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 7: {
                    if (aScale instanceof MaaametWmsSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 8: {
                    if (aScale instanceof OutdoorActiveTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 9:
                case 14: {
                    if (aScale instanceof ScaleTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 10: {
                    if (aScale instanceof KkTileLayer) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 11: {
                    if (aScale instanceof WmtsTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 12: {
                    if (aScale instanceof MetriaTileSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
                case 13: {
                    if (aScale instanceof ScaleMapBoxSource) {
                        if (currentScale == null || !currentScale.equals(aScale)) {
                            isvisible = aScale.isTileVisible(x, y);
                            this.currentScale = aScale;
                            messageHandler.sendEmptyMessage(3);
                            cropped = true;
                        } else {
                            isvisible = currentScale.isTileVisible(x, y);
                        }
                    }
                }
                break;
            }

        }

        // Tile states are keyed by tile indices of the old scale, so they are all dropped when the
        // scale switches.
        if (cropped) {
            tileStates.clear();
        }

        // Visibility comes from the new scale after a switch, and from the current one otherwise.
        if (isvisible || aScale.getZoom() == 1001) {
            messageHandler.sendEmptyMessage(10);
        }
        return cropped;
    }

    /**
     * Shares the instance lock with applyScale, so a reader never sees the scale halfway through a
     * switch.
     */
    public synchronized MapProjection getScale() {
        return currentScale;
    }

    /**
     * Queues prefetch requests to the renderer for offline scales, with true as the last
     * constructor argument. They go ring by ring outward from the index pair given by getTileWidth
     * and getTileHeight, limited to the view's tile radius. Online scales, or a missing scale or
     * map rect, make this return without queuing anything.
     */
    public void prefetchTiles() {
        MapProjection aScale = getScale();

        if (aScale != null && !aScale.isOnline() && mapRect != null) {
            int tx = aScale.getTileWidth();
            int ty = aScale.getTileHeight();

            // The radius is half the needed count, rounded half up, so 7 gives 4 and 10 gives 5.
            // The strict comparisons below then keep offsets from -3 to 3 across and from -4 to 4
            // down.
            int neededRadiusX = (int) Math.round(neededX / 2.0);
            int neededRadiusY = (int) Math.round(neededY / 2.0);

            int tmax = Math.max(neededRadiusX, neededRadiusY);

            for (int t = 0; t <= tmax; t++) {
                // nx equals t + 1, so x and y run from -t to t. Only cells with |x| or |y| equal
                // to t are used, giving one ring per t, and t = 0 is the centre cell alone. Rings
                // beyond the radius contribute no cells.
                int nx = (int) Math.round((2.0 * t) / 2.0 + 1.0);
                int start = -t;
                for (int y = start; y < nx; y++) {
                    for (int x = start; x < nx; x++) {
                        if (x > -neededRadiusX && x < neededRadiusX && y > -neededRadiusY && y < neededRadiusY) {
                            if (Math.abs(y) == t || Math.abs(x) == t) {
                                GeoPoint gp = aScale.tileToGeo(tx + x, ty + y);
                                if (gp != null) {
                                    MapTileRequest r = null;
                                    // Providers with a bounded index range (3, 6, 8, 9, 13 and 14)
                                    // skip cells outside 0 to their maximum index. Providers 2, 4,
                                    // 5, 7, 10, 11 and 12 request any offset. Provider 1 requests
                                    // by point only, and unlisted providers queue nothing.
                                    switch (currentScale.getProviderId()) {
                                        case 1: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, true);
                                        }
                                        break;
                                        case 3: {
                                            int offsetx = tx + x;
                                            int offsety = ty + y;
                                            int osmMax = ((OsmTileSource)currentScale).getMaxIndex();
                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= osmMax && offsety <= osmMax) {
                                                r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, true);
                                            }
                                        }
                                        break;
                                        case 2: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 4: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 10: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 6: {
                                            int offsetx = tx + x;
                                            int offsety = ty + y;
                                            int wmtsMax = ((WmtsLayer)currentScale).getMaxIndex();
                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= wmtsMax && offsety <= wmtsMax) {
                                                r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, true);
                                            }
                                        }
                                        break;
                                        case 5: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 7: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 8: {
                                            int offsetx = tx + x;
                                            int offsety = ty + y;
                                            int outdoorActiveMax = ((OutdoorActiveTileSource)currentScale).getMaxIndex();
                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= outdoorActiveMax && offsety <= outdoorActiveMax) {
                                                r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, true);
                                            }
                                        }
                                        break;
                                        case 9:
                                        case 14: {
                                            int offsetx = tx + x;
                                            int offsety = ty + y;
                                            int maxIndex = ((ScaleTileSource)currentScale).getMaxTileIndex();
                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= maxIndex && offsety <= maxIndex) {
                                                r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, true);
                                            }
                                        }
                                        break;
                                        case 11: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 12: {
                                            r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, true);
                                        }
                                        break;
                                        case 13: {
                                            int offsetx = tx + x;
                                            int offsety = ty + y;
                                            int maxIndex = ((ScaleMapBoxSource)currentScale).getMaxTileIndex();
                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= maxIndex && offsety <= maxIndex) {
                                                r = new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, true);
                                            }
                                        }
                                        break;
                                    }
                                    if (r != null) {
                                        // When the scale already knows the tile, a failed tile
                                        // ends this x pass of the current row. Otherwise the tile
                                        // is added to the scale and attached to the request before
                                        // it is queued.
                                        MapTile outParam = aScale.getTileAt(tx + x, ty + y);

                                        if (outParam != null) {
                                            if (outParam.isFailed()) {
                                                break;
                                            }

                                            tileCache.peekDrawable(outParam);
                                            aScale.addTile(outParam);
                                            r.setTile(outParam);
                                        }
                                        renderer.enqueue(r);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the rings around (tx, ty) out to the view radius, skipping the centre, and gives each
     * cell a state code. A tile the scale already knows is queued on the downloader with state 1.
     * For an offline current scale, an unknown tile is requested from the renderer with state 2
     * when the server is enabled, or gets 3 without the server. Either way it gets 5 when a
     * provider-1 layer already has it. Under an online scale, an unknown tile gets 9.
     */
    private synchronized void requestNeighbourTiles(MapProjection aScale, int tx, int ty) {
        if (aScale != null) {
            if (mapRect != null) {
                int neededRadiusX = (int) Math.round(neededX / 2.0);
                int neededRadiusY = (int) Math.round(neededY / 2.0);
                int tmax = Math.max(neededRadiusX, neededRadiusY);

                for (int t = 1; t <= tmax; t++) {
                    int nx = (int) Math.round((2.0 * t) / 2.0 + 1.0);
                    int start = -t;
                    for (int y = start; y < nx; y++) {
                        for (int x = start; x < nx; x++) {
                            if (x > -neededRadiusX && x < neededRadiusX && y > -neededRadiusY && y < neededRadiusY) {
                                // The centre tile is the one whose callback started this walk, so
                                // it is not requested again.
                                if (x != 0 || y != 0) {
                                    if (Math.abs(y) == t || Math.abs(x) == t) {
                                        int xx = tx + x;
                                        int yy = ty + y;
                                        // Provider-specific branches cast both aScale and
                                        // currentScale, so the two are expected to be the same
                                        // source.
                                        MapTile outParam = aScale.getTileAt(xx, yy);
                                        if (outParam != null) {
                                            tileStates.put(String.format("%s_%s", xx, yy), 1);
                                            downloader.enqueue(new MapTileRequest(nextRequestId(), requestGeneration, outParam, aScale));
                                        } else if (!currentScale.isOnline()) {
                                            if (serverEnabled) {
                                                GeoPoint gp = aScale.tileToGeo(xx, yy);
                                                if (gp != null) {
                                                    boolean isDenied = false;
                                                    switch (currentScale.getProviderId()) {
                                                        // For provider 1, a point already covered by a tile
                                                        // in one of the layers at that point is not
                                                        // requested, but only once the scale reports it is
                                                        // loaded.
                                                        case 1: {
                                                            ScaleKK aKKScale = (ScaleKK) aScale;
                                                            if (aKKScale.isLoaded()) {
                                                                ArrayList<MapLayer> validLayers = aKKScale.layersAt(gp);
                                                                for (int i = 0; i < validLayers.size(); i++) {
                                                                    MapLayer aLayer = validLayers.get(i);
                                                                    if (aLayer.findTile(gp) != null) {
                                                                        isDenied = true;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (!isDenied) {
                                                                renderer.enqueue(new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, false));
                                                            }
                                                        }
                                                        break;
                                                        case 3: {
                                                            int offsetx = tx + x;
                                                            int offsety = ty + y;
                                                            int osmMax = ((OsmTileSource)currentScale).getMaxIndex();
                                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= osmMax && offsety <= osmMax) {
                                                                renderer.enqueue(new MapTileRequest(nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, false));
                                                            }
                                                        }
                                                        break;
                                                        case 2: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, xx, yy, false));
                                                        }
                                                        break;
                                                        case 4: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, xx, yy, false));
                                                        }
                                                        break;
                                                        case 10: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, xx, yy, false));
                                                        }
                                                        break;
                                                        case 6: {
                                                            int offsetx = tx + x;
                                                            int offsety = ty + y;
                                                            int wmtsMax = ((WmtsLayer)currentScale).getMaxIndex();
                                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= wmtsMax && offsety <= wmtsMax) {
                                                                renderer.enqueue(new MapTileRequest(
                                                                        nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, false));
                                                            }
                                                        }
                                                        break;
                                                        case 5: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, false));
                                                        }
                                                        break;
                                                        case 7: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, false));
                                                        }
                                                        break;
                                                        case 8: {
                                                            int offsetx = tx + x;
                                                            int offsety = ty + y;
                                                            int outdoorActiveMax = ((OutdoorActiveTileSource)currentScale).getMaxIndex();
                                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= outdoorActiveMax && offsety <= outdoorActiveMax) {
                                                                renderer.enqueue(new MapTileRequest(
                                                                        nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, false));
                                                            }
                                                        }
                                                        break;
                                                        case 9:
                                                        case 14: {
                                                            int offsetx = tx + x;
                                                            int offsety = ty + y;
                                                            int maxIndex = ((ScaleTileSource)currentScale).getMaxTileIndex();
                                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= maxIndex && offsety <= maxIndex) {
                                                                renderer.enqueue(new MapTileRequest(
                                                                        nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, false));
                                                            }
                                                        }
                                                        break;
                                                        case 11: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, false));
                                                        }
                                                        break;
                                                        case 12: {
                                                            renderer.enqueue(new MapTileRequest(
                                                                    nextRequestId(), requestGeneration, aScale, gp, tx + x, ty + y, false));
                                                        }
                                                        break;
                                                        case 13: {
                                                            int offsetx = tx + x;
                                                            int offsety = ty + y;
                                                            int maxIndex = ((ScaleMapBoxSource)currentScale).getMaxTileIndex();
                                                            if (offsetx >= 0 && offsety >= 0 && offsetx <= maxIndex && offsety <= maxIndex) {
                                                                renderer.enqueue(new MapTileRequest(
                                                                        nextRequestId(), requestGeneration, aScale, gp, offsetx, offsety, false));
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // The state is written even when a bounded provider
                                                    // skipped the cell, and nothing is written when
                                                    // tileToGeo gave null.
                                                    if (isDenied) {
                                                        tileStates.put(String.format("%s_%s", xx, yy), 5);
                                                    } else {
                                                        tileStates.put(String.format("%s_%s", xx, yy), 2);
                                                    }
                                                }
                                            } else {
                                                // Without the server nothing is queued. The cell
                                                // only records whether a provider-1 layer already
                                                // holds a tile there (5) or not (3).
                                                GeoPoint gp = aScale.tileToGeo(xx, yy);
                                                boolean preRendered = false;
                                                if (gp != null && currentScale.getProviderId() == 1) {
                                                    ScaleKK aKKScale = (ScaleKK) aScale;
                                                    ArrayList<MapLayer> validLayers = aKKScale.layersAt(gp);
                                                    for (int i = 0; i < validLayers.size(); i++) {
                                                        MapLayer aLayer = validLayers.get(i);
                                                        if (aLayer.findTile(gp) != null) {
                                                            preRendered = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (preRendered) {
                                                    tileStates.put(String.format("%s_%s", xx, yy), 5);
                                                } else {
                                                    tileStates.put(String.format("%s_%s", xx, yy), 3);
                                                }
                                            }
                                        } else {
                                            // Online scale with no known tile at this index.
                                            tileStates.put(String.format("%s_%s", xx, yy), 9);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // For provider 13, a TileCacheCleaner runs in the background after each neighbour
                // pass over two subfolders of the source's root directory. The third argument is
                // never read.
                if (currentScale.getProviderId() == 13) {
                    ScaleMapBoxSource mapBoxTileSource = (ScaleMapBoxSource)currentScale;
                    new TileCacheCleaner().execute(mapBoxTileSource.getRootDir() + "GEOGRAPHICALGRIDSYSTEMS.MAPS/256"
                            , mapBoxTileSource.getRootDir() + "ORTHOIMAGERY.ORTHOPHOTOS/256", null);
                }
            }
        }
    }

    /**
     * Writes state to every ring cell around (tx, ty) within the view radius, leaving (tx, ty)
     * itself untouched. Example: neededX = neededY = 3 gives a radius of 2, so only ring 1 fits
     * and 8 cells are set.
     */
    private synchronized void markTileRange(int tx, int ty, int state) {
        if (mapRect != null) {
            int neededRadiusX = (int) Math.round(neededX / 2.0);
            int neededRadiusY = (int) Math.round(neededY / 2.0);

            int tmax = Math.max(neededRadiusX, neededRadiusY);

            for (int t = 1; t <= tmax; t++) {
                int nx = (int) Math.round((2.0 * t) / 2.0 + 1.0);
                int start = -t;
                for (int y = start; y < nx; y++) {
                    for (int x = start; x < nx; x++) {
                        if (x > -neededRadiusX && x < neededRadiusX && y > -neededRadiusY && y < neededRadiusY) {
                            if (Math.abs(y) == t || Math.abs(x) == t) {
                                int xx = tx + x;
                                int yy = ty + y;
                                tileStates.put(String.format("%s_%s", xx, yy), state);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Post-increments, so ids come out as 0, 1, 2 in the order requests are built.
     */
    private int nextRequestId() {
        return requestCounter++;
    }

    /**
     * Looks the tile up in the current scale, then in the cache. It returns null when there is no
     * scale, the scale has no tile at (x, y) or the cache returns none.
     */
    public Drawable getTileDrawable(int x, int y) {
        if (currentScale != null) {
            MapTile outParam = currentScale.getTileAt(x, y);
            if (outParam != null) {
                return tileCache.getDrawable(outParam);
            }
            return null;
        }
        return null;
    }

    /**
     * Uses the same key format as every writer here, so tile (12, -3) is read from "12_-3". It
     * returns -1 when there is no scale or no recorded state.
     */
    public int getTileState(int x, int y) {
        MapProjection aScale = getScale();
        if (aScale != null) {
            Integer state = tileStates.get(String.format("%s_%s", x, y));
            if (state != null) {
                return state;
            }
        }
        return -1;
    }

    /**
     * Passes a non-null drawable to the cache's findTile and does nothing else with it here.
     */
    public void recycleDrawable(Drawable aDrawable) {
        if (tileCache != null && aDrawable != null) {
            tileCache.findTile(aDrawable);
        }
    }

    public GeoPoint getCenter() {
        return center;
    }

    /**
     * Maps a failure code to a user-facing string, or null. -100 and 5 depend on serverEnabled. 7
     * is split by the detail codes 0, 1 and 2 and gives null for any other detail. 101 and 8 have
     * fixed strings, and every other code gives null.
     */
    private String errorNote(int errCode, int errDetailCode) {
        String note = null;

        switch (errCode) {
            case -100:
            case 5:
                if (serverEnabled) {
                    note = context.getString(R.string.error_map_server_not_found);
                } else {
                    note = context.getString(R.string.error_map_download_disabled);
                }
                break;
            case 101:
                note = context.getString(R.string.error_connection_failed);
                break;
            case 7:
                switch (errDetailCode) {
                    case 0:
                        note = context.getString(R.string.error_license_expired);
                        break;
                    case 1:
                        note = context.getString(R.string.error_out_of_tiles);
                        break;
                    case 2:
                        note = context.getString(R.string.error_license_map_pro_license_expired_info);
                        break;
                }
                break;
            case 8:
                note = context.getString(R.string.error_application_not_registered);
                break;
        }
        return note;
    }

    /**
     * Also sets the renderer's readiness. The flag affects failures and neighbour requests that
     * come later; states already recorded keep their codes.
     */
    public void setServerEnabled(boolean enabled) {
        this.serverEnabled = enabled;
        renderer.setReady(enabled);
    }

    /**
     * Only stores the list. The lists handed to the loaders come from setReviiriLayers or
     * applyReviiriLayers.
     */
    public void setOverlays(ArrayList<ReviiriOverlayMap> overlays) {
        this.overlayMaps = overlays;
    }

    /**
     * Keeps only the layers whose EXTRALAYER_ preference, keyed by layer name, is true, with false
     * when unset. A null list becomes an empty one, which still goes through applyExtraLayers.
     */
    public void setExtraLayers(ArrayList<TangerMap> layers) {
        ArrayList<TangerMap> validLayers = new ArrayList<>();
        if (layers != null) {
            for (TangerMap layer : layers) {
                if (prefs.getBoolean("EXTRALAYER_" + layer.getName(), false)) {
                    validLayers.add(layer);
                }
            }
        }

        applyExtraLayers(validLayers);
    }

    public void applyExtraLayers(ArrayList<TangerMap> layers) {
        // A forced refresh runs when there was no earlier list or the new list differs from the old one.
        boolean refresh = true;
        if (this.tangerLayers != null) {
            // ArrayList.equals compares elements in order, so a reordered list also triggers a
            // refresh.
            refresh = !this.tangerLayers.equals(layers);
        }
        this.tangerLayers = layers;

        // Both loaders receive the same list object.
        renderer.setTangerMaps(tangerLayers);
        downloader.setTangerMaps(tangerLayers);

        if (refresh) {
            // With no map rect yet, refreshMap returns false without effect.
            refreshMap(center, currentScale, true);
        }
    }

    /**
     * Keeps only the layers whose REVIIRI_ preference, keyed by layer name, is true, with false
     * when unset. A null list becomes an empty one.
     */
    public void setReviiriLayers(ArrayList<ReviiriOverlayMap> layers) {
        ArrayList<ReviiriOverlayMap> validLayers = new ArrayList<>();
        if (layers != null) {
            for (ReviiriOverlayMap layer : layers) {
                if (prefs.getBoolean("REVIIRI_" + layer.getName(), false)) {
                    validLayers.add(layer);
                }
            }
        }

        applyReviiriLayers(validLayers);
    }

    /**
     * Uses the same refresh rule as applyExtraLayers, except that a null list always forces a
     * refresh.
     */
    public void applyReviiriLayers(ArrayList<ReviiriOverlayMap> layers) {
        boolean refresh = true;
        if (this.activeOverlayMaps != null) {
            refresh = !this.activeOverlayMaps.equals(layers);
            if (layers == null) {
                refresh = true;
            }
        }
        this.activeOverlayMaps = layers;

        renderer.setOverlayMaps(activeOverlayMaps);
        downloader.setReviiriOverlays(activeOverlayMaps);

        if (refresh) {
            refreshMap(center, currentScale, true);
        }
    }

    /**
     * Each flag setter always forwards the value to one renderer setting and one downloader
     * setting, but forces a refresh only when the value changed. Setting the same value twice
     * therefore refreshes only once.
     */
    public void setFlagX(boolean flagX) {
        boolean changed = this.flagX != flagX;
        this.flagX = flagX;
        renderer.setPaused(this.flagX);
        downloader.setPropertyBoundaryEnabled(this.flagX);
        if (changed) {
            refreshMap(center, currentScale, true);
        }
    }

    /**
     * Same pattern as setFlagX, for setLowPriority and setHuntingBoundaryEnabled.
     */
    public void setFlagY(boolean flagY) {
        boolean changed = this.flagY != flagY;
        this.flagY = flagY;
        renderer.setLowPriority(this.flagY);
        downloader.setHuntingBoundaryEnabled(this.flagY);
        if (changed) {
            refreshMap(center, currentScale, true);
        }
    }

    /**
     * Same pattern as setFlagX, for setOverwrite and setNaturaEnabled.
     */
    public void setFlagZ(boolean flagZ) {
        boolean changed = this.flagZ != flagZ;
        this.flagZ = flagZ;
        renderer.setOverwrite(this.flagZ);
        downloader.setNaturaEnabled(this.flagZ);
        if (changed) {
            refreshMap(center, currentScale, true);
        }
    }

    /**
     * Same pattern as setFlagX, for setDebug and setPolOvrEnabled.
     */
    public void setFlagA(boolean flagA) {
        boolean changed = this.flagA != flagA;
        this.flagA = flagA;
        renderer.setDebug(this.flagA);
        downloader.setPolOvrEnabled(this.flagA);
        if (changed) {
            refreshMap(center, currentScale, true);
        }
    }

    /**
     * Returns the current scale's getTileSizePx value, so a current scale must exist.
     */
    public int getScaleId() {
        return currentScale.getTileSizePx();
    }

    /**
     * Each loader gets cancelAll and then shutdown, and the shared cache is emptied last.
     */
    public void destroy() {
        if (downloader != null) {
            downloader.cancelAll();
            downloader.shutdown();
        }
        if (renderer != null) {
            renderer.cancelAll();
            renderer.shutdown();
        }
        if (tileCache != null) {
            tileCache.clear();
        }
    }

    // deletes the oldest cached tiles once the two cache folders hold more than 1000 files
    private final class TileCacheCleaner extends AsyncTask<String, Integer, String> {

        /**
         * Collects the cached tile files of both folders, and when together they exceed 1000,
         * deletes the oldest surplus. Example: 1250 files give an overflow of 250, so the first
         * 250 entries of the ascending age sort are removed. Only params[0] and params[1] are
         * read, and the result is always null.
         */
        @Override
        protected String doInBackground(String... params) {
            String dir1 = params[0];
            String dir2 = params[1];
            ArrayList<File> files1 = listCachedTiles(dir1);
            ArrayList<File> files2 = listCachedTiles(dir2);
            files1.addAll(files2);

            int fileCount = files1.size();
            // At 1000 files or fewer nothing is sorted or deleted.
            if (fileCount > 1000) {
                int sizeOverflow = fileCount - 1000;
                FileByAge fileByAges[] = new FileByAge[files1.size()];
                for (int i = 0; i < files1.size(); i++) {
                    fileByAges[i] = new FileByAge(files1.get(i));
                }
                // The sort uses FileByAge's ascending order, so index 0 holds the oldest file.
                Arrays.sort(fileByAges);
                for (int i = 0, size = files1.size(); i < size && i < sizeOverflow; i++) {
                    File aFile = fileByAges[i].file;
                    // A file already gone is skipped, and a failed delete is ignored.
                    if (aFile.exists()) {
                        aFile.delete();
                    }
                }
            }
            return null;
        }

        /**
         * Collects every entry two directory levels below dir, as dir/child/level/entry. A missing
         * or unreadable dir gives an empty list, because listFiles returns null for it.
         */
        private ArrayList<File> listCachedTiles(String dir) {
            File rootDir = new File(dir);
            File[] rootFiles = rootDir.listFiles();
            ArrayList<File> files = new ArrayList<>();
            if (rootFiles != null) {
                for (File rootFile : rootFiles) {
                    if (rootFile != null && rootFile.isDirectory()) {
                        File[] levelDirs = rootFile.listFiles();
                        for (File levelDir : levelDirs) {
                            if (levelDir != null && levelDir.isDirectory()) {
                                File[] tiles = levelDir.listFiles();
                                if (tiles != null) {
                                    for (File f : tiles) {
                                        if (f != null) {
                                            files.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return files;
        }

        /**
         * Captures a file's modification time once, so the sort compares fixed values even if
         * files change meanwhile.
         */
        final class FileByAge implements Comparable {

            final long lastModified;
            final File file;

            FileByAge(File aFile) {
                file = aFile;
                lastModified = aFile.lastModified();
            }

            /**
             * Orders ascending by lastModified: 100 against 200 gives -1, so older files sort
             * first and are deleted first. Equal times give 0.
             */
            @Override
            public int compareTo(Object o) {
                long otherLastModified = ((FileByAge) o).lastModified;
                if (this.lastModified < otherLastModified) {
                    return -1;
                } else if (this.lastModified == otherLastModified) {
                    return 0;
                }
                return 1;
            }

        }

    }
}
