package com.talratec.android.tracker.target.utils.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PositionList implements Parcelable {
	
	public static final Creator<PositionList> CREATOR = new Creator<PositionList>() {
		
		@Override
		public PositionList[] newArray(final int size) {
			return new PositionList[size];
		}
		
		@Override
		public PositionList createFromParcel(final Parcel parcel) {
			return new PositionList(parcel);
		}
	};
	
	private final List<Position> positions = new ArrayList<Position>();
	
	public PositionList() {
		super();
	}
	
	/**
	 * @param parcel used to construct from.
	 */
	/* package */PositionList(final Parcel parcel) {
		this.positions.clear();
		final List<Position> list = parcel.createTypedArrayList(Position.CREATOR);
		if (list != null) {
			this.positions.addAll(list);
		}
	}
	
	/**
	 * @param array extracts positions from JSONArray.
	 */
	/* package */PositionList(final JSONArray array) {
		super();
		this.setFromJson(array);
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeTypedList(this.positions);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * @return the positions
	 */
	public final List<Position> getPositions() {
		return this.positions;
	}
	
	/**
	 * @param position
	 *            the position to add
	 */
	public final void addPosition(final Position position) {
		this.positions.add(position);
	}
	
	/**
	 * @param array fill the position list from the JSON array.
	 */
	public final void setFromJson(final JSONArray array) {
		this.positions.clear();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				final JSONArray arr = array.optJSONArray(i);
				if (arr != null) {
					this.positions.add(new Position(arr));
				}
			}
		}
	}
	
	/**
	 * @return the JSON representation.
	 * @throws JSONException is thrown if JSON array could not be created.
	 */
	public final JSONArray toJson() throws JSONException {
		final JSONArray result = new JSONArray();
		for (final Position pos : this.positions) {
			result.put(pos.toJson());
		}
		return result;
	}
}
