/*
 * Lists the members of one group, named by the caller's "groupName" extra, and lets the user
 * manage that group from the options menu. Menu items open dialogs whose listeners start services
 * with request intents: invite, add or remove devices and members, grant or drop admin rights,
 * share, unshare, leave or delete. Results come back as broadcasts, which handleBroadcast maps to
 * numeric action codes and turns into toasts, alerts, follow-up service calls or a reloadTargets
 * refresh. targetList is the shared list behind the adapter, and the member-picking dialogs index
 * into it through parallel lists. groupRemovePending is set when the user confirms leaving or
 * deleting, and the matching result broadcast reads it to remove the group locally.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.dialogs.ProgressDialogFragment;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.group.intents.AddAdminToGroupIntent;
import com.talratec.android.tracker.live.group.intents.AddDeviceToGroupIntent;
import com.talratec.android.tracker.live.group.intents.DeleteGroupIntent;
import com.talratec.android.tracker.live.group.intents.InviteToGroupIntent;
import com.talratec.android.tracker.live.group.intents.RemoveGroupAdminIntent;
import com.talratec.android.tracker.live.group.intents.RemoveGroupDeviceIntent;
import com.talratec.android.tracker.live.intents.ShareTargetIntent;
import com.talratec.android.tracker.live.intents.UnShareTargetIntent;
import com.talratec.android.tracker.spinners.MultiSpinner;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddMemberToGroupIntent;
import com.talratec.android.tracker.target.intents.RemoveGroupIntent;
import com.talratec.android.tracker.target.intents.RemoveSharedGroupTargetsIntent;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.targetlist.TargetListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Most methods call group.getId() or group.getName() with no null check, so they rely on onCreate
 * having resolved the group from the "groupName" extra.
 */
public class GroupsSubActivity extends BaseFragmentActivity implements MultiSpinner.SelectionCallback  {
	
	/**
	 * Bound in onCreate to the layout's android.R.id.list view and given the adapter built over
	 * targetList.
	 */
	private ListView listView;
	/**
	 * List adapter
	 */
	private TargetListAdapter adapter=null;
	/**
	 * Current list of targets in group.
	 */
	private final ArrayList<BaseTarget> targetList= new ArrayList<BaseTarget>();
	/**
	 * The selected group activity will display.
	 */
	Group group= null;
	/**
	 * True, if group removing is in pending mode. When user tries to remove group, dialog 
	 * asking user to confirm this.
	 */ 
	private boolean groupRemovePending= false;
	
	/**
	 * This store select publish name temporally. 
	 */
	String selectedPublishName= null;

