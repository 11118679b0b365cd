package com.talratec.android.tracker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.MapMenuTest;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.TargetsPagerFragmentActivity;
import com.talratec.android.tracker.activities.TargetEditorActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.dialogs.CoordinateDialog;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.msg.MessageTests;
import com.talratec.android.tracker.target.TargetActionsTest;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.CenterOnMapIntent;
import com.talratec.android.tracker.target.intents.ShowOnMapIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.views.MapView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The jobs of the map screen, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

  private static TargetManager targets() {
    return TRSWApplication.getTargetService().getTargetManager();
  }

  /** A waypoint stored through TargetService, as the map's own tools store one. */
  private static BaseTarget waypoint(String name, double lat, double lon) {
    Application app = RuntimeEnvironment.getApplication();
    app.startService(new AddTargetIntent(app, name, new GeoPoint(lat, lon), -1, (String) null));
    TargetTestSupport.run();
    return named(name);
  }

  private static BaseTarget named(String name) {
    for (BaseTarget target : targets().getTargets()) {
      if (name.equals(target.getDisplayName())) {
        return target;
      }
    }
    return null;
  }

  /** An intent reaching the running map screen (CLEAR_TOP|SINGLE_TOP), as onNewIntent. */
  private static void deliver(MapActivity map, Intent intent) {
    try {
      Method method = MapActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
      method.setAccessible(true);
      method.invoke(map, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    TargetTestSupport.run();
  }

  /** Lets animations run and draws the screen. */
  private static void settle(MapActivity map) {
    for (int i = 0; i < 12; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      View root = map.getWindow().getDecorView();
      root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1),
          Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }
  }

  /** The app started again as a new process (see TargetServiceTest), and its map opened. */
  private static MapActivity restart(MapActivity map) {
    ((TRSWApplication) map.getApplication()).disconnectServices();
    StartTest.endServices();
    map.getApplication().onCreate();
    return MapMenuTest.openMap();
  }

  private static void tap(View view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void theMapShowsItsScaleBarAndTheCentresCoordinates() {
    MapActivity map = MapMenuTest.openMap();
    settle(map);

    String texts = texts(map.getWindow().getDecorView()).toString();
    assertTrue(texts, texts.matches(".*, \\d+k?m,.*")); // the scale bar
    // the centre in degrees, minutes and seconds (first, when no refused tile says so yet)
    assertTrue(texts, texts.matches("(.*, |\\[)N\\d+\u00b0[^,]* E\\d+\u00b0[^,]*,.*"));
  }

  @Test
  public void degreesAndMinutesJustBelowAWholeDegreeKeepTheirDegree() {
    assertEquals("N59\u00b059.999' E024\u00b059.999'",
        CoordinateConverter.formatCoordinate(new GeoPoint(59.99999, 24.99999), 3));
  }

  @Test
  public void anotherDevicesInfoBubbleShowsUntilTheMapSettingsSwitchItOff() {
    MapActivity map = MapMenuTest.openMap();
    BaseTarget rex = new LegacyTracker(7, "Rex", MessageTests.PHONE);
    targets().addOrUpdateTarget(rex, false, false);
    SimpleDateFormat utc = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    MessageTests.receiveSms("!LOC___85___N61x30x00.0_E025x15x00.0_"
        + utc.format(new Date(System.currentTimeMillis() - 60000L)) + "_12KM/H_270DEG");
    deliver(map, new ShowOnMapIntent(map, waypoint("Cabin", 61.5005, 25.2505).getTargetId(), false));
    settle(map);
    assertTrue(texts(map.getWindow().getDecorView()).contains("Rex"));

    // the map settings' target info switch
    deliver(map, new Intent(map, MapActivity.class).putExtra("showMapSettingsDialog", true));
    shadowOf(Looper.getMainLooper()).idle();
    ((Switch) map.getSupportFragmentManager().findFragmentByTag("mapDialog").getView()
        .findViewById(R.id.map_switch_target_info)).setChecked(false);
    settle(map);
    assertFalse(texts(map.getWindow().getDecorView()).contains("Rex"));
  }

  @Test
  public void showOnMapCentresTheMapAndItsStripOpensTheTargetOptions() {
    MapActivity map = MapMenuTest.openMap();
    BaseTarget tower = waypoint("Tower", 61.5, 23.75);

    deliver(map, new ShowOnMapIntent(map, tower.getTargetId(), false));
    MapView mapView = map.findViewById(R.id.map_view);
    // the map engine moves on its own threads: on a loaded machine they take longer
    for (int i = 0; i < 20 && mapView.getMapEngine().getCenter().distanceTo(tower.getLocation()) >= 100; i++) {
      settle(map);
    }

    assertSame(tower, targets().getSelectedTarget());
    GeoPoint centre = mapView.getMapEngine().getCenter();
    assertTrue(centre.distanceTo(tower.getLocation()) < 100);
    View strip = map.findViewById(R.id.shown_target_view);
    assertEquals(View.VISIBLE, strip.getVisibility());

    tap(strip, strip.getWidth() / 2f, strip.getHeight() / 2f);
    Intent options = shadowOf(map).getNextStartedActivity();
    assertEquals(TargetOptionsActivity.class.getName(), options.getComponent().getClassName());
    assertEquals(tower.getTargetId(), options.getIntExtra("targetId", -1));
  }

  @Test
  public void aDeviceShownOnTheMapAfterARestartCentresItOnItsStoredPosition() {
    MapActivity map = MapMenuTest.openMap();
    targets().addOrUpdateTarget(new LegacyTracker(7, "Rex", MessageTests.PHONE), false, false);
    SimpleDateFormat utc = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    MessageTests.receiveSms("!LOC___85___N61x30x00.0_E025x15x00.0_"
        + utc.format(new Date(System.currentTimeMillis() - 60000L)) + "_12KM/H_270DEG");
    map = restart(map);

    BaseTarget rex = named("Rex");
    deliver(map, new ShowOnMapIntent(map, rex.getTargetId(), false));
    MapView mapView = map.findViewById(R.id.map_view);
    GeoPoint stored = new GeoPoint(61.5, 25.25);
    for (int i = 0; i < 20 && mapView.getMapEngine().getCenter().distanceTo(stored) >= 1000 + pixelMetres(mapView); i++) {
      settle(map);
    }
    // the scroll's end, and a pixel of the level the map steps to under the refused licence
    assertTrue(mapView.getMapEngine().getCenter().distanceTo(stored) < 1000 + pixelMetres(mapView));
  }

  /** The metres a pixel of the level the map is on spans at its centre, corner to corner. */
  private static double pixelMetres(MapView mapView) {
    MapProjection level = mapView.getMapEngine().getScale();
    PointF centre = level.toScreenPointF(mapView.getMapEngine().getCenter());
    return level.screenToGeo(centre.x, centre.y).distanceTo(level.screenToGeo(centre.x + 1, centre.y + 1));
  }

  @Test
  public void theStripOfAWaypointRenamedInItsEditorShowsTheNewName() {
    MapActivity map = MapMenuTest.openMap();
    BaseTarget tower = waypoint("Tower", 61.5, 23.75);
    TargetEditorActivity editor = Robolectric.buildActivity(TargetEditorActivity.class,
        new Intent().putExtra("targetId", tower.getTargetId())).setup().get();
    TargetTestSupport.editRow(editor, R.string.general_full_name, "Lookout");
    TargetTestSupport.run();

    deliver(map, new ShowOnMapIntent(map, tower.getTargetId(), false));
    settle(map);
    assertTrue(texts(map.findViewById(R.id.shown_target_view)).contains("Lookout"));
  }

  @Test
  public void tapOnATargetsMarkerPicksIt() {
    MapActivity map = MapMenuTest.openMap();
    BaseTarget tower = waypoint("Tower", 61.5, 23.75);
    BaseTarget hut = waypoint("Hut", 61.6, 23.9);
    deliver(map, new ShowOnMapIntent(map, hut.getTargetId(), false));
    settle(map);

    // the marker's place as TargetOverlay draws it: its pixels less the snapshot's target
    // point's, on a canvas moved to the view's centre plus the scroll's fraction
    MapView mapView = map.findViewById(R.id.map_view);
    MapView.MapSnapshot snapshot = mapView.getSnapshot();
    MapProjection projection = snapshot.getProjection();
    float scale = snapshot.getScale();
    float x = projection.getTileIndexAt(tower.getLocation(), scale, snapshot.getMapWidth())
        - projection.getTileIndexAt(snapshot.getTargetPoint(), scale, snapshot.getMapWidth())
        + mapView.getWidth() / 2f + snapshot.getExactScrollX() - mapView.getScrollX();
    float y = projection.getTileIndexForView(tower.getLocation(), scale, snapshot.getMapHeight())
        - projection.getTileIndexForView(snapshot.getTargetPoint(), scale, snapshot.getMapHeight())
        + mapView.getHeight() / 2f + snapshot.getExactScrollY() - mapView.getScrollY();
    tap(mapView, x, y);

    deliver(map, shadowOf(map).getNextStartedActivity());
    assertSame(tower, targets().getSelectedTarget());
  }

  /** A fix from the GPS receiver, as LocationManager hands it to LocationService. */
  private static void gpsFix(MapActivity map, double lat, double lon) {
    TargetTestSupport.run();
    LocationManager manager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setAccuracy(8f);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(manager).simulateLocation(fix);
    TargetTestSupport.run();
  }

  /** The texts a view draws. */
  static List<String> texts(View view) {
    final List<String> texts = new ArrayList<String>();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        super.drawText(text, x, y, paint);
      }
    });
    return texts;
  }

  @Test
  public void compassButtonOpensTheCompassTurnedByTheSensorWithTheDistances() {
    SensorManager sensors =
        (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    shadowOf(sensors).addSensor(orientation);
    MapActivity map = MapMenuTest.openMap();
    gpsFix(map, 62.0, 25.0);
    BaseTarget north = waypoint("North", 62.01, 25.0);
    BaseTarget south = waypoint("South", 61.98, 25.0);
    deliver(map, new ShowOnMapIntent(map, south.getTargetId(), false));
    deliver(map, new ShowOnMapIntent(map, north.getTargetId(), false));
    settle(map);

    tapOverlay(map, "trackOverlay", "bounds2"); // the map's compass button
    View compass = map.findViewById(R.id.compass_view);
    assertEquals(View.VISIBLE, compass.getVisibility());
    assertEquals(View.GONE, map.findViewById(R.id.map_view).getVisibility());
    settle(map);

    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(orientation).setValues(new float[] {90f, 0f, 0f}).setTimestamp(1L).build());
    List<String> texts = texts(compass);
    assertTrue(texts.toString(), texts.contains("90\u00b0"));
    // the distance to the other target looked at, from the own position
    assertTrue(texts.toString(), texts.contains(south.getCode()) && texts.contains("2.22km"));

    map.onBackPressed();
    assertEquals(View.VISIBLE, map.findViewById(R.id.map_view).getVisibility());
  }

  /** Taps a button of an overlay of the map, found by its touch rectangle, and hands the
   *  screen the intent the button starts. */
  private static void tapOverlay(MapActivity map, String overlayName, String rectName) {
    MapView mapView = map.findViewById(R.id.map_view);
    try {
      Field overlay = MapView.class.getDeclaredField(overlayName);
      overlay.setAccessible(true);
      Object buttons = overlay.get(mapView);
      Field field = buttons.getClass().getDeclaredField(rectName);
      field.setAccessible(true);
      RectF touch = (RectF) field.get(buttons);
      tap(mapView, touch.centerX(), touch.centerY());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    deliver(map, shadowOf(map).getNextStartedActivity());
  }

  /** A button of the map's ActionOverlay. */
  private static void tapAction(MapActivity map, String rectName) {
    tapOverlay(map, "gpsOverlay", rectName);
  }

  /** Taps an ActionOverlay button where draw() puts its circle (a slot's centre, the upper half
   *  of a bottom-row one) and hands the screen the intent the button starts. */
  private static Intent tapDrawnAction(MapActivity map, String rectName, boolean slot) {
    MapView mapView = map.findViewById(R.id.map_view);
    try {
      Field overlay = MapView.class.getDeclaredField("gpsOverlay");
      overlay.setAccessible(true);
      Object buttons = overlay.get(mapView);
      Field field = buttons.getClass().getDeclaredField(rectName);
      field.setAccessible(true);
      RectF drawn = (RectF) field.get(buttons);
      Field radius = buttons.getClass().getDeclaredField("radius");
      radius.setAccessible(true);
      float r = ((Number) radius.get(buttons)).floatValue();
      tap(mapView, drawn.left + r, slot ? drawn.top + r : drawn.top - r / 2);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    Intent started = shadowOf(map).getNextStartedActivity();
    deliver(map, started);
    return started;
  }

  @Test
  public void eachDrawnButtonOfADeviceDoesItsAction() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    MapActivity map = MapMenuTest.openMap();
    Bundle data = new Bundle(); // a G1000 collar as its live user data adds it
    data.putInt("devicetype", 42);
    data.putString("displayname", "Rex");
    data.putString("phonenumber", "+358401234567");
    data.putInt("deviceid", 501);
    data.putString("publishname", "rex501");
    data.putString("ownpasswd", "pw");
    data.putString("swversion", "H:E02.16.00-S:B01.30.11");
    app.startService(new AddTargetIntent(app, data));
    TargetTestSupport.run();
    BaseTarget rex = named("Rex");
    deliver(map, new ShowOnMapIntent(map, rex.getTargetId(), false));
    settle(map);
    MapView mapView = map.findViewById(R.id.map_view);
    tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 3f); // shows the buttons

    tapDrawnAction(map, "firstButtonRect", true); // call
    assertEquals("tel:+358401234567", shadowOf(map).getNextStartedActivity().getDataString());
    tapDrawnAction(map, "secondButtonRect", true); // RTT, behind the licence check
    assertEquals(12, shadowOf(map).getNextStartedActivity().getIntExtra("alertType", -1));
    Intent refresh = tapDrawnAction(map, "refreshRect", false);
    assertEquals(rex.getTargetId(), refresh.getIntExtra("centerOnMapTargetId", -1));
    tapDrawnAction(map, "gpsRect", false);
    assertFalse(map.getSharedPreferences("GeneralPreferences", 0).getBoolean("gpsPref", true));
    tapDrawnAction(map, "lastTargetRect", false);
    assertSame(targets().getSelfTarget(), targets().getSelectedTarget());
  }

  @Test
  public void quickActionsSwitchToTheOwnPositionAndBackAndTurnTheGpsOff() {
    MapActivity map = MapMenuTest.openMap();
    gpsFix(map, 62.0, 25.0);
    BaseTarget tower = waypoint("Tower", 61.5, 23.75);
    deliver(map, new ShowOnMapIntent(map, tower.getTargetId(), false));
    settle(map);
    MapView mapView = map.findViewById(R.id.map_view);
    tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 3f); // shows the buttons

    tapAction(map, "lastTargetTouchRect");
    assertSame(targets().getSelfTarget(), targets().getSelectedTarget());
    tapAction(map, "lastTargetTouchRect");
    assertSame(tower, targets().getSelectedTarget());

    tapAction(map, "gpsTouchRect");
    assertFalse(map.getSharedPreferences("GeneralPreferences", 0).getBoolean("gpsPref", true));
    gpsFix(map, 62.5, 25.5);
    assertEquals(62.0, targets().getSelfTarget().getLocation().getLatitude(), 1e-4);
  }

  @Test
  public void refreshOfADeviceOnLiveFetchesItsLatestPosition() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int rex = live.server.addAccount("rex", "rexpw");
      BaseTarget device = TargetTestSupport.onLive(new LegacyTracker(42, "Rex", "+358401234567"), rex, "rexpw", null);
      targets().addOrUpdateTarget(device, false, false);
      live.login("me", "pw");
      // a position the phone is not sent, as it has not subscribed to the device
      live.server.sendLocation("rex", 60.5, 24.25, System.currentTimeMillis() / 1000L - 60);

      // ActionOverlay's refresh button reaching the map screen
      Robolectric.buildActivity(MapActivity.class, new CenterOnMapIntent(live.app, device.getTargetId(), true)).setup();
      live.runUntil(() -> device.getLocation() != null);

      assertEquals(60.5, device.getLocation().getLatitude(), 1e-4);
      assertEquals(24.25, device.getLocation().getLongitude(), 1e-4);
    } finally {
      live.stop();
    }
  }

  /** On the default 320x470dp screen PlaybackOverlay's ruler lies over its play button. */
  @Test
  @Config(qualifiers = "w360dp-h640dp")
  public void replayFromTheMenuPlaysTheOwnStoredTrackForTheChosenTime() throws Exception {
    MapActivity map = MapMenuTest.openMap();
    gpsFix(map, 62.0, 25.0);
    Thread.sleep(1100); // track points are told apart by their second
    gpsFix(map, 62.01, 25.01);

    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_replay));
    shadowOf(Looper.getMainLooper()).idle();
    TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) map.getSupportFragmentManager()
        .findFragmentByTag("replayTimeDialog")).getDialog();
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the start it offers
    shadowOf(Looper.getMainLooper()).idle();

    Intent list = shadowOf(map).getNextStartedActivity();
    assertEquals(TargetsPagerFragmentActivity.class.getName(), list.getComponent().getClassName());
    assertEquals(3, list.getIntExtra("mode", 0));
    assertEquals(View.VISIBLE, map.findViewById(R.id.timeline_view).getVisibility());
    TrackPlayer player = TRSWApplication.getTargetService().getTrackManager();
    settle(map);
    MapView mapView = map.findViewById(R.id.map_view);
    Field overlay = MapView.class.getDeclaredField("zoomOverlay");
    overlay.setAccessible(true);
    Field buttons = overlay.getType().getDeclaredField("buttonRects");
    buttons.setAccessible(true);
    RectF play = ((Map<Integer, RectF>) buttons.get(overlay.get(mapView))).get(2);
    tap(mapView, play.centerX(), play.centerY()); // PlaybackOverlay's play, where it is drawn
    assertTrue(player.isPlaying());
    assertTrue(player.getPointsInRange(targets().getSelfTarget()).size() >= 2);
  }

  @Test
  public void replaySnappedToAnEventWhilePlayingRunsFromThatEvent() {
    MapMenuTest.openMap();
    TrackPlayer player = TRSWApplication.getTargetService().getTrackManager();
    int now = TRSWApplication.getServerTime();
    for (int age = 900; age >= 800; age -= 100) {
      targets().getSelfTarget().getTrack().addPoint(new TrackPoint(64, new DeviceInfo(),
          new GeoPointGPS(now - age, 62.0, 25.0, 100, 5, 4.0, 0)));
    }
    player.start(now - 3600, now - 600, RuntimeEnvironment.getApplication());
    player.advance();
    player.snapToEvent(targets().getSelfTarget()); // the next-event button at the range start

    assertTrue(player.isPlaying());
    assertEquals(now - 900, player.getPosition(), 30);
  }

  @Test
  public void replayOfAMarkedTrackShowsTheTimelineAndTakesTheSpeed() {
    MapActivity map = MapMenuTest.openMap();
    TrackPlayer player = TRSWApplication.getTargetService().getTrackManager();
    View timeline = map.findViewById(R.id.timeline_view);
    assertEquals(View.GONE, timeline.getVisibility()); // no replay on the plain map

    // the own track marked for replay, as the target list in mode 3 marks it
    player.addMark(targets().getSelfTarget().getTargetId());
    LocalBroadcastManager.getInstance(map).sendBroadcast(
        new Intent("com.talratec.android.target.LOAD_TRACK"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, timeline.getVisibility());

    // PlaybackOverlay's speed button
    deliver(map, new Intent(map, MapActivity.class).putExtra("speedDialog", true));
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment fragment =
        (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("speedDialog");
    ListView speeds = ((AlertDialog) fragment.getDialog()).getListView();
    assertEquals(player.getSpeedIndex(), speeds.getCheckedItemPosition());
    shadowOf(speeds).performItemClick(2);

    assertEquals(player.getSpeedSteps()[2], player.getSpeed());
  }

  /** The view of the dialog the screen shows under this tag. */
  private static View dialogView(MapActivity map, String tag) {
    shadowOf(Looper.getMainLooper()).idle();
    return ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag(tag)).getView();
  }

  @Test
  public void waypointsAtTheCursorAndAtTypedCoordinatesAreStored() {
    MapActivity map = MapMenuTest.openMap();
    settle(map);
    MapView mapView = map.findViewById(R.id.map_view);
    GeoPoint cursor = CoordinateConverter.toWgs84(mapView.getSnapshot().getTargetPoint());

    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_waypoint));
    View form = dialogView(map, "waypointDialog");
    ((EditText) form.findViewById(R.id.editText_text1)).setText("Cabin");
    form.findViewById(R.id.button_ok).performClick();
    TargetTestSupport.run();
    assertTrue(named("Cabin").getLocation().distanceTo(cursor) < 10);

    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_waypoint));
    dialogView(map, "waypointDialog").findViewById(R.id.dialog_waypoint_button_coordinates)
        .performClick();
    View typed = dialogView(map, "coordinateDialog");
    int[] fields = {R.id.editText_coordinate1, R.id.editText_coordinate2,
        R.id.editText_coordinate3, R.id.editText_coordinate4, R.id.editText_coordinate5,
        R.id.editText_coordinate6};
    String[] values = {"61", "30", "00.0", "023", "45", "00.0"}; // N61°30' E23°45'
    for (int i = 0; i < fields.length; i++) {
      ((EditText) typed.findViewById(fields[i])).setText(values[i]);
    }
    typed.findViewById(R.id.button_ok).performClick();
    form = dialogView(map, "waypointDialog");
    ((EditText) form.findViewById(R.id.editText_text1)).setText("Tower");
    form.findViewById(R.id.button_ok).performClick();
    TargetTestSupport.run();
    assertEquals(61.5, named("Tower").getLocation().getLatitude(), 1e-4);
    assertEquals(23.75, named("Tower").getLocation().getLongitude(), 1e-4);

    // typed in the Gauss-Krüger grid (the form is filled with the cursor's grid coordinates)
    map.getSharedPreferences("GeneralPreferences", 0).edit().putString("coordinateSystemPref", "5").commit();
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_waypoint));
    dialogView(map, "waypointDialog").findViewById(R.id.dialog_waypoint_button_coordinates)
        .performClick();
    dialogView(map, "coordinateDialog").findViewById(R.id.button_ok).performClick();
    form = dialogView(map, "waypointDialog");
    ((EditText) form.findViewById(R.id.editText_text1)).setText("Stand");
    form.findViewById(R.id.button_ok).performClick();
    TargetTestSupport.run();
    assertTrue(named("Stand").getLocation().toString(), named("Stand").getLocation().distanceTo(cursor) < 10);
  }

  @Test
  public void aPointJustBelowAWholeDegreeIsShownAsThatDegreeInMinutes() {
    MapActivity map = MapMenuTest.openMap();
    CoordinateDialog.newInstance("", 3, new GeoPoint(60.9999999, 24.5))
        .show(map.getSupportFragmentManager(), "coordinateDialog");
    View typed = dialogView(map, "coordinateDialog");
    assertEquals("61", ((EditText) typed.findViewById(R.id.editText_coordinate1)).getText().toString());
    assertEquals("00.000", ((EditText) typed.findViewById(R.id.editText_coordinate2)).getText().toString());
  }

  /** "Draw" from the map menu, with the kind picked at this row of its choice. */
  private static void draw(MapActivity map, int kind) {
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_draw_route));
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment kinds =
        (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("drawTypeDialog");
    shadowOf(((AlertDialog) kinds.getDialog()).getListView()).performItemClick(kind);
  }

  @Test
  public void aRouteDrawnOnTheMapIsStored() throws Exception {
    MapActivity map = MapMenuTest.openMap();
    settle(map);

    draw(map, 0); // a route
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_line_point));
    Thread.sleep(1100); // points are told apart by their second
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_line_point));
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_line_ok));
    View form = dialogView(map, "routeNameDialog");
    ((EditText) form.findViewById(R.id.editText_text1)).setText("Trail");
    form.findViewById(R.id.button_ok).performClick();
    TargetTestSupport.run();

    BaseTarget trail = named("Trail");
    assertEquals(5, trail.getType());
    assertEquals(2, trail.getTrack().getPointList().size());
  }

  @Test
  public void aLineBeingDrawnShowsItsLengthAndAreaInTheStrip() {
    MapActivity map = MapMenuTest.openMap();
    settle(map);
    draw(map, 1); // a line
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_line_point));
    settle(map);

    String strip = texts(map.findViewById(R.id.shown_target_view)).toString();
    assertTrue(strip, strip.contains(" / 0ha")); // its length to the cursor / its area
  }

  @Test
  public void afterADrawingIsLeftOrFinishedTheStripShowsTheTargetSelectedBefore() {
    MapActivity map = MapMenuTest.openMap();
    deliver(map, new ShowOnMapIntent(map, waypoint("Tower", 61.5, 23.75).getTargetId(), false));
    draw(map, 1); // a line
    map.onBackPressed();
    settle(map);
    assertTrue(texts(map.findViewById(R.id.shown_target_view)).contains("Tower"));

    draw(map, 1);
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_line_point));
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_line_ok));
    View form = dialogView(map, "routeNameDialog");
    ((EditText) form.findViewById(R.id.editText_text1)).setText("Fence");
    form.findViewById(R.id.button_ok).performClick();
    settle(map);
    assertTrue(texts(map.findViewById(R.id.shown_target_view)).contains("Tower"));
  }

  /** A line (6) or area (7) with these points (latitude, longitude, …), stored as the map's drawing stores it. */
  private static BaseTarget drawn(int type, String name, double... points) {
    ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
    for (int i = 0; i < points.length; i += 2) {
      track.add(new TrackPoint(256, new GeoPoint(points[i], points[i + 1]), TRSWApplication.getServerTime() + i));
    }
    Application app = RuntimeEnvironment.getApplication();
    app.startService(new AddTargetIntent(app, type, name, null, 0, track));
    TargetTestSupport.run();
    return named(name);
  }

  @Test
  public void aLineAndAnAreaDrawnComeBackWithAllTheirPointsAfterARestart() {
    MapActivity map = MapMenuTest.openMap();
    drawn(6, "Fence", 61.5, 25.0, 61.51, 25.0);
    drawn(7, "Field", 61.5, 25.0, 61.51, 25.0, 61.51, 25.02, 61.5, 25.02);
    restart(map);

    assertEquals(2, named("Fence").getTrack().getPointList().size());
    assertEquals(4, named("Field").getTrack().getPointList().size());
  }

  /** The colours, less their alpha, of the paths the map draws: its track layer's lines and areas. */
  private static List<Integer> pathColours(MapActivity map) {
    final List<Integer> colours = new ArrayList<Integer>();
    View mapView = map.findViewById(R.id.map_view);
    mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawPath(Path path, Paint paint) {
        colours.add(paint.getColor() & 0xFFFFFF);
        super.drawPath(path, paint);
      }
    });
    return colours;
  }

  @Test
  public void withNoGpsFixALineAnAreaARouteAndADevicesTrackAreDrawn() {
    MapActivity map = MapMenuTest.openMap();
    targets().addOrUpdateTarget(new LegacyTracker(11, "Bella", "+358409998877"), false, false); // no position yet
    targets().addOrUpdateTarget(new LegacyTracker(7, "Rex", MessageTests.PHONE), false, false);
    SimpleDateFormat utc = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    for (int minute = 3; minute > 0; minute--) {
      MessageTests.receiveSms("!LOC___85___N61x3" + minute + "x00.0_E025x15x00.0_"
          + utc.format(new Date(System.currentTimeMillis() - minute * 60000L)) + "_12KM/H_270DEG");
    }
    drawn(6, "Fence", 61.5, 25.0, 61.51, 25.0);
    drawn(7, "Field", 61.5, 25.0, 61.51, 25.0, 61.51, 25.02);
    BaseTarget trail = drawn(5, "Trail", 61.5, 25.0, 61.51, 25.02);
    deliver(map, new ShowOnMapIntent(map, trail.getTargetId(), false));
    settle(map);
    // the line, the area and the route, drawn only while it is selected, in the drawings' colour
    assertEquals(3, Collections.frequency(pathColours(map), trail.getFillColor() & 0xFFFFFF));

    BaseTarget rex = named("Rex");
    deliver(map, new ShowOnMapIntent(map, rex.getTargetId(), false));
    settle(map);
    assertTrue(pathColours(map).contains(rex.getFillColor() & 0xFFFFFF));
  }

  @Test
  public void aRouteShownFromItsOptionsAfterARestartIsDrawnWithAllItsPoints() {
    MapActivity map = MapMenuTest.openMap();
    drawn(5, "Trail", 61.5, 25.0, 61.51, 25.0, 61.51, 25.02);
    map = restart(map);

    TargetOptionsActivity options = Robolectric.buildActivity(TargetOptionsActivity.class,
        new Intent().putExtra("targetId", named("Trail").getTargetId())).setup().get();
    TargetActionsTest.tapOption(options, R.string.general_show_on_map);
    deliver(map, shadowOf(options).getNextStartedActivity());
    settle(map);
    assertEquals(3, named("Trail").getTrack().getPointList().size());
    assertTrue(pathColours(map).contains(named("Trail").getFillColor() & 0xFFFFFF));
  }

  @Test
  public void theStripOfASquareKilometreAt65NorthReads100Hectares() {
    MapActivity map = MapMenuTest.openMap();
    double north = 1000 / 111195.0; // a kilometre in degrees of latitude
    double east = north / Math.cos(Math.toRadians(65)); // and of longitude at 65° N
    BaseTarget field = drawn(7, "Field", 65.0, 25.0, 65.0 + north, 25.0, 65.0 + north, 25.0 + east, 65.0, 25.0 + east);
    deliver(map, new ShowOnMapIntent(map, field.getTargetId(), false));
    settle(map);

    String strip = texts(map.findViewById(R.id.shown_target_view)).toString();
    assertEquals(strip, 100, Double.parseDouble(strip.replaceAll(".* / ([0-9.]+)ha.*", "$1")), 1);
  }

  @Test
  public void manOverboardStoresAWaypointAtTheOwnPosition() {
    MapActivity map = MapMenuTest.openMap();
    gpsFix(map, 62.0, 25.0);

    // ActionOverlay's MOB button
    deliver(map, new Intent(map, MapActivity.class).putExtra("startMob", true));

    BaseTarget mob = named("MOB");
    assertNotNull(mob);
    assertEquals(62.0, mob.getLocation().getLatitude(), 1e-4);
    assertEquals(25.0, mob.getLocation().getLongitude(), 1e-4);
  }

  @Test
  public void aGpsFixBecomesTheOwnPosition() {
    MapActivity map = MapMenuTest.openMap();
    gpsFix(map, 62.25, 25.75);

    GeoPoint own = targets().getSelfTarget().getLocation();
    assertNotNull(own);
    assertEquals(62.25, own.getLatitude(), 1e-4);
    assertEquals(25.75, own.getLongitude(), 1e-4);
  }

  @Test
  public void gpsOrNetworkTurnedOffShowsTheLocationSettingsAlert() {
    MapActivity map = MapMenuTest.openMap();
    gpsFix(map, 62.25, 25.75);
    Application app = RuntimeEnvironment.getApplication();
    while (shadowOf(app).getNextStartedActivity() != null) {
      // the screens the start opened
    }

    LocationManager manager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();

    Intent alert = shadowOf(app).getNextStartedActivity();
    assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
    assertEquals(2, alert.getIntExtra("alertType", -1));

    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // as on a phone
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("alertType", -1));
  }
}
