package com.talratec.android.tracker.target;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.LiveTokenRegistrationTask;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.GetGroupPermissionsIntent;
import com.talratec.android.tracker.live.intents.GetPermissionsIntent;
import com.talratec.android.tracker.live.intents.GetServerOperatorsIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.StatusCodeMapper;
import com.talratec.android.tracker.live.intents.SubscribeIntent;
import com.talratec.android.tracker.live.intents.SubscribeTargetsIntent;
import com.talratec.android.tracker.live.intents.SynchronizeTargetsIntent;
import com.talratec.android.tracker.live.intents.UnSubscribeIntent;
import com.talratec.android.tracker.live.observation.intents.GetBooksIntent;
import com.talratec.android.tracker.live.observation.intents.SubmitFormIntent;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.group.GroupMemberData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.model.GeoPointAlert;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.model.LocatedTarget;
import com.talratec.android.tracker.target.model.MarkerTarget;
import com.talratec.android.tracker.target.model.ObservationBook2;
import com.talratec.android.tracker.target.model.PinTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.model.TrackTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.target.observation.ObservationBookList;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.CsvMessageParser;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.target.utils.GeoJsonConverter;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.TrackJsonBuilder;
import com.talratec.android.tracker.target.utils.geojson.Feature;
import com.talratec.android.tracker.target.utils.geojson.GeoJsonParser;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.utils.StreamUtils;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the targets, groups, observation books and Reviiri folders. Requests arrive as intents
 * (processMessage, on the service's worker thread, keyed by TrackerConstants.actionCodes) and the
 * results go out as local broadcasts. TRSWApplication binds to it through LocalBinder.
 */
public class TargetService extends BaseService {

  private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TargetService") : null;

  private static final String ACTION_ADD = "com.talratec.android.target.ADD";
  private static final String ACTION_REMOVE = "com.talratec.android.target.REMOVE";
  private static final String ACTION_LOC_UPDATE = "com.talratec.android.target.LOC_UPDATE";
  private static final String ACTION_UPDATE_TARGET_LIVE_DATA = "com.talratec.android.target.UPDATE_TARGET_LIVE_DATA";
  private static final String ACTION_UPDATE_TARGET_DATA = "com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA";
  private static final String ACTION_GROUP_ADD = "com.talratec.android.target.ACTION_GROUP_ADD";
  private static final String ACTION_GROUP_UPDATED = "com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED";
  private static final String ACTION_LIVEDATA_ALL = "com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_LIVEDATA_ALL";

  /**
   * Book id of the rescue points (BooksSubActivityDownloadDataCallback asks GetClosestRescuePointsTask for them).
   */
  private static final int RESCUE_POINT_BOOK_ID = 12000;

  private final IBinder binder = new LocalBinder();

  private TargetDatabase database;
  private DeviceRegistry deviceRegistry;
  private TargetManager targetManager;
  private TargetTrackingHandler targetHandler;
  private TrackPlayer trackPlayer;
  private ObservationBookList observationBooks;
  private final List<Group> groups = new CopyOnWriteArrayList<Group>();
  private final ArrayList<Bundle> beeberBundles = new ArrayList<Bundle>();
  private int onlineStatus = 0;
  private int gpsStatus = -1;
  private SharedPreferences prefs;
  private Handler mainHandler;

  public TargetService() {
    super("TargetService");
  }

  /**
   * Binder handed to TRSWApplication's target connection.
   */
  public class LocalBinder extends Binder {
    public TargetService getService() {
      return TargetService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    prefs = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    mainHandler = new Handler(Looper.getMainLooper());

    database = TargetDatabase.getInstance();

    deviceRegistry = new DeviceRegistry();
    deviceRegistry.loadDevices(this);

    // loads the own target and every stored target
    targetManager = new TargetManager(this);
    // the own trip counters as TargetRepository saved them last
    SharedPreferences general = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
    targetManager.getSelfTarget().restore(general.getFloat("myOdometerFloat", 0), general.getFloat("myMaxSpeed", 0),
        general.getInt("myTimeMoved", 0), general.getInt("myTimeStopped", 0));
    // the last stored position of each device shown on the map
    targetManager.refreshTargets();
    // the points of the drawn lines and areas, and the areas' outlines from their files
    targetManager.loadAreas();

    Collection<Group> storedGroups = database.getGroups();
    if (storedGroups != null) {
      groups.addAll(storedGroups);
    }

    observationBooks = new ObservationBookList();

    // the handler reads the own live data, so it comes after the target manager
    targetHandler = new TargetTrackingHandler(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    if (targetHandler != null) {
      targetHandler.release();
    }
    if (targetManager != null) {
      targetManager.stopImport();
      targetManager.saveTargets();
    }
    groups.clear();
    beeberBundles.clear();
    super.onDestroy();
  }

  @Override
  protected void processMessage(Message msg) {
    Intent intent = (Intent) msg.obj;
    Bundle extras = msg.getData();
    if (extras == null) {
      extras = new Bundle();
    }
    extras.setClassLoader(getClassLoader());

    if (TrackerConstants.loggingEnabled && log != null) {
      log.debug("processMessage() " + (intent != null ? intent.getAction() : null));
    }

    try {
      switch (msg.arg2) {
        case 100:
          handleAddTarget(extras);
          break;
        case 102:
          handleUpdateMyLiveData(extras);
          break;
        case 104:
          handleAddMyTrackPoint(extras);
          break;
        case 105:
          handleRemoveTarget(extras.getInt("targetId", -1), extras.getBoolean("force", false));
          break;
        case 106:
          handleMyLastKnownLocation((TrackPoint) extras.getParcelable("trackPoint"));
          break;
        case 107:
          handleUpdateTargetLiveData(extras);
          break;
        case 109:
          handleImportMessages(extras.getStringArrayList("importMsgs"), null);
          break;
        case 110:
          handleSetMyLocation((GeoPoint) extras.getParcelable("geopointGPS"));
          break;
        case 111:
          handleLoadIapList(extras);
          break;
        case 112:
          handleUpdateTargetData(extras.getInt("targetId", -1), extras.getBoolean("doSync", false));
          break;
        case 113:
          handleAddGroups(extras.getString("groupData"));
          break;
        case 114:
          handleAddGroupMember(extras.getString("groupName"), extras.getString("groupData"));
          break;
        case 115:
          handleRemoveGroup(extras.getInt("groupId", -1));
          break;
        case 116:
          sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_GROUP_MEMBER_REMOVE"));
          break;
        case 117:
          handleLoadTrack(extras.getInt("targetId", -1));
          break;
        case 119:
          handleAddGroupsAndMembers(extras.getString("groupData"), extras.getBoolean("subscribeAll", false),
              extras.getBoolean("forceSubscribeMembers", false));
          break;
        case 120:
          handleDeleteUnexistingTargets(extras.getString("groupName"), extras.getIntegerArrayList("existingTargetIds"));
          break;
        case 121:
          handleGpsStatus(extras.getInt("gpsStatus", -1));
          break;
        case 122:
          setOnlineStatus(extras.getInt("status", onlineStatus));
          break;
        case 123:
          handleIncomingGroupNotification(extras.getString("groupData"));
          break;
        case 125:
          applySyncData(extras.getBundle("syncData"), extras.getBoolean("requestAsync", false), extras.getBoolean("subscribe", true));
          break;
        case 126:
          handleAddObservationBooks(extras.getSerializable("books"));
          break;
        case 128:
          handleAddSubmittals(extras.getSerializable("submittals"), extras.getInt("bookId", -1));
          break;
        case 129:
          handleSendSubmittals();
          break;
        case 131:
          handleRemoveSharedGroupTargets(extras.getInt("groupId", -1));
          break;
        case 132:
          handleRemoveBookTargets(extras.getInt("bookId", -1));
          sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_OBSERVATIONS_FROM_BOOK"));
          break;
        case 133:
          handleRemoveObservationBook(extras.getInt("bookId", -1), extras.getBoolean("removeOnlyTargets", false));
          break;
        case 134:
          handleAskUserDataFromImportedDevices();
          break;
        case 136:
          handleImportMessages(extras.getStringArrayList("importMsgs"),
              "com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_LATEST_MESSAGES");
          break;
        case 141:
          handleLoadExternalObservations();
          break;
        case 142:
          handleSearchFromOmaRiista(extras.getString("areaId"));
          break;
        case 144:
          handleAddTraining(extras.getBundle("trainingData"));
          break;
        case 145:
          handleLoadTrainings();
          break;
        case 146:
          handleRemoveTraining(extras.getInt("localId", -1));
          break;
        case 147:
          targetManager.createTrainingTable();
          sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_TRAINING"));
          break;
        case 149:
          handleUpdateOmrData(extras.getInt("areaStyle", -1), extras.getString("deviceid"));
          break;
        case 150:
          handleIsMsisdn(extras);
          break;
        case 151:
          handleUpdateSubscriptions(extras.getString("subscribeMany"));
          break;
        case 152:
          handleChangeObservationRights(extras.getString("targetId"), extras.getSerializable("obsAllowed"));
          break;
        case 153:
          handlePasswordChanged(extras.getString("targetId"));
          break;
        case 154:
          handleTrackerSimSaldos(extras.getString("trSaldos"));
          break;
        case 155:
          handleReviiriLogin(extras.getString("emailPref"), extras.getString("password"));
          break;
        case 156:
          handleReviiriLogout();
          break;
        case 158:
          requestPermissions();
          break;
        case 159:
          handleShowReviiriMarkers(extras.getSerializable("show"), extras.getString("club"));
          break;
        case 204:
          handleLiveLocationUpdate((IncomingMessage) extras.getParcelable("incomingMessage"));
          break;
        case 240:
          handleDeviceLogin(extras.getString("userData"), true, "com.talratec.android.live_DEVICE_LOGIN");
          break;
        case 241:
          handleDeviceLogin(extras.getString("userData"), false, "com.talratec.android.live_DEVICE_LOGOUT");
          break;
        case 257:
          // the new external device reaches this side through the next target sync (applySyncData)
          startService(new SynchronizeTargetsIntent(this));
          sendLocalBroadcast(new Intent("com.talratec.android.live.ACTION_LIVE_EXTERNAL_DEVICE"));
          break;
        case 261:
          handleSubscriptionChanged(extras.getString("userData"));
          break;
        case 266:
          handleDevicesOnline(extras.getString("userData"), true, "com.talratec.android.live.ACTION_LIVE_DEVICES_ONLINE");
          break;
        case 267:
          handleDevicesOnline(extras.getString("userData"), false, "com.talratec.android.live.ACTION_LIVE_DEVICES_OFFLINE");
          break;
        case 268:
          handleAddRescuePoints(extras.getString("rescuePoints"));
          break;
        case 292:
          handleActivateKkMode();
          break;
        case 296:
          handleUpdateTargetConf((IncomingMessage) extras.getParcelable("incomingMessage"));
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

  // ---------------------------------------------------------------------------------------------
  // action handlers

  /**
   * 100: the extras present tell the variant (live user data, route, marker, device by phone).
   */
  private void handleAddTarget(Bundle extras) {
    BaseTarget target = null;
    int iconId = extras.getInt("iconId", -1);

    if (extras.containsKey("userdata")) {
      Bundle userData = extras.getBundle("userdata");
      if (userData != null) {
        // the live user data names the model (productname) and its class (devicetype TD or MC);
        // a friend (a mobile client) names no model and is the generic mobile client
        String product = userData.getString("productname");
        int deviceType = product != null
            ? deviceRegistry.idFromName(product, "TD".equals(userData.getString("devicetype")))
            : userData.getInt("devicetype", "TD".equals(userData.getString("devicetype")) ? -1 : deviceRegistry.idFromName("Other MC", false));
        // named as its user data names it: the display name, else the share name
        if (userData.getString("displayname") == null) {
          userData.putString("displayname", userData.getString("publishname"));
        }
        target = newTracker(deviceType, userData.getString("displayname"),
            userData.getString("phonenumber"));
        if (target != null) {
          target.getLiveData().loadFromBundle(userData);
          target.setName(userData.getString("displayname"));
        }
      }
    } else if (extras.containsKey("routeType")) {
      int routeType = extras.getInt("routeType");
      ArrayList<TrackPoint> points = extras.getParcelableArrayList("trackPoints");
      if (points == null) {
        points = new ArrayList<TrackPoint>();
      }
      int fillColor = getResources().getColor(R.color.drawTrackInline);
      int strokeColor = getResources().getColor(R.color.drawTrackOutline);
      if (routeType == 2056) {
        TrackTarget route = new TrackTarget(2056, points, extras.getString("displayName"), extras.getInt("lineType", 0),
            fillColor, strokeColor);
        route.setSubmittal((SubmittalData) extras.getParcelable("submittalData"));
        target = route;
      } else {
        target = new ObservationBook2(routeType, points, extras.getString("displayName"), extras.getInt("lineType", 0),
            fillColor, strokeColor);
      }
      if (extras.containsKey("areaDescription")) {
        target.setAddress(extras.getString("areaDescription"));
      }
    } else if (extras.containsKey("geoPoint")) {
      GeoPoint point = extras.getParcelable("geoPoint");
      if (point != null) {
        if (extras.containsKey("submittalData")) {
          target = new MarkerTarget(extras.getString("displayName"), point, iconId,
              (SubmittalData) extras.getParcelable("submittalData"));
        } else {
          target = new LocatedTarget(extras.getString("displayName"), point, iconId, extras.getString("areaDescription"));
        }
      }
    } else if (extras.containsKey("deviceType")) {
      target = newTracker(extras.getInt("deviceType"), extras.getString("displayName"), extras.getString("phoneNumber"));
    } else if (extras.getBoolean("demoTarget", false)) {
      // the demo device: a tracking device (G500 2013) marked demo, placed by moveDemoTarget
      target = newTracker(37, "Demo", null);
      target.setDemo(true);
    }

    if (target == null) {
      return;
    }

    if (iconId != -1) {
      target.setIconIndex(iconId);
    }

    BaseTarget stored = storeTarget(target, false);
    if (stored.isDemo()) {
      moveDemoTarget(0);
    }

    if (isLive(stored)) {
      subscribeTarget(stored, false);
    }
    if (stored.getKind() >= 4 && stored.getKind() <= 7 && TRSWApplication.getLiveService() != null
        && TRSWApplication.getLiveService().isLoggedIn()) {
      // a waypoint, line or area made on the phone is uploaded; the server answers its id
      syncTargets(stored);
    }

    Intent bc = new Intent(ACTION_ADD);
    bc.putExtra("targetId", stored.getTargetId());
    bc.putExtra("addedFrom", extras.getString("addedFrom"));
    sendLocalBroadcast(bc);
  }

  /**
   * Device types 1-19 are phone clients (LegacyTracker), 20-47 tracking devices (BasicTracker).
   */
  private static TrackerBase newTracker(int deviceType, String name, String phoneNumber) {
    if (deviceType > 0 && deviceType <= 19) {
      return new LegacyTracker(deviceType, name, phoneNumber);
    } else if (deviceType >= 20 && deviceType <= 47) {
      return new BasicTracker(deviceType, name, phoneNumber);
    }
    return null;
  }

  /**
   * Adds the target or updates the stored one that matches it, and returns the one kept.
   */
  private BaseTarget storeTarget(BaseTarget target, boolean retainLabel) {
    if (targetManager.addOrUpdateTarget(target, true, retainLabel)) {
      return target;
    }
    BaseTarget existing = findStored(target);
    if (existing == null) {
      return target;
    }
    if (existing.getLiveData() != null && target.getLiveData() != null && existing instanceof TrackerBase) {
      existing.getLiveData().copyFrom(target.getLiveData(), retainLabel);
      database.updateLiveUserData((TrackerBase) existing);
    }
    return existing;
  }

  private BaseTarget findStored(BaseTarget target) {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t == target || t.getKind() != target.getKind()) {
        continue;
      }
      if (t.matchesTargetId(target.getTargetId()) || t.hasSyncId(target.getSync().getServerId())) {
        return t;
      }
      LiveData ld = target.getLiveData();
      if (ld != null && (t.isOwnedBy(ld.getDeviceId()) || t.matchesName(ld.getPublishName()))) {
        return t;
      }
      if (target.getTitle() != null && t.matchesLabel(target.getTitle())) {
        return t;
      }
      if (target.getSubmittal() != null && t.getSubmittal() != null
          && t.getSubmittal().getSubmittalId() == target.getSubmittal().getSubmittalId()) {
        return t;
      }
    }
    return null;
  }

  private static boolean isLive(BaseTarget t) {
    return t != null && (t.matchesKind(1) || t.matchesKind(2)) && t.getLiveData() != null
        && t.getLiveData().getDeviceId() != -1;
  }

  /**
   * 102: the extras are the caller's user data bundle.
   */
  private void handleUpdateMyLiveData(Bundle extras) {
    TargetRepository own = targetManager.getSelfTarget();
    own.getLiveData().mergeFromBundle(extras);
    database.updateLiveUserData(own);
    sendLocalBroadcast(new Intent("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA"));
  }

  /**
   * 104: records the own point; stored points are shared on the live server.
   */
  private void handleAddMyTrackPoint(Bundle extras) {
    TrackPoint point = extras.getParcelable("trackPoint");
    if (point == null) {
      return;
    }
    TargetRepository own = targetManager.getSelfTarget();
    if (targetManager.addTrackPointToSelf(this, point) && targetHandler != null) {
      targetHandler.sendMyLocation(own.getLiveData().getDeviceId(), point);
    }
    broadcastTargetId(ACTION_LOC_UPDATE, own.getTargetId());
  }

  /**
   * 106: sets the own position without recording it.
   */
  private void handleMyLastKnownLocation(TrackPoint point) {
    if (point == null) {
      return;
    }
    targetManager.recordPointForSelf(point);
    broadcastTargetId(ACTION_LOC_UPDATE, targetManager.getSelfTarget().getTargetId());
  }

  /**
   * 110: a position set by hand.
   */
  private void handleSetMyLocation(GeoPoint point) {
    if (point == null) {
      return;
    }
    handleMyLastKnownLocation(new TrackPoint(4, point, TRSWApplication.getServerTime()));
  }

  /**
   * 105
   */
  private void handleRemoveTarget(int targetId, boolean force) {
    BaseTarget target = findTargetById(targetId);
    // the own target is never removed, group members only on force
    if (target == null || target.matchesKind(16) || (!force && target.hasGroups())) {
      return;
    }
    if (isLive(target) && target.getLiveData().getStatus() != -1) {
      startService(new UnSubscribeIntent(this, target.getLiveData().getDeviceId(), target.getLiveData().getObservePassword()));
    }
    if (targetManager.deleteTarget(target)) {
      broadcastTargetId(ACTION_REMOVE, targetId);
    }
  }

  /**
   * 107: the extras are a user data bundle; the target is found by device id, publish name or phone number.
   */
  private void handleUpdateTargetLiveData(Bundle extras) {
    BaseTarget target = null;
    if (extras.containsKey("deviceid")) {
      target = targetManager.findTrackableByDeviceId(extras.getInt("deviceid"));
    }
    if (target == null && extras.getString("publishname") != null) {
      target = targetManager.findTargetByName(extras.getString("publishname"));
    }
    if (target == null && extras.getString("phonenumber") != null) {
      // a Bbark or Ultrapoint device has neither: its editor's bundle names its phone
      target = targetManager.findTargetByPhone(extras.getString("phonenumber"));
    }
    if (!(target instanceof TrackerBase)) {
      return;
    }
    target.getLiveData().mergeFromBundle(extras);
    if (extras.containsKey("displayname")) {
      // the user data's display name is the target's name, as when the device was added
      target.setName(extras.getString("displayname"));
      target.setLabel(target.getDisplayLabel());
    }
    if (extras.containsKey("phonenumber")) {
      // and its phone number, as the editor of an own device changes it through the server
      target.setPhoneNumber(extras.getString("phonenumber"));
    }
    database.updateLiveUserData((TrackerBase) target);
    if (extras.containsKey("core")) {
      // a subscribe answer tells whether the device is online: its latest position, if the one held is old
      new LoadLastLocsTask().execute(this, new ArrayList<Integer>(Collections.singletonList(target.getLiveData().getDeviceId())));
    }
    broadcastTargetId(ACTION_UPDATE_TARGET_LIVE_DATA, target.getTargetId());
  }

  /**
   * 109 and 136: raw TTP/MPTP messages.
   */
  private void handleImportMessages(ArrayList<String> messages, String doneAction) {
    if (messages != null && messages.size() > 0) {
      targetManager.importMessageList(messages, this);
    }
    if (doneAction != null) {
      sendLocalBroadcast(new Intent(doneAction));
    }
  }

  /**
   * 111: the operator list comes from the live server (reply live.GET_OPERATOR).
   */
  private void handleLoadIapList(Bundle extras) {
    String countryCode = extras.getString("countryCode");
    if (countryCode == null) {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      String simOperator = tm != null ? tm.getSimOperator() : null;
      if (simOperator != null && simOperator.length() >= 3) {
        countryCode = simOperator.substring(0, 3);
      }
    }
    if (countryCode != null) {
      startService(new GetServerOperatorsIntent(this, countryCode));
    }
  }

  /**
   * 112
   */
  private void handleUpdateTargetData(int targetId, boolean doSync) {
    BaseTarget target = findTargetById(targetId);
    if (target == null) {
      return;
    }
    // a name the editor gave is the label, as the target is stored and read again after a restart
    target.setLabel(target.getDisplayLabel());
    database.saveTarget(target);
    database.saveSyncData(target);
    targetManager.saveLocationTarget(target);
    if (doSync) {
      syncTargets(target);
    }
    broadcastTargetId(ACTION_UPDATE_TARGET_DATA, target.getTargetId());
  }

  /**
   * Synchronizes the target with the server: the sync content carries it and the waypoints, lines
   * and areas made on the phone that the server has no id for yet, as GeoJSON features.
   */
  private void syncTargets(BaseTarget target) {
    ArrayList<Integer> modified = new ArrayList<Integer>();
    modified.add(target.getTargetId());
    JSONArray features = new JSONArray();
    for (BaseTarget t : targetManager.getTargets()) {
      // one sent already (it has a temporary id) waits for its answer
      if (t.getTargetId() >= 0 && !t.isRemoved() && (t == target || t.getSync().getServerId() == -1 && t.getSync().getTempId() == -1)) {
        JSONObject feature = t.getKind() == 4 && t instanceof LocatedTarget ? TrackJsonBuilder.toPointFeature((LocatedTarget) t, 0)
            : !(t instanceof ObservationBook2) ? null : t.getKind() == 7 ? TrackJsonBuilder.toPolygonFeature((ObservationBook2) t, 0)
            : TrackJsonBuilder.toLineFeature((ObservationBook2) t, 0);
        if (feature != null) {
          features.put(feature);
        }
      }
    }
    Intent sync = new SynchronizeTargetsIntent(this, modified);
    sync.putExtra("syncContent", features.length() > 0 ? "{\"type\":\"FeatureCollection\",\"features\":" + features + "}" : null);
    startService(sync);
  }

  /**
   * A failed sync answers no temporary id: the objects it sent are sent again with the next upload.
   */
  public void resendUnanswered() {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.getSync().getServerId() == -1) {
        t.getSync().setTempId(-1);
      }
    }
  }

  /**
   * 113: the group memberships (dev-group-response CSV).
   */
  private void handleAddGroups(String groupData) {
    Bundle parsed = CsvMessageParser.parseGroups(groupData);
    if (parsed == null) {
      return;
    }
    ArrayList<Group> parsedGroups = parsed.getParcelableArrayList("groups");
    ArrayList<GroupMemberData> members = parsed.getParcelableArrayList("groupMemberData");

    // the groups answered: the handler counts them as they arrive, then drops the targets of others
    ArrayList<Integer> existingTargetIds = new ArrayList<Integer>();
    for (Group group : parsedGroups != null ? parsedGroups : new ArrayList<Group>()) {
      existingTargetIds.add(group.getGroupId());
    }
    // the handler needs the ids before it counts the groups
    Intent allAdded = new Intent("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED");
    allAdded.putIntegerArrayListExtra("existingTargetIds", existingTargetIds);
    sendLocalBroadcast(allAdded);

    if (parsedGroups != null) {
      for (Group group : parsedGroups) {
        storeMembers(group, members);
        Group stored = storeGroup(group);
        Intent bc = new Intent(ACTION_GROUP_ADD);
        bc.putExtra("groupName", stored.getName());
        sendLocalBroadcast(bc);
      }
    }
    storeOwnRoles(members);
  }

  /**
   * The own account's status in each group its member rows name (1 an admin), kept by the own target.
   */
  private void storeOwnRoles(ArrayList<GroupMemberData> members) {
    for (GroupMemberData member : members != null ? members : new ArrayList<GroupMemberData>()) {
      if (member.getPriority() != -1 && member.getPriority() == getTargetLiveData().getDeviceId()) {
        getTargetRepository().updateGroup(member.getGroupNicknameNumber(), member.getStatus());
        database.saveMembershipData(getTargetRepository());
      }
    }
  }

  /**
   * The group's members are the device ids of its member rows.
   */
  private static void storeMembers(Group group, ArrayList<GroupMemberData> members) {
    group.getMembers().clear();
    for (GroupMemberData member : members != null ? members : new ArrayList<GroupMemberData>()) {
      if (member.getGroupNicknameNumber() == group.getGroupNumber() && member.getPriority() != -1) {
        group.getMembers().add(member.getPriority());
      }
    }
  }

  /**
   * Saves the group, replacing the known one with the same id or name.
   */
  private Group storeGroup(Group group) {
    Group known = getGroupById(group.getGroupId());
    if (known == null) {
      known = findGroupByName(group.getName());
    }
    if (known != null && known != group) {
      group.setIndex(known.getIndex());
      group.setHidden(known.isHidden());
      groups.remove(known);
    }
    database.saveGroup(group);
    if (!groups.contains(group)) {
      groups.add(group);
    }
    return group;
  }

  /**
   * 114
   */
  private void handleAddGroupMember(String groupName, String groupData) {
    Group group = findGroupByName(groupName);
    if (group != null && groupData != null) {
      addGroupTasks(group, groupData);
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_GROUP_MEMBER_ADD"));
  }

  /**
   * Adds the member devices (task rows) of the group's CSV as targets of the group.
   */
  private ArrayList<BaseTarget> addGroupTasks(Group group, String groupData) {
    ArrayList<BaseTarget> added = new ArrayList<BaseTarget>();
    for (String line : groupData.split("\n")) {
      if (line.length() == 0 || line.startsWith("0") || line.startsWith("1") || line.startsWith("2")) {
        continue;
      }
      BaseTarget task;
      try {
        // a row of another group (its 2nd field, the group number) is no task of this one
        task = Integer.parseInt(line.split(";")[1]) == group.getGroupNumber() ? CsvMessageParser.parseTask(line, group) : null;
      } catch (RuntimeException e) {
        task = null;
      }
      if (task == null) {
        continue;
      }
      // the member's name is the row's (parseTask keeps it in the task info only)
      task.setLabel(task.getTaskInfo().getName());
      BaseTarget stored = storeTarget(task, true);
      // the member's flag in the group (1 an admin), as its row gives it
      stored.updateGroup(group.getGroupId(), Math.max(task.getGroupFlag(group.getGroupId()), 0));
      database.saveMembershipData(stored);
      if (!group.getMemberIds().contains(stored.getTargetId())) {
        group.getMemberIds().add(stored.getTargetId());
      }
      added.add(stored);
    }
    return added;
  }

  /**
   * 115
   */
  private void handleRemoveGroup(int groupId) {
    Group group = getGroupById(groupId);
    if (group != null) {
      removeGroup(group);
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_GROUP_REMOVE"));
  }

  /**
   * 117: the stored track, and its history within the target's window from the live server.
   */
  private void handleLoadTrack(int targetId) {
    BaseTarget target = findTargetById(targetId);
    if (target == null) {
      return;
    }
    targetManager.loadTrackPoints(target);
    targetManager.syncTarget(this, target, -1, null);
    broadcastTargetId(ACTION_LOC_UPDATE, targetId);
  }

  /**
   * 119: a group with its members (live group data, join or subscribe reply).
   */
  private void handleAddGroupsAndMembers(String groupData, boolean subscribeAll, boolean forceSubscribeMembers) {
    Bundle parsed = CsvMessageParser.parseGroups(groupData);
    if (parsed == null) {
      return;
    }
    ArrayList<Group> parsedGroups = parsed.getParcelableArrayList("groups");
    ArrayList<GroupMemberData> members = parsed.getParcelableArrayList("groupMemberData");
    if (parsedGroups == null) {
      return;
    }
    storeOwnRoles(members);
    for (Group group : parsedGroups) {
      storeMembers(group, members);
      Group stored = storeGroup(group);
      for (BaseTarget member : addGroupTasks(stored, groupData)) {
        if ((subscribeAll || forceSubscribeMembers) && isLive(member)) {
          subscribeTarget(member, forceSubscribeMembers);
        }
      }
      if (subscribeAll) {
        targetManager.subscribeTarget(stored.getGroupId(), this);
      }
      new RemoveGroupMembersTask().execute(this, members, Integer.valueOf(stored.getGroupId()));

      Intent bc = new Intent(ACTION_GROUP_ADD);
      bc.putExtra("groupName", stored.getName());
      sendLocalBroadcast(bc);
    }
    sendLocalBroadcast(new Intent(ACTION_GROUP_UPDATED));
  }

  /**
   * 120: takes group members that the group (by name) no longer has out of it (off the phone when in no other group),
   * and removes those that are in none of the groups listed.
   */
  private void handleDeleteUnexistingTargets(String groupName, ArrayList<Integer> existingTargetIds) {
    Group group = groupName != null ? findGroupByName(groupName) : null;
    for (BaseTarget t : targetManager.getTargets()) {
      if (!isLive(t) || !t.hasGroups()) {
        continue;
      }
      int deviceId = t.getLiveData().getDeviceId();
      boolean obsolete = false;
      if (group != null) {
        obsolete = isInGroup(t, group) && group.getMembers() != null && !group.getMembers().contains(deviceId);
      } else if (existingTargetIds != null) {
        obsolete = Collections.disjoint(existingTargetIds, t.getGroupIds());
      }
      if (obsolete && group != null && t.getGroupIds().size() > 1) {
        // in another group too: it only leaves this one
        t.removeGroup(group.getGroupId());
        database.saveMembershipData(t);
      } else if (obsolete) {
        handleRemoveTarget(t.getTargetId(), true);
      }
    }
  }

  /**
   * 121
   */
  private void handleGpsStatus(int status) {
    gpsStatus = status;
    Intent bc = new Intent("com.talratec.android.target.GPS_STATUS");
    bc.putExtra("gpsStatus", gpsStatus);
    sendLocalBroadcast(bc);
  }

  /**
   * 123: a group message from the live server carries the group CSV.
   */
  private void handleIncomingGroupNotification(String groupData) {
    Bundle parsed = CsvMessageParser.parseGroups(groupData);
    if (parsed != null) {
      ArrayList<Group> parsedGroups = parsed.getParcelableArrayList("groups");
      if (parsedGroups != null) {
        for (Group group : parsedGroups) {
          storeGroup(group);
        }
      }
    }
    sendLocalBroadcast(new Intent(ACTION_GROUP_UPDATED));
  }

  /**
   * 126
   */
  @SuppressWarnings("unchecked")
  private void handleAddObservationBooks(Serializable books) {
    if (books instanceof ArrayList) {
      for (ObservationBook book : (ArrayList<ObservationBook>) books) {
        observationBooks.add(book);
      }
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ALL_ADDED"));
  }

  /**
   * 128: one target per submittal not yet held.
   */
  @SuppressWarnings("unchecked")
  private void handleAddSubmittals(Serializable submittals, int bookId) {
    if (submittals instanceof ArrayList) {
      for (SubmittalData submittal : (ArrayList<SubmittalData>) submittals) {
        if (submittal.getBookId() == -1 && bookId != -1) {
          submittal.setBookId(bookId);
        }
        String id = submittal.getValue("submittalid");
        if (submittal.getSubmittalId() == -1 && id != null && id.matches("\\d+")) {
          // a loaded row keeps every column as a value: its id is the server's (it is sent no more)
          submittal.markSubmitted(Integer.parseInt(id));
        }
        // a book loaded again: an observation a target holds already is not added again
        boolean stored = false;
        for (BaseTarget t : targetManager.getTargets()) {
          stored |= submittal.getSubmittalId() != -1 && !t.isRemoved() && t.getSubmittal() != null
              && t.getSubmittal().getSubmittalId() == submittal.getSubmittalId();
        }
        if (!stored) {
          addSubmittalTarget(submittal);
        }
      }
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_ADD_SUBMITTALS"));
  }

  /**
   * A point submittal ("coordinates") becomes a marker, a line ("line") a 2056 route.
   */
  private BaseTarget addSubmittalTarget(SubmittalData submittal) {
    BaseTarget target = null;
    List<GeoPoint> points = parseCoordinates(submittal.getValue("coordinates"));
    if (points.size() > 0) {
      target = new MarkerTarget(targetManager.generateName(1024, this), points.get(0), -1, submittal);
    } else {
      points = parseCoordinates(submittal.getValue("line"));
      if (points.size() > 1) {
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        int time = TRSWApplication.getServerTime();
        for (GeoPoint p : points) {
          trackPoints.add(new TrackPoint(256, p, ++time));
        }
        String name = submittal.getValue("line_name") != null ? submittal.getValue("line_name")
            : targetManager.generateName(2056, this);
        TrackTarget route = new TrackTarget(2056, trackPoints, name, 0, getResources().getColor(R.color.drawTrackInline),
            getResources().getColor(R.color.drawTrackOutline));
        route.setSubmittal(submittal);
        target = route;
      }
    }
    if (target == null) {
      return null;
    }
    BaseTarget stored = storeTarget(target, true);
    broadcastTargetId(ACTION_ADD, stored.getTargetId());
    return stored;
  }

  /**
   * Reads "lat,lon" pairs (any of ",; " between the numbers).
   */
  private static List<GeoPoint> parseCoordinates(String value) {
    List<GeoPoint> points = new ArrayList<GeoPoint>();
    if (value == null) {
      return points;
    }
    String[] numbers = value.trim().split("[,; ]+");
    try {
      for (int i = 0; i + 1 < numbers.length; i += 2) {
        points.add(new GeoPoint(Double.parseDouble(numbers[i]), Double.parseDouble(numbers[i + 1])));
      }
    } catch (NumberFormatException e) {
      points.clear();
    }
    return points;
  }

  /**
   * 129: every submittal not yet sent goes to the live server; its reply (278) marks it sent.
   */
  private void handleSendSubmittals() {
    for (BaseTarget t : targetManager.getTargets()) {
      SubmittalData submittal = t.getSubmittal();
      if (submittal != null && submittal.getSubmittalId() == -1 && submittal.getFinished() != 1
          && submittal.getBookId() != RESCUE_POINT_BOOK_ID) {
        startService(new SubmitFormIntent(this, submittal, t.getLabel(), t.getTargetId()));
      }
    }
  }

  /**
   * 131: static targets shared through the group.
   */
  private void handleRemoveSharedGroupTargets(int groupId) {
    for (BaseTarget t : targetManager.getTargets()) {
      if ((t.matchesKind(4) || t.matchesKind(5) || t.matchesKind(6) || t.matchesKind(7))
          && t.getSync().parseIdList().contains(groupId)) {
        if (targetManager.deleteTarget(t)) {
          broadcastTargetId(ACTION_REMOVE, t.getTargetId());
        }
      }
    }
  }

  /**
   * 132 and 133: the targets of the book's submittals.
   */
  private void handleRemoveBookTargets(int bookId) {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.getSubmittal() != null && t.getSubmittal().getBookId() == bookId) {
        if (targetManager.deleteTarget(t)) {
          broadcastTargetId(ACTION_REMOVE, t.getTargetId());
        }
      }
    }
  }

  /**
   * 133
   */
  private void handleRemoveObservationBook(int bookId, boolean removeOnlyTargets) {
    handleRemoveBookTargets(bookId);
    if (!removeOnlyTargets) {
      observationBooks.removeById(bookId);
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_REMOVE"));
  }

  /**
   * 134: the reply (live 258) adds the devices through AddTargetIntent.
   */
  private void handleAskUserDataFromImportedDevices() {
    for (BaseTarget t : getImportedDevices()) {
      Bundle login = t.getLiveData() != null ? t.getLiveData().toBundle() : null;
      if (login != null) {
        startService(new AskUserDataIntent(this, login));
      }
    }
  }

  /**
   * 141: external observation books, only while an external book layer is shown.
   */
  private void handleLoadExternalObservations() {
    if (isLayerEnabled()) {
      startService(new GetBooksIntent(this, 1));
    }
  }

  /**
   * 142: an area is first fetched (again, for a refresh) from the Oma Riista host
   * (omariista_server_ip in the test configuration; the code names no Oma Riista address) and
   * stored under <folder>/omr/<areaId>.json, where the area search reads it.
   */
  private void handleSearchFromOmaRiista(final String areaId) {
    final String host = huntingHost("omariista_server_ip");
    if (areaId == null || host == null) {
      handleSearchFromOmaRiista(areaId, 404);
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        int[] status = new int[1];
        String area = huntingRequest("http://" + host + "/omariista/areas/" + areaId, null, status);
        try {
          if (area != null) {
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + TrackerConstants.getFolderName() + "/omr");
            folder.mkdirs();
            FileWriter out = new FileWriter(new File(folder, areaId + ".json"));
            out.write(area);
            out.close();
          }
        } catch (IOException e) {
          status[0] = -1;
        }
        // -1: the host was not reached; 404: it holds no such area
        final int notStored = status[0] == 200 ? 404 : status[0];
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // a failed fetch is answered as such: the area stored stays as it was
            handleSearchFromOmaRiista(status[0] == 200 ? areaId : null, notStored);
          }
        });
      }
    }).start();
  }

  /**
   * 142: the area file cached under <folder>/omr/<areaId>.json becomes an area target; without
   * one, notStored is answered.
   */
  private void handleSearchFromOmaRiista(String areaId, int notStored) {
    int responseCode = notStored;
    Feature feature = areaId != null ? TargetManager.loadFeatureFromFile(areaId) : null;
    if (feature != null) {
      responseCode = 400;
      ObservationBook2 area = GeoJsonConverter.toAreaTrack(feature, this);
      if (area != null) {
        try {
          area.getData().put("areaId", areaId);
          BaseTarget old = targetManager.findTargetByAreaId(areaId);
          if (old != null) {
            targetManager.deleteTarget(old);
            broadcastTargetId(ACTION_REMOVE, old.getTargetId());
            for (BaseTarget t : targetManager.getTargets()) {
              if (t.getTargetId() == -1 && t.getStatusCode() == old.getTargetId()) {
                targetManager.removeTarget(t); // its outline (applyFeature's)
              }
            }
          }
          BaseTarget stored = storeTarget(area, false);
          targetManager.applyFeature(feature, stored.getTargetId(), stored);
          broadcastTargetId(ACTION_ADD, stored.getTargetId());
          responseCode = 200;
        } catch (JSONException e) {
          if (TrackerConstants.loggingEnabled && log != null) {
            log.error("handleSearchFromOmaRiista() " + areaId, e);
          }
        }
      }
    }
    Intent bc = new Intent("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
    bc.putExtra("responseCode", responseCode);
    sendLocalBroadcast(bc);
  }

  /**
   * 144
   */
  private void handleAddTraining(Bundle trainingData) {
    if (trainingData == null) {
      return;
    }
    trainingData.putInt("localId", targetManager.insertTraining(trainingData));
    Intent bc = new Intent("com.talratec.android.target.ACTION_TARGET_ADD_TRAINING");
    bc.putExtra("trainingData", trainingData);
    sendLocalBroadcast(bc);
  }

  /**
   * 145
   */
  private void handleLoadTrainings() {
    Intent bc = new Intent("com.talratec.android.target.ACTION_TARGET_LOAD_TRAININGS");
    bc.putExtra("trainings", getTargetBundles());
    sendLocalBroadcast(bc);
  }

  /**
   * 146
   */
  private void handleRemoveTraining(int localId) {
    targetManager.deleteTraining(localId);
    Intent bc = new Intent("com.talratec.android.target.ACTION_TARGET_REMOVE_TRAINING");
    bc.putExtra("localId", localId);
    sendLocalBroadcast(bc);
  }

  /**
   * 149: "deviceid" holds the Oma Riista area id.
   */
  private void handleUpdateOmrData(int areaStyle, String areaId) {
    BaseTarget area = areaId != null ? targetManager.findTargetByAreaId(areaId) : null;
    if (area == null || areaStyle == -1) {
      return;
    }
    area.onKindChanged(areaStyle);
    database.saveTarget(area);
    broadcastTargetId(ACTION_UPDATE_TARGET_DATA, area.getTargetId());
  }

  /**
   * 150: the live server answers with the broadcast ACTION_TARGET_IS_MSISDN ("numbers").
   */
  private void handleIsMsisdn(Bundle extras) {
    Intent request = new Intent(this, LiveService.class);
    request.setAction("com.talratec.android.target.ACTION_TARGET_IS_MSISDN");
    request.putExtras(extras);
    startService(request);
  }

  /**
   * 151: the ack "accountId|1|deviceId[,deviceId…]" of a subscription.
   */
  private void handleUpdateSubscriptions(String subscribeMany) {
    if (subscribeMany != null) {
      String[] fields = subscribeMany.split("\\|");
      if (fields.length > 2) {
        for (int deviceId : parseInts(fields[2])) {
          BaseTarget t = targetManager.findTrackableByDeviceId(deviceId);
          if (t != null) {
            t.getLiveData().setPending(false);
            t.getLiveData().setStatus(200);
            database.updateLiveUserData((TrackerBase) t);
          }
        }
      }
    }
    sendLocalBroadcast(new Intent(ACTION_LIVEDATA_ALL));
  }

  /**
   * 152: "targetId" is the live device id as text, "obsAllowed" a boxed Boolean.
   */
  private void handleChangeObservationRights(String deviceId, Serializable obsAllowed) {
    TrackerBase t = findTrackerByDeviceIdText(deviceId);
    if (t == null || !(obsAllowed instanceof Boolean)) {
      return;
    }
    t.getLiveData().setAllowObserving((Boolean) obsAllowed);
    database.updateLiveUserData(t);
    broadcastTargetId(ACTION_UPDATE_TARGET_LIVE_DATA, t.getTargetId());
  }

  /**
   * 153: "targetId" is "msisdn_newpuk_devid".
   */
  private void handlePasswordChanged(String value) {
    if (value == null) {
      return;
    }
    String[] parts = value.split("_");
    if (parts.length < 3) {
      return;
    }
    BaseTarget t = findTrackerByDeviceIdText(parts[2]);
    if (t == null) {
      t = targetManager.findTargetByPhone(parts[0]);
    }
    if (!(t instanceof TrackerBase)) {
      return;
    }
    Bundle change = new Bundle();
    change.putString("newOwnPasswd", parts[1]);
    t.getLiveData().mergeFromBundle(change);
    database.updateLiveUserData((TrackerBase) t);
    broadcastTargetId(ACTION_UPDATE_TARGET_LIVE_DATA, t.getTargetId());
  }

  private TrackerBase findTrackerByDeviceIdText(String deviceId) {
    try {
      return deviceId != null ? targetManager.findTrackableByDeviceId(Integer.parseInt(deviceId.trim())) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * 154: the :GET_BALANCES list, device id and balance in turn.
   */
  private void handleTrackerSimSaldos(String saldos) {
    if (saldos == null) {
      return;
    }
    String[] fields = saldos.split(",");
    for (int i = 0; i + 1 < fields.length; i += 2) {
      try {
        Intent bc = new Intent("com.talratec.android.target.ACTION_TARGET_TRSIM_SALDO");
        bc.putExtra("deviceid", Integer.parseInt(fields[i].trim()));
        bc.putExtra("saldo", fields[i + 1].trim());
        sendLocalBroadcast(bc);
      } catch (NumberFormatException e) {
        if (TrackerConstants.loggingEnabled && log != null) {
          log.debug("handleTrackerSimSaldos() " + fields[i]);
        }
      }
    }
  }

  /**
   * 155: logs in to the Reviiri host (reviiri_server_ip in the test configuration; the code names
   * no Reviiri address) with the email and password, and shows the clubs it answers.
   */
  private void handleReviiriLogin(final String email, final String password) {
    final String host = huntingHost("reviiri_server_ip");
    new Thread(new Runnable() {
      @Override
      public void run() {
        final int[] status = { -1 };
        final String clubs = host == null ? null : huntingRequest("http://" + host + "/reviiri/clubs",
            "email=" + Uri.encode(email) + "&password=" + Uri.encode(password), status);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            showReviiriClubs(email, password, clubs, status[0]);
          }
        });
      }
    }).start();
  }

  /**
   * 155: each club becomes a folder, its markers waypoint zones (kind 20) named by the club, shown
   * on the map; the login is stored for the next start. A refused login answers its status.
   */
  private void showReviiriClubs(String email, String password, String clubs, int status) {
    Intent bc = new Intent("com.talratec.android.target.ACTION_TARGE_SEARCH_REVIIRI");
    bc.putExtra("success", false);
    bc.putExtra("errorReason", clubs == null ? StatusCodeMapper.mapStatusToErrorCode(status) : -1);
    try {
      JSONArray list = clubs != null ? new JSONObject(clubs).getJSONArray("clubs") : null;
      // the clubs answered replace those of an earlier login
      if (list != null) {
        targetManager.clearFolders();
        for (BaseTarget t : targetManager.getTargets()) {
          if (t.isZone()) {
            targetManager.removeTarget(t);
          }
        }
      }
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject club = list.getJSONObject(i);
        ReviiriFolder folder = new ReviiriFolder(club.getString("id"), club.getString("name"));
        targetManager.addFolder(folder);
        JSONArray markers = club.getJSONArray("markers");
        for (int m = 0; m < markers.length(); m++) {
          JSONObject marker = markers.getJSONObject(m);
          // the id, kept from one login to the next, comes from the club and the marker's name
          LocatedTarget zone = new LocatedTarget((folder.getId() + "." + marker.getString("name")).hashCode(), 20,
              marker.getString("name"), Color.RED, Color.BLACK, 901,
              new GeoPoint(marker.getDouble("lat"), marker.getDouble("lon")));
          zone.setName(folder.getName());
          zone.setEnabled(folder.getDoSubscription(this));
          targetManager.addTarget(zone);
        }
      }
      if (list != null) {
        prefs.edit().putString("REVIIRI_USERNAME", email).putString("REVIIRI_PASSWORD", password).apply();
        bc.putExtra("success", true);
        bc.putExtra("errorReason", 0);
        sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_SHOW_REVIIRI_MARKERS"));
      }
    } catch (JSONException e) {
      if (TrackerConstants.loggingEnabled && log != null) {
        log.error("showReviiriClubs()", e);
      }
    }
    sendLocalBroadcast(bc);
  }

  /**
   * The host:port of a hunting service from the test configuration, or null.
   */
  private static String huntingHost(String key) {
    KeyValueStore testConfig = TRSWApplication.getTestConfig();
    return testConfig != null && testConfig.containsKey(key) ? testConfig.get(key) : null;
  }

  /**
   * A GET (or a POST of the form) to a hunting service: the answer's body when its status (in
   * status[0], -1 when the host is not reached) is 200, else null.
   */
  private static String huntingRequest(String url, String form, int[] status) {
    status[0] = -1;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      if (form != null) {
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
      }
      status[0] = connection.getResponseCode();
      return status[0] == 200 ? StreamUtils.readString(connection.getInputStream()) : null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * 156: drops the folders, their targets (zones) and the stored login.
   */
  private void handleReviiriLogout() {
    targetManager.clearFolders();
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.isZone()) {
        targetManager.removeTarget(t);
      }
    }
    prefs.edit().remove("REVIIRI_USERNAME").remove("REVIIRI_PASSWORD").apply();
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGE_LOGOUT_REVIIRI"));
  }

  /**
   * 159: "show" is a boxed Boolean, "club" the folder name.
   */
  private void handleShowReviiriMarkers(Serializable show, String club) {
    if (!(show instanceof Boolean) || club == null) {
      return;
    }
    boolean enabled = (Boolean) show;
    for (ReviiriFolder folder : targetManager.getFolders()) {
      if (club.equals(folder.getName())) {
        folder.setDoSubscription(enabled, this);
      }
    }
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.isZone() && club.equals(t.getName())) {
        t.setEnabled(enabled);
      }
    }
  }

  /**
   * 204: a position message from the live server.
   */
  private void handleLiveLocationUpdate(IncomingMessage msg) {
    if (msg == null) {
      return;
    }
    TrackerBase tracker = findMessageTracker(msg);
    if (tracker == null) {
      return;
    }
    DeviceInfo info = new DeviceInfo();
    info.readFrom(msg);
    GeoPointGPS location = msg.getLocation();

    if (msg.getType() == 116) {
      String areaId = msg.getAreaId();
      int areaHash = areaId != null ? areaId.split("\\.")[0].hashCode() : -1;
      if (targetManager.findTargetByDeviceId(areaHash) == null && location != null) {
        GeoPointAlert alert = new GeoPointAlert("", location, location.timestamp, msg.getAlertTime(), msg.getAlertType(),
            msg.getAlertState(), areaId, msg.getSequence());
        alert.setTargetId(alert.getHashedPrefix());
        alert.setEnabled(false);
        addTarget(alert);
        TrackPoint point = new TrackPoint(256, info, location);
        alert.startWatching(tracker, point);
        targetManager.addTrackPoint(tracker, point);
      }
    } else if (location != null) {
      targetManager.addTrackPoint(tracker, new TrackPoint(4, info, location));
      ArrayList<GeoPointGPS> previous = msg.getLocations();
      if (previous != null) {
        for (GeoPointGPS p : previous) {
          targetManager.addTrackPoint(tracker, new TrackPoint(32, info, p));
        }
      }
    }
    broadcastTargetId(ACTION_LOC_UPDATE, tracker.getTargetId());
  }

  /**
   * The device of a message by its live device id; SMS-only devices (id -1) by the sender's
   * phone number.
   */
  private TrackerBase findMessageTracker(IncomingMessage msg) {
    TrackerBase tracker = targetManager.findTrackableByDeviceId(msg.getSequence());
    if (tracker == null && msg.getSequence() == -1) {
      BaseTarget byPhone = targetManager.findTargetByPhone(msg.getSender());
      if (byPhone instanceof TrackerBase) {
        tracker = (TrackerBase) byPhone;
      }
    }
    return tracker;
  }

  /**
   * 240 and 241: ":DEV_LOGIN…" / ":DEV_LOGOUT…", the device named by id or publish name.
   */
  private void handleDeviceLogin(String userData, boolean online, String action) {
    BaseTarget t = findByLiveFields(userData);
    String publishName = null;
    if (t != null) {
      t.getLiveData().setCore(online);
      publishName = t.getLiveData().getPublishName();
    }
    Intent bc = new Intent(action);
    bc.putExtra("publishname", publishName);
    sendLocalBroadcast(bc);
  }

  /**
   * 261: ":DEV_SUB…"; the device's permissions are asked again (reply 297 sets the status).
   */
  private void handleSubscriptionChanged(String userData) {
    BaseTarget t = findByLiveFields(userData);
    if (t != null) {
      requestPermissionsFor(t);
    }
    sendLocalBroadcast(new Intent("com.talratec.android.live.ACTION_LIVE_DEV_SUBSCRIPTION_CHANGED"));
  }

  /**
   * 266 and 267: a list of device ids.
   */
  private void handleDevicesOnline(String userData, boolean online, String action) {
    for (int deviceId : parseInts(userData)) {
      TrackerBase t = targetManager.findTrackableByDeviceId(deviceId);
      if (t != null) {
        t.getLiveData().setCore(online);
      }
    }
    Intent bc = new Intent(action);
    bc.putExtra("success", true);
    sendLocalBroadcast(bc);
    sendLocalBroadcast(new Intent(ACTION_LIVEDATA_ALL));
  }

  /**
   * The live target named by any comma separated field (device id or publish name).
   */
  private BaseTarget findByLiveFields(String userData) {
    if (userData == null) {
      return null;
    }
    for (String field : userData.split(",")) {
      String value = field.trim();
      BaseTarget t = findTrackerByDeviceIdText(value);
      if (t == null && value.length() > 0) {
        t = targetManager.findTargetByName(value);
      }
      if (t != null && t.getLiveData() != null) {
        return t;
      }
    }
    return null;
  }

  private static List<Integer> parseInts(String text) {
    List<Integer> values = new ArrayList<Integer>();
    if (text != null) {
      for (String field : text.split("[,;\\s]+")) {
        try {
          values.add(Integer.parseInt(field));
        } catch (NumberFormatException ignore) {
        }
      }
    }
    return values;
  }

  /**
   * 268: the rescue point CSV (header row, one submittal per row) of GetClosestRescuePointsTask.
   */
  private void handleAddRescuePoints(String rescuePoints) {
    ArrayList<SubmittalData> points = CsvMessageParser.parseSubmittals(rescuePoints);
    if (points == null) {
      return;
    }
    for (SubmittalData point : points) {
      point.setBookId(RESCUE_POINT_BOOK_ID);
      point.markFinished();
      addSubmittalTarget(point);
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_ADD_SUBMITTALS"));
  }

  /**
   * 292: logs in again with the own login data; TargetTrackingHandler and About act on live.KK.
   */
  private void handleActivateKkMode() {
    Bundle login = getTargetExtras();
    if (login != null && login.size() > 0) {
      startService(new LoginIntent(this, login, (byte) 0));
    }
    Intent bc = new Intent("com.talratec.android.live.KK");
    bc.putExtra("success", login != null && login.size() > 0);
    sendLocalBroadcast(bc);
  }

  /**
   * 296: a configuration report of a device.
   */
  private void handleUpdateTargetConf(IncomingMessage msg) {
    TrackerBase t = msg != null ? findMessageTracker(msg) : null;
    if (t == null) {
      return;
    }
    broadcastTargetId("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF", t.getTargetId());
  }

  // ---------------------------------------------------------------------------------------------
  // broadcasts

  private void sendLocalBroadcast(Intent intent) {
    if (localBroadcastManager != null) {
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastTargetId(String action, int targetId) {
    Intent intent = new Intent(action);
    intent.putExtra("targetId", targetId);
    sendLocalBroadcast(intent);
  }

  // ---------------------------------------------------------------------------------------------
  // track import (TargetTrackingHandler, live SYNCHRONIZE_TRACK)

  public class ImportTrackTask extends AsyncTask<ArrayList<String>, Void, Integer> {
    private final int deviceId;

    public ImportTrackTask(int deviceId) {
      this.deviceId = deviceId;
    }

    @Override
    protected Integer doInBackground(ArrayList<String>... params) {
      if (targetManager == null || params.length == 0) {
        return -1;
      }
      targetManager.importMessages(deviceId, params[0], TargetService.this);
      TrackerBase t = targetManager.findTrackableByDeviceId(deviceId);
      return t != null ? t.getTargetId() : -1;
    }

    @Override
    protected void onPostExecute(Integer targetId) {
      if (targetId != -1) {
        broadcastTargetId(ACTION_LOC_UPDATE, targetId);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // state

  /**
   * Gives the demo device the position of step on its round about the map's default centre (60
   * steps a round).
   */
  public void moveDemoTarget(int step) {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.isDemo() && t instanceof TrackerBase) {
        GeoPoint centre = TrackerConstants.defaultLocation;
        double angle = step * Math.PI / 30.0;
        GeoPointGPS location = new GeoPointGPS((int) (System.currentTimeMillis() / 1000L),
            centre.getLat() + 0.002 * Math.sin(angle), centre.getLon() + 0.004 * Math.cos(angle), 0.0, 10.0, 1.0, 0.0);
        targetManager.addTrackPoint((TrackerBase) t, new TrackPoint(4, new DeviceInfo(), location));
        broadcastTargetId(ACTION_LOC_UPDATE, t.getTargetId());
      }
    }
  }

  public boolean isReady() {
    if (targetManager == null) {
      return false;
    }
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.isDemo()) {
        return true;
      }
    }
    return false;
  }

  public TargetManager getTargetManager() {
    return targetManager;
  }

  public TargetTrackingHandler getTargetHandler() {
    return targetHandler;
  }

  public TargetTrackingHandler getLiveHandler() {
    return getTargetHandler();
  }

  public TargetDatabase getGroupManagerHelper() {
    return database;
  }

  /**
   * Created on first use: its synchronizer takes the service from TRSWApplication, which has it
   * only once bound.
   */
  public TrackPlayer getTrackManager() {
    if (trackPlayer == null) {
      trackPlayer = new TrackPlayer(this);
    }
    return trackPlayer;
  }

  public ObservationBookList getObservationManager() {
    return observationBooks;
  }

  public ObservationBookList getBookManager() {
    return getObservationManager();
  }

  public ObservationBook getObservationBook(int bookId) {
    return observationBooks.findById(bookId);
  }

  public boolean isBookShownOnMap(int bookId) {
    ObservationBook book = observationBooks.findById(bookId);
    return book == null || book.isShowOnMap(this);
  }

  /**
   * True while an external observation book (one with a description) is shown on the map.
   */
  public boolean isLayerEnabled() {
    for (ObservationBook book : observationBooks.getBooks(1)) {
      if (book.getDescription() != null && book.isShowOnMap(this)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reviiri folders.
   */
  public List<ReviiriFolder> getMessagesService() {
    return targetManager.getFolders();
  }

  public List<BaseTarget> getRecentTargets() {
    return targetManager.getCachedTargets();
  }

  /**
   * Beeper (beeber) settings, each as CsvMessageParser.parseBeeberSettings gives them.
   */
  public ArrayList<Bundle> getBundles() {
    return beeberBundles;
  }

  /**
   * The stored trainings.
   */
  public ArrayList<Bundle> getTargetBundles() {
    Collection<Bundle> trainings = targetManager.getTrainings();
    return trainings != null ? new ArrayList<Bundle>(trainings) : new ArrayList<Bundle>();
  }

  // ---------------------------------------------------------------------------------------------
  // own target

  public TargetRepository getTargetRepository() {
    return targetManager.getSelfTarget();
  }

  public TargetRepository getOwnTarget() {
    return getTargetRepository();
  }

  public TargetRepository getLiveSettings() {
    return getTargetRepository();
  }

  public TargetRepository getGroupManager() {
    return getTargetRepository();
  }

  public LiveData getTargetLiveData() {
    return targetManager != null ? targetManager.getSelfTarget().getLiveData() : null;
  }

  public LiveData getLiveData() {
    return getTargetLiveData();
  }

  public LiveData getLocalDevice() {
    return getTargetLiveData();
  }

  /**
   * The own login bundle (publishname, ownpasswd, …), null without a publish name.
   */
  public Bundle getTargetExtras() {
    LiveData own = getTargetLiveData();
    return own != null ? own.toBundle() : null;
  }

  public Bundle getLoginData() {
    return getTargetExtras();
  }

  public Bundle getUserInfo() {
    return getTargetExtras();
  }

  public boolean isLocationSharingPaused() {
    return !getTargetLiveData().isAllowObserving();
  }

  // ---------------------------------------------------------------------------------------------
  // targets

  public List<BaseTarget> getTargets() {
    return targetManager.getTargets();
  }

  public List<BaseTarget> getTargetList() {
    return getTargets();
  }

  public List<BaseTarget> getTargets(int kind) {
    List<BaseTarget> result = new ArrayList<BaseTarget>();
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.matchesKind(kind)) {
        result.add(t);
      }
    }
    return result;
  }

  public List<BaseTarget> getTargetsByIndex(int kind) {
    return getTargets(kind);
  }

  public List<BaseTarget> getTargetsOfKind(int kind) {
    return getTargets(kind);
  }

  public List<BaseTarget> getTargetsByType(int kind) {
    return getTargets(kind);
  }

  /**
   * Own targets of the kind (owner = own device), headed by the kind's name.
   */
  public List<BaseTarget> getOwnTargets(int kind) {
    return targetManager.getTargetsForList(kind, getString(kindTitle(kind)));
  }

  /**
   * Targets of the kind that friends share with the own device.
   */
  public List<BaseTarget> getSharedTargets(int kind) {
    return targetManager.getTargetsByFlagAndSelf(kind, getString(R.string.general_friends));
  }

  private static int kindTitle(int kind) {
    switch (kind) {
      case 5:
        return R.string.general_route;
      case 6:
        return R.string.general_line;
      case 7:
        return R.string.general_area;
      default:
        return R.string.general_waypoint;
    }
  }

  /**
   * Reviiri club waypoints.
   */
  public List<BaseTarget> getTargetsByName(String club) {
    return targetManager.getWaypointsForGroup(club);
  }

  /**
   * Reviiri club areas.
   */
  public List<BaseTarget> findTargetsByTag(String club) {
    return targetManager.getAreasByGroup(club);
  }

  /**
   * Reviiri club lines.
   */
  public List<BaseTarget> findTargetsByGroup(String club) {
    return targetManager.getLinesByGroup(club);
  }

  public BaseTarget findTargetById(int targetId) {
    if (targetManager == null) {
      return null;
    }
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.matchesTargetId(targetId)) {
        return t;
      }
    }
    return null;
  }

  public BaseTarget getTarget(int targetId) {
    return findTargetById(targetId);
  }

  public BaseTarget getTargetById(int targetId) {
    return findTargetById(targetId);
  }

  /**
   * The device or friend with the live device id (Tracker Safety's ids are live ids).
   */
  public BaseTarget findTarget(int deviceId) {
    return getTargetStateById(deviceId);
  }

  /**
   * The friend (or device) with the user's live id.
   */
  public BaseTarget getUserTarget(int userId) {
    return getTargetStateById(userId);
  }

  public BaseTarget getLiveTarget(int targetId) {
    return findTargetById(targetId);
  }

  public BaseTarget findPin(int targetId) {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t instanceof PinTarget && t.matchesTargetId(targetId)) {
        return t;
      }
    }
    return null;
  }

  /**
   * The tracker with the live device id.
   */
  public TrackerBase getTargetStateById(int deviceId) {
    return targetManager.findTrackableByDeviceId(deviceId);
  }

  public BaseTarget findTargetByDeviceId(int deviceId) {
    return getTargetStateById(deviceId);
  }

  public BaseTarget getTargetByDeviceId(int deviceId) {
    return getTargetStateById(deviceId);
  }

  /**
   * The collar (TD) profile id of the profile name.
   */
  public int getTargetStateById(String profileName) {
    return profileName != null ? deviceRegistry.idFromName(profileName, true) : -1;
  }

  /**
   * The profile name of the product description shown in the device list.
   */
  public String getDeviceTypeByName(String description) {
    return deviceRegistry.nameForModel(description);
  }

  public String[] getDeviceNames() {
    ArrayList<String> names = deviceRegistry.getDeviceNames();
    return names.toArray(new String[names.size()]);
  }

  public BaseTarget findTargetByName(String publishName) {
    return targetManager.findTargetByName(publishName);
  }

  public BaseTarget getTargetByPublishName(String publishName) {
    return findTargetByName(publishName);
  }

  public void addTarget(BaseTarget target) {
    targetManager.addTarget(target);
    database.saveTarget(target);
  }

  public void addPin(PinTarget pin) {
    addTarget(pin);
  }

  public void saveTargets() {
    targetManager.saveTargets();
  }

  public void refreshTargets() {
    sendLocalBroadcast(new Intent(ACTION_LIVEDATA_ALL));
  }

  /**
   * Targets marked as imported, whose user data is asked from the live server.
   */
  public List<BaseTarget> getImportedDevices() {
    List<BaseTarget> result = new ArrayList<BaseTarget>();
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.isImported()) {
        result.add(t);
      }
    }
    return result;
  }

  // ---------------------------------------------------------------------------------------------
  // names

  public String getDefaultName(int kind) {
    return targetManager.generateName(kind, this);
  }

  public String getSuggestedTargetName(int kind) {
    return getDefaultName(kind);
  }

  public String generateDisplayName(int kind) {
    return getDefaultName(kind);
  }

  public String getDeviceName(int kind) {
    return getDefaultName(kind);
  }

  public String getNextTargetName(int kind) {
    return getDefaultName(kind);
  }

  public String getTargetNameForSpecies(String species) {
    return targetManager.uniqueName(species);
  }

  /**
   * The name of the network "mcc+mnc" when it is the phone's own network, else null.
   */
  public String getTargetTypeByKey(String key) {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    String operator = tm != null ? tm.getNetworkOperator() : null;
    if (key == null || operator == null || operator.length() < 4) {
      return null;
    }
    try {
      String ownKey = Integer.parseInt(operator.substring(0, 3)) + "+" + Integer.parseInt(operator.substring(3));
      return key.equals(ownKey) ? tm.getNetworkOperatorName() : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * True when every '*' separated term is filled in.
   */
  public boolean splitByAsterisk(String terms) {
    if (terms == null) {
      return true;
    }
    for (String term : terms.split("\\*", -1)) {
      if (term.trim().length() == 0 && terms.length() > 0) {
        return false;
      }
    }
    return true;
  }

  // ---------------------------------------------------------------------------------------------
  // profiles

  public TargetProfile getTargetType(int profileId) {
    return deviceRegistry.deviceById(profileId);
  }

  public TargetProfile getTargetProfile(int profileId) {
    return getTargetType(profileId);
  }

  public TargetProfile getTargetSettings(int profileId) {
    return getTargetType(profileId);
  }

  public TargetProfile getProfile(int profileId) {
    return getTargetType(profileId);
  }

  /**
   * The target's profile accepts the command with its software version. The screens' own ids
   * (16 onward, which no firmware table lists; TargetOptions' 16 is not the profiles' sound clip)
   * go by the kind of target each screen is written for: TTP devices take the beeper, counter and
   * configuration commands.
   */
  public boolean supportsCapability(BaseTarget target, int command) {
    if (target == null) {
      return false;
    }
    TargetProfile profile = getTargetType(target.getSortKey());
    boolean ttp = target.isDevice() && profile != null && profile.getScale() > 0;
    switch (command) {
      case 16: // settings (TargetEditorActivity)
        return !target.isOwnTarget();
      case 17: // live registration
        return target.isDevice() && !target.hasLiveProfile() && target.isCallable();
      case 18: // send the device
        return target.isDevice() && target.hasLiveProfile();
      case 19: // send the own position
        return target.isOwnTarget() && target.hasLiveProfile();
      case 20: // share a waypoint, route, line or area
        return target.isType(4) || target.isType(5) || target.isType(6) || target.isType(7);
      case 21: // odometer
      case 23: // dog beeper
      case 25: // restore factory settings
      case 29: // satellite systems
        return ttp;
      case 22: // Tracker SIM
        return (target.isDevice() || target.isOwnTarget()) && target.hasLiveProfile();
      case 24: // device software check
      case 31: // bark counter reset (relayed)
        return ttp && target.hasLiveProfile();
      case 26: // GPS/GSM power modes
        return ttp && profile.getSpeedCodes() != null;
      case 28: // instant message
        return target.isFriend() && target.hasLiveProfile();
      case 30: // Oma Riista area refresh
        return target.isType(7) && target.getData() != null && target.getData().has("areaId");
      case 33: // Tele2 SIM
        return target.hasTrackerSim();
      case 34: // Artemis LED and microphone settings
        return target.getDeviceType() == 45;
      default:
        break;
    }
    if (profile == null) {
      return false;
    }
    LiveData ld = target.getLiveData();
    return profile.supportsCommand(command, ld != null ? ld.getSwVersion() : null);
  }

  public boolean isFeatureSupported(BaseTarget target, int command) {
    return supportsCapability(target, command);
  }

  public boolean isActionSupported(BaseTarget target, int command) {
    return supportsCapability(target, command);
  }

  // ---------------------------------------------------------------------------------------------
  // groups

  public List<Group> getGroups() {
    return groups;
  }

  public Group getGroup(int groupId) {
    for (Group g : groups) {
      if (g.getGroupId() == groupId) {
        return g;
      }
    }
    return null;
  }

  public Group getGroupById(int groupId) {
    return getGroup(groupId);
  }

  public Group findGroupByName(String name) {
    if (name == null) {
      return null;
    }
    for (Group g : groups) {
      if (name.equals(g.getName())) {
        return g;
      }
    }
    return null;
  }

  public Group getGroup(String name) {
    return findGroupByName(name);
  }

  public Group getGroupByName(String name) {
    return findGroupByName(name);
  }

  public Group findGroupByCode(String code) {
    if (code == null) {
      return null;
    }
    for (Group g : groups) {
      if (code.equals(g.getCode())) {
        return g;
      }
    }
    return null;
  }

  public static boolean isInGroup(BaseTarget target, Group group) {
    return target != null && group != null && target.getGroupIds().contains(group.getGroupId());
  }

  public List<BaseTarget> getGroupMembers(int groupId, int kind) {
    return targetManager.getTargetsForGroup(getGroup(groupId), kind);
  }

  /**
   * Forgets the group: stored row, list entry, its members in no other group and the membership of its targets.
   */
  public void removeGroup(Group group) {
    if (group == null) {
      return;
    }
    database.removeGroup2(group);
    groups.remove(group);
    clearGroupTargets(group.getGroupId());
    for (BaseTarget t : targetManager.getTargets()) {
      if (isInGroup(t, group)) {
        t.removeGroup(group.getGroupId());
        database.saveMembershipData(t);
      }
    }
  }

  /**
   * Stores the membership of the group's targets after it was edited.
   */
  public void updateTargetForGroup(Group group) {
    for (BaseTarget t : targetManager.getTargets()) {
      if (isInGroup(t, group)) {
        database.saveMembershipData(t);
      }
    }
  }

  /**
   * Removes the group's member targets; those also in other groups only leave this one.
   */
  public void clearGroupTargets(int groupId) {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.matchesKind(16) || !t.getGroupIds().contains(groupId)) {
        continue;
      }
      if (t.getGroupIds().size() > 1) {
        t.removeGroup(groupId);
        database.saveMembershipData(t);
      } else {
        handleRemoveTarget(t.getTargetId(), true);
      }
    }
  }

  /**
   * Stops following the group's targets (unsubscribe and disable).
   */
  public void hideGroupTargets(int groupId) {
    targetManager.unsubscribeTarget(groupId, this);
    sendLocalBroadcast(new Intent(ACTION_GROUP_UPDATED));
  }

  // ---------------------------------------------------------------------------------------------
  // live server

  public void setOnlineStatus(int status) {
    onlineStatus = status;
    Intent bc = new Intent("com.talratec.android.target.ONLINE_STATUS");
    bc.putExtra("status", status);
    sendLocalBroadcast(bc);
  }

  public void resetAllOnlineStatus() {
    for (BaseTarget t : targetManager.getTargets()) {
      if (t.getLiveData() != null) {
        t.getLiveData().setCore(false);
      }
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_TARGETS_AND_GROUPS_ONLINE_STATUS_RESETTED"));
  }

  public void resetOnlineStatusSimple() {
    getTargetLiveData().setCore(false);
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_GROUP_TARGETS_ONLINE_STATUS_RESETTED"));
  }

  /**
   * Asks the live server to send the target's positions; the ack (151) marks it subscribed.
   */
  public void subscribeTarget(BaseTarget target, boolean force) {
    if (!isLive(target) || target.matchesKind(16)) {
      return;
    }
    LiveData ld = target.getLiveData();
    if (!force && (ld.isPending() || ld.getStatus() == 200)) {
      return;
    }
    ld.setPending(true);
    startService(new SubscribeIntent(this, ld.getPublishName() + "," + ld.getDeviceId()));
  }

  public void refreshTarget(BaseTarget target, boolean force) {
    subscribeTarget(target, force);
  }

  public void sendPendingSubscriptions() {
    for (BaseTarget t : targetManager.getTargets()) {
      // a ticked one too: a new login's session holds no subscription of an earlier process
      if (isLive(t) && (t.getLiveData().isPending() || t.isEnabled())) {
        startService(new SubscribeTargetsIntent(this));
        return;
      }
    }
  }

  /**
   * Permissions of every live target (reply 297); without any, the pending subscriptions go.
   */
  public void requestPermissions() {
    String ids = liveDeviceIds(false);
    if (ids.length() > 0) {
      startService(new GetPermissionsIntent(this, ids));
    } else {
      sendPendingSubscriptions();
    }
  }

  /**
   * Permissions of the group members (reply 300); without any, the live token is registered.
   */
  public void requestGroupPermissions() {
    String ids = liveDeviceIds(true);
    if (ids.length() > 0) {
      startService(new GetGroupPermissionsIntent(this, ids));
    } else {
      registerLiveToken();
    }
  }

  public void requestPermissionsFor(BaseTarget target) {
    if (isLive(target)) {
      // subscribed again with the pending subscriptions the reply sends
      target.getLiveData().setPending(true);
      startService(new GetPermissionsIntent(this, String.valueOf(target.getLiveData().getDeviceId())));
    }
  }

  private String liveDeviceIds(boolean groupMembers) {
    StringBuilder ids = new StringBuilder();
    for (BaseTarget t : targetManager.getTargets()) {
      if (isLive(t) && t.hasGroups() == groupMembers) {
        if (ids.length() > 0) {
          ids.append(",");
        }
        ids.append(t.getLiveData().getDeviceId());
      }
    }
    return ids.toString();
  }

  public void registerLiveToken() {
    int deviceId = getTargetLiveData().getDeviceId();
    if (deviceId != -1) {
      new LiveTokenRegistrationTask().execute(this, Integer.valueOf(deviceId), null, Boolean.TRUE);
    }
  }

  /**
   * 246 (and 125): the server's targets. Keys: "features" (JSON array of GeoJSON features),
   * "users" (JSON array of user objects), "ownerTargets" (JSON array of {ownerId, targetId}:
   * every server target; synced local ones missing from it are removed), "tempTargets" (JSON
   * array of {tempId, targetId}: the server ids of the objects uploaded).
   */
  public void applySyncData(Bundle syncData, boolean requestAsync, boolean subscribe) {
    if (syncData == null) {
      return;
    }
    try {
      if (syncData.getString("tempTargets") != null) {
        // the objects this phone uploaded take the server's ids answered for their temporary ids
        for (String[] pair : GeoJsonConverter.parseTempTargetPairs(new JSONArray(syncData.getString("tempTargets")))) {
          for (BaseTarget t : targetManager.getTargets()) {
            if (pair[1] != null && String.valueOf(t.getSync().getTempId()).equals(pair[0]) && t.getSync().getServerId() == -1) {
              t.getSync().setServerId(Integer.parseInt(pair[1]));
              database.saveSyncData(t);
            }
          }
        }
      }
      if (syncData.getString("features") != null) {
        JSONArray features = new JSONArray(syncData.getString("features"));
        for (int i = 0; i < features.length(); i++) {
          Object parsed = GeoJsonParser.parse(features.getJSONObject(i).toString());
          if (parsed instanceof Feature) {
            BaseTarget target = fromFeature((Feature) parsed);
            if (target != null) {
              storeSynced(target);
            }
          }
        }
      }
      if (syncData.getString("users") != null) {
        JSONArray users = new JSONArray(syncData.getString("users"));
        for (int i = 0; i < users.length(); i++) {
          TrackerBase user = GeoJsonConverter.parseUser(users.getJSONObject(i));
          if (user != null) {
            BaseTarget stored = storeSynced(user);
            if (subscribe && isLive(stored)) {
              subscribeTarget(stored, false);
            }
          }
        }
      }
      if (syncData.getString("ownerTargets") != null) {
        ArrayList<Integer> serverIds = new ArrayList<Integer>();
        for (String[] pair : GeoJsonConverter.parseOwnerTargetPairs(new JSONArray(syncData.getString("ownerTargets")))) {
          try {
            serverIds.add(Integer.parseInt(pair[1]));
          } catch (NumberFormatException ignore) {
          }
        }
        for (BaseTarget t : targetManager.getTargets()) {
          int serverId = t.getSync().getServerId();
          if (serverId > 0 && !t.matchesKind(16) && !serverIds.contains(serverId) && targetManager.deleteTarget(t)) {
            broadcastTargetId(ACTION_REMOVE, t.getTargetId());
          }
        }
      }
    } catch (JSONException e) {
      if (TrackerConstants.loggingEnabled && log != null) {
        log.error("applySyncData()", e);
      }
    }
    sendLocalBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_SYNC_DONE"));
  }

  private BaseTarget fromFeature(Feature feature) {
    if (feature.getGeometry() == null) {
      return null;
    }
    String type = feature.getGeometry().getType();
    if (feature.getProperties() != null && feature.getProperties().has("extId")) {
      // an Oma Riista area
      return GeoJsonConverter.toAreaTrack(feature, this);
    } else if ("Point".equals(type)) {
      return GeoJsonConverter.toMarker(feature);
    } else if ("LineString".equals(type) || "MultiLineString".equals(type)) {
      return GeoJsonConverter.toTrack(feature);
    } else if ("Polygon".equals(type) || "MultiPolygon".equals(type)) {
      return GeoJsonConverter.toPolygonTrack(feature);
    }
    return null;
  }

  private BaseTarget storeSynced(BaseTarget target) {
    boolean added = targetManager.addOrUpdateTarget(target, true, false);
    BaseTarget stored = added ? target : findStored(target);
    if (stored == null) {
      stored = target;
    }
    database.saveSyncData(stored);
    if (added) {
      broadcastTargetId(ACTION_ADD, stored.getTargetId());
    } else {
      broadcastTargetId(ACTION_UPDATE_TARGET_DATA, stored.getTargetId());
    }
    return stored;
  }

  // ---------------------------------------------------------------------------------------------
  // ui

  /**
   * Shows the text on the main thread (callers run on the worker or in receivers).
   */
  public void showToast(final String text) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(TargetService.this, text, Toast.LENGTH_LONG).show();
      }
    });
  }
}
