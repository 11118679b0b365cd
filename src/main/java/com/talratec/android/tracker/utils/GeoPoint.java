package com.talratec.android.tracker.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Represents a geographical location defined by latitude and longitude, optionally with
 * altitude and a projection type.
 */
public class GeoPoint implements Parcelable, LocationProvider, Serializable, Cloneable {

	public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
		@Override
		public GeoPoint[] newArray(int size) {
			return new GeoPoint[size];
		}

		@Override
		public GeoPoint createFromParcel(Parcel source) {
			return new GeoPoint(source);
		}
	};

	/**
	 * Latitude value - North/South.
	 */
	double latitude;
	/**
	 * Longitude value - East/West.
	 */
	double longitude;

	private double altitude;
	/** Projection type; 1 means latitude/longitude in degrees. */
	private int projection = 1;

	/**
	 * Constructs a geographical position with the coordinates given in degrees.
	 *
	 * @param latitude in degrees: North/South = X
	 * @param longitude in degrees: East/West = Y
	 */
	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Constructs a geographical position with the coordinates given in degrees.
	 *
	 * @param latitude in degrees: North/South = X
	 * @param longitude in degrees: East/West = Y
	 * @param altitude in meter
	 */
	public GeoPoint(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	/**
	 * Constructs a geographical position with projection, latitude and longitude.
	 *
	 * @param projection type
	 * @param latitude
	 * @param longitude
	 */
	public GeoPoint(int projection, double latitude, double longitude) {
		this.projection = projection;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Constructs a new GeoPoint from the given serialized instance (latitude, longitude,
	 * altitude and projection).
	 *
	 * @param source
	 */
	protected GeoPoint(Parcel source) {
		latitude = source.readDouble();
		longitude = source.readDouble();
		altitude = source.readDouble();
		projection = source.readInt();
	}

	/**
	 * Constructs a new GeoPoint from the given GeoPoint instance.
	 *
	 * @param geoPoint to construct copy from
	 */
	public GeoPoint(final GeoPoint geoPoint) {
		this.latitude = geoPoint.latitude;
		this.longitude = geoPoint.longitude;
		this.altitude = geoPoint.altitude;
		this.projection = geoPoint.projection;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(altitude);
		dest.writeInt(projection);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		}
		catch (final CloneNotSupportedException e) {
			return new GeoPoint(this);
		}
	}

	@Override
	public String toString() {
		DecimalFormat frmt = new DecimalFormat("#.###");
		return "lat=" + frmt.format(latitude) + " lon=" + frmt.format(longitude);
	}

	/**
	 * @return the latitude value.
	 */
	@Override
	public final double getLatitude() {
		return latitude;
	}
	/**
	 * @return the longitude value.
	 */
	@Override
	public final double getLongitude() {
		return longitude;
	}

	/**
	 * @return the latitude field value.
	 */
	public final double getLat() {
		return latitude;
	}

	/**
	 * @return the longitude field value.
	 */
	public final double getLon() {
		return longitude;
	}

	/**
	 * @param latitude set it
	 */
	public final void setLat(final double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param longitude set it
	 */
	public final void setLon(final double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the grid X (east) value, kept in the longitude field.
	 */
	public final double getX() {
		return longitude;
	}

	/**
	 * @return the grid Y (north) value, kept in the latitude field.
	 */
	public final double getY() {
		return latitude;
	}

	/**
	 * @param x grid X (east) value to set
	 */
	public final void setX(final double x) {
		this.longitude = x;
	}

	/**
	 * @param y grid Y (north) value to set
	 */
	public final void setY(final double y) {
		this.latitude = y;
	}

	/**
	 * @return the altitude in meter
	 */
	public final double getAltitude() {
		return altitude;
	}

	/**
	 * @param longitude set it
	 */
	public final void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param latitude set it
	 */
	public final void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param altitude set it
	 */
	public final void setAltitude(final int altitude) {
		this.altitude = altitude;
	}


	/**
	 * Calculates the distance between this coordinate and the given location.
	 *
	 * @param location to measure to
	 * @return between the given locations in meters.
	 */
	public final int distanceTo(final LocationProvider location) {
		// Convert to Wgs84.
		final GeoPoint to = CoordinateConverter.toWgs84(location);
		// Check if location were correctly converted.
		if (to != null) {
			/** Earth radius in meters. */
			final double Rm = 6378137;
			// convert to radians
			final double latFrom = this.latitude * 0.01745329238474369;
			final double latTo = to.latitude * 0.01745329238474369;

			final double lonFrom = this.longitude * 0.01745329238474369;
			final double lonTo = to.longitude * 0.01745329238474369;

			double distance = Math.acos(
				Math.cos(lonFrom) * Math.cos(latFrom) * Math.cos(latTo) * Math.cos(lonTo)
				+ Math.cos(latFrom) * Math.sin(lonFrom) * Math.cos(latTo) * Math.sin(lonTo)
				+ Math.sin(latFrom) * Math.sin(latTo))
				* Rm;

			return (int) (distance);
		}
		else {
			return 0;
		}
	}

	/**
	 * Calculates the distance between this coordinate and the given location.
	 *
	 * @param location to measure to
	 * @return between the given locations in centimetres.
	 */
	public final int distanceToCentimetres(final LocationProvider location) {
		// Convert to Wgs84.
		final GeoPoint to = CoordinateConverter.toWgs84(location);
		// Check if location were correctly converted.
		if (to != null) {
			/** Earth radius in meters. */
			final double Rm = 6378137;
			// convert to radians
			final double latFrom = this.latitude * 0.01745329238474369;
			final double latTo = to.latitude * 0.01745329238474369;

			final double lonFrom = this.longitude * 0.01745329238474369;
			final double lonTo = to.longitude * 0.01745329238474369;

			double distance = Math.acos(
				Math.cos(lonFrom) * Math.cos(latFrom) * Math.cos(latTo) * Math.cos(lonTo)
				+ Math.cos(latFrom) * Math.sin(lonFrom) * Math.cos(latTo) * Math.sin(lonTo)
				+ Math.sin(latFrom) * Math.sin(latTo))
				* Rm * 100.0;

			return (int) (distance);
		}
		else {
			return 0;
		}
	}

	/**
	 * Calculates the bearing from this coordinate to the given location.
	 *
	 * @param location defined in WGS84
	 * @return between the given location and this coordinate in degrees.
	 */
	public final double bearingTo(LocationProvider location) {
		final double deltaLatitude = Math.toRadians(latitude);
		final double deltaLongitude = Math.toRadians(longitude);

		final double latitudeB = Math.toRadians(location.getLatitude());
		final double longitudeB = Math.toRadians(location.getLongitude()) - deltaLongitude;

		final double y = Math.sin(longitudeB) * Math.cos(latitudeB);
		final double x = ((Math.cos(deltaLatitude) * Math.sin(latitudeB)))
				- (Math.sin(deltaLatitude) * Math.cos(latitudeB) * Math.cos(longitudeB));

		return (Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d;
	}

	/**
	 * Calculates the end-point from a given location (::this) having travelled a given distance on a
	 * given bearing.
	 *
	 * @param distance in meters.
	 * @param bearing in degrees.
	 * @return the new geo coordinate.
	 */
	public final GeoPoint destination(double distance, float bearing) {

		distance /= 6378137;
		bearing = 0.017453292F * bearing;
		double fromLat = latitude * 0.01745329238474369;
		double fromLon = longitude * 0.01745329238474369;
		double cosDistance = Math.cos(distance);
		double sinDistance = Math.sin(distance);
		double sinFromLat = Math.sin(fromLat);
		double cosFromLat = Math.cos(fromLat);
		double toLat =
				Math.asin(sinFromLat * cosDistance + cosFromLat * sinDistance * Math.cos(bearing));
		double deltaLon =
				Math.atan2(Math.sin(bearing) * sinDistance * cosFromLat, cosDistance - sinFromLat * Math.sin(toLat));

		double toLon = fromLon + deltaLon;

		return new GeoPoint(toLat / 0.01745329238474369, toLon / 0.01745329238474369);
	}

	/**
	 * Same as {@link #destination(double, float)}.
	 *
	 * @param distance in meters.
	 * @param bearing in degrees.
	 * @return the new geo coordinate.
	 */
	public final GeoPoint destinationPoint(double distance, float bearing) {
		return destination(distance, bearing);
	}

	/**
	 * Copies latitude, longitude and altitude from the given point.
	 *
	 * @param another GeoPoint to copy from
	 */
	protected final void copyFrom(final GeoPoint another) {
		this.latitude = another.latitude;
		this.longitude = another.longitude;
		this.altitude = another.altitude;
	}

	/**
	 * @return True, if latitude and longitude are within its range.
	 */
	public final boolean isValidLatLon() {
		return (-90 < latitude && latitude < 90) && (-180 < longitude && longitude < 180);
	}

	/**
	 * @param latlon
	 *            to parse latitude;longitude
	 */
	public final void parse(final String latlon) {
		if (latlon != null) {
			try {
				String[] split = latlon.split(";");
				latitude = Double.parseDouble(split[0]);
				longitude = Double.parseDouble(split[1]);
			}
			catch (final Exception ignore) {
				latitude = 0;
				longitude = 0;
			}
		}
	}

	/**
	 * @param latlon
	 *            to parse latitude;longitude
	 */
	public final void parseString(final String latlon) {
		parse(latlon);
	}

	@Override
	public final int getZoomLevel() {
		return projection;
	}

	/**
	 * @return the projection (coordinate system) type.
	 */
	public final int getCoordSys() {
		return projection;
	}

	@Override
	public final int getType() {
		return projection;
	}

	/**
	 * @return the projection type, same as {@link #getZoomLevel()}.
	 */
	public final int getMaxZoom() {
		return projection;
	}

	/**
	 * @return True, if the coordinates are within the range of the projection.
	 */
	public final boolean isValid() {
		return isEnabled();
	}

	/**
	 * @return True, if the coordinates are within the range of the projection.
	 */
	public final boolean isAvailable() {
		return isEnabled();
	}

	@Override
	public final boolean isEnabled() {
		switch (projection) {
			case 1:
				return (-90 < latitude && latitude < 90) && (-180 < longitude && longitude < 180);
			case 2:
				return (latitude >= 6585250.7768 && latitude <= 7803169.4895) && (longitude >= 3049997.0487 && longitude <= 3761392.2103);
			case 3:
				return (latitude >= 6582464.0358 && latitude <= 7799839.8902) && (longitude >= 50199.4814 && longitude <= 761274.6247);
			case 4:
				return (latitude >= 6382922.7769 && latitude <= 6624811.0577) && (longitude >= 370753.1145 && longitude <= 739245.6);
			case 5:
				return (latitude >= 6126002.9379 && latitude <= 7692850.9468) && (longitude >= 218128.7031 && longitude <= 1083427.297);
			case 6:
				return (latitude >= 6131388.6471 && latitude <= 7690505.5552) && (longitude >= 1166653.6161 && longitude <= 2032341.6763);
			default:
				return false;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(altitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + projection;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) obj;
		if (Double.doubleToLongBits(altitude) != Double.doubleToLongBits(other.altitude)) {
			return false;
		}
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude)) {
			return false;
		}
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude)) {
			return false;
		}
		if (projection != other.projection) {
			return false;
		}
		return true;
	}

}
