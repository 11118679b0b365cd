package com.talratec.android.tracker.target.utils.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class Position implements Parcelable {

	public static final Creator<Position> CREATOR = new Creator<Position>() {
		
		@Override
		public Position[] newArray(final int size) {
			return new Position[size];
		}
		
		@Override
		public Position createFromParcel(final Parcel parcel) {
			return new Position(parcel);
		}
	};
	
	/**
	 * 0 = longitude, 1 = latitude, 2 = altitude.
	 */
	private final double[] coordinates = new double[3];
	
	/**
	 * @param latDeg latitude in degree.
	 * @param lonDeg longitude in degree.
	 */
	public Position(final double latDeg, final double lonDeg) {
		this.coordinates[1] = latDeg;
		this.coordinates[0] = lonDeg;
	}
	
	/**
	 * @param array [longitude, latitude, altitude].
	 */
	public Position(final JSONArray array) {
		this.coordinates[0] = array.optDouble(0, 0);
		this.coordinates[1] = array.optDouble(1, 0);
		this.coordinates[2] = array.optDouble(2, 0);
	}
	
	/**
	 * @param coords longitude / latitude or longitude / latitude / altitude coordinates.
	 */
	private Position(final double[] coords) {
		if (coords.length == 2) {
			this.coordinates[0] = coords[0];
			this.coordinates[1] = coords[1];
		}
		else if (coords.length == 3) {
			this.coordinates[0] = coords[0];
			this.coordinates[1] = coords[1];
			this.coordinates[2] = coords[2];
		}
	}
	
	/**
	 * @param parcel used to construct from.
	 */
	private Position(final Parcel parcel) {
		this(parcel.createDoubleArray());
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeDoubleArray(this.coordinates);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * @return the latitude in degree.
	 */
	public final double getLatitude() {
		return this.coordinates[1];
	}
	
	/**
	 * @return the longitude in degree.
	 */
	public final double getLongitude() {
		return this.coordinates[0];
	}
	
	/**
	 * @return the altitude.
	 */
	public final double getAltitude() {
		return this.coordinates[2];
	}
	
	/**
	 * @return the JSONArray representation of this class.
	 * @throws JSONException is thrown if JSON object can not be created.
	 */
	public final JSONArray toJson() throws JSONException {
		final JSONArray result = new JSONArray();
		result.put(1, this.coordinates[1]);
		result.put(0, this.coordinates[0]);
		result.put(2, this.coordinates[2]);
		return result;
	}
	
	@Override
	public boolean equals(final Object another) {
		if (this == another) {
			return true;
		}
		
		if (!(another instanceof Position)) {
			return false;
		}
		
		final Position position = (Position) another;
		return Arrays.equals(this.coordinates, position.coordinates);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.coordinates);
	}
	
	@Override
	public String toString() {
		return Arrays.toString(this.coordinates);
	}
}
