/*
 * Downloads recent raw track entries for one device over HTTPS and publishes them as a local
 * SYNCHRONIZE_TRACK broadcast. doInBackground expects a Context, an Integer device id, an owner
 * password, an observer password and a Boolean clearTrack in params[0..4]. It returns without any
 * broadcast when the license is invalid, the network is down, or both passwords are null. It also
 * skips the request when clearTrack is set and the previous sync started at most 5 seconds
 * earlier. Otherwise it requests the window from 3 minutes before to 60 minutes after server time.
 * It parses a gzip response line by line and broadcasts the result; when no 200 answer arrived and
 * clearTrack is set, it then starts UpdateLatestLocationTask.
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.StatusCodeMapper;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.utils.CountingGzipInputStream;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.utils.NetworkConnectivity;
import com.talratec.android.tracker.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SynchronizeTrackTask extends AsyncTask<Object, Void, Void> {
	
    private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger( "UpdateLatestLocationTask" ) : null;
    
    private Context context = null;
    private ConnectionChecker connectivity;

	@Override
	protected Void doInBackground(Object... params) {
		context = (Context)params[0];
		connectivity = new NetworkConnectivity(context);
		int deviceId = (Integer)params[1];
		String ownPasswd = (String)params[2];
		String observPasswd = (String)params[3];
		boolean clearTrack = (Boolean)params[4];
		if( TrackerConstants.loggingEnabled )
			logger.debug("updateLatestLocation() >>");
		LiveService liveService = TRSWApplication.getLiveService();
		ServerConfig serverConf;
		if( liveService != null )
			serverConf = liveService.getSession();
		else
			serverConf = null;
		// Falls back to a fresh ServerConfig so the getValue calls below always have an object.
		if( serverConf == null )
			serverConf = new ServerConfig((byte) 0);
		TargetService targetService = TRSWApplication.getTargetService();
		TrackerBase target = null;
		if( targetService != null )
			target = targetService.getTargetStateById(deviceId);
		if (TRSWApplication.getLicenseManager().isLicenseValid() == false) {
			return null;
		}
		if( connectivity != null && connectivity.isConnected() == false )		return null;
		if( ownPasswd == null && observPasswd == null )		return null;
		
		int serverTime = TRSWApplication.getServerTime();
		// Times are in seconds: with serverTime 100000, from is 99820 and to is 103600.
		int fromTime = serverTime - (3 * 60);
		int toTime = serverTime + (60 * 60);
		
		// Stays -1 when no sync time was recorded, which fails the >= 0 test and forces a request.
		int previousTime = -1;
		if (TRSWApplication.getLastTrackSyncTime() != -1) {
			previousTime = serverTime - TRSWApplication.getLastTrackSyncTime();
		}
		// Example: last sync at 99997 and serverTime 100000 give previousTime 3, so with
		// clearTrack no request is made and the pending flag is cleared. Without clearTrack the
		// request is always made.
		if (previousTime >= 0 && previousTime <= 5 && clearTrack) {
			if (TRSWApplication.isTrackSyncPending()) {
				TRSWApplication.setTrackSyncPending(false);
			}
		} else {
			TRSWApplication.setTrackSyncPending(true);
			// The sync time is stored before the request, so a clearTrack call within the next 5
			// seconds is skipped even if this request fails.
			TRSWApplication.setLastTrackSyncTime(serverTime);
			List<NameValuePair> paramValues = new ArrayList<NameValuePair>();
			paramValues.add(new BasicNameValuePair("action", "synctrailraw"));
			paramValues.add(new BasicNameValuePair("deviceid", String.valueOf(deviceId)));
			
			// Only one password is sent, and the owner password wins when both are given.
			if( ownPasswd != null )
				paramValues.add(new BasicNameValuePair("ownpasswd", ownPasswd));
			else if( observPasswd != null )
				paramValues.add(new BasicNameValuePair("obspasswd", observPasswd));
			// Only these pairs are URL-encoded; from and to are appended raw, and formatTime
			// already writes its space as %20.
			String paramString = URLEncodedUtils.format(paramValues, "utf-8");
			
			StringBuffer body = new StringBuffer(paramString);
			body.append(String.format("&%s=%s", "from", formatTime(fromTime)));
			body.append(String.format("&%s=%s", "to", formatTime(toTime)));
			
			String host = serverConf.getValue(15);
			int port;
			String useScheme = "https";
			// Both cases use https: without clearTrack a fixed host on port 8080, with clearTrack
			// the configured host on port 4443.
			if( !clearTrack )
			{
				host = "203.0.113.12";
				port = 8080;
			}
			else
			{
				port = 4443;
			}
			URI uri = null;
			try {
				// If this fails uri stays null, and building the URL below then throws, which ends
				// in success false, errorReason -3 and, with clearTrack, the retry.
				uri = URIUtils.createURI(useScheme, host, port, serverConf.getValue(7), body.toString(), null);
		        if( TrackerConstants.loggingEnabled )
					logger.debug("synchronizeTrack() >>" + withoutQuery(uri));
			}
			catch(NumberFormatException ex) {
		    	if( TrackerConstants.loggingEnabled )
		    		logger.debug("updateLatestLocation() NumberFormatException", ex);
			}
			catch(URISyntaxException ex) {
				if( TrackerConstants.loggingEnabled )
					logger.debug("updateLatestLocation() URISyntaxException", ex);
			}
			
			if( TrackerConstants.loggingEnabled )
			{
		        logger.error("updateLatestLocation() " + (uri != null ? withoutQuery(uri) : null));
	            logger.debug("updateLatestLocation() now=" + System.currentTimeMillis());
			}
			
			Intent messageBroadcast = new Intent("com.talratec.android.live.SYNCHRONIZE_TRACK");
			messageBroadcast.putExtra("deviceid", deviceId);
			ArrayList<String> paramArray = new ArrayList<>();
			
			HttpURLConnection connection = null;
			InputStream in = null;
			BufferedReader reader = null;
			
			// set once the server answered 200; without it a retry is started below
			boolean locationSynced = false;
			boolean success = true;
			
			int errorCode = 0;
			
			try {
				connection = (HttpURLConnection)new URL(LiveService.toServer(uri.toString())).openConnection();
				connection.setRequestProperty(HTTP.TARGET_HOST, serverConf.getValue(2) );
				connection.setRequestProperty(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
				// Only a body whose Content-Encoding is gzip is parsed into track entries; any
				// other body is read and at most logged, and then no trackMsgArray extra is set.
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent", TRSWApplication.getDeviceInfo());
				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(15 * 1000);
				int responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					locationSynced = true;
					in = connection.getInputStream();
				}else {
					success = false;
					errorCode = StatusCodeMapper.mapStatusToErrorCode( responseCode );
				}
				if( in != null ) {
					String encoding = connection.getHeaderField(HTTP.CONTENT_ENCODING);
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						CountingGzipInputStream targetStream_ = new CountingGzipInputStream(in);
						reader = new BufferedReader(new InputStreamReader((InputStream)targetStream_));
					} else {
						String httpResponseString = StreamUtils.readString(in);
						if (TrackerConstants.loggingEnabled && httpResponseString != null) {
							logger.warn(httpResponseString);
						}
					}
					
					if( reader != null ) {
						String line = null;
						while ((line = reader.readLine()) != null) {
							// Example: the line "17;abc;x" adds "abc" at index 0, so the last line
							// read ends up first in the list. Lines without ';' and entries equal
							// to "MISSING" are skipped.
							String cont[] = line.split(";");
							if (cont.length > 1 && !cont[1].equals("MISSING")) {
								paramArray.add(0, cont[1]);
							}
						}

						messageBroadcast.putStringArrayListExtra("trackMsgArray", paramArray);
					}
				}
			} catch (EOFException e) {
				// A truncated gzip stream still counts as success; lines read before the end are
				// added to the broadcast.
				success = true;
				messageBroadcast.putStringArrayListExtra("trackMsgArray", paramArray);
			} catch (Exception e) {
				if( TrackerConstants.loggingEnabled )
					logger.debug("updateLatestLocation() Exception", e);
				success = false;
				errorCode = -3;
			} catch (Throwable e) {
				if( TrackerConstants.loggingEnabled )
					logger.debug("updateLatestLocation() Throwable", e);
				success = false;
				errorCode = -3;
			} finally {
				// The raw stream is closed first, then the reader wrapping it, then the
				// connection.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) { }
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) { }
				}
				
				if (connection != null) {
					connection.disconnect();
				}
				
				messageBroadcast.putExtra("success", success);
				messageBroadcast.putExtra("errorReason", errorCode);
				
	            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
	            // Once the request path is entered, exactly one broadcast is sent, whatever the
	            // outcome.
	            manager.sendBroadcast(messageBroadcast);
	            // locationSynced is set only by a 200 answer, so failures before any response also
	            // trigger the follow-up task, which gets the same credentials and false as its
	            // last argument.
	            if (locationSynced == false && clearTrack) new UpdateLatestLocationTask().execute(context, deviceId, ownPasswd, observPasswd, false);
	            
				if( TrackerConstants.loggingEnabled )
					logger.debug("updateLatestLocation() <<");
			}
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	// the query carries the device passwords, so it is left out of the log
	private static String withoutQuery(URI uri) {
		return uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
	}

	private static String formatTime(int time) {
  		// The time is read as UTC seconds since the epoch; Time.month counts from 0, hence the +1
  		// below.
  		Time timestamp = new Time("UTC");
		timestamp.set((long)time * 1000L);
		StringBuffer temp = new StringBuffer();
		// The pieces form day.month.year%20hour:minute:second; for time 0 the numbers written are
		// 1, 1, 1970, 0, 0 and 0.
		MeasureUtils.appendNumber(temp, timestamp.monthDay);
		temp.append(".");
		MeasureUtils.appendNumber(temp, timestamp.month + 1);
		temp.append(".");
		MeasureUtils.appendNumber(temp, timestamp.year);
		temp.append("%20");
		MeasureUtils.appendNumber(temp, timestamp.hour);
		temp.append(":");
		MeasureUtils.appendNumber(temp, timestamp.minute);
		temp.append(":");
		MeasureUtils.appendNumber(temp, timestamp.second);
		return temp.toString();
	}
}
