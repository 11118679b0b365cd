package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.IncomingGroupInvitationActivity;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Answering a group invitation joins the group, or declines it. */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupInvitationTest {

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
  public void acceptingAnInvitationJoinsTheGroup() throws Exception {
    int me = live.server.addAccount("rex", "bark");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.server.invite("moosegang", "rex");
    live.login("rex", "bark");
    accept();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName("moosegang") != null;
      }
    });

    assertEquals(Arrays.asList(me), live.server.getMembers("moosegang"));
    assertNotNull(TRSWApplication.getTargetService().findGroupByName("moosegang"));
  }

  @Test
  public void acceptingAMissingInvitationIsRefusedWithItsText() throws Exception {
    live.server.addAccount("rex", "bark");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.login("rex", "bark");
    final IncomingGroupInvitationActivity screen = accept();
    final Intent alert = live.alert(screen);

    assertEquals(screen.getString(R.string.error_group_device_unauthorized), alert.getStringExtra("alertText"));
    assertEquals(Arrays.asList(), live.server.getMembers("moosegang"));
  }

  @Test
  public void cancelRemovesTheInvitationOnTheServer() throws Exception {
    live.server.addAccount("rex", "bark");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.server.invite("moosegang", "rex");
    live.login("rex", "bark");
    open().findViewById(R.id.group_invitation_cancel).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !live.server.hasInvitation("moosegang", "rex");
      }
    });

    assertFalse(live.server.hasInvitation("moosegang", "rex"));
    assertEquals(Arrays.asList(), live.server.getMembers("moosegang"));
  }

  private IncomingGroupInvitationActivity accept() {
    IncomingGroupInvitationActivity screen = open();
    screen.findViewById(R.id.group_invitation_ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog showNumber = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    showNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return screen;
  }

  /** The invitation's screen, as its notification opens it. */
  private IncomingGroupInvitationActivity open() {
    Bundle invitation = new Bundle();
    invitation.putString("groupName", "moosegang");
    invitation.putString("groupDisplayName", "Moose gang");
    invitation.putString("groupInviter", "hunter");
    Intent open = new Intent(live.app, IncomingGroupInvitationActivity.class);
    open.putExtra("bundle", invitation);
    return Robolectric.buildActivity(IncomingGroupInvitationActivity.class, open).setup().get();
  }
}
