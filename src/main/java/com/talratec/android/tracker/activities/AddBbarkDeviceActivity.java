/*
 * Collects a phone number, password and display name for a new Bbark device and hands them to the
 * target service as an add request. One TextWatcher on all three fields keeps the ready button
 * disabled until each holds non-blank text. onClick then checks the phone number length, picks the
 * device type from the checked radio button, packs everything into a Bundle, starts an
 * AddTargetIntent and finishes.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;

/**
 * Custom activity used to add new bbark devices to service. Checks that input data is correct
 */
public class AddBbarkDeviceActivity extends BaseFragmentActivity implements OnClickListener {
	
	private EditText phoneField = null;

	private EditText passwordField = null;
	
	private EditText displayNameField = null;

	private Button readyButton = null;
	
	private RadioGroup deviceTypeGroup = null;

	/**
	 * Set from the fields on each click; only the phone number is trimmed.
	 */
	private String phoneNumber = null;
	
	private String password = null;
	
	private String displayName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_bbark_device);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.general_search_from_bbark_service);
		toolbar.showOverflowMenu();
				
		phoneField = findViewById(R.id.phone_bbark);

		phoneField.addTextChangedListener(fieldWatcher);
		
		passwordField = findViewById(R.id.passwd_bbark);

		passwordField.addTextChangedListener(fieldWatcher);
		
		displayNameField = findViewById(R.id.display_name_bbark);
		
		displayNameField.addTextChangedListener(fieldWatcher);

		readyButton = findViewById(R.id.ready_bbark);

		readyButton.setOnClickListener(this);
		
		readyButton.setEnabled(false);
		
		deviceTypeGroup = findViewById(R.id.radioType);
		
		// Prefills the display name when a target service is running; setText also fires the field
		// watcher.
		TargetService service = TRSWApplication.getTargetService();
		
		if(service != null) {
			
			String deviceName = service.getDeviceName(1);
			
			displayNameField.setText(deviceName);
		}
	}

	/**
	 * Shared by all three fields, so any edit rechecks every field; whitespace-only text counts as
	 * empty, as "  " trims to length 0 and disables the button.
	 */
	private final TextWatcher fieldWatcher = new TextWatcher() {
		
		@Override
		public final void afterTextChanged(Editable s) {

			if(displayNameField.getText().toString().trim().length() > 0 && passwordField.getText().toString().trim().length() > 0 && phoneField.getText().toString().trim().length() > 0) {
				
				readyButton.setEnabled(true);
			} else {
				
				readyButton.setEnabled(false);
			}
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	};
	
	/**
	 * Handles button click event. Verifies that some required data is set.
	 * Otherwise shows errors to user
	 */
	@Override
	public void onClick(View v) {
					
		phoneNumber = phoneField.getText().toString().trim();
			
		// Password and display name are kept untrimmed, so surrounding spaces are sent as typed.
		password = passwordField.getText().toString();
		
		displayName = displayNameField.getText().toString();
		
		boolean ok;
		
		// Phone number must have 5 to 25 characters after trimming
		ok = phoneNumber != null && phoneNumber.length() != 0 && phoneNumber.trim().length() >= 5 && phoneNumber.trim().length() <= 25;
		
		if(ok) {
			Bundle bundle = new Bundle();
			
			View rb = deviceTypeGroup.findViewById(deviceTypeGroup.getCheckedRadioButtonId());
			
			// indexOfChild gives the checked button's position in the group: 0 maps to TD, 1 to
			// MC, and any other result, including -1 when no button is found, keeps the default
			// TD.
			int idx = deviceTypeGroup.indexOfChild(rb);
			
			String deviceType = "TD";
			
			if(idx == 0) {
				deviceType = "TD";
			} else if(idx == 1) {
				deviceType = "MC";
			}
			
			// Index 1, for example, gives the product name "Bbark MC".
			String productName = "Bbark "+deviceType;
					
			bundle.putString("devicetype", deviceType);
			bundle.putString("productname", productName);
			bundle.putString("displayname", displayName);
			bundle.putString("phonenumber", phoneNumber);
			bundle.putString("ownpasswd", password);		
			bundle.putInt("regstatus", 1);
			
			// The bundle becomes the add request for the service; the activity finishes right
			// after starting it, without waiting for a result.
			AddTargetIntent fill = new AddTargetIntent(this, bundle);
							
			startService(fill);
			
			finish();			
		} else {
			
			// Failed validation keeps the activity open with the input in place and shows the
			// invalid phone number message.
			String errorMessage = getString(R.string.error_registration_invalid_phone_number);
			
			showErrorDialog(errorMessage);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == android.R.id.home) {

			// CLEAR_TOP returns to an existing targets pager in the task, dropping screens above
			// it, before this activity finishes.
			Intent intent = new Intent(AddBbarkDeviceActivity.this, TargetsPagerFragmentActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
