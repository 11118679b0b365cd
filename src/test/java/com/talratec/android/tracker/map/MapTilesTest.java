package com.talratec.android.tracker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.MapMenuTest;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.TileAndReportServerStandIn;

/** B3: the map's online tiles, stopped by the licence check before any download. */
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

  /** Behind the licence check: the tile the map asks for is downloaded, cached and readable. */
  @Test
  public void tileBehindTheLicenceCheckIsDownloadedIntoTheCache() throws Exception {
    MapActivity map = openMapWithTileServer();
    MapTileManager engine = ((MapView) map.findViewById(R.id.map_view)).getMapEngine();
    MapProjection layer = engine.getScale();
    GeoPoint center = engine.getCenter();
    int x = layer.lonToTileX(center.getLongitude());
    int y = layer.latToTileY(center.getLatitude());
    // as MapTileLoader's download task goes on once the licence check passes
    MapTile tile = MapTilePreloader.downloadTile(layer, x, y, center,
        new TileFileWriter(TrackerConstants.getFolderName(), TRSWApplication.getAppDeviceId()), null);

    assertEquals(1, server.requests().size());
    File cached = new File(MapTilePreloader.tilePath(layer, tile));
    assertTrue(cached.length() > 16);
  }
}
