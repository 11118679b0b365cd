package com.talratec.android.tracker.live;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.GroupsSubActivity;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D10: managing a group from GroupsSubActivity. */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupManageTest {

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
  public void deleteGroupRemovesItOnTheServerAndLocally() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.createGroup("moosegang");
    Intent open = new Intent(live.app, GroupsSubActivity.class);
    open.putExtra("groupName", "moosegang");
    GroupsSubActivity screen = Robolectric.buildActivity(GroupsSubActivity.class, open).setup().get();

    shadowOf(screen).clickMenuItem(R.id.submenuitem_remove_group);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName("moosegang") == null;
      }
    });

    assertNull(live.server.getMembers("moosegang"));
    assertNull(TRSWApplication.getTargetService().findGroupByName("moosegang"));
  }
}
