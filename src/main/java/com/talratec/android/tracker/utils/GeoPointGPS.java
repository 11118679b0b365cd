package com.talratec.android.tracker.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents a measured point received from GPS. Possible measurements are latitude, longitude,
 * altitude, speed, accuracy, and bearing.
 */
public class GeoPointGPS extends GeoPoint implements Parcelable, Serializable {
	
	private double accuracy = -1;
	private double bearing = -1;
	public int satellites = -1;
	protected double speed = -1;
	/** Fix time in seconds; -1 when unknown. */
	public int timestamp = -1;
	
	public static final Creator<GeoPointGPS> CREATOR = new Creator<GeoPointGPS>() {
		@Override
		public GeoPointGPS[] newArray(int size) {
			return new GeoPointGPS[size];
		}
		
		@Override
		public GeoPointGPS createFromParcel(Parcel source) {
			return new GeoPointGPS(source);
		}
	};
	
	/**
	 * Constructs a geographical position with latitude and longitude at 0, 0.
	 */
	public GeoPointGPS() {
		super(0, 0);
	}
	
	/**
	 * @param latitude of the point
	 * @param longitude of the point
	 */
	public GeoPointGPS(double latitude, double longitude) {
		super(latitude, longitude, -1);
	}
	
	/**
	 * @param satellites count from GPS
	 * @param latitude of the point
	 * @param longitude of the point
	 */
	public GeoPointGPS(int satellites, double latitude, double longitude) {
		super(latitude, longitude, 0);
		this.satellites = satellites;
		this.speed = 0;
	}

	/**
	 * @param timestamp fix time in seconds
	 * @param latitude of the point
	 * @param longitude of the point
	 * @param altitude of the point
	 * @param accuracy measured accuracy
	 * @param speed measured speed
	 * @param bearing measured bearing
	 */
	public GeoPointGPS(int timestamp, double latitude, double longitude, double altitude, double accuracy, double speed, double bearing) {
		super(latitude, longitude, altitude);
		this.timestamp = timestamp;
		this.speed = speed;
		this.bearing = bearing;
		this.accuracy = accuracy;
	}
	
	/**
	 * Constructs a new GeoPointGPS from the given serialized instance.
	 *
	 * @param source
	 */
	protected GeoPointGPS(Parcel source) {
		super(source);
		accuracy = source.readDouble();
		bearing = source.readDouble();
		satellites = source.readInt();
		speed = source.readDouble();
		timestamp = source.readInt();
	}
	
	/**
	 * @param geoPoint to create gps point copy.
	 * @param timestamp fix time in seconds
	 */
	public GeoPointGPS(final GeoPoint geoPoint, final int timestamp) {
		super(geoPoint);
		this.timestamp = timestamp;
	}
	
	/**
	 * @param accuracyMeter the accuracyMeter to set
	 */
	public final void setAccuracy(final int accuracyMeter) {
		this.accuracy = accuracyMeter;
	}
	
	/**
	 * @param bearing the bearing to set
	 */
	public final void setBearing(final double bearing) {
		this.bearing = bearing;
	}
	
	/**
	 * @param heading the heading (bearing) in degrees to set
	 */
	public final void setHeading(final int heading) {
		this.bearing = heading;
	}

	/**
	 * @return the heading, same as {@link #getBearing()}
	 */
	public final double getHeading() {
		return this.bearing;
	}

	/**
	 * @param speed the speed to set
	 */
	public final void setSpeed(final double speed) {
		this.speed = speed;
	}

	/**
	 * @return the accuracy
	 */
	public final double getAccuracy() {
		return this.accuracy;
	}
	
	/**
	 * @return the bearing
	 */
	public final double getBearing() {
		return this.bearing;
	}
	
	/**
	 * @return the satellites
	 */
	public final int getSatellites() {
		return this.satellites;
	}
	
	/**
	 * @return the speed
	 */
	public final double getSpeed() {
		return this.speed;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		long temp;
		temp = Double.doubleToLongBits(this.speed);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.accuracy);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.bearing);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (this.satellites ^ (this.satellites >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof GeoPointGPS)) {
			return false;
		}
		GeoPointGPS other = (GeoPointGPS) obj;
		if (Double.doubleToLongBits(this.speed) != Double.doubleToLongBits(other.speed)) {
			return false;
		}
		if (Double.doubleToLongBits(this.accuracy) != Double.doubleToLongBits(other.accuracy)) {
			return false;
		}
		if (Double.doubleToLongBits(this.bearing) != Double.doubleToLongBits(other.bearing)) {
			return false;
		}
		if (this.satellites != other.satellites) {
			return false;
		}
		return true;
	}

	/**
	 * @param geoPointGPS to copy from.
	 */
	public final void copyGpsFrom(final GeoPointGPS geoPointGPS) {
		super.copyFrom(geoPointGPS);
		this.accuracy = geoPointGPS.accuracy;
		this.bearing = geoPointGPS.bearing;
		this.satellites = geoPointGPS.satellites;
		this.speed = geoPointGPS.speed;
		this.timestamp = geoPointGPS.timestamp;
	}

	/**
	 * @param geoPointGPS to copy from, same as {@link #copyGpsFrom(GeoPointGPS)}.
	 */
	public final void set(final GeoPointGPS geoPointGPS) {
		copyGpsFrom(geoPointGPS);
	}

	/**
	 * @param geoPoint to copy latitude, longitude and altitude from.
	 */
	public final void set(final GeoPoint geoPoint) {
		copyFrom(geoPoint);
	}

	/**
	 * @param geoPoint to copy latitude, longitude and altitude from.
	 */
	public final void setPosition(final GeoPoint geoPoint) {
		copyFrom(geoPoint);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(accuracy);
		dest.writeDouble(bearing);
		dest.writeInt((int) satellites);
		dest.writeDouble(speed);
		dest.writeInt(timestamp);
	}
}
