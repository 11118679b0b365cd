package com.talratec.android.tracker.licenses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.StartupActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.LicenseServerStandIn;

/** The program started against the licence stand-in, and the delivery of the intents it starts. */
final class LicenceTestSupport {

  final LicenseServerStandIn server = new LicenseServerStandIn();
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> received = new ArrayList<Intent>();
  final List<Intent> atStart = new ArrayList<Intent>();
  final List<Intent> startedServices = new ArrayList<Intent>();
  final List<Intent> startedActivities = new ArrayList<Intent>();
  private LicenseService licenseService;

  /** Starts the stand-in, writes the test configuration and runs the program's start. */
  LicenceTestSupport() throws IOException {
    server.start();
    StartTest.writeTestConfig("license_server_ip=" + server.getAddress());
    // a phone has an IMEI, which the start takes as the device id; Robolectric's has none
    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setImei("356938035643809");
    shadowOf(phone).setDeviceId("356938035643809");
    StartTest.prepareStart();
    Robolectric.buildActivity(StartupActivity.class).setup();
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
      // what the start asked for is kept apart; a test of the start hands it on itself
      atStart.add(next);
    }
    while (shadowOf(app).getNextStartedActivity() != null) {
      // nor the screens it opened
    }
  }

  /** Records the local broadcasts with these actions in received. */
  void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** The first broadcast received with this action, or null. */
  Intent broadcast(String action) {
    for (Intent i : received) {
      if (action.equals(i.getAction())) {
        return i;
      }
    }
    return null;
  }

  /** The first activity started of this class, or null. */
  Intent started(Class<?> type) {
    for (Intent i : startedActivities) {
      if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
        return i;
      }
    }
    return null;
  }

  /**
   * Hands every intent the program starts to LicenseService (the others are recorded only), and
   * runs the main looper until done is true; fails when that takes more than 5 s.
   */
  void runUntil(Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 5000L;
    while (System.currentTimeMillis() < end) {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        startedServices.add(next);
        if (next.getComponent() != null
            && next.getComponent().getClassName().equals(LicenseService.class.getName())) {
          if (licenseService == null) {
            licenseService = Robolectric.setupService(LicenseService.class);
          }
          licenseService.onHandleIntent(next);
        }
      }
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
        startedActivities.add(next);
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) {
        return;
      }
      Thread.sleep(10L);
    }
    throw new AssertionError("5 s passed without the condition at " + StackWalker.getInstance().walk(frames -> frames
        .filter(f -> !f.getClassName().equals(LicenceTestSupport.class.getName())).findFirst().get()));
  }

  void runUntilBroadcast(final String action) throws Exception {
    runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return broadcast(action) != null;
      }
    });
  }

  void runUntilStarted(final Class<?> type) throws Exception {
    runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return started(type) != null;
      }
    });
  }

  void stop() {
    ((TRSWApplication) app).disconnectServices();
    StartTest.endServices();
    server.stop();
  }
}