	/**
	 * Cached reference, but nearly every method first reassigns it from
	 * TRSWApplication.getTargetService(), so each use sees the current service or null when it is
	 * unavailable.
	 */
	TargetService targetService= null;
	  
/**
 * Steps run in order: layout and toolbar, then resolving the group, then the adapter, then
 * registering the broadcast actions this screen reacts to.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list);
    
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar); 
    setSupportActionBar(toolbar);
    toolbar.showOverflowMenu();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    listView= (ListView) findViewById(android.R.id.list);		
	// Name of the group to show, supplied by the activity that started this one.
	String groupName= getIntent().getStringExtra("groupName");
	targetService= TRSWApplication.getTargetService();
		
	// Getting group
	if(groupName!=null && targetService!=null)
		group= targetService.getGroup(groupName);
	else
		finish(); // No use to show activity.
	
	// finish() only schedules the close and does not return, so execution carries on past it; this
	// is why later steps in onCreate check group for null again.
	if(group!=null)
		getSupportActionBar().setTitle(group.getTitle());
	else
		finish(); // No use to show activity.
			
	// The adapter wraps targetList itself, so updating the view means mutating that list and then
	// calling notifyDataSetChanged, as reloadTargets does.
	adapter= new TargetListAdapter(this,targetList,0, GroupsSubActivity.class.getName());
	listView.setAdapter(adapter);

	if(group!=null)
		adapter.setGroupName(group.getName());
	
	// Setting supported broadcasts to this activity
	intentFilter.addAction("com.talratec.android.target.ACTION_GROUP_ADD");
	// intentFilter belongs to the base class; every action added here can reach handleBroadcast,
	// which turns the action string into an int through TrackerConstants.actionCodes before
	// switching on it.
	intentFilter.addAction("com.talratec.android.live.group.INVITE_TO_GROUP");
	intentFilter.addAction("com.talratec.android.target.ACTION_GROUP_MEMBER_REMOVE");
	intentFilter.addAction("com.talratec.android.live.group.ADD_DEVICE");
	intentFilter.addAction("com.talratec.android.target.ACTION_GROUP_MEMBER_ADD");
	intentFilter.addAction("com.talratec.android.live.group.REMOVE_DEVICE");
	intentFilter.addAction("com.talratec.android.target.ACTION_GROUP_REMOVE");
	intentFilter.addAction("com.talratec.android.live.group.DELETE_GROUP");
	intentFilter.addAction("com.talratec.android.live.group.ADD_ADMIN");
	intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED");
	intentFilter.addAction("com.talratec.android.live.group.REMOVE_GROUP_ADMIN;");
	intentFilter.addAction("com.talratec.android.live_DEVICE_LOGIN");
	intentFilter.addAction("com.talratec.android.live_DEVICE_LOGOUT");
	intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
	intentFilter.addAction("com.talratec.android.live.UNSUBSCRIBE");
	intentFilter.addAction("com.talratec.android.live.SUBSCRIBE");
	intentFilter.addAction("com.talratec.android.live.group.SUBSCRIBE");
	intentFilter.addAction("com.talratec.android.live.group.SET_SUBSCRIBE");
	intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
	intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_GROUP_TARGETS_ONLINE_STATUS_RESETTED");
	intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_LIVEDATA_ALL");
	intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_UN_SHARE_TARGET");
	intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_DEV_SUBSCRIPTION_CHANGED");
}

/**
 * This function handles broadcasts which target for this activity.
 * @param action
 * @param context
 * @param intent
 * @return true, if action value was handled, false in other case.
 */

@Override
public final boolean handleBroadcast(int action, Context context, Intent intent) 	{
	// The base class gets the broadcast first; this activity handles it only when the base returns
	// false, and the method returns true whenever the base has already handled it.
	if (!super.handleBroadcast(action, context, intent)) {
		int actionCode= TrackerConstants.actionCodes.get(intent.getAction());
		switch(actionCode) {
		// These codes only need a fresh member list, so they rebuild targetList from the target
		// service.
		case 113:
		case 114:
		case 116:
		case 135:
		case 237:
		case 238:
		case 240:
		case 241:
		case 261:
			reloadTargets();
			return(true);
		// Only triggers onPrepareOptionsMenu again, so the admin-dependent menu items are
		// re-evaluated.
		case 124:
			invalidateOptionsMenu();
			return(true);
		// Shows the success toast and closes this screen.
		case 115:
			Toast.makeText(this, getString(R.string.note_removed_from_group_succesfully), Toast.LENGTH_LONG).show();
			finish();
			return(true);
		case 138:
		case 139:
		case 202:
		case 250:
			reloadTargets();
			return(true);
		// On success with a "groupMemberData" extra, the data is forwarded together with the group
		// name to AddMemberToGroupIntent; success without that extra does nothing. Failure shows
		// an alert built from errorReason, which is -1 when the extra is missing.
		case 222:
			boolean success=intent.getBooleanExtra("success",false);
			int errorReason=intent.getIntExtra("errorReason",-1);
			String memberData = intent.getStringExtra("groupMemberData");
			if(success) {
				if(memberData!=null) {
					Toast.makeText(this, getString(R.string.note_add_device_group_ok), Toast.LENGTH_LONG).show();
					Intent addDevice= new AddMemberToGroupIntent(this,group.getName(), memberData); 
					startService(addDevice);
				}
			} else
				startActivity(new AlertIntent(this,1,LiveErrorMessages.getGroupInviteErrorMessage(this,errorReason), null));					
			return(true);
		// On success, looks up the target by its "publishname" extra and sets its role in this
		// group to 1. The toast appears even when the service or the target is not found.
		case 223:
			success=intent.getBooleanExtra("success",false);
			errorReason=intent.getIntExtra("errorReason",-1);
			BaseTarget target= null;
			if(success) {
				targetService= TRSWApplication.getTargetService();
				if(targetService!=null)
					target= TRSWApplication.getTargetService().getTargetByPublishName(intent.getStringExtra("publishname"));
				if(target!=null)
					target.setGroupRole(group.getId(),1);
				Toast.makeText(this, getString(R.string.note_group_add_admin_ok), Toast.LENGTH_LONG).show();
			} else
				startActivity(new AlertIntent(this,1,LiveErrorMessages.getGroupInviteErrorMessage(this,errorReason), null));					
			return(true);
		// The progress dialog is dismissed first, whatever the outcome. On success, work is done
		// only when groupRemovePending was set by a confirmation in showActionDialog. The flag is
		// cleared afterwards, so a repeated success broadcast does not repeat the removal.
		case 227:
		case 235:
			dismissProgress();
			success=intent.getBooleanExtra("success",false);
			errorReason=intent.getIntExtra("errorReason",-1);
			if(success) {
				targetService= TRSWApplication.getTargetService();
				if(groupRemovePending && targetService!=null) {
					// Shared targets are removed and the group is dropped from the in-memory
					// service before RemoveGroupIntent is started; the activity stays open here.
					Intent removeServiceTargets= new RemoveSharedGroupTargetsIntent(context, group.getId());
					startService(removeServiceTargets);
					targetService.removeGroup(group);
					Intent removeService= new RemoveGroupIntent(context,group.getId());
					startService(removeService);
					groupRemovePending= false;
				}
			} else
				startActivity(new AlertIntent(this,1,LiveErrorMessages.getGroupInviteErrorMessage(this,errorReason), null));					
			return(true);
		// On success, a non-null "failed" extra holds the names that could not be resolved. For
		// example, "a,b" produces an alert reading "<not-found text> <targets> : a,b"; otherwise a
		// success toast is shown.
		case 231:
			success=intent.getBooleanExtra("success",false);
			errorReason=intent.getIntExtra("errorReason",-1);
			dismissProgress();
			if(success) {
				String failed= intent.getStringExtra("failed");
				if(failed!=null) {
					String alertText= getString(R.string.error_live_share_name_not_found)+" "
							+getString(R.string.general_targets)+" : "+failed;
					// A negative request code makes startActivityForResult behave like
					// startActivity, so no result comes back to onActivityResult.
					startActivityForResult(new AlertIntent(this,1,alertText,null), -1);
				} else
					Toast.makeText(this, getString(R.string.note_invite_group_ok), Toast.LENGTH_LONG).show();
			} else
				startActivity(new AlertIntent(this,1,LiveErrorMessages.getGroupInviteErrorMessage(this,errorReason), null));
			return(true);
		// Mirror of the add-admin result: on success the target's role in this group is set to -1.
		case 233:
			success=intent.getBooleanExtra("success",false);
			errorReason=intent.getIntExtra("errorReason",-1);
			target= null;
			if(success) {
				targetService= TRSWApplication.getTargetService();
				if(targetService!=null)
					target= TRSWApplication.getTargetService().getTargetByPublishName(intent.getStringExtra("publishname"));
				if(target!=null)
					target.setGroupRole(group.getId(),-1);
				Toast.makeText(this, getString(R.string.note_group_remove_admin_ok), Toast.LENGTH_LONG).show();
			} else
				startActivity(new AlertIntent(this,1,LiveErrorMessages.getGroupInviteErrorMessage(this,errorReason), null));
			return(true);
		// Builds a message around the "displayname" extra; on failure, errorReason 50 selects the
		// already-shared text and any other value selects the generic failure text.
		case 247:
			success=intent.getBooleanExtra("success",false);
			errorReason=intent.getIntExtra("errorReason",-1);
			String displayName= intent.getStringExtra("displayname");
			String msg=null;
			if(success)
				msg=getString(R.string.note_share_target_ok,displayName);
			else {
				if(errorReason==50)
					msg=getString(R.string.note_target_already_shared,displayName);
				else
					msg=getString(R.string.note_share_target_fail,displayName);
			}
			// Uses the application context, so the toast is not tied to this activity.
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			return(true);
		// Unshare result: on failure the same failure text is shown whatever errorReason is.
		case 248:
			success=intent.getBooleanExtra("success",false);
			errorReason=intent.getIntExtra("errorReason",-1);
			displayName= intent.getStringExtra("displayname");
			msg=null;
			if(success)
				msg=getString(R.string.note_un_share_target_ok,displayName);
			else {
				msg=getString(R.string.note_un_share_target_fail,displayName);
			}
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			return(true);
		}
		// No case matched, so the caller is told the action was not handled.
		return(false);
	}
	return(true);
}

@Override
protected void onPause() {
	super.onPause();
}

/**
 * Rebuilds the member list every time the screen returns to the foreground, so changes made on
 * other screens are shown.
 */
@Override
protected void onResume() {
	super.onResume();
	reloadTargets();
}

public void onClick(View v) {
}

/**
 * Inflates the group menu first; visibility per role is decided later in onPrepareOptionsMenu.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater= getMenuInflater();
    inflater.inflate(R.menu.group_management_menu, menu);
	return(super.onCreateOptionsMenu(menu));
}

/**
 * We don't show all menuitems at same time.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {

	// These three items depend on the user's role in the group.
	MenuItem i1= menu.findItem(R.id.submenuitem_manage);
	MenuItem i2= menu.findItem(R.id.submenuitem_invite_friends);
	MenuItem i3= menu.findItem(R.id.submenuitem_remove_device);

	targetService= TRSWApplication.getTargetService();

	TargetRepository r=null;
	if(targetService!= null)
		r= targetService.getTargetRepository();
	
	// A known repository that reports no admin rights shows only the remove-device item. Admin
	// rights, or a null service or repository, show the manage and invite items instead.
	if(r!=null && !r.isAdminOf(group.getId())) {
		i1.setVisible(false);
		i2.setVisible(false);			
		i3.setVisible(true);
	} else {
		i3.setVisible(false);
		i1.setVisible(true);
		i2.setVisible(true);
	}
	return(true);
}

/**
 * Every branch it recognises returns true; any other item falls through to the base class.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	int itemId= item.getItemId();
	// FLAG_ACTIVITY_CLEAR_TOP brings an existing TargetsPagerFragmentActivity to the top if one is
	// in the back stack, and the "tab" extra asks it to show groups.
	if(itemId==android.R.id.home) {
		Intent i = new Intent(this, TargetsPagerFragmentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("tab", "groups");
		startActivity(i);
		finish();
		return true;
	} else if(itemId==R.id.submenuitem_group_settings) {
		Intent i= new Intent(this,GroupEditorActivity.class);
		i.putExtra("groupName", group.getName());
		startActivity(i);
		return(true);
	} else if(itemId==R.id.submenuitem_invite_friends) {
		
		// Index 0 means typing a share name and index 1 means picking from targets; the listener
		// below relies on this order. The -1 argument starts with nothing selected.
		String questions[]= new String[2];
		questions[0]= getString(R.string.general_enter_share_name);
		questions[1]= getString(R.string.general_select_from_targets);
		SingleChoiceDialog dialog= SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_group_invite_friends),questions, 
				-1, getString(R.string.general_cancel));	

		dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {

			@Override
			public void onChoiceSelected(int choice) {
				if(choice==0) {
					showInviteByShareNameDialog();
				} else if(choice==1) {
					showInviteFromTargetsDialog();
				}

			}
		});

		showFragmentOrDefer(dialog, "selectDialog");
		return(true);
	} else if(itemId==R.id.submenuitem_add_devices) {
		
		// Same two-way choice as the invite item, with the same index order, but leading to the
		// device-adding dialogs.
		String questions[]= new String[2];
		questions[0]= getString(R.string.general_enter_share_name);
		questions[1]= getString(R.string.general_select_from_targets);
		SingleChoiceDialog dialog= SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_group_add_devices),questions, 
				-1, getString(R.string.general_cancel));	

		dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {

			@Override
			public void onChoiceSelected(int choice) {
				if(choice==0) {
					showAddDeviceByShareNameDialog();
				} else if(choice==1) {
					showAddDevicesFromTargetsDialog();
				}

			}
		});

		showFragmentOrDefer(dialog, "selectDialog");
		return(true);
	} else if(itemId==R.id.submenuitem_exit_from_group) {
		// If the service is null, nothing is shown. An admin who is counted as the group's only
		// admin gets the error alert (type 1) instead of the confirmation (type 3).
		targetService= TRSWApplication.getTargetService();
		if(targetService!=null) {
			TargetRepository r=targetService.getTargetRepository();
			if(r.isAdminOf(group.getId())) {
				// The only admin of the group cannot leave it.
				if(countMembersOnDevice(group)==1)
					showActionDialog(1,getString(R.string.note_exit_from_group_only_member));
				else
					showActionDialog(3,getString(R.string.general_group_exit_from_group));				
			} else						
				showActionDialog(3,getString(R.string.general_group_exit_from_group));
		}
		return(true);
	} else if(itemId==R.id.submenuitem_remove_group) {
		// Confirmation type 4; the delete request is sent only after the user confirms.
		showActionDialog(4,getString(R.string.general_group_remove_group)+"?");
		return(true);
	} else if(itemId==R.id.submenuitem_remove_device) {
		// Offers only members for which matchesKind(1) is true; with none, a toast is shown
		// instead of the dialog.
		ArrayList<BaseTarget> list= new ArrayList<BaseTarget>();
		for(int i=0;i<targetList.size();i++) {
			BaseTarget t= targetList.get(i);
			if(t.matchesKind(1))
				list.add(t);
		}
		if(list.size()>0)
			showRemoveDeviceDialog(list);
		else
			Toast.makeText(GroupsSubActivity.this, getString(R.string.general_no_devices),  Toast.LENGTH_LONG).show();
		return(true);
	} else if(itemId==R.id.submenuitem_remove_member) {
		// With one entry or fewer in targetList, the "no members" toast is shown instead of the
		// dialog.
		if(targetList!=null && targetList.size()>1)
			showRemoveMemberDialog();
		else
			Toast.makeText(GroupsSubActivity.this, getString(R.string.general_no_members),  Toast.LENGTH_LONG).show();
		return(true);
	} else if(itemId==R.id.submenuitem_add_admin) {
		showAddAdminDialog();
		return(true);
	} else if(itemId==R.id.submenuitem_remove_admin) {
		showRemoveAdminDialog();
		return(true);
	} else if(itemId==R.id.submenuitem_share) {
		showShareDialog();
		return(true);
	} else if(itemId==R.id.submenuitem_un_share) {
		showUnShareDialog();
		return(true);
	} 

	return(super.onOptionsItemSelected(item)); 
}

@Override
protected void onActivityResult(int requestCode,int resultCode,Intent data) {
	super.onActivityResult(requestCode,resultCode,data);

}

@Override
protected void onDestroy() {
	super.onDestroy();
}	

@Override
public void onSelectionChanged() {
}

/**
 * Clears and refills targetList kind by kind, in the order 1, 2, 4, 6, 5, 7. The append order, not
 * the fetch order, sets the display order: a group with one kind-2 and one kind-1 member lists the
 * kind-1 member first. If the service is null, the list is left as it was.
 */
private final void reloadTargets() {
	
		targetService= TRSWApplication.getTargetService();
		if(targetService!=null) {
			targetList.clear();
			List<BaseTarget> list2= TRSWApplication.getTargetService().getGroupMembers(group.getId(),2);
			List<BaseTarget> list1 = TRSWApplication.getTargetService().getGroupMembers(group.getId(),1);
			List<BaseTarget> list4 = TRSWApplication.getTargetService().getGroupMembers(group.getId(),4);
			List<BaseTarget> list6 = TRSWApplication.getTargetService().getGroupMembers(group.getId(),6);
			List<BaseTarget> list5 = TRSWApplication.getTargetService().getGroupMembers(group.getId(),5);
			List<BaseTarget> list7 = TRSWApplication.getTargetService().getGroupMembers(group.getId(),7);

			for(BaseTarget t:list1)
				targetList.add(t);

			for(BaseTarget t:list2)
				targetList.add(t);
			
			for(BaseTarget t:list4)
				targetList.add(t);
			
			for(BaseTarget t:list6)
				targetList.add(t);
			
			for(BaseTarget t:list5)
				targetList.add(t);
			
			for(BaseTarget t:list7)
				targetList.add(t);
			
			// Needed because targetList was mutated in place under the adapter.
			adapter.notifyDataSetChanged();
		}
}

/**
 * Slot 0 holds a "select" prompt, so target names are shifted by one. A choice of k maps to
 * targets.get(k-1) and choice 0 is ignored: with targets [A,B] the items are [select, A, B], and
 * choice 2 picks B.
 */
private void showRemoveDeviceDialog(final ArrayList<BaseTarget> targets) {

	String questions[]= new String[targets.size()+1];
	questions[0]= getString(R.string.general_select);
	int i=0;
	for(BaseTarget t:targets)
		questions[++i]= t.getDisplayName();

	SingleChoiceDialog dialog= SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_group_remove_device),questions, 
			0, getString(R.string.general_cancel));

	dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {

		@Override
		public void onChoiceSelected(int choice) {

			if(choice>0) {
				BaseTarget t= targets.get(choice-1);
				// Kept in a field because the password dialog's listener reads it later; a new
				// selection before confirming overwrites it.
				selectedPublishName=t.getLiveInfo().getPublishName();
				showDevicePasswordDialog();
			}
		}
	});

	showFragmentOrDefer(dialog, "dialogGroupSubscription");

}

