package com.talratec.android.tracker.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Represents an area in latitude and longitude.
 */
public class BoundingBox implements Parcelable, Serializable {
	
	private double north;
	private double east;
	private double south;
	private double west;
	
	public static final Creator<BoundingBox> CREATOR = new Creator<BoundingBox>() {
		
		@Override
		public BoundingBox createFromParcel(final Parcel parcel) {
			return new BoundingBox(parcel.readDouble(),
				parcel.readDouble(),
				parcel.readDouble(),
				parcel.readDouble());
		}
		
		@Override
		public BoundingBox[] newArray(final int size) {
			return new BoundingBox[size];
		}
	};
	
	/**
	 * @param latitudeNorth  to define box.
	 * @param longitudeEast  to define box.
	 * @param latitudeSouth  to define box.
	 * @param longitudeWest  to define box.
	 */
	public BoundingBox(final double latitudeNorth, final double longitudeEast, final double latitudeSouth, final double longitudeWest) {
		this.north = latitudeNorth;
		this.east  = longitudeEast;
		this.south = latitudeSouth;
		this.west  = longitudeWest;
	}

	/**
	 * @param boundingBox to create a copy from
	 */
	public BoundingBox(final BoundingBox boundingBox) {
		this.north = boundingBox.north;
		this.east  = boundingBox.east;
		this.south = boundingBox.south;
		this.west  = boundingBox.west;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeDouble(this.north);
		dest.writeDouble(this.east);
		dest.writeDouble(this.south);
		dest.writeDouble(this.west);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @param boundingBox to compare with
	 * @return true if they intersects, false otherwise
	 */
	public final boolean intersects(final BoundingBox boundingBox) {
		return !(this.north < boundingBox.south || 
			     this.west  > boundingBox.east || 
			     this.south > boundingBox.north || 
			     this.east  < boundingBox.west);
	}
	
	/**
	 *
	 * @return the center of the bounding box.
	 */
	public final GeoPoint getCenter() {
		return new GeoPoint((this.north + this.south) / 2, (this.east + this.west) / 2);
	}
	
	/**
	 * Calculate the latitude span.
	 *
	 * @return the span.
	 */
	public final double getLatitudeSpan() {
		return Math.abs(this.north - this.south);
	}
	
	/**
	 * Calculate the longitude span.
	 *
	 * @return the span
	 */
	public final double getLongitudeSpan() {
		return Math.abs(this.east - this.west);
	}
	
	/**
	 * @param box to join into this
	 * @return if bounds has been modified
	 */
	public final boolean union(final BoundingBox box) {
		boolean changed = false;
		
		if (box != null) {
			if (box.west < this.west) {
				this.west = box.west;
				changed = true;
			}
			if (box.north > this.north) {
				this.north = box.north;
				changed = true;
			}
			if (box.east > this.east) {
				this.east = box.east;
				changed = true;
			}
			if (box.south < this.south) {
				this.south = box.south;
				changed = true;
			}
		}
		
		return changed;
	}
	
	/**
	 * @param geoPoint to be included in the bounds
	 * @return if bounds has been modified
	 */
	public final boolean include(final GeoPoint geoPoint) {
		boolean changed = false;
		if (geoPoint != null) {
			if (geoPoint.longitude < this.west) {
				this.west = geoPoint.longitude;
				changed = true;
			}
			if (geoPoint.longitude > this.east) {
				this.east = geoPoint.longitude;
				changed = true;
			}
			if (geoPoint.latitude < this.south) {
				this.south = geoPoint.latitude;
				changed = true;
			}
			if (geoPoint.latitude > this.north) {
				this.north = geoPoint.latitude;
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * @return the north
	 */
	public final double getNorth() {
		return this.north;
	}

	/**
	 * @return the south
	 */
	public final double getSouth() {
		return this.south;
	}

	/**
	 * @return the west
	 */
	public final double getWest() {
		return this.west;
	}

	/**
	 * @return the east
	 */
	public final double getEast() {
		return this.east;
	}
	
	/**
	 * Return the left/top corner as geopoint.
	 * 
	 * @return the left/top corner as geopoint.
	 */
	public final GeoPoint getNorthWest() {
		return new GeoPoint(this.north, this.west);
	}
	
	/**
	 * @return the west longitude (left edge).
	 */
	public final double getLeft() {
		return this.west;
	}

	/**
	 * @return the north latitude (top edge).
	 */
	public final double getTop() {
		return this.north;
	}

	/**
	 * @return the west longitude, same as {@link #getLeft()}.
	 */
	public final double getMinX() {
		return this.west;
	}

	/**
	 * @return the north latitude, same as {@link #getTop()}.
	 */
	public final double getMaxY() {
		return this.north;
	}

	/**
	 * @return the north
	 */
	public final double getLatNorth() {
		return this.north;
	}

	/**
	 * @return the south
	 */
	public final double getLatSouth() {
		return this.south;
	}

	/**
	 * @return the west
	 */
	public final double getLonWest() {
		return this.west;
	}

	/**
	 * @return the east
	 */
	public final double getLonEast() {
		return this.east;
	}

	/**
	 * @return the left/top corner, same as {@link #getNorthWest()}.
	 */
	public final GeoPoint getTopLeft() {
		return getNorthWest();
	}

	/**
	 * @return the left/top corner, same as {@link #getNorthWest()}.
	 */
	public final GeoPoint getOrigin() {
		return getNorthWest();
	}

	/**
	 * @return the longitude span, same as {@link #getLongitudeSpan()}.
	 */
	public final double getWidth() {
		return getLongitudeSpan();
	}

	/**
	 * @return the latitude span, same as {@link #getLatitudeSpan()}.
	 */
	public final double getHeight() {
		return getLatitudeSpan();
	}

	/**
	 * @param box to join into this, same as {@link #union(BoundingBox)}
	 * @return if bounds has been modified
	 */
	public final boolean extend(final BoundingBox box) {
		return union(box);
	}

	/**
	 * @param box to join into this, same as {@link #union(BoundingBox)}
	 * @return if bounds has been modified
	 */
	public final boolean include(final BoundingBox box) {
		return union(box);
	}

	/**
	 * @param geoPoint to be included in the bounds, same as {@link #include(GeoPoint)}
	 * @return if bounds has been modified
	 */
	public final boolean extend(final GeoPoint geoPoint) {
		return include(geoPoint);
	}

	/**
	 * Releases the box after use; it holds no resources, so nothing is done.
	 */
	public final void recycle() {
	}

	@Override
	public final String toString() {
		final DecimalFormat frmt = new DecimalFormat("#.##");
		return "latN=" + frmt.format(this.north)
				+ " lonE=" + frmt.format(this.east)
				+ " latS=" + frmt.format(this.south)
				+ " lonW="+ frmt.format(this.west);
	}
	
	/**
	 * Tests if the given point is contained within this bounding box.
	 *
	 * @param geoPoint to be checked
	 * @return true if this bounding box contains the given point, false otherwise.
	 */
	public final boolean contains(final GeoPoint geoPoint) {
		if (geoPoint != null) {
			final double lat = geoPoint.latitude;
			final double lon = geoPoint.longitude;
			return lat <= this.north && lat >= this.south && lon <= this.east && lon >= this.west;
		}
		
		return false;
	}
}
