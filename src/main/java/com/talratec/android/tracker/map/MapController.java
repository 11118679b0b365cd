package com.talratec.android.tracker.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.map.grid.GmTileSource;
import com.talratec.android.tracker.map.grid.TileGrid;
import com.talratec.android.tracker.map.kkwmts.KkLayerCodes;
import com.talratec.android.tracker.map.kkwmts.ScaleKK;
import com.talratec.android.tracker.map.kkwmts.cache.KkTileLayer;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.map.outdooractive.OutdoorActiveTileSource;
import com.talratec.android.tracker.map.scale.ScaleTileSource;
import com.talratec.android.tracker.map.scalebox.ScaleMapBoxSource;
import com.talratec.android.tracker.map.tilesource.wms.WmsTileSource;
import com.talratec.android.tracker.map.tilesource.wmts.WmtsTileSource;
import com.talratec.android.tracker.map.wms.MaaametWmsSource;
import com.talratec.android.tracker.map.wms2.MetriaTileSource;
import com.talratec.android.tracker.map.wmts.WmtsLayer;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.views.MapView;

import java.util.ArrayList;

/**
 * Owns the layer catalogue and the zoom ladder of one MapView.
 * <p>
 * The catalogue holds every layer the tree can describe, keyed by layer id (getZoom()), so ids
 * stored in preferences or carried by tile requests resolve whatever map type is selected. A layer
 * id is mapType * 1000 + zoom (or + detail level for the KK scales); for example 5003 is the
 * tracker topo at zoom 3, the layer MapTileManager starts with.
 * <ul>
 * <li>mapType 1, 9, 13, 12: TileLayerRegistry tile sets (shaded, plain, easy topo, aerial) as
 * WmtsLayer, zoom 3 to 16</li>
 * <li>mapType 4: the registry sea chart WMTS as OsmTileSource, zoom 3 to 16</li>
 * <li>mapType 5: z/x/y tiles from downloadServer as OsmTileSource, zoom 3 to 16</li>
 * <li>mapType 2: the local KK road scales (ScaleKK), detail levels 1 to 4</li>
 * </ul>
 * The zoom ladder is the part of the catalogue that belongs to the "mapType" preference; other map
 * types fall back to mapType 1.
 */
public final class MapController {

    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 16;

    private static final ArrayList<MapProjection> catalogue = new ArrayList<MapProjection>();

    private final MapView mapView;
    private final ArrayList<MapProjection> layers = new ArrayList<MapProjection>();
    private int selectedIndex = 0;

