/*
 * Shows four fixed message categories, and a click opens MessagesListActivity with the category's
 * type code in the "msgtype" extra. The titles come from string resources in a fixed order, and
 * onItemClick maps list positions 0 to 3 onto the codes 2, 4, 5 and 6.
 */
package com.talratec.android.tracker.targetinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.MessagesListActivity;

import java.util.ArrayList;

public class MessagesFragment extends ListFragment implements AdapterView.OnItemClickListener {
	private ArrayList<String> titles = null;
	private int selectedType = -1;
	private ArrayAdapter<String> adapter = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The instance is retained across configuration changes, but the title list and adapter
		// are still rebuilt each time this method runs.
		setRetainInstance(true);
		
		// This order must match the position-to-code switch in onItemClick.
		titles = new ArrayList<String>();
		titles.add(getString(R.string.general_messages_alarms));
		titles.add(getString(R.string.general_messages_location_messages));
		titles.add(getString(R.string.general_messages_setting_messages));
		titles.add(getString(R.string.general_messages_notifications));
		
		adapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_1, titles);
		
		setListAdapter(adapter);
		
		getListView().setAdapter(adapter);

		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Any other position leaves selectedType unchanged (-1 before the first click), and the
		// activity is still started with that value.
		switch(position) {
		case 0:
			selectedType = 2;
			break;
		case 1:
			selectedType = 4;
			break;
		case 2:
			selectedType = 5;
			break;
		case 3:
			selectedType = 6;
			break;
		}
		
		Intent msg_intent = new Intent(getActivity(), MessagesListActivity.class);
		msg_intent.putExtra("msgtype", selectedType);
		
		startActivity(msg_intent);
	}
}