/**
 * names and selectedTargets are built side by side from friends and devices, so index i of the
 * returned boolean array matches selectedTargets.get(i). One RemoveGroupDeviceIntent with a null
 * password is started per checked entry.
 */
private void showRemoveMemberDialog() {

	ArrayList<String> names= new ArrayList<String>();
	final ArrayList<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
	
	for(int i=0;i<targetList.size();i++) {
		BaseTarget t= targetList.get(i);
		if(t.isFriend()|| t.isDevice()) {
			names.add(t.getDisplayName());
			selectedTargets.add(t);
		}
	}
	MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_group_remove_members), names, 
			getString(R.string.general_select), getString(R.string.general_ok), getString(R.string.general_cancel));
	
	dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {
		
		@Override
		public void onItemsSelected(boolean[] selected) {
			for(int i=0;i<selected.length;i++) {
				if(selected[i]) {
					BaseTarget t= selectedTargets.get(i);
					Intent removeDevice= new RemoveGroupDeviceIntent(GroupsSubActivity.this,group.getName(),
							t.getLiveInfo().getPublishName(),null);
					startService(removeDevice);	
				}
			}	
		}
	});
	showFragmentOrDefer(dialog, "RemoveMemberfromGroupDialog");
}

/**
 * Offers friends who are not yet admins of this group and sends one AddAdminToGroupIntent per
 * checked entry. The request toast is shown once after the loop, even when nothing was checked.
 */
