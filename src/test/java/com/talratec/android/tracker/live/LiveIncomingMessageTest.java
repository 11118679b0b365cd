package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.IncomingInstantMessageActivity;
import com.talratec.android.tracker.msg.intents.IncomingChatIntent;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** D28: a received instant message opens in IncomingInstantMessageActivity and its reply is sent. */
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
}
