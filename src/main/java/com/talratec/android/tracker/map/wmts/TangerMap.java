/*
 * Describes one map entry with public fields and bean-style accessors, and implements Parcelable
 * for transport in an Android Parcel. Fields go out in writeToParcel and come back in the
 * protected Parcel constructor; bounds and info are left out, so after unparceling they are null.
 */
package com.talratec.android.tracker.map.wmts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class TangerMap implements Parcelable {

    public String id;
    public int generation;
    public String name;
    /**
     * Named double values; left out of the parcel.
     */
    public HashMap<String, Double> bounds;
    public String format;
    public int[] widths;
    public String[] applicable;
    public String service_type;
    public String url;
    public boolean preloadable;
    public String restricted;
    /**
     * Left out of the parcel as well.
     */
    public HashMap<String, String> info;
    
    public String[] getApplicable() {
        return applicable;
    }
    
    public void setApplicable(String[] applicable) {
        this.applicable = applicable;
    }

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public int getGeneration() {
      return generation;
    }

    public void setGeneration(int generation) {
      this.generation = generation;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public HashMap<String,Double> getBounds() {
      return bounds;
    }

    public void setBounds(HashMap<String,Double> bounds) {
      this.bounds = bounds;
    }

    public String getFormat() {
      return format;
    }

    public void setFormat(String format) {
      this.format = format;
    }

    public int[] getWidths() {
      return widths;
    }

    public void setWidths(int[] widths) {
      this.widths = widths;
    }

    public String getService_type() {
      return service_type;
    }

    public void setService_type(String service_type) {
      this.service_type = service_type;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public boolean isPreloadable() {
      return preloadable;
    }

    public void setPreloadable(boolean preloadable) {
      this.preloadable = preloadable;
    }
    
    public String getRestricted() {
      return restricted;
    }

    public void setRestricted(String restricted) {
      this.restricted = restricted;
    }
    
    public HashMap<String,String> getInfo() {
        return info;
    }

    public void setInfo(HashMap<String,String> info) {
        this.info = info;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the read sequence in the Parcel constructor field for field; any mismatch
        // shifts later values into the wrong fields.
        dest.writeString(id);
        dest.writeInt(generation);
        dest.writeString(name);
        dest.writeString(format);
        dest.writeIntArray(widths);
        dest.writeStringArray(applicable);
        dest.writeString(service_type);
        dest.writeString(url);
        // Stored as a single byte, 1 or 0; reading treats any nonzero byte as true.
        dest.writeByte((byte) (preloadable ? 1 : 0));
        dest.writeString(restricted);
    }

    /**
     * Declaring this constructor removes the default one, so outside the package and subclasses
     * instances come from CREATOR.
     */
    protected TangerMap(Parcel in) {
        id = in.readString();
        generation = in.readInt();
        name = in.readString();
        format = in.readString();
        // Null arrays written by writeIntArray and writeStringArray come back as null here.
        widths = in.createIntArray();
        applicable = in.createStringArray();
        service_type = in.readString();
        url = in.readString();
        preloadable = in.readByte() != 0;
        restricted = in.readString();
    }

    /**
     * The Parcelable framework uses createFromParcel to rebuild instances and newArray to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<TangerMap> CREATOR = new Parcelable.Creator<TangerMap>() {
        @Override
        public TangerMap createFromParcel(Parcel in) {
            return new TangerMap(in);
        }

        @Override
        public TangerMap[] newArray(int size) {
            return new TangerMap[size];
        }
    };
}