void showAddAdminDialog() {
	
	ArrayList<String> names= new ArrayList<String>();
	final ArrayList<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
	
	for(int i=0;i<targetList.size();i++) {
		BaseTarget t= targetList.get(i);
		if(t.isFriend() && !t.isAdminOf(group.getId())) {
			names.add(t.getDisplayName());
			selectedTargets.add(t);
		}
	}

	MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_group_add_admin), names, 
			getString(R.string.general_select), getString(R.string.general_ok), getString(R.string.general_cancel));

	dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {

		@Override
		public void onItemsSelected(boolean[] selected) {
			for(int i=0;i<selected.length;i++) {
				if(selected[i]) {
					BaseTarget t= selectedTargets.get(i);
					Intent addAdmin= new AddAdminToGroupIntent(GroupsSubActivity.this,group.getName(),
							t.getLiveInfo().getPublishName());
					startService(addAdmin);					
				}
			}	
			Toast.makeText(GroupsSubActivity.this, getString(R.string.note_group_add_admin), 
					Toast.LENGTH_LONG).show();
		}
	});
	showFragmentOrDefer(dialog, "AddGroupAdminDialog");
}

/**
 * Offers friends who are already admins of this group and sends one RemoveGroupAdminIntent per
 * checked entry, using the same parallel-list indexing as the other pickers.
 */
