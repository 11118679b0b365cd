/*
 * Defines what a map projection provides: conversions between geographic points, screen positions,
 * pixels and tile indexes, lookup and storage of tiles, and provider settings such as name, URL
 * template, attribution and user agent.
 */
package com.talratec.android.tracker.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;

public interface MapProjection {
    public double getScale();
    public double toPixelCoordinate(double value, double origin, float scale);
    public double getOffset();
    /**
     * Copied into each MapTileRequest as its zoom.
     */
    public int getZoom();
    public PointF toScreenPointF(LocationProvider point);
    public int lonToTileX(double longitude);
    public int latToTileY(double latitude);

    public int getTileIndexAt(LocationProvider point, float scaling, int offset);
    public int getTileIndexForView(LocationProvider location, float scaling, int offset);
    public MapTile getTileAt(int tX, int tY);
    public void addTile(MapTile result);
    public String getName();
    public void setName(String name);
    public String getUrl();
    public void setUrlTemplate(String url);
    public int getMaxZoom();
    public Point toScreenPoint(float x, float y, Point result);
    public GeoPoint screenToGeo(float x, float y);
    public boolean isTileVisible(int x, int y);
    public boolean isOnline();
    public boolean isCacheEnabled();
    public void setAttribution(String text);
    public void setUserAgent(String text);
    public void setCopyright(String text);
    public boolean equals(Object obj);
    public int getTileSizePx();
    public int getTileHeight();
    public int getTileWidth();
    /**
     * MapTileRequest switches on this id to choose how finely it rounds coordinates, and for id 1
     * it casts the projection to ScaleKK, so an implementation returning 1 must be one.
     */
    public int getProviderId();
	public GeoPoint tileToGeo(int tX, int tY);
	public boolean containsPoint(GeoPoint point);

}
