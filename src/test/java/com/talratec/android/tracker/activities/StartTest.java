package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.location.LocationService;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.target.TargetDatabase;
import com.talratec.android.tracker.target.TargetService;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The start as Android runs it: launcher, application set-up, services bound, the map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** The services of the last start, which Robolectric never destroys after they stop. */
  private static final List<Service> started = new ArrayList<Service>();

  static void bindable(Class<? extends Service> type) {
    Application app = RuntimeEnvironment.getApplication();
    Service service = Robolectric.setupService(type);
    started.add(service);
    Intent intent = new Intent(app, type);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(app, type), service.onBind(intent));
  }

  /** Writes tracker_test_cnf.txt in the app's folder on external storage, read at the start. */
  public static void writeTestConfig(String... lines) throws IOException {
    File folder = new File(Environment.getExternalStorageDirectory(), TrackerConstants.getFolderName());
    folder.mkdirs();
    FileWriter writer = new FileWriter(new File(folder, "tracker_test_cnf.txt"));
    for (String line : lines) {
      writer.write(line + "\n");
    }
    writer.close();
    // read at the start; read here too, as the start's one-time set-up may have run already
    TRSWApplication.loadTestConfig();
  }

  /**
   * Grants what StartupActivity asks for and lets the four services be bound. TRSWApplication's
   * "initialized", "receiverRegistered" and "countryCheckDone" (they guard its one-time set-up),
   * TargetDatabase.instance and the broadcast manager are static, so they are cleared as a new
   * process would have them.
   */
  public static void prepareStart() {
    endServices(false);
    try {
      for (String name : new String[] {"initialized", "receiverRegistered", "countryCheckDone"}) {
        Field flag = TRSWApplication.class.getDeclaredField(name);
        flag.setAccessible(true);
        flag.set(null, false);
      }
      Field instance = TargetDatabase.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      // the support library's broadcast manager would keep an earlier test's application
      Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
      broadcasts.setAccessible(true);
      broadcasts.set(null, null);
      // the one-time set-up installs a CrashHandler over the JVM's default handler: without this
      // each start would chain one more, and a crash would upload once per earlier test
      Thread.setDefaultUncaughtExceptionHandler(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    bindable(TargetService.class);
    bindable(LiveService.class);
    bindable(MessagesService.class);
    bindable(LocationService.class);
  }

  /**
   * Destroys the last start's services as Android does a stopped service no one binds: each ends
   * the work its thread holds first, and then its threads, timers, live channel and receivers end,
   * so nothing of an ended test reaches the next one.
   */
  public static void endServices() {
    endServices(true);
  }

  /** Without destroy, for a start whose test has ended: only the services' threads end. */
  private static void endServices(boolean destroy) {
    try {
      Field handler = BaseService.class.getDeclaredField("handler");
      handler.setAccessible(true);
      for (Service service : started) {
        // and the application's location timer an activity's pause started, which ends with the process
        ((TRSWApplication) service.getApplication()).stopLocationTimer();
        CountDownLatch done = new CountDownLatch(1);
        Handler thread = service instanceof BaseService ? (Handler) handler.get(service) : null;
        if (thread != null && thread.post(done::countDown)) {
          done.await(5, TimeUnit.SECONDS);
          thread.getLooper().quit();
        }
        if (destroy) {
          service.onDestroy();
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    started.clear();
  }

  @Test
  public void launcherConnectsTheServicesAndOpensTheMap() {
    prepareStart();
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

    Intent map = null;
    for (Intent next; (next = shadowOf(startup).getNextStartedActivity()) != null; ) {
      if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
        map = next;
      }
    }
    assertNotNull(map);
    assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
    assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    assertTrue(startup.isFinishing());
    assertNotNull(TRSWApplication.getTargetService());
    assertNotNull(TRSWApplication.getLiveService());
    assertNotNull(TRSWApplication.getMessagesService());

    MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
    assertNotNull(mapActivity.findViewById(R.id.map_view));
  }

  @Test
  public void permissionGrantedOnTheFirstLaunchOpensTheMap() {
    prepareStart();
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    app.denyPermissions(Manifest.permission.CAMERA);
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    ShadowActivity.PermissionsRequest asked = shadowOf(startup).getLastRequestedPermission();
    app.grantPermissions(Manifest.permission.CAMERA);
    startup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});

    Intent map = null;
    for (Intent next; (next = shadowOf(startup).getNextStartedActivity()) != null; ) {
      map = new ComponentName(startup, MapActivity.class).equals(next.getComponent()) ? next : map;
    }
    assertNotNull(map);
    assertTrue(startup.isFinishing());
  }
}
