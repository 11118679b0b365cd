package com.talratec.android.tracker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.MapMenuTest;
import com.talratec.android.tracker.activities.Preferences;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.MapView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.TileAndReportServerStandIn;

/** The map's online tiles, stopped by the licence check before any download, and behind it. */
@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {

  private final TileAndReportServerStandIn server = new TileAndReportServerStandIn();

  @After
  public void stopServer() {
    server.stop();
  }

  /** Whether a tile at or next to (x, y) is marked with state 7, licence expired. */
  private static boolean licenceErrorAround(MapTileManager engine, int x, int y) {
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        if (engine.getTileState(x + dx, y + dy) == 7) {
          return true;
        }
      }
    }
    return false;
  }

  /** The map screen from the program's start, with its tile server pointed at the stand-in. */
  private MapActivity openMapWithTileServer() throws Exception {
    server.start();
    StartTest.writeTestConfig("map_server_ip=" + server.getAddress());
    return MapMenuTest.openMap();
  }

  @Test
  public void mapTilesWithoutLicenceShowTheLicenceErrorAndFetchNothing() throws Exception {
    MapActivity map = openMapWithTileServer();
    MapView mapView = map.findViewById(R.id.map_view);
    MapTileManager engine = mapView.getMapEngine();
    MapProjection layer = engine.getScale();
    int x = layer.lonToTileX(engine.getCenter().getLongitude());
    int y = layer.latToTileY(engine.getCenter().getLatitude());
    Bitmap bitmap = Bitmap.createBitmap(Math.max(mapView.getWidth(), 1),
        Math.max(mapView.getHeight(), 1), Bitmap.Config.ARGB_8888);
    long end = System.currentTimeMillis() + 5000;
    while (!licenceErrorAround(engine, x, y) && System.currentTimeMillis() < end) {
      mapView.draw(new Canvas(bitmap));
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(licenceErrorAround(engine, x, y));
    assertTrue(server.requests().isEmpty());
  }

  /** Behind the licence check, as a licence reply leaves it: a stored code, its check key and an
   *  expiry a year ahead, read again at a new start. */
  public static void grantLicence() {
    LicenseManager licence = TRSWApplication.getLicenseManager();
    long ahead = System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000;
    licence.setRegCode("ABCD1234");
    licence.setConfKey(licence.createConfKey("ABCD1234"));
    LicenseManager.setExpiryDate(ahead);
    RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPreferences", 0).edit()
        .putString("regCodePref", "ABCD1234").putString("confKeyPref", licence.getConfKey())
        .putLong("progExpDatePref", ahead).commit();
  }

  /** Draws the screen until the stand-in's tile (its colour) covers a quarter of the map (5 s). */
  private static boolean tileShown(MapView mapView) throws InterruptedException {
    View root = mapView.getRootView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    int[] at = new int[2];
    mapView.getLocationInWindow(at);
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
      root.draw(new Canvas(bitmap));
      int tile = 0;
      for (int x = 0; x < mapView.getWidth(); x += 8) {
        for (int y = 0; y < mapView.getHeight(); y += 8) {
          tile += bitmap.getPixel(at[0] + x, at[1] + y) == 0xFFC8E6C9 ? 1 : 0;
        }
      }
      if (tile * 64 * 4 > mapView.getWidth() * mapView.getHeight()) {
        return true;
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return false;
  }

  /** Behind the licence check: the easy topo's tile is fetched from its server and
   *  shown with the set's copyright line, then shown from the disk alone after a new start. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void fetchedTileIsShownThenShownFromTheDiskAfterANewStartWithoutTheServer()
      throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPreferences", 0).edit()
        .putInt("mapType", 13).commit(); // the easy topo, a registry WMTS set
    MapActivity map = openMapWithTileServer();
    grantLicence();
    try {
      map.refreshMap(); // as the map settings refresh it
      assertTrue(tileShown(map.findViewById(R.id.map_view)));
      List<String> texts = MapJobsTest.texts(map.findViewById(R.id.map_view));
      assertTrue(texts.toString(), texts.contains(TileLayerRegistry.easyTopoName)); // its copyright
      String first = server.requests().get(0);
      assertTrue(first, first.matches("GET /tiles/[^/]+/[^/]+/256/\\d+/\\d+/\\d+(\\?.*)?"));

      server.stop();
      int asked = server.requests().size();
      MapActivity again = MapMenuTest.openMap(); // a new start: new screen, new map engine
      assertTrue(tileShown(again.findViewById(R.id.map_view)));
      assertEquals(asked, server.requests().size());
    } finally {
      LicenseManager.setExpiryDate(-1);
    }
  }

  /** Behind the licence check: "Download maps" unticked in the preferences stops the map's
   *  downloads once the map is in front again. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void downloadMapsUntickedInThePreferencesStopsTheDownloads() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPreferences", 0).edit()
        .putInt("mapType", 13).commit();
    MapActivity map = openMapWithTileServer();
    grantLicence();
    try {
      MapView mapView = map.findViewById(R.id.map_view);
      assertTrue(tileShown(mapView)); // the first level's tiles
      Instrumentation screen = new Instrumentation();
      screen.callActivityOnPause(map); // the menu's preferences in front
      Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
      ((CheckBoxPreference) preferences.findPreference("downloadMapsPref")).setChecked(false);
      screen.callActivityOnResume(map);

      int asked = server.requests().size();
      mapView.getMapController().zoomIn(); // a level with no tiles on the disk
      for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      assertEquals(server.requests().toString(), asked, server.requests().size());
    } finally {
      LicenseManager.setExpiryDate(-1);
    }
  }

  /** A tile's point, as the neighbour and preload requests take it, lies in that tile. */
  @Test
  public void aTilesPointLiesInThatTile() {
    MapProjection layer = new OsmTileSource(5010, 10, "tracker_topo", "", "http://localhost/", "maps/", null, null, false);
    GeoPoint point = layer.tileToGeo(570, 300);
    assertEquals(570, layer.lonToTileX(point.getLongitude()));
    assertEquals(300, layer.latToTileY(point.getLatitude()));
  }

  @Test
  public void aNegativeBoundReadsBackFromItsTileKey() {
    assertEquals(-1.5, MeasureUtils.decodeDouble(MeasureUtils.encodeDouble(-1.5)), 0);
  }

  private static void touch(MapView mapView, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** The + and − buttons and a drag (on a phone's multitouch screen) move the map engine. On
   *  the default 320x470dp screen ActionOverlay's last-target button lies over −. */
  @Test
  @Config(qualifiers = "w360dp-h640dp")
  public void zoomButtonAndDragChangeTheEnginesScaleAndCentre() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature("android.hardware.touchscreen.multitouch.distinct", true);
    MapActivity map = openMapWithTileServer();
    grantLicence();
    try {
      MapView mapView = map.findViewById(R.id.map_view);
      MapTileManager engine = mapView.getMapEngine();
      map.refreshMap();
      tileShown(mapView);
      int scale = engine.getScale().getZoom();

      Field controls = MapView.class.getDeclaredField("controlOverlay");
      controls.setAccessible(true);
      Field plus = controls.getType().getDeclaredField("topTouchArea");
      plus.setAccessible(true);
      Field bottom = controls.getType().getDeclaredField("bottomTouchArea");
      bottom.setAccessible(true);
      RectF button = (RectF) plus.get(controls.get(mapView));
      touch(mapView, MotionEvent.ACTION_DOWN, button.centerX() - 100, button.centerY());
      touch(mapView, MotionEvent.ACTION_UP, button.centerX() - 100, button.centerY()); // shows it
      touch(mapView, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY());
      touch(mapView, MotionEvent.ACTION_UP, button.centerX(), button.centerY());
      for (long end = System.currentTimeMillis() + 5000; engine.getScale().getZoom() == scale
          && System.currentTimeMillis() < end; ) {
        tileShown(mapView); // the new layer's tiles arrive
      }
      assertEquals(scale + 1, engine.getScale().getZoom());
      RectF minus = (RectF) bottom.get(controls.get(mapView));
      touch(mapView, MotionEvent.ACTION_DOWN, minus.centerX(), minus.centerY());
      touch(mapView, MotionEvent.ACTION_UP, minus.centerX(), minus.centerY());
      for (long end = System.currentTimeMillis() + 5000; engine.getScale().getZoom() != scale
          && System.currentTimeMillis() < end; ) {
        tileShown(mapView);
      }
      assertEquals(scale, engine.getScale().getZoom());

      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the zoom's animation ends
      GeoPoint centre = engine.getCenter();
      float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
      touch(mapView, MotionEvent.ACTION_DOWN, x, y);
      touch(mapView, MotionEvent.ACTION_MOVE, x + 60, y + 40);
      touch(mapView, MotionEvent.ACTION_UP, x + 60, y + 40);
      // dragged right and down: the map's centre moves west and north
      assertTrue(engine.getCenter().getLongitude() < centre.getLongitude());
      assertTrue(engine.getCenter().getLatitude() > centre.getLatitude());
    } finally {
      LicenseManager.setExpiryDate(-1);
    }
  }
}
