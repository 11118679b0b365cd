/*
 * Builds the query part of a tile request: an optional session path parameter, then fixed and
 * caller-supplied parameters, the tile point, a scale range picked from the scale object, and a
 * hashed verification key.
 */
package com.talratec.android.tracker.map.kkwmts;

import com.talratec.android.tracker.map.MapTileRequest;
import com.talratec.android.tracker.utils.HashUtil;

import java.net.URLEncoder;

public final class TileUrlBuilder {
   
	public static final String buildTileUrl(
			MapTileRequest tile, 
			ScaleKK scale, 
			String sessionId, 
			String appName, 
			String appVersion, 
			String deviceId) {

		StringBuffer sb = new StringBuffer();

		// Without a session the result begins directly with "?"; values are appended unencoded,
		// and a null argument appears as the text "null".
		if (sessionId != null) {
			sb.append(";jsessionid=");
			sb.append(sessionId);
		}
		sb.append("?AppName=");
		sb.append(appName);
		sb.append("&AppVersion=");
		sb.append(appVersion);
		sb.append("&deviceId=");
		sb.append(deviceId);
		sb.append("&Action=1");
		sb.append("&mode=0");
		sb.append("&Lon=");
		sb.append(tile.getPoint().getX());
		sb.append("&Lat=");
		sb.append(tile.getPoint().getY());
		sb.append("&ThemeID=");
		sb.append(scale.getX());
		sb.append("&LayerID=");
		sb.append(0);
		sb.append("&ScaleMin=");

		int scMin = 0;

		// scale.getY() picks the range: 2 gives 180 to 249, 3 gives 100 to 179, 4 gives 0 to 99,
		// anything else 0 to 250; e.g. 3 yields "&ScaleMin=100&ScaleMax=179".
		switch (scale.getY()) {
		case 2:
			scMin = 180;
			break;

		case 3:
			scMin = 100;
			break;
		}

		sb.append(scMin);

		sb.append("&ScaleMax=");

		int scMax = 250;

		switch (scale.getY()) {
		case 2:
			scMax = 249;
			break;

		case 3:
			scMax = 179;
			break;

		case 4:
			scMax = 99;
			break;
		}

		sb.append(scMax);
		sb.append("&TEA=");
		sb.append(0);
		sb.append("&verKey=");

		// The key hashes the text of the point's X and Y, a constant and the device id; if hashing
		// or encoding throws, the query ends with an empty verKey.
		try {
			sb.append(URLEncoder.encode(HashUtil.hash(Double.toString(tile.getPoint().getX()) + Double.toString(tile.getPoint().getY()) + "YOUR_VERKEY_SALT" + deviceId)));
		}
		catch (Exception e) {
		}

		return sb.toString();
	}
}
