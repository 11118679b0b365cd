/*
 * Lists the groups held by the target service and reloads them whenever a matching local broadcast
 * arrives while the fragment is resumed. The receiver is registered in onResume and unregistered
 * in onPause, and onResume also reloads once so that changes made while paused are picked up. The
 * group list is a single final ArrayList handed to the adapter, so a refresh replaces its contents
 * in place and then notifies the adapter.
 */
package com.talratec.android.tracker.targetinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.targetlist.GroupAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends ListFragment {
	
	private GroupAdapter adapter = null;
	private final ArrayList<Group> groups = new ArrayList<Group>();
	private LocalBroadcastManager broadcastManager = null;
	private BroadcastReceiver receiver = null;
	private IntentFilter filter;

	public GroupListFragment() {
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The instance is retained across configuration changes, so the null check below keeps the
		// existing adapter and list when the fragment is attached to a new activity.
		setRetainInstance(true);
		
		filter = new IntentFilter();
		filter.addAction("com.talratec.android.target.ACTION_GROUP_ADD");
		filter.addAction("com.talratec.android.live.group.SET_SUBSCRIBE");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Actions are translated through TrackerConstants.actionCodes. An action missing
				// from that map yields null and is ignored, and only codes 113 and 238 trigger a
				// reload.
				Integer actionCode = TrackerConstants.actionCodes.get(intent.getAction());

				if(actionCode != null) {
					switch(actionCode.intValue()) {
					case 113:
					case 238:
						refreshGroups();
						break;
					}
				}
			}
		};
		
		if(adapter == null) {
			adapter = new GroupAdapter(getActivity(), groups);
			setListAdapter(adapter);
		}
	}
	
	private void refreshGroups() {
		TargetService ts = TRSWApplication.getTargetService();
		
		// Without a target service the list keeps its previous contents.
		if(ts != null) {
			List<Group> newGroups = ts.getGroups();
			groups.clear();
			groups.addAll(newGroups);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the receiver runs only while the fragment is
		// resumed.
		broadcastManager.unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		broadcastManager.registerReceiver(receiver, filter);
		refreshGroups();
	}
}
