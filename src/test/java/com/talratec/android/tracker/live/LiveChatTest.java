package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.ChatActivity;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A chat message typed in ChatActivity reaches the live server. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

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
  public void chatSendGoesToTheFriendAndReportsDelivery() throws Exception {
    int me = live.server.addAccount("hunter", "secret");
    live.server.addAccount("rex", "bark");
    live.login("hunter", "secret");
    live.listen("com.talratec.android.live.SEND_INSTANT_MESSAGE");
    Intent open = new Intent(live.app, ChatActivity.class);
    open.putExtra("publishname", "rex");
    org.robolectric.android.controller.ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, open).setup();
    ChatActivity chat = screen.get();

    ((EditText) chat.findViewById(R.id.chatText)).setText("moose at the lake");
    chat.findViewById(R.id.buttonSend).performClick();
    live.runUntilBroadcast("com.talratec.android.live.SEND_INSTANT_MESSAGE");

    assertEquals(me + ">rex||moose at the lake", live.server.getMessages().get(0));
    Intent reply = live.broadcast("com.talratec.android.live.SEND_INSTANT_MESSAGE");
    assertNotNull(reply);
    assertEquals(1, reply.getIntExtra("deliveryStatus", 0));
    // the chat closed again (a shown chat takes the messages other screens would show)
    screen.pause().stop();
  }
}
