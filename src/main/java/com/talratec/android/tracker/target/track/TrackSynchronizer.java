/*
 * Downloads the raw messages of a list of tracks for one time range from the live server and
 * imports them into local storage, while exposing progress for polling. syncTracks picks the track
 * ids still to sync and hands them to a TrackSyncTask. For each track, the task exports the local
 * track as a string and posts it twice through fetchMessages, once with the plain action and once
 * with the mfb action, then imports what came back. The background task writes the shared fields
 * stepProgress, currentIndex, loadingMessage and finished, and getProgress, getLoadingMessage and
 * isFinished read them. Request headers and the JWT are fixed when the object is constructed.
 */
package com.talratec.android.tracker.target.track;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.ServerConfig;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.utils.CountingGzipInputStream;
import com.talratec.android.tracker.utils.HttpRequestFactory;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.ValidatingSocketFactory;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the time range and the set of already synced ids between calls, so repeated calls for the
 * same range only fetch tracks not seen before.
 */
final class TrackSynchronizer
{
  /**
   * Null when logging is disabled; every use is guarded by TrackerConstants.loggingEnabled.
   */
  private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TrackSynchronizer") : null;
  private final TargetService targetService = TRSWApplication.getTargetService();
  private ServerConfig liveConfig = null;
  /**
   * Name-value pairs built once in the constructor and passed unchanged to every POST.
   */
  private final List<NameValuePair> requestParams = new ArrayList();
  /**
   * Both times start at 0, so a first call with the range 0 to 0 takes the unchanged-range branch;
   * with an empty synced list, that branch still syncs every id.
   */
  private int fromTime;
  private int toTime;
  private int trackCount;
  private int currentIndex;
  /**
   * Progress of the track being processed, from 0 to 100; the task and fetchMessages both
   * overwrite it.
   */
  private int stepProgress;
  /**
   * Starts true so that a fresh instance reports nothing running; it becomes false only when a
   * task is started.
   */
  private boolean finished = true;
  private String loadingMessage = "";
  /**
   * Ids already handed to a task for the current fromTime/toTime; cleared whenever the range
   * changes.
   */
  private final List<Integer> syncedTrackIds = new ArrayList();
  private Context syncContext;
  private String jwt;
  private final Context context;

  public TrackSynchronizer(Context context)
  {
    this.context = context;

    LiveService service = TRSWApplication.getLiveService();

    if (service != null)
      this.liveConfig = service.getServerConfig();

    // Falls back to a config built locally when there is no live service or it has no config, so
    // liveConfig is never null afterwards.
    if (this.liveConfig == null) {
      this.liveConfig = new ServerConfig((byte) 0);
    }

    this.requestParams.add(new BasicNameValuePair("Host", this.liveConfig.getValue(15)));
    this.requestParams.add(new BasicNameValuePair("Connection", "Close"));
    this.requestParams.add(new BasicNameValuePair("User-Agent", TRSWApplication.getAppVersionLabel()));
    this.requestParams.add(new BasicNameValuePair("Accept-Encoding", "gzip"));
    // The JWT is taken only when the service, its session and the token are all present; otherwise
    // no JWT pair is added.
    if ((service != null) && 
      (service.getSession() != null) && (service.getSession().getJwt() != null)) {
      this.jwt = service.getSession().getJwt();
    }

    if (this.jwt != null) {
      this.requestParams.add(new BasicNameValuePair("JWT", this.jwt));
    }
  }

