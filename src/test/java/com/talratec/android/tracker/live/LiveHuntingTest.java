package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.target.intents.SearchFromOmaRiistaIntent;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** D24 Reviiri search (no service address in the code: it answers failure), D25 Oma Riista area. */
@RunWith(RobolectricTestRunner.class)
public class LiveHuntingTest {

  private LiveTestSupport live;
  private TargetsSubActivity targets;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
    targets = Robolectric.buildActivity(TargetsSubActivity.class, new Intent().putExtra("targetType", 1)).setup().get();
  }

  @After
  public void tearDown() {
    live.stop();
  }

  private void runUntilBroadcast(final String tag) throws Exception {
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return targets.getSupportFragmentManager().findFragmentByTag(tag) != null;
      }
    });
  }

  @Test
  public void reviiriSearchFailureIsShownAndClosesTheProgress() throws Exception {
    targets.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_search_from_reviiri));
    runUntilBroadcast("searchFromOmaRiista");
    DialogFragment login = (DialogFragment) targets.getSupportFragmentManager().findFragmentByTag("searchFromOmaRiista");
    ((EditText) login.getDialog().findViewById(R.id.editText_text1)).setText("hunter@example.com");
    ((EditText) login.getDialog().findViewById(R.id.editText_text2)).setText("secret");
    login.getDialog().findViewById(R.id.button_ok).performClick();
    runUntilBroadcast("errorDialog");

    assertNotNull(targets.getSupportFragmentManager().findFragmentByTag("errorDialog"));
    assertNull(targets.getSupportFragmentManager().findFragmentByTag("progressDialog"));
  }

  @Test
  public void omaRiistaAreaFromTheCacheBecomesATarget() throws Exception {
    File omr = new File(Environment.getExternalStorageDirectory(), TrackerConstants.getFolderName() + "/omr");
    omr.mkdirs();
    FileWriter out = new FileWriter(new File(omr, "4711.json"));
    out.write("{\"type\":\"Feature\",\"properties\":{\"extId\":\"4711\",\"areaName\":\"Kuusela\",\"clubName\":\"Erä\","
        + "\"areaSize\":\"1200\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[25.0,61.0],[25.1,61.0],"
        + "[25.1,61.1],[25.0,61.0]]]}}");
    out.close();

    // the search dialog's step, behind the licence check (isNotExpired) that the stand-in refuses
    live.app.startService(new SearchFromOmaRiistaIntent(targets, "4711"));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711") != null;
      }
    });

    assertEquals("Kuusela", TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711").getLabel());
  }
}
