/*
 * Carries no data: writeToParcel writes nothing and CREATOR builds an empty instance through the
 * private constructor, so the class can still be parceled and serialized.
 */
package com.talratec.android.tracker.target.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TrackingData implements Parcelable, Serializable
{
	private TrackingData()
	{
		super();
	}
	/**
	 * The marker byte is ignored.
	 */
	public TrackingData(byte marker)
	{
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}

	public static final Parcelable.Creator<TrackingData> CREATOR = new Parcelable.Creator<TrackingData>()
	{
		@Override
		public final TrackingData createFromParcel(Parcel source)
		{
			TrackingData result = new TrackingData();
			return result;
		}

		@Override
		public final TrackingData[] newArray(int size)
		{
			return new TrackingData[size];
		}
	};
}