  public final void syncTracks(List<Integer> trackIds, int fromTime, int toTime, Context context)
  {
    this.syncContext = context;

    // A changed range invalidates everything synced before, so the full list is synced again and
    // the synced set is replaced.
    if ((fromTime != this.fromTime) || (toTime != this.toTime)) {
      if (TrackerConstants.loggingEnabled) {
        this.logger.debug("syncTracks() time has changed");
      }
      this.fromTime = fromTime;
      this.toTime = toTime;
      this.trackCount = trackIds.size();
      this.currentIndex = 0;
      this.finished = false;
      // The message is built for index 0, for example "1/5" when five ids are passed.
      this.loadingMessage = this.context.getString(R.string.general_loading_track, new Object[] { (this.currentIndex + 1) + "/" + this.trackCount });
      // execute returns immediately, so updating syncedTrackIds after it does not race the start
      // of the task's loop.
      new TrackSyncTask().execute(new List[] { trackIds });

      this.syncedTrackIds.clear();
      this.syncedTrackIds.addAll(trackIds);
    } else {
      if (TrackerConstants.loggingEnabled) {
        this.logger.debug("syncTracks() time has NOT changed");
      }

      // only tracks not yet synchronized for this time range
      List newTrackIds = new ArrayList();
      for (Iterator iter = trackIds.iterator(); iter.hasNext(); ) { Integer trackId = (Integer)iter.next();
        if (!this.syncedTrackIds.contains(trackId)) {
          newTrackIds.add(trackId);
        }
      }
      // When every id was already synced, no task starts and finished, trackCount and the message
      // keep their previous values.
      if (newTrackIds.size() > 0) {
        this.trackCount = newTrackIds.size();
        this.currentIndex = 0;
        this.finished = false;
        this.loadingMessage = this.context.getString(R.string.general_loading_track, new Object[] { (this.currentIndex + 1) + "/" + this.trackCount });
        new TrackSyncTask().execute(new List[] { newTrackIds });
        this.syncedTrackIds.addAll(newTrackIds);
      }
    }
  }

  /**
   * Each track gets an equal share of 100, and the current track's stepProgress fills part of its
   * share; for example, with trackCount 4, currentIndex 1 and stepProgress 60, step is 25 and the
   * result is 25 + 15 = 40.
   */
  public final int getProgress() {
    float step = 100.0F / this.trackCount;
    int progress = (int)(this.currentIndex * step + step * (this.stepProgress / 100.0F));
    return progress;
  }

  public final String getLoadingMessage() {
    return this.loadingMessage;
  }

  public final boolean isFinished() {
    return this.finished;
  }

  /**
   * Returns an empty list when there are no passwords or the license is invalid, null on a URI
   * error, a non-200 status, a response that is not gzip, or any exception, and otherwise the
   * parsed messages.
   */
  private List<String> fetchMessages(BaseTarget target, String gpx, boolean mfb)
  {
    String password = target.getLiveData().getOwnPassword();
    String observerPassword = target.getLiveData().getObserverPassword();
    String groupPassword = null;
    String groupId = null;
    TargetService service = TRSWApplication.getTargetService();

    if ((service != null) && (target.isRemovable())) {
      Group group = null;
      try {
        // Any failure of this lookup, such as an empty group id list, leaves group null.
        group = service.getGroupById(((Integer)target.getGroupIds().get(0)).intValue());
      }
      catch (Exception e)
      {
        // no usable group, continue without group credentials
      }
      if (group != null) {
        groupPassword = group.getCode();
        groupId = Integer.toString(group.getGroupId());
      }
    }
    // Messages are collected here and returned as is, even if partly filled, when an EOFException
    // ends the read.
    List messages = new ArrayList();

    if (((password == null) && (observerPassword == null)) || 
      (!TRSWApplication.getLicenseManager().isValid()))
    {
      return messages;
    }

    int id = target.getLiveData().getDeviceId();

    // A null export is replaced by TargetManager.defaultKey(null) before it is used as the request
    // body.
    if (gpx == null) {
      gpx = TargetManager.defaultKey(null);
    }

    StringBuilder builder = new StringBuilder();
    // The mfb flag only switches the action name; the rest of the query is identical for both
    // calls.
    if (mfb)
      builder.append("action=synctrailrawmfb");
    else {
      builder.append("action=synctrailraw");
    }
    builder.append(String.format("&%s=%s", new Object[] { "deviceid", Integer.valueOf(id) }));
    builder.append(String.format("&%s=%s", new Object[] { "from", LiveService.formatTime(this.fromTime) }));
    builder.append(String.format("&%s=%s", new Object[] { "to", LiveService.formatTime(this.toTime) }));
    // The own password takes precedence; the observer password is sent only when there is no own
    // password.
    if (password != null)
      builder.append(String.format("&%s=%s", new Object[] { "ownpasswd", password }));
    else if (observerPassword != null)
      builder.append(String.format("&%s=%s", new Object[] { "obspasswd", observerPassword }));
    else {
      builder.append(String.format("&%s=%s", new Object[] { "grouppasswd", groupPassword }));
      builder.append(String.format("&%s=%s", new Object[] { "groupId", groupId }));
    }
    URI uri;
    try
    {
      // Builds an https URI on port 4443 from config values 15 (host) and 7 (path) with the query
      // above, then passes the string through LiveService.toServer; port 4443 matches the https
      // scheme registered in createHttpClient.
      uri = URI.create(LiveService.toServer(URIUtils.createURI("https", this.liveConfig.getValue(15), 4443, this.liveConfig.getValue(7), builder.toString(), null).toString()));
    }
    catch (NumberFormatException nfe
)      {
        if (TrackerConstants.loggingEnabled) {
            logger.error("synchronizeTrack() NumberFormatException", nfe);
        }
        return null;
    }
     catch (URISyntaxException e) {
      if (TrackerConstants.loggingEnabled) {
        this.logger.error("synchronizeTrack() URISyntaxException", e);
      }

      return null;
    }

    if (TrackerConstants.loggingEnabled) {
      this.logger.debug("synchronizeTrack() >>" + uri.getHost() + uri.getPath());
    }

    HttpPost post = HttpRequestFactory.createPostRequest2(null, this.requestParams, gpx, uri);

    if (post != null) {
      HttpClient httpClient = createHttpClient();
      try {
        HttpResponse response = httpClient.execute(post);
        // From here this call moves stepProgress between 30 and 80, overriding the 20 or 60 the
        // task set before calling.
        this.stepProgress = 30;
        if (response.getStatusLine().getStatusCode() != 200) {
          if (TrackerConstants.loggingEnabled) {
            this.logger.warn("Http status code " + response.getStatusLine().getStatusCode());
          }

          return null;
        }
        InputStream is = response.getEntity().getContent();
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        long contentSize = response.getEntity().getContentLength();
        // Expected size is the Content-Length (-1 without one) minus 18, clamped at zero; zero
        // turns off fine-grained progress below.
        contentSize -= 18L;
        if (contentSize < 0L) {
          contentSize = 0L;
        }
        if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("gzip")))
        {
          CountingGzipInputStream gzipStream = new CountingGzipInputStream(is);
          BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream));
          String line;
          while ((line = reader.readLine()) != null) {
            // Each line is split on ';' and only its second field is kept, unless that field is
            // "MISSING"; lines with no ';' are skipped.
            String[] parts = line.split(";");
            if ((parts.length > 1) && (!parts[1].equals("MISSING"))) {
              // Inserting at index 0 reverses the order of the lines, so the last line read comes
              // first in the list.
              messages.add(0, parts[1]);
            }
            // Maps the bytes read so far onto the range 30 to 80; for example, with an expected
            // size of 1000 and 400 bytes read, the fraction is 0.4 and stepProgress becomes 20 +
            // 30 = 50.
            if ((contentSize != 0L) && (gzipStream.getBytesRead() != 0L)) {
              float fraction = gzipStream.getBytesRead() / (float)contentSize;
              this.stepProgress = ((int)(fraction * 50.0F) + 30);
            }

          }

