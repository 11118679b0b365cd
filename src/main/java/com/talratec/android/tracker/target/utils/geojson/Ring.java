package com.talratec.android.tracker.target.utils.geojson;

import android.os.Parcel;

import org.json.JSONArray;

/**
 * A linear ring: a list of positions describing a closed line.
 */
public class Ring extends PositionList {
	
	public static final Creator<Ring> CREATOR = new Creator<Ring>() {
		
		@Override
		public Ring[] newArray(final int size) {
			return new Ring[size];
		}
		
		@Override
		public Ring createFromParcel(final Parcel parcel) {
			return new Ring(parcel);
		}
	};
	
	public Ring() {
		super();
	}
	
	/**
	 * @param parcel used to construct from.
	 */
	private Ring(final Parcel parcel) {
		super(parcel);
	}

	/**
	 * @param array extracts positions from JSONArray.
	 */
	public Ring(final JSONArray array) {
		super(array);
	}
}
