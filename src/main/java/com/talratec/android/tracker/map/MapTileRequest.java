/*
 * Describes one tile request: a request id and sequence, the tile or its indexes, a point rounded
 * to the provider's precision, the zoom and provider id, and several status markers. The public
 * constructors differ in request type (tiled, batch or direct) and in whether tile indexes are
 * passed in, taken from an existing MapTile, or computed by the projection. Each marker lives in
 * its own int field that a mark or set method overwrites and an is method compares against one
 * value. The Parcel constructor and writeToParcel must keep one field order, and equality uses
 * requestId alone.
 */
package com.talratec.android.tracker.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.map.kkwmts.ScaleKK;
import com.talratec.android.tracker.utils.GeoPoint;

import java.io.Serializable;

public class MapTileRequest implements Parcelable, MapConstants, Serializable {

	/**
	 * Written to and read from the Parcel, so an instance rebuilt from a Parcel keeps its
	 * requestId.
	 */
	private int requestId = -1;

	/**
	 * Stored, parcelled and returned by getSequence; equality ignores it.
	 */
	private int sequence = -1;
	
	/**
	 * Builds a tiled request (type 8) for tile indexes supplied by the caller rather than computed
	 * from the point.
	 */
	public MapTileRequest(final int requestId, final int seq, final MapProjection projection, final GeoPoint point, final int indX, final int indY, final boolean forced) {
		this.requestId = requestId;
		this.sequence = seq;
		this.requestType = 8;
		double geoLat = 0;
		double geoLon = 0;
		// Round the coordinates to the precision used by the provider
		switch (projection.getProviderId()) {
			case 1:
	    		// Provider 1 must be a ScaleKK or this cast throws; its x, y and zoom are kept in
	    		// scaleA, scaleB and scaleC, which stay -1 for every other provider.
	    		final ScaleKK tScale = (ScaleKK) projection;
	    		this.scaleA = tScale.getX();
	    		this.scaleB = tScale.getY();
	    		this.scaleC = tScale.getZoom();
		        // Rounds to seven decimals by adding half of the last kept digit and truncating
		        // through the long cast: 60.12345678 + 0.00000005 = 60.12345683, times 10^7 is
		        // 601234568.3, cut to 601234568, giving 60.1234568.
		        final double x = (long) ((point.getLatitude() + 0.00000005) * 10000000);
		        geoLat = x / 10000000;
		        final double y = (long) ((point.getLongitude() + 0.00000005) * 10000000);
		        geoLon = y / 10000000;
				break;
			case 2:
			case 4:
			case 5:
			case 7:
			case 12:
				// Same rounding to three decimals: 64.9333333 + 0.0005 = 64.9338333, times 1000 is
				// 64933.83, cut to 64933, giving 64.933.
				final double lat = (long) ((point.getLatitude() + 0.0005) * 1000);
	        	geoLat = lat / 1000;
		        final double lon = (long) ((point.getLongitude() + 0.0005) * 1000);
	        	geoLon = lon / 1000;
				break;
			case 3:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
				final double lat2 = (long) ((point.getLatitude() + 0.00000005) * 10000000);
				geoLat = lat2 / 10000000;
		        final double lon2 = (long) ((point.getLongitude() + 0.00000005) * 10000000);
		        geoLon = lon2 / 10000000;
				break;
		}
		if (this.point == null)
			this.point = new GeoPoint(geoLat, geoLon);
		this.tileScale = projection.getZoom();
		this.tileType = projection.getProviderId();
		// The new MapTile gets only the caller's indexes; its other two arguments are null.
		this.tile = new MapTile(null, null, indX, indY);
		this.fromCache = false;
		this.forced = forced;
	}