          reader.close();
          if (TrackerConstants.loggingEnabled) {
            this.logger.debug("Got " + messages.size() + " messages from live");
          }
        }
        else {
          // A response that is not gzip is the server's error text: it is logged when logging is
          // enabled, and null comes back.
          String content = IoUtils.readStreamToString(is);
          if (TrackerConstants.loggingEnabled) {
            if (content != null) {
              this.logger.error(content);
            }
          }
          return null;
        }
        is.close();
      } catch (EOFException e) {
      }
      catch (Exception e) {
        if (TrackerConstants.loggingEnabled) {
          this.logger.error("Exception", e);
        }
        return null;
      } catch (Throwable e) {
        if (TrackerConstants.loggingEnabled) {
          this.logger.error("Throwable", e);
        }
        return null;
      } finally {
        // Runs after every outcome, including the early returns for a bad status or a response
        // that is not gzip, so no connection outlives the call.
        httpClient.getConnectionManager().shutdown();
      }
    }
    return messages;
  }

  /**
   * Builds a client whose https scheme uses a ValidatingSocketFactory over an empty key store of
   * the default type, with HTTP/1.1 and UTF-8 parameters; if any step throws, a default client is
   * returned instead.
   */
  private static HttpClient createHttpClient() {
    try
    {
      KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream and a null password gives an empty but initialised store, which
      // is needed before the store can be used.
      localTrustStore.load(null, null);

      ValidatingSocketFactory sf = new ValidatingSocketFactory(localTrustStore);
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      BasicHttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");
      HttpProtocolParams.setHttpElementCharset(params, "UTF-8");

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      // Port 4443 is only the default for the scheme; the URIs built in fetchMessages carry the
      // same port explicitly.
      schemeRegistry.register(new Scheme("https", sf, 4443));

      ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

      return new DefaultHttpClient(ccm, params); } catch (Exception e) {
      return new DefaultHttpClient();
    }
  }

  /**
   * doInBackground runs on a worker thread and the two callbacks run on the main thread; all of
   * them write the outer instance's fields directly.
   */
  private final class TrackSyncTask extends AsyncTask
  {
    private TrackSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // syncTracks always passes exactly one list, so only params[0] is read.
      List trackIds = ((List[]) params)[0];
      for (int i = 0; i < trackIds.size(); i++) {
        // Reset per track so that getProgress starts each track's share from zero.
        TrackSynchronizer.this.stepProgress = 0;
        int trackId = ((Integer)trackIds.get(i)).intValue();
        BaseTarget target = TrackSynchronizer.this.targetService.findTargetById(trackId);

        if (TrackerConstants.loggingEnabled) {
          TrackSynchronizer.this.logger.debug("Loading from sql");
        }
        String gpx = TrackSynchronizer.this.targetService.getTargetManager().exportTrackAsString(target, TrackSynchronizer.this.fromTime, TrackSynchronizer.this.toTime);

        TrackSynchronizer.this.stepProgress = 20;

        if (TrackerConstants.loggingEnabled) {
          TrackSynchronizer.this.logger.debug("Syncing from live");
        }
        List messages = TrackSynchronizer.this.fetchMessages(target, gpx, false);

        TrackSynchronizer.this.stepProgress = 60;

        if (TrackerConstants.loggingEnabled) {
          TrackSynchronizer.this.logger.debug("Syncing from MFB live");
        }
        List mfbMessages = TrackSynchronizer.this.fetchMessages(target, gpx, true);

        TrackSynchronizer.this.stepProgress = 80;

        // The mfb result is imported only when the plain fetch did not fail; a null plain result
        // instead reports an error for this track.
        if (messages != null) {
          if (TrackerConstants.loggingEnabled) {
            TrackSynchronizer.this.logger.debug("Importing messages " + messages.size());
          }
          TrackSynchronizer.this.targetService.getTargetManager().importMessages(target.getLiveData().getDeviceId(), messages, TrackSynchronizer.this.targetService);

          TrackSynchronizer.this.targetService.getTargetManager().importMessages(target.getLiveData().getDeviceId(), mfbMessages, TrackSynchronizer.this.targetService);
          TrackSynchronizer.this.stepProgress = 100;
        } else {
          // Values are {track number, 1 for error, track id}; onProgressUpdate uses the id for the
          // error screen.
          publishProgress(new Integer[] { Integer.valueOf(i + 1), Integer.valueOf(1), Integer.valueOf(trackId) });
        }
        // Published after every track, so currentIndex counts completed tracks; for example, after
        // the first of three tracks it becomes 1 and getProgress counts one full share.
        publishProgress(new Integer[] { Integer.valueOf(i + 1), Integer.valueOf(0), Integer.valueOf(0) });
      }
      return null;
    }

    @Override
    protected final void onProgressUpdate(Object[] values)
    {
      Integer[] progress = (Integer[]) values;
      // The error update and the normal update for the same track carry the same index, so the
      // message is rebuilt at most once per track.
      if (TrackSynchronizer.this.currentIndex != progress[0].intValue()) {
        TrackSynchronizer.this.currentIndex = progress[0].intValue();
        TrackSynchronizer.this.loadingMessage = TrackSynchronizer.this.context.getString(R.string.general_loading_track, new Object[] { (TrackSynchronizer.this.currentIndex + 1) + "/" + TrackSynchronizer.this.trackCount });
      }

      // The error screen opens only when a context was given to syncTracks.
      if ((progress[1].intValue() == 1) && 
        (TrackSynchronizer.this.syncContext != null)) {
        Intent intent = new Intent(TrackSynchronizer.this.syncContext, MapActivity.class);
        intent.setFlags(603979776);

        intent.putExtra("trackSyncError", true);
        // The id is stored as an Integer extra, taken from the third published value.
        intent.putExtra("targetId", progress[2]);
        TrackSynchronizer.this.syncContext.startActivity(intent);
      }
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      // Called on the main thread after the loop ends, so isFinished turns true only once every
      // track has been processed.
      TrackSynchronizer.this.finished = true;
    }
  }
}
