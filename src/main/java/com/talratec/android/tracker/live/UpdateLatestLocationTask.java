/*
 * Fetches a device's recent track messages from the live server in the background and reports them
 * through a local broadcast. updateLatestLocation reads its five execute arguments and resolves
 * the auth token and server config. It checks the license and connectivity, then throttles
 * repeated requests using the application-wide last-sync time. It sends a gzip-accepting HTTPS
 * request, parses the reply into an intent and broadcasts it. onProgressUpdate shows the toasts
 * the worker thread publishes. If the first request gets no 200 reply, the task launches one fresh
 * instance for a second attempt against a fixed fallback address, and that instance never retries
 * again.
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.StatusCodeMapper;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.CountingGzipInputStream;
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

import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateLatestLocationTask extends AsyncTask
{
    /**
     * Null when logging is off; every use below is guarded by TrackerConstants.loggingEnabled, so
     * it is never dereferenced in that case.
     */
    private final Logger logger;
    private ConnectionChecker connectionChecker;
    /**
     * Set from the first execute argument on the worker thread and later read by onProgressUpdate
     * on the UI thread to build toasts.
     */
    private Context context;
    private SharedPreferences preferences;
    /**
     * Sent as the JWT request header; the stored preference value takes priority over the live
     * service's credential token.
     */
    private String liveToken;
    
    /**
     * Context and preferences stay unset here because they only arrive as execute arguments in
     * doInBackground.
     */
    public UpdateLatestLocationTask() {
        this.logger = (TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("UpdateLatestLocationTask") : null);
        this.context = null;
        this.preferences = null;
        this.liveToken = null;
    }
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        return this.updateLatestLocation(array);
    }
    
    @Override
    protected final void onProgressUpdate(final Object[] array) {
        // Only the first published string is shown, and 1 is Toast.LENGTH_LONG; any failure while
        // showing the toast is swallowed so it cannot crash the UI thread.
        final String[] messages = (String[])array;
        if (messages != null) {
            try {
                Toast.makeText(this.context, messages[0], 1).show();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Expects, in order, a Context, an Integer device id, the owner password or null, the observer
     * password or null, and a Boolean first-attempt flag. It always returns null, because the
     * outcome travels only in the broadcast intent.
     */
    private Void updateLatestLocation(final Object... array) {
        this.context = (Context)array[0];
        this.connectionChecker = new NetworkConnectivity(this.context);
        final int deviceId = (int)array[1];
        final String ownerPassword = (String)array[2];
        final String observerPassword = (String)array[3];
        final boolean firstAttempt = (boolean)array[4];
        if (TrackerConstants.loggingEnabled) {
            this.logger.debug("updateLatestLocation() >>");
        }
        // Runs on the first call of each instance, and every retry is a new instance, so each
        // attempt rereads the stored token before falling back to the service credential.
        if (this.preferences == null) {
            this.preferences = this.context.getSharedPreferences("GeneralPreferences", 0);
            this.liveToken = this.preferences.getString("livetoken", null);
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        ServerConfig session = null;
        if (liveService != null) {
            session = liveService.getSession();
            if (this.liveToken == null) {
                final TokenInfo credentials = liveService.getCredentials();
                if (credentials != null) {
                    this.liveToken = credentials.getToken();
                }
            }
        }
        // Without a live session, a default ServerConfig supplies the host and path values used
        // below.
        ServerConfig serverConfig = session;
        if (session == null) {
            serverConfig = new ServerConfig((byte) 0);
        }
        final TargetService targetService = TRSWApplication.getTargetService();
        BaseTarget targetStateById = null;
        if (targetService != null) {
            targetStateById = targetService.getTargetStateById(deviceId);
        }
        // An invalid license ends the task before any network check, without a toast or broadcast.
        if (!TRSWApplication.getLicenseManager().isValid()) {
            return null;
        }
        if (this.connectionChecker == null || this.connectionChecker.isConnected()) {
            // With neither password given, nothing is sent and no broadcast is made.
            if (ownerPassword != null || observerPassword != null) {
                final int serverTime = TRSWApplication.getServerTime();
                // The request window runs from 180 seconds before the server time to one hour
                // after it.
                final int fromTime = serverTime - 180;
                final int toTime = serverTime + 3600;
                int sinceLastSync;
                // The value -1 marks "never synced" and is kept as is. Otherwise it becomes the
                // elapsed seconds, for example 1000 - 995 = 5.
                if ((sinceLastSync = -1) != TRSWApplication.getLastTrackSyncTime()) {
                    sinceLastSync = serverTime - TRSWApplication.getLastTrackSyncTime();
                }
                // A first attempt is skipped when the last sync lies 0 to 10 seconds back, so 5 is
                // skipped but 11 or -1 goes ahead. A retry always passes this check.
                if (sinceLastSync < 0 || sinceLastSync > 10 || !firstAttempt) {
                    // The sync time is recorded before the request, so failed attempts also count
                    // toward the ten-second throttle, and the too-frequent warning is re-armed.
                    TRSWApplication.setSyncWarningEnabled(true);
                    TRSWApplication.setLastTrackSyncTime(serverTime);
                    String deviceLabel = null;
                    if (targetStateById != null) {
                        deviceLabel = targetStateById.getLabel();
                    }
                    // Only the first attempt announces the update, so a retry stays silent.
                    if (deviceLabel != null && firstAttempt) {
                        this.publishProgress(new String[] { this.context.getString(R.string.general_update_target_latest_location, new Object[] { deviceLabel, this.context.getString(R.string.general_live_service_name) }) });
                    }
                    final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                    list.add(new BasicNameValuePair("action", "synctrailraw"));
                    list.add(new BasicNameValuePair("deviceid", String.valueOf(deviceId)));
                    // The owner password wins when both are given, so only one credential is ever
                    // sent.
                    if (ownerPassword != null) {
                        list.add(new BasicNameValuePair("ownpasswd", ownerPassword));
                    }
                    else if (observerPassword != null) {
                        list.add(new BasicNameValuePair("obspasswd", observerPassword));
                    }
                    // The time values are appended outside URLEncodedUtils.format because their
                    // "%20" would otherwise be encoded again as "%2520".
                    final StringBuffer sb = new StringBuffer(URLEncodedUtils.format(list, "utf-8"));
                    sb.append(String.format("&%s=%s", new Object[] { "from", formatTime(fromTime) })).append(String.format("&%s=%s", new Object[] { "to", formatTime(toTime) }));
                    String host = serverConfig.getValue(15);
                    String scheme;
                    int port;
                    // The first attempt uses the configured host on port 4443; the retry switches
                    // both host and port.
                    if (firstAttempt) {
                        scheme = "https";
                        port = 4443;
                    }
                    else {
                        // the retry goes to the fallback address, also over https
                        host = "203.0.113.12";
                        scheme = "https";
                        port = 8080;
                    }
                    URI uri = null;
                    try {
                        // If the URI cannot be built, uri stays null and the later uri.toString()
                        // throws inside the try below, which ends as errorReason -3.
                        uri = URIUtils.createURI(scheme, host, port, serverConfig.getValue(7), sb.toString(), null);
                        if (TrackerConstants.loggingEnabled) {
                            this.logger.debug("synchronizeTrack() >>" + uri.getPath());
                        }
                    }
                    catch (NumberFormatException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            this.logger.debug("updateLatestLocation() NumberFormatException", ex);
                        }
                    }
                    catch (URISyntaxException ex2) {
                        if (TrackerConstants.loggingEnabled) {
                            this.logger.debug("updateLatestLocation() URISyntaxException", ex2);
                        }
                    }
                    if (TrackerConstants.loggingEnabled) {
                        this.logger.error("updateLatestLocation() " + (uri != null ? uri.getPath() : null));
                        this.logger.debug("updateLatestLocation() now=" + System.currentTimeMillis());
                    }
                    final Intent intent = new Intent("com.talratec.android.live.SYNCHRONIZE_TRACK");
                    intent.putExtra("deviceid", deviceId);
                    final ArrayList<String> trackMsgArray = new ArrayList<String>();
                    boolean received = false;
                    boolean success = true;
                    int errorReason = 0;
                    HttpURLConnection httpURLConnection = null;
                    InputStream inputStream = null;
                    BufferedReader bufferedReader = null;
                    try {
                        httpURLConnection = (HttpURLConnection)new URL(LiveService.toServer(uri.toString())).openConnection();
                        // The Host header always carries the configured host name, even when the
                        // connection goes to the fallback address.
                        httpURLConnection.setRequestProperty("Host", serverConfig.getValue(15));
                        httpURLConnection.setRequestProperty("Connection", "Close");
                        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                        httpURLConnection.setRequestProperty("User-Agent", TRSWApplication.getDeviceInfo());
                        httpURLConnection.setRequestProperty("JWT", this.liveToken);
                        // With 10 s to connect and 15 s per read, a stalled server surfaces as an
                        // exception that yields errorReason -3.
                        httpURLConnection.setConnectTimeout(10000);
                        httpURLConnection.setReadTimeout(15000);
                        final int responseCode = httpURLConnection.getResponseCode();
                        // Only a 200 sets received. Any other status, or an exception before this
                        // point, leaves it false and triggers the retry in the finally block.
                        if (responseCode == 200) {
                            received = true;
                            inputStream = httpURLConnection.getInputStream();
                            final String contentEncoding = httpURLConnection.getHeaderField("Content-Encoding");
                            // Only gzip bodies are parsed. A plain body is just logged, and the
                            // broadcast then has success true but no trackMsgArray extra.
                            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                                bufferedReader = new BufferedReader(new InputStreamReader(new CountingGzipInputStream(inputStream)));
                                String line;
                                String[] split;
                                while ((line = bufferedReader.readLine()) != null) {
                                    split = line.split(";");
                                    // The second semicolon-separated field is kept, so "a;b;c"
                                    // gives "b". Lines with a single field or the value "MISSING"
                                    // are dropped.
                                    if (split.length > 1 && !split[1].equals("MISSING")) {
                                        // Inserting at index 0 reverses the order, so lines L1
                                        // then L2 end up as [L2, L1].
                                        trackMsgArray.add(0, split[1]);
                                    }
                                }
                                intent.putStringArrayListExtra("trackMsgArray", trackMsgArray);
                            }
                            else {
                                final String body = StreamUtils.readString(inputStream);
                                if (TrackerConstants.loggingEnabled && body != null) {
                                    this.logger.warn(body);
                                }
                            }
                        }
                        else {
                            success = false;
                            errorReason = StatusCodeMapper.mapStatusToErrorCode(responseCode);
                        }
                    }
                    catch (EOFException ex3) {
                        // an early end of the stream keeps the current result
                        intent.putStringArrayListExtra("trackMsgArray", trackMsgArray);
                    }
                    catch (Exception ex4) {
                        // Any exception other than end-of-stream is reported as errorReason -3
                        // with success false.
                        errorReason = -3;
                        success = false;
                        if (TrackerConstants.loggingEnabled) {
                            this.logger.debug("updateLatestLocation() Exception", ex4);
                        }
                    }
                    catch (Throwable ex5) {
                        errorReason = -3;
                        success = false;
                        if (TrackerConstants.loggingEnabled) {
                            this.logger.debug("updateLatestLocation() Throwable", ex5);
                        }
                    }
                    finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (IOException ex6) {}
                        }
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            }
                            catch (IOException ex7) {}
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        // Set in the finally block, so every request that was started broadcasts
                        // exactly one outcome: success with errorReason 0, or failure with a
                        // mapped or -3 reason.
                        intent.putExtra("success", success);
                        intent.putExtra("errorReason", errorReason);
                        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                        // no response from the primary server: try once more over the fallback
                        if (!received && firstAttempt) {
                            // A new instance is needed because an AsyncTask executes only once.
                            // Passing FALSE bypasses the throttle and prevents any further retry.
                            new UpdateLatestLocationTask().execute(this.context, Integer.valueOf(deviceId), ownerPassword, observerPassword, Boolean.FALSE);
                        }
                        if (TrackerConstants.loggingEnabled) {
                            this.logger.debug("updateLatestLocation() <<");
                        }
                    }
                }
                else if (TRSWApplication.isSyncWarningEnabled()) {
                    TRSWApplication.setSyncWarningEnabled(false);
                    // The 10 shown in the message matches the ten-second threshold checked above.
                    this.publishProgress(new String[] { this.context.getString(R.string.general_warning_too_frequent_loc_update, new Object[] { Integer.valueOf(10) }) });
                }
            }
        }
        return null;
    }
    
    /**
     * Converts epoch seconds to UTC and writes day.month.year, a literal "%20", then
     * hour:minute:second, each part passed through appendTwoDigits. Time.month is zero-based,
     * hence the +1. For example, a from time of 820 gives 1 January with 00:13:40 as the clock
     * part.
     */
    private static String formatTime(final int n) {
        final Time time = new Time("UTC");
        time.set(n * 1000L);
        final StringBuffer sb = new StringBuffer();
        MeasureUtils.appendTwoDigits(sb, time.monthDay);
        sb.append(".");
        MeasureUtils.appendTwoDigits(sb, time.month + 1);
        sb.append(".");
        MeasureUtils.appendTwoDigits(sb, time.year);
        sb.append("%20");
        MeasureUtils.appendTwoDigits(sb, time.hour);
        sb.append(":");
        MeasureUtils.appendTwoDigits(sb, time.minute);
        sb.append(":");
        MeasureUtils.appendTwoDigits(sb, time.second);
        return sb.toString();
    }
}
