/*
 * Collects a share name, password and display name, and asks a service to create a shared group
 * when the user is logged in. When the user is not logged in, it first shows an alert and then
 * starts a login from onActivityResult. The three field watchers keep the add button enabled only
 * while all fields have non-blank text. Typing a share name also copies it into the display name
 * field. Replies arrive through handleBroadcast. Returned group data is imported and the screen
 * closes. An empty reply or an already-taken name leads to a group data request, or to the
 * server's suggested name being placed in the field.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.group.intents.CreateGroupIntent;
import com.talratec.android.tracker.live.group.intents.GetGroupDataIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.target.intents.AddGroupsAndMembersIntent;

import java.security.SecureRandom;
import java.util.Random;

public class AddGroupActivity extends BaseFragmentActivity implements View.OnClickListener {
	private EditText groupShareNameField = null;
	private EditText groupPasswordField = null;
	private EditText groupDisplayNameField = null;
	private Button addGroupButton = null;
	
	private String shareName = null;
	private String groupPassword = null;
	private String groupDisplayName = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.add_group);
		
		Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.general_add_group);		
		mToolbar.showOverflowMenu();
		
		
		Random random = new SecureRandom();
		// nextInt(8999) yields 0 to 8998, so the default password is a number from 1000 to 9998,
		// always four digits.
		int password = random.nextInt(8999) + 1000;
		this.groupPassword = Integer.toString(password);
		// shareName is still null here, so the display name field starts empty.
		this.groupDisplayName = this.shareName; 
		
		groupShareNameField = (EditText)this.findViewById(R.id.group_share_name);
		groupShareNameField.addTextChangedListener(validationWatcher);
		groupPasswordField = (EditText)this.findViewById(R.id.group_passwd);
		groupPasswordField.addTextChangedListener(validationWatcher);
		groupDisplayNameField = (EditText)this.findViewById(R.id.group_display_name);
		groupDisplayNameField.addTextChangedListener(validationWatcher);
		addGroupButton = (Button)this.findViewById(R.id.add_group);
		addGroupButton.setOnClickListener(this);
		addGroupButton.setEnabled(false);
		
		if (groupPassword != null) {
			groupPasswordField.setText(groupPassword);
		}
		groupDisplayNameField.setText(groupDisplayName);
		// Because this watcher writes into the display name field, each share name edit also
		// triggers validationWatcher for that field.
		groupShareNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { 
				groupDisplayNameField.setText(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int after, int before) {
				// Nothing to do before text is changed
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing to do when text is changed
			}
			
		});
		
		//set intent filters for broadcast messages
		this.intentFilter.addAction("com.talratec.android.live.LOGIN");
		this.intentFilter.addAction("com.talratec.android.live.RELOGIN");
        this.intentFilter.addAction("com.talratec.android.live.group.CREATE_GROUP");
        this.intentFilter.addAction("com.talratec.android.live.group.ACTION_LIVE_GROUP_GET_GROUP_DATA_NORMAL");
	}
	
	@Override
	public final boolean handleBroadcast(int action, Context context, Intent intent) {
		if (super.handleBroadcast(action, context, intent)) {
			return true;
		}
		
		boolean success = false;
		int errorReason = -1;
		String groupData = null;
		Intent alertIntent = null;
		
		switch(action) {
			case 200:
            // These two actions only close the progress dialog opened for the login.
            case 212:
                success = intent.getBooleanExtra("success", false);
                errorReason = intent.getIntExtra("errorReason", -1);
                this.dismissProgress();
            	return true;
			// Group data lookup. Success with data imports the group and closes. Success without
			// data closes the progress dialog and shows an error alert.
			case 229:
				success = intent.getBooleanExtra("success", false);
                errorReason = intent.getIntExtra("errorReason", -1);
                if (success) {
                	groupData = intent.getStringExtra("data");
                	// Success without data is shown to the user as a group invite error.
                	if (groupData != null) {
                		startService(new AddGroupsAndMembersIntent(this, groupData, true, false));
                		this.dismissProgress();
                		this.finish();
                	} else {
                		this.dismissProgress();
                		alertIntent = new AlertIntent(this, 1, LiveErrorMessages.getGroupInviteErrorMessage(this, errorReason), null);
                		this.startActivity(alertIntent);
                	}
                } else {
                	this.dismissProgress();
    	        	alertIntent = new AlertIntent(this, 1, LiveErrorMessages.getGroupInviteErrorMessage(this, errorReason), null);
    				this.startActivity(alertIntent);
                }
            	return true;
            case 226:
            	success = intent.getBooleanExtra("success", false);
                errorReason = intent.getIntExtra("errorReason", -1);

                if (success) {
                	groupData = intent.getStringExtra("data");
                	
                	if (groupData != null && groupData.length() > 0) {
                		// The imported data is read again from the intent; it is the same value
                		// just checked in groupData.
                		startService(new AddGroupsAndMembersIntent(this, intent.getStringExtra("data"), true, false));
                		this.dismissProgress();
                		this.finish();
                	} else {
                		// Creation succeeded without group data, so the data is requested by share
                		// name while the progress dialog stays open.
                		startService(new GetGroupDataIntent(this, shareName, 1));
                	}
                } else {
                	errorReason = intent.getIntExtra("errorReason", -1);
                	
                	// 40: share name already taken
                	if (errorReason == 40) {
                		String suggestedName = intent.getStringExtra("suggestedname");
                		if (suggestedName != null) {
                			this.dismissProgress();
                			this.showErrorDialog(getString(R.string.error_live_share_name_exists_suggest_another, shareName));
            				
                			// Putting the suggested name into the field also copies it into the
                			// display name. The user must press the add button again to retry.
                			groupShareNameField.setText(suggestedName);                			
                		} else {
                			//no suggested names, try again
                			startService(new GetGroupDataIntent(this, shareName, 1));
                		}
                	} else {
                		this.dismissProgress();
        	        	alertIntent = new AlertIntent(this, 1, LiveErrorMessages.getGroupInviteErrorMessage(this, errorReason), null);
        				this.startActivity(alertIntent);
                	}                	
                }
            	return true;
			default:
				return false;
		}
	}
	
	private final TextWatcher validationWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do before text is changed
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// Nothing to do when text is changed
        }

        // Fields are checked after trimming, so whitespace-only input keeps the button disabled.
        // For example, a password of "  " disables it.
        public void afterTextChanged(Editable s) {
        	if (groupDisplayNameField.getText().toString().trim().length() > 0 
        		&& groupPasswordField.getText().toString().trim().length() > 0 
        		&& groupShareNameField.getText().toString().trim().length() > 0) {
        		addGroupButton.setEnabled(true);
        	} else {
        		addGroupButton.setEnabled(false);
        	}
        }
    };
	
	@Override
	public void onClick(View v) {
		this.shareName = groupShareNameField.getText().toString();
		this.groupPassword = groupPasswordField.getText().toString();
		this.groupDisplayName = groupDisplayNameField.getText().toString();
		Intent alertIntent;
		
		
		// Checks the untrimmed text, so a share name with a leading space is rejected here even
		// though the button allowed it.
		boolean validity = true;
		if (shareName == null || shareName.length() <= 0) {
			validity = false;			
		} else {
			// share names can contain:
		    // ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-
			char[] chars = shareName.toLowerCase().toCharArray();
			char[] legalChars = {'_', '-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
			char currentChar;
			for (int i = 0; i < chars.length; i++) {
				currentChar = chars[i];
				boolean isLegal = false;
				for (int j = 0; j < legalChars.length; j++) {
			        if (currentChar == legalChars[j]) {
			        	isLegal = true;
			        	break;
			        }
				}
		        if (!isLegal) {
		        	validity = false;
		        	break; 
		        }
			}
		}

		if (!validity) {
			this.showErrorDialog(this.getString(R.string.error_live_invalid_share_name));
    		return;
		}
		
		
		this.shareName = this.shareName.replace('?', 'a');
		this.shareName = this.shareName.replace('?', 'o');
		
		if (TRSWApplication.getLiveService().isLoggedIn()) {
			//user is logged in, so create group
			this.showProgressDialog(this.getString(R.string.progress_adding_group));
			this.startService(new CreateGroupIntent(this, shareName, groupPassword, groupDisplayName));
		} else {
			//offline, so log in to create group
			alertIntent = new AlertIntent(this, 1, this.getString(R.string.note_live_offline_logging_in), null);
            // Request code 1 is handled in onActivityResult, which performs the login after the
            // alert is dismissed.
            this.startActivityForResult(alertIntent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    switch(requestCode) {
	    	case 1:
	    		// Login is only attempted when licensed. Otherwise alert type 12 is shown and no
	    		// group is created.
	    		if (TRSWApplication.getLicenseManager().isLicensed()) {
	    			showProgressDialog(getString(R.string.progress_live_logging_in));
	            	
	        		Bundle userInfo = TRSWApplication.getTargetService().getUserInfo();
	            	// With stored user info, the app logs in directly and records livePref as true
	            	// in GeneralPreferences. Without it, a device user name is requested using the
	            	// license device id.
	            	if (userInfo != null && userInfo.size() > 0) {
	            		SharedPreferences generalPrefs = this.getSharedPreferences("GeneralPreferences", 0);
	            		//we have user info, so log in 
	            		startService(new LoginIntent(this, userInfo));
	            		
	            		SharedPreferences.Editor prefsEditor = generalPrefs.edit();
	            		prefsEditor.putBoolean("livePref", true);
	        			prefsEditor.apply();
	            	} else {
	            		startService(new GetDeviceUserNameIntent(this, null, TRSWApplication.getLicenseManager().getDeviceId(), "MC"));
	            	}
	    		} else {
		    		Intent alertIntent = new AlertIntent(this, 12);
		            this.startActivity(alertIntent);
		    	}
	            break;
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	Intent mapIntent = new Intent(this, TargetsPagerFragmentActivity.class);
	    		// CLEAR_TOP closes the activities above an existing TargetsPagerFragmentActivity
	    		// in the back stack instead of stacking a new copy on top of them.
	    		mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            this.startActivity(mapIntent);
	            
	            this.finish();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
