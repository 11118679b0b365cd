/*
 * Shows saved trainings as a list of Bundles and lets the user remove one. onCreate asks a service
 * to load the trainings, and the results arrive as local broadcasts. The receiver built in
 * onActivityCreated turns these into adapter updates while it is registered between onResume and
 * onPause. Tapping a row opens a TrainingInfoDialog; confirming there opens a yes/no dialog, whose
 * yes path starts the removal service and drops the row from the adapter at once.
 */
package com.talratec.android.tracker.targetinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.TrainingInfoDialog;
import com.talratec.android.tracker.target.intents.LoadTrainingsIntent;
import com.talratec.android.tracker.target.intents.RemoveTrainingIntent;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrainingListFragment extends ListFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Created with the fragment and kept across configuration changes by setRetainInstance, so the
	 * loaded rows survive a recreated activity.
	 */
	final TrainingAdapter adapter = new TrainingAdapter();
	private ListView listView;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	private BroadcastReceiver receiver = null;
	private IntentFilter intentFilter;
	
	public TrainingListFragment() {
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().startService(new LoadTrainingsIntent(getActivity()));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		
		// Only these three actions reach the receiver. onResume runs after this method, so the
		// filter and the receiver are both set before they are registered there.
		this.intentFilter = new IntentFilter();
		this.intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_LOAD_TRAININGS");
		this.intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_ADD_TRAINING");
		this.intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_TRAINING");
		
		this.listView = getListView();
		setListAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action string is mapped to a numeric code through
				// TrackerConstants.actionCodes. Actions missing from that map give null and are
				// ignored, as are codes not listed in the switch.
				Integer actionCode = TrackerConstants.actionCodes.get(intent.getAction());
				
				if(actionCode != null) {
					switch(actionCode) {
						case 145:
							// Replaces the adapter's list with the list carried in the intent, so
							// later add and remove calls change that list.
							adapter.setItems((List<Bundle>) intent.getSerializableExtra("trainings"));
							break;
						case 144:
							adapter.addItem(intent.getBundleExtra("trainingData"));
							break;
						case 147:
							adapter.removeAllItems();
							break;
					}
				}
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialogs below capture this same Bundle instance, which is what lets removeItem find
		// it in the adapter's list later.
		final Bundle bundle = adapter.getBundle(position);
		
		TrainingInfoDialog dialog = TrainingInfoDialog.newInstance(	getString(R.string.general_training),
																			getString(R.string.general_description),
																			getString(R.string.general_remove),
																			getString(R.string.general_cancel),
																			bundle, bundle.getBoolean("isLocator"));
		
		dialog.setListener(new EditResultListener() {
			@Override
			public void onTextConfirmed(String text, String description) {
				MultiChoiceDialogFragment dialog =
						MultiChoiceDialogFragment.newInstance(getString(R.string.general_remove),
																		getString(R.string.general_training_remove),
																		getString(R.string.general_yes),
																		getString(R.string.general_no));
				
				dialog.setListener(new TrackingCallback() {
					@Override
					public void onStart() {
						// Starts the service with the training's localId, then removes the row
						// locally so the list updates without waiting for a broadcast.
						getActivity().startService(new RemoveTrainingIntent(getActivity(), bundle.getInt("localId")));
						adapter.removeItem(bundle);
					}
					
					@Override
					public void onFinish() {}
				});
				
				dialog.show(getFragmentManager(), "RemoveTrainingDialog");
			}
		});
		
		dialog.show(getFragmentManager(), "TrainingCompeletedDialog");
	}
	
	final class TrainingAdapter extends BaseAdapter {
		
		List<Bundle> items = new ArrayList<Bundle>();
		
		/**
		 * Prints the time, a line break, then the day, month and year, using the device's default
		 * time zone.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm\ndd.MM.yyyy");
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bundle item = items.get(position);
			
			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_message, parent, false);
			}
			
			final TextView title = (TextView)convertView.findViewById(R.id.textView_title);
			title.setText(item.getString("areaDescription"));
			
			final TextView description = (TextView)convertView.findViewById(R.id.textView_description);
			//@formatter:off
			TRSWApplication.getUnitSettings();
			// Each row's description joins four parts with commas: formatted duration, distance,
			// maxDistance and bark duration. Both distance values are divided by 1000 and shown
			// with two decimals, e.g. 1234.0 gives 1.23, followed by the unit name from the unit
			// settings.
			final String timeSpent = MeasureUtils.formatHms(item.getInt("duration"));
			final String distance = String.format("%.2f", (item.getDouble("distance") / 1000.0));
			final String distanceUnit = TRSWApplication.getUnitSettings().distanceUnit();
			final String averageSpeed = String.format("%.2f", (item.getDouble("maxDistance") / 1000.0));
			final String averageSpeedUnit = TRSWApplication.getUnitSettings().distanceUnit();
			TRSWApplication.getUnitSettings();
			final String barkTime = MeasureUtils.formatHms(item.getInt("barkDuration"));
			
			description.setText(	timeSpent + ", "
											+ distance + " " + distanceUnit + ", "
											+ averageSpeed + " " + averageSpeedUnit + ", "
											+ barkTime);
			//@formatter:on
			final TextView time = (TextView)convertView.findViewById(R.id.textView_time);
			
			// startTime is read as seconds. The long literal makes the product a long, so it
			// cannot overflow int; e.g. 90 gives 90000 milliseconds for the Date.
			String sTime = item.getInt("startTime") * 1000l + "";
			long unix = Long.parseLong(sTime);
			Date date = new Date(unix);
			
			time.setText(dateFormat.format(date));
			
			return convertView;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return getBundle(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void setItems(List<Bundle> list) {
			this.items = list;
			notifyDataSetChanged();
		}
		
		public Bundle getBundle(int position) {
			return items.get(position);
		}
		
		public void removeAllItems() {
			items.clear();
			notifyDataSetChanged();
		}
		
		public void removeItem(Bundle bundleToRemove) {
			// List.remove matches by equals, which for Bundle is identity, so only the exact
			// instance returned by getBundle is removed. An unknown bundle leaves the list
			// unchanged but still triggers a redraw.
			items.remove(bundleToRemove);
			notifyDataSetChanged();
		}
		
		public void addItem(Bundle item) {
			items.add(item);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		// Unregistering here pairs with registering in onResume, so broadcasts sent while the
		// fragment is paused do not reach the adapter.
		broadcastManager.unregisterReceiver(receiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		broadcastManager.registerReceiver(receiver, intentFilter);
	}
	
}
