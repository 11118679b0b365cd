/*
 * Downloads one audio recording for a device on a background thread and passes either a local file
 * path, null or a string starting with "ERROR:" to the message callback. doInBackground expects a
 * Context, a file name and a device id, in that order. It hands the last two to fetchAudioFile,
 * which gets a login token from shared preferences or, failing that, from the live service's
 * credentials. fetchAudioFile also builds a local base name from the target's name and the time
 * encoded in the file name. It returns the local file if it already exists, and otherwise
 * downloads it over HTTP and writes it there.
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.NetworkConnectivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudioDownloadTask extends AsyncTask {
	
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("UpdateLocationFromAzure") : null;
	
	private ConnectionChecker storage;
	private Context context = null;
	
	/** base url for web services */
	private String baseUrl = "https://media.service-host.example/audioservices/api.aspx?";
	
	/** user login token */
	private String token = null;
	
	private SharedPreferences prefs = null;
	
	private String folderPath = null;
    public MapActivity.MapListener mapListener = null;
    public MessagesService.ResultCallback messageListener = null;
	/**
	 * Written by fetchAudioFile only when a TargetService is available; otherwise it keeps its
	 * previous value, null on a new task.
	 */
	public String fileBaseName = null;

	/**
	 * Runs on the main thread with the value from fetchAudioFile, so the callback can receive a
	 * path, an "ERROR:" text or null when no token could be found.
	 */
	@Override
	protected final void onPostExecute(Object result) {
        if (messageListener != null) {
            messageListener.onResult((String) result);
        }
	}

	/**
	 * Only the callback is stored here; the context is set later by doInBackground, which must run
	 * before fetchAudioFile uses it.
	 */
	public AudioDownloadTask (MessagesService.ResultCallback callback) {
		super();

		messageListener = callback;
	}

	/**
	 * fetch audio file from server and extract the date and time values from
	 * file name
	 */
	private String fetchAudioFile (String fileName, String deviceId) {
		// Preferences are read once per task, so on a later call a null token is looked up through
		// the service credentials below rather than re-read from preferences.
		if(prefs == null) {
			prefs = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
			token = prefs.getString("livetoken", null);
		}
		
		LiveService service = TRSWApplication.getLiveService();
		TargetService targetService = TRSWApplication.getTargetService();
		if (targetService != null) {
			// The device id must be a decimal integer; anything else throws NumberFormatException,
			// which nothing here catches.
			BaseTarget bt = targetService.getTargetStateById(Integer.parseInt(deviceId));
			org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("");
			// The text between the first underscore and the next dot is read as seconds, so
			// "rec_1000.ogg" gives "1000" and 1,000,000 ms; a name without an underscore throws.
			String timestamp = fileName.split("_")[1].split("\\.")[0];
			org.joda.time.base.AbstractInstant recordTime = new org.joda.time.DateTime(Long.parseLong(timestamp) * 1000L);
			String recordDate = formatter == null ? recordTime.toString() : formatter.print(recordTime);
			fileBaseName = bt.getLiveData().getName() + "_" + recordDate;
		}

		if (token == null) {
			TokenInfo tokenInfo = service.getCredentials();
			if(tokenInfo != null) {
				token = tokenInfo.getToken();
			}
		}
		
		// Without a token no request is made and the callback receives null.
		if (token == null)
			return null;
		
		/* use cached file if it exists */
		folderPath = String.format("", Environment.getExternalStorageDirectory(), "tracker", TRSWApplication.getAppDeviceId());
            // The same path serves as the cache lookup and as the download target, so a finished
            // download is reused for the same target and record time.
            String filePath = folderPath+fileBaseName+".ogg";
			File localFile = new File(filePath);
			boolean isFileExists = localFile.exists();
        if (isFileExists) return filePath;

		String url = baseUrl + "action=get&filename=" + fileName + "&deviceId=" + deviceId;
		
		OkHttpClient httpclient = new OkHttpClient();
		Request request = new Request.Builder().url(url).addHeader("", token).build();

		try {
			// execute() blocks until the response arrives, which is acceptable because this runs
			// inside doInBackground.
			Response response = httpclient.newCall(request).execute();

			// The whole body is read into memory and written in one call; a non-success status is
			// reported as "ERROR:" plus the status message instead of a path.
			if(response.isSuccessful()) {
				FileOutputStream outputStream = new FileOutputStream(new File(filePath));
				outputStream.write(response.body().bytes());
				outputStream.close();
				return filePath;
			}
			else {
				return "ERROR:" + response.message();
			}
		}
		catch(IOException e) {
			// Network and file-write failures both end up here and become "ERROR:" results rather
			// than propagating.
			e.printStackTrace();
			return "ERROR:" + e.getMessage();
		}
	}

	@Override
	protected final Object doInBackground(Object... objects) {
		context = (Context) objects[0];
		storage = new NetworkConnectivity(context);
		
		return fetchAudioFile((String) objects[1], (String) objects[2]);
	}
}
