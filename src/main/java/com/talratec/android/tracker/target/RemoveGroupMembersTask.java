/*
 * Starts removal requests in the background for targets that no longer belong after a group's
 * membership changed. doInBackground expects params[0] to be a Context, params[1] an
 * ArrayList<GroupMemberData> or null and params[2] the group id as an Integer, and returns null.
 * It walks the service's target list once and starts a RemoveTargetIntent wherever a rule matches.
 * Items removed for leaving the group are also collected for the debug log.
 */
package com.talratec.android.tracker.target;

import android.content.Context;
import android.os.AsyncTask;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.group.GroupMemberData;
import com.talratec.android.tracker.target.intents.RemoveTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.NetworkConnectivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public final class RemoveGroupMembersTask extends AsyncTask<Object, Void, Object> {

    /**
     * Null when logging is disabled, so each use is guarded.
     */
    private final org.slf4j.Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("removeGroupMembersTask") : null;

    private ConnectionChecker helper;
    private Context context = null;

    @Override
    protected final Object doInBackground(final Object[] params) {

        context = (Context) params[0];
        helper = new NetworkConnectivity(context);
        Context context = this.context;
        @SuppressWarnings("unchecked")
        ArrayList<GroupMemberData> members = (ArrayList<GroupMemberData>) params[1];
        int groupId = (Integer) params[2];
        TargetService trackerService = TRSWApplication.getTargetService();
        List<BaseTarget> removedItems = new ArrayList<BaseTarget>();
        // Holds each member's getPriority value, which is later compared against device ids.
        List<Integer> priorities = new ArrayList<Integer>();
        if (trackerService != null) {
            if (members != null) {
                for (GroupMemberData member : members) {
                    priorities.add(member.getPriority());
                }
            }
            for (BaseTarget item : trackerService.getTargetList()) {
                if (item.isVisibleOnMap()) {
                    // Visible targets with invalid live data, no groups and no sharing are
                    // removed, whatever group was edited.
                    if (!item.getLiveData().isValid() && !item.hasGroups() && !item.isShareable()) {
                        trackerService.startService(new RemoveTargetIntent(context, item, (byte) 0));
                    }
                    if (!item.isSpecial()) {
                        if (item.hasGroups()) {
                            // A target in this group whose device id is not among the collected
                            // values is removed and recorded.
                            if (item.getGroupIds().contains(groupId) && !priorities.contains(item.getLiveData().getDeviceId())) {
                                trackerService.startService(new RemoveTargetIntent(context, item, (byte) 0));
                                removedItems.add(item);
                            }
                            if (item.isRemovable()) {
                                // Marks 1 for each known group the target belongs to; if every
                                // slot stays 0, the target is in no remaining group and is removed
                                // while the service still has state for it.
                                int[] checked = new int[trackerService.getGroups().size()];
                                int index = 0;
                                for (Group group : trackerService.getGroups()) {
                                    checked[index] = item.getGroupIds().contains(group.getGroupId()) ? 1 : 0;
                                    index++;
                                }
                                // With zero groups a removal starts here; checked is then empty,
                                // so remove below also stays TRUE.
                                if (trackerService.getGroups().size() == 0) {
                                    if (log != null) {
                                        log.debug("removeGroupMembersTask(): " + item.getLabel());
                                    }
                                    trackerService.startService(new RemoveTargetIntent(context, item, (byte) 0));
                                }
                                Boolean remove = Boolean.TRUE;
                                for (int value : checked) {
                                    if (value != 0) {
                                        remove = Boolean.FALSE;
                                    }
                                }
                                if (remove) {
                                    if (trackerService.getTargetStateById(item.getLiveData().getDeviceId()) != null) {
                                        trackerService.startService(new RemoveTargetIntent(context, item, (byte) 0));
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // Uses the same flag that decided whether log was created.
            if (TrackerConstants.loggingEnabled) {
                log.debug("removeGroupMembersTask() >> " + removedItems.toString());
            }
        }

        return null;
    }
}
