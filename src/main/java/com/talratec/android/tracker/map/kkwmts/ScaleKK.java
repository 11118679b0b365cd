/*
 * Implements MapProjection for a scale whose tiles are grouped into MapLayer objects kept sorted
 * by order. load must run first: an online scale reads one layer from assets, and otherwise each
 * subdirectory of the scale directory becomes a layer. setLevel then chooses the active layer.
 * Most projection calls delegate to that layer and return 0, null or Integer.MIN_VALUE while none
 * is active. Tile indices use 240-pixel tiles, matching MapLayer's conversions, and the scale can
 * be sent through a Parcel.
 */
package com.talratec.android.tracker.map.kkwmts;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTile;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.LocationProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ScaleKK implements MapProjection, Parcelable, Serializable
{
    public static final Parcelable.Creator<ScaleKK> CREATOR = new Creator<ScaleKK>()
    {
        @Override
        public final ScaleKK[] newArray(int size)
        {
            return new ScaleKK[size];
        }

        @Override
        public final ScaleKK createFromParcel(Parcel source)
        {
            return new ScaleKK(source);
        }
    };

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {

        // Written in the order the Parcel constructor reads them. viewX and viewY are not written,
        // so a copy starts with a view size of 0 by 0.
        dest.writeInt(id);
        dest.writeInt(kind);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeString(name);
        dest.writeString(directory);
        dest.writeParcelable(activeLayer, flags);
        dest.writeInt(loaded ? 1 :0);
        dest.writeTypedList(layers);
    }

    public ScaleKK(Parcel in)
    {
        id = in.readInt();
        kind = in.readInt();
        x = in.readInt();
        y = in.readInt();
        name = in.readString();
        directory = in.readString();
        activeLayer = in.readParcelable(MapLayer.class.getClassLoader());
        loaded = in.readInt()==1? true : false;
        layers = new ArrayList<MapLayer>(5);
        in.readTypedList(layers, MapLayer.CREATOR);
    }

    private ArrayList<MapLayer> layers = null;
    private MapLayer activeLayer = null;
    private final int id;//map scale as numeric code
    private final int kind; //0 - online
    /**
     * x holds the layer code and y the level passed to the constructor; together with kind they
     * define hashCode and equals.
     */
    private final int x;
    private final int y;
    private final String directory; //directory to tiles of the scale
    private final String name;
    private int viewX = 0;
    private int viewY = 0;
    private boolean loaded = false;
    
    public ScaleKK(int scale, String pathKk, String localName, int kind, int layerCode, int level)
    {
        id = scale;
        name = localName;
        this.kind = kind;
        this.x = layerCode;
        this.y = level;

        // pathKk is joined as it is, so it must already end with a separator.
        this.directory = pathKk + "kk/"+ KkLayerCodes.layerType(layerCode)+"/"+KkLayerCodes.detailLevel(level)+"/";
    }

    @Override
    public final boolean isOnline()
    {
        return kind == 0;
    }

    public final String getDirectory()
    {
        return directory;
    }

    @Override
    public final int getTileSizePx()
    {
        return 240;
    }

    private boolean loadLayers()
    {
        if (!loaded)
        {
            MapLayer layer = null;
            File layerDir = null;
                File dir = new File(directory);
                File[] dirs = dir.listFiles();
                // A missing or unreadable directory gives a null listing and no layers. The scale
                // is still marked loaded and true is returned, so the directory is not scanned
                // again.
                if(dirs != null)
                {
                    for(int idx = 0; idx < dirs.length; idx++)
                    {
                        layerDir = dirs[idx];
                        if(layerDir==null?false:layerDir.isDirectory())
                        {
                            // Only subdirectories whose names parseLayer accepts become layers;
                            // each is filled from its file names and inserted by order.
                            layer = MapLayer.parseLayer(layerDir.getName());
                            if(layer != null)
                            {
                                layer.loadTiles(layerDir.list());
                                insertLayer(layer);
                            }
                        }
                    }
                }
            this.loaded = true;
        }
        return true;
    }

    public final boolean load(AssetManager mngr)
    {
        if (!loaded)
        {
            if (isOnline())
            {
                if (!loaded)
                {
                    // The online scale is a single fixed layer built from the asset listing.
                    String[] tiles = IoUtils.listAssets(mngr, directory, 0);
                    MapLayer layer = new MapLayer(5,3366,250);
                    int count = layer.loadTiles(tiles);

                    //the online layer must have exactly 36 tiles
                    if (count!=36)
                        return false;
                    // layers is replaced only after the 36-tile check. On failure, loaded stays
                    // false and a later call retries.
                    layers = new ArrayList<MapLayer>(1);
                    layers.add(layer);
                    loaded = true;
                }
                return true;
            }
            else
            {
                return loadLayers();
            }
        }
        else
            return true;
    }

    /**
     * find layer with the given zone and level
     */
    public final MapLayer findLayer(int zone, int level)
    {
        MapLayer layer = null;
        if (layers != null)
        {
            for(int i = 0; i < layers.size(); i++)
            {
                layer = layers.get(i);
                // Returns the lowest-order layer with that zone and level, since layers are kept
                // sorted by order.
                if (layer.containsTile(zone,level))
                    return layer;
            }
        }
        return null;
    }

    /**
     * find loaded layers containing location
     */
    public final ArrayList<MapLayer> layersAt(GeoPoint location)
    {
        // Never null; the list is empty when no layers are loaded or none contains the point.
        ArrayList<MapLayer> lrs = new ArrayList<MapLayer>();
        MapLayer layer = null;
        if (layers != null)
        {
            for(int i = 0; i < layers.size(); i++)
            {
                layer = layers.get(i);
                if (layer.containsPoint(location))
                    lrs.add(layer);
            }
        }
        return lrs;
    }

    public final MapLayer addLayer(int zone, int level, int order)
    {
        MapLayer layer = new MapLayer(zone, level, order);

        int idx = 0;
        if (layers == null)
        {
            layers = new ArrayList<MapLayer>(5);
        }
        else
        {
            // Inserts before the first layer whose order is not lower, so a new layer goes ahead
            // of existing layers with the same order. For example, orders 1, 3, 5 plus a new 3
            // give 1, 3 (new), 3, 5.
            while(idx < layers.size() && layers.get(idx).getOrder() < order)
                idx++;
        }
        layers.add(idx, layer);
        return layer;
    }

    private MapLayer insertLayer(MapLayer layer)
    {
        int idx = 0;
        if (layers == null)
        {
            layers = new ArrayList<MapLayer>(5);
        }
        else
        {
            // Same ordered insert as addLayer, applied to an already built layer.
            while(idx < layers.size() && layers.get(idx).getOrder() < layer.getOrder())
                idx++;
        }
        layers.add(idx, layer);
        return layer;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final int getProviderId()
    {
        return 1;
    }

    @Override
    public final int getMaxZoom()
    {
        return 1;
    }

    @Override
    public final int getZoom()
    {
        return id;
    }

    @Override
    public final boolean isCacheEnabled()
    {
        return kind != 0;
    }

    @Override
    public final void setUrlTemplate(String urlTemplate)
    {
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    @Override
    public final void setUserAgent(String agent)
    {
    }

    @Override
    public final Point toScreenPoint(float x, float y, Point point)
    {
        if (point == null)
            point = new Point();
        // The cast truncates toward zero, so 479 gives 1 while -100 gives 0, the same index as
        // 100.
        point.x = (int)(x / 240.0F);
        point.y = (int)(y / 240.0F);
        return point;
    }

    @Override
    public final boolean isTileVisible(int tileWidth, int tileHeight)
    {
        // Records the view size and returns true only when it differs from the previous call. A
        // first call with 0 by 0 returns false, since both fields start at 0.
        if (viewX == tileWidth && viewY == tileHeight)
        {
            return false;
        }
        else
        {
            viewX = tileWidth;
            viewY = tileHeight;
            return true; //tile size has changed!!!
        }
    }

    //adds the tile to the active layer
    @Override
    public final void addTile(MapTile tile)
    {
        MapLayer layer = activeLayer;
        // Does nothing until setLevel has chosen an active layer.
        if (layer != null && tile != null)
            layer.addTile(tile);
    }

    @Override
    public int hashCode()
    {
        // Built from x, kind and y, like equals; id, name and directory are ignored, so scales
        // with different directories can be equal.
        int hash = 31 + x;
        hash = 31 * hash + kind;
        return 31 * hash + y;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScaleKK other = (ScaleKK)obj;
        if (x != other.x)
            return false;
        if (kind != other.kind)
            return false;

        return y == other.y;
    }

    @Override
    public final GeoPoint tileToGeo(int x, int y)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.tileCenter(x, y):null;
    }

    @Override
    public final int lonToTileX(double lon)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.lonToColumn(lon):0;
    }

    @Override
    public final int latToTileY(double lat)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.latToRow(lat):0;
    }

    @Override
    public final int getTileWidth()
    {

        return viewX;
    }

    @Override
    public final int getTileHeight()
    {

        return viewY;
    }

    @Override
    public final void setName(String name)
    {
    }

    @Override
    public final void setAttribution(String attribution)
    {
    }

    @Override
    public final void setCopyright(String copyright)
    {

    }

    @Override
    public final double getOffset()
    {
        MapLayer layer = activeLayer;
        // Degrees of longitude per pixel of the active layer.
        return layer!=null? layer.getLonStep()/240.0:0;
    }

    @Override
    public final String getUrl()
    {
        return null;
    }

    public final boolean isLoaded()
    {

        return loaded;
    }
    
    public final int getActiveLevel()
    {
        // Returns the active layer's order, not its level; currentLevel returns the level, or -1
        // when there is no active layer.
        return activeLayer!=null?activeLayer.getOrder():0;
    }
    
    private final MapLayer findLayerByLevel(int level)
    {
        MapLayer layer = null;
        if (layers != null)
        {
            for(int i = 0; i < layers.size(); i++)
            {
                layer = layers.get(i);
                // Returns the first layer in order with that level; zone is not compared.
                if (layer.getLevel()==level)
                    return layer;
            }
        }
        return null;
    }

    @Override
    final public double toPixelCoordinate(double coord, double block, float scale)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.pixelDistance(coord, block, scale):0;
    }

    @Override
    final public GeoPoint screenToGeo(float x, float y)
    {
        MapLayer layer = activeLayer;
        return layer!=null? layer.toGeo(x, y, null):null;
    }

    @Override
    final public PointF toScreenPointF(LocationProvider location)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.toScreenPointF(location, null):null;
    }

    final public MapTile tileAt(GeoPoint location)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.findTile(location):null;
    }

    final public MapTile tileAtPoint(GeoPoint location)
    {
        // Unlike tileAt, this searches every layer in order, not just the active one, and returns
        // the first tile found.
        MapTile tile = null;
        MapLayer layer = null;
        if (layers != null)
        {
            for(int i = 0; i < layers.size(); i++)
            {
                layer = layers.get(i);
                if (layer.containsPoint(location))
                {
                    tile = layer.findTile(location);
                    if (tile!=null)
                        return tile;
                }
            }
        }
        return null;
    }

    @Override
    final public MapTile getTileAt(int x, int y)
    {
        MapLayer layer = activeLayer;
        return layer!=null?layer.getTile(x, y):null;
    }

    final public int currentLevel()
    {
        return activeLayer !=null? activeLayer.getLevel():-1;
        
    }

    final public boolean setLevel(int level)
    {
        MapLayer layer = activeLayer;
        // Reassigns whenever there is no active layer or its level differs. It returns true even
        // when no layer has that level and activeLayer becomes null.
        if (layer!=null?layer.getLevel()!=level:true)
        {
            activeLayer = findLayerByLevel(level);
            return true;
        }
        else
            return false;
    }

    final public boolean hasActiveLayer()
    {
        return activeLayer!=null;
    }

    @Override
    final public int getTileIndexAt(LocationProvider location, float scale, int width)
    {
        // width is passed to offsetX as its halfWidth.
        MapLayer layer = activeLayer;
        // Only at zoom level 1; passes longitude to offsetX. Integer.MIN_VALUE means no offset is
        // available.
        return (layer!=null)?(location!=null?location.getZoomLevel()==1?layer.offsetX(location.getLongitude(), scale, width):Integer.MIN_VALUE:Integer.MIN_VALUE):Integer.MIN_VALUE;
    }

    @Override
    final public int getTileIndexForView(LocationProvider location, float scale, int height)
    {
        // height is passed to offsetY as its halfHeight; outside zoom level 1 the result is
        // Integer.MIN_VALUE, as in getTileIndexAt.
        MapLayer layer = activeLayer;
        // Passes latitude to offsetY.
        return (layer!=null)?(location!=null?location.getZoomLevel()==1?layer.offsetY(location.getLatitude(), scale, height):Integer.MIN_VALUE:Integer.MIN_VALUE):Integer.MIN_VALUE;
    }

    final public void deleteTile(MapTile tile, int level)
    {
        MapLayer layer = findLayerByLevel(level);
        if (layer!=null && tile!=null)
        {
            // The tile file is looked for directly in the scale directory, with a ".dat" suffix.
            // The tile is removed from the layer whether or not a file existed.
            File file = new File(directory+tile.getName()+".dat");
            if (file.exists())
            {
                file.delete();
            }
            layer.removeTile(tile);
        }
    }

    @Override
    final public boolean containsPoint(GeoPoint location)
    {
        // Reports every point as covered, regardless of which layers are loaded.
        return true;
    }

    @Override
    public final double getScale()
    {
        return 0;
    }

}
