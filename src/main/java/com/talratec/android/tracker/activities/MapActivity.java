/*
 * Main screen: the map (views.MapView) or the compass (views.CompassView), the strip of the shown
 * target (ShownTargetView), the track timeline (TimelineView) and a bottom toolbar (SplitToolbar)
 * whose menu opens the screens nothing else opens and the map's tools (track replay, waypoint, drawn
 * route, line or area). Other screens and the map overlays start this
 * activity with CLEAR_TOP|SINGLE_TOP and extras; the extras are handled in onCreate and onNewIntent
 * alike. Extras that need the targets wait until TargetService is bound.
 */
package com.talratec.android.tracker.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.CoordinateDialog;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MapDialogFragment;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.dialogs.TimePickerFragment;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.GetLastLocsIntent;
import com.talratec.android.tracker.location.LocationService;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTileManager;
import com.talratec.android.tracker.map.TileLayerRegistry;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.LoadTrackIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.ObservationBook2;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.CompassView;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.ShownTargetView;
import com.talratec.android.tracker.views.TimelineView;
import com.talratec.android.tracker.views.utils.SplitToolbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MapActivity extends BaseFragmentActivity implements MapDialogFragment.MapSettingsListener {

  /**
   * Listener type other classes may keep for the map screen (AudioDownloadTask has a field of it).
   */
  public interface MapListener {
  }

  private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MapActivity") : null;

  private SharedPreferences preferences;
  private MapView mapView;
  private CompassView compassView;
  private ShownTargetView shownTargetView;
  private TimelineView timelineView;
  private SplitToolbar splitToolbar;
  /** An intent whose extras wait for TargetService to be bound. */
  private Intent pendingIntent = null;
  /** A LiveMessage extra waiting for LiveService to be bound. */
  private String pendingLiveMessage = null;
  /** Extras of AddObservationActivity while a line is drawn (activityMode 2), else null. */
  private Bundle drawLineData = null;
  /** The line being drawn: a draw-and-measure target the map shows while points are added. */
  private ObservationBook2 drawnLine = null;
  /** The kind of target drawn from the map's menu: 5 route, 6 line, 7 area; 0 when none. */
  private int drawnRouteType = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a device id the base class shows its error layout.
    if (!getAppReady()) {
      return;
    }
    setContentView(R.layout.map_activity);
    preferences = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);

    Toolbar toolbar = findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(getString(R.string.general_application_name));

    splitToolbar = findViewById(R.id.map_split_toolbar);
    splitToolbar.inflateMenu(R.menu.map_menu);
    splitToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
      }
    });

    mapView = findViewById(R.id.map_view);
    compassView = findViewById(R.id.compass_view);
    shownTargetView = findViewById(R.id.shown_target_view);
    timelineView = findViewById(R.id.timeline_view);

    float savedScale = Float.MIN_VALUE;
    if (savedInstanceState != null) {
      savedScale = savedInstanceState.getFloat("mapScaleFactor", Float.MIN_VALUE);
    }
    // The tracker topo layers (map type 5) take their z/x/y tiles from the registry's tile server.
    mapView.initialize(this, new TileLayerRegistry().getBaseUrl("varjurl"), savedScale, true);
    shownTargetView.setMapView(mapView);
    refreshMap();

    // Broadcasts only this screen receives; the receiver is registered in the base onResume.
    intentFilter.addAction("com.talratec.android.target.connected");
    intentFilter.addAction("com.talratec.android.target.disconnected");
    intentFilter.addAction("com.talratec.android.location.connected");
    intentFilter.addAction("com.talratec.android.live.connected");
    intentFilter.addAction("com.talratec.android.map.new.presets");
    intentFilter.addAction("com.talratec.android.map.PROGRESS");
    intentFilter.addAction("com.talratec.android.target.ADD");
    intentFilter.addAction("com.talratec.android.target.REMOVE");
    intentFilter.addAction("com.talratec.android.target.LOC_UPDATE");
    intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
    intentFilter.addAction("com.talratec.android.target.LOAD_TRACK");
    intentFilter.addAction("com.talratec.android.target.GPS_STATUS");
    intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_SHOW_REVIIRI_MARKERS");
    intentFilter.addAction("com.talratec.android.live.LOGIN");
    intentFilter.addAction("com.talratec.android.live.LOGOUT");

    processIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (mapView == null) {
      return;
    }
    processIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mapView == null) {
      return;
    }
    // target.connected may have been sent before this screen registered its receiver.
    attachTargets();
    deliverLiveMessage();
    startLocation();
    mapView.setGpsOptions(preferences.getBoolean("gpsPref", true),
        preferences.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false));
    // "Download maps" as the preferences screen may have left it
    mapView.getMapEngine().setServerEnabled(preferences.getBoolean("downloadMapsPref", true));
    // The scale bar and the coordinate bar (coordinateSystemPref) of the map
    mapView.setMapMode(true);
    mapView.setArrowVisible(true);
    SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    // The map's compass button (GpsHeadingOverlay) shows when there is a compass to turn it.
    mapView.setLabelEnabled(compass != null);
    if (compass != null) {
      sensors.registerListener(compassListener, compass, SensorManager.SENSOR_DELAY_UI);
    }
  }

  /** The compass sensor's heading turns the compass rose and the needle of the map's compass button. */
  private final SensorEventListener compassListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      compassView.setBearing(event.values[0]);
      mapView.setOverlayAlpha(event.values[0]);
      compassView.invalidate();
      mapView.invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };

  @Override
  protected void onPause() {
    if (mapView != null) {
      ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(compassListener);
      mapView.saveMapScale();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (mapView != null) {
      mapView.release();
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (mapView != null) {
      outState.putFloat("mapScaleFactor", mapView.getScaleFactor());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    // Leaving the line drawing returns to the observation form it came from.
    if (drawLineData != null) {
      returnToObservation(null);
      return;
    }
    // Back while a route, line or area is drawn leaves the drawing.
    if (drawnRouteType != 0) {
      endRouteDrawing();
      return;
    }
    // Back from the compass returns to the map.
    if (compassView != null && compassView.getVisibility() == View.VISIBLE) {
      showCompass(false);
      return;
    }
    super.onBackPressed();
  }

  /**
   * Handles the extras of the intent this screen was started or brought forward with.
   */
  private void processIntent(Intent intent) {
    if (intent == null || intent.getExtras() == null) {
      return;
    }
    if (logger != null) {
      logger.debug("processIntent() " + intent.getExtras().keySet());
    }
    if (intent.getBooleanExtra("shutdown", false)) {
      TRSWApplication app = (TRSWApplication) getApplication();
      app.disconnectServices();
      finish();
      return;
    }
    String liveMessage = intent.getStringExtra("LiveMessage");
    if (liveMessage != null) {
      pendingLiveMessage = liveMessage;
      deliverLiveMessage();
    }
    if (intent.getBooleanExtra("showMapSettingsDialog", false)) {
      showFragmentOrDefer(MapDialogFragment.newInstance(), "mapDialog");
    }
    if (intent.getBooleanExtra("refreshMapTiles", false)) {
      MapTileManager engine = mapView.getMapEngine();
      engine.refreshMap(engine.getCenter(), engine.getScale(), true);
      if (intent.getBooleanExtra("preLoadMaps", false)) {
        startPredownloadMaps();
      }
    }
    if (intent.hasExtra("activityMode")) {
      int mode = intent.getIntExtra("activityMode", 0);
      if (mode == 5) {
        showCompass(true);
      } else if (mode == 2) {
        drawLineData = intent.getBundleExtra("mDrawObservationLineData");
        showCompass(false);
        mapView.setCursorEnabled(true);
      }
    }
    TargetService targetService = TRSWApplication.getTargetService();
    if (targetService == null) {
      // The rest needs the targets: it runs again when TargetService is bound.
      pendingIntent = intent;
      return;
    }
    pendingIntent = null;
    TargetManager manager = targetService.getTargetManager();

    if (drawLineData != null && drawnLine == null) {
      drawnLine = new ObservationBook2(this);
      manager.addTarget(drawnLine);
      manager.setPreviousTarget(manager.getSelectedTarget());
      showTarget(manager, drawnLine);
      splitToolbar.getMenu().setGroupVisible(R.id.menugroup_map_draw_line, true);
    }

    if (intent.hasExtra("showOnMapTargetId")) {
      BaseTarget target = targetService.findTargetById(intent.getIntExtra("showOnMapTargetId", -1));
      if (target != null) {
        showCompass(false);
        showTarget(manager, target);
        mapView.setArrowVisible(intent.getBooleanExtra("isNavTarget", false));
      }
    }
    if (intent.hasExtra("centerOnMapTargetId")) {
      BaseTarget target = targetService.findTargetById(intent.getIntExtra("centerOnMapTargetId", -1));
      if (target != null) {
        showTarget(manager, target);
        if (intent.getBooleanExtra("updateLatestLoc", false) && target instanceof TrackerBase) {
          startService(new GetLastLocsIntent(this, String.valueOf(((TrackerBase) target).getLiveData().getDeviceId())));
        }
      }
    }
    if (intent.hasExtra("showOnCompassTargetId")) {
      BaseTarget target = targetService.findTargetById(intent.getIntExtra("showOnCompassTargetId", -1));
      if (target != null) {
        showCompass(true);
        showTarget(manager, target);
      }
    }
    if (intent.hasExtra("showOnMapOrCompassTargetId")) {
      BaseTarget target = targetService.findTargetById(intent.getIntExtra("showOnMapOrCompassTargetId", -1));
      if (target != null) {
        // The screen stays in the mode it is in.
        showTarget(manager, target);
      }
    }
    if (intent.getBooleanExtra("trackSyncError", false)) {
      BaseTarget target = targetService.findTargetById(intent.getIntExtra("targetId", -1));
      showErrorDialog(getString(R.string.map_track_sync_failed, target != null ? target.getDisplayLabel() : ""));
    }
    if (intent.getBooleanExtra("centerTrackSegmentEndOrStartPoint", false)) {
      centerOnSelection(targetService, manager.getSelectedTarget());
    }
    if (intent.getBooleanExtra("speedDialog", false)) {
      showSpeedDialog(targetService.getTrackManager());
    }

    // Actions of the map's ActionOverlay on the selected target
    BaseTarget selected = manager.getSelectedTarget();
    // The own position has no phone number to dial.
    if (intent.getBooleanExtra("call", false) && selected != null && selected.getTitle() != null) {
      startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.getTitle())));
    }
    if (intent.getBooleanExtra("startRTT", false) && selected != null) {
      if (TRSWApplication.getLicenseManager().isValid()) {
        Intent rttIntent = new Intent(this, TrackingsAndAlarmsActivity.class);
        rttIntent.putExtra("targetId", selected.getTargetId());
        startActivity(rttIntent);
      } else {
        startActivity(new AlertIntent(this, 12));
      }
    }
    if (intent.getBooleanExtra("startMob", false)) {
      // Man overboard: the own position is stored as a waypoint.
      BaseTarget self = manager.getSelfTarget();
      if (self != null && self.getLocation() != null) {
        startService(new AddTargetIntent(this, "MOB", self.getLocation(), -1, (String) null));
      }
    }
    if (intent.getBooleanExtra("gpsOnOff", false)) {
      boolean gpsOn = !preferences.getBoolean("gpsPref", true);
      preferences.edit().putBoolean("gpsPref", gpsOn).apply();
      mapView.setGpsOptions(gpsOn, preferences.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false));
    }
    if (intent.getBooleanExtra("showOwnOrLastTarget", false)) {
      BaseTarget self = manager.getSelfTarget();
      if (selected != null && selected == self) {
        if (manager.getPreviousTarget() != null) {
          showTarget(manager, manager.getPreviousTarget());
        }
      } else {
        manager.setPreviousTarget(selected);
        showTarget(manager, self);
      }
    }
    if (intent.getBooleanExtra("showBeeberDialog", false) && selected instanceof TrackerBase) {
      showBeeberDialog(targetService, (TrackerBase) selected);
    }
  }

  /**
   * Leaves the line drawing for the observation form it came from: the form, its book and, when
   * points were drawn (OK), the line.
   */
  private void returnToObservation(ArrayList<TrackPoint> points) {
    Intent intent = new Intent(this, AddObservationActivity.class);
    intent.putExtra("currentBookIndex", drawLineData.getInt("currentBookIndex"));
    Form form = drawLineData.getParcelable("form");
    intent.putExtra("form", (Parcelable) form);
    TargetService targetService = TRSWApplication.getTargetService();
    if (targetService != null) {
      // Without its books list the form sends to the book whose form it is.
      for (ObservationBook book : targetService.getBookManager().getBooks(1)) {
        if (book.getStatus() == form.getStatus()) {
          intent.putExtra("book", (Parcelable) book);
        }
      }
      if (drawnLine != null) {
        TargetManager manager = targetService.getTargetManager();
        manager.removeTarget(drawnLine);
        manager.selectTarget(manager.getPreviousTarget());
      }
    }
    if (points != null) {
      intent.putParcelableArrayListExtra("linePoints", points);
      intent.putExtra("lineType", drawnLine.getDrawFlags());
      intent.putExtra("lineName", drawnLine.getDisplayLabel());
    }
    drawLineData = null;
    drawnLine = null;
    mapView.setCursorEnabled(false);
    splitToolbar.getMenu().setGroupVisible(R.id.menugroup_map_draw_line, false);
    startActivity(intent);
  }

  /**
   * Track replay: the selected target (else the own position) is marked, the start time is taken
   * (within the last day, up to now), TrackPlayer loads the marked tracks for that range and the target list in
   * mode 3 lets the user mark more targets.
   */
  private void showReplayDialog() {
    final TargetService targetService = TRSWApplication.getTargetService();
    if (targetService == null) {
      return;
    }
    final TrackPlayer player = targetService.getTrackManager();
    Calendar start = Calendar.getInstance();
    start.add(Calendar.HOUR_OF_DAY, -1);
    TimePickerFragment dialog = TimePickerFragment.newInstance(start.get(Calendar.HOUR_OF_DAY),
        start.get(Calendar.MINUTE));
    dialog.setListener(new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TargetManager manager = targetService.getTargetManager();
        BaseTarget selected = manager.getSelectedTarget();
        if (player.getMarks().isEmpty()) {
          player.addMark((selected != null ? selected : manager.getSelfTarget()).getTargetId());
        }
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, hourOfDay);
        from.set(Calendar.MINUTE, minute);
        from.set(Calendar.SECOND, 0);
        if (from.getTimeInMillis() > System.currentTimeMillis()) {
          from.add(Calendar.DAY_OF_MONTH, -1); // a time later than now is yesterday's
        }
        player.start((int) (from.getTimeInMillis() / 1000), TRSWApplication.getServerTime(), MapActivity.this);
        updateTrackMode(targetService);
        Intent intent = new Intent(MapActivity.this, TargetsPagerFragmentActivity.class);
        intent.putExtra("mode", 3);
        startActivity(intent);
      }
    });
    showFragmentOrDefer(dialog, "replayTimeDialog");
  }

  /** Lets the user choose a route, a line or an area, then add its points at the cursor. */
  private void showDrawTypeDialog() {
    final TargetService targetService = TRSWApplication.getTargetService();
    if (targetService == null || drawnLine != null) {
      return;
    }
    String[] kinds = {getString(R.string.general_route), getString(R.string.general_line),
        getString(R.string.general_area)};
    SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(
        getString(R.string.general_draw_and_measure), kinds, -1, getString(R.string.general_cancel));
    dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
      @Override
      public void onChoiceSelected(int which) {
        drawnRouteType = 5 + which;
        TargetManager manager = targetService.getTargetManager();
        drawnLine = new ObservationBook2(MapActivity.this);
        manager.addTarget(drawnLine);
        manager.setPreviousTarget(manager.getSelectedTarget());
        showTarget(manager, drawnLine);
        updateTrackMode(targetService); // the strip measures the line
        mapView.setCursorEnabled(true);
        splitToolbar.getMenu().setGroupVisible(R.id.menugroup_map_draw_line, true);
      }
    });
    showFragmentOrDefer(dialog, "drawTypeDialog");
  }

  /** Takes the drawn route's name and stores it with its points through TargetService. */
  private void storeDrawnRoute() {
    EditDialog dialog = EditDialog.newDialog(getString(R.string.general_draw_and_measure),
        getString(R.string.general_full_name), "", getString(R.string.general_ok),
        getString(R.string.general_cancel));
    dialog.setListener(new EditResultListener() {
      @Override
      public void onTextConfirmed(String text1, String text2) {
        startService(new AddTargetIntent(MapActivity.this, drawnRouteType, text1, null, drawnLine.getDrawFlags(),
            drawnLine.getTrack().getPointList()));
        endRouteDrawing();
      }
    });
    showFragmentOrDefer(dialog, "routeNameDialog");
  }

  /** Leaves the drawing of a route, line or area: its draw target goes off the map. */
  private void endRouteDrawing() {
    TargetService targetService = TRSWApplication.getTargetService();
    if (targetService != null) {
      TargetManager manager = targetService.getTargetManager();
      manager.removeTarget(drawnLine);
      manager.selectTarget(manager.getPreviousTarget());
      shownTargetView.setTarget(manager.getPreviousTarget());
    }
    drawnLine = null;
    drawnRouteType = 0;
    if (targetService != null) {
      updateTrackMode(targetService);
    }
    mapView.setCursorEnabled(false);
    splitToolbar.getMenu().setGroupVisible(R.id.menugroup_map_draw_line, false);
  }

  /** Gives the views the targets once TargetService is bound, then runs extras that waited. */
  private void attachTargets() {
    TargetService targetService = TRSWApplication.getTargetService();
    if (targetService == null) {
      return;
    }
    TargetManager manager = targetService.getTargetManager();
    mapView.setTarget(manager);
    compassView.setTarget(manager);
    shownTargetView.setLocationSource(manager.getSelfTarget());
    BaseTarget selected = manager.getSelectedTarget();
    shownTargetView.setTarget(selected);
    shownTargetView.setVisibility(selected != null ? View.VISIBLE : View.GONE);
    updateTrackMode(targetService);
    if (pendingIntent != null) {
      processIntent(pendingIntent);
    }
  }

  private void detachTargets() {
    mapView.setTarget(null);
    shownTargetView.setTarget(null);
    shownTargetView.setVisibility(View.GONE);
  }

  /** Hands a LiveMessage extra (a tapped push notification) to LiveService once it is bound. */
  private void deliverLiveMessage() {
    LiveService liveService = TRSWApplication.getLiveService();
    if (pendingLiveMessage != null && liveService != null) {
      liveService.handleLiveMessage(pendingLiveMessage);
      pendingLiveMessage = null;
    }
  }

  /** Starts the own position (GPS) once LocationService is bound; later calls do nothing. */
  private void startLocation() {
    LocationService locationService = TRSWApplication.getLocationService();
    if (locationService != null) {
      locationService.start();
    }
  }

  /** Selects the target, centers the map on it and shows it in the target strip. */
  private void showTarget(TargetManager manager, BaseTarget target) {
    manager.selectTarget(target);
    if (target.getTrack() != null && !target.getTrack().hasPoints()) {
      // its stored points, not loaded yet (a route after a restart)
      startService(new LoadTrackIntent(this, target));
    }
    mapView.setTarget(manager);
    shownTargetView.setTarget(target);
    shownTargetView.setVisibility(View.VISIBLE);
    if (target.getLocation() != null) {
      mapView.scrollToPoint(target.getLocation());
    }
    mapView.invalidate();
    compassView.invalidate();
  }

  private void showCompass(boolean compass) {
    compassView.setVisibility(compass ? View.VISIBLE : View.GONE);
    mapView.setVisibility(compass ? View.GONE : View.VISIBLE);
  }

  /** Shows the playback controls and the timeline while a track is played. */
  private void updateTrackMode(TargetService targetService) {
    TrackPlayer player = targetService.getTrackManager();
    // Targets marked for replay (target list in mode 3) put the map in replay; isTrackActive only
    // tells that no track is loading.
    boolean active = player != null && !player.getMarks().isEmpty();
    mapView.setMapType(active ? 2 : 1);
    mapView.setZoomControlsVisible(active);
    timelineView.setVisibility(active ? View.VISIBLE : View.GONE);
    // A line drawn for an observation shows its length, area and bearing.
    shownTargetView.setMode(active ? 3 : drawnLine != null ? 2 : 0);
  }

  /** Centers the map on the start or end of the edited track selection. */
  private void centerOnSelection(TargetService targetService, BaseTarget selected) {
    TrackPlayer player = targetService.getTrackManager();
    if (player == null || selected == null) {
      return;
    }
    List<TrackPoint> points = player.getPointsInRange(selected);
    int index = mapView.getZoomButtonsState() == 1 ? player.getSelectionStart() : player.getSelectionEnd();
    if (index >= 0 && index < points.size()) {
      mapView.scrollToPoint(points.get(index));
    }
  }

  private void showSpeedDialog(final TrackPlayer player) {
    if (player == null) {
      return;
    }
    final int[] steps = player.getSpeedSteps();
    String[] values = new String[steps.length];
    for (int i = 0; i < steps.length; i++) {
      values[i] = steps[i] + "x";
    }
    SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_info_speed),
        values, player.getSpeedIndex(), getString(R.string.general_cancel));
    dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
      @Override
      public void onChoiceSelected(int which) {
        player.setSpeed(steps[which]);
      }
    });
    showFragmentOrDefer(dialog, "speedDialog");
  }

  /**
   * A waypoint at the point: its name, icon and description are taken and it is stored through
   * TargetService; the coordinates button lets the user type another point.
   */
  private void showWaypointDialog(GeoPoint point) {
    final EditDialog dialog = EditDialog.newWaypointDialog(this, "", point);
    dialog.setListener(new EditResultListener() {
      @Override
      public void onTextConfirmed(String text1, String text2) {
      }

      @Override
      public void onWaypointConfirmed(String name, int iconId, GeoPoint coordinates, String desc) {
        startService(new AddTargetIntent(MapActivity.this, name, coordinates, iconId, desc));
      }

      @Override
      public void onCoordinatesPick(GeoPoint coordinates) {
        dialog.dismiss();
        CoordinateDialog typed = CoordinateDialog.newInstance(getString(R.string.general_add_waypoint),
            Integer.parseInt(preferences.getString("coordinateSystemPref", "1")), coordinates);
        typed.setCoordinateListener(new CoordinateDialog.OnCoordinateListener() {
          @Override
          public void onCoordinateSelected(GeoPoint coordinate) {
            if (coordinate != null) {
              // typed in a grid system, the point is that grid's: waypoints keep WGS84
              showWaypointDialog(CoordinateConverter.toWgs84(coordinate));
            }
          }
        });
        showFragmentOrDefer(typed, "coordinateDialog");
      }
    });
    showFragmentOrDefer(dialog, "waypointDialog");
  }

  /** Lets the user play a beeper sound set on the selected device (relayed live, or by SMS). */
  private void showBeeberDialog(TargetService targetService, final TrackerBase target) {
    final ArrayList<Bundle> beeberBundles = targetService.getBundles();
    String[] bundleNames = new String[beeberBundles.size()];
    for (int i = 0; i < beeberBundles.size(); i++) {
      bundleNames[i] = beeberBundles.get(i).getString("beeberTitleFi");
    }
    SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_dog_beeber),
        bundleNames, -1, getString(R.string.general_cancel));
    dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
      @Override
      public void onChoiceSelected(int which) {
        ArrayList<Bundle> beeberSounds = beeberBundles.get(which).getParcelableArrayList("beeberSounds");
        String batch = TtpMessageEncoder.buildSampleBatch(TRSWApplication.getServerTime() + 10, beeberSounds);
        LiveService liveService = TRSWApplication.getLiveService();
        TargetService service = TRSWApplication.getTargetService();
        if (liveService != null && liveService.isLoggedIn() && service != null) {
          service.getLiveHandler().sendSampleBatch(target, batch);
        } else {
          startService(new SendSMSIntent(MapActivity.this, target.getTitle(), batch, target.getDeviceType(),
              target.getName(), 21));
        }
      }
    });
    showFragmentOrDefer(dialog, "beeberDialog");
  }

  private void startPredownloadMaps() {
    Intent intent = new Intent(this, PredownloadMapsActivity.class);
    intent.putExtra("scales", mapView.getRequestedScaleIds());
    intent.putExtra("bb", mapView.saveViewState());
    startActivity(intent);
  }

  /**
   * Applies the map settings of MapDialogFragment (GeneralPreferences) to the map.
   */
  @Override
  public void refreshMap() {
    if (mapView == null) {
      return;
    }
    mapView.getMapController().selectMapType(preferences.getInt("mapType", -1));
    MapTileManager engine = mapView.getMapEngine();
    engine.setServerEnabled(preferences.getBoolean("downloadMapsPref", true));
    engine.setFlagX(preferences.getBoolean("mapLoadPropertyBoundaries", false));
    engine.setFlagY(preferences.getBoolean("mapLoadHuntingBoundaries", false));
    engine.setFlagZ(preferences.getBoolean("mapLoadNaturaBoundaries", false));
    engine.setFlagA(preferences.getBoolean("MAP_POL_LASY", false));
    // the targets' info bubbles (TargetLabelsOverlay)
    mapView.setTrackVisible(preferences.getBoolean("mapInfoBubbles", true));
    // The last requested layer: the engine's own scale changes only when its tiles arrive.
    MapProjection requested = mapView.getMapController().getLayerOrFirst(preferences.getInt("mapLastReqScaleId", -1));
    engine.refreshMap(engine.getCenter(), requested != null ? requested : engine.getScale(), true);
    mapView.invalidate();
  }

  @Override
  public boolean handleBroadcast(int action, Context context, Intent intent) {
    if (super.handleBroadcast(action, context, intent)) {
      return true;
    }
    if (mapView == null) {
      return false;
    }
    switch (action) {
      case 1:
        attachTargets();
        break;
      case 2:
        detachTargets();
        break;
      case 3:
        startLocation();
        mapView.setGpsOptions(preferences.getBoolean("gpsPref", true),
            preferences.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false));
        break;
      case 5:
        deliverLiveMessage();
        break;
      case 4:
        refreshMap();
        break;
      case 117: {
        TargetService targetService = TRSWApplication.getTargetService();
        if (targetService != null) {
          updateTrackMode(targetService);
        }
        mapView.invalidate();
        break;
      }
      case 100:
      case 101:
      case 105:
      case 107:
      case 121:
      case 159:
      case 200:
      case 203:
      case 500:
        mapView.invalidate();
        shownTargetView.invalidate();
        compassView.invalidate();
        break;
    }
    return false;
  }

  /**
   * The bottom toolbar's menu: each item starts its screen with the extras that screen reads, or
   * one of the map's tools.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    int id = item.getItemId();
    if (id == R.id.menuitem_map_add_line_point) {
      // A point of the drawn line at the cursor (the map's centre)
      GeoPoint point = CoordinateConverter.toWgs84(mapView.getSnapshot().getTargetPoint());
      drawnLine.addPoint(new TrackPoint(256, point, TRSWApplication.getServerTime()));
      mapView.invalidate();
      shownTargetView.invalidate();
      return true;
    } else if (id == R.id.menuitem_map_line_ok) {
      if (drawLineData == null) {
        storeDrawnRoute();
        return true;
      }
      returnToObservation(drawnLine.getTrack().getPointList());
      return true;
    } else if (id == R.id.menuitem_map_replay) {
      showReplayDialog();
      return true;
    } else if (id == R.id.menuitem_map_draw_route) {
      showDrawTypeDialog();
      return true;
    } else if (id == R.id.menuitem_map_add_waypoint) {
      showWaypointDialog(CoordinateConverter.toWgs84(mapView.getSnapshot().getTargetPoint()));
      return true;
    } else if (id == R.id.menuitem_map_targets) {
      startActivity(new Intent(this, TargetsPagerFragmentActivity.class));
      return true;
    } else if (id == R.id.menuitem_map_messages) {
      startActivity(new Intent(this, MessagesPagerFragmentActivity.class));
      return true;
    } else if (id == R.id.menuitem_map_instant_message) {
      intent = new Intent(this, SendInstantMessageActivity.class);
      intent.putExtra("caller", MapActivity.class.getName());
      startActivity(intent);
      return true;
    } else if (id == R.id.menuitem_map_search_target) {
      startActivity(new Intent(this, SearchTargetActivity.class));
      return true;
    } else if (id == R.id.menuitem_map_trainings) {
      // Trainings belong to a device: those of the selected target are shown.
      TargetService targetService = TRSWApplication.getTargetService();
      BaseTarget selected = targetService != null ? targetService.getTargetManager().getSelectedTarget() : null;
      if (selected != null) {
        intent = new Intent(this, TrainingPagerActivity.class);
        intent.putExtra("targetId", selected.getTargetId());
        intent.putExtra("name", selected.getDisplayLabel());
        intent.putExtra("caller", MapActivity.class.getName());
        startActivity(intent);
      }
      return true;
    } else if (id == R.id.menuitem_map_predownload) {
      startPredownloadMaps();
      return true;
    } else if (id == R.id.menuitem_map_preferences) {
      startActivity(new Intent(this, Preferences.class));
      return true;
    } else if (id == R.id.menuitem_map_license) {
      startActivity(new Intent(this, LicenseActivity.class));
      return true;
    } else if (id == R.id.menuitem_map_report_problem) {
      startActivity(new Intent(this, ReportAProblem.class));
      return true;
    } else if (id == R.id.menuitem_map_about) {
      startActivity(new Intent(this, About.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
