package com.talratec.android.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.StartupActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import standin.LicenseServerStandIn;
import standin.LiveServerStandIn;
import standin.TileAndReportServerStandIn;
import standin.TrackerSafetyStandIn;

/**
 * The README's start: this host's part of running the app under Robolectric. It starts the
 * stand-in servers, points the app at them through its test configuration, grants what
 * StartupActivity asks for, launches StartupActivity as the launcher does, follows each activity
 * started, hands started services to the bound ones, and writes a PNG of each screen and the log to
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  private static final File OUT = new File("target/start");

  @Test
  public void run() throws Exception {
    OUT.mkdirs();
    ShadowLog.stream = new PrintStream(new FileOutputStream(new File(OUT, "log.txt")), true);
    LicenseServerStandIn licence = new LicenseServerStandIn();
    LiveServerStandIn live = new LiveServerStandIn();
    TileAndReportServerStandIn tiles = new TileAndReportServerStandIn();
    TrackerSafetyStandIn safety = new TrackerSafetyStandIn();
    licence.start();
    live.start();
    tiles.start();
    safety.start();
    // Tracker Safety's https hosts: through the JVM's proxy and trust settings
    System.setProperty("https.proxyHost", safety.getHost());
    System.setProperty("https.proxyPort", String.valueOf(safety.getPort()));
    HttpsURLConnection.setDefaultSSLSocketFactory(safety.clientSocketFactory());
    StartTest.writeTestConfig("license_server_ip=" + licence.getAddress(), "live_server_ip=" + live.getAddress(),
        "map_server_ip=" + tiles.getAddress(), "report_server_ip=" + tiles.getAddress());
    StartTest.prepareStart();

    Application app = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
    List<Intent> started = new ArrayList<Intent>();
    Map<String, ActivityController<? extends Activity>> created = new HashMap<String, ActivityController<? extends Activity>>();
    for (int n = 1; controller != null && n <= 6; n++) {
      Activity screen = controller.get();
      created.put(screen.getClass().getName(), controller);
      long end = System.currentTimeMillis() + 3000L;
      while (System.currentTimeMillis() < end) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
          Service service = bound(next);
          if (service != null) {
            service.onStartCommand(next, 0, 1);
          }
        }
        shadowOf(Looper.getMainLooper()).idle();
        draw(screen.getWindow().getDecorView());
        Thread.sleep(50L);
      }
      writePng(draw(screen.getWindow().getDecorView()), n + "-" + screen.getClass().getSimpleName());
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
        writePng(draw(dialog.getWindow().getDecorView()), n + "-" + screen.getClass().getSimpleName() + "-dialog");
      }
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
        started.add(next);
      }
      controller = null;
      while (controller == null && !started.isEmpty()) {
        Intent next = started.remove(0);
        String name = next.getComponent().getClassName();
        if (created.containsKey(name)) {
          // MapActivity, the one screen started again, is single-top: the open one takes the intent
          created.get(name).newIntent(next);
        } else {
          controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup();
        }
      }
    }
    licence.stop();
    live.stop();
    tiles.stop();
    safety.stop();
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  private static Service bound(Intent intent) {
    String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
    if (name.endsWith(".LiveService")) {
      return TRSWApplication.getLiveService();
    } else if (name.endsWith(".TargetService")) {
      return TRSWApplication.getTargetService();
    } else if (name.endsWith(".MessagesService")) {
      return TRSWApplication.getMessagesService();
    }
    return null;
  }

  private static Bitmap draw(View root) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static void writePng(Bitmap bitmap, String name) throws Exception {
    FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"));
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
  }
}
