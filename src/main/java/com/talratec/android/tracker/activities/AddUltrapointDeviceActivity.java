/*
 * Shows a form for adding a device by phone number, password, display name and a two-way type
 * choice. A shared TextWatcher enables the submit button only while all three text fields contain
 * non-blank text. On submit, onClick validates and normalises the phone number, packs the values
 * into a Bundle and hands it to the add-target service through AddTargetIntent, then finishes
 * without waiting for a result.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;

public class AddUltrapointDeviceActivity extends BaseFragmentActivity implements View.OnClickListener {

    private EditText phoneField = null;
    private EditText passwordField = null;
    private EditText displayNameField = null;
    private Button submitButton = null;
    private RadioGroup typeGroup = null;
    private String phoneNumber = null;
    private String password = null;
    private String displayName = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.add_ultrapoint_device);
        Toolbar tb = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.general_search_from_ultrapoint_service);
        tb.showOverflowMenu();

        // Phone number
        phoneField = (EditText) findViewById(R.id.phone_ultrapoint);
        phoneField.addTextChangedListener(textWatcher);

        // Password
        passwordField = (EditText) findViewById(R.id.passwd_ultrapoint);
        passwordField.addTextChangedListener(textWatcher);

        // Display name
        displayNameField = (EditText) findViewById(R.id.display_name_ultrapoint);
        displayNameField.addTextChangedListener(textWatcher);

        // Submit
        submitButton = (Button) findViewById(R.id.ready_ultrapoint);
        submitButton.setOnClickListener(this);
        // Starts disabled; only textWatcher enables it again.
        submitButton.setEnabled(false);

        // Type group
        typeGroup = (RadioGroup) findViewById(R.id.radioType);

        // Set generated display name to target
        TargetService ts = TRSWApplication.getTargetService();
        if (ts != null) {
            displayNameField.setText(ts.generateDisplayName(1));
        }
    }

    @Override
    public void onClick(View v) {

        // Only the phone number is trimmed; password and display name are sent exactly as typed,
        // including surrounding whitespace.
        phoneNumber = phoneField.getText().toString().trim();
        password = passwordField.getText().toString();
        displayName = displayNameField.getText().toString();

        // Check the phone number
        if (phoneNumber == null || phoneNumber.length() == 0 || phoneNumber.trim().length() < 5 || phoneNumber.trim().length() > 25) {
            showErrorDialog(this.getString(R.string.error_registration_invalid_phone_number));
            return;
        }

        // Remove the + sign
        if (phoneNumber.startsWith("+"))
            phoneNumber = phoneNumber.substring(1, phoneNumber.length());

        Bundle ultrapointData = new Bundle();

        // Get the device type from the checked radio button
        View radioButton = typeGroup.findViewById(typeGroup.getCheckedRadioButtonId());
        // The type comes from the checked button's position in the group: index 1 gives "MC", and
        // any other index keeps "TD".
        int idx = typeGroup.indexOfChild(radioButton);
        String modeCode = "TD";
        if (idx == 1) {
            modeCode = "MC";
        }

        ultrapointData.putString("devicetype", modeCode);
        ultrapointData.putString("productname", "Ultrapoint " + modeCode);
        ultrapointData.putString("displayname", displayName);
        ultrapointData.putString("phonenumber", phoneNumber);
        ultrapointData.putString("ownpasswd", password);
        // The registration status is always 1 for devices added from this form.
        ultrapointData.putInt("regstatus", 1);

        // Start the actual add target
        Intent i = new AddTargetIntent(AddUltrapointDeviceActivity.this, ultrapointData);
        // The add-target service does the work in the background; this activity closes right away
        // and gets no result back.
        startService(i);

        finish();
    }

    /**
     * Shared by all three fields, so any edit rechecks every field, not only the one that changed.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Check if data is valid
            if (displayNameField.getText().toString().trim().length() > 0 && passwordField.getText().toString().trim().length() > 0 && phoneField.getText().toString().trim().length() > 0)
                submitButton.setEnabled(true);
            else
                submitButton.setEnabled(false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up always returns to the main targets screen with CLEAR_TOP, unlike the type
                // selection screen, which goes back to its caller.
                Intent upIntent = new Intent(this, TargetsPagerFragmentActivity.class);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(upIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