void showRemoveAdminDialog() {
	
	ArrayList<String> names= new ArrayList<String>();
	final ArrayList<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
	
	for(int i=0;i<targetList.size();i++) {
		BaseTarget t= targetList.get(i);
		if(t.isFriend() && t.isAdminOf(group.getId())) {
			names.add(t.getDisplayName());
			selectedTargets.add(t);
		}
	}

	MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_group_remove_admin), names, 
			getString(R.string.general_select), getString(R.string.general_ok), getString(R.string.general_cancel));

	dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {

		@Override
		public void onItemsSelected(boolean[] selected) {
			for(int i=0;i<selected.length;i++) {
				if(selected[i]) {
					BaseTarget t= selectedTargets.get(i);
					Intent addAdmin= new RemoveGroupAdminIntent(GroupsSubActivity.this,group.getName(),
							t.getLiveInfo().getPublishName());
					startService(addAdmin);					
				}
			}	
			Toast.makeText(GroupsSubActivity.this, getString(R.string.note_group_remove_admin), 
					Toast.LENGTH_LONG).show();
		}
	});
	showFragmentOrDefer(dialog, "RemoveGroupAdminDialog");
}

/**
 * Offers targets that belong to the local device, are not yet in this group and match kind 4, 5, 6
 * or 7. Each is labelled "name (kind)" with the kind text picked by getKind.
 */
