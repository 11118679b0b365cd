package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.TargetEditorActivity;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.live.intents.SynchronizeTargetsIntent;
import com.talratec.android.tracker.map.MapTilesTest;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.intents.LoadTrackIntent;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The target list synchronised with the server; a device's track history; KK mode's login and first full sync. */
@RunWith(RobolectricTestRunner.class)
public class LiveSyncTest {

  private LiveTestSupport live;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
  }

  @After
  public void tearDown() {
    live.stop();
  }

  private BaseTarget stored(int serverId) {
    for (BaseTarget t : TRSWApplication.getTargetService().getTargets()) {
      if (t.getSync().getServerId() == serverId && !t.isRemoved()) {
        return t;
      }
    }
    return null;
  }

  private void sync() throws Exception {
    live.listen("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS", "com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    // the request a licensed login starts (the licence check before it stays)
    live.app.startService(new SynchronizeTargetsIntent(TRSWApplication.getTargetService(), null, null));
    // its answer stored: a SYNC_DONE after the answer (an upload's, stored before, may still come first)
    live.runUntil(() -> {
      boolean answered = false;
      for (Intent i : live.received) {
        answered |= i.getAction().equals("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
        if (answered && i.getAction().equals("com.talratec.android.target.ACTION_TARGET_SYNC_DONE")) {
          return true;
        }
      }
      return false;
    });
  }

  @Test
  public void syncStoresTheServersTargetsAndDropsTheOnesItNoLongerHas() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.server.addTarget("hunter", 77, "Stand", 61.5, 25.25);
    live.login("hunter", "secret");
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    sync();
    assertNotNull(stored(77));
    assertEquals("Stand", stored(77).getDisplayName());

    live.server.removeTarget("hunter", 77);
    sync();
    assertNull(stored(77));
  }

  @Test
  public void waypointSharedWithTheAccountReachesItAtItsNextSync() throws Exception {
    int hunter = live.server.addAccount("hunter", "secret");
    live.server.addAccount("rex", "bark");
    live.server.addTarget("hunter", 77, "Stand", 61.5, 25.25);
    live.server.shareTarget("hunter", "rex", 77);
    live.login("rex", "bark");
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    // hunter is a friend on rex's phone
    BaseTarget friend = new LegacyTracker(11, "Hunter", "+358409998877");
    Bundle seen = new Bundle();
    seen.putInt("deviceid", hunter);
    seen.putString("publishname", "hunter");
    seen.putString("obspasswd", "seen"); // observed with its password, so live enabled: the login's clean-up keeps it
    friend.getLiveData().loadFromBundle(seen);
    friend.setName("Hunter"); // as a friend added from its user data is named
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(friend, false, false);

    sync();
    assertNotNull(stored(77));
    assertEquals("Stand", stored(77).getDisplayName());
    // its editor names the friend who shared it
    TargetEditorActivity editor = Robolectric.buildActivity(TargetEditorActivity.class,
        new Intent().putExtra("targetId", stored(77).getTargetId())).setup().get();
    ListView rows = editor.findViewById(android.R.id.list);
    String sharedBy = null;
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
      sharedBy = editor.getString(R.string.general_target_shared_by).equals(row.get("title")) ? (String) row.get("desc") : sharedBy;
    }
    assertEquals("Hunter", sharedBy);
  }

  @Test
  public void waypointSharedWithTheAccountShowsInItsWaypointList() throws Exception {
    live.server.addAccount("hunter", "secret");
    int rex = live.server.addAccount("rex", "bark");
    live.server.addTarget("hunter", 77, "Stand", 61.5, 25.25);
    live.server.shareTarget("hunter", "rex", 77);
    // the own device as the registration stores it
    Bundle own = new Bundle();
    own.putInt("deviceid", rex);
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.login("rex", "bark");
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    sync();
    ListView rows = Robolectric.buildActivity(TargetsSubActivity.class, new Intent().putExtra("targetType", 4)).setup().get().findViewById(android.R.id.list);
    List<Object> listed = new ArrayList<Object>();
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      listed.add(rows.getAdapter().getItem(i));
    }
    assertTrue(listed.contains(stored(77)));
  }

  @Test
  public void waypointMadeOnThePhoneIsUploadedAndKeepsTheServersId() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    // the map's "Add waypoint" stores it so
    live.app.startService(new AddTargetIntent(live.app, "Camp", new GeoPoint(61.5, 25.25), -1, (String) null));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    BaseTarget camp = TRSWApplication.getTargetService().getTargets(4).get(0);
    assertTrue(camp.getSync().getServerId() > 0);
    assertTrue(live.server.getRequests().toString().contains("\"name\":\"Camp\""));

    // the server holds it: the next sync keeps the one waypoint
    sync();
    assertEquals(1, TRSWApplication.getTargetService().getTargets(4).size());
    assertEquals(camp, stored(camp.getSync().getServerId()));
  }

  @Test
  public void waypointWhoseUploadFailedGoesWithTheNextUpload() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    android.content.SharedPreferences prefs = live.app.getSharedPreferences("GeneralPreferences", 0);
    String token = prefs.getString("livetoken", null);
    // a session the server no longer knows: the waypoint's upload is refused
    prefs.edit().putString("livetoken", "expired").commit();
    live.listen("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS", "com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    live.app.startService(new AddTargetIntent(live.app, "Camp", new GeoPoint(61.5, 25.25), -1, (String) null));
    live.runUntilBroadcast("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
    assertFalse(live.broadcast("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS").getBooleanExtra("success", true));

    prefs.edit().putString("livetoken", token).commit();
    live.app.startService(new AddTargetIntent(live.app, "Stand", new GeoPoint(61.6, 25.3), -1, (String) null));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    assertEquals(2, live.server.countTargets("hunter"));
    assertTrue(TRSWApplication.getTargetService().getTargets(4).get(0).getSync().getServerId() > 0);
    assertTrue(TRSWApplication.getTargetService().getTargets(4).get(1).getSync().getServerId() > 0);
  }

  @Test
  public void waypointAndLineAddedOneAfterTheOtherAreEachStoredOnce() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    // the line is added before the waypoint's upload is answered
    live.app.startService(new AddTargetIntent(live.app, "Camp", new GeoPoint(61.5, 25.25), -1, (String) null));
    live.app.startService(new AddTargetIntent(live.app, 6, "Path", null, 0, new ArrayList<TrackPoint>(Arrays.asList(
        new TrackPoint(0, new GeoPoint(61.5, 25.25), 100), new TrackPoint(0, new GeoPoint(61.6, 25.3), 200)))));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        List<BaseTarget> made = TRSWApplication.getTargetService().getTargets(4);
        made.addAll(TRSWApplication.getTargetService().getTargets(6));
        return made.size() == 2 && made.get(0).getSync().getServerId() > 0 && made.get(1).getSync().getServerId() > 0;
      }
    });
    sync();

    assertEquals(1, TRSWApplication.getTargetService().getTargets(4).size());
    assertEquals(1, TRSWApplication.getTargetService().getTargets(6).size());
    assertEquals(2, live.server.countTargets("hunter"));
  }

  /** Behind the licence check: the device's positions within the task's window reach its track table, an older one not. */
  @Test
  public void deviceTrackHistoryComesFromTheServerWithinItsWindow() throws Exception {
    int rex = live.server.addAccount("rex", "rexpw");
    long now = TRSWApplication.getServerTime();
    live.server.sendLocation("rex", 60.25, 24.5, now - 7200); // before the window (an hour back)
    live.server.sendLocation("rex", 60.5, 24.75, now - 60);
    BaseTarget device = TargetTestSupport.onLive(new LegacyTracker(42, "Rex", "+358401234567"), rex, "rexpw", null);
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
    MapTilesTest.grantLicence();
    try {
      live.listen("com.talratec.android.live.SYNCHRONIZE_TRACK");
      // as the login's answer loads the selected target's track
      live.app.startService(new LoadTrackIntent(live.app, device));
      // the server's answer, then its positions stored in the track table (a task)
      live.runUntilBroadcast("com.talratec.android.live.SYNCHRONIZE_TRACK");
      live.awaitTasks();

      List<TrackPoint> track = TRSWApplication.getTargetService().getGroupManagerHelper().loadTrack(device.getTargetId(), 0, Integer.MAX_VALUE);
      assertEquals(1, track.size());
      assertEquals(60.5, track.get(0).getLatitude(), 1e-4);
    } finally {
      LicenseManager.setExpiryDate(-1);
    }
  }

  @Test
  public void kkModeLogsInAndSyncsEverythingOnce() throws Exception {
    int me = live.server.addAccount("hunter", "secret");
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    own.putInt("deviceid", me);
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.listen("com.talratec.android.live.LOGIN");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetLiveData().getDeviceId() == me;
      }
    });

    // About's "Activate Kynkäänkämppä" row opens alert 25
    Robolectric.buildActivity(AlertActivity.class, new AlertIntent(live.app, 25)).setup();
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntilBroadcast("com.talratec.android.live.LOGIN");
    assertTrue(TRSWApplication.getLiveService().isLoggedIn());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getRequests().toString().contains("synctargets");
      }
    });
    assertTrue(live.server.getRequests().toString().contains("synctargets action=synctargets&zerosync=true"));
  }
}
