package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import com.talratec.android.tracker.activities.MessagesListActivity;
import com.talratec.android.tracker.dialogs.MessagesDialogFragment;
import java.util.ArrayList;
import java.util.List;
import android.content.Intent;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.protocols.IncomingMessage;
import java.lang.reflect.Field;
import com.talratec.android.tracker.activities.IncomingInstantMessageActivity;
import com.talratec.android.tracker.msg.intents.IncomingChatIntent;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A received instant message opens in IncomingInstantMessageActivity and its reply is sent. */
@RunWith(RobolectricTestRunner.class)
public class LiveIncomingMessageTest {

  private LiveTestSupport live;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
  }

  @After
  public void tearDown() {
    live.stop();
  }

  @Test
  public void receivedMessageIsAnsweredToTheSender() throws Exception {
    int me = live.server.addAccount("hunter", "secret");
    live.server.addAccount("rex", "bark");
    live.login("hunter", "secret");
    live.listen("com.talratec.android.msg.NEW_MESSAGE");
    live.app.startService(new IncomingChatIntent(live.app, ":MSG_CHAT,12.05.2026 08:30,moose at the lake,rex,Rex,,0"));
    live.runUntilBroadcast("com.talratec.android.msg.NEW_MESSAGE");
    // titled as the held messages' dialog titles a friend's
    assertEquals("Rex (" + live.app.getString(R.string.general_friend).toLowerCase() + ")", live.broadcast("com.talratec.android.msg.NEW_MESSAGE").getStringExtra("title"));
    // opened as MessagesListActivity.openMessage opens a received chat message
    Intent open = new Intent(live.app, IncomingInstantMessageActivity.class);
    open.putExtra("message", live.broadcast("com.talratec.android.msg.NEW_MESSAGE").getSerializableExtra("message"));
    final IncomingInstantMessageActivity screen = Robolectric.buildActivity(IncomingInstantMessageActivity.class, open).setup().get();

    ((EditText) screen.findViewById(R.id.instant_message_outgoing_field)).setText("coming");
    screen.findViewById(R.id.instant_message_send).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.isFinishing();
      }
    });

    assertEquals(me + ">rex||coming", live.server.getMessages().get(0));
    assertTrue(screen.isFinishing());
    assertNull(screen.getSupportFragmentManager().findFragmentByTag("progressDialog"));
  }

  @Test
  public void heldMessagesOfTwoSendersOpenEachItsOwnChat() throws Exception {
    // no screen is open: the messages wait, announced by a notification
    final NotificationManager notifications = (NotificationManager) live.app.getSystemService(Context.NOTIFICATION_SERVICE);
    live.app.startService(new IncomingChatIntent(live.app, ":MSG_CHAT,12.05.2026 08:30,moose at the lake,anna,Anna,,0"));
    live.app.startService(new IncomingChatIntent(live.app, ":MSG_CHAT,12.05.2026 08:31,coming,rex,Rex,,0"));
    live.runUntil(() -> shadowOf(notifications).getAllNotifications().stream()
        .anyMatch(n -> "coming".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

    // the next screen shown shows them, a dialog per sender
    MessagesListActivity screen = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    List<DialogFragment> dialogs = new ArrayList<DialogFragment>();
    for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
      if (f instanceof MessagesDialogFragment) {
        dialogs.add((DialogFragment) f);
      }
    }
    assertEquals(2, dialogs.size());
    assertEquals("Anna (" + screen.getString(R.string.general_friend).toLowerCase() + ")", dialogs.get(0).getArguments().getString("title"));
    ((AlertDialog) dialogs.get(0).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("anna", shadowOf(screen).getNextStartedActivity().getStringExtra("publishname"));
  }

  @Test
  public void datagramsQueuedTogetherAreHandledInTheirOrderAndTheReaderEndsWithTheService() throws Exception {
    LiveService service = TRSWApplication.getLiveService();
    Field field = LiveService.class.getDeclaredField("reader");
    field.setAccessible(true);
    Thread reader = (Thread) field.get(service);
    while (reader.getState() != Thread.State.WAITING) {
      Thread.sleep(5);
    }
    // two positions of one device arrive before the reader wakes
    synchronized (reader) {
      service.onMessageReceived("!LOC___85___N61x30x00.0_E025x15x00.0_18.12.2026_12:00:00_12KM/H_270DEG", 0);
      service.onMessageReceived("!LOC___85___N61x31x00.0_E025x15x00.0_18.12.2026_12:01:00_12KM/H_270DEG", 0);
    }
    List<String> handed = new ArrayList<String>();
    for (long end = System.currentTimeMillis() + 5000; handed.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
      for (Intent next; (next = shadowOf(live.app).getNextStartedService()) != null; ) {
        if ("com.talratec.android.live.LOCUPDATE".equals(next.getAction())) {
          handed.add(((IncomingMessage) next.getParcelableExtra("incomingMessage")).getContent());
        }
      }
    }
    assertEquals(2, handed.size());
    assertTrue(handed.get(0), handed.get(0).contains("12:00:00"));

    service.onDestroy();
    reader.join(5000);
    assertFalse(reader.isAlive());
  }
}
