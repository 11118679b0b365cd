package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.TextView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapController;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.map.MapTilePreloader;
import com.talratec.android.tracker.map.MapTilesTest;
import com.talratec.android.tracker.spinners.MultiSpinner;
import com.talratec.android.tracker.utils.GeoPoint;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import standin.TileAndReportServerStandIn;

/** Settings and offline maps, opened from the map screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  private final TileAndReportServerStandIn server = new TileAndReportServerStandIn();

  @Before
  public void startServer() throws Exception {
    server.start();
    StartTest.writeTestConfig("map_server_ip=" + server.getAddress());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static Intent menu(MapActivity map, int itemId) {
    map.onOptionsItemSelected(new RoboMenuItem(itemId));
    return shadowOf(map).getNextStartedActivity();
  }

  @Test
  public void settingsStoreTheUnitSystemAndApplyIt() {
    MapActivity map = MapMenuTest.openMap();
    Preferences preferences = Robolectric.buildActivity(Preferences.class,
        menu(map, R.id.menuitem_map_preferences)).setup().get();

    ListPreference units = (ListPreference) preferences.findPreference("unitSystemPref");
    units.setValue("2");

    assertEquals("2", preferences.getSharedPreferences("GeneralPreferences", 0)
        .getString("unitSystemPref", null));
    assertEquals("y", TRSWApplication.getUnitSettings().getAccuracyUnit());
  }

  @Test
  public void predownloadCountsTheTilesOfTheArea() throws Exception {
    MapTilePreloader.reset(); // a new process has no preloader of an earlier start
    MapActivity map = MapMenuTest.openMap();
    Intent intent = menu(map, R.id.menuitem_map_predownload);
    PredownloadMapsActivity screen =
        Robolectric.buildActivity(PredownloadMapsActivity.class, intent).setup().get();

    MultiSpinner spinner = screen.findViewById(R.id.multi_spinner);
    spinner.onClick(null, 0, true);
    spinner.onCancel(null);
    ArrayList<Integer> first = new ArrayList<Integer>();
    first.add(intent.getIntegerArrayListExtra("scales").get(0));
    int count = MapController.countTiles(first, intent.getBundleExtra("bb"));
    assertTrue(count > 0 && count <= 2000);
    assertEquals(screen.getString(R.string.general_info_pre_download_maps_total, count),
        ((TextView) screen.findViewById(R.id.TilesAmountTextView)).getText().toString());

    // With the licence refused: each tile is an error, and the end is announced
    screen.findViewById(R.id.myButton).performClick();
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
        && screen.getSupportFragmentManager().findFragmentByTag("okDialog") == null; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("okDialog"));
    assertEquals(screen.getString(R.string.general_succesful_downloads, 0) + "\n"
        + screen.getString(R.string.general_unsuccesful_downloads, count),
        ((TextView) screen.findViewById(R.id.progressTextView)).getText().toString()
            .replaceFirst("^.*\n", ""));
  }

  @Test
  public void predownloadBehindTheLicenceCheckFetchesTheCountedTileFromItsServer()
      throws Exception {
    MapTilePreloader.reset(); // a new process has no preloader of an earlier start
    RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPreferences", 0).edit()
        .putInt("mapType", 13).putInt("mapLastReqScaleId", 13006).commit(); // the easy topo
    MapActivity map = MapMenuTest.openMap();
    MapTilesTest.grantLicence();
    Intent intent = menu(map, R.id.menuitem_map_predownload);
    Bundle bounds = new Bundle(); // one tile of zoom 6, away from the map's own
    bounds.putParcelable("leftTop", new GeoPoint(61.0, 40.0));
    bounds.putParcelable("rightBottom", new GeoPoint(60.0, 44.0));
    intent.putExtra("bb", bounds);
    PredownloadMapsActivity screen =
        Robolectric.buildActivity(PredownloadMapsActivity.class, intent).setup().get();
    MultiSpinner spinner = screen.findViewById(R.id.multi_spinner);
    spinner.onClick(null, intent.getIntegerArrayListExtra("scales").indexOf(13006), true);
    spinner.onCancel(null);

    try {
      screen.findViewById(R.id.myButton).performClick();
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
          && screen.getSupportFragmentManager().findFragmentByTag("okDialog") == null; ) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      assertTrue(server.requests().toString(), server.requests().contains(
          "GET /tiles/mmltopod-gtc-mml/v20190912/256/6/18/39?ref=b2f0")); // z/y/x
      assertTrue(((TextView) screen.findViewById(R.id.progressTextView)).getText().toString()
          .startsWith("100% 1 / 1\n" + screen.getString(R.string.general_succesful_downloads, 1)));
    } finally {
      LicenseManager.setExpiryDate(-1);
    }
  }
}
