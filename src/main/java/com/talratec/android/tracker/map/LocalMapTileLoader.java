/*
 * Loads map tile images from local storage for a tile provider. Each request with a known source
 * kind goes to one loader, which finds the tile in the layer that MapController returns and tries
 * the shared DrawableLruCache. On a cache miss it reads a tile file whose first 16 bytes must
 * match the key header, then decodes the rest. Several loaders stack overlay images found under
 * baseDir onto the base image in a LayerDrawable, and record on the request which wanted overlays
 * were missing. When no image results, the tile file is deleted if present and the tile is dropped
 * from its layer's index; the overlay switches and map lists are fields that setters write and
 * later loads read.
 */
package com.talratec.android.tracker.map;

import static com.talratec.android.tracker.TrackerConstants.loggingEnabled;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.map.grid.GmTileSource;
import com.talratec.android.tracker.map.grid.TileGrid;
import com.talratec.android.tracker.map.scalebox.ScaleMapBoxSource;
import com.talratec.android.tracker.map.kkwmts.MapLayer;
import com.talratec.android.tracker.map.kkwmts.ScaleKK;
import com.talratec.android.tracker.map.kkwmts.cache.KkTileLayer;
import com.talratec.android.tracker.map.wms.MaaametWmsSource;
import com.talratec.android.tracker.map.wms2.MetriaTileSource;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.map.outdooractive.OutdoorActiveTileSource;
import com.talratec.android.tracker.map.scale.ScaleTileSource;
import com.talratec.android.tracker.map.tilesource.wms.WmsTileSource;
import com.talratec.android.tracker.map.tilesource.wmts.WmtsTileSource;
import com.talratec.android.tracker.map.wmts.ReviiriOverlayMap;
import com.talratec.android.tracker.map.wmts.TangerMap;
import com.talratec.android.tracker.map.wmts.WmtsLayer;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.Md5Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Provider whose worker is the inner TileLoadTask. The worker reads this object's assets, key
 * header, overlay root, cache and overlay switches, so these fields are the state shared between
 * the setters and the loads.
 */
public final class LocalMapTileLoader extends MapTileProviderBase {

    /**
     * Null whenever loggingEnabled is false, which is why every log call in this class sits behind
     * an if on that same flag; a new log call without that guard would throw a
     * NullPointerException when logging is off.
     */
    private final org.slf4j.Logger log = 
            loggingEnabled ? org.slf4j.LoggerFactory.getLogger("MapTileLoaderLocal") : null;
    /**
     * Passed to ScaleKK.load in loadKkTile so a scale can read its data from the app's assets
     * before a tile is looked up on it.
     */
    private final AssetManager assets;
    /**
     * Root for overlay files, ending in "maps/". The overlay loaders append a directory name, a
     * slash and the tile's relative path to it, for example "pb", then "/", then the path that
     * buildFilePath produced for the base tile.
     */
    private final String baseDir;
    private final String magicKey;
    /**
     * Reference header for base tiles. Each key-checked loader reads the first 16 bytes of a tile
     * file into a buffer and decodes the image only when Md5Utils.bytesEqual finds them equal to
     * this array. Overlay files are decoded from their first byte with no such comparison.
     */
    private final byte[] magicBytes;
    /**
     * Checked through containsTile and getDrawable before any file is read. This class only reads
     * from it, so a hit skips the file entirely, though some loaders discard a hit so the overlays
     * can be rebuilt.
     */
    private final DrawableLruCache tileCache;
    /**
     * When true, the loaders whose layer supports it look for a property boundary image at the
     * same relative path under an overlay directory. If that image is missing, -700 is raised on
     * the request.
     */
    private boolean propertyBoundaryEnabled = false;
    /**
     * Read only by loadKkWmtsTile and loadKkWmtsLayerTile. When true and the layer has hunting
     * boundaries, the hunting image is stacked, and a missing one sets -800 in the second
     * setExtent slot.
     */
    private boolean huntingBoundaryEnabled = false;
    /**
     * Read only by loadKkWmtsTile. When true, a cached tile is reloaded if tile.isVisible() is
     * false or the cached drawable is not layered, and the image from "natura" is added; a missing
     * one sets -910.
     */
    private boolean naturaEnabled = false;
    /**
     * Read by loadKkWmtsTile, which drops any cached drawable while this is true. Also read by
     * loadOsmTile, which drops cached drawables too and, for legacy layers, stacks the "polovr"
     * image or sets 989 when that image is absent.
     */
    private boolean polOvrEnabled = false;
    /**
     * Used only for getAssets() on the paths that read a tile by name from the app's assets.
     */
    private final Context context;
    /**
     * Null turns the per-map overlays of loadKkWmtsTile off. A non-null list, even an empty one,
     * makes that loader ignore cached drawables and look for one file per map under
     * "reviiri/<id>/".
     */
    private ArrayList<ReviiriOverlayMap> reviiriOverlays;
    /**
     * Plays the same role for loadOutdoorTile. While non-null, cached drawables are ignored and
     * one file per map is looked for under "extra/<id>/".
     */
    private ArrayList<TangerMap> tangerMaps;
    
    
    
    /**
     * baseDir is a path relative to external storage. magicKey is used twice: as a folder level in
     * the overlay root, and through Md5Utils.md5Bytes as the header that base tile files are
     * compared against.
     */
    public LocalMapTileLoader(final Context context, final TileRequestListener mapListener,
            final String baseDir, final String magicKey, final DrawableLruCache tileCache) {
        super(mapListener);
        this.assets = context.getAssets();
        this.magicKey = magicKey;
        // Every key-checked tile file must begin with these 16 bytes (a missing key as "null", as
        // TileFileWriter writes it).
        this.magicBytes = Md5Utils.md5Bytes(String.valueOf(this.magicKey));
        this.context = context;
        this.tileCache = tileCache;
        // With external storage at /sdcard, baseDir "tracker" and key "k1", the root is
        // "/sdcard/tracker/k1/maps/". The trailing slash lets the overlay loaders append "pb/..."
        // and similar names without adding one.
        this.baseDir = String.format("%s/%s/%s/%s", Environment.getExternalStorageDirectory(), baseDir, magicKey,
                "maps/");
    }

    
    
    /**
     * Nothing in this provider depends on the view size, so the callback does nothing.
     */
    @Override
    public final void onSizeChanged(int width, int height) {
    }

    @Override
    protected final Runnable newLoader() {
        return new TileLoadTask();
    }

    
    /**
     * Worker holding all per-source loaders. The loaders share one shape: mark the request, find
     * the tile, try the cache, read and verify the file, add overlays, then either report success
     * or clean up the file and the index entry.
     */
    private final class TileLoadTask extends TileLoader {

