package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.LogoutIntent;
import com.talratec.android.tracker.live.intents.ReLoginIntent;
import com.talratec.android.tracker.live.intents.StatusCodeMapper;
import com.talratec.android.tracker.live.intents.SubscribeTargetsIntent;
import com.talratec.android.tracker.msg.intents.AgpsProcessStateInfoIntent;
import com.talratec.android.tracker.msg.intents.IncomingDeviceUpdateIntent;
import com.talratec.android.tracker.msg.intents.IncomingMediaAvailableIntent;
import com.talratec.android.tracker.msg.intents.TriggerMessageIntent;
import com.talratec.android.tracker.msg.intents.VoiceRecordProcessStateIntent;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.MPTP.MptpParser;
import com.talratec.android.tracker.protocols.TTP.TtpMessageParser;
import com.talratec.android.tracker.protocols.callbacks.PollListener;
import com.talratec.android.tracker.protocols.callbacks.PollTask;
import com.talratec.android.tracker.protocols.callbacks.RetryTask;
import com.talratec.android.tracker.protocols.callbacks.RouterStateListener;
import com.talratec.android.tracker.protocols.callbacks.UdpXmppHandler;
import com.talratec.android.tracker.protocols.callbacks.UdpXmppListener;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.intents.HandleLiveLocationUpdateIntent;
import com.talratec.android.tracker.target.intents.ImportLatestMessagesIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.CsvMessageParser;
import com.talratec.android.tracker.utils.HttpRequestFactory;
import com.talratec.android.tracker.utils.XmlConfigParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live server: login, own position, subscriptions, target and group sync, chat, observation
 * books and the device commands relayed through the server. Every request of processMessage is one
 * HTTP call and one local broadcast under the action it came with.
 *
 * Requests: GET https://{serveraddr}:{ctrlport}{uri}?action=verb&amp;name=value... (POST with the
 * same query and a text body when there is content), header JWT = the live token. The uri is
 * serveruri for the account, devices, targets and messages, groupservuri for groups,
 * observationservuri for books and forms, authserveruri for phone number verification, operuri for
 * the operator list. Replies: 200 is success; 409 carries the app's own error code in an
 * "errorcode=" line; any other status goes through StatusCodeMapper; no answer is -3. A reply body
 * is "key=value" lines (typed by LiveFieldTypes) or, where a parser exists, the CSV, XML or JSON
 * that parser reads.
 *
 * Realtime: after login a UDP channel (UdpXmppHandler) to {serveraddr}:{trckmcport} sends
 * "accountId|HELLO|deviceId", then "accountId|HB" heartbeats, and "accountId|BYE" on close; every
 * datagram from the server goes to the LiveMessageReader.
 *
 * With live_server_ip=host:port in the test configuration (tracker_test_cnf.txt) the requests go
 * over plain HTTP to host:port and the datagrams to the same port number over UDP.
 */
public class LiveService extends BaseService implements RouterStateListener, PollListener, UdpXmppListener {

  final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("LiveService") : null;

  /**
   * Heartbeat timeout; the server may change it.
   */
  private static long timeoutMillis = 60000L;

  /**
   * Topics waiting for their FCM subscription (LiveServiceTopicSubscriber removes them once subscribed).
   */
  final Map<String, Integer> commandCounts = new ConcurrentHashMap<String, Integer>();

  /**
   * Subscription acks "accountId|1|ids" expected from the server.
   */
  final Vector<String> pendingMessages = new Vector<String>();

  /**
   * Subscription timeouts "accountId|0|id" expected from the server.
   */
  final Vector<String> pendingItems = new Vector<String>();

  /**
   * Subscribed users ("name,deviceId|…") and the subscription token the server gave them.
   */
  final Map<String, String> subscriptionMap = new ConcurrentHashMap<String, String>();

  boolean commandPending = false;

  private final IBinder binder = new LocalBinder();
  private final TokenHolder credentials = new TokenHolder();
  private final Set<Integer> subscribedDevices = new HashSet<Integer>();
  private ServerConfig serverConfig;
  private SharedPreferences prefs;
  private LiveMessageReader reader;
  private Handler timerHandler;
  private UdpXmppHandler channel;
  private InetSocketAddress channelAddress;
  private PollTask heartbeat;
  private RetryTask retry;
  private SafetyTimer safetyTimer;
  private Bundle loginData;

  /**
   * 0 offline, 1 online, 2 logging in, 3 logging in again, 4 logging out.
   */
  private volatile int state = 0;
  private int ownDeviceId = -1;
  private int sendInterval = 60;
  private int lastSentTime = -1;
  private long lastHeartbeat = 0L;
  private boolean demoRunning = false;
  private int tilesDownloaded = 0;

  public LiveService() {
    super("LiveService");
  }

