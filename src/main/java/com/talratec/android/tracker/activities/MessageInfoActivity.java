/*
 * Shows the details of one SMS message as a list of title/description rows, with an optional
 * footer of action buttons. An outgoing message (type 7) is rendered at once from fields decoded
 * out of its text. Any other message is handed to a parsing service, and its rows are built only
 * when broadcast action 410 returns the parsed IncomingMessage. That broadcast also fixes the
 * message's content type, which picks the footer buttons, their labels and what onClick does. The
 * message and incomingMessage fields are shared by every method, so incomingMessage must be set
 * before buildInfoRows runs for the parsed rows to appear.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.msg.intents.ParseIncomingSMSIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.ProtocolUtils;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.intents.ShowOnMapIntent;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for clicks on both footer buttons itself; onClick tells them apart by view id.
 */
public class MessageInfoActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	/**
	 * The message on screen, taken from the "message" extra; onCreate finishes the activity when
	 * it is missing.
	 */
	SmsMessage2 message = null;
	/**
	 * Stays null until broadcast 410 delivers the parse result; buildInfoRows adds parsed-reply
	 * rows only when it is set.
	 */
	private IncomingMessage incomingMessage = null;
	private ListView listView;
	/**
	 * Backing list for the adapter; each rebuild replaces it with a new list instead of changing
	 * the old one.
	 */
	private ArrayList<Map<String,String>> infoRows = null;
	private SimpleAdapter adapter = null;
	/**
	 * Set only when the footer is inflated for one of the listed content types, so it stays null
	 * for the other types and for outgoing messages.
	 */
	private Button actionButton = null;
	private Button mapButton = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first so that getAppReady and the inherited intentFilter are
		// available below.
		super.onCreate(savedInstanceState);
		
        // check application state before creating GUI
        boolean appReady = getAppReady();
		// When the application is not ready, the method returns before any layout, list or message
		// is set, and those fields stay null.
		if (!appReady) {
            return;
        }

		setContentView(R.layout.list);		
        listView = (ListView) findViewById(android.R.id.list);
		// The message arrives as a Serializable extra and is cast; a missing extra gives null,
		// which closes the screen.
		message = (SmsMessage2) getIntent().getSerializableExtra("message");
		if (message == null) {
			finish();
			return;
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Opens the overflow menu on the toolbar right after it becomes the action bar.
        toolbar.showOverflowMenu();

        // enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (message.getTitle() != null)
			getSupportActionBar().setTitle(message.getTitle());
		
		// Adds the actions this screen reacts to onto the filter inherited from the base activity;
		// the parse result and the finish request come back through handleBroadcast.
		intentFilter.addAction("com.trackesw.android.msg.PARSE_SMS");
		intentFilter.addAction("com.talratec.android.msg.REMOVE_MESSAGE");
		
		// Only type 7 is shown directly. Every other type returns after starting the parse
		// service, so the list stays empty until broadcast 410 arrives.
		if (message.getMsgType() != 7){
			// parse incoming message
			Intent parseIntent = new ParseIncomingSMSIntent(this, message);
			startService(parseIntent);
			return;
		}
		else {
			// displaying outgoing message
			String[] from = {"title","desc"};
			// incomingMessage is still null here, so only the receiver row and the decoded
			// outgoing settings are built.
			infoRows = buildInfoRows();
			// The keys "title" and "desc" must match the keys written by createInfoRow; they map
			// onto the two text views of the built-in two-line item layout.
			adapter = new SimpleAdapter(this, infoRows, android.R.layout.simple_list_item_2, from, new int[]{android.R.id.text1, android.R.id.text2});
			listView.setAdapter(adapter);
		}	
	}
	
	/**
	 * The base class gets the broadcast first. If it reports the broadcast as handled, this method
	 * returns true without looking at the action.
	 */
	@Override
	public final boolean handleBroadcast(int action, Context context, Intent intent) {		
		if (!super.handleBroadcast(action, context, intent)){
			switch (action) {
	        case 410: {
	        	dismissProgress();
	        	// The parsed reply comes back as a Parcelable extra under "message"; if it is
	        	// absent, no footer is added, but the list is still rebuilt from the message
	        	// alone.
	        	incomingMessage = (IncomingMessage)intent.getParcelableExtra("message");
	            if (message != null && incomingMessage != null) {
	            	// Copying the parsed type into the message is what later drives the footer
	            	// choice, the button label and the onClick switch.
	            	message.setContentType(incomingMessage.getType());
	            
	            	// configure additional info panel with buttons
	            	if (message != null && message.getContentType() != -1){
	            		// Only these eight content types get the footer with the action and map
	            		// buttons; any other type gets the plain list.
	            		switch (message.getContentType()){
		            	case 100:
		            	case 101:
		            	case 104:
		            	case 105:
		            	case 106:
		            	case 110:
		            	case 114:
		            	case 206:{
		            		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            		// Inflated with no parent, so the footer is attached only through
		            		// addFooterView below.
		            		View v = inflater.inflate(R.layout.message_info_footer, null, false);
			                actionButton = (Button)v.findViewById(R.id.message_info_footer_button);
			                mapButton = (Button)v.findViewById(R.id.message_info_footer_button_map);
		            		// configure buttons in footer
		            		if (actionButton != null) actionButton.setOnClickListener(this);
		            		if (mapButton != null) mapButton.setOnClickListener(this);
		            		// The footer is added before the new adapter is set at the end of this
		            		// case, the order ListView needs on older platforms for footers to
		            		// show.
		            		if (listView != null) listView.addFooterView(v);
		            	}
		            	break;
	            		}
	                
	            		// Labels the action button by content type. Types 100, 101, 110 and 114
	            		// read as show on map, 104 as acknowledge alarm, and 105 and 106 as
	            		// refresh; 206 keeps the label from the footer layout.
	            		if (actionButton != null){
		            		switch (message.getContentType()){
		                	case 100:
		                	case 101:
		                	case 110:
		                	case 114:
		                	case 301:
		                		actionButton.setText(R.string.general_show_on_map);
		                		break;
		                	case 104:
		                		actionButton.setText(R.string.general_acknowledge_alarm);
		                		break;
		                	case 105:
		                	case 106:
		                		actionButton.setText(R.string.general_refresh);
		                		break;
		            		}
	            		}
	            	}
	            }
	            
	            // displaying incoming message
	            String[] from = {"title","desc"};	            
	            // Rebuilt now that incomingMessage is set, so the parsed rows are added after the
	            // sender row.
	            infoRows = buildInfoRows();

	            adapter = new SimpleAdapter(this, infoRows, android.R.layout.simple_list_item_2, from, new int[]{android.R.id.text1, android.R.id.text2});
	            listView.setAdapter(adapter);	
	            
	        	return true;
	        }
	        
	        // Action 408 closes the screen.
	        case 408: {
	        	finish();
	        	return true;
	        }	        
			}
			// False tells the caller that this action was not handled here.
			return false;
		}
		else{
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds the rows in a fixed order: first the sender or receiver, then any settings decoded
	 * from an outgoing text, then rows from the parsed reply when there is one. When nothing else
	 * matches, it ends with the raw content.
	 */
	private ArrayList<Map<String, String>> buildInfoRows(){
		
        // build info rows
        ArrayList<Map<String,String>> infoRows = new ArrayList<Map<String,String>>();
        
        // Any message that is outgoing or has no address takes the receiver branch, and that
        // branch is also where the outgoing settings are decoded.
        if ((message.getAddress() != null) && (message.getMsgType() != 7)){
        	infoRows.add(createInfoRow(getString(R.string.general_messages_info_sender), message.getAddress()));
        }
        else{
        	infoRows.add(createInfoRow(getString(R.string.general_receiver), message.getAddress()));
        	if (message.getTitle() == null){
        		// no title, no further rows
        	}
        	else if (message.getTitle().equalsIgnoreCase(getString(R.string.general_start_live_tracking))){
        		// Slices fixed character positions out of the text, decodes each slice and parses
        		// it as an int; a shorter text or a non-numeric result throws. Example: freq 30
        		// and dur 10 give (300 + 1) / 60 = 5 minutes. Freq 5 and dur 10 give 51 / 60 = 0,
        		// so the duration row is left out.
        		String s = message.getText();
        		String f = s.substring(13,18);
        		String n = s.substring(18,21);
        		int freq = Integer.parseInt(ProtocolUtils.decodeValue(f));
        		int dur = Integer.parseInt(ProtocolUtils.decodeValue(n));
        		int total = (freq * dur + 1)/60;
        		infoRows.add(createInfoRow(getString(R.string.general_interval), String.valueOf(freq) + " " + getString(R.string.general_info_unit_second)));
        		if (total > 0)
        			infoRows.add(createInfoRow(getString(R.string.general_duration), String.valueOf(total) + " " + getString(R.string.general_minutes)));
        		
        	}  	
        	else if (message.getTitle().equalsIgnoreCase(getString(R.string.msgtype_tracking_request))) {
        		// Here the first slice is an interval in seconds, turned into whole minutes by
        		// integer division (900 gives 15, 59 gives 0), and the second is a message count.
        		String s = message.getText();
        		String f = s.substring(13,18);
        		String n = s.substring(18,21);
        		int b_interval = Integer.parseInt(ProtocolUtils.decodeValue(f));
        		int freq = Integer.parseInt(ProtocolUtils.decodeValue(n));
        		int b_interval_min = b_interval /60;
        		infoRows.add(createInfoRow(getString(R.string.general_duration), String.valueOf(freq) + " "
            			+ getString(R.string.general_messages_count)));
        		infoRows.add(createInfoRow(getString(R.string.general_interval), String.valueOf(b_interval_min) + " "
        				+ getString(R.string.general_minutes)));
        		
        	}
        	else if (message.getTitle().equalsIgnoreCase(getString(R.string.general_set_bark_alarm))) {
        		// Reads the duration from positions 30 to 35 and a second value from 35 to 37; the
        		// duration is shown in whole minutes, for example 600 seconds as 10.
        		String s = message.getText();
        		String f = s.substring(30,35);// b_alarm_duration
        		String n = s.substring(35,37);// b_file_disable
        		int b_alarm_duration = Integer.parseInt(ProtocolUtils.decodeValue(f));
        		int b_file_disable = Integer.parseInt(ProtocolUtils.decodeValue(n));
        		int b_alarm_duration_min = b_alarm_duration /60;
        		infoRows.add(createInfoRow(getString(R.string.general_interval), String.valueOf(b_file_disable) + " "
        				+ getString(R.string.note_bark_alarm_frequency, String.valueOf(b_file_disable))));
        		infoRows.add(createInfoRow(getString(R.string.general_duration), String.valueOf(b_alarm_duration_min) + " "
            			+ getString(R.string.general_minutes)));
        	}
        	else if (message.getTitle().equalsIgnoreCase(getString(R.string.general_set_geofence_alarm))) {
        		// The renew interval is read from positions 11 to 16 and shown in minutes, and the
        		// radius from 45 to 49 and shown in meters. Example: 1800 gives 30 minutes.
        		String s = message.getText();
        		String f = s.substring(11,16);
				String n = s.substring(45,49);
				int b_renew_interval = Integer.parseInt(ProtocolUtils.decodeValue(f));
				int b_radius = Integer.parseInt(ProtocolUtils.decodeValue(n));
				int b_renew_interval_min = b_renew_interval /60;
				infoRows.add(createInfoRow(getString(R.string.general_geofence_area_radius), String.valueOf(b_radius) + " "
						+ getString(R.string.general_info_unit_meter)));
				infoRows.add(createInfoRow(getString(R.string.general_geofence_alarm_interval),
						String.valueOf(b_renew_interval_min) + " "
						+ getString(R.string.general_minutes)));
        	}
        	else if (message.getTitle().equalsIgnoreCase(getString(R.string.general_set_pointer_alarm))) {
        		String s = message.getText();
				String f = s.substring(30,35);
				String n = s.substring(35,37);
				// Unlike the other settings, the pointer duration is shown in seconds without
				// conversion, and movement is shown as the raw decoded number.
				int pointer_duration = Integer.parseInt(ProtocolUtils.decodeValue(f));
				int movement = Integer.parseInt(ProtocolUtils.decodeValue(n));
				int total  = pointer_duration;
				infoRows.add(createInfoRow(getString(R.string.general_duration), String.valueOf(total) + " "
            			+ getString(R.string.general_info_unit_second)));
				infoRows.add(createInfoRow(getString(R.string.general_movement), String.valueOf(movement)));
        	}
        }
        
        // display incoming message info
        if (incomingMessage != null){
        	// value stays null only if no branch below assigns it. Together with a list holding
        	// just the first row, that is the condition for appending the raw message content at
        	// the end.
        	String value = null;
        	// Type 111 is an AGPS reply. Each field is shown only when it is not -1, which the
        	// parser uses for absent.
        	if (incomingMessage.getType() == 111){
        		// agps reply
        		
        		if (incomingMessage.getAgpsState() != -1){
        			switch (incomingMessage.getAgpsState()){
	        			case 0: value = getString(R.string.general_agps_off);
	        				break;
	        			case 1: value = getString(R.string.general_agps_manual);
	        				break;
	        			case 2: value = getString(R.string.general_agps_start);
	        				break;
	        			case 3: value = getString(R.string.general_agps_old);
	        				break;
	        			case 4: value = getString(R.string.general_agps_gps_lost);
	        				break;
	        			default: value = "N/A";
        			}
        			
        			String name = getString(R.string.general_agps_mode);
        			// Mode type 2 changes only the row's label; the state text stays the same.
        			if (incomingMessage.getAgpsModeType() == 2)
        				name = getString(R.string.general_agps_online_mode);
        			
        			infoRows.add(createInfoRow(name, value));
        		}
        		
        		if (incomingMessage.getAgpsUpdateState() != -1){
        			switch (incomingMessage.getAgpsUpdateState()){
	        			case 0: value = getString(R.string.note_msg_agps_update_process_succesfull);
	        				break;
	        			case 1: value = getString(R.string.progress_downloading);
	        				break;
	        			case 2: {
	        				if (incomingMessage.getAgpsErrorCode() != -1){	                			
	                			// Builds text like "<error text> <label>: 101, 5." The sub-error
	                			// part appears only when the sub-code is present.
	                			StringBuffer sb = new StringBuffer(getString(R.string.note_msg_agps_update_process_error));
	                			sb.append(" ");
	                			sb.append(getString(R.string.general_agps_error_code));
	                			sb.append(": ");
	                			sb.append(incomingMessage.getAgpsErrorCode());
	                			
	                			// check sub-error code
	                			if (incomingMessage.getAgpsSubErrorCode() != -1){
	                				sb.append(", ");
	                				sb.append(incomingMessage.getAgpsSubErrorCode());
	                			}
	                			
	                			sb.append(".");
	                			
	                			value = sb.toString();
	        				}
	        			}
	        				break;
	        			default: value = "N/A";
        			}
        			
        			infoRows.add(createInfoRow(getString(R.string.general_agps_gps_update_process), value));
        		}
        		
        		if (incomingMessage.getAgpsResponseTime() != -1){
        			// Times are seconds since the epoch. Multiplying by 1000L makes the product a
        			// long, so large second counts cannot overflow int. Zero or negative values
        			// other than -1 show as unavailable.
        			if (incomingMessage.getAgpsResponseTime() > 0){
                    	// SimpleDateFormat uses the device's default locale and time zone.
                    	SimpleDateFormat formatter= new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
                    	Date dt = new Date();
                    	dt.setTime(incomingMessage.getAgpsResponseTime()*1000L);
                    	value = formatter.format(dt);
                    }
                    else
                    	value = getString(R.string.general_unavailable);
        				
        			infoRows.add(createInfoRow(getString(R.string.general_agps_response_timestamp), value));
        		}
        		
        		if (incomingMessage.getAgpsValidityTime() != -1){
        			if (incomingMessage.getAgpsValidityTime() > 0){
                    	SimpleDateFormat formatter= new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
                    	Date dt = new Date();
                    	dt.setTime(incomingMessage.getAgpsValidityTime()*1000L);
                    	value = formatter.format(dt);
                    }
                    else
                    	value = getString(R.string.general_unavailable);
        				
        			infoRows.add(createInfoRow(getString(R.string.general_agps_validity_timestamp), value));
        		}
        	}            	
        	
        	else if (incomingMessage.getType() == 115){ 
        		// Type 115 is a voice recording reply. States outside 1 to 3 show "N/A".
        		if (incomingMessage.getVoiceRecordState() != -1){ 
        			switch (incomingMessage.getVoiceRecordState()){ 
	        			case 1: value = getString(R.string.general_voicerec_started);
	        				break;
	        			case 2: value = getString(R.string.general_voicerec_finished);
	        				break;
	        			case 3: value = getString(R.string.general_voicerec_server);
	    			      	break;
	        			default: value = "N/A"; 
        			}    			
        			infoRows.add(createInfoRow(getString(R.string.msgtype_voice_record_reply), value)); 
        			} 
        		
        		// Maps the voice recording result code to text reused from the AGPS messages;
        		// codes not listed show "N/A".
        		if (incomingMessage.getVoiceRecordCode() != -1){ 
        			int ae = incomingMessage.getVoiceRecordCode();
        			switch (ae){ 
	        			case 0: value = getString(R.string.note_msg_agps_update_process_succesfull);
      				break; 
	        			case 100: value = getString(R.string.error_unknown);
	        				break;
	        			case 101: value = getString(R.string.note_agps_error_code_101);
      				break; 
	        			case 102: value = getString(R.string.note_agps_error_code_102);
      				break; 
	        			case 104: value = getString(R.string.note_agps_error_code_104);
	        				break;
	        			case 106: value = getString(R.string.note_agps_error_code_106);
	        				break;
	        			case 201: value = getString(R.string.note_agps_code_201);
	        				break;
	        			case 400: value = getString(R.string.note_agps_error_code_400);
	    			      	break;
	        			case 401: value = getString(R.string.note_agps_error_code_401);
	    			      	break;
	        			case 402: value = getString(R.string.note_agps_error_code_402);
	    			      	break;
	        			default: value = "N/A"; 
        			}    			
        			infoRows.add(createInfoRow(getString(R.string.msgtype_voice_record_process), value)); 
        			} 
        		}
        	else if (incomingMessage.getType() == 114){
        		// tracking request reply
    			if (incomingMessage.getTrackingType() != -1){
    				value = getString(R.string.general_tracking_info_trigger_tracking, String.valueOf(incomingMessage.getTrackingTrigger()));    				
    				infoRows.add(createInfoRow(getString(R.string.general_tracking_info_tracking_type), value));
    			}
    			
    			if (incomingMessage.getTrackingOrder() != -1){
    				value = String.valueOf(incomingMessage.getTrackingOrder());
    				infoRows.add(createInfoRow(getString(R.string.general_tracking_info_order), value));    				
    			}
    			
    			if (incomingMessage.getTrackingStartTime() != -1){
                	SimpleDateFormat formatter= new SimpleDateFormat ("dd.MM.yyyy HH:mm");
                	Date dt = new Date();
                	dt.setTime(incomingMessage.getTrackingStartTime()*1000L);
                	value = formatter.format(dt);
    				
    				infoRows.add(createInfoRow(getString(R.string.general_tracking_info_start_time), value));     				
    			}
    			
    			// A positive tracking limit shows the end time; zero or a negative limit shows
    			// endless tracking instead.
    			if (incomingMessage.getTrackingLimit() > 0){
                	SimpleDateFormat formatter= new SimpleDateFormat ("dd.MM.yyyy HH:mm");
                	Date dt = new Date();
                	dt.setTime(incomingMessage.getTrackingEndTime()*1000L);
                	value = formatter.format(dt);
    				
    				infoRows.add(createInfoRow(getString(R.string.general_tracking_info_end_time), value));     				
    			}
    			else{
    				value = getString(R.string.general_tracking_info_endless_tracking);
    				infoRows.add(createInfoRow(getString(R.string.general_tracking_info_end_time), value));     				
    			}
    			
    			if (incomingMessage.getTrackingStartTime() != -1 && incomingMessage.getLocation() != null){
    				// Next receive time is the last fix time plus the tracking interval, both in
    				// seconds. Example: a fix at 1000 with interval 600 gives 1600 seconds, then
    				// times 1000 for milliseconds.
    				long refTime = incomingMessage.getTrackingInterval()*1000L;
                	SimpleDateFormat formatter= new SimpleDateFormat ("dd.MM.yyyy HH:mm");
                	Date dt = new Date();
                	dt.setTime(incomingMessage.getLocation().timestamp*1000L + refTime);
                	value = formatter.format(dt);
    				
    				infoRows.add(createInfoRow(getString(R.string.general_tracking_info_estimated_next_receiving_time), value));     				
    			}
        	}
        	else if (incomingMessage.getType() != 109 &&
        				incomingMessage.getType() != 205)
        	{
        		if (incomingMessage.getType() == 206){
        			if (incomingMessage.getDogState() != -1){
        				if (incomingMessage.getDogState() == 1)
        					value = getString(R.string.general_info_dog_pointing);
        				else
        					value = getString(R.string.general_info_dog_moving);
        				
        				// This label is a literal string, not a resource, so it is not translated.
        				infoRows.add(createInfoRow("Tila", value));
        			}
        			
        			if (incomingMessage.getSatellites() >= 0){
        				infoRows.add(createInfoRow(getString(R.string.general_messages_info_satellites), Integer.toString(incomingMessage.getSatellites())));
        			}
        			
        			if (incomingMessage.getGsmSignal() >= 0){
        				infoRows.add(createInfoRow(getString(R.string.general_messages_info_gsm_signal_strength), Integer.toString(incomingMessage.getGsmSignal())));
        			}
        			
        			if (incomingMessage.getBattery() >= 0){
        				infoRows.add(createInfoRow(getString(R.string.general_messages_info_battery), Integer.toString(incomingMessage.getBattery()) + "%"));
        			}
        			
        			if (incomingMessage.getLocation() != null){
        				if (incomingMessage.getLocation().timestamp >= 0){
        					// Position age is server time minus the fix timestamp, both in the
        					// same units. appendDuration writes the number and its unit into two
        					// separate buffers, which are joined with a space.
        					int ts = TRSWApplication.getServerTime() - incomingMessage.getLocation().timestamp;
        					StringBuffer strDuration = new StringBuffer();
        					StringBuffer strDurationUnits = new StringBuffer();
        					
        					MeasureUtils.appendDuration(ts, strDuration, strDurationUnits);
        					
        					infoRows.add(createInfoRow(getString(R.string.general_messages_info_position_age), strDuration.toString() + " " + strDurationUnits.toString()));
        				}
        				
        				if (incomingMessage.getLocation().getSpeed() >= 0){
        					StringBuffer strSpeed = new StringBuffer();
        					TRSWApplication.getUnitSettings().appendSpeed(incomingMessage.getLocation().getSpeed(), strSpeed);
        					
        					infoRows.add(createInfoRow(getString(R.string.general_messages_info_speed), strSpeed.toString() + " " + TRSWApplication.getUnitSettings().speedUnit() + "."));
        				}
        			}
        		}
        		else {
	        	// bark request reply
	        	if (incomingMessage.getBarkStatus() >= 0){
	        		// bark period is shown in whole minutes, at least one
	        		int barkMinutes;
	        		// Bark period is in seconds and shown in whole minutes, rounded down but never
	        		// below one. Example: 45 gives 1, 150 gives 2.
	        		if (incomingMessage.getBarkPeriod() < 60)
	        			barkMinutes = 1;
	        		else
	        			barkMinutes = incomingMessage.getBarkPeriod() / 60;
	        		
	        		// A status of 1 means barking and 0 means not barking; any other non-negative
	        		// status shows not monitoring.
	        		if (incomingMessage.getBarkStatus() == 1)// barking
	        			value = getString(R.string.general_messages_info_bark_status_barking, Integer.toString(barkMinutes));
	        		else if (incomingMessage.getBarkStatus() == 0)// not barking
	        			value = getString(R.string.general_messages_info_bark_status_not_barking, Integer.toString(barkMinutes));
	        		else
	        			value = getString(R.string.general_messages_info_bark_status_not_monitoring);
	        		
	        		infoRows.add(createInfoRow(getString(R.string.general_messages_info_bark_status), value));
	        	}    			
	        	
	        	if (incomingMessage.getBarkRate() >= 0){
	        		value = Integer.toString(incomingMessage.getBarkRate());            		
	        		
	        		infoRows.add(createInfoRow(getString(R.string.general_messages_info_bark_rate), value));
	        	}
	        	
	        	// Volume levels 1 to 4 map to weak, normal, loud and very loud; other values show
	        	// "N/A".
	        	if (incomingMessage.getBarkVolume() != -1){// volume
	        		switch (incomingMessage.getBarkVolume()){
	        		case 1: value = getString(R.string.general_bark_vol_state_weak);
	        		  break;
	        		case 2: value = getString(R.string.general_bark_vol_state_norm);
	        			  break;
	        		case 3: value = getString(R.string.general_bark_vol_state_loud);
	        			  break;
	        		case 4: value = getString(R.string.general_bark_vol_state_vloud);
	        			  break;
	        		default: value = "N/A";
	        		}
	        		infoRows.add(createInfoRow(getString(R.string.general_bark_volume_query), value));
	        	}       
	        	
	        	if (incomingMessage.getSatellites() >= 0){
	        		value = Integer.toString(incomingMessage.getSatellites());            		
	        		
	        		infoRows.add(createInfoRow(getString(R.string.general_messages_info_satellites), value));
	        	}
	        	
	        	if (incomingMessage.getGsmSignal() >= 0){
	        		value = Integer.toString(incomingMessage.getGsmSignal());
	        		
	        		infoRows.add(createInfoRow(getString(R.string.general_messages_info_gsm_signal_strength), value));
	        	}
	        	
	        	if (incomingMessage.getBattery() >= 0){
	        		value = Integer.toString(incomingMessage.getBattery()) + "%";
	        		
	        		infoRows.add(createInfoRow(getString(R.string.general_messages_info_battery), value));
	        	}
	        	
	        	if (incomingMessage.getLocation() != null){
	        		if (incomingMessage.getLocation().timestamp >= 0){
	        			int ts = TRSWApplication.getServerTime() - incomingMessage.getLocation().timestamp;
	        			StringBuffer strDuration = new StringBuffer();
	        			StringBuffer strDurationUnits = new StringBuffer();
	        			
	        			MeasureUtils.appendDuration(ts, strDuration, strDurationUnits);
	        			
	        			value = strDuration.toString() + " " + strDurationUnits.toString();
	        			
	        			infoRows.add(createInfoRow(getString(R.string.general_messages_info_position_age), value));
	        		}
	        		
	        		if (incomingMessage.getLocation().getSpeed() >= 0){
	        			double speed = incomingMessage.getLocation().getSpeed();
	        			
	        			StringBuffer strSpeed = new StringBuffer();
	        			TRSWApplication.getUnitSettings().appendSpeed(speed, strSpeed);
	        			
	        			value = strSpeed.toString() + " " + TRSWApplication.getUnitSettings().speedUnit() + ".";
	        			
	        			infoRows.add(createInfoRow(getString(R.string.general_messages_info_speed), value));
	        		}
	        		
	        		if (incomingMessage.getLocation().getHeading() >= 0){
	        			value = Double.toString(incomingMessage.getLocation().getHeading());
	        			infoRows.add(createInfoRow(getString(R.string.general_messages_info_heading), value));
	        		}
	        		
	        		// Zero counts as a valid altitude and heading; only negative values are
	        		// skipped.
	        		if (incomingMessage.getLocation().getAltitude() >= 0){
	        			value = Double.toString(incomingMessage.getLocation().getAltitude());
	        			infoRows.add(createInfoRow(getString(R.string.general_messages_info_altitude), value));
	        		}
	        	}
	        	
	        	// States 0 and 1 add one row each. State 2 adds two rows, the failure and its
	        	// reason. Any other state sets value to "N/A" but adds no row, which still blocks
	        	// the raw-content fallback.
	        	if (incomingMessage.getSwUpdateState() != -1){// sw status
	        		value = "N/A";
	        		
	        		switch (incomingMessage.getSwUpdateState()){
	        			case 0: value = getString(R.string.general_device_sw_update_ok);
	        					infoRows.add(createInfoRow(getString(R.string.general_device_sw_update_state), value));
	        				break;
	        			case 1: value = getString(R.string.progress_downloading);// progress
			        		    infoRows.add(createInfoRow(getString(R.string.general_device_sw_update_state), value));
	        				break;
	        			case 2:{// error code
	        				// display "failed" text followed by the error reason string
	        				
	        				// error state
	        				value = getString(R.string.general_device_sw_update_failed);
	        				infoRows.add(createInfoRow(getString(R.string.general_device_sw_update_state), value));	        	            			
	        	            
	        				//error reason
	        				switch (incomingMessage.getSwUpdateError()){
	        					case 100: value = getString(R.string.note_device_sw_update_error_code_100); 
	        					  break;
	        					case 101: value = getString(R.string.note_device_sw_update_error_code_101);
	        					  break;
	        					case 102: value = getString(R.string.note_device_sw_update_error_code_102);
  					    		  break;
	        					case 104: value = getString(R.string.note_device_sw_update_error_code_104);
	        					  break;
	        					case 105: value = getString(R.string.note_device_sw_update_error_code_105);
	    					      break;
	        					case 106: value = getString(R.string.note_device_sw_update_error_code_106);
	    					      break;
	        					// Code 107 and every unlisted code reuse the text for code 100.
	        					case 107: value = getString(R.string.note_device_sw_update_error_code_100);// unknown error
  					    		  break;
	        					case 108: value = getString(R.string.note_device_sw_update_error_code_108);
		    				      break;
	        					case 120: value = getString(R.string.note_device_sw_update_error_code_120);
		    				      break;
	        					default: value = getString(R.string.note_device_sw_update_error_code_100);
	        				}	
	        				infoRows.add(createInfoRow(getString(R.string.general_error_reason), value));	        	            			
	        			}
	        			break;
	        			default: value = "N/A";
	        			    
	        		}
	        		}
	        		// Added whenever a version string is present, no matter what the update state
	        		// is.
	        		if (incomingMessage.getSoftwareVersion() != null){// software version
	        			value = incomingMessage.getSoftwareVersion();
	        		  
	        			infoRows.add(createInfoRow(getString(R.string.general_software_version), value));
	        		}
        		}
        	}
        	else{
        		// dog tracking reply
        		if (incomingMessage.getBarkGainScale1() != -1 &&
        			incomingMessage.getBarkGainScale2() != -1 &&
        			incomingMessage.getBarkGainScale3() != -1 &&
        			incomingMessage.getBarkGainScale4() != -1){
        			// The four gain scales are joined with commas, for example "3,4,5,6", and only
        			// when all four are present.
        			StringBuffer sb = new StringBuffer();
        		
        			sb.append(incomingMessage.getBarkGainScale1());
        			sb.append(",");
        			sb.append(incomingMessage.getBarkGainScale2());
        			sb.append(",");
        			sb.append(incomingMessage.getBarkGainScale3());
        			sb.append(",");
        			sb.append(incomingMessage.getBarkGainScale4());
        			
        			value = sb.toString();
        			
        			infoRows.add(createInfoRow(getString(R.string.general_bark_gain_scale), value));
        		}
        		
        		// Uses the same update-state and error-reason mapping as the other branch, and
        		// likewise adds no row for unknown states.
        		if (incomingMessage.getSwUpdateState() != -1){// sw status
	        		value = "N/A";
	        		
	        		switch (incomingMessage.getSwUpdateState()){
	        			case 0: value = getString(R.string.general_device_sw_update_ok);
	        					infoRows.add(createInfoRow(getString(R.string.general_device_sw_update_state), value));
	        				break;
	        			case 1: value = getString(R.string.progress_downloading);// progress
			        		    infoRows.add(createInfoRow(getString(R.string.general_device_sw_update_state), value));
	        				break;
	        			case 2:{// error code
	        				// display "failed" text followed by the error reason string
	        				
	        				// error state
	        				value = getString(R.string.general_device_sw_update_failed);
	        				infoRows.add(createInfoRow(getString(R.string.general_device_sw_update_state), value));	        	            			
	        	            
	        				//error reason
	        				switch (incomingMessage.getSwUpdateError()){
	        					case 100: value = getString(R.string.note_device_sw_update_error_code_100); 
	        					  break;
	        					case 101: value = getString(R.string.note_device_sw_update_error_code_101);
	        					  break;
	        					case 102: value = getString(R.string.note_device_sw_update_error_code_102);
  					    		  break;
	        					case 104: value = getString(R.string.note_device_sw_update_error_code_104);
	        					  break;
	        					case 105: value = getString(R.string.note_device_sw_update_error_code_105);
	    					      break;
	        					case 106: value = getString(R.string.note_device_sw_update_error_code_106);
	    					      break;
	        					case 107: value = getString(R.string.note_device_sw_update_error_code_100);// unknown error
  					    		  break;
	        					case 108: value = getString(R.string.note_device_sw_update_error_code_108);
		    				      break;
	        					case 120: value = getString(R.string.note_device_sw_update_error_code_120);
		    				      break;
	        					default: value = getString(R.string.note_device_sw_update_error_code_100);
	        				}	
	        				infoRows.add(createInfoRow(getString(R.string.general_error_reason), value));	        	            			
	        			}
	        			break;
	        			default: value = "N/A";
	        			    
	        		}
	        		}
        	}
        	
        	// then display the raw message text
        	if (value == null && infoRows.size() == 1)
        		infoRows.add(createInfoRow("Original message", incomingMessage.getContent()));
        }
        
        // A new list is returned each time; callers wrap it in a fresh adapter.
        return infoRows;
	}
	
	/**
	 * The keys must match the from arrays passed to the adapters. A null value is stored as is, as
	 * happens for a receiver row with no address.
	 */
	private static HashMap<String,String> createInfoRow(String name, String value){
		HashMap<String,String> row = new HashMap<String,String>();
		
		row.put("title", name);
		row.put("desc", value);
		
		return row;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
        // Up navigation starts an explicit parent instead of relying on the back stack. Incoming
        // messages return to the list filtered by their message type, and outgoing ones return to
        // the pager's outgoing tab.
        if (id == android.R.id.home) {
            Intent upIntent;
			if (message.getMsgType() != 7) {
				upIntent = new Intent(this, MessagesListActivity.class);
				// CLEAR_TOP reuses an existing parent instance in the task by clearing the
				// activities above it; finish then removes this screen.
				upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				upIntent.putExtra("msgtype", message.getMsgType());
			} else{
				upIntent = new Intent(this, MessagesPagerFragmentActivity.class);
				upIntent.putExtra("tab", "outgoing");
				upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
            startActivity(upIntent);
            finish();
            return true;
        }        
    	else if (id == R.id.menuitem_remove){
    		// Only asks for confirmation; nothing is removed in this method, and the dialog
    		// carries the listener built around this activity.
    		MultiChoiceDialogFragment confirmRemoveDialogFragment = MultiChoiceDialogFragment.newInstance(getString(R.string.general_delete),
					getString(R.string.confirm_remove_message), getString(R.string.general_yes), getString(R.string.general_no));
    		confirmRemoveDialogFragment.setListener(new MessageInfoActivityClosure(this));
			// The base class method may hold the dialog back until it can be shown.
			showFragmentOrDefer(confirmRemoveDialogFragment, "confirmRemoveDialog");
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The custom menu is inflated only when the app is ready, matching onCreate, which builds
    	// no screen otherwise.
    	if (!getAppReady())
			return super.onCreateOptionsMenu(menu);
    	
        MenuInflater inflater = getMenuInflater();
        // Tablets and phones use different menu resources.
        if (TRSWApplication.getUiHelper().isTablet())
        	inflater.inflate(R.menu.tablet_messages_menu, menu);
        else
        	inflater.inflate(R.menu.messages_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }    

	/**
	 * The two ids are checked in separate ifs; since a view has one id, at most one block runs per
	 * click.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.message_info_footer_button){
			TargetService service = TRSWApplication.getTargetService();
			
			if (service != null){
				// The target is found by the phone stored in the message. If that fails and a
				// parsed reply exists, it falls back to the reply's sequence number.
				BaseTarget trackerState = service.getTargetManager().findTargetByPhone(message.getTargetId());
				if (trackerState == null && incomingMessage != null){
					// Guess the receiving state from the message sequence
					trackerState = service.getTargetStateById(incomingMessage.getSequence());
				}

				if(trackerState != null) {
					// The profile and tracker are looked up once here; profile and tracker may
					// each be null and are checked before use.
					TargetProfile ttype = service.getTargetType(trackerState.getSortKey());
					TrackerBase tracker = service.getTargetManager().findTracker(trackerState.getLiveData().getTrackerId());
					// Switches on the content type set in handleBroadcast; a type not listed here,
					// or an outgoing message, does nothing.
					switch (message.getContentType()){
	                	case 100:
	                	case 101:
	                	case 110:
	                	case 114:
	                		startActivity(new ShowOnMapIntent(MessageInfoActivity.this, trackerState.getTargetId(), false));
	                		break;
	                	// Asks for a fresh position when the tracker is known, then opens the map
	                	// in either case.
	                	case 206: {
							TrackerBase trackerBase = service
									.getTargetManager().findTracker(
											trackerState.getLiveData()
													.getTrackerId());
							if (trackerBase != null)
								TRSWApplication.getTargetService()
										.getTargetHandler()
										.requestPosition(trackerBase);
							startActivity(new ShowOnMapIntent(MessageInfoActivity.this, trackerState.getTargetId(), false));
	                	}
	                	break;
	                	case 105: {
	                		// If the profile supports command 13 for this software version, a
	                		// status request goes through the target handler. Otherwise an SMS
	                		// with command code 9 is sent through the SMS service, with the
	                		// software version as an extra.
	                		if(ttype != null && ttype.supportsCommand(13, trackerState.getLiveData().getSwVersion()))
	                		{
								if (tracker != null)
									TRSWApplication.getTargetService()
											.getTargetHandler()
											.requestStatus(tracker);
		                	}
	                		else {
	                			SendSMSIntent intent = new SendSMSIntent(MessageInfoActivity.this, trackerState.getAddress(), 
	                					null, trackerState.getSortKey(), trackerState.getDisplayLabel(), 9);
	                			intent.putExtra("swVersion", trackerState.getLiveData().getSwVersion());
								startService(intent);
	                		}
	                	}
	                	break;             	
	                	// Same pattern as the refresh above, but it requests a report, and the SMS
	                	// fallback uses command code 15.
	                	case 106: {
	                		TargetProfile ttype2 = service.getTargetType(trackerState.getSortKey());
		                	if(ttype2 != null && ttype2.supportsCommand(13, trackerState.getLiveData().getSwVersion())) {
								TrackerBase trackerBase = service
										.getTargetManager().findTracker(
												trackerState.getLiveData()
														.getTrackerId());
								if (trackerBase != null)
									TRSWApplication.getTargetService()
											.getTargetHandler()
											.requestReport(trackerBase);
							} else {
								SendSMSIntent intent = new SendSMSIntent(
										MessageInfoActivity.this,
										trackerState.getAddress(), null,
										trackerState.getSortKey(),
										trackerState.getDisplayLabel(),
										15);
								intent.putExtra(
										"swVersion",
										trackerState.getLiveData()
												.getSwVersion());
								startService(intent);
							}
	                	}
	                	break;      
		                case 104:{
		                	// Acknowledging stores the message text as the target's description,
		                	// pushes the change through the update service and closes the screen.
		                	trackerState.setDescription(message.getText());
		                	
		                	Intent intent = new UpdateTargetData(MessageInfoActivity.this, trackerState.getTargetId(), false);
		                	startService(intent);

		                	finish();
		                }
		                break;
		                
	                }
					
				}
			}
		}
		
		// The map button works for every content type that has the footer and uses the same
		// two-step target lookup as the action button.
		if (id == R.id.message_info_footer_button_map){
			TargetService service = TRSWApplication.getTargetService();
			
			if (service != null){
				BaseTarget trackerState = service.getTargetManager().findTargetByPhone(message.getTargetId());
				if (trackerState == null && incomingMessage != null){
					// Guess the receiving state from the message sequence
					trackerState = service.getTargetStateById(incomingMessage.getSequence());
				}

				if(trackerState != null) {
					startActivity(new ShowOnMapIntent(MessageInfoActivity.this, trackerState.getTargetId(), false));
				}
			}			
		}
	}
}
