/*
 * Queries the live server in the background for rescue points near a given position and hands any
 * non-empty reply to the live service as an AddRescuePointsIntent. doInBackground builds the query
 * from its arguments and takes host, port and path from the live session's ServerConfig. It adds a
 * JWT header when a live token is stored and runs a single GET. Whatever happens, it then
 * broadcasts the local ACTION_LIVE_ADD_RESCUEPOINTS intent with "success" and "errorReason"
 * extras, so listeners learn the outcome even when the request throws.
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.StatusCodeMapper;
import com.talratec.android.tracker.target.intents.AddRescuePointsIntent;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.HttpRequestFactory;
import com.talratec.android.tracker.utils.NetworkConnectivity;
import com.talratec.android.tracker.utils.StreamUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GetClosestRescuePointsTask extends AsyncTask<Object, String, Void> {

	/**
	 * The logger is created only when logging is enabled; each use checks the same flag first, so
	 * the null value is not dereferenced.
	 */
	private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("GetCloestRescuePointsTask") : null;

	/**
	 * Kept in a field so that onProgressUpdate, which runs on the UI thread, can reach the context
	 * set in doInBackground.
	 */
	private Context context = null;

	private ConnectionChecker helper;

	@Override
	protected Void doInBackground(Object ... args) {
		// Arguments are positional: Context, latitude, longitude (both boxed Double), then radius
		// (Integer); another type in any slot throws ClassCastException before any request is
		// made.
		context = (Context)args[0];
		helper = new NetworkConnectivity(context);
		double lat = (double) args[1];
		double lon = (double) args[2];
		Integer radius = (Integer) args[3];
		if (TrackerConstants.loggingEnabled) logger.debug("getClosestRescuePoints() >>");
		LiveService liveService = TRSWApplication.getLiveService();
		ServerConfig config = liveService != null ? liveService.getSession() : null;
		// Without a running service or session, a fresh ServerConfig is used so the URI can still
		// be built from its values.
		if (config == null) config = new ServerConfig((byte) 0);
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		URI uri = null;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("action", "clstrp"));

		if (String.valueOf(lat) != null)
			nvps.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		if (String.valueOf(lon) != null)
			nvps.add(new BasicNameValuePair("lon", String.valueOf(lon)));
		if (String.valueOf(radius) != null)
			nvps.add(new BasicNameValuePair("dis", String.valueOf(radius)));

		// With lat 60.1, lon 24.9 and radius 500 this yields
		// action=clstrp&lat=60.1&lon=24.9&dis=500.
		String query = URLEncodedUtils.format(nvps, "utf-8");
		try {
			// URIUtils.createURI takes scheme, host, port, path, query and fragment, so config
			// entries 15, 3 and 16 supply host, port and path; a non-numeric port or bad syntax is
			// only logged and uri stays null.
			uri = URIUtils.createURI("https", config.getValue(15), Integer.parseInt(config.getValue(3)), config.getValue(16), query, null);
		} catch (NumberFormatException e) {
			if (TrackerConstants.loggingEnabled) logger.debug("SUBSCRIPTION_NOK", e);
		} catch (URISyntaxException e) {
			if (TrackerConstants.loggingEnabled) logger.debug("SUBSCRIPTION_NOK", e);
		}
		// Construct http get request
		SharedPreferences sp = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		String livetoken = sp.getString("livetoken", null);
		if (livetoken != null) {
			// If value in preferences use it.
			headers.add(new BasicNameValuePair("JWT", livetoken));
		}
		headers.add(new BasicNameValuePair("Connection","Close"));
		headers.add(new BasicNameValuePair("Host", "live.example"));
		// The built URI is passed through LiveService.toServer before the request is created; a
		// null uri yields a request with a null target.
		HttpGet get = HttpRequestFactory.createGetRequest(headers, uri != null ? URI.create(LiveService.toServer(uri.toString())) : null);
		
		// Starts at -3 so an exception before any status code is read leaves errorReason -3 with
		// success false.
		int errorCode = -3;
		boolean success = false;
	
		Intent newIntent = new Intent("com.talratec.android.live.ACTION_LIVE_ADD_RESCUEPOINTS");
		HttpClient client = LiveService.createHttpClient();
		try {
			HttpResponse response = client.execute(get);
			// Only 200 sets success; the body is forwarded only when non-empty, yet an empty 200
			// still counts as success with errorReason 0. A 401 reply broadcasts success false
			// with errorReason 0.
			if(response.getStatusLine().getStatusCode() == 200) {
				String responseBody = StreamUtils.readString(response.getEntity().getContent());
				if(responseBody != null && responseBody.length() > 0) {
					AddRescuePointsIntent i = new AddRescuePointsIntent(context, responseBody);
					// hand the rescue points over to the live service
					liveService.startService(i);
				}
				errorCode = 0;
				success = true;
			}
			else {
				// 401 and 409 are reported without an error code
				if (response.getStatusLine().getStatusCode() != 401 && response.getStatusLine().getStatusCode() != 409)
					errorCode = StatusCodeMapper.mapStatusToErrorCode(response.getStatusLine().getStatusCode());
				else
					errorCode = 0;
			}
		} catch (Throwable e) {
			if (TrackerConstants.loggingEnabled) logger.debug("GetRescuePoints", e);
		} finally {
			// The client is shut down and the broadcast sent in finally, so both happen on
			// success, on non-200 replies and on thrown errors alike.
			client.getConnectionManager().shutdown();
			newIntent.putExtra("success", success);
			newIntent.putExtra("errorReason", errorCode);
			LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
		}
		
		if (TrackerConstants.loggingEnabled) logger.debug("");
		return null;
	}

	/**
	 * Shows the first progress value as a long toast, using the context stored by doInBackground.
	 */
	@Override
	protected void onProgressUpdate(final String ... values) {
		if (values != null)
			Toast.makeText(context, values[0], Toast.LENGTH_LONG).show();
	}

}
