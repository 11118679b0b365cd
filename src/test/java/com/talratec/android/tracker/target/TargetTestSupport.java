package com.talratec.android.tracker.target;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.StartupActivity;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The program's start, a stored device, and the services' queues run to the end. */
public final class TargetTestSupport {

  static final String PHONE = "+358401112233";

  private TargetTestSupport() {
  }

  static void start() {
    OTHERS.clear();
    StartTest.prepareStart();
    Robolectric.buildActivity(StartupActivity.class).setup();
    run();
  }

  static BaseTarget startWithDevice(int deviceType) {
    start();
    Application app = RuntimeEnvironment.getApplication();
    app.startService(new AddTargetIntent(app, deviceType, "Rex", PHONE, -1, (String) null));
    run();
    return TRSWApplication.getTargetService().getTargetManager().findTargetByPhone(PHONE);
  }

  /** Intents started for the other services (LiveService), in order. */
  static final List<Intent> OTHERS = new ArrayList<Intent>();

  /** Delivers the intents started for TargetService and MessagesService, and runs their queues. */
  public static void run() {
    Application app = RuntimeEnvironment.getApplication();
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null) {
        idle(TRSWApplication.getMessagesService());
        idle(TRSWApplication.getTargetService());
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(app).peekNextStartedService() == null) {
          return;
        }
        continue;
      }
      Service service = serviceFor(next);
      if (service == null) {
        OTHERS.add(next);
      } else {
        service.onStartCommand(next, 0, 0);
        idle(service);
      }
    }
  }

  /** The first intent started for another service with this action, or null. */
  static Intent startedService(String action) {
    for (Intent next : OTHERS) {
      if (action.equals(next.getAction())) {
        return next;
      }
    }
    return null;
  }

  /** Answers a shown dialog fragment with its positive button. */
  static void yes(FragmentActivity activity, String tag) {
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment fragment =
        (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    Dialog dialog = fragment.getDialog();
    if (dialog instanceof AlertDialog) {
      ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    } else {
      ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
          .performClick();
    }
    run();
  }

  private static Service serviceFor(Intent intent) {
    String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
    if (name.equals(MessagesService.class.getName())) {
      return TRSWApplication.getMessagesService();
    }
    return name.equals(TargetService.class.getName()) ? TRSWApplication.getTargetService() : null;
  }

  private static void idle(Service service) {
    try {
      Field field = BaseService.class.getDeclaredField("looper");
      field.setAccessible(true);
      shadowOf((Looper) field.get(service)).idle();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Taps the target editor's row with this title. */
  public static void tapRow(Activity editor, int title) {
    ListView rows = editor.findViewById(android.R.id.list);
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (editor.getString(title).equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
        rows.performItemClick(null, i, i);
      }
    }
  }

  /** Taps the target editor's row with this title, enters text in its dialog and confirms it. */
  public static void editRow(FragmentActivity editor, int title, String text) {
    tapRow(editor, title);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog edit = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialogSetUserData")).getDialog();
    ((EditText) edit.findViewById(R.id.editText_text1)).setText(text);
    edit.findViewById(R.id.button_ok).performClick();
  }

  /** The device with the live data of the share name rex: its id on the live server, password and firmware version (or none). */
  public static BaseTarget onLive(BaseTarget device, int deviceId, String password, String swVersion) {
    Bundle live = new Bundle();
    live.putInt("deviceid", deviceId);
    live.putString("publishname", "rex");
    live.putString("ownpasswd", password);
    live.putString("swversion", swVersion);
    device.getLiveData().loadFromBundle(live);
    return device;
  }
}
