package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Spinner;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.views.MapView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map-settings dialog chooses the map type, and the map shows that type's layers. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

  @Test
  public void mapSettingsPresetSwitchesTheMapLayers() {
    MapActivity map = MapMenuTest.openMap();
    // the presets below are Finland's
    map.getSharedPreferences("GeneralPreferences", 0).edit().putString("countryCode", "fi").commit();
    // what ControlsOverlay's map-settings button sends
    Intent intent = new Intent(map, MapActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("showMapSettingsDialog", true);
    map.onNewIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();

    Fragment dialog = map.getSupportFragmentManager().findFragmentByTag("mapDialog");
    assertNotNull(dialog);
    Spinner presets = dialog.getView().findViewById(R.id.map_spinner_preset);
    presets.setSelection(2); // "fi" preset 2: easy topo, mapType 13
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(13, map.getSharedPreferences("GeneralPreferences", 0).getInt("mapType", -1));
    MapView mapView = map.findViewById(R.id.map_view);
    for (int id : mapView.getRequestedScaleIds()) {
      assertEquals(13, id / 1000);
    }
    assertEquals(13, map.getSharedPreferences("GeneralPreferences", 0).getInt("mapLastReqScaleId", -1) / 1000);
  }
}
