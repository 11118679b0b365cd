/*
 * Holds one layer of a tiled map: a grid of equal-sized tiles keyed by column and row, the union
 * of their bounds, and an origin at the top-left corner of the first tile. Tiles come from file
 * names through loadTiles or one at a time through addTile. The first tile fixes the origin and
 * the tile size in degrees, and later tiles are placed on the grid relative to it. The converters
 * map longitude and latitude to column and row, and screen pixels to coordinates and back, at 240
 * pixels per tile. The layer can be sent through a Parcel, whose fields are written and read in
 * one fixed order.
 */
package com.talratec.android.tracker.map.kkwmts;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.map.MapTile;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class MapLayer implements Parcelable, Serializable
{
    //bounding box of all tiles of the layer
    private BoundingBox bounds = null;
    private GeoPoint origin; //origin of the layer, set when the first tile is added

    /**
     * zone, level and order stay -1 until a constructor sets them; containsTile treats -1 as
     * unset.
     */
    private int zone = -1;
    private int level = -1;

    private int order = -1;

    //collection of loaded or added tiles
    private Hashtable<String, MapTile> tiles = null;
    /**
     * Width and height of one tile in degrees; the grid and pixel conversions divide by them, so a
     * first tile must set them before any conversion.
     */
    private double lonStep = 0;
    private double latStep = 0;
    
    public static final Parcelable.Creator<MapLayer> CREATOR = 
            new Parcelable.Creator<MapLayer>()
    {
        @Override
        public MapLayer createFromParcel(Parcel in)
        {
            return new MapLayer(in);
        }

        @Override
        public MapLayer[] newArray(int size)
        {
            return new MapLayer[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        int i = 0;
        Enumeration<String> keys = null;

        // The fields must be read back in the same order by MapLayer(Parcel).
        out.writeParcelable(bounds, flags);
        out.writeInt(zone);
        out.writeInt(level);
        out.writeInt(order);

        // The Hashtable is flattened into parallel key and value arrays so the reading constructor
        // can rebuild it pair by pair.
        int len = tiles.size();
        String[] tileKeys = new String[len];
        MapTile[] tileValues = new MapTile[len];
        keys = tiles.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            tileKeys[i] = key;
            tileValues[i] = tiles.get(key);
            i++;
        }
        out.writeInt(len);
        out.writeStringArray(tileKeys);
        out.writeArray(tileValues);
        out.writeDouble(lonStep);
        out.writeDouble(latStep);
        out.writeParcelable(origin, flags);
    }

    public MapLayer(Parcel in)
    {
        // Reads the fields back in the order writeToParcel wrote them; the tile count comes before
        // the arrays so the key array can be sized.
        bounds = in.readParcelable(BoundingBox.class.getClassLoader());
        zone = in.readInt();
        level = in.readInt();
        order = in.readInt();
        tiles = new Hashtable<String, MapTile>();
        int len = in.readInt();
        String[] tileKeys = new String[len];
        in.readStringArray(tileKeys);
        Object[] tileValues = in.readArray(MapTile.class.getClassLoader());
        for(int i = 0; i < len; i++)
        {
            tiles.put(tileKeys[i], (MapTile)tileValues[i]);
        }
        lonStep = in.readDouble();
        latStep = in.readDouble();
        origin = in.readParcelable(GeoPoint.class.getClassLoader());
    }

    public MapLayer(int zone, int level, int order)
    {
        this.zone = zone;
        this.level = level;
        this.order = order;
        this.tiles = new Hashtable<String, MapTile>();
    }

    public final boolean addTile(MapTile tile)
    {
        if (tiles == null)
            tiles = new Hashtable<String, MapTile>();
        // Only the first tile added sets the origin, at its top-left corner.
        if (origin == null)
            setOrigin(tile.bounds.getTopLeft());
        // Unlike loadTiles, every added tile overwrites the tile size, so the grid assumes all
        // tiles have the same size.
        lonStep = tile.bounds.getWidth();
        latStep = tile.bounds.getHeight();
        extendBounds(tile.bounds);
        // Returns true when a tile with the same key was already present and has been replaced.
        return tiles.put(tile.tileKey(),tile) != null; //tile origin as key
    }

    public final void removeTile(MapTile tile)
    {
        if (tile!=null)
            tiles.remove(tile.tileKey());
    }

    public final MapTile getTile(int x, int y)
    {
        // Builds the key in the same 'x_y' form that tiles are stored under; for example, column 3
        // and row -1 give "3_-1".
        String tileKey = x +"_"+y;
        if (tiles.containsKey(tileKey))
            return tiles.get(tileKey);
        else
            return null;
    }

    final public int loadTiles(String[] tileNames)
    {
        BoundingBox bnds = null;
        MapTile tile = null;

        // A null array returns -1; otherwise the result is the total number of tiles in the layer,
        // including tiles loaded earlier.
        if (tileNames==null)
            return -1;
        for(String tileName:tileNames)
        {
            if (tileName!=null)
            {
                //file names write the minus sign as 'n'
                String coords = tileName.replace('n', '-');
                // A name holds four '_'-separated fields: west, north, south and east. The last
                // field ends at the next '.', and each field is decoded with
                // MeasureUtils.decodeDouble.
                int start = 0;
                int end = coords.indexOf('_', start);
                //west
                double bWest = MeasureUtils.decodeDouble(coords.substring(start, end));
                start = end + 1;
                end = coords.indexOf('_', start);
                //north
                double bNorth = MeasureUtils.decodeDouble(coords.substring(start, end));
                start = end + 1;
                end = coords.indexOf('_', start);
                //south
                double bSouth = MeasureUtils.decodeDouble(coords.substring(start, end));
                start = end + 1;
                end = coords.indexOf('.', start);
                //east
                double bEast = MeasureUtils.decodeDouble(coords.substring(start, end));
                // BoundingBox takes the edges in north, south, east, west order, not in the order
                // they appear in the name.
                bnds = new BoundingBox(bNorth, bSouth, bEast, bWest);
            }
            // Drops the last four characters, such as a dot and a three-letter extension, to get
            // the tile name.
            tileName = tileName.substring(0, tileName.length() - 4);
            // The first tile ever loaded becomes column 0, row 0 and fixes the origin and tile
            // size. Later tiles get their column and row from their west and north edges, measured
            // from that origin.
            if (origin == null)
            {
                setOrigin(bnds.getTopLeft());
                tile = new MapTile(bnds, tileName, 0, 0);
                lonStep = bnds.getWidth();
                latStep = bnds.getHeight();
            }
            else
            {
                int xIdx = lonToColumn(bnds.getWest());
                int yIdx = latToRow(bnds.getNorth());
                tile = new MapTile(bnds, tileName,xIdx, yIdx);
            }
            extendBounds(bnds);
            tiles.put(tile.tileKey(),tile);  //tile key 'x_y'
        }
        return tiles.size();
    }

    private final void extendBounds(BoundingBox bnds)
    {
        // The first box is copied so that extending the layer bounds later does not change that
        // tile's own bounds.
        if (bounds == null)
        {
            bounds = new BoundingBox(bnds); //create duplicate!!!
        }
        else
        {
            bounds.extend(bnds);
        }
    }

    //falls back to the center of the layer bounds when no point is given
    private final void setOrigin(GeoPoint center)
    {
        if (origin == null)
        {
            // With no point given, the centre of the current bounds is used; if both are missing,
            // the origin stays null.
            GeoPoint or = (center == null && bounds != null ? bounds.getCenter() : center);
            if (or != null)
                origin = or;
        }
    }

    public final MapTile findTile(GeoPoint location)
    {
        // The layer bounds reject points outside all tiles before the linear scan. Among
        // overlapping tiles, the one met first in the Hashtable's unspecified order wins.
        if (bounds != null && bounds.contains(location))
        {
            MapTile tile = null;
            Enumeration<MapTile> tilesEnum = tiles.elements();
            while(tilesEnum.hasMoreElements())
            {
                tile = tilesEnum.nextElement();
                if (tile.bounds.contains(location))
                    return tile;
                else
                    tile = null;
            }
        }
        return null;
    }

    public final int getOrder()
    {
        return order;
    }

    public final boolean containsPoint(GeoPoint location)
    {
        // False for a null location, or for a layer that has no bounds yet.
        if (location==null?false:(bounds==null?false:bounds.contains(location)))
            return true;
        else
            return false;
    }

    /**
     * A name such as "X7_2/rest" gives the zone that KkLayerCodes.parseLayerCode returns for "X",
     * level 7 and order 2; text after '/' is ignored. A missing '_' or a non-numeric level or
     * order throws and gives null, and so does a level of 0 or less or a negative order.
     */
    public static final synchronized MapLayer parseLayer(String name)
    {
        MapLayer layer = null;
        if (name!=null)
        {
            int zone = -1;
            int level = -1;
            int order = -1;

            try
            {
                String lname = name.substring(0, name.indexOf('_'));
                zone = KkLayerCodes.parseLayerCode(String.valueOf(lname.charAt(0)));
                level = Integer.parseInt(lname.substring(1));
                int pos = name.indexOf('/');
                order = Integer.parseInt(name.substring(lname.length() + 1, pos < 0 ? name.length() : pos));
                if (level > 0 && order >= 0)
                    layer = new MapLayer(zone,level,order);
            }
            catch(Exception e)
            {
                return null; //invalid layer
            }
        }
        return layer;
    }

    /**
     * get horizontal tile index of a longitude.
     * @return   tile index, 0 when the layer has no origin
     */
    public final int lonToColumn(double lon)
    {
        double columnD; //column as a fraction, rounded to the nearest index
        if (origin!=null)
        {
            // Rounds half away from zero. With origin longitude 20 and lonStep 0.5, longitude 21.3
            // gives 2.6 and column 3, while 19.3 gives -1.4 and column -1.
            columnD = (lon-origin.getLongitude())/lonStep;
            if (columnD <0)
                return (int)(columnD-0.5);
            else
                return (int)(columnD+0.5);
        }
        else
            return 0;
    }

    /**
     * get vertical tile index of a latitude
     * @return tile index, 0 when the layer has no origin
     */
    public final int latToRow(double lat)
    {
        double rowD;
        if (origin!=null)
        {
            // Rows grow southward from the origin: origin latitude 62, latStep 0.25 and latitude
            // 61.5 give 2.0, which is row 2.
            rowD = (origin.getLatitude() - lat)/latStep;
            if (rowD <0)
                return (int)(rowD-0.5);
            else
                return (int)(rowD+0.5);
        }
        else
            return 0;
    }

    final public PointF toScreenPointF(LocationProvider location, PointF point)
    {
        PointF screenCoords = new PointF();
        // Positions are measured from MapConstants.CENTER_FINLAND, not from the layer origin, at
        // 240 pixels per tile; a location that converts to null gives null.
        GeoPoint pos = CoordinateConverter.toWgs84(location);

        if (pos!=null)
        {
            //vertical or latitude coordinate, MapView coordinate origin on top
            screenCoords.y  = (float)((MapConstants.CENTER_FINLAND.getLatitude() - pos.getLatitude())/latStep*240.0);
            //horizontal or longitude
            screenCoords.x  = (float)((pos.getLongitude()-MapConstants.CENTER_FINLAND.getLongitude())/lonStep*240.0);

            return screenCoords;
        }
        else
        {
            return null;
        }
    }

    final public GeoPoint toGeo(float x, float y, GeoPoint point)
    {
        GeoPoint gp = new GeoPoint(0,0);
        // Inverts the toScreenPointF formula: y 480 with latStep 0.25 gives a latitude 0.5 degrees
        // below that of CENTER_FINLAND.
        gp.setLatitude(MapConstants.CENTER_FINLAND.getLatitude() - latStep*y/240.0);
        gp.setLongitude(MapConstants.CENTER_FINLAND.getLongitude() + lonStep*x/240.0);
        return gp;
    }

    public final int offsetX(double xPov, float scale, int halfWidth)
    {
        // The CENTER_FINLAND terms cancel, leaving (xPov minus origin longitude) / lonStep * 240 *
        // scale minus halfWidth * 240 * scale, truncated toward zero. For example, origin 20,
        // lonStep 0.5, xPov 21, scale 1 and halfWidth 1 give 480 - 240 = 240. Without an origin
        // the result is Integer.MIN_VALUE.
        if (origin!=null)
            return (int)(scale*((MapConstants.CENTER_FINLAND.getLongitude() - origin.getLongitude()-(MapConstants.CENTER_FINLAND.getLongitude()-xPov))/(lonStep)*240.0) - halfWidth*240*scale);
        else
            return Integer.MIN_VALUE;
    }

    public final int offsetY(double yPov, float scale, int halfHeight)
    {
        // This reduces to (origin latitude minus yPov) / latStep * 240 * scale minus halfHeight *
        // 240 * scale, so pixel y grows southward.
        if (origin!=null)
            return (int)(scale*((origin.getLatitude() - MapConstants.CENTER_FINLAND.getLatitude()+(MapConstants.CENTER_FINLAND.getLatitude()-yPov))/(latStep)*240.0) - halfHeight*240*scale);
        else
            return Integer.MIN_VALUE;
    }

    public final double getLonStep()
    {
        return lonStep;
    }

    public final double pixelDistance(double startY, double startX, float scale)
    {
        // The CoordinateConverter result is divided by the degrees of longitude per pixel (lonStep
        // / 240) and then multiplied by scale.
        double lonDiff =  CoordinateConverter.metersToLongitude(startY, startX);

        return lonDiff/(lonStep/240.0)*scale;//in pixels
    }

    public final GeoPoint tileCenter(int x, int y)
    {
        // Needs an origin, so at least one tile must be in the layer; the extra half step moves
        // from the tile's top-left corner to its centre.
        GeoPoint pos = new GeoPoint(origin.getLatitude()-y*latStep-0.5*latStep,
                origin.getLongitude()+x*lonStep+0.5*lonStep);
        return pos;
    }

    public final boolean containsTile(int zone, int level)
    {
        // Never matches while this layer's zone or level is still -1.
        return this.zone == -1 || this.level == -1 ?false:(zone==this.zone&&level==this.level);

    }

    final public int getLevel()
    {
        return level;
    }

    @Override
    public int hashCode()
    {
        // Uses level, order and zone, the same fields equals compares; bounds and tiles are
        // ignored, so layers with different tiles can be equal.
        int hash = 31 + level;
        hash = 31 * hash + order;

        return 31 * hash + zone;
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
        MapLayer other = (MapLayer)obj;
        if (level != other.level)
            return false;
        if (order != other.order)
            return false;

        return zone == other.zone;
    }


}
