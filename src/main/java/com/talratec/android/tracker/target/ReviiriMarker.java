package com.talratec.android.tracker.target;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A marker of a Reviiri folder: name, position and marker type. Parcelable so that the folder can
 * write its marker array into a parcel.
 */
public class ReviiriMarker implements Parcelable {

  public String name;
  public double latitude;
  public double longitude;
  public int type = -1;

  /**
   * Fields are read in the order writeToParcel writes them: name, latitude, longitude, type.
   */
  protected ReviiriMarker(Parcel parcel) {
    name = parcel.readString();
    latitude = parcel.readDouble();
    longitude = parcel.readDouble();
    type = parcel.readInt();
  }

  public static final Creator<ReviiriMarker> CREATOR = new Creator<ReviiriMarker>() {
    @Override
    public ReviiriMarker createFromParcel(Parcel source) {
      return new ReviiriMarker(source);
    }

    @Override
    public ReviiriMarker[] newArray(int size) {
      return new ReviiriMarker[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeInt(type);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
