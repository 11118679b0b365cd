package com.talratec.android.tracker.targetinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.targetlist.TargetListAdapter;

import java.util.ArrayList;

/**
 * "Recent" tab of the target pager: the own target and the recently shown targets. The "mode"
 * argument is handed to the adapter (3 = picking targets for the track player).
 */
public class TargetListFragment extends ListFragment {

  private final ArrayList<BaseTarget> targets = new ArrayList<BaseTarget>();
  private TargetListAdapter adapter = null;
  private LocalBroadcastManager broadcastManager = null;
  private IntentFilter filter = null;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshTargets();
    }
  };

  public TargetListFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    int mode = getArguments() != null ? getArguments().getInt("mode", 0) : 0;
    broadcastManager = LocalBroadcastManager.getInstance(getActivity());

    filter = new IntentFilter();
    filter.addAction("com.talratec.android.target.ADD");
    filter.addAction("com.talratec.android.target.REMOVE");
    filter.addAction("com.talratec.android.target.LOC_UPDATE");
    filter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
    filter.addAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA");

    if (adapter == null) {
      adapter = new TargetListAdapter(getActivity(), targets, mode, getActivity().getClass().getName());
      setListAdapter(adapter);
    }
  }

  private void refreshTargets() {
    TargetService ts = TRSWApplication.getTargetService();
    // without the service the list keeps its contents
    if (ts != null && adapter != null) {
      targets.clear();
      targets.addAll(ts.getTargetManager().getTargetsWithSelf());
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    broadcastManager.registerReceiver(receiver, filter);
    refreshTargets();
  }

  @Override
  public void onPause() {
    broadcastManager.unregisterReceiver(receiver);
    super.onPause();
  }
}
