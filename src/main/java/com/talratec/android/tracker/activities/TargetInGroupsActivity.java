/*
 * Shows the groups a live target belongs to and lets the user take the target out of one of them.
 * onCreate turns the group ids from the launching intent into Group objects through the target
 * service. For a target that is neither special nor dirty, it also starts a MyGroupsIntent.
 * handleBroadcast reacts to removal, group-list and subscription results. Server groups whose
 * names match no known group are held in pendingGroups and added after the local groups each time
 * refreshGroups rebuilds the list. A list click opens a confirmation dialog whose callback starts
 * the removal service.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.ProgressDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.group.intents.RemoveGroupDeviceIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.intents.MyGroupsIntent;
import com.talratec.android.tracker.target.intents.RemoveGroupIntent;
import com.talratec.android.tracker.target.intents.RemoveSharedGroupTargetsIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.targetlist.GroupListAdapter;

import java.util.ArrayList;

public class TargetInGroupsActivity extends BaseFragmentActivity implements GroupListAdapter.OnGroupClickListener {
    private ListView listView;
    private GroupListAdapter adapter = null;
    /**
     * Backing list handed to the adapter; it is only cleared and refilled in place, never
     * reassigned, so notifyDataSetChanged is enough to show changes.
     */
    private final ArrayList<Group> groups = new ArrayList<>();
    /**
     * Groups from a successful group-list result whose names matched no entry in groups;
     * refreshGroups appends them last until the next such result with pending entries clears them.
     */
    private final ArrayList<Group> pendingGroups = new ArrayList<>();
    /**
     * Ids from the launching intent at first; refreshGroups replaces them with the target's own
     * ids whenever the service still finds the target.
     */
    private ArrayList<Integer> groupIds = new ArrayList<>();
    private LocalBroadcastManager receiver2 = null;
    private String targetName = "";
    /**
     * Set in onCreate and again by onClick, then read by the dialog callback and by the 227/235
     * result handling.
     */
    BaseTarget target = null;
    Group selectedGroup = null;
    /**
     * Stays -1 when no "liveId" extra was passed; then target stays null and onClick does nothing.
     */
    private int liveId = -1;
    private TargetService service = null;
    /**
     * Set only when removal starts for a special target; the next successful 227 or 235 result
     * with it set removes the group's shared targets and the group itself, then resets it.
     */
    boolean pendingGroupRemoval = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        listView = (ListView) findViewById(android.R.id.list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        targetName = getIntent().getStringExtra("name");
        toolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.general_target_observers, targetName));
        // The "groups" extra is required whenever the service is available, because the loop below
        // calls size() on this list.
        groupIds = getIntent().getIntegerArrayListExtra("groups");
        liveId = getIntent().getIntExtra("liveId", -1);
        service = TRSWApplication.getTargetService();
        if(service != null) {
            if (liveId != -1) {
                target = service.getTargetStateById(liveId);
            }
            // Ids whose lookup fails or whose group has no name are skipped, so groups can be
            // shorter than groupIds.
            for (int i = 0; i < groupIds.size(); i++) {
                Group group = null;
                if (service != null) {
                    group = service.getGroupById(groupIds.get(i));
                }
                if (group != null && group.getName() != null) {
                    groups.add(group);
                }
            }
            if(target != null && !target.isSpecial() && !target.isDirty()) {
                startService(new MyGroupsIntent(this, String.valueOf(target.getLiveData().getDeviceId()), target.getLiveData().getOwnPassword()));
            }
        }
        intentFilter.addAction("com.talratec.android.live.group.REMOVE_DEVICE");
        intentFilter.addAction("com.talratec.android.live.group.SET_SUBSCRIBE");
        intentFilter.addAction("com.talratec.android.live.group.SUBSCRIBE");
        intentFilter.addAction( "com.talratec.android.target.ACTION_TARGET_MY_GROUPS");
        // The adapter gets the same groups list object, so later in-place refreshes reach it
        // without a new adapter.
        if(adapter == null) {
            adapter = new GroupListAdapter(this, this, groups, target);
        }
        listView.setAdapter(adapter );

    }

    @Override
    public final boolean handleBroadcast(int broadcastFrom, final Context context, final Intent intent) {
        if (!super.handleBroadcast(broadcastFrom, context, intent)) {
            switch (broadcastFrom) {
                // Codes 227 and 235 share one path: close the progress dialog, then either finish
                // a pending special-target removal or show an alert built from errorReason, which
                // is -1 when the extra is absent.
                case 227:
                case 235:
                    dismissProgress();
                    final boolean success = intent.getBooleanExtra("success", false);
                    int errorReason = intent.getIntExtra("errorReason", -1);
                    if(success) {
                        service = TRSWApplication.getTargetService();
                        if(pendingGroupRemoval && service != null) {
                            // Order matters: the group's shared targets are removed first, then
                            // the service updates targets for the group, and only then is the
                            // group itself removed.
                            startService(new RemoveSharedGroupTargetsIntent(context, selectedGroup.getGroupId()));
                            service.updateTargetForGroup(selectedGroup );
                            startService(new RemoveGroupIntent(context, selectedGroup.getGroupId()));
                            pendingGroupRemoval = false;
                        }
                    } else {
                        startActivity(new AlertIntent(TargetInGroupsActivity.this, 1, LiveErrorMessages.getGroupInviteErrorMessage(this, errorReason), null));
                    }
                    // After either outcome, a clickable, non-dirty, non-special target asks the
                    // server for its groups again before the list is rebuilt.
                    if(target != null && !target.isDirty() && target.isClickable() && !target.isSpecial()) {
                        startService(new MyGroupsIntent(this, String.valueOf(target.getLiveData().getDeviceId()), target.getLiveData().getOwnPassword()));
                    }
                    refreshGroups();
                    return true;
                // Code 157 carries a group list. On failure nothing changes and no refresh
                // happens.
                case 157:
                    final boolean success1 = intent.getBooleanExtra("success", false);
                    if (success1) {
                        // Stale pending entries are dropped and groups is rebuilt from groupIds,
                        // so the new result is compared against local groups only.
                        if(pendingGroups.size() > 0 ) {
                            pendingGroups.clear();
                            groups.clear();
                            for (int i = 0; i < groupIds.size(); i++) {
                                Group group = null;
                                if (service != null) {
                                    group = service.getGroupById(groupIds.get(i));
                                }
                                if (group != null && group.getName() != null) {
                                    groups.add(group);
                                }
                            }
                        }
                        // result is a ';'-separated list of "groupId,groupName" entries
                        String result = intent.getStringExtra("result");
                        if (result != null && result.length() > 0) {
                            String[] gList = result.split(";");
                            if (gList.length > 0) {
                                for (String aGList : gList) {
                                    boolean addGroup = true;
                                    String[] groupDetails = aGList.split(",");
                                    // Entries that are not exactly "id,name" are skipped, e.g.
                                    // "7,A,B". For "12,Family;15,Work" with Family already in
                                    // groups, only Work(15) is pended.
                                    if (groupDetails.length == 2) {
                                        String groupId = groupDetails[0];
                                        String groupName = groupDetails[1];
                                        Group group = new Group(groupName, groupId);

                                        for (Group listItem : groups) {
                                            // Duplicates are detected by group name, not by id.
                                            if (listItem.getName().equals(groupName)) {
                                                addGroup = false;
                                            }
                                        }
                                        if (addGroup) {
                                            pendingGroups.add(group);
                                        }
                                    }
                                }
                            }
                        }
                        refreshGroups();
                    }
                    return true;
                case 237:
                    refreshGroups();
                    return true;
                // Code 238: when "groupssubsstate" is false and a groupId is given, that group is
                // dropped from the target before the list is rebuilt.
                case 238:
                    final boolean success2 = intent.getBooleanExtra("groupssubsstate", false);
                    if(!success2) {
                        int groupId = intent.getIntExtra("groupId", -1);
                        if(groupId != -1 ) {
                            target.removeGroup(groupId);
                        }
                    }
                    refreshGroups();
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Rebuilds groups from the service's current target state; if the target is gone, the previous
     * groupIds are reused. Pending server groups are appended last. Without a service, the list
     * stays empty but the adapter is still notified.
     */
    private void refreshGroups() {
        groups.clear();
        TargetService service = TRSWApplication.getTargetService();
        if (service != null) {
            BaseTarget target = service.getTargetStateById(liveId);
            if (target != null) {
                groupIds = target.getGroupIds();
            }
            for (int i = 0; i < groupIds.size(); i++) {
                Group group = null;
                if (service != null) {
                    group = service.getGroupById(groupIds.get(i));
                }
                if (group != null && group.getName() != null) {
                    groups.add(group);
                }
            }
            if(!pendingGroups.isEmpty()) {
                for(Group group : pendingGroups) {
                    groups.add(group);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            if(target != null && target.isSpecial()) {
                Intent intent = new Intent(getApplicationContext(), MyLocationTargetEditorActivity.class);
                intent.putExtra("targetId", target.getTargetId());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), TargetEditorActivity.class);
                intent.putExtra("targetId", target != null ? target.getTargetId() : -1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(int position) {
        if(service != null && liveId != -1) {
            final TrackerBase target = service.getTargetStateById(liveId);
            final Group selectedGroup = groups.get(position);
            if(selectedGroup != null && target != null && target != null) {
                this.target = target;
                this.selectedGroup = selectedGroup;
                final String msg = target.isSpecial() ? getString(R.string.general_group_exit_from_group)+""+ selectedGroup.getLabel() : getString(R.string.confirm_remove_target_from_group, target.getLabel(), this.selectedGroup.getLabel());
                final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(null, msg, getString(R.string.general_yes), getString(R.string.general_no));
                dialog.setListener(new TrackingCallback() {
                    @Override
                    public final void onStart() {
                        if(TargetInGroupsActivity.this.target != null) {
                            if(TargetInGroupsActivity.this.target.isSpecial()) {
                                // For a special target, the password comes from the license
                                // manager and a progress dialog is shown, which the 227/235
                                // handler dismisses. A normal target uses its own password and
                                // shows no progress. A non-clickable normal target triggers
                                // nothing.
                                pendingGroupRemoval = true;
                                final ProgressDialogFragment ld = ProgressDialogFragment.newInstance(getString(R.string.progress_removing));
                                ld.show(TargetInGroupsActivity.this.getSupportFragmentManager(), "progressDialog");
                                startService(new RemoveGroupDeviceIntent(TargetInGroupsActivity.this, TargetInGroupsActivity.this.selectedGroup.getName(), TargetInGroupsActivity.this.target.getLiveData().getPublishName(), TRSWApplication.getLicenseManager().getPassword()));
                            } else {
                                if (TargetInGroupsActivity.this.target.isClickable()) {
                                    if (TargetInGroupsActivity.this.selectedGroup != null && TargetInGroupsActivity.this.target != null) {
                                        startService(new RemoveGroupDeviceIntent(TargetInGroupsActivity.this, TargetInGroupsActivity.this.selectedGroup.getName(), TargetInGroupsActivity.this.target.getLiveData().getPublishName(), TargetInGroupsActivity.this.target.getLiveData().getOwnPassword()));
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public final void onFinish() {
                    }
                });
                showFragmentOrDefer(dialog, "removeDialog");
            }
        }
    }
}