void showShareDialog() {
	
	targetService= TRSWApplication.getTargetService();

	if(targetService!=null) {
		ArrayList<String> names= new ArrayList<String>();
		List<BaseTarget> targets= targetService.getTargets();
		final List<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
		
		int localId= targetService.getLocalDevice().getId();
		for(BaseTarget t:targets) {
			// Check if file already belongs to the group. If not check if file belongs to localdevice.
			// Check then if target kind is route,area, track or waypoint.
			if(!t.getSync().parseIdList().contains(group.getId()) && t.getOwnerInfo()!=null && t.getOwnerInfo().getDeviceId()==localId) {
				if(t.matchesKind(4)||
						t.matchesKind(6)||
						t.matchesKind(5)||
						t.matchesKind(7)) {
					int id= t.getKind();
					String kind=null;
					switch(id) {
					case 7:
						kind= getString(R.string.general_area);
						break;
					case 4:
						kind=getString(R.string.general_waypoint);
						break;
					case 6:
						kind=getString(R.string.general_line);
						break;
					case 5:
						kind=getString(R.string.general_route);
						break;	
					}
					names.add(t.getDisplayName()+" ("+kind+")");
					selectedTargets.add(t);
				}
			}
		}
		MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_share),names,getString(R.string.general_select),
				getString(R.string.general_ok), getString(R.string.general_cancel));

		dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {

			@Override
			public void onItemsSelected(boolean[] selected) {
				// Checked entries are joined into comma-separated strings and the trailing comma
				// is removed: ids 5 and 9 become "5,9". The intent is still sent when nothing was
				// checked, carrying empty strings.
				StringBuffer targetIds= new StringBuffer();
				StringBuffer publishNames= new StringBuffer();

				for(int i=0;i<selected.length;i++) {
					if(selected[i]) {
						BaseTarget t=selectedTargets.get(i);
						targetIds.append(t.getSync().getId());
						targetIds.append(",");
						publishNames.append(t.getDisplayName());
						publishNames.append(",");
					}
				}

				if(targetIds.length()>0)
					targetIds.deleteCharAt(targetIds.length()-1);
				
				if(publishNames.length()>0)
					publishNames.deleteCharAt(publishNames.length()-1);
				
				// The ids go first and the group name third, with a null in between; the result
				// comes back as a broadcast.
				Intent shareService= new ShareTargetIntent(GroupsSubActivity.this,
						targetIds.toString(),null,group.getName(),publishNames.toString());
				startService(shareService);
				Toast.makeText(getApplicationContext(), getString(R.string.note_request_share_target_send), Toast.LENGTH_LONG).show();
			}
		});				
		showFragmentOrDefer(dialog, "ShareTargetsDialog");
	}
}

/**
 * Shows a dialog: 1 error alert, 2 progress, 3 exit group confirmation, 4 remove group confirmation.
 */