	/**
	 * Builds a batch request (type 2) from an existing tile whose bounds origin supplies the
	 * point, so tile and tile.bounds must be non-null; the forced field keeps its default false.
	 */
	public MapTileRequest(final int requestId, final int seq, final MapTile tile,
			final MapProjection projection) {
		this.requestId = requestId;
		this.sequence = seq;
		this.requestType = 2;
		this.tileScale = projection.getZoom();
		this.tileType = projection.getProviderId();
		this.tile = tile;
		double geoLat = 0;
		double geoLon = 0;
		// Round the coordinates to the precision used by the provider
		switch (projection.getProviderId()) {
			case 1:
	    		final ScaleKK tScale = (ScaleKK) projection;
	    		this.scaleA = tScale.getX();
	    		this.scaleB = tScale.getY();
	    		this.scaleC = tScale.getZoom();
	    		final double x = (long) ((this.tile.bounds.getOrigin().getLatitude() + 0.00000005) * 10000000);
	    		geoLat = x / 10000000;
		        final double y = (long) ((this.tile.bounds.getOrigin().getLongitude() + 0.00000005) * 10000000);
	    		geoLon = y / 10000000;
	    		break;
			case 2:
			case 4:
			case 5:
			case 7:
			case 12:
				final double lat = (long) ((this.tile.bounds.getOrigin().getLatitude() + 0.0005) * 1000);
	    		geoLat = lat / 1000;
		        final double lon = (long) ((this.tile.bounds.getOrigin().getLongitude() + 0.0005) * 1000);
	    		geoLon = lon / 1000;
	    		break;
			case 3:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
				final double lat2 = (long) ((this.tile.bounds.getOrigin().getLatitude() + 0.00000005) * 10000000);
				geoLat = lat2 / 10000000;
		        final double lon2 = (long) ((this.tile.bounds.getOrigin().getLongitude() + 0.00000005) * 10000000);
		        geoLon = lon2 / 10000000;
	    		break;
    	}
		if (this.point == null)
			this.point = new GeoPoint(geoLat, geoLon);
		this.fromCache = false;
	}

	/**
	 * Builds a tiled request whose tile indexes come from the projection rather than from the
	 * caller.
	 */
	public MapTileRequest(final int requestId, final int seq, final MapProjection projection, final GeoPoint point, final boolean forced) {
		this.requestId = requestId;
		this.sequence = seq;
		this.requestType = 8;
		double geoLat = 0;
		double geoLon = 0;
		// Round the coordinates to the precision used by the provider
		switch (projection.getProviderId()) {
			case 1:
	    		final ScaleKK tScale = (ScaleKK) projection;
	    		this.scaleA = tScale.getX();
	    		this.scaleB = tScale.getY();
	    		this.scaleC = tScale.getZoom();
		        final double x = (long) ((point.getLatitude() + 0.00000005) * 10000000);
		        geoLat = x / 10000000;
		        final double y = (long) ((point.getLongitude() + 0.00000005) * 10000000);
	    		geoLon = y / 10000000;
				break;
			case 2:
			case 4:
			case 5:
			case 7:
			case 12:
				final double lat = (long) ((point.getLatitude() + 0.0005) * 1000);
	        	geoLat = lat / 1000;
		        final double lon = (long) ((point.getLongitude() + 0.0005) * 1000);
	        	geoLon = lon / 1000;
				break;
			case 3:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
				final double lat2 = (long) ((point.getLatitude() + 0.00000005) * 10000000);
				geoLat = lat2 / 10000000;
		        final double lon2 = (long) ((point.getLongitude() + 0.00000005) * 10000000);
		        geoLon = lon2 / 10000000;
				break;
		}
		if (this.point == null)
			this.point = new GeoPoint(geoLat, geoLon);
		this.tileScale = projection.getZoom();
		this.tileType = projection.getProviderId();
		// Indexes are computed from the unrounded point, so the rounding above has no effect on
		// which tile is chosen.
		final int tX = projection.lonToTileX(point.getLongitude());
		final int tY = projection.latToTileY(point.getLatitude());
		this.tile = new MapTile(null, null, tX, tY);
		this.fromCache = false;
		this.forced = forced;
	}

