package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.GroupEditorActivity;
import com.talratec.android.tracker.activities.GroupsSubActivity;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import java.lang.reflect.Method;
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
    GroupsSubActivity screen = openGroup();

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

  /** Opens the group screen of "moosegang", made by "hunter" (logged in), with "rex" a member too. */
  private GroupsSubActivity openGroup() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.createGroup("moosegang");
    Intent open = new Intent(live.app, GroupsSubActivity.class);
    open.putExtra("groupName", "moosegang");
    return Robolectric.buildActivity(GroupsSubActivity.class, open).setup().get();
  }

  /** The dialog the screen's method shows (as its menu's choice does), filled in and confirmed. */
  private void enter(android.support.v4.app.FragmentActivity screen, String method, String tag, String text1, String text2) throws Exception {
    Method show = screen.getClass().getDeclaredMethod(method);
    show.setAccessible(true);
    show.invoke(screen);
    enter(screen, tag, text1, text2);
  }

  private void enter(android.support.v4.app.FragmentActivity screen, String tag, String text1, String text2) {
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    ((EditText) dialog.getDialog().findViewById(R.id.editText_text1)).setText(text1);
    if (text2 != null) {
      ((EditText) dialog.getDialog().findViewById(R.id.editText_text2)).setText(text2);
    }
    dialog.getDialog().findViewById(R.id.button_ok).performClick();
  }

  @Test
  public void inviteByShareNameInvitesTheAccountOnTheServer() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.server.addAccount("rex", "bark");

    enter(screen, "showInviteByShareNameDialog", "dialogInviteToGroupEnterShareName", "rex", null);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getRequests().toString().contains("invite action=invite");
      }
    });

    assertTrue(live.server.hasInvitation("moosegang", "rex"));
  }

  @Test
  public void addDeviceByShareNameAndPasswordAddsItToTheGroup() throws Exception {
    GroupsSubActivity screen = openGroup();
    final int collar = live.server.addAccount("collar", "owner");

    enter(screen, "showAddDeviceByShareNameDialog", "dialogAddDeviceToGroupEnterShareNameAndPasswd", "collar", "owner");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getMembers("moosegang").contains(collar);
      }
    });

    assertTrue(live.server.getMembers("moosegang").contains(collar));
  }

  @Test
  public void addingAnUnknownDeviceIsRefusedWithItsText() throws Exception {
    GroupsSubActivity screen = openGroup();

    enter(screen, "showAddDeviceByShareNameDialog", "dialogAddDeviceToGroupEnterShareNameAndPasswd", "ghost", "owner");

    assertEquals(screen.getString(R.string.error_live_share_name_not_found), live.alert(screen).getStringExtra("alertText"));
    assertEquals(1, live.server.getMembers("moosegang").size());
  }

  @Test
  public void leavingTheGroupRemovesTheOwnAccountFromIt() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.server.addAccount("rex", "bark");
    live.server.addMember("moosegang", "rex");
    // the own share name, as the registration stores it
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "hunter".equals(TRSWApplication.getTargetService().getLocalDevice().getPublishName());
      }
    });

    shadowOf(screen).clickMenuItem(R.id.submenuitem_exit_from_group);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getMembers("moosegang").size() == 1;
      }
    });

    assertEquals(1, live.server.getMembers("moosegang").size());
  }

  @Test
  public void editingTheFullNameChangesItOnTheServer() throws Exception {
    openGroup();
    Intent open = new Intent(live.app, GroupEditorActivity.class);
    open.putExtra("groupName", "moosegang");
    GroupEditorActivity screen = Robolectric.buildActivity(GroupEditorActivity.class, open).setup().get();

    // the full name row opens this dialog for the group's admin
    Method edit = GroupEditorActivity.class.getDeclaredMethod("showEditDialog", int.class, String.class);
    edit.setAccessible(true);
    edit.invoke(screen, 1, "moosegang");
    enter(screen, "dialogSetGroupData", "Moose hunters", null);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "Moose hunters".equals(live.server.getGroup("moosegang")[1]);
      }
    });

    assertEquals("Moose hunters", live.server.getGroup("moosegang")[1]);
  }
}