private void  showActionDialog(int alertType,String alertText) {

	// Type 2 is only the progress dialog, which the result broadcast dismisses. Types 3 and 4 set
	// groupRemovePending before starting their request, so the result handler knows to remove the
	// group locally.
	switch(alertType) {

	case 1:
		MultiChoiceDialogFragment dialog1= MultiChoiceDialogFragment.newInstance(getString(R.string.error),
				alertText,getString(R.string.general_ok));
		dialog1.show(getSupportFragmentManager(), "alertDialog");
		break;
	case 2:
		ProgressDialogFragment dialog2= ProgressDialogFragment.newInstance(alertText);
		dialog2.show(getSupportFragmentManager(), "progressDialog");
		break;
	case 3:
		targetService= TRSWApplication.getTargetService();
		if(targetService!=null) {
			MultiChoiceDialogFragment dialog3=MultiChoiceDialogFragment.newInstance(getString(R.string.general_group_exit_from_group),
					alertText, getString(R.string.general_yes),getString(R.string.general_no));
			dialog3.setListener(new TrackingCallback() {
				
				@Override
				public void onStart() {
					// The flag is set before the request starts, so it is already set when the
					// result broadcast arrives. The request removes the local device's own publish
					// name from the group using the account password.
					groupRemovePending= true;
					showActionDialog(2,getString(R.string.progress_removing));
					Intent removeFromGroupService= new RemoveGroupDeviceIntent(GroupsSubActivity.this,
							group.getName(), targetService.getLocalDevice().getPublishName(),TRSWApplication.getLicenseManager().getPassword());
					startService(removeFromGroupService);
				}

				@Override
				public void onFinish() {
				}
			});
			showFragmentOrDefer(dialog3, "alertDialog");
		}
		break;
	case 4:
		MultiChoiceDialogFragment dialog6= MultiChoiceDialogFragment.newInstance(getString(R.string.general_group_remove_group),
				alertText, getString(R.string.general_yes),getString(R.string.general_no));
		dialog6.setListener(new TrackingCallback() {
			
			@Override
			public void onStart() {
				// Same pending-flag order as the exit branch, but the request asks the service to
				// delete the whole group by name.
				groupRemovePending= true;
				showActionDialog(2,getString(R.string.progress_removing));
				Intent removeService= new DeleteGroupIntent(GroupsSubActivity.this,group.getName());
				startService(removeService);				
			}

			@Override
			public void onFinish() {
			}
		});
		showFragmentOrDefer(dialog6, "alertDialog");
		break;
	}
}

/**
 * Counts the members of the group which are admins of it.
 */
private int countMembersOnDevice(Group group) {
	// Resolves each member id through the target service and counts those that are admins of the
	// group; ids with no known target are skipped. For example, members [3, 8, 12] where 3 and 12
	// are admins give 2.
	targetService= TRSWApplication.getTargetService();
	int count=0;
	if(group!=null && targetService!=null) {
		if(group.getMemberIds().size()>0) {
			ArrayList<Integer> members= group.getMemberIds();
			if(members!=null) {
				for(int i=0;i<members.size();i++) {
					int targetId= members.get(i);
					BaseTarget t= targetService.getTarget(targetId);
					if(t!=null && t.isAdminOf(group.getId()))
						count++;
				}
			}
		}
	}
	return(count);
}

/**
 * Inverse of showShareDialog: it offers local-device targets of kinds 4 to 7 that are already in
 * this group, with the same label format.
 */
void showUnShareDialog() {

	targetService= TRSWApplication.getTargetService();

	if(targetService!=null) {
		ArrayList<String> names= new ArrayList<String>();
		List<BaseTarget> targets= targetService.getTargets();
		final List<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
		
		int localId= targetService.getLocalDevice().getId();
		
		for(BaseTarget t:targets) {
			// Check if file belongs to the group and to localdevice.
			// Check then if target kind is route,area, track or waypoint.
			if(t.getSync().parseIdList().contains(group.getId()) && t.getOwnerInfo()!=null && t.getOwnerInfo().getDeviceId()==localId) {
				if(t.matchesKind(4)||
						t.matchesKind(6)||
						t.matchesKind(5)||
						t.matchesKind(7)) {
					int id= t.getKind();
					String kind=null;
					switch(id) {
					case 7:
						kind= getString(R.string.general_area);
						break;
					case 4:
						kind=getString(R.string.general_waypoint);
						break;
					case 6:
						kind=getString(R.string.general_line);
						break;
					case 5:
						kind=getString(R.string.general_route);
						break;	
					}
					names.add(t.getDisplayName()+" ("+kind+")");
					selectedTargets.add(t);
				}
			}
		}
		MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_un_share),names,getString(R.string.general_select),
				getString(R.string.general_ok), getString(R.string.general_cancel));

		dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {

			@Override
			public void onItemsSelected(boolean[] selected) {
				StringBuffer targetIds= new StringBuffer();
				StringBuffer publishNames= new StringBuffer();

				for(int i=0;i<selected.length;i++) {
					if(selected[i]) {
						BaseTarget t=selectedTargets.get(i);
						targetIds.append(t.getSync().getId());
						targetIds.append(",");
						publishNames.append(t.getDisplayName());
						publishNames.append(",");
					}
				}

				if(targetIds.length()>0)
					targetIds.deleteCharAt(targetIds.length()-1);
				
				if(publishNames.length()>0)
					publishNames.deleteCharAt(publishNames.length()-1);
				
				// Unlike ShareTargetIntent, the joined names come first here and the ids second,
				// followed by null and the group name.
				Intent unShareService= new UnShareTargetIntent(GroupsSubActivity.this,
						publishNames.toString(),targetIds.toString(),null,group.getName());
				startService(unShareService);
			}
		});				
		showFragmentOrDefer(dialog, "UnShareTargetsDialog");
	}
}

/**
 * The password typed here is sent with selectedPublishName, which showRemoveDeviceDialog stored
 * before opening this dialog.
 */
