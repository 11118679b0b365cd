package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.AddBbarkDeviceActivity;
import com.talratec.android.tracker.activities.AddTargetActivity;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.CompleteTargetLiveRegistationActivity;
import com.talratec.android.tracker.activities.MyLocationTargetEditorActivity;
import com.talratec.android.tracker.activities.SearchByImeiActivity;
import com.talratec.android.tracker.activities.SearchTargetActivity;
import com.talratec.android.tracker.activities.TargetInfoPagerActivity;
import com.talratec.android.tracker.activities.TargetEditorActivity;
import com.talratec.android.tracker.activities.TargetLiveRegistrationActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.activities.TargetsPagerFragmentActivity;
import com.talratec.android.tracker.activities.TrackerEasyActivity;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.utils.GeoPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Adding devices from live and other services, info pages, own profile. */
@RunWith(RobolectricTestRunner.class)
public class TargetAddJobsTest {

  private static final String IMEI = "356938035643809";

  private LiveTestSupport live;

  @After
  public void tearDown() {
    if (live != null) {
      live.stop();
    }
  }

  private static Callable<Boolean> stored(final int deviceId) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        BaseTarget stored = TRSWApplication.getTargetService().getTargetStateById(deviceId);
        return stored != null && stored.getTargetId() >= 0; // with the id its storing gives
      }
    };
  }

  /** The live stand-in with the device rex on it, logged in as the user hunter. */
  private void liveWithDevice(String imei) throws Exception {
    live = new LiveTestSupport();
    live.server.addDevice(imei, "G500", "rex", "secret");
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
  }

  @Test
  public void bbarkDeviceFromTheTargetsMenuIsStored() {
    TargetTestSupport.start();
    TargetsPagerFragmentActivity targets =
        Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    targets.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_search_from_bbark_service));
    AddBbarkDeviceActivity screen = Robolectric.buildActivity(AddBbarkDeviceActivity.class,
        shadowOf(targets).getNextStartedActivity()).setup().get();
    ((EditText) screen.findViewById(R.id.phone_bbark)).setText("0401234567");
    ((EditText) screen.findViewById(R.id.passwd_bbark)).setText("secret");
    screen.findViewById(R.id.ready_bbark).performClick();
    TargetTestSupport.run();

    BaseTarget added =
        TRSWApplication.getTargetService().getTargetManager().findTargetByPhone("0401234567");
    assertNotNull(added);
    assertEquals(46, added.getSortKey());
    assertEquals("secret", added.getLiveData().getOwnPassword());
  }

  @Test
  public void resetOnTheOwnOdometerPageClearsTheTripCounters() {
    TargetTestSupport.start();
    TargetRepository own = TRSWApplication.getTargetService().getTargetManager().getSelfTarget();
    own.restore(12.5, 30, 600, 60);
    TargetInfoPagerActivity screen = Robolectric.buildActivity(TargetInfoPagerActivity.class,
        new Intent().putExtra("targetId", own.getTargetId())).setup().get();

    for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
      if (page.getArguments() != null && page.getArguments().getInt("page") == 2) {
        page.getView().findViewById(R.id.targetInfo_bottom_button).performClick();
      }
    }

    assertEquals(0.0, own.getOdometer(), 0.0);
    assertEquals(0, own.getStoppedTime());
  }

  @Test
  public void searchFromLiveByShareNameAddsTheDevice() throws Exception {
    liveWithDevice(IMEI);
    ActivityController<SearchTargetActivity> screen =
        Robolectric.buildActivity(SearchTargetActivity.class).setup();
    // the share name dialog sits behind the licence check: its answer, as the dialog sends it
    live.app.startService(new AskUserDataIntent(screen.get(), "rex", "secret", null, false));
    int deviceId = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    live.runUntil(stored(deviceId));

    BaseTarget added = TRSWApplication.getTargetService().getTargetStateById(deviceId);
    assertNotNull(added);
    assertEquals("rex", added.getLiveData().getPublishName());
    assertTrue(screen.get().isFinishing());
  }

  @Test
  public void addScreenLeftOpenLeavesAnotherScreensSearchAlone() throws Exception {
    liveWithDevice(IMEI);
    AddTargetActivity open = Robolectric.buildActivity(AddTargetActivity.class).setup().get();
    while (shadowOf(open).getNextStartedActivity() != null) {
      // what the start showed (the country question) is not part of the test
    }
    ActivityController<SearchTargetActivity> search = Robolectric.buildActivity(SearchTargetActivity.class).setup();
    live.app.startService(new AskUserDataIntent(search.get(), "rex", "secret", null, false));
    live.runUntil(stored(Integer.parseInt(live.server.getUserData("rex").get("deviceid"))));

    assertTrue(search.get().isFinishing());
    assertFalse(open.isFinishing());
    assertNull(shadowOf(open).getNextStartedActivity());
  }

  @Test
  public void trackerEasyScanAddsTheDeviceAndSaysSo() throws Exception {
    liveWithDevice("G500A0123456789X");
    TrackerEasyActivity screen = Robolectric.buildActivity(TrackerEasyActivity.class).setup().get();
    screen.findViewById(R.id.target_read_serial_number).performClick();
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "G500A0123456789X"));
    int deviceId = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    live.runUntil(stored(deviceId));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.isFinishing();
      }
    });

    // the added target's data update (112) reaches the screen as it closes: no second alert
    LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA")
        .putExtra("targetId", TRSWApplication.getTargetService().getTargetStateById(deviceId).getTargetId()));
    shadowOf(Looper.getMainLooper()).idle();
    int said = 0;
    Intent added = null;
    for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
      said += next.getIntExtra("alertType", -1) == 22 ? 1 : 0;
      added = next.getIntExtra("alertType", -1) == 22 ? next : added;
    }
    assertEquals(1, said);
    // the alert shows the device's icon
    AlertActivity alertScreen = Robolectric.buildActivity(AlertActivity.class, added).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog shown = ((DialogFragment) alertScreen.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog();
    assertNotNull(((android.widget.ImageView) shown.findViewById(android.R.id.icon)).getDrawable());

    // the same collar scanned again is on the phone already (found by its live id)
    TrackerEasyActivity again = Robolectric.buildActivity(TrackerEasyActivity.class).setup().get();
    again.findViewById(R.id.target_read_serial_number).performClick();
    shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "G500A0123456789X"));
    Intent alert = started(again, AlertActivity.class);
    assertEquals(1, alert.getIntExtra("alertType", -1));
    assertEquals(1, TRSWApplication.getTargetService().getTargets(1).size());
  }

  @Test
  public void imeiRegistrationWithAShareNameStoresTheDevice() throws Exception {
    live = new LiveTestSupport();
    live.server.addDevice(IMEI, "G500", null, null);
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
    // the IMEI typed on SearchByImeiActivity: the registration and name checks open the last step
    final SearchByImeiActivity search = Robolectric.buildActivity(SearchByImeiActivity.class).setup().get();
    ((EditText) search.findViewById(R.id.target_serial_number)).setText(IMEI);
    ((EditText) search.findViewById(R.id.target_name)).setText("Rex");
    search.findViewById(R.id.target_get_by_imei).performClick();
    final Intent[] last = new Intent[1];
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Intent next = shadowOf(search).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(CompleteTargetLiveRegistationActivity.class.getName())) {
          last[0] = next;
        }
        return last[0] != null;
      }
    });
    assertEquals("rex", last[0].getStringExtra("suggestedname"));
    final CompleteTargetLiveRegistationActivity screen =
        Robolectric.buildActivity(CompleteTargetLiveRegistationActivity.class, last[0]).setup().get();
    screen.findViewById(R.id.target_live_register).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.isFinishing();
      }
    });

    BaseTarget added = TRSWApplication.getTargetService().getTargetStateById(
        Integer.parseInt(live.server.getUserData("rex").get("deviceid")));
    assertNotNull(added);
    assertEquals("Rex", added.getLabel());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  /** AddTargetActivity with the name, the phone number and the device model typed and Next pressed. */
  private AddTargetActivity addByPhone(String phone, int model) {
    AddTargetActivity screen = Robolectric.buildActivity(AddTargetActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.target_name)).setText("Rex");
    ((EditText) screen.findViewById(R.id.target_phone)).setText(phone);
    ((Spinner) screen.findViewById(R.id.device_selection_spinner)).setSelection(model);
    while (shadowOf(screen).getNextStartedActivity() != null) {
      // what the start showed (the country question) is not part of the test
    }
    screen.findViewById(R.id.target_next).performClick();
    return screen;
  }

  /** The next screen of this class that screen starts (other screens started on the way are passed over). */
  private Intent started(final Activity screen, final Class<?> next) throws Exception {
    final Intent[] found = new Intent[1];
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null && started.getComponent().getClassName().equals(next.getName())) {
          found[0] = started;
        }
        return found[0] != null;
      }
    });
    return found[0];
  }

  @Test
  public void deviceAddedByPhoneIsRegisteredWithAnAccessPointOfItsCountryAndGetsItsApnSms() throws Exception {
    live = new LiveTestSupport();
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
    // the access points offered are the server's list for the number's country, here Sweden's
    live.server.addOperator("244", "Finland", "Elisa", "internet");
    live.server.addOperator("240", "Sweden", "Telia", "online.telia.se");
    AddTargetActivity screen = addByPhone("0046701234567", 8); // Super Boazu, a GPRS device
    Intent next = started(screen, TargetLiveRegistrationActivity.class);

    assertEquals("rex", next.getStringExtra("suggestedname"));
    assertEquals("online.telia.se", ((ArrayList<Bundle>) next.getSerializableExtra("iapList")).get(0).getString("APN"));
    assertNotNull(TRSWApplication.getTargetService().getTargetManager().findTargetByPhone("0046701234567"));
    assertTrue(screen.isFinishing());
    // registered with that access point, the device gets the server's access point command by
    // SMS, which the server sends it (the device is on live now)
    TargetLiveRegistrationActivity registration = Robolectric.buildActivity(TargetLiveRegistrationActivity.class, next).setup().get();
    // the operator choice names each operator's country
    assertEquals("Sweden - Telia", ((Spinner) registration.findViewById(R.id.target_operator)).getAdapter().getItem(0));
    registration.findViewById(R.id.target_live_register).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !live.server.getRelays().isEmpty();
      }
    });

    assertEquals("2", live.server.getUserData("rex").get("iap"));
    assertEquals(Arrays.asList("sendsms sendto=2 rex:APN,online.telia.se"), live.server.getRelays());
  }

  @Test
  public void numberCheckedBeforeTheAddScreenIsNotCheckedAgain() throws Exception {
    live = new LiveTestSupport();
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
    // as AddTargetSelectTypeActivity opens the screen after its check of the number; a battery saver model
    AddTargetActivity screen = Robolectric.buildActivity(AddTargetActivity.class,
        new Intent().putExtra("phonenumber", TargetTestSupport.PHONE)).setup().get();
    ((Spinner) screen.findViewById(R.id.device_selection_spinner)).setSelection(1);
    screen.findViewById(R.id.target_next).performClick();
    started(screen, TargetLiveRegistrationActivity.class);

    for (String request : live.server.getRequests()) {
      assertFalse(request, request.startsWith("regcheckbyimei"));
    }
  }

  @Test
  public void deviceRegisteredUnderItsPhoneIsSearchedByShareNameAndAWrongPasswordAsksAgain() throws Exception {
    liveWithDevice(IMEI);
    live.server.getUserData("rex").put("phonenumber", TargetTestSupport.PHONE);
    AddTargetActivity screen = addByPhone(TargetTestSupport.PHONE, 4);
    Intent found = started(screen, AlertActivity.class);
    assertEquals("rex", found.getStringExtra("extraString"));
    shadowOf(screen).receiveResult(found, Activity.RESULT_OK, new Intent().putExtra("extraString", "rex"));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog search = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("shareNamePasswdDialog")).getDialog();
    ((EditText) search.findViewById(R.id.editText_text2)).setText("wrong");
    search.findViewById(R.id.button_ok).performClick();
    Intent refused = started(screen, AlertActivity.class);

    assertEquals(screen.getString(R.string.error_live_invalid_passwd), refused.getStringExtra("alertText"));
    // its answer reopens the share name dialog
    assertEquals(2, shadowOf(screen).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void friendFoundByShareNameIsStoredWithItsNameAndASecondSearchSaysSo() throws Exception {
    live = new LiveTestSupport();
    final int friend = live.server.addAccount("anna", "pw");
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
    // the Targets screen's share name dialog sits behind the licence check: its answers, as it sends them
    final TargetsPagerFragmentActivity targets = Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    live.app.startService(new AskUserDataIntent(targets, "anna", "pw", null, false));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        BaseTarget stored = TRSWApplication.getTargetService().getTargetStateById(friend);
        return stored != null && stored.getLiveData().isSubscribed();
      }
    });
    live.app.startService(new AskUserDataIntent(targets, "anna", "pw", null, false));
    final List<String> said = new ArrayList<String>();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (Intent next; (next = shadowOf(targets).getNextStartedActivity()) != null; ) {
          if (next.getIntExtra("alertType", -1) == 1) {
            said.add(next.getStringExtra("alertText"));
          }
        }
        return !said.isEmpty();
      }
    });

    assertEquals("anna", TRSWApplication.getTargetService().getTargetStateById(friend).getLabel());
    // the answer to the second search, and no other (none opened by itself after the first)
    assertEquals(Arrays.asList(targets.getString(R.string.error_live_target_already_exists, "anna")), said);
  }

  @Test
  public void friendFoundByItsViewerPasswordIsStoredWithoutTheOwnerPassword() throws Exception {
    live = new LiveTestSupport();
    final int friend = live.server.addAccount("anna", "pw");
    live.server.getUserData("anna").put("obspasswd", "view");
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
    // the Targets screen's share name dialog sends the "owner or viewer password" as ownpasswd
    TargetsPagerFragmentActivity targets = Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    live.app.startService(new AskUserDataIntent(targets, "anna", "view", null, false));
    live.runUntil(stored(friend));

    BaseTarget stored = TRSWApplication.getTargetService().getTargetStateById(friend);
    assertEquals("view", stored.getLiveData().getObserverPassword());
    assertNull(stored.getLiveData().getOwnerPassword());
  }

  @Test
  public void unknownTrackerEasySerialLeadsOnToTheImeiSearch() throws Exception {
    liveWithDevice(IMEI);
    TrackerEasyActivity screen = Robolectric.buildActivity(TrackerEasyActivity.class).setup().get();
    while (shadowOf(screen).getNextStartedActivity() != null) {
      // what the start showed (the country question) is not part of the test
    }
    screen.findViewById(R.id.target_read_serial_number).performClick();
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "G500A0000000000X"));

    assertEquals(20, started(screen, AlertActivity.class).getIntExtra("alertType", -1));
  }

  private static AlertDialog dialog(FragmentActivity screen, String tag) {
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  /** The device's options, Remove: yes, "Deregister target" and OK, and yes to the warning. */
  private static void removeWithDeregistration(int deviceId) {
    TargetOptionsActivity screen = Robolectric.buildActivity(TargetOptionsActivity.class, new Intent()
        .putExtra("targetId", TRSWApplication.getTargetService().getTargetStateById(deviceId).getTargetId())).setup().get();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_remove));
    dialog(screen, "removeDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AlertDialog choice = dialog(screen, "deregisterTargetFromLiveDialog");
    choice.getListView().performItemClick(null, 1, 1);
    choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    dialog(screen, "alertDialogConfirmDeregisterDevice").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void deviceRemovedWithItsDeregistrationIsGoneFromLive() throws Exception {
    liveWithDevice(IMEI);
    final int deviceId = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    Robolectric.buildActivity(SearchTargetActivity.class).setup();
    live.app.startService(new AskUserDataIntent(live.app, "rex", "secret", null, false));
    live.runUntil(stored(deviceId));
    removeWithDeregistration(deviceId);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetStateById(deviceId) == null;
      }
    });

    assertNull(TRSWApplication.getTargetService().getTargetStateById(deviceId));
    assertFalse(live.server.hasAccount("rex"));
  }

  @Test
  public void deregistrationWithAStaleOwnPasswordIsRefusedAndTheDeviceKept() throws Exception {
    liveWithDevice(IMEI);
    int deviceId = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    // the device as stored before its own password was changed on another phone
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(
        TargetTestSupport.onLive(new BasicTracker(42, "Rex", TargetTestSupport.PHONE), deviceId, "old", null), false, false);
    removeWithDeregistration(deviceId);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return ShadowToast.getTextOfLatestToast() != null;
      }
    });

    assertEquals(live.app.getString(R.string.note_deregistering_target_failed, "Rex"), ShadowToast.getTextOfLatestToast());
    assertNotNull(TRSWApplication.getTargetService().getTargetStateById(deviceId));
    assertTrue(live.server.hasAccount("rex"));
  }

  @Test
  public void deviceNameIsChangedFromItsEditorAndStored() throws Exception {
    liveWithDevice(IMEI);
    final int deviceId = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    Robolectric.buildActivity(SearchTargetActivity.class).setup();
    live.app.startService(new AskUserDataIntent(live.app, "rex", "secret", null, false));
    live.runUntil(stored(deviceId));
    TargetEditorActivity screen = Robolectric.buildActivity(TargetEditorActivity.class, new Intent()
        .putExtra("targetId", TRSWApplication.getTargetService().getTargetStateById(deviceId).getTargetId())).setup().get();
    TargetTestSupport.editRow(screen, R.string.general_full_name, "Rex the Hound");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "Rex the Hound".equals(TRSWApplication.getTargetService().getTargetStateById(deviceId).getLiveData().getName());
      }
    });

    assertEquals("Rex the Hound", live.server.getUserData("rex").get("displayname"));
    assertEquals("Rex the Hound", TRSWApplication.getTargetService().getTargetStateById(deviceId).getLiveData().getName());
    // as the target list shows it
    assertEquals("Rex the Hound", TRSWApplication.getTargetService().getTargetStateById(deviceId).getDisplayLabel());

    // the owner password row: the server takes the new password and the device keeps it
    TargetTestSupport.editRow(screen, R.string.general_owner_password, "newsecret");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "newsecret".equals(TRSWApplication.getTargetService().getTargetStateById(deviceId).getLiveData().getOwnPassword());
      }
    });
    assertEquals("newsecret", live.server.getUserData("rex").get("ownpasswd"));

    // the phone number row: the device's new number comes back in its user data
    TargetTestSupport.editRow(screen, R.string.general_phone_number, "+358409998877");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "+358409998877".equals(TRSWApplication.getTargetService().getTargetStateById(deviceId).getPhoneNumber());
      }
    });
    assertEquals("+358409998877", live.server.getUserData("rex").get("phonenumber"));
    assertEquals("+358409998877", TRSWApplication.getTargetService().getTargetStateById(deviceId).getPhoneNumber());
  }

  @Test
  public void demoDeviceIsAddedAndMovesWhileItsDemoPlays() throws Exception {
    live = new LiveTestSupport();
    Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get()
        .onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_demo_device));
    final BaseTarget[] demo = new BaseTarget[1];
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (BaseTarget t : TRSWApplication.getTargetService().getTargetManager().getTargets()) {
          demo[0] = t.isDemo() ? t : demo[0];
        }
        return demo[0] != null && demo[0].getLocation() != null;
      }
    });
    final GeoPoint start = demo[0].getLocation();
    assertEquals(TrackerConstants.defaultLocation.getLat(), start.getLat(), 0.01);
    // the play button of ActionOverlay
    live.app.startService(new Intent(live.app, LiveService.class).setAction("com.talratec.android.live.DEMO"));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return demo[0].getLocation().getLon() != start.getLon();
      }
    });

    assertTrue(TRSWApplication.getLiveService().isDemoRunning());
    assertNotEquals(start.getLon(), demo[0].getLocation().getLon(), 0.0);
  }

  @Test
  public void ownFullNameIsChangedOnTheLiveServer() throws Exception {
    live = new LiveTestSupport();
    live.server.addAccount("hunter", "pw");
    // the own share name, as the registration stores it (TargetTrackingHandler, getusername)
    Bundle me = new Bundle();
    me.putString("publishname", "hunter");
    me.putString("ownpasswd", "pw");
    live.app.startService(new UpdateMyLiveData(live.app, me));
    live.login("hunter", "pw");
    MyLocationTargetEditorActivity screen =
        Robolectric.buildActivity(MyLocationTargetEditorActivity.class).setup().get();
    ListView rows = screen.findViewById(android.R.id.list);
    String title = screen.getString(R.string.general_full_name);
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (title.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
        rows.performItemClick(null, i, i);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment edit = (DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag("editTextDialog");
    ((EditText) edit.getDialog().findViewById(R.id.editText_text1)).setText("Hunter Smith");
    edit.getDialog().findViewById(R.id.button_ok).performClick();
    final TargetRepository own =
        TRSWApplication.getTargetService().getTargetManager().getSelfTarget();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "Hunter Smith".equals(own.getLiveData().getName());
      }
    });

    assertEquals("Hunter Smith", live.server.getUserData("hunter").get("displayname"));
    assertEquals("Hunter Smith", own.getLiveData().getName());
  }

  @Test
  public void travelSimDeviceIsRegisteredWithTheChosenAccessPoint() throws Exception {
    live = new LiveTestSupport();
    live.server.addAccount("hunter", "pw");
    live.login("hunter", "pw");
    live.app.startService(new AddTargetIntent(live.app, 32, "Rex", "+37251234567", -1, (String) null));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        BaseTarget added = TRSWApplication.getTargetService().getTargetManager().findTargetByPhone("+37251234567");
        // stored, with the id the database gives it
        return added != null && added.getTargetId() > 0;
      }
    });
    BaseTarget device =
        TRSWApplication.getTargetService().getTargetManager().findTargetByPhone("+37251234567");
    // the operators AddTargetActivity offers for an Estonian travel SIM
    ArrayList<Bundle> iapList = new ArrayList<Bundle>();
    for (String[] sim : new String[][] {{"Travel SIM", "520"}, {"Travel SIM Elisa", "541"}}) {
      Bundle operator = new Bundle();
      operator.putString("country", "All: International roaming SIMs");
      operator.putString("name", sim[0]);
      operator.putString("oid", sim[1]);
      iapList.add(operator);
    }
    final TargetLiveRegistrationActivity screen = Robolectric.buildActivity(
        TargetLiveRegistrationActivity.class,
        new Intent(live.app, TargetLiveRegistrationActivity.class)
            .putExtra("targetId", device.getTargetId()).putExtra("suggestedname", "rex")
            .putExtra("iapList", iapList)).setup().get();
    ((Spinner) screen.findViewById(R.id.target_operator)).setSelection(1);
    screen.findViewById(R.id.target_live_register).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.isFinishing();
      }
    });

    Map<String, String> registered = live.server.getUserData("rex");
    assertEquals("541", registered.get("iap"));
    assertEquals("+37251234567", registered.get("phonenumber"));
    assertEquals(Integer.parseInt(registered.get("deviceid")), device.getLiveData().getDeviceId());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }
}
