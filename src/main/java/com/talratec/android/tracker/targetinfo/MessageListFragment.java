package com.talratec.android.tracker.targetinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.activities.BaseFragmentActivity;
import com.talratec.android.tracker.activities.MessagesListActivity;
import com.talratec.android.tracker.msg.a.Message2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Outgoing tab of the messages screen: the sent device commands and the latest sent instant
 * message per recipient, newest first. A tap opens the message; the list is loaded on every resume
 * and again when messages are removed.
 */
public class MessageListFragment extends ListFragment implements AdapterView.OnItemClickListener {

  private final ArrayList<Message2> messages = new ArrayList<Message2>();
  private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
  private SimpleAdapter adapter = null;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.talratec.android.msg.LOAD_OUTGOING_MESSAGES".equals(intent.getAction())) {
        showMessages((List<Message2>) intent.getSerializableExtra("messages"));
      } else if (getActivity() != null) {
        // a message or all messages of a kind were removed
        getActivity().startService(MessagesListActivity.newLoadIntent(getActivity(), 7));
      }
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
        new String[] { "title", "desc" }, new int[] { android.R.id.text1, android.R.id.text2 });
    setListAdapter(adapter);
    getListView().setOnItemClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.talratec.android.msg.LOAD_OUTGOING_MESSAGES");
    filter.addAction("com.talratec.android.msg.REMOVE_MESSAGE");
    filter.addAction("com.talratec.android.msg.REMOVE_ALL_MESSAGES");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    getActivity().startService(MessagesListActivity.newLoadIntent(getActivity(), 7));
  }

  @Override
  public void onPause() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    super.onPause();
  }

  private void showMessages(List<Message2> list) {
    messages.clear();
    rows.clear();
    if (list != null) {
      messages.addAll(list);
      for (int i = 0; i < list.size(); i++) {
        rows.add(MessagesListActivity.createRow(list.get(i)));
      }
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position < 0 || position >= messages.size()) {
      return;
    }
    MessagesListActivity.openMessage((BaseFragmentActivity) getActivity(), messages.get(position));
  }
}
