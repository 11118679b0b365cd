package com.talratec.android.tracker.targetinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.target.ReviiriFolder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.ShowReviiriMarkersIntent;
import com.talratec.android.tracker.targetlist.TargetFolderListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * "All" tab of the target pager: one row per target kind, the book lists (row type 1024 plus the
 * list's observation_return_type: 2 observations, 1 spatial data, 3 the rescue points) and one
 * per Reviiri folder (row type 10, with its show-on-map box). A row opens TargetsSubActivity for
 * its kind, book list or folder (23).
 */
public class TargetTypeFragment extends ListFragment
    implements TargetFolderListAdapter.OnFolderCheckedListener, TargetFolderListAdapter.OnItemClickListener {

  private static final int[] KINDS = {1, 2, 4, 5, 6, 7, 1026, 1025, 1027};

  private final ArrayList<String> titles = new ArrayList<String>();
  private final ArrayList<Integer> types = new ArrayList<Integer>();
  private TargetFolderListAdapter adapter = null;
  private LocalBroadcastManager broadcastManager = null;
  private IntentFilter filter = null;
  private int mode = 0;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshRows();
    }
  };

  public TargetTypeFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mode = getArguments() != null ? getArguments().getInt("mode", 0) : 0;
    broadcastManager = LocalBroadcastManager.getInstance(getActivity());

    filter = new IntentFilter();
    filter.addAction("com.talratec.android.target.ACTION_TARGE_SEARCH_REVIIRI");
    filter.addAction("com.talratec.android.target.ACTION_TARGE_LOGOUT_REVIIRI");

    if (adapter == null) {
      adapter = new TargetFolderListAdapter(getActivity(), this, this, titles, types);
      setListAdapter(adapter);
    }
  }

  private void refreshRows() {
    if (adapter == null) {
      return;
    }
    titles.clear();
    types.clear();
    for (int kind : KINDS) {
      titles.add(getString(kindTitle(kind)));
      types.add(kind);
    }
    TargetService ts = TRSWApplication.getTargetService();
    List<ReviiriFolder> folders = ts != null ? ts.getMessagesService() : null;
    if (folders != null) {
      for (ReviiriFolder folder : folders) {
        titles.add(folder.getName());
        types.add(10);
      }
    }
    adapter.notifyDataSetChanged();
  }

  private static int kindTitle(int kind) {
    switch (kind) {
      case 1:
        return R.string.general_gps_locators;
      case 2:
        return R.string.general_friends;
      case 4:
        return R.string.general_waypoints;
      case 5:
        return R.string.general_routes;
      case 6:
        return R.string.general_lines;
      case 1026:
        return R.string.general_observations;
      case 1025:
        return R.string.general_spatial_data;
      case 1027:
        return R.string.general_rescue_points;
      default:
        return R.string.general_areas;
    }
  }

  @Override
  public void onItemClick2(int position) {
    Intent intent = new Intent(getActivity(), TargetsSubActivity.class);
    intent.putExtra("mode", mode);
    if (types.get(position) == 10) {
      intent.putExtra("targetType", 23);
      intent.putExtra("reviiriClub", titles.get(position));
    } else if (types.get(position) > 1024) {
      intent.putExtra("targetType", 1024);
      intent.putExtra("observation_return_type", types.get(position) - 1024);
      intent.putExtra("rescuePoints", types.get(position) == 1027);
    } else {
      intent.putExtra("targetType", types.get(position).intValue());
    }
    startActivity(intent);
  }

  @Override
  public void onFolderChecked(int position, boolean checked) {
    // the service stores the folder's flag and shows or hides its markers
    getActivity().startService(new ShowReviiriMarkersIntent(getActivity(), checked, titles.get(position)));
  }

  @Override
  public void onResume() {
    super.onResume();
    broadcastManager.registerReceiver(receiver, filter);
    refreshRows();
  }

  @Override
  public void onPause() {
    broadcastManager.unregisterReceiver(receiver);
    super.onPause();
  }
}
