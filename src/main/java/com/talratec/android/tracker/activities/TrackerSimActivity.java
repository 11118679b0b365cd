/*
 * Shows the balance of one tracker SIM and lets the user top it up with an activation code.
 * onCreate reads the phone number and target id from the launching intent, adds two broadcast
 * actions to the inherited filter, and either starts a balance request or, after recreation, fills
 * the list from saved state. handleBroadcast receives results: code 308 carries the balance and
 * 309 the activation outcome. A successful activation triggers a new balance request, whose result
 * then refreshes the list. simBalance and balanceChecked are shared across these steps and saved
 * in the instance state.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.ActivateTrackerSimBalanceIntent;
import com.talratec.android.tracker.live.intents.GetTrackerSimBalanceIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackerSimActivity extends BaseFragmentActivity implements android.view.View.OnClickListener {
	private ListView simList = null;
	
	/**
	 * String resource ids of the rows; each id gives the row title and is the key
	 * getRowDescription uses, and the list is rebuilt on every populateList.
	 */
	private final ArrayList<Integer> rowIds = new ArrayList<Integer>();

	private Button activateButton = null; 
	String phoneNumber = null;
	
	/**
	 * Stays "-" until a balance arrives; a balance "12.50" with currency "EUR" becomes "12.50
	 * EUR".
	 */
	private String simBalance = "-";
	/**
	 * Once true, recreating the activity shows the saved balance instead of requesting it again.
	 */
	private boolean balanceChecked = false;
	
	/**
	 * Stays -1 when the intent has no "targetId" extra; balance results are matched against it.
	 */
	private int targetId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracker_sim);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_tracker_sim));
		simList = (ListView) findViewById(android.R.id.list);
		simList.setTextFilterEnabled(true);
		
		phoneNumber = getIntent().getStringExtra("phone");
		targetId = getIntent().getIntExtra("targetId", -1);
		
		activateButton = (Button)findViewById(R.id.activate_tracker_sim_balance);
		activateButton.setOnClickListener(this);
		
		// intentFilter is inherited; these actions are added before any request is started.
		intentFilter.addAction("com.talratec.android.license.GET_TRACKER_SIM_BALANCE");
		intentFilter.addAction("com.talratec.android.license.ACTIVATE_TRACKER_SIM_BALANCE");
		
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey("simBalanceChecked"))
				balanceChecked = savedInstanceState.getBoolean("simBalanceChecked", false);
			if(savedInstanceState.containsKey("simBalance"))
				simBalance = savedInstanceState.getString("simBalance");
		}
		
		// Set before the service starts, so a rotation while loading shows the saved value, still
		// "-", instead of sending a second request.
		if(!balanceChecked) {
			balanceChecked = true;
			showProgressDialog(getString(R.string.progress_loading));
			startService(new GetTrackerSimBalanceIntent(this, phoneNumber, targetId));
		} else {
			populateList();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("simBalanceChecked", balanceChecked);
		outState.putString("simBalance", simBalance);
	}
	
	@Override
	public final boolean handleBroadcast(int requestCode, Context context,
			Intent intent) {
		
		// The base class gets the first chance; this switch runs only when it returns false,
		// otherwise true is returned unchanged.
		if(!super.handleBroadcast(requestCode, context, intent)) {
			switch (requestCode) {
			case 308:
				{
					boolean success = intent.getBooleanExtra("success", false);
					int errorReason = intent.getIntExtra("errorReason", -1);
					final int id = intent.getIntExtra("id", -1);
					// Results for another target are consumed without closing the progress dialog.
					if(targetId != id)
						return true;
					
					dismissProgress();
					
					if(success) {
						Bundle simData = intent.getBundleExtra("simData");
						// A successful result with neither a balance nor an error type and text
						// leaves the list as it was.
						if(simData != null && simData.containsKey("balance")) {
							simBalance = simData.getString("balance");
							if(simData.containsKey("curr"))
								simBalance += (" " + simData.getString("curr"));
							populateList();
						} else if(simData != null && simData.containsKey("type") && simData.containsKey("text")){
							if(simData.getString("type").equalsIgnoreCase("error")) {
								String text = simData.getString("text");
								// The server text is compared ignoring case and replaced with a
								// localized string; any other text is shown as received.
								if(text.equalsIgnoreCase("Requested card not found")) {
									text = getString(R.string.general_tracker_sim_not_found);
								}
								startActivity(new AlertIntent(this, 1, text, null));								
							}
						}
					}
					else {
						// errorReason is -1 when the extra is missing; LiveErrorMessages turns it
						// into the text shown.
						startActivity(new AlertIntent(this, 1, LiveErrorMessages.getLiveErrorMessage(context, errorReason), null));
					}
				}
				return true;
			case 309:
				{
					boolean success = intent.getBooleanExtra("success", false);
					int errorReason = intent.getIntExtra("errorReason", -1);
					if(success) {
						Bundle simData = intent.getBundleExtra("simData");
						// A "status" entry means the code was accepted; the progress dialog stays
						// open and the 308 result of this new request closes it and refreshes the
						// list.
						if(simData != null && simData.containsKey("status")) {
							startService(new GetTrackerSimBalanceIntent(this, phoneNumber, targetId));
						} else if(simData != null && simData.containsKey("type") && simData.containsKey("text")){
							dismissProgress();
							if(simData.getString("type").equalsIgnoreCase("error")) {
								String text = simData.getString("text");
								// Two known server messages map to localized strings; other
								// messages pass through unchanged.
								if(text.equalsIgnoreCase("Please provide valid PIN to recharge")) {
									text = getString(R.string.error_invalid_activation_code);
								} else if(text.equalsIgnoreCase("Requested card not found")) {
									text = getString(R.string.general_tracker_sim_not_found);
								}
								startActivity(new AlertIntent(this, 1, text, null));								
							}
						}
					}
					else {
						dismissProgress();
						startActivity(new AlertIntent(this, 1, LiveErrorMessages.getLiveErrorMessage(context, errorReason), null));
					}
				}
				return true;
			default:
				// Unknown codes return false so the caller can handle them.
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void populateList() {
		// Builds one map per row with "title" and "desc" keys; only the balance row exists.
		List<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();
		
		rowIds.clear();
		rowIds.add(R.string.general_tracker_sim_balance);
		
		for(int i=0; i<rowIds.size(); i++) {
			HashMap<String, String> module=new HashMap<String, String>();
			module.put("title", getString(rowIds.get(i)));
			module.put("desc", getRowDescription(rowIds.get(i)));
			list.add(module);			
		}
		
		String[] from={"title", "desc"};
		 
		// "title" and "desc" fill text1 and text2 of the platform's two-line item layout.
		SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, from, new int[]{android.R.id.text1, android.R.id.text2});
		
		simList.setAdapter(adapter);
	}
	
	private String getRowDescription(final int id) {
		// Ids with no description return an empty string.
		String message = "";
		if(id == R.string.general_tracker_sim_balance)
			message = simBalance;
		return message;
	}
	
	@Override
	public void onClick(final View v) {
		if(v.getId() == R.id.activate_tracker_sim_balance) {
			EditDialog dlg = EditDialog.newDialog(getString(R.string.general_activate_balance), getString(R.string.general_activation_code), 
				null, getString(R.string.general_ok), getString(R.string.general_cancel));
			dlg.setListener(new EditResultListener() {

				@Override
				public void onTextConfirmed(String result, String additionalString) {
					// A null or empty code does nothing, so no progress dialog is shown.
					if(result != null && result.length() > 0) {
						showProgressDialog(getString(R.string.general_activating_balance));
						// The activation request carries the entered code and phone number but not
						// targetId.
						startService(new ActivateTrackerSimBalanceIntent(TrackerSimActivity.this, result, phoneNumber));
					}
				}
				
			});
			showFragmentOrDefer(dlg, "activateSimBalanceDialog");
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
			    // CLEAR_TOP with SINGLE_TOP brings an existing MapActivity forward instead of
			    // stacking a new one, and finish removes this screen.
			    Intent returnIntent = new Intent(this, MapActivity.class);
			    returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(returnIntent);
			    finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

}
