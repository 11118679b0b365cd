package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.intents.SearchFromOmaRiistaIntent;
import java.io.File;
import java.util.concurrent.Callable;
import android.widget.ListView;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import standin.HuntingServerStandIn;

/** Reviiri search, Oma Riista area, from the hunting stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveHuntingTest {

  private LiveTestSupport live;
  private final HuntingServerStandIn hunt = new HuntingServerStandIn();
  private TargetsSubActivity targets;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
    hunt.start();
    StartTest.writeTestConfig("live_server_ip=" + live.server.getAddress(), "reviiri_server_ip=" + hunt.getAddress(),
        "omariista_server_ip=" + hunt.getAddress());
    hunt.addReviiriAccount("hunter@example.com", "secret", "Erä");
    targets = Robolectric.buildActivity(TargetsSubActivity.class, new Intent().putExtra("targetType", 1)).setup().get();
  }

  @After
  public void tearDown() {
    live.stop();
    hunt.stop();
  }

  private void runUntilBroadcast(final String tag) throws Exception {
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return targets.getSupportFragmentManager().findFragmentByTag(tag) != null;
      }
    });
  }

  /** Logs in from the Targets menu's Reviiri dialog. */
  private void reviiriLogin(String password) throws Exception {
    targets.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_search_from_reviiri));
    runUntilBroadcast("searchFromOmaRiista");
    DialogFragment login = (DialogFragment) targets.getSupportFragmentManager().findFragmentByTag("searchFromOmaRiista");
    ((EditText) login.getDialog().findViewById(R.id.editText_text1)).setText("hunter@example.com");
    ((EditText) login.getDialog().findViewById(R.id.editText_text2)).setText(password);
    login.getDialog().findViewById(R.id.button_ok).performClick();
    live.runUntil(() -> targets.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
  }

  @Test
  public void reviiriLoginShowsTheClubsMarkers() throws Exception {
    hunt.addMarker("Erä", "Tower 3", 61.25, 25.5);

    reviiriLogin("secret");

    BaseTarget tower = TRSWApplication.getTargetService().getTargetsByName("Erä").get(1);
    assertEquals("Tower 3", tower.getLabel());
    assertEquals(61.25, tower.getLocation().getLatitude(), 1e-6);
    assertEquals("Erä", live.openFromAllTab("Erä").getStringExtra("reviiriClub"));
    assertEquals("hunter@example.com", live.app.getSharedPreferences("GeneralPreferences", 0).getString("REVIIRI_USERNAME", null));
  }

  @Test
  public void reviiriWrongPasswordIsRefused() throws Exception {
    reviiriLogin("guess");

    assertEquals(targets.getString(R.string.error_live_invalid_passwd), ((TextView) ((DialogFragment) targets.getSupportFragmentManager()
        .findFragmentByTag("errorDialog")).getDialog().findViewById(android.R.id.message)).getText().toString());
    assertTrue(TRSWApplication.getTargetService().getMessagesService().isEmpty());
  }

  @Test
  public void omaRiistaAreaNotOnThePhoneIsFetchedAndStored() throws Exception {
    hunt.addArea("4711", "Kuusela", "Erä", 1200, new double[][] { { 25.0, 61.0 }, { 25.1, 61.0 }, { 25.1, 61.1 } });
    live.listen("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");

    // the search dialog's step, behind the licence check (isNotExpired) that the stand-in refuses
    live.app.startService(new SearchFromOmaRiistaIntent(targets, "4712"));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
    assertEquals(404, live.broadcast("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA").getIntExtra("responseCode", 0));
    live.app.startService(new SearchFromOmaRiistaIntent(targets, "4711"));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711") != null;
      }
    });

    assertEquals("Kuusela", TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711").getLabel());
    assertTrue(new File(Environment.getExternalStorageDirectory(), TrackerConstants.getFolderName() + "/omr/4711.json").exists());
  }

  @Test
  public void areaRefreshedFromItsOptionsIsFetchedAgain() throws Exception {
    hunt.addArea("4711", "Kuusela", "Erä", 1200, new double[][] { { 25.0, 61.0 }, { 25.1, 61.0 }, { 25.1, 61.1 } });
    live.app.startService(new SearchFromOmaRiistaIntent(targets, "4711"));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711") != null);
    // the club renames its area
    hunt.addArea("4711", "Kuusela II", "Erä", 1200, new double[][] { { 25.0, 61.0 }, { 25.1, 61.0 }, { 25.1, 61.1 } });

    refreshFromItsOptions("4711");

    assertEquals("Kuusela II", TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711").getLabel());
  }

  @Test
  public void areaRefreshWithTheHostDownIsAnsweredAsFailedAndKeepsTheArea() throws Exception {
    hunt.addArea("4711", "Kuusela", "Erä", 1200, new double[][] { { 25.0, 61.0 }, { 25.1, 61.0 }, { 25.1, 61.1 } });
    live.app.startService(new SearchFromOmaRiistaIntent(targets, "4711"));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711") != null);
    BaseTarget area = TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711");
    hunt.stop();

    refreshFromItsOptions("4711");

    assertEquals(-1, live.broadcast("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA").getIntExtra("responseCode", 0));
    assertEquals(area.getTargetId(), TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711").getTargetId());
  }

  @Test
  public void areaRefreshedTwiceKeepsOneAreaWithOneOutline() throws Exception {
    hunt.addArea("4711", "Kuusela", "Erä", 1200, new double[][] { { 25.0, 61.0 }, { 25.1, 61.0 }, { 25.1, 61.1 } });
    live.app.startService(new SearchFromOmaRiistaIntent(targets, "4711"));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId("4711") != null);

    refreshFromItsOptions("4711");
    refreshFromItsOptions("4711");

    int areas = 0;
    int outlines = 0;
    for (BaseTarget t : TRSWApplication.getTargetService().getTargetManager().getTargets()) {
      areas += t.hasAreaId() ? 1 : 0;
      outlines += t.getTargetId() == -1 ? 1 : 0; // applyFeature's
    }
    assertEquals(1, areas);
    assertEquals(1, outlines);
  }

  /** Taps "Refresh" in the area's options and waits for the search's answer. */
  private void refreshFromItsOptions(String areaId) throws Exception {
    Intent open = new Intent(live.app, TargetOptionsActivity.class);
    open.putExtra("targetId", TRSWApplication.getTargetService().getTargetManager().findTargetByAreaId(areaId).getTargetId());
    TargetOptionsActivity options = Robolectric.buildActivity(TargetOptionsActivity.class, open).setup().get();
    ListView rows = options.findViewById(android.R.id.list);
    live.received.clear(); // the answer to this refresh, not to an earlier one
    live.listen("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (options.getString(R.string.general_refresh).equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
        rows.performItemClick(null, i, i);
      }
    }
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
  }
}
