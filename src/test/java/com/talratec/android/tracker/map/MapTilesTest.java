package com.talratec.android.tracker.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.MapMenuTest;
import com.talratec.android.tracker.views.MapView;
import java.io.File;
import java.io.FileWriter;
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

  @Test
  public void mapTilesWithoutLicenceShowTheLicenceErrorAndFetchNothing() throws Exception {
    server.start();
    File folder = new File(Environment.getExternalStorageDirectory(), TrackerConstants.getFolderName());
    folder.mkdirs();
    FileWriter writer = new FileWriter(new File(folder, "tracker_test_cnf.txt"));
    writer.write("map_server_ip=" + server.getAddress() + "\n");
    writer.close();
    TRSWApplication.loadTestConfig();

    MapActivity map = MapMenuTest.openMap();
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
}
