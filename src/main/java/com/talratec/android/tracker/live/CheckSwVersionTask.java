/*
 * Asks an update server whether newer software exists for a given version code and reports the
 * answer as a local broadcast. doInBackground runs on the AsyncTask worker thread. It expects
 * params[0] to be a Context and params[1] the version string. It builds a query string plus
 * name/value pairs for HttpRequestFactory, and toServer may redirect the URL through the test
 * configuration. The ACTION_LIVE_CHECK_SW_VERSION broadcast always carries success and
 * errorReason, and it carries SW when the server sent its version header.
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.StatusCodeMapper;
import com.talratec.android.tracker.utils.HttpRequestFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckSwVersionTask extends AsyncTask<Object, Void, Void> {
	
    /**
     * Null when logging is disabled; every use in this class is guarded by
     * TrackerConstants.loggingEnabled.
     */
    private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger( "UpdateLatestLocationTask" ) : null;
    
    /**
     * Kept as a field so the finally block can get the LocalBroadcastManager for it.
     */
    private Context context = null;
    
	@Override
	protected Void doInBackground(Object... params) {
		context = (Context)params[0];
		String versionCode = (String)params[1];
		List<NameValuePair> paramsValues = new ArrayList<>();
		StringBuffer paramsBuffer = new StringBuffer();
		LiveService liveService = TRSWApplication.getLiveService();
		// liveService may be null here; then no token is read and the later null check skips
		// the request itself.
		SharedPreferences preferenceSettings = liveService != null ? liveService.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE) : null;
		String downloadToken = preferenceSettings != null ? preferenceSettings.getString("livetoken", null) : null;
		// The query is assembled by hand: imei and passwd go out empty, and versionCode is
		// inserted exactly as the caller passed it.
		paramsBuffer.append(String.format("action=%s", "ask"));
		paramsBuffer.append(String.format("&%s=%s", "imei", ""));
		paramsBuffer.append(String.format("&%s=%s", "passwd", ""));
		paramsBuffer.append(String.format("&%s=%s", "swver", versionCode));
		// HTTP.CONN_DIRECTIVE and HTTP.TARGET_HOST are the Connection and Host header names; the
		// JWT pair is added only when a live token is stored.
		paramsValues.add(new BasicNameValuePair(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE));
		paramsValues.add(new BasicNameValuePair(HTTP.TARGET_HOST, "updates.example"));
		if( downloadToken != null )
		{
			paramsValues.add(new BasicNameValuePair("JWT", downloadToken));
		}
		
		
		URI uri = null;
		// If URI creation fails, uri stays null and a null URI is handed to HttpRequestFactory.
		try {
			uri = URIUtils.createURI("https", "updates.example", 443, "/updatemanager/UpdateManager.aspx", paramsBuffer.toString(), null);
		} catch (NumberFormatException ex) {
	    	if (TrackerConstants.loggingEnabled) {
	    		logger.debug("SHARETARGETFAIL", ex);
	    	}
		} catch (URISyntaxException ex) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("SHARETARGETFAIL", ex);
			}
		}
		HttpResponse response = null;
		HttpGet request = HttpRequestFactory.createGetRequest(paramsValues, uri != null ? URI.create(toServer(uri.toString())) : null);
		HttpClient client = null;
		Intent messageBroadcast = new Intent("com.talratec.android.live.ACTION_LIVE_CHECK_SW_VERSION");
		// success turns false only in the catch blocks; a non-200 status leaves it true and
		// reports the problem through errorCode.
		boolean success = true;
		int errorCode = 0;
		LocalBroadcastManager manager = null;
        try {
			int statusCode = 0;
        	// Without a LiveService no request is made, yet the broadcast still goes out with
        	// success true, errorReason 0 and no SW extra.
        	if (liveService != null) {
		        client = LiveService.createHttpClient();
		        response = client.execute(request);
		        statusCode = response.getStatusLine().getStatusCode();
	 			if (statusCode == 200) {
		            Header header = response.getFirstHeader("X-Tra-UPkgNewSwVer");
		            if (header != null) {
		                String value = header.getValue();
		                messageBroadcast.putExtra("SW", value);
		                // A header value of "0" gives success true with errorReason -5; any other
		                // value, such as "123", leaves errorReason 0.
		                if (value.equalsIgnoreCase("0")) {
		                    errorCode = -5;
		                }
		            }
		        } else {
		        	statusCode = response.getStatusLine().getStatusCode();
		            errorCode =StatusCodeMapper.mapStatusToErrorCode(response.getStatusLine().getStatusCode());
		        }
			}
		} catch (Exception ex) {
			success = false;
			errorCode = -3;
		} catch (Throwable ex) {
			success = false;
			errorCode = -3;
		}
		finally {
			if (client != null) {
				// Shutting down the connection manager releases the client's connections whether
				// or not the request succeeded.
				client.getConnectionManager().shutdown();
			}
			messageBroadcast.putExtra("success", success);
			messageBroadcast.putExtra("errorReason", errorCode);

			// Sending from finally means every run produces exactly one broadcast.
			manager = LocalBroadcastManager.getInstance(context);
			if (manager != null) {
				manager.sendBroadcast(messageBroadcast);
			}
		}
		return null;
	}

	/**
	 * With the key update_server_ip in the test configuration (tracker_test_cnf.txt), the query
	 * goes over plain HTTP to that address (host or host:port) instead of its own host; the path
	 * and query stay. Without the key the URL is returned unchanged.
	 */
	private static String toServer(final String url) {
		final KeyValueStore testConfig = TRSWApplication.getTestConfig();
		if (testConfig == null || !testConfig.containsKey("update_server_ip")) {
			return url;
		}
		final int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		if (pathStart < 0) {
			pathStart = url.length();
		}
		return "http://" + testConfig.get("update_server_ip") + url.substring(pathStart);
	}

}
