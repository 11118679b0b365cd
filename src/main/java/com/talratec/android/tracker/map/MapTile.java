/*
 * Describes one map tile by name, grid position (tileX, tileY), bounding box and an optional
 * centre point, together with state flags used while tiles are loaded and drawn. Tiles can be
 * parcelled between components and also declare Serializable. Identity rests on name and grid
 * position only, so equals and hashCode match tiles whatever their flags or bounds. buildFilePath
 * maps a format version to a relative file path, and tileKey and boundsKey produce string keys
 * from the coordinates and the box.
 */
package com.talratec.android.tracker.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.map.kkwmts.KkLayerCodes;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.io.Serializable;

public class MapTile implements Parcelable, Serializable
{
    /**
     * Rebuilds tiles through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<MapTile> CREATOR = new Parcelable.Creator<MapTile>() {

        @Override
        public final MapTile[] newArray(int i)
        {
            return new MapTile[i];
        }

        @Override
        public final MapTile createFromParcel(Parcel parcel)
        {
            return new MapTile(parcel);
        }

    };
    private double latitude;
    private double longitude;
    private String name;
    public BoundingBox bounds;
    private int tileX;
    private int tileY;
    private boolean loaded;
    private boolean drawn;
    private boolean visible;
    private boolean dirty;
    private boolean pinned;
    private boolean queued;
    private boolean failed;

    public MapTile(double lat, double lon, BoundingBox bbox, String name, int x, int y)
    {
        loaded = false;
        drawn = false;
        visible = false;
        dirty = false;
        pinned = false;
        queued = false;
        failed = false;
        bounds = null;
        this.name = null;
        latitude = lat;
        longitude = lon;
        bounds = bbox;
        this.name = name;
        tileX = x;
        tileY = y;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. pinned, queued and failed are
     * not parcelled, so they always come back false.
     */
    public MapTile(Parcel parcel)
    {
        loaded = false;
        drawn = false;
        visible = false;
        dirty = false;
        pinned = false;
        queued = false;
        failed = false;
        name = parcel.readString();
        bounds = (BoundingBox)parcel.readParcelable(BoundingBox.class.getClassLoader());
        tileX = parcel.readInt();
        tileY = parcel.readInt();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        boolean flag;
        // Booleans travel as ints; only 1 reads as true, and any other value reads as false.
        if(parcel.readInt() == 1)
            flag = true;
        else
            flag = false;
        loaded = flag;
        if(parcel.readInt() == 1)
            flag = true;
        else
            flag = false;
        drawn = flag;
        if(parcel.readInt() == 1)
            flag = true;
        else
            flag = false;
        visible = flag;
        if(parcel.readInt() == 1)
            flag = true;
        else
            flag = false;
        dirty = flag;
    }

    /**
     * Used when no centre point is known; latitude and longitude start at 0.
     */
    public MapTile(BoundingBox bbox, String name, int x, int y)
    {
        loaded = false;
        drawn = false;
        visible = false;
        dirty = false;
        pinned = false;
        queued = false;
        failed = false;
        latitude = 0.0D;
        longitude = 0.0D;
        bounds = bbox;
        this.name = name;
        tileX = x;
        tileY = y;
    }

    @Override
    public final int describeContents()
    {
        // Returns 0 because the tile writes no file descriptors into the parcel.
        return 0;
    }

    /**
     * Returns null for an unknown version, or for version 1 with a level or extent of 0 or less or
     * a null name.
     */
    public final String buildFilePath(int version, int region, int level, int extent)
    {
        StringBuilder stringbuilder = new StringBuilder();
        switch(version)
        {
        case 1:
            if(level <= 0 || extent <= 0 || name == null)
                return null;
            // Example: level 12, extent 256 and name "a" give the region's layer code followed by
            // "12_256/a.dat".
            stringbuilder.append(KkLayerCodes.toLayerCode(region)).append(level).append("_").append(extent).append("/").append(name).append(".dat");
            break;

        case 2:
        case 4:
        case 5:
        case 7:
        case 10:
        case 11:
        case 12:
            stringbuilder.append(name).append(".dat");
            break;

        case 3:
        case 6:
        case 8:
        case 9:
        case 13:
        case 14:
            // Example: tileX 5 and tileY 9 give "5/9.dat".
            stringbuilder.append(tileX).append("/").append(tileY).append(".dat");
            break;

        default:
            return null;
        }
        return stringbuilder.toString();
    }

    @Override
    public final String toString()
    {
        // May return null when the tile was built without a name.
        return name;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(name);
        parcel.writeParcelable(bounds, i);
        parcel.writeInt(tileX);
        parcel.writeInt(tileY);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeInt(loaded ? 1 : 0);
        parcel.writeInt(drawn ? 1 : 0);
        parcel.writeInt(visible ? 1 : 0);
        parcel.writeInt(dirty ? 1 : 0);
    }

    @Override
    public int hashCode()
    {
        // Hashes only the fields equals compares, treating a null name as 0, so equal tiles always
        // share a hash.
        return ((31 + (name != null ? name.hashCode() : 0)) * 31 + tileX) * 31 + tileY;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(!(obj instanceof MapTile))
            return false;
        MapTile maptile = (MapTile)obj;
        // Two null names count as equal, which matches the hashCode treatment.
        if(name == null)
        {
            if(maptile.name != null)
                return false;
        } else
        if(!name.equals(maptile.name))
            return false;
        if(tileX != maptile.tileX)
            return false;
        return tileY == maptile.tileY;
    }

    public static final String boundsKey(BoundingBox bbox)
    {
        // Joins the encoded west, south, east and north edges with underscores; bbox must not be
        // null.
        return (new StringBuffer()).append(MeasureUtils.encodeDouble(bbox.getWest())).append('_').append(MeasureUtils.encodeDouble(bbox.getSouth())).append('_').append(MeasureUtils.encodeDouble(bbox.getEast())).append('_').append(MeasureUtils.encodeDouble(bbox.getNorth())).toString();
    }

    public final int getTileX()
    {
        return tileX;
    }

    public final int getTileY()
    {
        return tileY;
    }

    public final void setLoaded(boolean flag)
    {
        loaded = flag;
    }

    public final void setDirty(boolean flag)
    {
        dirty = flag;
    }

    public final String getName()
    {
        return name;
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    public final void setDrawn(boolean flag)
    {
        drawn = flag;
    }

    public final void setVisible(boolean flag)
    {
        visible = flag;
    }

    public final String tileKey()
    {
        // Example: tile 5, 9 gives "5_9"; the name is left out, so tiles with different names at
        // the same grid position share this key.
        return (new StringBuilder()).append(tileX).append("_").append(tileY).toString();
    }

    public final boolean isDrawn()
    {
        return drawn;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setPinned(boolean flag)
    {
        pinned = flag;
    }

    public final void setQueued(boolean flag)
    {
        queued = flag;
    }

    public final boolean isFailed()
    {
        return failed;
    }

    public final void markFailed()
    {
        // Once set, failed cannot be cleared through these methods, and it is lost when the tile
        // is parcelled.
        failed = true;
    }
}
