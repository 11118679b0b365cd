/*
 * A GPS location with a timestamp, device info, a flags value and interpolated and synthetic
 * markers, passed between Android components as a Parcelable. Four map projections are computed
 * through CoordinateConverter on first request and cached, and every alias getter returns one of
 * those four. Equality and hashing use only the timestamp, so two points at the same second are
 * equal in sets and maps whatever their coordinates. The parcel constructor must read the fields
 * in the same order that writeToParcel writes them, after the superclass part.
 */
package com.talratec.android.tracker.target.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.io.Serializable;

public class TrackPoint extends GeoPointGPS implements Parcelable, Serializable {
	
	public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
		@Override
		public TrackPoint createFromParcel(Parcel parcel) {
			return new TrackPoint(parcel);
		}
		
		@Override
		public TrackPoint[] newArray(int size) {
			return new TrackPoint[size];
		}
	};
	
	/**
	 * Starts empty; the device-info constructors merge the given info into it, and the parcel
	 * constructor replaces it.
	 */
	private DeviceInfo deviceInfo = new DeviceInfo();

	/**
	 * -1 means unset; the constructors copy their stamp argument here.
	 */
	private int flags;
	
	// Lazily computed projections of this point
	private GeoPoint pointE;
	private GeoPoint pointD;
	private GeoPoint pointF;
	private GeoPoint pointG;
	
	private boolean interpolated ;
	private boolean synthetic ;
	private int distance = -1;
	
	
	/**
	 * Every field is reset to its default first; then flags takes the stamp and the coordinates
	 * come from location.
	 */
	public TrackPoint(int stamp, DeviceInfo info, GeoPointGPS location) {
		this.flags = -1;
		this.pointE = null;
		this.pointD = null;
		this.pointF = null;
		this.pointG = null;
		this.interpolated = false;
		this.synthetic = false;
		this.flags = stamp;
		this.set(location);
		this.deviceInfo.merge(info);
	}
	
	
	/**
	 * Same as the three-argument form, except that the point is marked synthetic whatever byte is
	 * passed.
	 */
	public TrackPoint(int stamp, DeviceInfo info, GeoPointGPS location, byte syntheticFlag) {
		this.flags = -1;
		this.pointE = null;
		this.pointD = null;
		this.pointF = null;
		this.pointG = null;
		this.interpolated = false;
		this.synthetic = false;
		this.flags = stamp;
		this.set(location);
		this.deviceInfo.merge(info);
		this.synthetic = true;
	}
	
	
	/**
	 * Takes a plain GeoPoint, so device info stays empty; the timestamp is assigned after
	 * set(location) and overrides anything set may have copied.
	 */
	public TrackPoint(int stamp, GeoPoint location, int timestamp) {
		this.flags = -1;
		this.pointE = null;
		this.pointD = null;
		this.pointF = null;
		this.pointG = null;
		this.interpolated = false;
		this.synthetic = false;
		this.flags = stamp;
		this.set(location);
		this.timestamp = timestamp;
	}
	
	
	public TrackPoint(int stamp, GeoPoint location, int timestamp, boolean interpolated) {
		this.flags = -1;
		this.pointE = null;
		this.pointD = null;
		this.pointF = null;
		this.pointG = null;
		this.interpolated = false;
		this.synthetic = false;
		this.flags = stamp;
		this.set(location);
		this.timestamp = timestamp;
		this.interpolated = interpolated;
	}
	
	
	private TrackPoint(Parcel parcel) {
		super(parcel);
		this.flags = -1;
		this.pointE = null;
		this.pointD = null;
		this.pointF = null;
		this.pointG = null;
		this.interpolated = false;
		this.synthetic = false;
		// Reads in writeToParcel's order; the booleans were written as 1 or 0.
		this.deviceInfo = (DeviceInfo)parcel.readParcelable(DeviceInfo.class.getClassLoader());
		this.flags = parcel.readInt();
		this.pointE = (GeoPoint)parcel.readParcelable(GeoPoint.class.getClassLoader());
		this.pointD = (GeoPoint)parcel.readParcelable(GeoPoint.class.getClassLoader());
		this.pointF = (GeoPoint)parcel.readParcelable(GeoPoint.class.getClassLoader());
		this.pointG = (GeoPoint)parcel.readParcelable(GeoPoint.class.getClassLoader());
		this.interpolated = ((parcel.readInt() == 1) ? true : false);
		this.synthetic = ((parcel.readInt() == 1) ? true : false);
	}
	
	@Override
	public boolean equals(Object point) {
		if (point instanceof TrackPoint) {
			TrackPoint trackPoint = (TrackPoint)point;
			if (trackPoint != null) {
				return this.timestamp == trackPoint.timestamp;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Depends only on the timestamp, consistent with equals; e.g. timestamp 100 hashes to 131.
		return this.timestamp + 31;
	}
	
	public final DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeParcelable(this.deviceInfo, flags);
		parcel.writeInt(this.flags);
		parcel.writeParcelable(this.pointE, flags);
		parcel.writeParcelable(this.pointD, flags);
		parcel.writeParcelable(this.pointF, flags);
		parcel.writeParcelable(this.pointG, flags);
		parcel.writeInt(this.interpolated ? 1 : 0);
		parcel.writeInt(this.synthetic ? 1 : 0);
	}
	
	public final int getFlags() {
		return this.flags;
	}
	
	public final boolean hasFlags() {
		// True when flags is set and shares a bit with mask 0x47; e.g. flags 4, as on points
		// interpolated by TrackPlayer, gives true, and flags 8 gives false.
		return (this.flags != -1) && ((this.flags & 0x47) != 0x0);
	}
	
	public final GeoPoint getPointD() {
		// Converts on first call and keeps the result; a null result would be converted again on
		// the next call.
		return (this.pointD == null) ? (this.pointD = CoordinateConverter.toLksPoint(this)) : this.pointD;
	}
	
	public final GeoPoint getPointE() {
		return (this.pointE == null) ? (this.pointE = CoordinateConverter.toEstoniaPoint(this)) : this.pointE;
	}
	
	public final GeoPoint getPointF() {
		return (this.pointF == null) ? (this.pointF = CoordinateConverter.toLambertPoint(this)) : this.pointF;
	}
	
	public final GeoPoint getPointG() {
		return (this.pointG == null) ? (this.pointG = CoordinateConverter.toTmPoint(this)) : this.pointG;
	}
	
	/**
	 * Same as getPointD (LKS); the Kind2 and MaxZoom2 names are the projection of max zoom 2.
	 */
	public final GeoPoint getLksPoint() {
		return getPointD();
	}
	
	public final GeoPoint toLksPoint() {
		return getPointD();
	}
	
	public final GeoPoint getKind2Point() {
		return getPointD();
	}
	
	public final GeoPoint getPointForMaxZoom2() {
		return getPointD();
	}
	
	/**
	 * Same as getPointE (Estonia), the projection of max zoom 3.
	 */
	public final GeoPoint getEstoniaPoint() {
		return getPointE();
	}
	
	public final GeoPoint toEstoniaPoint() {
		return getPointE();
	}
	
	public final GeoPoint getKind3Point() {
		return getPointE();
	}
	
	public final GeoPoint getPointForMaxZoom3() {
		return getPointE();
	}
	
	/**
	 * Same as getPointF (Lambert), the projection of max zoom 4.
	 */
	public final GeoPoint getLambertPoint() {
		return getPointF();
	}
	
	public final GeoPoint toLambertPoint() {
		return getPointF();
	}
	
	public final GeoPoint getKind4Point() {
		return getPointF();
	}
	
	public final GeoPoint getPointForMaxZoom4() {
		return getPointF();
	}
	
	/**
	 * Same as getPointG (transverse Mercator), the projection of max zoom 5.
	 */
	public final GeoPoint getTmPoint() {
		return getPointG();
	}
	
	public final GeoPoint toTmPoint() {
		return getPointG();
	}
	
	public final GeoPoint getKind5Point() {
		return getPointG();
	}
	
	public final GeoPoint getPointForMaxZoom5() {
		return getPointG();
	}
	
	/**
	 * Same as getDeviceInfo.
	 */
	public final DeviceInfo getStatus() {
		return this.deviceInfo;
	}
	
	/**
	 * Distance value of this point (-1 until set); not parcelled.
	 */
	public final void setDistance(int distance) {
		this.distance = distance;
	}
	
	public final boolean isBetween(int startStamp, int endStamp) {
		// Inclusive at both ends, e.g. timestamp 100 lies between 100 and 200.
		return this.timestamp >= startStamp && this.timestamp <= endStamp;
	}
	
	public final boolean isSynthetic() {
		return this.synthetic;
	}
	
	public final boolean isAfter(int timestamp) {
		// Both comparisons are strict, so a point at exactly the given second is neither after nor
		// before it.
		return this.timestamp > timestamp;
	}
	
	public final boolean isBefore(int timestamp) {
		return this.timestamp < timestamp;
	}
	
	public final boolean isInterpolated() {
		return this.interpolated;
	}
	
}