private void showDevicePasswordDialog() {
	final EditDialog dialog= EditDialog.newDialog(getString(R.string.general_group_remove_device),
			getString(R.string.general_password), null ,getString(R.string.general_ok), 
			getString(R.string.general_cancel));
	dialog.setListener(new EditResultListener() {

		@Override
		public void onTextConfirmed(String text1, String text2) {
			Intent removeDevice= new RemoveGroupDeviceIntent(GroupsSubActivity.this,group.getName(),
					selectedPublishName,text1);
			startService(removeDevice);
		}
	});
	showFragmentOrDefer(dialog, "dialogSetGroupData");
}

/**
 * The typed share name is passed as it is to InviteToGroupIntent for this group.
 */
private void showInviteByShareNameDialog() {
	final EditDialog dialog= EditDialog.newDialog(getString(R.string.general_group_invite_friends),
			getString(R.string.general_share_name), null, getString(R.string.general_ok),
			getString(R.string.general_cancel));
	dialog.setListener(new EditResultListener() {

		@Override
		public void onTextConfirmed(String text1, String text2) {
			startService(new InviteToGroupIntent(GroupsSubActivity.this,group.getName(),text1));
		}
	});
	showFragmentOrDefer(dialog, "dialogInviteToGroupEnterShareName");
}

/**
 * Offers kind-2 targets that have a publish name and are not already in the group. All checked
 * names are sent in one InviteToGroupIntent as a comma-separated list, and nothing is sent when
 * none are checked.
 */
private void showInviteFromTargetsDialog() {
	targetService= TRSWApplication.getTargetService();
	if(targetService!=null) {
		ArrayList<String> names= new ArrayList<String>();
		List<BaseTarget> targets= targetService.getTargetsOfKind(2);
		final List<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
		for(BaseTarget t:targets) {
			boolean inGroup= TargetService.isInGroup(t, group);
			if(t.getLiveInfo()!=null && t.getLiveInfo().getPublishName()!=null && !inGroup) {
				names.add(t.getDisplayName());
				selectedTargets.add(t);
			}
		}
		MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_group_invite_friends), names,
				getString(R.string.general_select), getString(R.string.general_ok), getString(R.string.general_cancel));

		dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {

			@Override
			public void onItemsSelected(boolean[] selected) {
				StringBuffer publishNames= new StringBuffer();
				for(int i=0;i<selected.length;i++) {
					if(selected[i]) {
						BaseTarget t=selectedTargets.get(i);
						publishNames.append(t.getLiveInfo().getPublishName());
						publishNames.append(",");
					}
				}

				if(publishNames.length()>0) {
					publishNames.deleteCharAt(publishNames.length()-1);
					startService(new InviteToGroupIntent(GroupsSubActivity.this,group.getName(),publishNames.toString()));
				}
			}
		});
		showFragmentOrDefer(dialog, "AddFriendsToGroupDialog");
	}
}

/**
 * Two-field dialog: the first text is the device's share name and the second is the owner
 * password, both passed to AddDeviceToGroupIntent.
 */
private void showAddDeviceByShareNameDialog() {
	final EditDialog dialog= EditDialog.newPairDialog(getString(R.string.general_group_add_devices),
			getString(R.string.general_share_name), getString(R.string.general_owner_password), null, null,
			getString(R.string.general_ok), getString(R.string.general_cancel));
	dialog.setListener(new EditResultListener() {

		@Override
		public void onTextConfirmed(String text1, String text2) {
			startService(new AddDeviceToGroupIntent(GroupsSubActivity.this,group.getName(),
					text1,text2));
		}
	});
	showFragmentOrDefer(dialog, "dialogAddDeviceToGroupEnterShareNameAndPasswd");
}

/**
 * Offers kind-1 targets that are owned, enabled and not yet in the group. One
 * AddDeviceToGroupIntent with a null password is started per checked device, unlike the share-name
 * path, which sends a password.
 */
private void showAddDevicesFromTargetsDialog() {
	targetService= TRSWApplication.getTargetService();
	if(targetService!=null) {
		ArrayList<String> names= new ArrayList<String>();
		List<BaseTarget> targets= targetService.getTargetsOfKind(1);
		final List<BaseTarget> selectedTargets= new ArrayList<BaseTarget>();
		for(BaseTarget t:targets) {
			boolean inGroup= TargetService.isInGroup(t, group);
			if(t.getLiveInfo()!=null && t.getLiveInfo().isOwned() && !inGroup && t.isEnabled()) {
				names.add(t.getDisplayName());
				selectedTargets.add(t);
			}
		}
		MultiSpinnerDialogFragment dialog= MultiSpinnerDialogFragment.newInstance(getString(R.string.general_group_add_devices), names,
				getString(R.string.general_select), getString(R.string.general_ok), getString(R.string.general_cancel));

		dialog.setListener(new MultiSpinnerDialogFragment.SelectionResultListener() {

			@Override
			public void onItemsSelected(boolean[] selected) {
				for(int i=0;i<selected.length;i++) {
					if(selected[i]) {
						BaseTarget t=selectedTargets.get(i);
						startService(new AddDeviceToGroupIntent(GroupsSubActivity.this,group.getName(),
								t.getLiveInfo().getPublishName(),null));
					}
				}
			}
		});
		showFragmentOrDefer(dialog, "AddDevicesToGroupDialog");
	}
}

}