        /**
         * Routes on request.getSourceKind(). The number in each case is also the first argument
         * the chosen loader passes to tile.buildFilePath; kind 3, for example, goes to
         * loadOsmTile, which builds its paths with buildFilePath(3, ...). A null request or an
         * unlisted kind returns null without touching the request.
         */
        @Override
        public final Drawable loadTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            
            switch (request.getSourceKind()) {
            
                case 13:
                    return loadIgnTile(request);
                    
                case 2:
                    return loadGenimapperTile(request);
                        
                case 5:
                    return loadGenimapperNewTile(request);
                
                case 7:
                    return loadMaaametWmsTile(request);
                    
                case 3:
                  return loadOsmTile(request);
                  
                case 4:
                  return loadMmlWmsTile(request);
                  
                case 11:
                    return loadMmlWmtsTile(request);
                
                case 1:
                    return loadKkTile(request);    
                    
                case 6:
                    return loadKkWmtsTile(request);
                  
                case 10:
                    return loadKkWmtsLayerTile(request);
                  
                case 9:
                    return loadMapBoxTile(request);
                
                case 8:
                    return loadOutdoorTile(request);
                    
                case 12:
                    return loadMetriaWmsTile(request);
                    
                default:
                    return null;
            }
        }
        
        
        /**
         * Loads a kind 1 tile, looked up by scale rather than through a layer taken from the
         * source type. A simple request is resolved from its point, while any other request brings
         * its own tile. The image comes from the cache, from an asset when the scale is online, or
         * from a header-checked file whose path depends on whether the tile was found on the scale
         * itself or in one of its layers.
         */
        private Drawable loadKkTile(final MapTileRequest request) {
            // Set before any lookup. Every null return below that is not preceded by another
            // setResult leaves (-100, -1) on the request; only a found image changes it to (0,
            // -1), and only a missing scale changes it to (-300, -1).
            request.setResult(-100, -1);
            
            // The request's scale pair may name a scale that is not canonical. For simple
            // requests, correctScale is the scale found again from that scale's own x and y; for
            // other requests it stays equal to scale.
            ScaleKK scale = MapController.findScaleKK(request.getScaleA(), request.getScaleB());
            ScaleKK correctScale = scale;
            MapTile tile = null;
            MapLayer layer = null;
            String filePath = null;
            Drawable drawable = null;
            boolean fileRemoved = false;
            
            if (request.isSimpleType()) {
                correctScale = scale == null ? null : MapController.findScaleKK(scale.getX(), scale.getY());
                
                if (correctScale != null) {
                    // Equal means the requested scale is already the canonical one, so it is
                    // loaded from the assets and queried directly.
                    if (scale.equals(correctScale)) {
                        if (scale.load(assets)) {
                            tile = scale.tileAt(request.getPoint());
                            
                            if (tile ==  null) {
                                final ArrayList<MapLayer> layers = scale.layersAt(request.getPoint());
                                
                                // Reached only when the scale itself has no tile at the point. The
                                // first layer in the list whose findTile returns a tile wins, and
                                // its level is recorded through setScaleC. layer stays set, so the
                                // file path and the cleanup below use that layer's level and
                                // order.
                                for (int l = 0; l < layers.size(); l++) {
                                    tile = layers.get(l).findTile(request.getPoint());
                                    
                                    if (tile != null) {
                                        layer = layers.get(l);
                                        request.setScaleC(layer.getLevel());
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Here the canonical scale differs from the requested one, so the
                        // canonical scale is loaded and the tile is looked up on it.
                        if (correctScale.load(assets)) {
                            tile = correctScale.tileAt(request.getPoint());
                            
                            if (tile ==  null) {
                                final ArrayList<MapLayer> layers = scale.layersAt(request.getPoint());
                                
                                for (int l = 0; l < layers.size(); l++) {
                                    tile = layers.get(l).findTile(request.getPoint());
                                    
                                    if (tile != null) {
                                        layer = layers.get(l);
                                        request.setScaleC(layer.getLevel());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No scale matched the request's pair, or the canonical lookup found none.
                    // tile stays null, so the method ends with null and this code on the request.
                    request.setResult(-300, -1);
                }
            } else {
                // Non-simple requests skip the lookup and use the tile they carry. A null scale
                // still yields null below, because both correctScale and tile are required.
                tile = request.getTile();
            }
            
            if (correctScale != null && tile != null) {
                
                // A cached drawable is returned as is. filePath stays null on this path, so a null
                // from the cache never deletes anything.
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                } else
                if (correctScale.isOnline()) {
                    filePath = correctScale.getDirectory() + "/" + tile.getName() + ".dat";
                    drawable = IoUtils.loadDrawable(context.getAssets(), filePath);
                } else {
                    final byte[] buffer = new byte[16];
                    InputStream in = null;
                    
                    // A tile found through a layer is addressed by that layer's level and order; a
                    // tile found on the scale uses the scale's current and active levels. Both
                    // paths are appended to getDirectory() without a slash, so either that prefix
                    // or the built path has to supply the separator.
                    if (layer != null) {
                        filePath = correctScale.getDirectory()
                                + tile.buildFilePath(1, correctScale.getX(), layer.getLevel(), layer.getOrder());
                    } else {
                        final String tilePath = tile.buildFilePath(1, correctScale.getX(),
                                correctScale.currentLevel(), correctScale.getActiveLevel());
                        // buildFilePath can return null for a scale tile. The path then stays
                        // null, the failure is logged below and no file is touched.
                        filePath = tilePath == null ? null : correctScale.getDirectory() + tilePath;
                    }
                    
                    if (filePath != null) {
                        final File file = new File(filePath);
                        
                        try {
                            in = new BufferedInputStream(new FileInputStream(file), 8192);
                            // tile files start with a 16-byte key header
                            in.read(buffer, 0, 16);
                            
                            // The 16 header bytes have already been consumed from the stream, so
                            // createFromStream decodes only what follows them. A file whose header
                            // differs leaves drawable null and goes to the failure branch.
                            if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                                drawable = Drawable.createFromStream(in, file.getName());
                            }
                        } catch (FileNotFoundException e) {
                            if (loggingEnabled) log.error("loadTileKK() FileNotFoundException "+e);
                        } catch (final IOException ioe) {
                            if (loggingEnabled) log.error("loadTileKK() IOException "+ioe);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ioe) {}
                            }
                        }
                    } else {
                        if (loggingEnabled) log.error("loadTileKK() filePath = null "+correctScale);
                    }
                }
                
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, -1);
                    return drawable;
                } else {
                    
                    // Cleanup runs only for tiles found through a layer, since deleteTile is
                    // called with the layer's level. A tile found directly on the scale, or one
                    // served from the cache, is not removed here.
                    if (filePath != null && correctScale != null && layer != null) {
                        final File file = new File(filePath);
                        
                        // Trace for a header mismatch: the file exists, the delete succeeds,
                        // fileRemoved is true and the tile leaves the scale's index. If the delete
                        // fails, the index entry stays. If the file was already missing, the entry
                        // is removed anyway.
                        if (file.exists()) {
                            fileRemoved = file.delete();
                            if (fileRemoved) {
                                correctScale.deleteTile(tile, layer.getLevel());
                            }
                        } else {
                            correctScale.deleteTile(tile, layer.getLevel());
                        }
                    }
                    
                    if (loggingEnabled) log.error("loadTileKK() image NOT FOUND OR CORRUPTED"
                            +" fileRemoved="+fileRemoved);
                }
            }
            if (loggingEnabled) log.error("loadTileKK() << null");
            return null;
        }
        
        

        /**
         * Loads kind 2 tiles from a TileGrid layer. The request's own tile is used when it has a
         * name or the request is not simple; otherwise the layer's tiles are loaded and the tile
         * at the point is found. With property boundaries on and the layer's cache enabled, the
         * "pb" boundary image is stacked on the base image, and its absence puts -700 in the
         * second result slot.
         */
        private Drawable loadGenimapperTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final TileGrid layer = MapController.findPresetLayer(request.getSourceType());
            MapTile tile = null;
            
            // A simple request whose tile is null or nameless falls through to the layer lookup. A
            // non-simple request uses getTile() even when it is null, which ends in null without
            // the -300 code.
            if ((request.getTile() != null && request.getTile().getName() != null) || !request.isSimpleType()) { 
                tile = request.getTile();
            } else
            if (layer != null) {
                // The index is loaded through loadTiles2 right before the point lookup, on every
                // simple request that reaches this branch.
                layer.loadTiles2();
                tile = layer.findTileAt(request.getPoint());
            } else {
                request.setResult(-300, -1);
            }
            
            if (tile != null) {
                Drawable drawable = null;
                String filePath = null;
                
                // A cached image is returned without rebuilding overlays. When boundaries are
                // wanted but tile.isLoaded() is false, server still becomes true, so the request
                // reports -700 alongside the cached image.
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                    
                    if (propertyBoundaryEnabled && layer != null && layer.isCacheEnabled()) {
                        if (!tile.isLoaded()) {
                            server = true;
                        }
                        
                    }
                } else if (layer != null) {
                    // A request that brought its own tile while no layer matched can only be
                    // served from the cache. Without a layer there is no folder to read from, and
                    // no path is set.
                    final byte[] buffer = new byte[16];
                    // The boundary lookup below reuses this relative path, so the boundary file
                    // must sit under baseDir + "pb/" with exactly the base tile file's relative
                    // name.
                    filePath = layer.getDirPath() + "/" + tile.buildFilePath(2, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                            
                            /** attach property boundaries if enabled */
                            if (drawable != null) {
                                // tile.setLoaded records whether the boundary was stacked. The
                                // cache-hit branch above reads that flag on later requests to
                                // decide whether to raise -700.
                                if (propertyBoundaryEnabled && layer.isCacheEnabled()) {
                                    final Drawable gridDrawable = loadGenimapperBoundaryFile(tile.buildFilePath(2,
                                            -1, -1, -1));
                                    if (gridDrawable != null) {
                                        drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable});
                                        tile.setLoaded(true);    
                                    } else {
                                        server = true;
                                        tile.setLoaded(false);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileGenimapper() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileGenimapper() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    // The second slot is -700 only when boundaries were wanted and absent;
                    // otherwise it is -1.
                    request.setResult(0, server ? -700 : -1);
                    return drawable;
                }
                
                // filePath is null after a cache hit or when there is no layer, so only a failed
                // file read leads here. The entry is dropped from the layer whenever the file ends
                // up gone, and kept when delete() fails.
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileGenimapper() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            }
            if (loggingEnabled) log.error("loadTileGenimapper() << null");
            return null;
        }

        
        
        /**
         * Kind 5 counterpart of loadGenimapperTile using a GmTileSource. loadTiles3 and
         * tileContaining replace the TileGrid calls, getTileDir gives the folder, and paths are
         * built with kind 5. Boundary images still come from the "pb" directory, keyed by the kind
         * 5 relative path.
         */
        private Drawable loadGenimapperNewTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final GmTileSource layer = MapController.findOverlayLayer(request.getSourceType());
            MapTile tile = null;
            
            if ((request.getTile() != null && request.getTile().getName() != null) || !request.isSimpleType()) {    
                tile = request.getTile();
            } else 
            if (layer != null) {
                // The index is loaded on each simple request before tileContaining looks up the
                // point.
                layer.loadTiles3();
                tile = layer.tileContaining(request.getPoint());
            } else {
                request.setResult(-300, -1);
            }
            
            if (tile != null) {
                Drawable drawable = null;
                String filePath = null;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                    
                    if (propertyBoundaryEnabled && layer != null && layer.isCacheEnabled()) {
                        if (!tile.isLoaded()) {
                            server = true;
                        }
                        
                    }
                } else if (layer != null) {
                    final byte[] buffer = new byte[16];
                    // Joined to getTileDir() with a slash, like the kind 2 path.
                    filePath = layer.getTileDir() + "/" + tile.buildFilePath(5, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                            
                            /** attach property boundaries if enabled */
                            if (drawable != null) {
                                if (propertyBoundaryEnabled && layer.isCacheEnabled()) {
                                    final Drawable gridDrawable = loadGenimapperBoundaryFile(tile.buildFilePath(5,
                                            -1, -1, -1));
                                    if (gridDrawable != null) {
                                        drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable});
                                        tile.setLoaded(true);    
                                    } else {
                                        server = true;
                                        tile.setLoaded(false);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileGenimapperNew() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileGenimapperNew() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, server ? -700 : -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileGenimapperNew() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            }
            if (loggingEnabled) log.error("loadTileGenimapperNew() << null");
            return null;
        }
        
        
        
        /**
         * Kind 4 loader for a WmsTileSource. A simple request that misses on its exact point is
         * snapped to the tile grid, the snapped point is stored back on the request, and the
         * lookup is retried. Overlays follow the kind 2 pattern and read the "pb" directory, and a
         * cached image is returned without checking it for overlays.
         */
        private Drawable loadMmlWmsTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            request.setResult(-100, -1);
            final WmsTileSource layer = MapController.findTrackLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    // The cached tile index is loaded before every point lookup on a simple
                    // request.
                    layer.loadCachedTiles();
                    tile = layer.findTileContaining(request.getPoint());
                    
                    if (tile ==  null) {
                        // setPoint replaces the request's point with the snapped one. The request
                        // keeps the adjusted point even if the retry still finds no tile.
                        final GeoPoint point = layer.snapToTile(request.getPoint());
                        request.setPoint(point);
                        tile = layer.findTileContaining(point);
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                boolean fileDeleted = false;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                } else {
                    final byte[] buffer = new byte[16];
                    // Prefix and built path are joined with no slash, unlike loadGenimapperTile,
                    // so getCacheDir() or the built path has to supply it.
                    filePath = layer.getCacheDir() + tile.buildFilePath(4, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                            
                            /** attach property boundaries if enabled */
                            if (drawable != null) {
                                // The gate here is layer.isEnabled(), not isCacheEnabled() as in
                                // the kind 2 and 5 loaders.
                                if (propertyBoundaryEnabled && layer.isEnabled()) {
                                    final Drawable gridDrawable = loadGenimapperBoundaryFile(tile.buildFilePath(4,
                                            -1, -1, -1));
                                    if (gridDrawable != null) {
                                        drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable});
                                        tile.setLoaded(true);    
                                    } else {
                                        server = true;
                                        tile.setLoaded(false);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileMMLWMS() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileMMLWMS() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, server ? -700 : -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        fileDeleted = file.delete();
                        if (fileDeleted) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                
                if (loggingEnabled) log.error("loadTileMMLWMS() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+fileDeleted);
            }
            if (loggingEnabled) log.error("loadTileMMLWMS() << null");
            return null;
        }
        
        
        
        /**
         * Kind 6 loader for a WmtsLayer, with the most overlay types: property and hunting
         * boundaries, the natura image, and one image per reviiri map, each at the base tile's
         * relative path under its own directory. Cached images are dropped whenever a wanted
         * overlay may be missing from them, so the tile is rebuilt from disk. Each overlay that
         * was wanted but not found sets its own code through setExtent, and tile flags record
         * which overlays were stacked so later cache checks can tell.
         */
        private Drawable loadKkWmtsTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            // One flag per overlay kind, mapped in setExtent: server to -700, server_h to -800,
            // reviiriServer to -900 and fs to -910.
            boolean server_h = false;
            boolean fs = false;
            boolean reviiriServer = false;
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final WmtsLayer layer = MapController.findWmtsLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    // ensureLoaded must succeed before the point lookup. If it fails, tile stays
                    // null and the request keeps (-100, -1).
                    if (layer.ensureLoaded()) {
                        tile = layer.findTileAt(request.getPoint());
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                
                if (tileCache.containsTile(tile)) {
                    // In the test below && binds tighter than ||, so it has five alternatives,
                    // each needing a non-null drawable. For example, with property boundaries on
                    // for a layer that has them and tile.isLoaded() false, the cached image is
                    // dropped. Any non-null reviiriOverlays, or polOvrEnabled, drops it
                    // unconditionally.
                    drawable = tileCache.getDrawable(tile);
                    
                    /** reload from file if a requested layer is missing from the cached tile */
                    if (drawable != null && propertyBoundaryEnabled && layer.hasPropertyBoundaries()
                            && (!tile.isLoaded() || !(drawable instanceof LayerDrawable))
                            || drawable != null && huntingBoundaryEnabled && layer.hasHuntingBoundaries()
                            && (!tile.isDrawn() || !(drawable instanceof LayerDrawable))
                            || drawable != null && naturaEnabled
                            && (!tile.isVisible() || !(drawable instanceof LayerDrawable))
                            || drawable != null && reviiriOverlays != null
                            || drawable != null && polOvrEnabled) {
                        drawable = null;
                    }
                }
                // Runs after a cache miss or a dropped hit. filePath is set only here, so the
                // cleanup below always follows a file read.
                if (drawable == null) {
                    final byte[] buffer = new byte[16];
                    // Joined to getCacheRoot() with a slash. The same relative path names every
                    // overlay file for this tile.
                    filePath = layer.getCacheRoot() + "/" + tile.buildFilePath(6, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                            // Collects the reviiri images actually found. Its size is compared
                            // with the number of configured maps after stacking.
                            final ArrayList<Drawable> overlays = new ArrayList<Drawable>();
                            
                            /** attach layers if any */
                            if (drawable != null && ((propertyBoundaryEnabled && layer.hasPropertyBoundaries())
                                    || (huntingBoundaryEnabled && layer.hasHuntingBoundaries())
                                    || (reviiriOverlays != null)|| naturaEnabled)) {
                            	
                                /** add reviiri overlays */
                            	if (reviiriOverlays != null) {
                            		// One lookup per configured map, in list order, at
                            		// "reviiri/<id>/" plus the relative path. Absent files are
                            		// skipped, so the collected list can be shorter than the map
                            		// list.
                            		for (final ReviiriOverlayMap map : reviiriOverlays) {
                            			final Drawable gridDrawable = loadReviiriMapFile(tile.buildFilePath(6, -1, -1, -1),
                            					map.getId());
                            			if (gridDrawable != null) {
                            				overlays.add(gridDrawable);
                            			}
                            		}
                            	}
                            	
                                // Each overlay is read only when its switch is on, and for the two
                                // boundaries only when the layer declares them. Otherwise the
                                // value is null, which the branches below treat as absent.
                                final Drawable gridDrawable = propertyBoundaryEnabled && layer.hasPropertyBoundaries() ?
                                        loadBeWmtsBoundaryFile(tile.buildFilePath(6, -1, -1, -1)) : null;
                                final Drawable gridDrawableHunting = huntingBoundaryEnabled && layer.hasHuntingBoundaries() ?
                                        loadHuntingBeWmtsFile(tile.buildFilePath(6, -1, -1, -1)) : null;
                                final Drawable naturaDrawable = naturaEnabled ?
                                		loadNaturaFile(tile.buildFilePath(6, -1, -1, -1)): null;
                                
                                // Layers go base, property, hunting, natura, then reviiri
                                // overlays. The length is 3, plus 1 for natura, plus the overlay
                                // count. For example, natura found with two reviiri images gives
                                // 6, with the overlays at indices 4 and 5.
                                if (gridDrawable != null && gridDrawableHunting != null) {
                                	final Drawable[] drawables = 
                                			new Drawable[overlays.isEmpty() ? naturaDrawable != null ? 4 : 3 : 
                                			naturaDrawable != null ? 4+overlays.size() : 3+overlays.size()];
                                    drawables[0] = drawable;
                                    drawables[1] = gridDrawable;
                                    drawables[2] = gridDrawableHunting;
                                    if (naturaDrawable != null) {
                                    	drawables[3] = naturaDrawable;
                                    }
                                    if (!overlays.isEmpty()) {
                                    	for (int i = 0; i < overlays.size(); i++) {
                                    		drawables[(naturaDrawable != null ? 4 : 3)+i] = overlays.get(i);
                                    	}
                                    	// setPinned(true) marks that reviiri overlays went in. It
                                    	// is cleared again below if fewer images were found than
                                    	// maps configured.
                                    	tile.setPinned(true);
                                    }
                                    drawable = new LayerDrawable(drawables);
                                    tile.setLoaded(true);
                                    tile.setDrawn(true);
                                    if (naturaDrawable != null) {
                                    	tile.setVisible(true);
                                    }
                                } else 
                                if (gridDrawable != null) {
                                	// Only the property boundary was found. The length is 2, plus
                                	// natura, plus the overlays; natura sits at index 2 and the
                                	// overlays start at index 2 or 3.
                                	final Drawable[] drawables = 
                                			new Drawable[overlays.isEmpty() ? naturaDrawable != null ? 3 : 2 : 
                                			naturaDrawable != null ? 3+overlays.size() : 2+overlays.size()];
                                    drawables[0] = drawable;
                                    drawables[1] = gridDrawable;
                                    if (naturaDrawable != null) {
                                    	drawables[2] = naturaDrawable;
                                    }
                                    if (!overlays.isEmpty()) {
                                    	for (int i = 0; i < overlays.size(); i++) {
                                    		drawables[(naturaDrawable != null ? 3 : 2)+i] = overlays.get(i);
                                    	}
                                    }
                                    drawable = new LayerDrawable(drawables);
                                    if (naturaDrawable != null) {
                                    	tile.setVisible(true);
                                    }
                                    tile.setLoaded(true);
                                } else
                                if (gridDrawableHunting != null) {
                                	// Only the hunting boundary was found. The layout is the same,
                                	// with the hunting image at index 1.
                                	final Drawable[] drawables = 
                                			new Drawable[overlays.isEmpty() ? naturaDrawable != null ? 3 : 2 : 
                                			naturaDrawable != null ? 3+overlays.size() : 2+overlays.size()];
                                    drawables[0] = drawable;
                                    drawables[1] = gridDrawableHunting;
                                    if (naturaDrawable != null) {
                                    	drawables[2] = naturaDrawable;
                                    }
                                    if (!overlays.isEmpty()) {
                                    	for (int i = 0; i < overlays.size(); i++) {
                                    		drawables[(naturaDrawable != null ? 3 : 2)+i] = overlays.get(i);
                                    	}
                                    	tile.setPinned(true);
                                    }
                                    drawable = new LayerDrawable(drawables);
                                    tile.setVisible(true);
                                    tile.setDrawn(true);
                                } else
                                if (!overlays.isEmpty()) {
                                	// No boundary image, but at least one reviiri image. The order
                                	// is base, then natura if present, then the overlays; with no
                                	// natura and two overlays the length is 3.
                                	final Drawable[] drawables = 
                                			new Drawable[overlays.isEmpty() ? naturaDrawable != null ? 2 : 1 : 
                                			naturaDrawable != null ? 2+overlays.size() : 1+overlays.size()];
                                    drawables[0] = drawable;
                                    if (naturaDrawable != null) {
                                    	drawables[1] = naturaDrawable;
                                    }
                                    if (!overlays.isEmpty()) {
                                    	for (int i = 0; i < overlays.size(); i++) {
                                    		if (overlays.get(i) != null) {
                                    			drawables[naturaDrawable != null ? 2+i : 1+i] = overlays.get(i);
                                    		}
                                    	}
                                    }
                                    tile.setPinned(true);
                                    drawable = new LayerDrawable(drawables);
                                    tile.setVisible(true);
                                    tile.setDrawn(true);
                                } else
                                if (naturaDrawable != null && overlays.isEmpty()) {
                                	// Only the natura image was found, so a two-layer drawable is
                                	// built. If nothing at all was found, drawable stays the bare
                                	// base image.
                                	final Drawable[] drawables = 
                                			new Drawable[] {drawable, naturaDrawable};
                                    drawable = new LayerDrawable(drawables);
                                    tile.setVisible(true);
                                }
                                
                                // These checks run after the stacking and clear the tile flag for
                                // any overlay that was wanted but not found, so a later cache hit
                                // fails the test above for that boundary or for natura. Example:
                                // three reviiri maps configured and two files found means the
                                // sizes differ, reviiriServer becomes true and the tile is
                                // unpinned.
                                if (gridDrawable == null && propertyBoundaryEnabled && layer.hasPropertyBoundaries()) {
                                    server = true;
                                    tile.setLoaded(false);
                                }
                                if (gridDrawableHunting == null && huntingBoundaryEnabled && layer.hasHuntingBoundaries()) {
                                    server_h = true;
                                    tile.setDrawn(false);
                                }
                                if (reviiriOverlays != null && (reviiriOverlays.size() != overlays.size())) {
                                	reviiriServer = true;
                                	tile.setPinned(false);
                                }
                                if (naturaDrawable == null && naturaEnabled) {
                                    fs = true;
                                    tile.setVisible(false);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileKKWMTS() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileKKWMTS() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    // Success is reported through the four setExtent slots rather than setResult.
                    // A slot holds -1 unless its overlay was wanted and missing.
                    request.setExtent(server ? -700 : -1,
                    		server_h ? -800 : -1,
                    		reviiriServer ? -900 : -1,
                    		fs ? -910 : -1);
                    return drawable;
                }
                
                // A missing file, an undecodable one or a header mismatch leads here. The file is
                // deleted if present, and the tile is dropped from the layer unless that delete
                // fails.
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileKKWMTS() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            }
            if (loggingEnabled) log.error("loadTileKKWMTS() << null");
            return null;
        }
        
        
        
        /**
         * Kind 10 loader for a KkTileLayer. It follows loadKkWmtsTile but has only the two
         * boundary overlays, read from "pbkkwmts2" and "hbkkwmts2". A simple request that misses
         * on the point falls back to a lookup by tile indices.
         */
        private Drawable loadKkWmtsLayerTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            boolean server_h = false;
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final KkTileLayer layer = MapController.findContourLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    // The layer's tiles are loaded before each point lookup.
                    layer.loadTiles();
                    tile = layer.findTileAt(request.getPoint());
                    
                    if (tile ==  null) {
                        // Fallback lookup by tile indices: longitude to the x converter and
                        // latitude to the y converter.
                        tile = layer.getTileAt(layer.lonToTileX(request.getPoint().getLongitude()),
                                layer.latToTileY(request.getPoint().getLatitude()));
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                
                // A cached image is dropped when a wanted boundary is not recorded on the tile, or
                // when the image is not a LayerDrawable. Unlike kind 6, no other setting forces a
                // reload.
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                    
                    /** reload from file if a requested layer is missing from the cached tile */
                    if (drawable != null && propertyBoundaryEnabled && layer.hasPropertyBoundaries()
                            && (!tile.isLoaded() || !(drawable instanceof LayerDrawable))
                            || drawable != null && huntingBoundaryEnabled && layer.hasHuntingBoundaries()
                            && (!tile.isDrawn() || !(drawable instanceof LayerDrawable))) {
                        drawable = null;
                    }
                }
                if (drawable == null) {
                    final byte[] buffer = new byte[16];
                    // Joined to getCacheRoot() without a slash, unlike the kind 6 path.
                    filePath = layer.getCacheRoot() + tile.buildFilePath(10, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                            
                            /** attach boundary layers if any */
                            if (drawable != null && (propertyBoundaryEnabled && layer.hasPropertyBoundaries()
                                    || huntingBoundaryEnabled && layer.hasHuntingBoundaries())) {
                                final Drawable gridDrawable = propertyBoundaryEnabled && layer.hasPropertyBoundaries() ?
                                        loadKkWmtsBoundaryFile(tile.buildFilePath(10, -1, -1, -1)) : null;
                                final Drawable gridDrawableHunting = huntingBoundaryEnabled && layer.hasHuntingBoundaries() ?
                                        loadHuntingKkWmtsFile(tile.buildFilePath(10, -1, -1, -1)) : null;
                                
                                // Layers go base, property, then hunting. setLoaded and setDrawn
                                // mirror which boundaries were stacked, and the cache test above
                                // reads them.
                                if (gridDrawable != null && gridDrawableHunting != null) {
                                    drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable,
                                            gridDrawableHunting});
                                    tile.setLoaded(true);
                                    tile.setDrawn(true);
                                } else
                                if (gridDrawable != null) {
                                    drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable});
                                    tile.setLoaded(true);
                                } else
                                if (gridDrawableHunting != null) {
                                    drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawableHunting});
                                    tile.setDrawn(true);
                                }
                                
                                if (gridDrawable == null && propertyBoundaryEnabled && layer.hasPropertyBoundaries()) {
                                    server = true;
                                    tile.setLoaded(false);
                                }
                                if (gridDrawableHunting == null && huntingBoundaryEnabled && layer.hasHuntingBoundaries()) {
                                    server_h = true;
                                    tile.setDrawn(false);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileKKWMTS() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileKKWMTS() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    // Only the first two setExtent slots are used here; the last two are always
                    // -1.
                    request.setExtent(server ? -700 : -1,
                    		server_h ? -800 : -1,
                    		-1,
                    		-1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileKKWMTS() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            }
            if (loggingEnabled) log.error("loadTileKKWMTS() << null");
            return null;
        }
        
        
        
        /**
         * Kind 11 loader for a WmtsTileSource with one optional property boundary overlay from
         * "pbmmlwmts", gated on layer.isEnabled(). A simple request falls back from the point
         * lookup to tile indices.
         */
        private Drawable loadMmlWmtsTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final WmtsTileSource layer = MapController.findHeatLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    // The cached tile index is loaded before the point lookup on every simple
                    // request.
                    layer.loadCachedTiles();
                    tile = layer.findTileContaining(request.getPoint());
                    
                    if (tile ==  null) {
                        tile = layer.getTileAt(layer.lonToTileX(request.getPoint().getLongitude()),
                                layer.latToTileY(request.getPoint().getLatitude()));
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                    
                    // A cached image is dropped only when it is not a LayerDrawable;
                    // tile.isLoaded() is not consulted here.
                    if (drawable != null && propertyBoundaryEnabled && layer.isEnabled()) {
                        if (!(drawable instanceof LayerDrawable)) {
                            drawable = null;
                        }
                    }
                }
                if (drawable == null) {
                    final byte[] buffer = new byte[16];
                    // getBaseUrl() serves as a local folder prefix, joined without a slash. The
                    // result is opened with FileInputStream like any other tile path.
                    filePath = layer.getBaseUrl() + tile.buildFilePath(11, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                            
                            /** attach grid if any */
                            if (drawable != null && propertyBoundaryEnabled && layer.isEnabled()) {
                                final Drawable gridDrawable =
                                        loadMmlWmtsBoundaryFile(tile.buildFilePath(11, -1, -1, -1));
                                if (gridDrawable != null) {
                                    drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable});
                                    tile.setLoaded(true);
                                } else {
                                    server = true;
                                    tile.setLoaded(false);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileMMLWMTS() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileMMLWMTS() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    // The pair is (0, -1), or (0, -700) when the boundary was wanted and missing.
                    request.setResult(0, server ? -700 : -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileMMLWMTS() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            }
            if (loggingEnabled) log.error("loadTileMMLWMTS() << null");
            return null;
        }
        
        
        
        /**
         * Kind 13 loader for a ScaleMapBoxSource. Devices that fail
         * LicenseManager.isPhoneEligible() stop first with (7, 2) and no tile. Otherwise the image
         * comes from the cache, from the assets by tile name when the layer is online, or from a
         * header-checked file, and no overlays are added.
         */
        private Drawable loadIgnTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            
            // Checked before the -100 marker is set, so an ineligible device leaves (7, 2) on the
            // request.
            if (!LicenseManager.isPhoneEligible()) {
            	request.setResult(7, 2);
            	return null;
            }
            
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final ScaleMapBoxSource layer = MapController.findLocalLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    if (layer.ensureLoaded()) {
                        tile = layer.findTile(request.getPoint());
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                } else
                if (layer.isOnline()) {
                    // Online layers read by plain tile name from the assets. filePath is set on
                    // this path too, so a failed asset read also runs the cleanup below against
                    // that path.
                    filePath = layer.getCachePath() + "/" + tile.getName();
                    drawable = IoUtils.loadDrawable(context.getAssets(), filePath);
                } else {
                    // Offline files sit under getCachePath(), joined with a slash and named by
                    // buildFilePath(13, ...).
                    filePath = layer.getCachePath() + "/" + tile.buildFilePath(13, -1, -1, -1);
                    final byte[] buffer = new byte[16];
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileIgn() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileIgn() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileIgn() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            } else {
                if (layer != null) {
                    layer.findTile(request.getPoint());
                }
            }
            if (loggingEnabled) log.error("loadTileIgn() << null");
            return null;
        }
        
        
        
        /**
         * Kind 7 loader for a MaaametWmsSource, without overlays. The point lookup falls back to a
         * point snapped to the grid, which is stored on the request. The file path joins
         * getCachePath() and the built path without a slash.
         */
        private Drawable loadMaaametWmsTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            request.setResult(-100, -1);
            final MaaametWmsSource layer = MapController.findGridLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    // Tiles are loaded before each point lookup on a simple request.
                    layer.loadTiles();
                    tile = layer.findTile(request.getPoint());
                    if (tile ==  null) {
                        final GeoPoint point = layer.snapToGrid(request.getPoint());
                        request.setPoint(point);
                        tile = layer.findTile(point);
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                boolean fileDeleted = false;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                } else {
                    final byte[] buffer = new byte[16];
                    filePath = layer.getCachePath() + tile.buildFilePath(7, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileMaaametWMS() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileMaaametWMS() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        fileDeleted = file.delete();
                        if (fileDeleted) {
                            layer.deleteTile(tile);
                        }
                    } else {
                        layer.deleteTile(tile);
                    }
                }
                
                if (loggingEnabled) log.error("loadTileMaaametWMS() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+fileDeleted);
            }
            if (loggingEnabled) log.error("loadTileMaaametWMS() << null");
            return null;
        }
        
        
        
        /**
         * Kind 12 loader for a MetriaTileSource with the longest lookup chain: exact point,
         * snapped point, tile indices of the request's point, then tile indices of a point half a
         * tile from the snapped one. Its license check lets ineligible devices through only when
         * the layer is restricted to bounds.
         */
        private Drawable loadMetriaWmsTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            final MetriaTileSource layer = MapController.findMarkerLayer(request.getSourceType());
            // An ineligible device with an unrestricted layer gets (7, 2) and null, before the
            // -100 marker is set. Eligible devices, or layers restricted to bounds, continue.
            if (!LicenseManager.isPhoneEligible()) {
            	if (!layer.isRestrictToBounds()) {
                	request.setResult(7, 2);
                	return null;
            	}
            }
            request.setResult(-100, -1);
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    layer.loadTiles();
                    tile = layer.findTileAt(request.getPoint());
                    if (tile ==  null) {
                        final GeoPoint point = layer.snapToTile(request.getPoint());
                        request.setPoint(point);
                        tile = layer.findTileAt(point);
                    }
                    // Second fallback maps the point straight to tile indices: the longitude to
                    // the x converter and the latitude to the y converter.
                    if (tile ==  null) {
                        tile = layer.getTileAt(layer.lonToTileX(request.getPoint().getLongitude()),
                                layer.latToTileY(request.getPoint().getLatitude()));
                    }
                    // Last fallback: offset the snapped point by half a tile before mapping it to
                    // tile indices. With 0.5 degree tiles the offset is 0.25, subtracted from the
                    // longitude and added to the latitude.
                    if (tile ==  null) {
                    	// look up the tile whose corner lies half a tile away from the snapped point
                    	final GeoPoint point = layer.snapToTile(request.getPoint());
                    	request.setPoint(point);
                    	// tileSize holds half of getTileDegrees(). With 1.0 degree tiles and a
                    	// snapped point at longitude 24.0, latitude 60.0, the lookup uses
                    	// longitude 23.5 and latitude 60.5.
                    	final double tileSize = layer.getTileDegrees()/2.0;
                    	final double minX = point.getLongitude()-tileSize;
                    	final double minY = point.getLatitude()+tileSize;
                    	
                        tile = 
                        		layer.getTileAt(layer.lonToTileX(minX),
                        				layer.latToTileY(minY));
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                boolean fileDeleted = false;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                } else {
                    final byte[] buffer = new byte[16];
                    // Joined to getCacheDir() without a slash. On failure, the tile is dropped
                    // through removeTile rather than deleteTile.
                    filePath = layer.getCacheDir() + tile.buildFilePath(12, -1, -1, -1);
                    final File file = new File(filePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileMetriaWMS() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileMetriaWMS() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        fileDeleted = file.delete();
                        if (fileDeleted) {
                            layer.removeTile(tile);
                        }
                    } else {
                        layer.removeTile(tile);
                    }
                }
                
                if (loggingEnabled) log.error("loadTileMetriaWMS() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+fileDeleted);
            }
            if (loggingEnabled) log.error("loadTileMetriaWMS() << null");
            return null;
        }
        
        
        
        /**
         * Kind 3 loader for an OsmTileSource. Two optional overlays depend on layer flags: a
         * "merikartat" boundary when layer.isFlipY() is true and boundaries are on, and a "polovr"
         * image when the layer is legacy and polOvrEnabled is set. At most one overlay is stacked,
         * the boundary taking precedence, and the result is reported through setIndexes.
         */
        private Drawable loadOsmTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            boolean server = false;
            boolean legacyServer = false;
            boolean cacheFileRemoved = false;
            request.setResult(-100, -1);
            final OsmTileSource layer = MapController.findSatelliteLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    final AssetManager manager = assets;
                    if (layer.ensureLoaded()) {
                        tile = layer.findTileAt(request.getPoint());
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String filePath = null;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                    
                    // A cached image is dropped when boundaries are wanted on a flipped-Y layer
                    // and the tile lacks them. polOvrEnabled drops any cached image.
                    if (drawable != null && propertyBoundaryEnabled && layer.isFlipY()) {
                        if (!tile.isLoaded() || !(drawable instanceof LayerDrawable)) {
                            drawable = null;
                        }
                    } 
                    if (drawable!= null && polOvrEnabled) {
                    	drawable = null;
                    }
                }
                if (drawable == null) {
                    if (layer.isOnline()) {
                        // Online layers load the tile by name through IoUtils.loadDrawable with no
                        // header check. The path is kept so a failed read still runs the cleanup.
                        filePath = layer.getCacheRoot() + "/" + tile.getName();
                        drawable = IoUtils.loadDrawable(context.getAssets(), filePath);
                    } else {
                        filePath = layer.getCacheRoot() + "/" + tile.buildFilePath(3, -1, -1, -1);
                        final File file = new File(filePath);
                        InputStream in = null;
                        
                        try {
                            in = new BufferedInputStream(new FileInputStream(file), 8192);
                            final byte[] buffer = new byte[16];
                            in.read(buffer, 0, 16);
                            
                            if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                                drawable = Drawable.createFromStream(in, file.getName());
                                
                                // Overlays are looked up only for layers that are flipped-Y or
                                // legacy; other layers return the bare base image.
                                if (drawable != null && (layer.isFlipY() || layer.isLegacy())) {
                                    Drawable gridDrawable = null;
                                    Drawable judgeDrawable = null;
                                    if (layer.isFlipY() && propertyBoundaryEnabled) {
                                    	gridDrawable = loadOpennWmsBoundaryFile(tile.buildFilePath(3,
                                			-1, -1, -1));
                                    } 
                                    if (layer.isLegacy() && polOvrEnabled) {
                                    	judgeDrawable = loadPolOvrFile(tile.buildFilePath(3,
                                    			-1, -1, -1));
                                    }
                                    
                                    // If both overlays were found, only the boundary is stacked
                                    // and the tile's dirty flag is left as it was.
                                    if (gridDrawable != null) {
                                        drawable = new LayerDrawable(new Drawable[] {drawable, gridDrawable});
                                        tile.setLoaded(true);
                                    } else 
                                    if (judgeDrawable != null) {
                                    	drawable = new LayerDrawable(new Drawable[] {drawable, judgeDrawable});
                                    	tile.setDirty(true);
                                    }
                                    
                                    // Only one marker can be raised. A missing boundary sets
                                    // server and skips the polOvr check, so legacyServer is raised
                                    // only when the boundary case did not apply.
                                    if (propertyBoundaryEnabled && layer.isFlipY() && gridDrawable == null) {
                                        server = true;
                                        tile.setLoaded(false);
                                    } else
                                    if (polOvrEnabled && layer.isLegacy() && judgeDrawable == null) {
                                    	legacyServer = true;
                                    	tile.setDirty(false);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            if (loggingEnabled) log.error("loadTileOSM() FileNotFoundException "+e);
                        } catch (final IOException ioe) {
                            if (loggingEnabled) log.error("loadTileOSM() IOException "+ioe);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ioe) {}
                            }
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    // The first index is -700 for a missing boundary, the second 989 for a missing
                    // polOvr image, and -1 otherwise.
                    request.setIndexes(server ? -700 : -1,
                    		legacyServer ? 989 : -1);
                    return drawable;
                }
                
                if (filePath != null && layer != null) {
                    final File file = new File(filePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.removeTile(tile);
                        }
                    } else {
                        layer.removeTile(tile);
                    }
                }
                if (loggingEnabled) log.error("loadTileOSM() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
                
            } else {
                if (layer != null) {
                    layer.findTileAt(request.getPoint());
                }
            }
            if (loggingEnabled) log.error("loadTileOSM() << null");
            return null;
        }
        
        
        
        /**
         * Kind 9 loader for a ScaleTileSource, without overlays. It tries the cache, then the
         * assets by tile name for online layers, then a header-checked file under getCachePath()
         * joined with a slash.
         */
        private Drawable loadMapBoxTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            
            request.setResult(-100, -1);
            final ScaleTileSource layer = MapController.findOsmLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    if (layer.ensureLoaded()) {
                        tile = layer.findTileAt(request.getPoint());
                    }
                    
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String cacheFilePath = null;
                boolean cacheFileRemoved = false;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                } else
                if (layer.isOnline()) {
                    // The path is recorded even for an asset read, so a failed read runs the
                    // cleanup below against it.
                    cacheFilePath = layer.getCachePath() + "/" + tile.getName();
                    drawable = IoUtils.loadDrawable(context.getAssets(), cacheFilePath);
                } else {
                    cacheFilePath = layer.getCachePath() + "/" + tile.buildFilePath(9, -1, -1, -1);
                    final File file = new File(cacheFilePath);
                    InputStream in = null;
                    
                    try {
                        in = new BufferedInputStream(new FileInputStream(file), 8192);
                        final byte[] buffer = new byte[16];
                        in.read(buffer, 0, 16);
                        
                        if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                            drawable = Drawable.createFromStream(in, file.getName());
                        }
                    } catch (FileNotFoundException e) {
                        if (loggingEnabled) log.error("loadTileMapBox() FileNotFoundException "+e);
                    } catch (final IOException ioe) {
                        if (loggingEnabled) log.error("loadTileMapBox() IOException "+ioe);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {}
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setResult(0, -1);
                    return drawable;
                }
                if (cacheFilePath != null && layer != null) {
                    final File file = new File(cacheFilePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.removeTile(tile);
                        }
                    } else {
                        layer.removeTile(tile);
                    }
                }
                
                if (loggingEnabled) log.error("loadTileMapBox() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            } else {
                if (layer != null) {
                    layer.findTileAt(request.getPoint());
                }
            }
            if (loggingEnabled) log.error("loadTileMapBox() << null");
            return null;
        }
        
        
        
