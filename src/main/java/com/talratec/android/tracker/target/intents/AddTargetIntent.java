package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;

/**
 * This class creates an intent to add target
 */
public class AddTargetIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param profile
	 */
	public AddTargetIntent(Context c, Bundle profile) {
		// Every constructor uses the same ADD action, so the receiver tells the variants apart
		// only by which extras are present.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		putExtra("userdata", profile);
		// An iconId of -1 is set explicitly here, where the other constructors take it from the
		// caller.
		putExtra("iconId", -1);
	}

	/**
	 * ctor
	 * @param c
	 * @param profile
	 * @param iconId
	 * @param addedFrom
	 */
	public AddTargetIntent(Context c, Bundle profile, int iconId, String addedFrom) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		putExtra("userdata", profile);
		putExtra("iconId", iconId);
		putExtra("addedFrom", addedFrom);
	}
	
	/**
	 * ctor
	 * @param c
	 * @param routeType
	 * @param routeName
	 * @param description
	 * @param lineType
	 * @param trackPoints
	 */
	public AddTargetIntent(Context c, int routeType, String routeName, String description, int lineType, ArrayList<TrackPoint> trackPoints) {
		// Route variant: it carries routeType and trackPoints, which the other constructors do not
		// set.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		putExtra("routeType", routeType);
		putExtra("lineType", lineType);
		putExtra("displayName", routeName);
		// The areaDescription extra is left out entirely when description is null, so the receiver
		// must allow it to be missing.
		if (description != null) {
			putExtra("areaDescription", description);
		}
		// TrackPoint must be Parcelable for the list to be stored.
		putParcelableArrayListExtra("trackPoints", trackPoints);
	}
	
	/**
	 * ctor
	 * @param c
	 * @param name
	 * @param location
	 * @param iconId
	 * @param locationDescr
	 */
	public AddTargetIntent(Context c, String name, GeoPoint location, int iconId, String locationDescr) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		
		putExtra("displayName", name);
		// The cast picks the Parcelable overload, so GeoPoint must implement Parcelable.
		putExtra("geoPoint", (Parcelable) location);
		putExtra("iconId", iconId);
		putExtra("areaDescription", locationDescr);
	}

	/**
	 * ctor
	 * @param c
	 * @param deviceType
	 * @param displayName
	 * @param number
	 * @param iconId
	 * @param addedFrom
	 */
	public AddTargetIntent(Context c, int deviceType, String displayName, String number, int iconId, String addedFrom) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		
		// Device variant: it is the only constructor that sets deviceType and phoneNumber.
		putExtra("deviceType", deviceType);
		putExtra("displayName", displayName);
		putExtra("phoneNumber", number);
		putExtra("iconId", iconId);
		putExtra("addedFrom", addedFrom);
	}	
	
	/**
	 * ctor
	 * @param c
	 * @param displayName
	 * @param location
	 * @param iconId
	 * @param submittalData
	 */
	public AddTargetIntent(Context c, String displayName, GeoPoint location, int iconId, SubmittalData submittalData) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		
		// Point target with submittal data; unlike the route variant, it sets no routeType.
		putExtra("displayName", displayName);
		putExtra("geoPoint", (Parcelable) location);
		putExtra("iconId", iconId);
		// SubmittalData goes in through whichever putExtra overload matches its type.
		putExtra("submittalData", (Parcelable) submittalData);
	}
	
	/**
	 * ctor
	 * @param c
	 */
	public AddTargetIntent(Context c) {
		// With no profile or location, the demoTarget flag is the only extra the receiver has to
		// go on.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		
		// demotarget flag
		putExtra("demoTarget", true);
	}
	
	/**
	 * ctor
	 * @param c
	 * @param name
	 * @param lineType
	 * @param t
	 * @param submittalData
	 */
	public AddTargetIntent(Context c, String name, int lineType, ArrayList<TrackPoint> t, SubmittalData submittalData) {
		// Route with submittal data; routeType is fixed rather than taken from the caller.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD");
		
		// The fixed value 2056 is sent as the routeType for every target built by this
		// constructor.
		putExtra("routeType", 2056);
		putExtra("lineType", lineType);
		putExtra("displayName", name);

		putParcelableArrayListExtra("trackPoints", t);
		putExtra("submittalData", (Parcelable) submittalData);
	}
}