    public MapController(MapView mapView, String folderName, String deviceUUID, String downloadServer) {
        this.mapView = mapView;
        final Context context = mapView.getContext();
        final String mapsRoot = String.format("%s/%s/%s/%s", Environment.getExternalStorageDirectory(), folderName, deviceUUID,
                "maps/");
        final TileLayerRegistry registry = new TileLayerRegistry();
        final ArrayList<MapProjection> all = new ArrayList<MapProjection>();
        addRegistryLayers(all, registry, 1, "varjurl", "varjomaas", mapsRoot);
        addRegistryLayers(all, registry, 9, "tavurl", "tavmaas", mapsRoot);
        addRegistryLayers(all, registry, 13, "helppourl", "helppomaas", mapsRoot);
        addRegistryLayers(all, registry, 12, "tavortourl", "tavortmaas", mapsRoot);
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            all.add(new OsmTileSource(4000 + zoom, zoom, registry.getLayerParam("tavmeriourl"), null,
                    registry.getUrl("tavmeri"), registry.getBaseUrl("tavmeriourl"), mapsRoot, null, null, null, false));
        }
        // A server address without a trailing slash still takes the z/x/y path directly.
        final String trackerBase = downloadServer == null || downloadServer.endsWith("/") ? downloadServer : downloadServer + "/";
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            all.add(new OsmTileSource(5000 + zoom, zoom, "tracker_topo", context.getString(R.string.general_map_type_tracker_topo),
                    trackerBase, mapsRoot, null, null, false));
        }
        for (int level = 1; level <= 4; level++) {
            all.add(new ScaleKK(2000 + level, mapsRoot, KkLayerCodes.layerType(1) + " " + KkLayerCodes.detailLevel(level), 1, 1, level));
        }
        synchronized (catalogue) {
            catalogue.clear();
            catalogue.addAll(all);
        }

        final SharedPreferences prefs = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        int mapType = prefs.getInt("mapType", 1);
        if (!hasMapType(all, mapType)) {
            mapType = 1;
        }
        for (MapProjection layer : all) {
            if (layer.getZoom() / 1000 == mapType) {
                this.layers.add(layer);
            }
        }
        final MapProjection last = this.findInLadder(prefs.getInt("mapLastReqScaleId", -1));
        this.selectedIndex = last != null ? this.layers.indexOf(last) : 0;
    }

    /**
     * One WmtsLayer per zoom for a registry tile set: base, tile set, version and query split from
     * the registry URL rebuild it as base + set + "/" + version + "/256/" + zoom + "/" + y + "/" + x
     * + "?" + query (MapTilePreloader). The set's registry name is its title and its copyright line.
     */
    private static void addRegistryLayers(ArrayList<MapProjection> all, TileLayerRegistry registry, int mapType,
            String urlLabel, String nameLabel, String mapsRoot) {
        final String version = registry.getVersion(urlLabel);
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            all.add(new WmtsLayer(mapType * 1000 + zoom, zoom, registry.getTileSetName(urlLabel), version,
                    registry.getUrl(nameLabel), registry.getUrl(nameLabel), mapsRoot, false, false, null, registry.getBaseUrl(urlLabel), null, null, 256,
                    registry.getQueryString(urlLabel), version, urlLabel));
        }
    }

    private static boolean hasMapType(ArrayList<MapProjection> all, int mapType) {
        for (MapProjection layer : all) {
            if (layer.getZoom() / 1000 == mapType) {
                return true;
            }
        }
        return false;
    }

    private static <T> T find(int id, Class<T> type) {
        synchronized (catalogue) {
            for (MapProjection layer : catalogue) {
                if (layer.getZoom() == id && type.isInstance(layer)) {
                    return type.cast(layer);
                }
            }
        }
        return null;
    }

    public static MapProjection findLayerById(int id) {
        return find(id, MapProjection.class);
    }

    /**
     * The KK scale with the given layer code and detail level.
     */
    public static ScaleKK findScaleKK(int layerCode, int level) {
        synchronized (catalogue) {
            for (MapProjection layer : catalogue) {
                if (layer instanceof ScaleKK && ((ScaleKK) layer).getX() == layerCode && ((ScaleKK) layer).getY() == level) {
                    return (ScaleKK) layer;
                }
            }
        }
        return null;
    }

    // finders by source kind (getProviderId) 2 to 13
    public static TileGrid findPresetLayer(int id) {
        return find(id, TileGrid.class);
    }

    public static OsmTileSource findSatelliteLayer(int id) {
        return find(id, OsmTileSource.class);
    }

    public static WmsTileSource findTrackLayer(int id) {
        return find(id, WmsTileSource.class);
    }

    public static GmTileSource findOverlayLayer(int id) {
        return find(id, GmTileSource.class);
    }

    public static WmtsLayer findWmtsLayer(int id) {
        return find(id, WmtsLayer.class);
    }

    public static MaaametWmsSource findGridLayer(int id) {
        return find(id, MaaametWmsSource.class);
    }

    public static OutdoorActiveTileSource findBingLayer(int id) {
        return find(id, OutdoorActiveTileSource.class);
    }

    public static ScaleTileSource findOsmLayer(int id) {
        return find(id, ScaleTileSource.class);
    }

    public static KkTileLayer findContourLayer(int id) {
        return find(id, KkTileLayer.class);
    }

    public static WmtsTileSource findHeatLayer(int id) {
        return find(id, WmtsTileSource.class);
    }

    public static MetriaTileSource findMarkerLayer(int id) {
        return find(id, MetriaTileSource.class);
    }

    public static ScaleMapBoxSource findLocalLayer(int id) {
        return find(id, ScaleMapBoxSource.class);
    }

    /**
     * Number of tiles MapTilePreloader requests for these layers over bb's "leftTop" to
     * "rightBottom"; counted the same way, per layer from the unconverted corners.
     */
    public static int countTiles(ArrayList<Integer> scaleIds, Bundle bb) {
        int count = 0;
        for (Integer id : scaleIds) {
            final MapProjection p = findLayerById(id);
            if (p == null) {
                continue;
            }
            GeoPoint leftTop = bb.getParcelable("leftTop");
            GeoPoint rightBottom = bb.getParcelable("rightBottom");
            switch (p.getProviderId()) {
                case 10:
                case 11:
                    leftTop = CoordinateConverter.toEstoniaPoint(leftTop);
                    rightBottom = CoordinateConverter.toEstoniaPoint(rightBottom);
                    // falls through
                case 3:
                case 6:
                case 8:
                    if (leftTop != null && rightBottom != null) {
                        final int columns = p.lonToTileX(rightBottom.getLongitude()) - p.lonToTileX(leftTop.getLongitude()) + 1;
                        final int rows = p.latToTileY(rightBottom.getLatitude()) - p.latToTileY(leftTop.getLatitude()) + 1;
                        if (columns > 0 && rows > 0) {
                            count += columns * rows;
                        }
                    }
                    break;
            }
        }
        return count;
    }

    /**
     * Name of a "mapType" value for analytics: the registry name of its tile set, else the number.
     */
    public static String getMapTypeName(int mapType) {
        switch (mapType) {
            case 1:
                return TileLayerRegistry.shadedTopoName;
            case 4:
                return TileLayerRegistry.seaChartName;
            case 9:
                return TileLayerRegistry.plainTopoName;
            case 12:
                return TileLayerRegistry.aerialName;
            case 13:
                return TileLayerRegistry.easyTopoName;
            default:
                return String.valueOf(mapType);
        }
    }

    private MapProjection findInLadder(int id) {
        for (MapProjection layer : this.layers) {
            if (layer.getZoom() == id) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The ladder layer with this id, else the first (most zoomed out) one; null when the ladder is
     * empty.
     */
    public MapProjection getLayerOrFirst(int id) {
        final MapProjection layer = this.findInLadder(id);
        return layer != null || this.layers.isEmpty() ? layer : this.layers.get(0);
    }

    /**
     * The layer MapView starts the engine on: it stays in the ladder, selected, so centring and the
     * zoom steps go on from the level shown (taken out, the selection pointed at the next level).
     */
    public void removeLayer(MapProjection layer) {
        final int index = this.layers.indexOf(layer);
        if (index != -1) {
            this.selectedIndex = index;
        }
    }

    /**
     * Switches the zoom ladder to the layers of another "mapType" (unknown types fall back to 1),
     * keeping the zoom level where the new ladder has it, and shows the selected layer. False when
     * the ladder already is of that type.
     */
    public boolean selectMapType(int mapType) {
        final ArrayList<MapProjection> ladder = new ArrayList<MapProjection>();
        synchronized (catalogue) {
            if (!hasMapType(catalogue, mapType)) {
                mapType = 1;
            }
            for (MapProjection layer : catalogue) {
                if (layer.getZoom() / 1000 == mapType) {
                    ladder.add(layer);
                }
            }
        }
        if (!this.layers.isEmpty() && this.layers.get(0).getZoom() / 1000 == mapType) {
            return false;
        }
        final int level = this.layers.isEmpty() ? -1 : this.layers.get(this.selectedIndex).getZoom() % 1000;
        this.layers.clear();
        this.layers.addAll(ladder);
        this.selectedIndex = 0;
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).getZoom() % 1000 == level) {
                this.selectedIndex = i;
            }
        }
        this.applyCurrentLayer();
        return true;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void selectIndex(int index) {
        this.selectedIndex = Math.max(0, Math.min(index, this.layers.size() - 1));
    }

    public int getLayerCount() {
        return this.layers.size();
    }

    /**
     * Shows the selected layer around the current center; false when there is no map engine or
     * layer yet, or the layer is not available at the center.
     */
    public boolean applyCurrentLayer() {
        final MapTileManager engine = this.mapView.getMapEngine();
        if (engine == null || this.layers.isEmpty()) {
            return false;
        }
        return engine.refreshMap(engine.getCenter(), this.layers.get(this.selectedIndex), false);
    }

    /**
     * First ladder index whose layer covers the point; 0 when none does or the point is null.
     */
    public int indexAt(GeoPoint point) {
        for (int i = 0; point != null && i < this.layers.size(); i++) {
            if (this.layers.get(i).containsPoint(point)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Last ladder index whose layer covers the point; the last index when none does or the point
     * is null.
     */
    public int lastIndexAt(GeoPoint point) {
        for (int i = this.layers.size() - 1; point != null && i >= 0; i--) {
            if (this.layers.get(i).containsPoint(point)) {
                return i;
            }
        }
        return this.layers.size() - 1;
    }

    /**
     * Moves the map to the point on the selected layer.
     */
    public void centerOn(GeoPoint point) {
        final MapTileManager engine = this.mapView.getMapEngine();
        if (engine != null && point != null && !this.layers.isEmpty()) {
            engine.refreshMap(point, this.layers.get(this.selectedIndex), false);
        }
    }

    public void centerOn(LocationProvider location) {
        if (location != null) {
            this.centerOn(location instanceof GeoPoint ? (GeoPoint) location : new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Moves the map to the point on the layer it shows now.
     */
    public void applyCenter(GeoPoint point) {
        final MapTileManager engine = this.mapView.getMapEngine();
        if (engine != null && point != null && engine.getScale() != null) {
            engine.refreshMap(point, engine.getScale(), false);
        }
    }

    /**
     * Ids of the ladder layers MapTilePreloader can download (source kinds 3, 6, 8, 10 and 11).
     */
    public ArrayList<Integer> getSelectableLayerIds() {
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        for (MapProjection layer : this.layers) {
            switch (layer.getProviderId()) {
                case 3:
                case 6:
                case 8:
                case 10:
                case 11:
                    ids.add(layer.getZoom());
                    break;
            }
        }
        return ids;
    }

    public void zoomIn() {
        this.mapView.zoomIn();
    }

    public void zoomOut() {
        this.mapView.zoomOut();
    }

    public void close() {
        this.layers.clear();
        this.selectedIndex = 0;
    }
}
