package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.SendInstantMessageActivity;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** One instant message sent from SendInstantMessageActivity to a picked group. */
@RunWith(RobolectricTestRunner.class)
public class LiveInstantMessageTest {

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
  public void messageGoesToThePickedGroup() throws Exception {
    int me = live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.createGroup("moosegang");
    SendInstantMessageActivity screen = Robolectric.buildActivity(SendInstantMessageActivity.class).setup().get();

    screen.findViewById(R.id.multi_spinner).performClick();
    AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(pick).clickOnItem(0);
    pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) screen.findViewById(R.id.chatText)).setText("drive starts at nine");
    screen.findViewById(R.id.buttonSend).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !live.server.getMessages().isEmpty();
      }
    });

    assertEquals(me + ">|moosegang|drive starts at nine", live.server.getMessages().get(0));
  }
}