	/**
	 * Builds a direct request (type 1). The forced argument is stored in fromCache, which the tile
	 * manager reads as zoomToNextLevel.
	 */
	public MapTileRequest(final int requestId, final int seq, final GeoPoint point,
			final MapProjection projection, final boolean forced) {
		this.requestId = requestId;
		this.sequence = seq;
		this.requestType = 1;
		double geoLat = 0;
		double geoLon = 0;
		// Round the coordinates to the precision used by the provider
		switch (projection.getProviderId()) {
			case 1:
	    		final ScaleKK tScale = (ScaleKK) projection;
	    		this.scaleA = tScale.getX();
	    		this.scaleB = tScale.getY();
	    		this.scaleC = tScale.getZoom();
		        final double x = (long) ((point.getLatitude() + 0.00000005) * 10000000);
		        geoLat = x / 10000000;
		        final double y = (long) ((point.getLongitude() + 0.00000005) * 10000000);
	    		geoLon = y / 10000000;
    			break;
			case 2:
			case 4:
			case 5:
			case 7:
			case 12:
				final double lat = (long) ((point.getLatitude() + 0.0005) * 1000);
	        	geoLat = lat / 1000;
		        final double lon = (long) ((point.getLongitude() + 0.0005) * 1000);
	        	geoLon =  lon / 1000;
				break;
			case 3:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
				final double lat2 = (long) ((point.getLatitude() + 0.00000005) * 10000000);
				geoLat = lat2 / 10000000;
		        final double lon2 = (long) ((point.getLongitude() + 0.00000005) * 10000000);
		        geoLon = lon2 / 10000000;
				break;
			}
		if (this.point == null)
			this.point = new GeoPoint(geoLat, geoLon);
		this.tileScale = projection.getZoom();
		this.tileType = projection.getProviderId();
		final int tX = projection.lonToTileX(point.getLongitude());
		final int tY = projection.latToTileY(point.getLatitude());
		this.tile = new MapTile(null, null, tX, tY);
		// The forced field itself keeps its default false in this constructor, so getForced
		// returns false.
		this.fromCache = forced;
	}

	private MapTile tile = null;
	private GeoPoint point = null;
	private int requestType = 1;
	/**
	 * Stays -1 until setResult, setIndexes or setExtent runs; isSuccess is true only for 0.
	 */
	private int status = -1;
	private int tileScale = -1;
	private int tileType = -1;
	/**
	 * Holds the X index after setIndexes or setExtent but the series value after setResult;
	 * getTileX returns whichever was written last.
	 */
	private int tileIndX = -1;
	private int tileIndY = -1;
	/**
	 * Stay -1 unless setExtent runs; they are not written to the Parcel, so a rebuilt copy has -1
	 * again.
	 */
	private int tileExtX = -1;
	private int tileExtY = -1;

	private boolean fromCache = false;
	private int scaleA = -1;
	private int scaleB = -1;
	private int scaleC = -1;
	private boolean forced = false;

	private MapTileRequest() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
	 * added at the same position in the other, or every later value shifts.
	 */
	public MapTileRequest(Parcel in) {
		sequence = in.readInt();
		status = in.readInt();
		tileIndX = in.readInt();
		tileScale = in.readInt();
		tileType = in.readInt();
		requestType = in.readInt();
		point = in.readParcelable(GeoPoint.class.getClassLoader());
		tile = in.readParcelable(MapTile.class.getClassLoader());
		fromCache = (in.readInt() == 1) ? true : false;
		scaleA = in.readInt();
		scaleB = in.readInt();
		scaleC = in.readInt();
		forced = (in.readInt() == 1) ? true : false;
		tileIndY = in.readInt();
		stateType = in.readInt();
		rqstType = in.readInt();
		fetchType = in.readInt();
		errorType = in.readInt();
		resultType = in.readInt();
		requestId = in.readInt();
	}

	/**
	 * Type 2, which setBatch sets, is batch and also counts as direct: the tile manager hands a
	 * batch retry to the downloader.
	 */
	public final boolean isDirect() {
		return (this.requestType == 1) || (this.requestType == 2);
	}

	public final boolean isBatch() {
		return this.requestType == 2;
	}

	public final boolean isPrefetch() {
		return this.stateType == 32;
	}

	public final boolean isCached() {
		return this.rqstType == 64;
	}

	public final boolean isLoading() {
		return this.fetchType == 128;
	}

	public final boolean isResolved() {
		return this.resultType == 512;
	}

	public final boolean isError() {
		return this.errorType == 256;
	}

	/**
	 * Returns "-" when point is null; otherwise the request type and zoom followed by the point
	 * and tile.
	 */
	public final String toString() {
		return this.point != null ? (this.requestType + " "
				+ this.tileScale + " point=" + this.point.toString() + " tile="
				+ this.tile.toString()) : "-";
	}