  public class LocalBinder extends Binder {
    public LiveService getService() {
      return LiveService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    serverConfig = new ServerConfig((byte) 0);
    timerHandler = new Handler(Looper.getMainLooper());
    reader = new LiveMessageReader(this);
    try {
      sendInterval = Integer.parseInt(prefs.getString("gpsIntervalSendPosPref", "60"));
    } catch (NumberFormatException e) {
      sendInterval = 60;
    }
    // Tracker Safety switched on in the preferences runs again after a restart
    if (prefs.getBoolean("trackerSecureMode", false)) {
      startSafety();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    closeChannel();
    if (reader != null) {
      reader.stopReading();
      reader = null;
    }
    if (safetyTimer != null) {
      timerHandler.removeCallbacks(safetyTimer);
    }
    if (retry != null) {
      timerHandler.removeCallbacks(retry);
    }
    timerHandler.removeCallbacks(demoStep);
    super.onDestroy();
  }

  /**
   * Every receiver of the live broadcasts (also those LiveMessageReader sends) is local.
   */
  @Override
  public void sendBroadcast(Intent intent) {
    if (localBroadcastManager != null) {
      localBroadcastManager.sendBroadcast(intent);
    } else {
      super.sendBroadcast(intent);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // members used by other classes

  public static DefaultHttpClient createHttpClient() {
    DefaultHttpClient client = new DefaultHttpClient();
    ClientConnectionManager manager = client.getConnectionManager();
    HttpParams params = client.getParams();
    return new DefaultHttpClient(new ThreadSafeClientConnManager(params, manager.getSchemeRegistry()), params);
  }

  /**
   * Seconds since the epoch as UTC "dd.MM.yyyy%20HH:mm:ss" (the space already escaped).
   */
  public static String formatTime(int time) {
    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy'%20'HH:mm:ss", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date((long) time * 1000L));
  }

  public static void setTimeoutMillis(long millis) {
    timeoutMillis = millis;
  }

  /**
   * With live_server_ip in the test configuration, the URL goes over plain HTTP to that address
   * (host or host:port) instead of its own host; the path and query stay.
   */
  public static String toServer(String url) {
    KeyValueStore testConfig = TRSWApplication.getTestConfig();
    if (testConfig == null || !testConfig.containsKey("live_server_ip")) {
      return url;
    }
    int hostStart = url.indexOf("://") + 3;
    int pathStart = url.indexOf('/', hostStart);
    if (pathStart < 0) {
      pathStart = url.length();
    }
    return "http://" + testConfig.get("live_server_ip") + url.substring(pathStart);
  }

  public int getLiveStatus() {
    return state;
  }

  public int getConnectionState() {
    return state;
  }

  public int getConnectionStatus() {
    return state;
  }

  public int getServiceState() {
    return state;
  }

  public int getState() {
    return state;
  }

  public int getStatus() {
    return state;
  }

  public int getLoginState() {
    return state;
  }

  public boolean isActive() {
    return state == 1;
  }

  public boolean isConnected() {
    return state == 1;
  }

  public boolean isLoggedIn() {
    return state == 1;
  }

  public boolean isOnline() {
    return state == 1;
  }

  /**
   * True while a login is under way for which credentials are known.
   */
  public boolean shouldRelogin() {
    return (state == 2 || state == 3) && loginData != null;
  }

  /**
   * True when the own device has a live device id. (Not getDeviceId(): ContextWrapper has an int
   * getDeviceId().)
   */
  public boolean hasDeviceId() {
    return ownDeviceId != -1;
  }

  public boolean isDemoRunning() {
    return demoRunning;
  }

  public boolean isUsingUdp() {
    return channel != null;
  }

  public boolean isUdpXmppInUse() {
    return channel != null;
  }

  public TokenHolder getCredentials() {
    return credentials;
  }

  public ServerConfig getSession() {
    return serverConfig;
  }

  public ServerConfig getServerConfig() {
    return serverConfig;
  }

  /**
   * Own position upload period in seconds (gpsIntervalSendPosPref).
   */
  public void setSendInterval(int seconds) {
    sendInterval = seconds;
  }

  public void onTileDownloaded(int sourceKind) {
    tilesDownloaded++;
  }

  /**
   * A message from the server's push (FCM "sys", "groups" and "res" topics).
   */
  public void handleLiveMessage(String message) {
    if (reader != null && message != null) {
      reader.queueAzureMsg(message);
    }
  }

  /**
   * Any other push message.
   */
  public void handlePushMessage(String message) {
    if (reader != null && message != null) {
      reader.queueNotificationMsg(message);
    }
  }

  /**
   * A message LiveMessageReader hands on: a device message (MPTP "!…"/"?…" or TTP "$…") is parsed
   * and passed to TargetService and MessagesService; anything else is not handled here.
   */
  public void handleIncomingMessage(String str) {
    if (str == null || str.length() < 4) {
      return;
    }
    IncomingMessage msg;
    if (str.charAt(0) == '!' || str.charAt(0) == '?') {
      msg = MptpParser.parseMessageById(str);
      if (msg == null) {
        return;
      }
      if (msg.getType() == 112 || msg.getType() == 100 || msg.getType() == 101) {
        startService(new HandleLiveLocationUpdateIntent(this, msg));
      } else if (msg.getType() == 104) {
        startService(new HandleLiveLocationUpdateIntent(this, msg));
        startService(new TriggerMessageIntent(this, msg));
      }
    } else if (str.charAt(0) == '$' || (str.length() > 6 && str.charAt(6) == '$')) {
      msg = TtpMessageParser.parseMessage(str);
      if (msg == null) {
        return;
      }
      switch (msg.getType()) {
        case 112:
          if (msg.getLocation() != null) {
            startService(new HandleLiveLocationUpdateIntent(this, msg));
          }
          break;
        case 109:
          if (msg.getDeviceUpdateId() != -1) {
            startService(new IncomingDeviceUpdateIntent(this, msg.getDeviceUpdateId(), msg.getDeviceUpdateValue(), msg.getDeviceUpdateExtra(), msg.getType(), msg.getTimestamp(), msg.getContent(), msg.getLocalizedText(this), msg.getSequence()));
          }
          break;
        case 111:
          startService(new AgpsProcessStateInfoIntent(this, msg));
          break;
        case 115:
          startService(new VoiceRecordProcessStateIntent(this, msg));
          break;
        case 116:
          startService(new IncomingMediaAvailableIntent(this, msg));
          break;
        case 105:
        case 106:
        case 114:
        case 206:
          startService(new HandleLiveLocationUpdateIntent(this, msg));
          startService(new TriggerMessageIntent(this, msg));
          break;
        default:
          break;
      }
    } else {
      if (TrackerConstants.loggingEnabled && log != null) {
        log.debug("handleIncomingMessage() not handled: " + str);
      }
    }
  }

  /**
   * Closes the realtime channel; the session itself stays.
   */
  public void disconnect() {
    closeChannel();
  }

  /**
   * Logs in again with the stored own credentials.
   */
  public void relogin() {
    startService(new ReLoginIntent(this));
  }

  public void logout(boolean force) {
    startService(new LogoutIntent(this, force));
  }

  /**
   * Subscribes every live target again.
   */
  public void refreshSubscriptions() {
    clearFlagBd();
    startService(new SubscribeTargetsIntent(this));
  }

  /**
   * Forgets the subscriptions made so far, so the next SubscribeTargetsIntent subscribes every live
   * target.
   */
  public void clearFlagBd() {
    synchronized (subscribedDevices) {
      subscribedDevices.clear();
    }
    pendingMessages.clear();
    pendingItems.clear();
    subscriptionMap.clear();
  }

  // ---------------------------------------------------------------------------------------------
  // requests

  @Override
  protected void processMessage(Message msg) {
    Intent intent = (Intent) msg.obj;
    String action = intent.getAction();
    Bundle in = msg.getData() != null ? msg.getData() : new Bundle();
    try {
      switch (msg.arg2) {
        case 200:
          login(action, in, false);
          break;
        case 212:
          // the stored own data: the last attempt's may have failed and been corrected since
          login(action, ownLoginData() != null && ownLoginData().getString("publishname") != null ? ownLoginData() : loginData, true);
          break;
        case 203:
          logout(action, in.getBoolean("Force", false));
          break;
        case 201:
          openChannel();
          break;
        case 202:
          subscribe(in.getString("users"));
          break;
        case 289:
          subscribeTargets();
          break;
        case 213:
          clearFlagBd();
          sendBroadcast(new Intent(action));
          break;
        case 250:
          unsubscribe(action, in);
          break;
        case 207:
        case 208:
          getUserName(msg.arg2, action, in);
          break;
        case 209:
        case 210: {
          Reply r = call(1, params("regcheck", in, "publishname", "devicetype"), null);
          Intent i = r.toIntent(action);
          i.putExtra("suggestedname", r.fields().getString("suggestedname"));
          sendBroadcast(i);
          break;
        }
        case 205:
        case 256: {
          Reply r = call(1, allParams(msg.arg2 == 205 ? "register" : "registerbyimei", in.getBundle("userData")), null);
          Intent i = r.toIntent(action);
          i.putExtra("userData", r.fields());
          sendBroadcast(i);
          break;
        }
        case 211:
        case 243:
        case 258:
          askUserData(action, params("getuserdata", in, "publishname", "ownpasswd", "obspasswd"), in);
          break;
        case 283:
          askUserData("com.talratec.android.live.ASK_USERDATA", params("getuserdata", in, "imei"), in);
          break;
        case 215: {
          Reply r = call(1, allParams("setuserdata", in), null);
          Intent i = r.toIntent(action);
          i.putExtra("userData", r.fields());
          i.putExtra("publishname", in.getString("publishname"));
          sendBroadcast(i);
          break;
        }
        case 206:
          sendBroadcast(call(1, allParams("deregister", in), null).toIntent(action));
          break;
        case 214:
          demoRunning = !demoRunning;
          // play starts the demo device's steps on the map, stop ends them
          timerHandler.removeCallbacks(demoStep);
          if (demoRunning) {
            timerHandler.post(demoStep);
          }
          break;
        case 216:
        case 217:
        case 220:
        case 299:
          relay(msg.arg2, action, in);
          break;
        case 284:
          startSafety();
          break;
        case 285:
          stopSafety();
          break;
        case 218:
          sendMyLocation((TrackPoint) in.getParcelable("trackPoint"));
          break;
        case 219:
          if (in.containsKey("deviceid")) {
            new SynchronizeTrackTask().execute(this, in.getInt("deviceid"), in.getString("ownpasswd"), in.getString("obspasswd"), Boolean.TRUE);
          }
          break;
        case 259:
          if (in.containsKey("deviceid")) {
            new UpdateLatestLocationTask().execute(this, in.getInt("deviceid"), in.getString("ownpasswd"), in.getString("obspasswd"), Boolean.TRUE);
          }
          break;
        case 290:
          new CheckSwVersionTask().execute(this, in.getString("swversion"));
          break;
        case 221: {
          List<NameValuePair> p = new ArrayList<NameValuePair>();
          add(p, "countrycode", in.getString("countryCode"));
          Reply r = call(6, p, null);
          Intent i = r.toIntent(action);
          if (r.isOk()) {
            i.putExtra("iapList", XmlConfigParser.parseApnList(r.stream()));
          }
          sendBroadcast(i);
          break;
        }
        case 239: {
          Reply r = call(1, params("sendmessage", in, "devices", "groups", "message", "groupNames"), null);
          Intent i = r.toIntent(action);
          i.putExtra("msgId", in.getInt("msgId", -1));
          i.putExtra("deliveryStatus", r.isOk() ? 1 : 0);
          sendBroadcast(i);
          break;
        }
        case 242:
        case 247:
        case 248: {
          String verb = msg.arg2 == 242 ? "senddevice" : (msg.arg2 == 247 ? "sharetarget" : "unsharetarget");
          Reply r = call(1, params(verb, in, "sendToShareName", "deviceid", "ownpasswd", "targetSyncId", "name", "displayname"), null);
          Intent i = r.toIntent(action);
          i.putExtra("displayname", in.getString("displayname"));
          i.putExtra("failed", r.fields().getString("failed"));
          sendBroadcast(i);
          break;
        }
        case 244: {
          List<NameValuePair> p = params("removedevicefrom", null);
          add(p, "deviceid", in.getInt("getId", -1));
          sendBroadcast(call(1, p, null).toIntent(action));
          break;
        }
        case 246:
          synchronizeTargets(action, in);
          break;
        case 252:
          checkDeviceSwUpdate(action, in);
          break;
        case 255: {
          Reply r = call(1, params("regcheckbyimei", in, "imei", "phonenumber"), null);
          Bundle f = r.fields();
          Intent i = r.toIntent(action);
          if (r.isOk()) {
            // the screens read the check's outcome as the error reason of a successful reply
            i.putExtra("errorReason", f.getInt("regstatus", 0));
          }
          i.putExtra("deviceid", f.getInt("deviceid", -1));
          i.putExtra("syncContent", "true".equals(f.getString("synccontent")));
          i.putExtra("imei", in.getString("imei"));
          i.putExtra("phonenumber", in.getString("phonenumber"));
          sendBroadcast(i);
          break;
        }
        case 260:
          call(1, allParams("transactionreport", in.getBundle("transActiondata")), null);
          break;
        case 262:
          call(1, allParams("mooseonroad", in.getBundle("notificationData")), null);
          break;
        case 263:
          getRegistrationCodes(action, in);
          break;
        case 264: {
          List<NameValuePair> p = params("regtoken", in, "GetLocation", "targets", "token");
          add(p, "fcmtoken", prefs.getString("fcmtoken", null));
          call(1, p, null);
          break;
        }
        case 291:
          prefs.edit().putString("fcmtoken", in.getString("token")).apply();
          if (state == 1 && TRSWApplication.getTargetService() != null) {
            TRSWApplication.getTargetService().registerLiveToken();
          }
          break;
        case 269: {
          List<NameValuePair> p = params("getlatestlocations", null);
          add(p, "ids", in.getString("Ids"));
          Reply r = call(1, p, null);
          if (r.isOk() && r.lines().size() > 0) {
            startService(new ImportLatestMessagesIntent(this, r.lines()));
          }
          break;
        }
        case 288: {
          Reply r = call(9, params("askverificationcode", in, "phonenumber", "trybuy"), null);
          Intent i = r.toIntent(action);
          i.putExtra("trybuy", in.getBoolean("trybuy", false));
          i.putExtra("phonenumber", in.getString("phonenumber"));
          sendBroadcast(i);
          break;
        }
        case 298: {
          Reply r = call(9, params("verifyphonenumber", in, "phone", "code", "trybuy"), null);
          Intent i = r.toIntent(action);
          if (r.isOk()) {
            i.putExtra("permresults", r.fields().getString("phonenumber"));
          }
          i.putExtra("trybuy", in.getBoolean("trybuy", false));
          sendBroadcast(i);
          break;
        }
        case 293:
          subscribeGroupChats(in);
          break;
        case 294:
          // the FCM stand-in has no unsubscribe; only a subscription still waiting is dropped
          commandCounts.remove("groups_chat_" + in.getString("groupId"));
          break;
        case 295: {
          Intent i = new Intent(action);
          if (in.containsKey("syncContent")) {
            i.putExtra("syncContent", in.getString("syncContent"));
          }
          sendBroadcast(i);
          break;
        }
        case 297:
        case 300: {
          Reply r = call(msg.arg2 == 297 ? 1 : 11, params(msg.arg2 == 297 ? "getpermissions" : "getgrouppermissions", in, "ids"), null);
          Intent i = r.toIntent(action);
          i.putExtra("permresults", r.body);
          sendBroadcast(i);
          break;
        }
        case 308:
        case 313:
        case 309:
        case 314:
          simBalance(msg.arg2, action, in);
          break;
        case 157: {
          Reply r = call(11, params("mygroups", in, "deviceid", "ownpasswd"), null);
          Intent i = r.toIntent(action);
          i.putExtra("result", r.body);
          sendBroadcast(i);
          break;
        }
        case 150: {
          Reply r = call(1, params("ismsisdn", in, "liveId", "phoneNumber"), null);
          if (r.isOk() && r.body != null && r.body.trim().length() > 0) {
            Intent i = new Intent(action);
            i.putExtra("numbers", r.body.trim());
            sendBroadcast(i);
          }
          break;
        }
        case 270:
        case 272:
        case 273:
        case 274:
        case 277:
        case 278:
        case 279:
        case 280:
        case 281:
        case 282:
          observation(msg.arg2, action, in);
          break;
        case 222:
        case 223:
        case 226:
        case 227:
        case 228:
        case 229:
        case 230:
        case 231:
        case 232:
        case 233:
        case 235:
        case 236:
        case 237:
        case 238:
        case 245:
          group(msg.arg2, action, in);
          break;
        default:
          break;
      }
    } catch (RuntimeException e) {
      if (TrackerConstants.loggingEnabled && log != null) {
        log.error("processMessage() " + msg.arg2, e);
      }
    }
  }

  private Bundle ownLoginData() {
    TargetService targetService = TRSWApplication.getTargetService();
    return targetService != null ? targetService.getTargetExtras() : null;
  }

  /**
   * 200 / 212. The reply gives token, expires (epoch s), level, accountid (the realtime session
   * id) and deviceid; the token is kept as "livetoken" for the tasks.
   */
  private void login(String action, Bundle in, boolean relogin) {
    Intent i;
    if (in == null || in.getString("publishname") == null) {
      i = new Intent(action);
      i.putExtra("success", false);
      i.putExtra("errorReason", -5);
      setState(0);
      sendBroadcast(i);
      return;
    }
    loginData = new Bundle(in);
    loginData.remove("forceLogin");
    setState(relogin ? 3 : 2);
    List<NameValuePair> p = params("login", in, "deviceid", "publishname", "ownpasswd", "obspasswd", "productcode", "devicetype", "phonenumber", "displayname");
    add(p, "force", in.getBoolean("forceLogin", false));
    Reply r = call(1, p, null);
    Bundle f = r.fields();
    i = r.toIntent(action);
    if (r.isOk() && f.getString("token") != null) {
      long expires = 0L;
      int level = 0;
      try {
        expires = Long.parseLong(f.getString("expires", "0"));
        level = Integer.parseInt(f.getString("level", "0"));
      } catch (NumberFormatException e) {
        // kept as 0
      }
      credentials.storeToken(f.getString("token"), expires, level);
      credentials.setAccountId(f.getString("accountid"));
      credentials.setExtras(f);
      credentials.setEnabled(true);
      serverConfig.setJwt(f.getString("token"));
      ownDeviceId = f.getInt("deviceid", in.getInt("deviceid", -1));
      prefs.edit().putString("livetoken", f.getString("token")).putInt("livetokendeviceid", ownDeviceId).apply();
      clearFlagBd();
      if (retry != null) {
        timerHandler.removeCallbacks(retry);
        retry = null;
      }
      closeChannel();
      openChannel();
      subscribeTopics(new String[] { "sys_" + ownDeviceId });
      setState(1);
      getBeeberSets();
      if (f.containsKey("phonenumberverified")) {
        i.putExtra("phoneNumberVerified", "true".equals(f.getString("phonenumberverified")));
      }
      i.putExtra("syncTrack", relogin);
      i.putExtra("deviceid", ownDeviceId);
    } else {
      i.putExtra("success", false);
      i.putExtra("errorReason", r.isOk() ? -1 : r.errorReason);
      i.putExtra("errorcode", f.getInt("errorcode", -1));
      if (relogin && r.errorReason == -3) {
        // no answer: try again later
        scheduleRetry();
      } else {
        setState(0);
      }
    }
    sendBroadcast(i);
  }

  /**
   * The beeper sound sets from the resources service (resourcesuri), one
   * CsvMessageParser.parseBeeberSettings line each, for TargetService.getBundles().
   */
  private void getBeeberSets() {
    Reply r = call(16, params("getbeebersets", null), null);
    TargetService targetService = TRSWApplication.getTargetService();
    if (r.isOk() && r.body != null && targetService != null) {
      ArrayList<Bundle> sets = new ArrayList<Bundle>();
      for (String line : r.body.split("\n")) {
        if (line.trim().length() > 0) {
          sets.add(CsvMessageParser.parseBeeberSettings(line.trim()));
        }
      }
      targetService.getBundles().clear();
      targetService.getBundles().addAll(sets);
    }
  }

  /**
   * 203
   */
  private void logout(String action, boolean force) {
    if (state == 1) {
      setState(4);
      call(1, params("logout", null), null);
    }
    closeChannel();
    if (retry != null) {
      timerHandler.removeCallbacks(retry);
      retry = null;
    }
    credentials.storeToken(null, 0L, 0);
    credentials.setAccountId(null);
    credentials.setEnabled(false);
    serverConfig.setJwt(null);
    prefs.edit().remove("livetoken").apply();
    clearFlagBd();
    setState(0);
    Intent i = new Intent(action);
    i.putExtra("Force", force);
    i.putExtra("success", true);
    sendBroadcast(i);
  }

  private void setState(int newState) {
    state = newState;
  }

  /**
   * 202: users is "name,deviceId|name,deviceId…". The reply answers each user from its deviceid
   * line on: key=value lines are its live data, lines starting with '$', '!' or '?' latest location
   * messages; each user's answer goes in a broadcast of its own.
   */
  private void subscribe(String users) {
    if (users == null || users.length() == 0) {
      return;
    }
    List<NameValuePair> p = params("subscribe", null);
    add(p, "users", users);
    Reply r = call(1, p, null);
    String accountId = credentials.getAccountId();
    if (r.isOk()) {
      StringBuilder ids = new StringBuilder();
      for (String user : users.split("\\|")) {
        String[] nameAndId = user.split(",");
        if (nameAndId.length > 1) {
          try {
            int deviceId = Integer.parseInt(nameAndId[1].trim());
            synchronized (subscribedDevices) {
              subscribedDevices.add(deviceId);
            }
            if (accountId != null) {
              pendingItems.add(accountId + "|0|" + deviceId);
            }
            if (ids.length() > 0) {
              ids.append(",");
            }
            ids.append(deviceId);
          } catch (NumberFormatException e) {
            // not a device
          }
        }
      }
      if (accountId != null) {
        pendingMessages.add(accountId + "|1|" + ids);
      }
      Bundle f = r.fields();
      if (f.getString("uniq") != null) {
        subscriptionMap.put(users, f.getString("uniq"));
      }
    }
    for (String answer : r.body != null ? r.body.split("\n(?=deviceid=)") : new String[] { null }) {
      Reply user = new Reply();
      user.status = r.status;
      user.errorReason = r.errorReason;
      user.body = answer;
      Intent i = user.toIntent("com.talratec.android.live.SUBSCRIBE");
      if (user.isOk()) {
        if (user.fields().size() > 0) {
          i.putExtra("userData", user.fields());
        }
        ArrayList<String> locations = new ArrayList<String>();
        for (String line : user.lines()) {
          if (line.charAt(0) == '$' || line.charAt(0) == '!' || line.charAt(0) == '?') {
            locations.add(line);
          }
        }
        i.putStringArrayListExtra("latestLocArray", locations);
      }
      sendBroadcast(i);
    }
  }

  /**
   * 289: every ticked live target not subscribed yet, but those the permission check hid or refused.
   */
  private void subscribeTargets() {
    TargetService targetService = TRSWApplication.getTargetService();
    if (targetService == null || state != 1) {
      return;
    }
    StringBuilder users = new StringBuilder();
    for (BaseTarget t : targetService.getTargets()) {
      if (t.isEnabled() && t.isVisibleOnMap() && t.getLiveData() != null && t.getLiveData().getDeviceId() != -1 && t.getLiveData().isLiveEnabled()
          && t.getLiveData().getStatus() != 403) {
        int deviceId = t.getLiveData().getDeviceId();
        synchronized (subscribedDevices) {
          if (subscribedDevices.contains(deviceId)) {
            continue;
          }
        }
        if (users.length() > 0) {
          users.append("|");
        }
        users.append(t.getLiveData().getPublishName()).append(",").append(deviceId);
      }
    }
    subscribe(users.toString());
  }

  /**
   * 250
   */
  private void unsubscribe(String action, Bundle in) {
    Reply r = call(1, params("unsubscribe", in, "deviceid", "phonenumber", "obspasswd", "devicetype", "groupId"), null);
    int deviceId = in.getInt("deviceid", -1);
    if (r.isOk()) {
      synchronized (subscribedDevices) {
        subscribedDevices.remove(deviceId);
      }
    }
    Intent i = r.toIntent(action);
    i.putExtra("deviceid", deviceId);
    i.putExtra("phonenumber", in.getString("phonenumber"));
    sendBroadcast(i);
  }

  /**
   * 207: the live name and password of the device (reply fields publishname, ownpasswd); 208: the
   * share name a tracking device's phone number is registered under (empty when it is not).
   */
  private void getUserName(int code, String action, Bundle in) {
    Reply r = call(1, params("getusername", in, "phonenumber", "productcode", "devicetype"), null);
    Intent i = r.toIntent(action);
    i.putExtra("publishname", r.fields().getString("publishname"));
    i.putExtra("phonenumber", in.getString("phonenumber"));
    if (code == 207) {
      i.putExtra("ownpasswd", r.fields().getString("ownpasswd"));
    }
    sendBroadcast(i);
  }

  /**
   * 211, 243, 258, 283: a device's live data.
   */
  private void askUserData(String action, List<NameValuePair> p, Bundle in) {
    Reply r = call(1, p, null);
    Bundle f = r.fields();
    Intent i = r.toIntent(action);
    i.putExtra("userData", f);
    i.putExtra("updateTd", in.getBoolean("updateTd", false));
    i.putExtra("publishname", in.getString("publishname"));
    i.putExtra("SW", f.getString("swversion"));
    i.putExtra("imei", f.getString("imei", in.getString("imei")));
    sendBroadcast(i);
  }

  /**
   * 216, 217, 220, 299: a command text ("trackingmessage") for a device, relayed by the server.
   * A tracking command carries its data back, for the SMS instead, when it failed or the device
   * is not online (core).
   */
  private void relay(int code, String action, Bundle in) {
    String verb = code == 216 ? "starttracking" : (code == 217 ? "stoptracking" : (code == 220 ? "relay" : "sendsms"));
    Reply r = call(1, allParams(verb, in), null);
    if (code != 299) {
      Intent i = r.toIntent(action);
      if (code == 220 || !r.isOk() || !r.fields().getBoolean("core", true)) {
        i.putExtra("trackingData", new Bundle(in));
      }
      sendBroadcast(i);
    }
  }

  /**
   * 218: own position, at most once per send interval.
   */
  private void sendMyLocation(TrackPoint point) {
    if (point == null || state != 1 || ownDeviceId == -1) {
      return;
    }
    int now = TRSWApplication.getServerTime();
    if (lastSentTime != -1 && now - lastSentTime < sendInterval) {
      return;
    }
    lastSentTime = now;
    List<NameValuePair> p = params("sendlocation", null);
    add(p, "deviceid", ownDeviceId);
    add(p, "lat", point.getLatitude());
    add(p, "lon", point.getLongitude());
    add(p, "alt", point.getAltitude());
    add(p, "speed", point.getSpeed());
    add(p, "heading", point.getHeading());
    add(p, "accuracy", point.getAccuracy());
    add(p, "time", point.timestamp > 0 ? point.timestamp : now);
    call(1, p, null);
  }

  /**
   * 246: the sync content (JSON) goes as the body; the reply is a JSON object with "features",
   * "users", "ownerTargets", "tempTargets" (arrays, for TargetService.applySyncData) and "timestamp".
   */
  private void synchronizeTargets(String action, Bundle in) {
    List<NameValuePair> p = params("synctargets", in, "groupId", "zerosync", "hasStaticContent", "aSync");
    add(p, "since", prefs.getLong("lastSynchronizationTimestamp", 0L));
    ArrayList<Integer> modified = in.getIntegerArrayList("modiedTargetIds");
    if (modified != null) {
      StringBuilder ids = new StringBuilder();
      for (Integer id : modified) {
        if (ids.length() > 0) {
          ids.append(",");
        }
        ids.append(id);
      }
      add(p, "modified", ids);
    }
    Reply r = call(1, p, in.getString("syncContent"));
    Intent i = r.toIntent(action);
    if (r.isOk()) {
      try {
        JSONObject reply = new JSONObject(r.body);
        Bundle syncData = new Bundle();
        for (String key : new String[] { "features", "users", "ownerTargets", "tempTargets" }) {
          if (reply.has(key)) {
            syncData.putString(key, reply.getJSONArray(key).toString());
          }
        }
        if (reply.has("timestamp")) {
          prefs.edit().putLong("lastSynchronizationTimestamp", reply.getLong("timestamp")).apply();
        }
        i.putExtra("syncData", syncData);
      } catch (JSONException e) {
        i.putExtra("success", false);
        i.putExtra("errorReason", -1);
      }
    }
    i.putExtra("requestAsync", in.getBoolean("requestAsync", false));
    if (in.containsKey("subscribe")) {
      i.putExtra("subscribe", in.getBoolean("subscribe", true));
    }
    sendBroadcast(i);
  }

  /**
   * 252: 200 = an update was sent to the device, 404 (-5) = up to date. A device that needs a
   * service visit for it gets ACTION_LIVE_DEVICE_SW_UPDATE_NEED_SERVICE instead.
   */
  private void checkDeviceSwUpdate(String action, Bundle in) {
    Reply r = call(1, params("checkdeviceswupdate", in, "swversion", "phonenumber"), null);
    if (r.isOk() && in.getBoolean("deviceSwUpdateNeedService", false)) {
      sendBroadcast(new Intent("com.talratec.android.live.ACTION_LIVE_DEVICE_SW_UPDATE_NEED_SERVICE"));
      return;
    }
    Intent i = r.toIntent(action);
    if (r.errorReason == -5) {
      i.putExtra("success", true);
    }
    i.putExtra("phonenumber", in.getString("phonenumber"));
    sendBroadcast(i);
  }

  /**
   * 263: reply lines "code;status[;expired;email;firstname;familyname;phonenumber]".
   */
  private void getRegistrationCodes(String action, Bundle in) {
    Reply r = call(1, params("getregcodes", in, "hash"), null);
    Intent i = r.toIntent(action);
    if (r.isOk()) {
      String[] names = { "code", "status", "expired", "email", "firstname", "familyname", "phonenumber" };
      ArrayList<Bundle> codes = new ArrayList<Bundle>();
      for (String line : r.lines()) {
        String[] values = line.split(";");
        Bundle code = new Bundle();
        for (int n = 0; n < values.length && n < names.length; n++) {
          code.putString(names[n], values[n]);
        }
        codes.add(code);
      }
      i.putParcelableArrayListExtra("regCodeList", codes);
    }
    sendBroadcast(i);
  }

  /**
   * 308/313 balance (reply: account XML), 309 voucher (reply: pin XML), 314 Tele2 voucher (reply:
   * account XML, whose balance Tele2SimActivity shows).
   */
  private void simBalance(int code, String action, Bundle in) {
    boolean activate = code == 309 || code == 314;
    List<NameValuePair> p = params(activate ? "activatesim" : "getsimbalance", in, "phone", "id", "onums", "activationCode");
    add(p, "operator", code == 308 || code == 309 ? "tracker" : "tele2");
    Reply r = call(1, p, null);
    Intent i = r.toIntent(action);
    if (r.isOk()) {
      i.putExtra("simData", code == 309 ? XmlConfigParser.parsePinInfo(r.stream()) : XmlConfigParser.parseAccountInfo(r.stream()));
    }
    i.putExtra("id", in.getInt("id", -1));
    sendBroadcast(i);
  }

  /**
   * 270–282 at observationservuri.
   */
  private void observation(int code, String action, Bundle in) {
    Reply r;
    Intent i;
    switch (code) {
      case 270:
        sendBroadcast(call(8, params("deletesubmittal", in, "submittalId", "submittalName"), null).toIntent(action));
        break;
      case 272:
        r = call(8, params("getbook", in, "bookId", "bookName", "spatialData"), null);
        i = r.toIntent(action);
        if (r.isOk()) {
          i.putParcelableArrayListExtra("books", CsvMessageParser.parseObservationBooksWithHeader(r.body));
        }
        i.putExtra("spatialData", in.getBoolean("spatialData", false));
        sendBroadcast(i);
        break;
      case 273:
        r = call(8, params("getbooks", in, "observation_return_type"), null);
        i = r.toIntent(action);
        if (r.isOk()) {
          i.putParcelableArrayListExtra("books", CsvMessageParser.parseObservationBooks(r.body));
        }
        i.putExtra("observation_return_type", in.getInt("observation_return_type", 2));
        sendBroadcast(i);
        break;
      case 274:
        r = call(8, params("getform", in, "formId", "formName"), null);
        i = r.toIntent(action);
        if (r.isOk()) {
          i.putExtra("form", (Parcelable) XmlConfigParser.parseForm(r.stream()));
        }
        sendBroadcast(i);
        break;
      case 277:
        r = call(8, params("getsubmittals", in, "formId", "formName", "bookId"), null);
        i = r.toIntent(action);
        if (r.isOk()) {
          i.putParcelableArrayListExtra("submittals", CsvMessageParser.parseSubmittals(r.body));
        }
        sendBroadcast(i);
        break;
      case 278:
      case 280:
        r = call(8, params(code == 278 ? "submitform" : "submitbook", in, "formName", "targetId"), submittalBody((SubmittalData) in.getParcelable("submittalData")));
        i = r.toIntent(action);
        if (code == 278) {
          i.putExtra("submittalId", Integer.parseInt(r.fields().getString("submittalid", "-1")));
          i.putExtra("targetId", in.getInt("targetId", -1));
        }
        sendBroadcast(i);
        break;
      case 279:
        r = call(8, params("getformlist", null), null);
        i = r.toIntent(action);
        if (r.isOk()) {
          i.putParcelableArrayListExtra("formList", CsvMessageParser.parseFormList(r.body));
        }
        sendBroadcast(i);
        break;
      case 281:
        sendBroadcast(call(8, params("sharebook", in, "publishname", "bookId"), null).toIntent(action));
        break;
      case 282:
        sendBroadcast(call(8, params("deletebook", in, "bookId"), null).toIntent(action));
        break;
      default:
        break;
    }
  }

  /**
   * A submittal as form data: its ids and then its values.
   */
  private static String submittalBody(SubmittalData data) {
    if (data == null) {
      return null;
    }
    List<NameValuePair> p = new ArrayList<NameValuePair>();
    add(p, "submittalid", data.getSubmittalId());
    add(p, "userid", data.getUserId());
    add(p, "bookid", data.getBookId());
    add(p, "finished", data.getFinished());
    add(p, "quantity", data.getQuantity());
    add(p, "weight", data.getWeight());
    for (Map.Entry<String, String> e : data.getValues().entrySet()) {
      add(p, e.getKey(), e.getValue());
    }
    return URLEncodedUtils.format(p, "utf-8");
  }

  /**
   * 222–245 at groupservuri. Lists come back as the CSV CsvMessageParser reads ("data").
   */
  private void group(int code, String action, Bundle in) {
    String verb;
    switch (code) {
      case 222: verb = "adddevice"; break;
      case 223: verb = "addadmin"; break;
      case 226: verb = "creategroup"; break;
      case 227: verb = "deletegroup"; break;
      case 228: verb = "editgroup"; break;
      case 230: verb = "getmemberships"; break;
      case 231: verb = "invite"; break;
      case 232: verb = "join"; break;
      case 233: verb = "removeadmin"; break;
      case 235: verb = "removedevice"; break;
      case 236: verb = "removeinvitation"; break;
      case 237: verb = "subscribe"; break;
      case 238: verb = "setsubscribe"; break;
      default: verb = "getgroupdata"; break;
    }
    Reply r = call(11, params(verb, in, "name", "publishname", "password", "ownpasswd", "displayname", "description", "flags", "groupId", "groupssubsstate"), null);
    Intent i = r.toIntent(action);
    if (r.isOk()) {
      i.putExtra(code == 222 ? "groupMemberData" : "data", r.body);
    } else {
      i.putExtra("suggestedname", r.fields().getString("suggestedname"));
      i.putExtra("failed", r.fields().getString("failed"));
    }
    if (code == 231 && r.isOk()) {
      i.putExtra("failed", r.fields().getString("failed"));
    }
    if (code == 238 && r.isOk() && r.body != null && r.body.trim().length() > 0) {
      i.putExtra("hidedids", r.body.trim());
    }
    for (String key : new String[] { "name", "publishname", "groupId", "groupssubsstate", "joinByInvitation", "forceSubscribeMembers", "forceShowGroupTargetsOnMap" }) {
      Object value = in.get(key);
      if (value instanceof String) {
        i.putExtra(key, (String) value);
      } else if (value instanceof Integer) {
        i.putExtra(key, (Integer) value);
      } else if (value instanceof Boolean) {
        i.putExtra(key, (Boolean) value);
      }
    }
    sendBroadcast(i);
  }

  /**
   * 293: FCM topics "groups_chat_&lt;groupId&gt;" of the groups given.
   */
  private void subscribeGroupChats(Bundle in) {
    ArrayList<Group> groups = in.getParcelableArrayList("groups");
    ArrayList<String> names = new ArrayList<String>();
    if (groups != null) {
      for (Group g : groups) {
        names.add("groups_chat_" + g.getGroupId());
      }
    } else if (in.getString("groupId") != null) {
      names.add("groups_chat_" + in.getString("groupId"));
    }
    subscribeTopics(names.toArray(new String[names.size()]));
  }

  private void subscribeTopics(String[] names) {
    for (String name : names) {
      commandCounts.put(name, 0);
    }
    timerHandler.post(new LiveServiceTopicSubscriber(this, names));
  }

  // ---------------------------------------------------------------------------------------------
  // Tracker Safety timer

  private static final long SAFETY_INTERVAL = 60000L;

  /**
   * Runs TrackerSafetyTask once a minute while Tracker Safety is on.
   */
  private final class SafetyTimer implements Runnable {
    @Override
    public void run() {
      new TrackerSafetyTask().execute(LiveService.this);
      timerHandler.postDelayed(this, SAFETY_INTERVAL);
    }
  }

  /**
   * Moves the demo device one step a second while its demo plays.
   */
  private final Runnable demoStep = new Runnable() {
    private int step = 0;

    @Override
    public void run() {
      if (TRSWApplication.getTargetService() != null) {
        TRSWApplication.getTargetService().moveDemoTarget(++step);
      }
      timerHandler.postDelayed(this, 1000L);
    }
  };

  private void startSafety() {
    if (safetyTimer == null) {
      safetyTimer = new SafetyTimer();
      timerHandler.post(safetyTimer);
    }
  }

  private void stopSafety() {
    if (safetyTimer != null) {
      timerHandler.removeCallbacks(safetyTimer);
      safetyTimer = null;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // realtime channel

  /**
   * {serveraddr}:{trckmcport}, or with live_server_ip=host:port in the test configuration the same
   * host and port.
   */
  private InetSocketAddress liveAddress() {
    String host = serverConfig.getValue(2);
    int port = Integer.parseInt(serverConfig.getValue(5));
    int colon = host.lastIndexOf(':');
    if (colon > 0) {
      port = Integer.parseInt(host.substring(colon + 1));
      host = host.substring(0, colon);
    }
    return new InetSocketAddress(host, port);
  }

  private synchronized void openChannel() {
    String accountId = credentials.getAccountId();
    if (channel != null || accountId == null || state == 0) {
      return;
    }
    try {
      channelAddress = liveAddress();
    } catch (RuntimeException e) {
      if (TrackerConstants.loggingEnabled && log != null) {
        log.debug("openChannel()", e);
      }
      return;
    }
    channel = new UdpXmppHandler(accountId + "|BYE", this);
    channel.start();
    heartbeat = new PollTask(this, timerHandler);
    timerHandler.postDelayed(heartbeat, 3000L);
  }

  private synchronized void closeChannel() {
    if (heartbeat != null) {
      timerHandler.removeCallbacks(heartbeat);
      heartbeat = null;
    }
    if (channel != null) {
      UdpXmppHandler closing = channel;
      channel = null;
      closing.setListener(null);
      closing.close();
    }
  }

  private synchronized void sendDatagram(String text) {
    if (channel != null && channelAddress != null) {
      channel.send(text, channelAddress);
      lastHeartbeat = System.currentTimeMillis();
    }
  }

  private void scheduleRetry() {
    if (retry == null) {
      retry = new RetryTask(this, 3, 30000L, timerHandler);
      timerHandler.postDelayed(retry, 30000L);
    }
  }

  @Override
  public int onMessageReceived(String message, int senderPort) {
    if (reader != null && message != null && message.length() > 0) {
      reader.queueUdpMsg(message);
    }
    return 0;
  }

  @Override
  public void onStateChanged(int newState) {
    if (newState == 6) {
      sendDatagram(credentials.getAccountId() + "|HELLO|" + ownDeviceId);
    }
  }

  /**
   * -403: the channel could not be opened, -402: it was lost. The subscriptions are reset and a
   * login is tried again later.
   */
  @Override
  public void onError(int errorCode, String message) {
    if (TrackerConstants.loggingEnabled && log != null) {
      log.debug("onError() " + errorCode + " " + message);
    }
    closeChannel();
    if (state == 1) {
      setState(3);
      clearFlagBd();
      sendBroadcast(new Intent("com.talratec.android.live.RESET_SUBSCRIPTIONS"));
      if (errorCode == -403) {
        Intent i = new Intent("com.talratec.android.live.TRCK_ERROR_COULD_NOT_CONNECT");
        i.putExtra("showWapWarning", true);
        sendBroadcast(i);
      }
      scheduleRetry();
    }
  }

  /**
   * RetryTask: log in again while the session is lost.
   */
  @Override
  public void onStateChanged2(int newState) {
    if (state == 3) {
      startService(new ReLoginIntent(this));
    } else if (retry != null) {
      timerHandler.removeCallbacks(retry);
      retry = null;
    }
  }

  /**
   * PollTask, every 3 s: heartbeat at half the server's timeout.
   */
  @Override
  public void onPollStep(int step) {
    if (state == 1 && System.currentTimeMillis() - lastHeartbeat >= timeoutMillis / 2) {
      sendDatagram(credentials.getAccountId() + "|HB");
    }
  }

  // ---------------------------------------------------------------------------------------------
  // HTTP

  private static void add(List<NameValuePair> params, String name, Object value) {
    if (value != null) {
      params.add(new BasicNameValuePair(name, String.valueOf(value)));
    }
  }

  /**
   * action=verb and the extras named, under their lower-case names.
   */
  private static List<NameValuePair> params(String verb, Bundle in, String... keys) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("action", verb));
    if (in != null) {
      for (String key : keys) {
        add(params, key.toLowerCase(Locale.US), in.get(key));
      }
    }
    return params;
  }

  /**
   * action=verb and every plain value of the bundle.
   */
  private static List<NameValuePair> allParams(String verb, Bundle in) {
    List<NameValuePair> params = params(verb, null);
    if (in != null) {
      for (String key : in.keySet()) {
        Object value = in.get(key);
        if (!"setFrontOfMessageQueue".equals(key) && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
          add(params, key.toLowerCase(Locale.US), value);
        }
      }
    }
    return params;
  }

  private String liveToken() {
    String token = prefs.getString("livetoken", null);
    return token != null ? token : credentials.getToken();
  }

  /**
   * One request to the uri of ServerConfig id uriId; content, when given, is posted as the body.
   */
  private Reply call(int uriId, List<NameValuePair> params, String content) {
    Reply reply = new Reply();
    List<NameValuePair> headers = new ArrayList<NameValuePair>();
    String token = liveToken();
    if (token != null) {
      headers.add(new BasicNameValuePair("JWT", token));
    }
    headers.add(new BasicNameValuePair(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE));
    DefaultHttpClient client = createHttpClient();
    try {
      String url = "https://" + serverConfig.getValue(2) + ":" + serverConfig.getValue(3) + serverConfig.getValue(uriId) + "?" + URLEncodedUtils.format(params, "utf-8");
      URI uri = URI.create(toServer(url));
      HttpUriRequest request = content == null ? HttpRequestFactory.createGetRequest(headers, uri) : HttpRequestFactory.createPostRequest2(null, headers, content, uri);
      HttpResponse response = client.execute(request);
      reply.status = response.getStatusLine().getStatusCode();
      reply.body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
      if (reply.status == 200) {
        reply.errorReason = 0;
      } else if (reply.status == 409 && reply.fields().containsKey("errorcode")) {
        reply.errorReason = reply.fields().getInt("errorcode");
      } else {
        reply.errorReason = StatusCodeMapper.mapStatusToErrorCode(reply.status);
      }
    } catch (Exception e) {
      if (TrackerConstants.loggingEnabled && log != null) {
        log.debug("call() " + params.get(0).getValue(), e);
      }
      reply.status = -1;
      reply.errorReason = -3;
    } finally {
      client.getConnectionManager().shutdown();
    }
    return reply;
  }

  /**
   * A server reply: status, body and the app's error reason (0 ok, -3 no answer).
   */
  static final class Reply {
    int status = -1;
    int errorReason = -3;
    String body;
    private Bundle fields;

    boolean isOk() {
      return status == 200;
    }

    Intent toIntent(String action) {
      Intent i = new Intent(action);
      i.putExtra("success", isOk());
      i.putExtra("errorReason", errorReason);
      return i;
    }

    InputStream stream() {
      return new ByteArrayInputStream(body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    ArrayList<String> lines() {
      ArrayList<String> lines = new ArrayList<String>();
      if (body != null) {
        for (String line : body.split("\n")) {
          if (line.trim().length() > 0) {
            lines.add(line.trim());
          }
        }
      }
      return lines;
    }

    /**
     * The "key=value" lines, typed by LiveFieldTypes (unknown keys as strings).
     */
    Bundle fields() {
      if (fields == null) {
        fields = new Bundle();
        for (String line : lines()) {
          int eq = line.indexOf('=');
          if (eq <= 0) {
            continue;
          }
          String key = line.substring(0, eq).trim();
          String value = line.substring(eq + 1).trim();
          int type;
          try {
            type = LiveFieldTypes.toFieldType(key);
          } catch (IllegalArgumentException e) {
            type = 1;
          }
          try {
            switch (type) {
              case 2:
                fields.putInt(key, Integer.parseInt(value));
                break;
              case 3:
                fields.putDouble(key, Double.parseDouble(value));
                break;
              case 4:
                fields.putLong(key, Long.parseLong(value));
                break;
              case 5:
                fields.putBoolean(key, "1".equals(value) || "true".equalsIgnoreCase(value));
                break;
              default:
                fields.putString(key, value);
                break;
            }
          } catch (NumberFormatException e) {
            // a number field that is not a number is left out
          }
        }
      }
      return fields;
    }
  }
}
