package com.talratec.android.tracker.map;

import static com.talratec.android.tracker.TrackerConstants.loggingEnabled;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.map.outdooractive.OutdoorActiveTileSource;
import com.talratec.android.tracker.map.wmts.ReviiriOverlayMap;
import com.talratec.android.tracker.map.wmts.TangerMap;
import com.talratec.android.tracker.map.wmts.WmtsLayer;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.NetworkConnectivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Network stage of MapTileManager: requests the local loader could not serve are downloaded here
 * by their source kind with MapTilePreloader's per-kind code (kinds 3, 6, 8, 10 and 11), saved
 * where the local loader reads them, and returned as drawables.
 * <p>
 * A request the local loader sends on with an overlay still missing (its pending codes) gets only
 * that overlay: it is fetched from its tile set ({W}/{Z}/{Y}/{X} URL) into the overlay folder the
 * local loader reads, and laid over the saved base tile. The four switches are the local loader's
 * overlay switches, fed the same values by MapTileManager.
 */
public final class MapTileLoader extends MapTileProviderBase {

    private final org.slf4j.Logger log =
            loggingEnabled ? org.slf4j.LoggerFactory.getLogger("MapTileLoader") : null;
    private final TileFileWriter tileWriter;
    private final NetworkConnectivity network;
    private final TileLayerRegistry registry = new TileLayerRegistry();
    private final String baseDir;
    private boolean ready = false;
    private boolean propertyBoundaryEnabled = false;
    private boolean huntingBoundaryEnabled = false;
    private boolean naturaEnabled = false;
    private boolean polOvrEnabled = false;
    private ArrayList<ReviiriOverlayMap> reviiriOverlays;
    private ArrayList<TangerMap> tangerMaps;

    public MapTileLoader(final Context context, final TileRequestListener listener, final String dataDir,
            final String dbName, final NetworkConnectivity network, final String serverAddress, final String gmapsKey) {
        super(listener);
        this.network = network;
        // Same writer, header and folder as the local loader reads: external storage, dataDir,
        // dbName, "maps/".
        this.tileWriter = new TileFileWriter(dataDir, dbName);
        this.baseDir = String.format("%s/%s/%s/%s", Environment.getExternalStorageDirectory(), dataDir, dbName,
                "maps/");
    }

    @Override
    public final void onSizeChanged(int width, int height) {
    }

    @Override
    protected final Runnable newLoader() {
        return new DownloadTask();
    }

    /**
     * Server loading on or off; while off every request fails with -100.
     */
    public final void setReady(final boolean ready) {
        this.ready = ready;
    }

    public final void setTangerMaps(final ArrayList<TangerMap> maps) {
        this.tangerMaps = maps;
    }

    public final void setOverlayMaps(final ArrayList<ReviiriOverlayMap> overlays) {
        this.reviiriOverlays = overlays;
    }

    // property boundaries
    public final void setPaused(final boolean enabled) {
        this.propertyBoundaryEnabled = enabled;
    }

    // hunting boundaries
    public final void setLowPriority(final boolean enabled) {
        this.huntingBoundaryEnabled = enabled;
    }

    // Natura 2000 areas
    public final void setOverwrite(final boolean enabled) {
        this.naturaEnabled = enabled;
    }

    // forest division overlay
    public final void setDebug(final boolean enabled) {
        this.polOvrEnabled = enabled;
    }

    private final class DownloadTask extends TileLoader {

        @Override
        protected final Drawable loadTile(final MapTileRequest request) {
            if (request == null) {
                return null;
            }
            // The local loader's pending codes. A request carrying them fails with its codes kept,
            // so MapTileManager drops the failure quietly; any other failure gets a result code.
            final int pendingX = request.getTileX(), pendingY = request.getTileY();
            final boolean pending = pendingX == -700 || pendingY == -800 || pendingY == 989 || pendingY == -955
                    || request.getExtentX() == -900 || request.getExtentY() == -910;
            final MapProjection layer = MapController.findLayerById(request.getSourceType());
            if (!ready || layer == null || (network != null && !network.isConnected())) {
                return fail(request, pending, -100, -1);
            }
            if (!TRSWApplication.getLicenseManager().isValid()) {
                return fail(request, pending, 7, 0);
            }
            MapTile tile = request.getTile();
            final GeoPoint point = request.getPoint();
            final int x = request.isSimpleType() || tile == null ? layer.lonToTileX(point.getLongitude()) : tile.getTileX();
            final int y = request.isSimpleType() || tile == null ? layer.latToTileY(point.getLatitude()) : tile.getTileY();
            Drawable drawable = null;
            try {
                if (pending) {
                    if (tile == null || request.isSimpleType()) {
                        tile = new MapTile(null, x + "/" + y + ".dat", x, y);
                    }
                } else {
                    tile = MapTilePreloader.downloadTile(layer, x, y, point, tileWriter, null);
                }
                if (tile != null) {
                    drawable = readTile(MapTilePreloader.tilePath(layer, tile));
                }
                if (drawable != null && pending) {
                    drawable = addOverlays(drawable, layer, tile, pendingX, pendingY,
                            request.getExtentX() == -900, request.getExtentY() == -910);
                }
            } catch (IOException e) {
                if (loggingEnabled) log.error("loadTile() kind=" + layer.getProviderId() + " IOException " + e);
                return fail(request, pending, 101, -1);
            }
            if (drawable == null) {
                return fail(request, pending, 102, -1);
            }
            request.setTile(tile);
            // Clears the pending codes as well, so the result is not sent on again.
            request.setExtent(-1, -1, -1, -1);
            return drawable;
        }

