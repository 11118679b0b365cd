/*
 * Shows one tracker target's live tracking and alarm actions as an expandable list, builds each
 * action's dialog, and hands the user's choice to a listener object. onCreate looks up the target
 * from the "targetId" extra and adds a group only when the target service reports the matching
 * capability. It records numeric codes beside the titles so a click maps from list positions to a
 * dialog. The adapter reads the same title list and map that onCreate fills. Login results and
 * broadcasts close the progress dialog started in onActivityResult.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.protocols.TTP.TtpTexts;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackingsAndAlarmsActivity extends BaseFragmentActivity {

	
	/**
	 * Target resolved from the "targetId" extra. It stays null when the target service is missing
	 * or the id is unknown, and every group-building branch checks that.
	 */
	TrackerBase target = null;
	/**
	 * Profile of the target, looked up by its profile id. showStartSmsTrackingDialog reads its
	 * allowed intervals.
	 */
	TargetProfile targetSettings = null;
	
	private ExpandableListView listView;
	private ExpandableAdapter listAdapter;
	/**
	 * Group titles in display order. A group's list position is the index into groupCodes.
	 */
	private List<String> groupTitles; //like "Live Tracking", "Geofence Alarm" etc..
	/**
	 * Maps each group title to its child titles. The adapter looks children up by title, so two
	 * groups with the same title would share one entry.
	 */
	private HashMap<String, List<String>> childTitles; //like "Start LiveTracking", "Stop LiveTracking" etc.. must be in each group title
	/**
	 * Maps a group code to its child action codes in display order, for example 4 to [7, 8].
	 * onChildClick switches on these codes.
	 */
	private HashMap<Integer, List<Integer>> childCodes;
	/**
	 * Group codes in the same order as groupTitles. This translates an on-screen group position
	 * into the key for childCodes.
	 */
	private ArrayList<Integer> groupCodes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_tracking_and_alarms));
		TargetService targetService = TRSWApplication.getTargetService();
		if (targetService != null){
			// A missing extra gives -1, which is passed to the lookup like any other id.
			target = (TrackerBase) targetService.findTargetById(getIntent().getIntExtra("targetId", -1));
		
			if (target != null) {
				targetSettings = targetService.getTargetType(target.getProfileId());
			}
			else{
				
				// finish() does not return, so the rest of onCreate still runs. All group branches
				// below check target, so the list is built empty.
				finish();
			}
		}

		listView = (ExpandableListView) findViewById(R.id.lvExp);

		//Initialization
		groupTitles = new ArrayList<>(); 
		childTitles = new HashMap<>();
		childCodes = new HashMap<>();
		groupCodes = new ArrayList<>();
		//LiveTracking is created if target supports
		if(TRSWApplication.getTargetService() != null && target != null && (TRSWApplication.getTargetService().supportsCapability(target, 2) || TRSWApplication.getTargetService().supportsCapability(target, 3))){
			List<Integer> lstTempC = new ArrayList<>();
			List<String> lstTemp = new ArrayList<>(); 
			groupTitles.add(getString(R.string.general_live_tracking));
			lstTemp.add(getString(R.string.general_start_live_tracking));
			lstTempC.add(1);
			lstTemp.add(getString(R.string.general_stop_live_tracking));
			lstTempC.add(2);
			childTitles.put(getString(R.string.general_live_tracking), lstTemp);
			childCodes.put(1, lstTempC);
			groupCodes.add(1);
			
		}
		// Profile 45 gets neither the bark/geofence groups nor the point group. No null check on
		// the service is needed here: target is only non-null when the service was found.
		if (target != null && target.getProfileId() != 45){
			//Bark Alarm is created if target supports
			if(TRSWApplication.getTargetService().supportsCapability(target, 7) || TRSWApplication.getTargetService().supportsCapability(target, 8)){
				List<String> lstTemp = new ArrayList<>(); 
				List<Integer> lstTempC = new ArrayList<>();
				groupTitles.add(getString(R.string.general_bark_alarm));
				lstTemp.add(getString(R.string.general_set_bark_alarm));
				lstTempC.add(7);
				lstTemp.add(getString(R.string.general_stop_bark_alarm));
				lstTempC.add(8);
				childTitles.put(getString(R.string.general_bark_alarm), lstTemp);
				// Group code 4 is added before geofence code 3, so bark appears above geofence.
				// Group codes are keys, not positions.
				childCodes.put(4, lstTempC);
				groupCodes.add(4);
				
				//Geofence alarm is created together with the bark alarm
				List<String> lstTemp2 = new ArrayList<>(); 
				List<Integer> lstTemp2C = new ArrayList<>(); 
				groupTitles.add(getString(R.string.general_geofence_alarm));
				lstTemp2.add(getString(R.string.general_set_geofence_alarm));
				lstTemp2C.add(5);
				lstTemp2.add(getString(R.string.general_stop_area_alarm));
				lstTemp2C.add(6);
				childTitles.put(getString(R.string.general_geofence_alarm), lstTemp2);
				childCodes.put(3, lstTemp2C);
				groupCodes.add(3);
				
			}
			if(TRSWApplication.getTargetService().supportsCapability(target, 32)){
				List<String> lstTemp = new ArrayList<>(); 
				List<Integer> lstTempC = new ArrayList<>(); 
				groupTitles.add(getString(R.string.general_point_alarm));
				lstTemp.add(getString(R.string.general_set_pointer_alarm));
				lstTempC.add(9);
				lstTemp.add(getString(R.string.general_stop_pointer_alarm));
				lstTempC.add(10);
				childTitles.put(getString(R.string.general_point_alarm), lstTemp);
				// Group code 5 maps to the point alarm's set and stop codes 9 and 10.
				childCodes.put(5, lstTempC);
				groupCodes.add(5);
				
			}
		}
		// The adapter receives these same list and map instances. Any change to groupTitles or
		// childTitles after this would show through the adapter.
		listAdapter = new ExpandableAdapter(TrackingsAndAlarmsActivity.this, groupTitles, childTitles);
		listView.setAdapter(listAdapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Worked case: if the live tracking group is present, groupPosition 1 gives code
				// 4, and childPosition 0 in [7, 8] gives 7. That opens the bark alarm dialog.
				// Without live tracking, the same bark group sits at position 0.
				int groupCode = groupCodes.get(groupPosition);
				int childCode = childCodes.get(groupCode).get(childPosition);
				
				switch (childCode) {
				case 1://liveTracking
					if(TRSWApplication.getTargetService().supportsCapability(target, 3) || TRSWApplication.getTargetService().supportsCapability(target, 2)){
						// The duration arrays come in pairs: the Values arrays hold the numbers,
						// the others hold the labels at the same indexes.
						String[] durationArr = getResources().getStringArray(R.array.rttDurationValues);
						String[] durationSelectArr = getResources().getStringArray(R.array.rttDuration);
						String[] intervalArr;
						String[] intervalSelectArr;
						KeyValueStore testConfig =TRSWApplication.getTestConfig();
						
						// An "rtt_tracking_interval_values" key in the test config puts its
						// comma-separated seconds ahead of the default intervals. This branch
						// skips the per-profile override below.
						if (testConfig != null && testConfig.containsKey("rtt_tracking_interval_values")){
							try{
								String customIntervalArr[] = testConfig.get("rtt_tracking_interval_values").split(",");
								String defaultIntervalArr[] = getResources().getStringArray(R.array.rttIntervalValues);
								String defaultIntervalSelectArr[] = getResources().getStringArray(R.array.rttInterval);
								// Example: custom "5,10" with defaults ["30","60"] gives values
								// ["5","10","30","60"]. The labels read "5 s", "10 s", then the
								// default labels.
								intervalArr = new String[customIntervalArr.length + defaultIntervalArr.length];
								intervalSelectArr = new String[customIntervalArr.length + defaultIntervalSelectArr.length];
								
								for (int i = 0; i < customIntervalArr.length; i++) {
									intervalArr[i] = customIntervalArr[i];
									intervalSelectArr[i] = customIntervalArr[i] + " s";
								}
								for (int i = 0; i < defaultIntervalArr.length; i++){
									intervalArr[customIntervalArr.length + i] = defaultIntervalArr[i];
									intervalSelectArr[customIntervalArr.length + i] = defaultIntervalSelectArr[i];
								}
							}
							catch (Exception e){
								intervalArr = getResources().getStringArray(R.array.rttIntervalValues);
								intervalSelectArr = getResources().getStringArray(R.array.rttInterval);
							}
						}
						else{
							intervalArr = getResources().getStringArray(R.array.rttIntervalValues);
							intervalSelectArr = getResources().getStringArray(R.array.rttInterval);
							// Profiles 43 and 34 replace both interval and duration arrays with
							// their own set.
							if (target.getProfileId() == 43 || target.getProfileId() == 34){
								intervalArr = getResources().getStringArray(R.array.rttIntervalValuesSuperBoazuG);
								intervalSelectArr = getResources().getStringArray(R.array.rttIntervalSuperBoazuG);
								durationArr = getResources().getStringArray(R.array.rttDurationValuesSuperBoazuG);
								durationSelectArr = getResources().getStringArray(R.array.rttDurationSuperBoazuG);
								
							}
						}
						showStartLiveTrackingDialog(intervalArr, intervalSelectArr, durationArr, durationSelectArr);
					}
					else if(TRSWApplication.getTargetService().supportsCapability(target, 4)){
						showStartSmsTrackingDialog();
					}
					
					
					break;
				case 2://stop live tracking
					showStopLiveTrackingDialog();
					break;
				case 3://start SMS live tracking
					showStartSmsTrackingDialog();
					break;
				case 4://stop SMS live tracking
					showStopSmsTrackingDialog();
					break;
				case 5://start Geofence alarm
					
					TargetService trs = TRSWApplication.getTargetService();
					
					ArrayList<Integer> lstUserLocIds = new ArrayList<Integer>();
					// lstUserLocIds collects the centre choices the geofence dialog can offer, in
					// display order: target position (4), stored map point (2), own position (3).
					if (target != null && target.getLocation() != null && target.getLocation().isAvailable()) {
						lstUserLocIds.add(4);
					}

					// Preference mode 0 is Context.MODE_PRIVATE.
					SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("GeneralPreferences", 0);
					int lastReqPointCoordSys = sharedPreferences.getInt("mapLastReqPointCoordSys", -1);
					// NaN and -1 are the "never stored" defaults. A point is offered only when all
					// three values were saved and the rebuilt GeoPoint is valid.
					float lastReqPointLat = sharedPreferences.getFloat("mapLastReqPointLat", Float.NaN);
					float lastReqPointLon = sharedPreferences.getFloat("mapLastReqPointLon", Float.NaN);
					
					if (!Float.isNaN(lastReqPointLat) && !Float.isNaN(lastReqPointLon) && lastReqPointCoordSys != -1) {
					    GeoPoint lastReqPointPoin = new GeoPoint(lastReqPointCoordSys, lastReqPointLat, lastReqPointLon);
					    if(lastReqPointPoin.isValid())
					        lstUserLocIds.add(2);
					}	
					// Id 3 depends on the repository's own location, not the target's. It is added
					// only when that location exists and is available.
					if (trs != null && trs.getTargetRepository().getLocation() != null && trs.getTargetRepository().getLocation().isAvailable()) { // its current location
						lstUserLocIds.add(3);
					}

					showGeofenceAlarmDialog(lstUserLocIds);
					
					break;
				case 6://stop area alarm
					showStopGeofenceAlarmDialog();
					break;
				case 7://set Bark alarm
					showBarkAlarmDialog();
					break;
				case 8://stop Bark Alarm
					showStopBarkAlarmDialog();
					break;
					
				case 9://point alarm
					showPointAlarmDialog();
					break;
				
				case 10:
					showStopPointAlarmDialog();
					break;

				default:
					break;
				}
				// Every child click counts as handled, including codes with no case.
				return true;
			}

		});
		
		//Filtering Intents
		intentFilter.addAction("com.talratec.android.live.LOGIN");
		// Adds login and relogin actions to the inherited intentFilter. The resulting broadcasts
		// arrive through handleBroadcast.
		intentFilter.addAction("com.talratec.android.live.RELOGIN");
	}
	
	/**
	 * The value arrays must parse as integers and line up index for index with their label arrays.
	 * The listener gets both so it can turn spinner positions back into numbers.
	 */
	void showStartLiveTrackingDialog(String[] intervalArr, String[] intervalSelectArr, String[] durationArr, String[] durationSelectArr) {
		TrackingAlarmDialog dtd = TrackingAlarmDialog.newInstance(getString(R.string.general_live_tracking), getString(R.string.general_interval), getString(R.string.general_duration), intervalSelectArr, durationSelectArr, getString(R.string.general_training_start), getString(R.string.general_cancel), null);
		dtd.setListener(new TrackingsAndAlarmsActivityLiveTrackingListener(this, intervalArr, durationArr, intervalSelectArr, durationSelectArr));
		// Stored parameters for this address with kind 4: index 0 is matched against interval
		// values, index 1 against duration values. If a value occurs twice, the last match is
		// selected.
		int[] trackingParameters = TRSWApplication.getTargetService().getTargetManager().getTrackingParameters(target.getAddress(), 4);
		if (trackingParameters != null) {
			for (int i = 0; i < intervalArr.length; i++) {
				if (Integer.parseInt(intervalArr[i]) == trackingParameters[0])
					dtd.setSelection(1, i);
			}
			for (int i = 0; i < durationArr.length; i++) {
				if (Integer.parseInt(durationArr[i]) == trackingParameters[1])
					dtd.setSelection(2, i);
			}
		} else {
			// With nothing stored, the interval spinner starts at index 2 and the duration spinner
			// at index 3. The arrays therefore need at least three and four entries.
			dtd.setSelection(1, 2);
			dtd.setSelection(2, 3);
		}
		// Selections are set before initViews, and the interval spinner listener is attached after
		// it. Keep that order when adding spinner logic.
		dtd.initViews(this);
		dtd.getSpinner(1).setOnItemSelectedListener(new TrackingsAndAlarmsActivityLiveIntervalListener(this, intervalArr, dtd));
		showFragmentOrDefer(dtd, "startLiveTrackingDialog");
	}
	
	void showStartSmsTrackingDialog() {
		// These one-element arrays act as mutable holders shared with the interval listener.
		// durPeriodValues stays -1 here, and durDurationValues takes the stored duration when
		// there is one.
		int[] durDurationValues = {-1};
		int[] durPeriodValues = {-1};
		// Kind 1 parameters for this address. When present, index 0 is the current interval in
		// seconds, used to preselect the matching entry.
		int[] trackingParameters = TRSWApplication.getTargetService().getTargetManager().getTrackingParameters(target.getAddress(), 1);
		int currentInterval;
		if (trackingParameters != null) {
			currentInterval = trackingParameters[0];
			durDurationValues[0] = trackingParameters[1];
		} else {
			currentInterval = -1;
		}
		long[] allowedSmsTrackingIntervals = targetSettings.getIntervals();
		String[] smsTrackingIntervalNames = new String[allowedSmsTrackingIntervals.length];
		int intervalSelected = -1;
		for (int i = 0; i < allowedSmsTrackingIntervals.length; i++) {
			// Only an exact match in seconds is preselected. Otherwise the dialog keeps its own
			// default position.
			if (allowedSmsTrackingIntervals[i] == currentInterval) {
				intervalSelected = i;
			}
			// Labels use integer division. 900 s gives "15 minutes", 7200 s gives "2 hours", and
			// 5400 s gives "1 hours" because the half hour is dropped.
			if (allowedSmsTrackingIntervals[i] < 3600) {
				smsTrackingIntervalNames[i] = String.valueOf(allowedSmsTrackingIntervals[i] / 60) + " " + getString(R.string.general_minutes);
			} else {
				smsTrackingIntervalNames[i] = String.valueOf(allowedSmsTrackingIntervals[i] / 60 / 60) + " " + getString(R.string.general_hours);
			}
		}
		// The duration list is null, so only the interval spinner is filled from these names.
		TrackingAlarmDialog dialog = TrackingAlarmDialog.newInstance(getString(R.string.general_tracking_sms),getString(R.string.general_interval), getString(R.string.general_duration), smsTrackingIntervalNames, null, getString(R.string.general_training_start), getString(R.string.general_cancel), null);
		dialog.setListener(new TrackingsAndAlarmsActivitySmsTrackingListener(this));
		if (intervalSelected != -1)
			dialog.setSelection(1, intervalSelected);
		dialog.initViews(this);
		dialog.getSpinner(1).setOnItemSelectedListener(new TrackingsAndAlarmsActivitySmsIntervalListener(this, durDurationValues, durPeriodValues, dialog));
		showFragmentOrDefer(dialog, "startSMSTrackingDialog");
	}
	
	private void showStopLiveTrackingDialog() {
		// Confirmation dialogs like this one pass a title, a message naming the target, and
		// positive and negative labels. The listener acts on the answer.
		MultiChoiceDialogFragment dialogStopRTT = MultiChoiceDialogFragment.newInstance(
				getString(R.string.general_stop_tracking), 
				getString(R.string.confirm_stop_rtt_tracking, target.getName()), 
				getString(R.string.general_ok), 
				getString(R.string.general_no));
		dialogStopRTT.setListener(new TrackingsAndAlarmsActivityStopLiveTrackingListener(this));
		showFragmentOrDefer(dialogStopRTT, "alertDialogConfirmStopRTTTracking");
	}
	
	private void showStopSmsTrackingDialog() {
		MultiChoiceDialogFragment dialogStopSMSTracking = MultiChoiceDialogFragment.newInstance(
				getString(R.string.general_stop_sms_tracking), 
				getString(R.string.confirm_stop_sms_tracking, target.getName()), 
				getString(R.string.general_ok), 
				getString(R.string.general_no));
		dialogStopSMSTracking.setListener(new TrackingsAndAlarmsActivityStopSmsTrackingListener(this));
		showFragmentOrDefer(dialogStopSMSTracking, "alertDialogConfirmStopSMSTracking");
	}
	
	private void showGeofenceAlarmDialog(ArrayList<Integer> lstUserLocIds) {
		// userLocNames, userRadNames and userRadSelNames are read from resources and given to the
		// listener, which maps chosen positions back to values.
		final String userLocNames[] = getResources().getStringArray(R.array.geofenceIntervalValues);
		final int userRadNames[] = getResources().getIntArray(R.array.GeofenceRadiusValues);
		final String userRadSelNames[] = getResources().getStringArray(R.array.GeofenceRadiusNames);
		final TargetService fTargetService = TRSWApplication.getTargetService();

		// userLocSelectNames runs parallel to lstUserLocIds, so position i in the centre spinner
		// means the id at lstUserLocIds.get(i). For example, ids [4, 3] give the target-location
		// and my-location labels.
		String userLocSelectNames[] = new String[lstUserLocIds.size()];
		for(int i = 0 ; i < lstUserLocIds.size(); i++){
			switch(lstUserLocIds.get(i)){
			case 1:
				String pointStr = null;
				GeoPoint point = CoordinateConverter.toWgs84(null);
				if (point.isValid())
					pointStr = CoordinateConverter.formatCoordinate(point, 2);

				userLocSelectNames[i] = pointStr;
				break;
			case 2:
				userLocSelectNames[i] = getString(R.string.general_to_cursor_location);
				break;
			case 3:
				userLocSelectNames[i] = getString(R.string.general_to_my_location);
				break;
			case 4:
				// The target's name is inserted into the label.
				userLocSelectNames[i] = getString(R.string.general_to_shown_target_location, target.getName());
				break;
			default:
					break;
			}
		}
		// A copy of the radius labels is handed to the dialog, so the dialog does not hold the
		// resource array itself.
		String[] names = (String[]) userRadSelNames.clone();
		SpinnerDialog dialog2 = SpinnerDialog.newThreeLists(getString(R.string.general_set_geofence_alarm),getString(R.string.general_geofence_alarm_interval), getString(R.string.general_geofence_area_center_coordinates), getString(R.string.general_geofence_area_radius), getResources().getStringArray(R.array.GeofenceInterval), userLocSelectNames, names, getString(R.string.general_ok), getString(R.string.general_cancel));
		// The listener receives lstUserLocIds so the chosen centre position can be turned back
		// into its id.
		dialog2.setListener(new TrackingsAndAlarmsActivityGeofenceAlarmListener(this, userLocNames, lstUserLocIds, null, fTargetService, -1, userRadNames));
		showFragmentOrDefer(dialog2, "setGeofenceAlarmDialog");
	}
	
	private void showStopGeofenceAlarmDialog() {
		MultiChoiceDialogFragment dialogStopArea = MultiChoiceDialogFragment.newInstance(
				getString(R.string.general_stop_area_alarm), 
				getString(R.string.confirm_stop_geofence_alarm, target.getLabel()), 
				getString(R.string.general_ok), 
				getString(R.string.general_no));
		dialogStopArea.setListener(new TrackingsAndAlarmsActivityStopGeofenceAlarmListener(this));
		showFragmentOrDefer(dialogStopArea, "alertDialogConfirmStopGeofenceAlarm");
	}
	
	private void showBarkAlarmDialog() {
		// Unlike the live tracking dialog, the bark dialog puts duration first and interval
		// second, and it sets no preselection or spinner listener.
		TrackingAlarmDialog dialog3 = TrackingAlarmDialog.newInstance(getString(R.string.general_bark_alarm), getString(R.string.general_duration), getString(R.string.general_interval), getResources().getStringArray(R.array.barkDuration), getResources().getStringArray(R.array.barkInterval), getString(R.string.general_start), getString(R.string.general_cancel), null);
		dialog3.setListener(new TrackingsAndAlarmsActivityBarkAlarmListener(this));
		showFragmentOrDefer(dialog3, "setBarkAlarmDialog");
	}
	
	private void showStopBarkAlarmDialog() {
		MultiChoiceDialogFragment dialogStopBark = MultiChoiceDialogFragment.newInstance(
				getString(R.string.general_stop_bark_alarm), 
				getString(R.string.confirm_stop_bark_alarm, target.getLabel()), 
				getString(R.string.general_ok), 
				getString(R.string.general_no));
		dialogStopBark.setListener(new TrackingsAndAlarmsActivityStopBarkAlarmListener(this));
		showFragmentOrDefer(dialogStopBark, "alertDialogConfirmStopBarkAlarm");
	}
	
	private void showPointAlarmDialog() {
		// The first list is movement levels and the second is pointing durations. Selections are
		// left at the dialog's defaults.
		TrackingAlarmDialog dialog4 = TrackingAlarmDialog.newInstance(getString(R.string.general_point_alarm), getString(R.string.general_movement), getString(R.string.general_duration), getResources().getStringArray(R.array.movementLevel), getResources().getStringArray(R.array.pointingDuration), getString(R.string.general_start), getString(R.string.general_cancel), null);
		dialog4.setListener(new TrackingsAndAlarmsActivityPointAlarmListener(this));
		showFragmentOrDefer(dialog4, "setPointAlarmDialog");
	}
	
	private void showStopPointAlarmDialog() {
		MultiChoiceDialogFragment dialogStopPointNavigation = MultiChoiceDialogFragment.newInstance(
				getString(R.string.general_stop_pointer_alarm), 
				getString(R.string.confirm_stop_point_tracking, target.getLabel()), 
				getString(R.string.general_ok), 
				getString(R.string.general_no));
		dialogStopPointNavigation.setListener(new TrackingsAndAlarmsActivityStopPointAlarmListener(this));
		showFragmentOrDefer(dialogStopPointNavigation, "alertDialogConfirmStopPointAlarm");
	}
	
	/**
	 * Static, with the activity passed in, so listener objects holding the activity can raise this
	 * confirmation. The positions and arrays pass unchanged to the confirm listener.
	 */
	static void showConfirmStartRttTrackingDialog(TrackingsAndAlarmsActivity activity, int intervalPosition, int durationPosition, String[] intervalValues, String[] durationValues, String[] intervalNames, String[] durationNames) {
		MultiChoiceDialogFragment dialogConfirmStart = MultiChoiceDialogFragment.newInstance(
				activity.getString(R.string.general_warning), 
				activity.getString(R.string.general_confirm_start_rtt_tracking), 
				activity.getString(R.string.general_start), 
				activity.getString(R.string.general_not_start));
		dialogConfirmStart.setListener(new TrackingsAndAlarmsActivityConfirmStartLiveTrackingListener(activity, intervalPosition, durationPosition, intervalValues, durationValues, intervalNames, durationNames));
		activity.showFragmentOrDefer(dialogConfirmStart, "alertDialogConfirmStartRTTTracking");
	}
	
	/**
	 * The option value goes to the hint listener unchanged, so the answer can be tied to the power
	 * mode that produced the message.
	 */
	static void showBatterySavingHintDialog(TrackingsAndAlarmsActivity activity, String message, int option) {
		MultiChoiceDialogFragment dialogHint = MultiChoiceDialogFragment.newInstance(
				activity.getString(R.string.general_hint), 
				message, 
				activity.getString(R.string.general_yes), 
				activity.getString(R.string.general_no),
				R.drawable.action_about);
		dialogHint.setListener(new TrackingsAndAlarmsActivityBatterySavingHintListener(activity, option));
		activity.showFragmentOrDefer(dialogHint, "alertDialogShowBatterySavingInfo");
	}
	
	/**
	 * Options 0, 1, 3, 4 and 5 each return a text. Every other value, 2 included, returns null, so
	 * callers must handle a missing message.
	 */
	static String powerModeMessage(int option) {
		switch (option) {
		case 0:
			return TtpTexts.first();
		case 1:
			return TtpTexts.second();
		case 3:
			return TtpTexts.third();
		case 4:
			return TtpTexts.fourth();
		case 5:
			return TtpTexts.fifth();
		default:
			return null;
		}
	}
	
	/**
	 * Read-only adapter over the activity's title list and title-to-children map. Positions come
	 * straight from that list, and ids are just the positions.
	 */
	final class ExpandableAdapter extends BaseExpandableListAdapter {

		private final Context context;
		private final List<String> groups; //Fixed Groups
		private final HashMap<String, List<String>> childMap; //Fixed Childs

		ExpandableAdapter(final Context context, final List<String> groups, final HashMap<String, List<String>> childMap) {
			this.context = context;
			this.groups = groups;
			this.childMap = childMap;
		}

		@Override
		public final Object getChild(final int groupPosition, final int childPosition) {

			// Looks up the group's title, then that title's child list. A title without an entry
			// in the map would throw here.
			return childMap.get(groups.get(groupPosition)).get(childPosition);
		}

		@Override
		public final long getChildId(final int groupPosition, final int childPosition) {

			// Ids are positions and hasStableIds returns false, so the list does not rely on ids
			// staying the same across changes.
			return childPosition;
		}

		@Override
		public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {

			final String child = (String) getChild(groupPosition, childPosition);

			// Reuses a recycled row when one is given and inflates a new one otherwise. Only the
			// text is replaced.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.expandable_list_item, null);
			}

			final TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

			txtListChild.setText(child);
			return convertView;
		}

		@Override
		public final int getChildrenCount(final int groupPosition) {

			// Child count comes from the same title-keyed lookup as getChild, so both assume every
			// group title has an entry.
			return childMap.get(groups.get(groupPosition)).size();
		}

		@Override
		public final Object getGroup(final int groupPosition) {

			return groups.get(groupPosition);
		}

		@Override
		public final int getGroupCount() {

			return groups.size();
		}

		@Override
		public final long getGroupId(final int groupPosition) {

			return groupPosition;
		}

		@Override
		public final View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {

			final String headerTitle = (String) getGroup(groupPosition);

			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.expandable_list_group, null);
			}

			final TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
			// Group headers are made bold on every bind, so a recycled row looks the same either
			// way.
			lblListHeader.setTypeface(null, Typeface.BOLD);

			lblListHeader.setText(headerTitle);
			return convertView;
		}

		@Override
		public final boolean hasStableIds() {

			return false;
		}

		@Override
		public final boolean isChildSelectable(final int groupPosition, final int childPosition) {

			// Children must stay selectable or onChildClick in onCreate would not be called.
			return true;
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Request code 1 continues the live login after the license step. Without an accepted
		// license it shows alert 12 instead.
		case 1:
			if (TRSWApplication.getLicenseManager().isLicenseAccepted()) {
				// The progress dialog shown here stays up until handleBroadcast receives action
				// 200 or 212.
				showProgressDialog(getString(R.string.progress_live_logging_in));
				Bundle b = TRSWApplication.getTargetService().getTargetExtras();
				// With no target extras, this first asks the service for the device user name with
				// the license key. Otherwise it logs in with the extras and stores "livePref" as
				// true.
				if (b == null || b.size() <= 0) {
					startService(new GetDeviceUserNameIntent(this, null, TRSWApplication.getLicenseManager().getLicenseKey(), "MC"));
				} else {
					SharedPreferences prefs = getSharedPreferences("GeneralPreferences", 0);
					startService(new LoginIntent(this, b));
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("livePref", true);
					edit.apply();
				}
			} else {
				startActivity(new AlertIntent(this, 12));
			}
			break;
		}
	}


	@Override
	public final boolean handleBroadcast(int action, Context context, Intent intent) {
		// The base class handles broadcasts first. This activity only looks at actions the base
		// class did not handle.
		if (!super.handleBroadcast(action, context, intent)) {
			switch (action) {
			// Actions 200 and 212 both only dismiss the login progress dialog and count as
			// handled.
			case 200:
			case 212:
				dismissProgress();
				return true;
			}
			return false;
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation goes back to TargetOptionsActivity with CLEAR_TOP, which removes
		// activities above it. finish() then closes this one too.
		if (item.getItemId() == android.R.id.home) {
			Intent i = new Intent(this, TargetOptionsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
}