	public final MapTile getTile() {
		return this.tile;
	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(Parcel out, int flags) {
		out.writeInt(sequence);
		out.writeInt(status);
		out.writeInt(tileIndX);
		out.writeInt(tileScale);
		out.writeInt(tileType);
		out.writeInt(requestType);
		out.writeParcelable(point, flags);
		out.writeParcelable(tile, flags);
		out.writeInt((fromCache) ? 1 : 0);
		out.writeInt(scaleA);
		out.writeInt(scaleB);
		out.writeInt(scaleC);
		out.writeInt((forced) ? 1 : 0);
		out.writeInt(tileIndY);
		out.writeInt(stateType);
		out.writeInt(rqstType);
		out.writeInt(fetchType);
		out.writeInt(errorType);
		out.writeInt(resultType);
		out.writeInt(requestId);
	}

	/**
	 * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<MapTileRequest> CREATOR = new Parcelable.Creator<MapTileRequest>() {
		public MapTileRequest createFromParcel(Parcel in) {
			return new MapTileRequest(in);
		}

		public MapTileRequest[] newArray(int size) {
			return new MapTileRequest[size];
		}
	};

	public final void setResult(final int rStatus, final int series) {
		this.status = rStatus;
		this.tileIndX = series;
	}

	/**
	 * Setting status to 0 makes isSuccess true.
	 */
	public final void setIndexes(final int indX, final int indY) {
		this.status = 0;
		this.tileIndX = indX;
		this.tileIndY = indY;
	}

	public final void setExtent(final int indX, final int indY, final int extX,
			final int extY) {
		this.status = 0;
		this.tileIndX = indX;
		this.tileIndY = indY;
		this.tileExtX = extX;
		this.tileExtY = extY;

	}

	/**
	 * The type values 1, 2, 4, 8 and 16 are distinct bits, but each setter overwrites the field,
	 * so a request holds exactly one type at a time.
	 */
	public final void setDirect() {
		this.requestType = 1;
	}

	public final void setBatch() {
		this.requestType = 2;
	}

	public final void setStreaming() {
		this.requestType = 4;
	}

	public final void setTiled() {
		this.requestType = 8;
	}

	public final void setQueued() {
		this.requestType = 16;
	}

	/**
	 * Nothing in this class clears these markers once set.
	 */
	public final void markPrefetch() {
		this.stateType = 32;
	}

	public final void markError() {
		this.errorType = 256;
	}

	public final void markCached() {
		this.rqstType = 64;
	}

	public final void markLoading() {
		this.fetchType = 128;
	}

	public final boolean isSuccess() {
		return this.status == 0;
	}

	public final int getStatus() {
		return this.status;
	}

	public final int getTileX() {
		return this.tileIndX;
	}

	public final int getTileY() {
		return this.tileIndY;
	}

	public final int getExtentX() {
		return this.tileExtX;
	}

	public final int getExtentY() {
		return this.tileExtY;
	}

	public final boolean isSimpleType() {
		// The non-short-circuit | gives the same result as || here; batch (2) counts as direct but
		// not as simple.
		return (this.requestType == 1)
				| (this.requestType == 4);
	}

	/**
	 * Each marker field starts at 1, meaning unset, and is compared only against its own value
	 * (32, 64, 128, 256 or 512).
	 */
	private int stateType = 1;
	private int rqstType = 1;
	private int fetchType = 1;
	private int errorType = 1;
	private int resultType = 1;

	public final GeoPoint getPoint() {
		return this.point;
	}

	public final void setTile(MapTile tile) {
		this.tile = tile;
	}

	public final boolean isFromCache() {
		return fromCache;
	}

	/**
	 * Returns the zoom taken from projection.getZoom().
	 */
	public final int getSourceType() {
		return this.tileScale;
	}

	public final void setPoint(GeoPoint p) {
		this.point = p;
	}

	public final int getScaleC() {
		return this.scaleC;
	}

	public final int getSequence() {
		return this.sequence;
	}

	/**
	 * Returns the provider id that chose the rounding precision.
	 */
	public final int getSourceKind() {
		return this.tileType;
	}

	public final int getScaleA() {
		return this.scaleA;
	}

	public final int getScaleB() {
		return this.scaleB;
	}

	public final void setScaleC(int scale) {
		this.scaleC = scale;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only requestId, matching equals; id 5 gives 31 * 1 + 5 = 36.
		result = prime * result + (int) requestId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MapTileRequest))
			return false;
		MapTileRequest other = (MapTileRequest) obj;
		// Two requests with the same id are equal even if their tiles or points differ, so sets
		// and maps keyed on requests hold one per id.
		if (requestId != other.requestId)
			return false;
		return true;
	}

	public final boolean getForced() {
		return this.forced;
	}
}
