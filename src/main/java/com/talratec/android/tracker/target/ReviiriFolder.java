package com.talratec.android.tracker.target;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Folder holding an id, a name and markers; it is parcelable, and its subscription flag is stored
 * in shared preferences.
 */
public class ReviiriFolder implements Parcelable {

	private SharedPreferences mSettings;

	public String		uuid;
	public String		name;

	public ReviiriMarker[] markers;

	/**
	 * Fields are read in the same order writeToParcel writes them: uuid, name, markers.
	 */
	protected ReviiriFolder(Parcel parcel) {
		uuid	= parcel.readString();
		name	= parcel.readString();

		// readArray always returns an Object[], so the elements are copied into a typed array.
		Object[] parceledMarkers = parcel.readArray(getClass().getClassLoader());
		markers = parceledMarkers == null ? null
				: Arrays.copyOf(parceledMarkers, parceledMarkers.length, ReviiriMarker[].class);
	}

	public ReviiriFolder(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	public String getId() { return uuid; }
	public void setId(String id) { this.uuid = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/**
	 * Returns the typed ReviiriMarker array, but declared as Object[].
	 */
	public Object[] getMarkers() { return markers; }
	public void setMarkers(ReviiriMarker[] markers) { this.markers = markers; }

	/**
	 * Method called to save the subscription feature in the Reviiri folder.
	 *
	 * @param doSubscribe The boolean to save.
	 * @param context The activity context.
	 */
	public void setDoSubscription(boolean doSubscribe, Context context) {

		// Preferences are looked up lazily and cached; they are not parceled, so a folder rebuilt
		// from a parcel looks them up again.
		if (mSettings == null)
			mSettings = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mSettings.edit();
		// The key holds the folder id, so each folder has its own flag; a null id gives the key
		// "doSubscribe_null".
		editor.putBoolean("doSubscribe_" + getId(), doSubscribe);
		editor.apply();
	}

	/**
	 * Method called to return the subscription feature in the ReviiriFolder.
	 *
	 * @param context The activity context.
	 * @return The boolean to load.
	 */
	public boolean getDoSubscription(Context context) {
		if (mSettings == null)
			mSettings = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);

		// A folder with no stored flag counts as subscribed.
		return mSettings.getBoolean("doSubscribe_" + getId(), true);
	}

	// Required to implement a parcelable.
	public static final Creator<ReviiriFolder> CREATOR = new Creator<ReviiriFolder>() {
		@Override
		public ReviiriFolder createFromParcel(Parcel source) {
			return new ReviiriFolder(source);
		}

		@Override
		public ReviiriFolder[] newArray(int size) {
			return new ReviiriFolder[size];
		}
	};


	/**
	 * Writes the id, the name and the markers of this folder to the parcel.
	 * @param dest Parcel in which the state is written.
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(name);
		// writeArray writes each element with its class, which is why the constructor reads it
		// back with a class loader.
		dest.writeArray(markers);
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable's marshaled representation
	 * @see android.os.Parcelable.Creator
	 * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
