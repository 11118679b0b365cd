package com.talratec.android.tracker.target.utils.geojson.json;

import org.json.JSONObject;

/**
 * Utilities for use with the JSON library.
 */
public final class JsonUtils {

	/**
	 * @param object
	 *            the object to get the key
	 * @param key
	 *            the key to get from object
	 * @return the string or {@code null} if the object is missing or the value is null
	 */
	public static String getStringOrNull(final JSONObject object, final String key) {
		if (object == null) {
			return null;
		}
		else {
			return object.isNull(key) ? null : object.optString(key, null);
		}
	}
}
