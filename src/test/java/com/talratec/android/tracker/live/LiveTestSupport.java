package com.talratec.android.tracker.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.StartupActivity;
import com.talratec.android.tracker.activities.TargetsPagerFragmentActivity;
import com.talratec.android.tracker.live.group.intents.CreateGroupIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.target.intents.AddGroupsAndMembersIntent;
import com.talratec.android.tracker.targetinfo.TargetTypeFragment;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.LiveServerStandIn;

/** The program started against the live stand-in, and the delivery of the intents it starts. */
public final class LiveTestSupport {

  public final LiveServerStandIn server = new LiveServerStandIn();
  public final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> received = new ArrayList<Intent>();

  /** Starts the stand-in, writes the test configuration and runs the program's start. */
  public LiveTestSupport() throws IOException {
    try {
      // a new phone has no push topics (the messaging stand-in lives as long as the test run)
      Field messaging = FirebaseMessaging.class.getDeclaredField("instance");
      messaging.setAccessible(true);
      messaging.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    server.start();
    // as on a device, the configuration is read before the services are created
    StartTest.writeTestConfig("live_server_ip=" + server.getAddress());
    StartTest.prepareStart();
    Robolectric.buildActivity(StartupActivity.class).setup();
    while (shadowOf(app).getNextStartedService() != null) {
      // what the start asked for before the test begins is not part of the test
    }
  }

  /**
   * Records the local broadcasts with these actions in received from now on: those of them it
   * holds already (an earlier step's) are dropped, so a wait for one is met only by a later one.
   */
  public void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
      received.removeIf(i -> action.equals(i.getAction()));
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** The alert (an activity started with its text) the screen opens next, waited for. */
  public Intent alert(final android.app.Activity screen) throws Exception {
    final Intent[] alert = new Intent[1];
    runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        alert[0] = next != null && next.hasExtra("alertText") ? next : alert[0];
        return alert[0] != null;
      }
    });
    return alert[0];
  }

  /** The first broadcast received with this action, or null. */
  public Intent broadcast(String action) {
    for (Intent i : received) {
      if (action.equals(i.getAction())) {
        return i;
      }
    }
    return null;
  }

  /**
   * Hands every intent the program starts to the running service it names and runs the main looper
   * until done is true; fails when that takes more than 20 s.
   */
  public void runUntil(Callable<Boolean> done) throws Exception {
    runUntil("the condition at " + StackWalker.getInstance().walk(frames -> frames
        .filter(f -> !f.getClassName().equals(LiveTestSupport.class.getName())).findFirst().get()), done);
  }

  private void runUntil(String what, Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 20000L;
    while (System.currentTimeMillis() < end) {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        Service service = serviceFor(next);
        if (service != null) {
          service.onStartCommand(next, 0, 1);
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) {
        return;
      }
      Thread.sleep(10L);
    }
    throw new AssertionError("20 s passed without " + what);
  }

  public void runUntilBroadcast(final String action) throws Exception {
    runUntil("the broadcast " + action, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return broadcast(action) != null;
      }
    });
  }

  private static Service serviceFor(Intent intent) {
    String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
    if (name.equals(LiveService.class.getName())) {
      return TRSWApplication.getLiveService();
    } else if (name.equals(com.talratec.android.tracker.target.TargetService.class.getName())) {
      return TRSWApplication.getTargetService();
    } else if (name.equals(com.talratec.android.tracker.msg.MessagesService.class.getName())) {
      return TRSWApplication.getMessagesService();
    }
    return null;
  }

  /** Logs in as publishname through the program's LoginIntent and waits for the answer. */
  public void login(String publishname, String password) throws Exception {
    Bundle own = new Bundle();
    own.putString("publishname", publishname);
    own.putString("ownpasswd", password);
    listen("com.talratec.android.live.LOGIN");
    app.startService(new LoginIntent(app, own));
    runUntilBroadcast("com.talratec.android.live.LOGIN");
  }

  /** Creates a group on the server with the program's CreateGroupIntent and stores it as AddGroupActivity does. */
  void createGroup(final String name) throws Exception {
    listen("com.talratec.android.live.group.CREATE_GROUP");
    app.startService(new CreateGroupIntent(app, name, "pw", name));
    runUntilBroadcast("com.talratec.android.live.group.CREATE_GROUP");
    app.startService(new AddGroupsAndMembersIntent(app, broadcast("com.talratec.android.live.group.CREATE_GROUP").getStringExtra("data"), true, false));
    runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName(name) != null;
      }
    });
  }

  /** Taps the row titled title in the Targets list's "All" tab; answers the screen it starts. */
  public Intent openFromAllTab(String title) {
    FragmentActivity targets = Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    for (Fragment tab : targets.getSupportFragmentManager().getFragments()) {
      ListView rows = tab instanceof TargetTypeFragment ? ((TargetTypeFragment) tab).getListView() : null;
      for (int i = 0; rows != null && i < rows.getAdapter().getCount(); i++) {
        if (title.equals(rows.getAdapter().getItem(i))) {
          rows.getAdapter().getView(i, null, rows).findViewById(R.id.relativlayout1).performClick();
        }
      }
    }
    return shadowOf(targets).getNextStartedActivity();
  }

  /** Waits for the tasks the program started so far (AsyncTask's serial executor) to end. */
  public void awaitTasks() {
    CountDownLatch tasksDone = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
    try {
      tasksDone.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void stop() {
    // the tasks the program started end while its services are bound
    awaitTasks();
    shadowOf(Looper.getMainLooper()).idle();
    TRSWApplication.getLiveService().disconnect();
    // the program's own shutdown, then the end of its services as Android ends them
    ((TRSWApplication) app).disconnectServices();
    StartTest.endServices();
    server.stop();
  }
}