        /**
         * Kind 8 loader for an OutdoorActiveTileSource that stacks one image per configured extra
         * map from "extra/<id>/". On the file path the base image is wrapped in a LayerDrawable
         * even with no overlays. A shortfall in found maps sets -955 in the second setIndexes
         * slot.
         */
        private Drawable loadOutdoorTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            
            request.setResult(-100, -1);
            final OutdoorActiveTileSource layer = MapController.findBingLayer(request.getSourceType());
            MapTile tile = null;
            
            if (request.isSimpleType()) {
                if (layer != null) {
                    if (layer.ensureLoaded()) {
                        tile = layer.findTileAt(request.getPoint());
                    }
                } else {
                    request.setResult(-300, -1);
                }
            } else {
                tile = request.getTile();
            }
            
            if (tile != null && layer != null) {
                Drawable drawable = null;
                String cacheFilePath = null;
                boolean server_extra = false;
                boolean cacheFileRemoved = false;
                
                if (tileCache.containsTile(tile)) {
                    drawable = tileCache.getDrawable(tile);
                    // With any extra map list set, even an empty one, a cached image is ignored
                    // and the tile is rebuilt from disk.
                    if (drawable != null && tangerMaps != null) {
                    	drawable = null;
                	}
                }
                if (drawable == null) {
                    if (layer.isOnline()) {
                        cacheFilePath = layer.getCacheRoot() + "/" + tile.getName();
                        drawable = IoUtils.loadDrawable(context.getAssets(), cacheFilePath);
                    } else {
                    	cacheFilePath = layer.getCacheRoot() + "/" + tile.buildFilePath(8, -1, -1, -1);
                        final File file = new File(cacheFilePath);
                        InputStream in = null;
                        
                        try {
                            in = new BufferedInputStream(new FileInputStream(file), 8192);
                            final byte[] buffer = new byte[16];
                            in.read(buffer, 0, 16);
                            
                            if (Md5Utils.bytesEqual(magicBytes, buffer)) {
                                drawable = Drawable.createFromStream(in, file.getName());
                                
                                // EXTRA MAPS
                            	final ArrayList<Drawable> overlays = new ArrayList<Drawable>();
                            	
                            	/** attach extra maps if any */
                            	if (tangerMaps != null) {
                            		// Looks up each map in list order; files that do not exist are
                            		// skipped.
                            		for (final TangerMap map : tangerMaps) {
                            			final Drawable gridDrawable = loadExtraMapFile(tile.buildFilePath(8, -1, -1, -1),
                            					map.getId());
                            			if (gridDrawable != null) {
                            				overlays.add(gridDrawable);
                            			}
                            		}
                            	}
                                
                            	// The length is one plus the overlays found. For example, two of
                            	// three maps found gives length 3, with the base at index 0 and
                            	// the overlays at 1 and 2.
                            	final Drawable[] drawables = 
                            			new Drawable[overlays.size()+1];
                                drawables[0] = drawable;
                                if (!overlays.isEmpty()) {
                                	for (int i = 0; i < overlays.size(); i++) {
                                		drawables[1+i] = overlays.get(i);
                                	}
                                	// setQueued(true) marks that extra overlays went in. It is
                                	// cleared below when fewer were found than configured.
                                	tile.setQueued(true);
                                }
                                drawable = new LayerDrawable(drawables);
                                
                                // Example: three maps configured and two found means server_extra
                                // is true and the tile is unqueued, while the two found overlays
                                // are still returned.
                                if (tangerMaps != null && (tangerMaps.size() != overlays.size())) {
                                	server_extra = true;
                                	tile.setQueued(false);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            if (loggingEnabled) log.error("loadTileOutdoorActive() FileNotFoundException "+e);
                        } catch (final IOException ioe) {
                            if (loggingEnabled) log.error("loadTileOutdoorActive() IOException "+ioe);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ioe) {}
                            }
                        }
                    }
                }
                if (drawable != null) {
                    request.setTile(tile);
                    request.setIndexes(-1, server_extra ? -955 : -1);
                    return drawable;
                }
                if (cacheFilePath != null && layer != null) {
                    final File file = new File(cacheFilePath);
                    
                    if (file.exists()) {
                        cacheFileRemoved = file.delete();
                        if (cacheFileRemoved) {
                            layer.removeTile(tile);
                        }
                    } else {
                        layer.removeTile(tile);
                    }
                }
                
                if (loggingEnabled) log.error("loadTileOutdoorActive() image NOT FOUND OR CORRUPTED"
                        +" fileRemoved="+cacheFileRemoved);
            } else {
                if (layer != null) {
                    layer.findTileAt(request.getPoint());
                }
            }
            if (loggingEnabled) log.error("loadTileOutdoorActive() << null");
            return null;
        }
    }
    
    
    
	/**
	 * Reads the kind 10 property boundary overlay from "pbkkwmts2" under baseDir, for example
	 * "/sdcard/tracker/k1/maps/pbkkwmts2/" plus the tile's relative path. It returns null when the
	 * file does not exist; otherwise it decodes the whole file, with no 16-byte header skipped or
	 * compared. Only FileNotFoundException is caught, and a failing close is ignored.
	 */
	private Drawable loadKkWmtsBoundaryFile(final String fileName) {
		final File file = new File(this.baseDir+"pbkkwmts2"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadKkWmtsPropertyBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
    
	
	/**
	 * Same reading rules, from "pb". Shared by the kind 2, 4 and 5 loaders, which pass their own
	 * relative paths.
	 */
	private Drawable loadGenimapperBoundaryFile(final String fileName) {
		final File file = new File(this.baseDir+"pb"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadGenimapperPropertyBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "pbmmlwmts"; used by the kind 11 loader.
	 */
	private Drawable loadMmlWmtsBoundaryFile(final String fileName) {
		final File file = new File(this.baseDir+"pbmmlwmts"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadKkWmtsPropertyBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "hbkkwmts2"; the hunting overlay for kind 10.
	 */
	private Drawable loadHuntingKkWmtsFile(final String fileName) {
		final File file = new File(this.baseDir+"hbkkwmts2"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadKkWmtsHuntingBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "hbbewmts2"; the hunting overlay for kind 6.
	 */
	private Drawable loadHuntingBeWmtsFile(final String fileName) {
		final File file = new File(this.baseDir+"hbbewmts2"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadBeWmtsHuntingBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "natura"; used only by the kind 6 loader.
	 */
	private Drawable loadNaturaFile(final String fileName) {
		final File file = new File(this.baseDir+"natura"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadBeWmtsHuntingBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "pbkbewmts3"; the property overlay for kind 6.
	 */
	private Drawable loadBeWmtsBoundaryFile(final String fileName) {
		final File file = new File(this.baseDir+"pbkbewmts3"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadBeWmtsPropertyBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "merikartat"; the boundary overlay for kind 3 on flipped-Y layers.
	 */
	private Drawable loadOpennWmsBoundaryFile(final String fileName) {
		final File file = new File(this.baseDir+"merikartat"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadOpennWmsPropertyBoundaries() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "polovr"; the overlay for legacy kind 3 layers.
	 */
	private Drawable loadPolOvrFile(final String fileName) {
		final File file = new File(this.baseDir+"polovr"+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadPolOvr() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
    
	
	/**
	 * Same reading rules, from "extra/<mapId>/". Called once per configured map by
	 * loadOutdoorTile.
	 */
	private Drawable loadExtraMapFile(final String fileName, final String mapId) {
		final File file = new File(this.baseDir+"extra"+"/"+mapId+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadExtraMaps() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Same reading rules, from "reviiri/<mapId>/". Called once per configured map by
	 * loadKkWmtsTile.
	 */
	private Drawable loadReviiriMapFile(final String fileName, final String mapId) {
		final File file = new File(this.baseDir+"reviiri"+"/"+mapId+"/"+fileName);
		if (file.exists()) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file), 8192);
				drawable = Drawable.createFromStream(in, file.getName());
			} catch (FileNotFoundException e) {
				if (loggingEnabled) log.error("loadReviiriMaps() FileNotFoundException "+e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {}
				}
			}
			return drawable;
		}
		return null;
	}
	
	
	/**
	 * Stores the caller's list itself rather than a copy, so later changes to it are seen by later
	 * loads. Passing null turns the reviiri overlays off.
	 */
	public final void setReviiriOverlays(final ArrayList<ReviiriOverlayMap> overlays) {
		this.reviiriOverlays = overlays;
	}
	
	
	/**
	 * Stores the caller's list itself for loadOutdoorTile; null turns the extra maps off and lets
	 * cached images be used again.
	 */
	public final void setTangerMaps(final ArrayList<TangerMap> maps) {
		this.tangerMaps = maps;
	}
	
	
	
	/**
	 * Affects only loads that start after the call. A cached tile built without boundaries is
	 * rebuilt only by loaders whose cache check tests the tile's flags or its drawable type.
	 */
	public final void setPropertyBoundaryEnabled(final boolean enabled) {
		this.propertyBoundaryEnabled = enabled;
	}
	
	
	/**
	 * Affects only later loads of kinds 6 and 10.
	 */
	public final void setHuntingBoundaryEnabled(final boolean enabled) {
		this.huntingBoundaryEnabled = enabled;
	}
	
	
	/**
	 * Affects only later loads of kind 6.
	 */
	public final void setNaturaEnabled(final boolean enabled) {
		this.naturaEnabled = enabled;
	}
	
	
	/**
	 * Affects later loads of kinds 3 and 6, both of which bypass cached images while it is true.
	 */
	public final void setPolOvrEnabled(final boolean enabled) {
		this.polOvrEnabled = enabled;
	}
}
