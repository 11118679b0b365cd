package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.model.BaseTarget;
import org.robolectric.RuntimeEnvironment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.os.Bundle;
import com.talratec.android.tracker.R;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The map screen reached from the launcher and its menu; the set-up after an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {

  /** The launcher's start through to the map screen, as StartTest runs it. */
  public static MapActivity openMap() {
    StartTest.prepareStart();
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    Intent map = null;
    for (Intent next; (next = shadowOf(startup).getNextStartedActivity()) != null; ) {
      if (MapActivity.class.getName().equals(next.getComponent().getClassName())) {
        map = next;
      }
    }
    MapActivity activity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
    // The map as the user sees it: laid out and drawn once.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1),
        Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    return activity;
  }

  private static Intent select(MapActivity map, int itemId) {
    assertTrue(map.onOptionsItemSelected(new RoboMenuItem(itemId)));
    return shadowOf(map).getNextStartedActivity();
  }

  private static void opens(Intent intent, Class<? extends Activity> screen) {
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
    assertFalse(screen.getSimpleName(), activity.isFinishing());
  }

  @Test
  public void mapMenuOpensEachScreenWithTheExtrasItReads() {
    MapActivity map = openMap();
    assertNotNull(map.findViewById(R.id.map_view));

    opens(select(map, R.id.menuitem_map_targets), TargetsPagerFragmentActivity.class);
    opens(select(map, R.id.menuitem_map_messages), MessagesPagerFragmentActivity.class);
    opens(select(map, R.id.menuitem_map_search_target), SearchTargetActivity.class);
    opens(select(map, R.id.menuitem_map_preferences), Preferences.class);
    opens(select(map, R.id.menuitem_map_license), LicenseActivity.class);
    opens(select(map, R.id.menuitem_map_report_problem), ReportAProblem.class);
    opens(select(map, R.id.menuitem_map_about), About.class);

    Intent instant = select(map, R.id.menuitem_map_instant_message);
    assertEquals(MapActivity.class.getName(), instant.getStringExtra("caller"));
    opens(instant, SendInstantMessageActivity.class);

    BaseTarget selected = TRSWApplication.getTargetService().getTargetManager().getSelectedTarget();
    Intent trainings = select(map, R.id.menuitem_map_trainings);
    assertEquals(selected.getTargetId(), trainings.getIntExtra("targetId", -2));
    assertEquals(selected.getDisplayLabel(), trainings.getStringExtra("name"));
    opens(trainings, TrainingPagerActivity.class);

    Intent predownload = select(map, R.id.menuitem_map_predownload);
    ArrayList<Integer> scales = predownload.getIntegerArrayListExtra("scales");
    Bundle bounds = predownload.getBundleExtra("bb");
    assertFalse(scales.isEmpty());
    assertNotNull(bounds.getParcelable("leftTop"));
    assertNotNull(bounds.getParcelable("rightBottom"));
    opens(predownload, PredownloadMapsActivity.class);
  }

  @Test
  public void upgradeFromBefore393ResetsSyncStateAndDropsTheDatabase() {
    TRSWApplication app = (TRSWApplication) RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("GeneralPreferences", 0);
    prefs.edit().putInt("versionCode", 392).putLong("lastSynchronizationTimestamp", 123L)
        .putLong("lastRegCheck", 5L).putString("livetoken", "token").commit();
    app.openOrCreateDatabase("GeneralDatabase", 0, null).close();

    app.onCreate(); // the first start after the upgrade

    assertEquals(0L, prefs.getLong("lastSynchronizationTimestamp", -1L));
    assertFalse(prefs.contains("lastRegCheck"));
    assertFalse(prefs.contains("livetoken"));
    assertFalse(app.getDatabasePath("GeneralDatabase").exists());
    assertNotNull(openMap().findViewById(R.id.map_view)); // and the start goes on to the map
  }
}
