/*
 * Classifies live-data field keys into integer type codes. A key is matched case-insensitively
 * against a fixed set of names and grouped into codes 2 to 5; every other key, known or unknown,
 * gets 1.
 */
package com.talratec.android.tracker.live;

import java.util.Locale;

public final class LiveFieldTypes {

	/**
	 * Constant names must stay lowercase and spelled exactly like the keys, because toFieldType
	 * looks them up by the lowercased key.
	 */
	private enum FieldName {
		deviceid,
		username,
		displayname,
		phonenumber,
		email,
		publishname,
		ownpasswd,
		newownpasswd,
		obspasswd,
		productname,
		devicetype,
		swversion,
		allowobserving,
		regstatus,
		iap,
		suggestedname,
		productcode,
		autoupdateloc,
		initfailedstatus,
		errorcode,
		targetdeviceid,
		status,
		lastlon,
		lastlat,
		lastloctime,
		lastalt,
		lastspeed,
		lastheading,
		uniq,
		iappswd,
		iapusr,
		iapcmd,
		password,
		name,
		description,
		data,
		flags,
		core,
		controller,
		servertime,
		backgroundinterval,
		operatorname,
	}

	// Maps a field key to the type code of its value.
	public static int toFieldType(String key) {
		FieldName fieldName;
		try {
			// Locale.ROOT keeps lowercasing independent of the device locale, so "LastLat" maps to
			// lastlat and code 3; an unknown key throws here and ends as 1.
			fieldName = FieldName.valueOf(key.toLowerCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			fieldName = null;
		}
		if (fieldName != null) {
			switch (fieldName) {
				case deviceid:
				case regstatus:
				case status:
				case errorcode:
				case lastheading:
				case lastalt:
					return 2;
				case lastlon:
				case lastlat:
				case lastspeed:
					return 3;
				case lastloctime:
					return 4;
				case allowobserving:
				case core:
				case controller:
					return 5;
				default:
					return 1;
			}
		}
		return 1;
	}
}