        private Drawable fail(final MapTileRequest request, final boolean pending, final int status, final int detail) {
            if (!pending) {
                request.setResult(status, detail);
            }
            return null;
        }

        /**
         * The saved tile without the 16-byte key header the tile writer puts before it.
         */
        private Drawable readTile(final String path) throws IOException {
            final File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            final InputStream in = new BufferedInputStream(new FileInputStream(file), 8192);
            try {
                if (in.skip(16) != 16) {
                    return null;
                }
                return Drawable.createFromStream(in, file.getName());
            } finally {
                IoUtils.closeQuietly(in);
            }
        }

        /**
         * Fetches each overlay the request is still missing and whose switch is on, into the folder
         * the local loader reads it from, and lays the ones fetched over the base drawable.
         */
        private Drawable addOverlays(final Drawable base, final MapProjection layer, final MapTile tile,
                final int pendingX, final int pendingY, final boolean reviiriPending, final boolean naturaPending)
                throws IOException {
            final int kind = layer.getProviderId();
            final int zoom;
            switch (kind) {
                case 3:
                    zoom = ((OsmTileSource) layer).getZoomLevel();
                    break;
                case 6:
                    zoom = ((WmtsLayer) layer).getZoomLevel();
                    break;
                case 8:
                    zoom = ((OutdoorActiveTileSource) layer).getZoomLevel();
                    break;
                default:
                    return base;
            }
            final String file = tile.buildFilePath(kind, -1, -1, -1);
            final ArrayList<Drawable> drawables = new ArrayList<Drawable>();
            drawables.add(base);
            if (pendingX == -700 && propertyBoundaryEnabled) {
                addOverlay(drawables, registry.getUrl("kiinteistorajaurl"), (kind == 6 ? "pbkbewmts3" : "merikartat") + "/" + file, zoom, tile);
            }
            if (pendingY == -800 && huntingBoundaryEnabled) {
                addOverlay(drawables, registry.getUrl("valtionurl"), "hbbewmts2/" + file, zoom, tile);
            }
            if (pendingY == 989 && polOvrEnabled) {
                addOverlay(drawables, registry.getUrl("lasyurl"), "polovr/" + file, zoom, tile);
            }
            if (naturaPending && naturaEnabled) {
                addOverlay(drawables, registry.getUrl("naturaurl"), "natura/" + file, zoom, tile);
            }
            if (reviiriPending && reviiriOverlays != null) {
                for (final ReviiriOverlayMap map : reviiriOverlays) {
                    addOverlay(drawables, map.getUrl(), "reviiri/" + map.getId() + "/" + file, zoom, tile);
                }
            }
            if (pendingY == -955 && tangerMaps != null) {
                for (final TangerMap map : tangerMaps) {
                    addOverlay(drawables, map.getUrl(), "extra/" + map.getId() + "/" + file, zoom, tile);
                }
            }
            return drawables.size() == 1 ? base : new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
        }

        /**
         * Downloads one overlay tile from a {W}/{Z}/{Y}/{X} URL template and saves it as is (overlay
         * files carry no key header) under the maps folder.
         */
        private void addOverlay(final ArrayList<Drawable> drawables, final String template, final String file,
                final int zoom, final MapTile tile) throws IOException {
            if (template == null) {
                return;
            }
            final String url = template.replace("{W}", "256").replace("{Z}", String.valueOf(zoom))
                    .replace("{Y}", String.valueOf(tile.getTileY())).replace("{X}", String.valueOf(tile.getTileX()));
            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
            final HttpResponse response = new DefaultHttpClient(httpParameters).execute(new HttpGet(MapTilePreloader.toServer(url)));
            if (response.getStatusLine().getStatusCode() != 200) {
                if (loggingEnabled) log.debug("addOverlay() STATUS CODE != 200 " + url);
                return;
            }
            final File out = new File(baseDir + file);
            out.getParentFile().mkdirs();
            final InputStream stream = response.getEntity().getContent();
            final OutputStream output = new BufferedOutputStream(new FileOutputStream(out), 8192);
            try {
                IoUtils.copyStream(stream, output);
            } finally {
                IoUtils.closeQuietly(stream);
                IoUtils.closeQuietly(output);
            }
            final Drawable overlay = Drawable.createFromPath(out.getPath());
            if (overlay != null) {
                drawables.add(overlay);
            }
        }
    }
}
