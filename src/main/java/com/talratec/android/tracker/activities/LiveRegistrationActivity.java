/*
 * Screen for registering the device with the live sharing service. It prefills the share name and
 * phone number from the launching intent and sets a random observer password. Input is validated
 * before a RegisterIntent carrying a bundle of the entered values is started. The register reply
 * comes back through handleBroadcast: success starts a live data update and a login and closes the
 * screen, while failure re-enables the button and shows an error alert. A GDPR broadcast opens
 * GDPRActivity with the received messages.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.RegisterIntent;
import com.talratec.android.tracker.msg.GDPRMessage;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;

import java.security.SecureRandom;
import java.util.ArrayList;

public class LiveRegistrationActivity extends BaseFragmentActivity implements
        android.view.View.OnClickListener {

    private String suggestedName = null;
    private String phoneNumber = null;
    private String observerPassword = null;
    private String displayName = null;

    private EditText shareNameField = null;
    private EditText phoneField = null;
    private EditText passwordField = null;
    private Button registerButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_registration);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.showOverflowMenu();
        getSupportActionBar().setTitle(getString(R.string.general_live_registration, getString(R.string.general_live_service_name)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar();

        suggestedName = getIntent().getStringExtra("suggestedname");
        phoneNumber = getIntent().getStringExtra("phonenumber");
        // nextInt(8999) yields 0 to 8998, so the default observer password is a four-digit number
        // from 1000 to 9998.
        observerPassword = Integer.toString(new SecureRandom()
                .nextInt(8999) + 1000);
        displayName = getIntent().getStringExtra("displayname");

        shareNameField = (EditText) findViewById(R.id.live_sharename);
        shareNameField.addTextChangedListener(textWatcher);
        phoneField = (EditText) findViewById(R.id.live_phone);
        phoneField.addTextChangedListener(textWatcher);
        passwordField = (EditText) findViewById(R.id.live_passwd);
        registerButton = (Button) findViewById(R.id.live_register);
        registerButton.setOnClickListener(this);
        // The button starts disabled and is enabled only by the text watcher, once both required
        // fields hold text.
        registerButton.setEnabled(false);

        if (suggestedName != null)
            shareNameField.setText(suggestedName);
        if (phoneNumber != null)
            phoneField.setText(phoneNumber);
        if (observerPassword != null)
            passwordField.setText(observerPassword);

        intentFilter.addAction("com.talratec.android.live.REGISTER");
        intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        // Runs after every edit of the share name or phone field. The button is enabled only when
        // both fields are non-blank after trimming; the password field is not checked.
        public void afterTextChanged(Editable s) {
            if ((shareNameField.getText().toString().trim().length() > 0)
                    && (phoneField.getText().toString().trim().length() > 0))
                registerButton.setEnabled(true);
            else
                registerButton.setEnabled(false);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    };

    @Override
    public final boolean handleBroadcast(int cmd, Context cntx, Intent intent) {

        if (super.handleBroadcast(cmd, cntx, intent))
            return true;

        switch (cmd) {
            case 205: {
                boolean success = intent.getBooleanExtra("success", false);
                int errorCode = intent.getIntExtra("errorReason", -1);

                if (success) {
                    Bundle b = intent.getBundleExtra("userData");
                    // Both follow-up services and the finish run only when the reply carries a
                    // non-empty user data bundle.
                    if (b != null && b.size() > 0) {
                        startService(new UpdateMyLiveData(this, b));
                        startService(new LoginIntent(this, b));
                        dismissProgress();
                        finish();
                    }
                } else {
                    // The button was disabled on submit, so it is re-enabled here to allow a
                    // corrected retry.
                    registerButton.setEnabled(true);
                    String alertText = null;
                    Bundle userData = intent.getBundleExtra("userData");
                    String errText = "";

                    if (userData != null) {
                        switch (errorCode) {
                            case 40:
                                String suggested = userData
                                        .getString("suggestedname");
                                if (suggested != null)
                                    shareNameField.setText(suggested);
                                // fall through: the message also shows the publish name
                            case 42:
                                String publishName = userData
                                        .getString("publishname");
                                if (publishName != null)
                                    errText = publishName;
                                break;
                            case 43:
                                String phoneNumber = userData
                                        .getString("phonenumber");
                                if (phoneNumber != null)
                                    errText = phoneNumber;
                                break;
                        }
                    }
                    // errText stays empty unless the error code is 40, 42 or 43 and the reply
                    // bundle holds the matching field.
                    alertText = LiveErrorMessages.getShareErrorMessage(this,
                            errorCode, errText);

                    dismissProgress();
                    Intent alertIntent = new AlertIntent(this,
                            1, alertText, null);
                    // A negative request code means no result is delivered, so this behaves like a
                    // plain startActivity.
                    startActivityForResult(alertIntent, -1);
                }
                return true;
            }

            case 310: {
                // The GDPR screen opens only when the broadcast carries a message list; otherwise
                // the broadcast is consumed without any action.
                ArrayList<GDPRMessage> gdprMessages = intent.getParcelableArrayListExtra("gdprmessages");
                if (gdprMessages != null) {
                    Intent gdprIntent = new Intent(this, GDPRActivity.class);
                    gdprIntent.putParcelableArrayListExtra("gdprmessages", gdprMessages);
                    startActivity(gdprIntent);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // The fields are copied into members at submit time; only the phone number is trimmed
        // before validation.
        suggestedName = shareNameField.getText().toString();
        phoneNumber = phoneField.getText().toString().trim();
        observerPassword = passwordField.getText().toString();


        // The share name is checked before the phone number, and each failure shows its own dialog
        // and stops the submit.
        if (checkIfValidShareName(suggestedName) == false) {
            MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(
                    getString(R.string.general_registration),
                    getString(R.string.error_live_invalid_share_name),
                    getString(R.string.general_ok)
            );
            showFragmentOrDefer(dialog, "invalidShareNameDialog");
            return;
        }

        if (checkIfValidPhoneNro(phoneNumber) == false) {
            MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(
                    getString(R.string.general_registration),
                    getString(R.string.error_registration_invalid_phone_number),
                    getString(R.string.general_ok)
            );
            showFragmentOrDefer(dialog, "invalidPhoneNumberDialog");
            return;
        }

        // Disabling the button blocks a second submit while the request is pending; only a failure
        // reply turns it back on.
        registerButton.setEnabled(false);

        Bundle b = new Bundle();
        b.putString("publishname", suggestedName);
        // The registration code from the license manager is sent both as the own password and as
        // the product code.
        b.putString("ownpasswd",   TRSWApplication
                .getLicenseManager().getRegCode());
        b.putString("productcode", TRSWApplication
                .getLicenseManager().getRegCode());
        b.putString("devicetype", "MC");
        b.putString("phonenumber", phoneNumber);

        // The display name from the launching intent is used when it is present; a missing or
        // blank one falls back to the entered share name.
        String sendName = displayName;
        if (sendName == null || sendName.trim().length() == 0)
            sendName = suggestedName;

        b.putString("displayname", sendName);

        b.putString("obspasswd", observerPassword);
        showProgressDialog(getString(R.string.progress_connecting));
        startService(new RegisterIntent(this, b));
    }

    /**
     * Returns false for null or empty names. Otherwise each character is compared against the
     * allowed set after lowercasing.
     */
    private boolean checkIfValidShareName(String name) {
        if (name == null || name.length() == 0)
            return false;

        // Lowercasing first means capitals are accepted: "Bob_1" passes as "bob_1", while "bob
        // smith" fails on the space.
        char[] chars = name.toLowerCase().toCharArray();

        // valid chars are a-z, 0-9, _ and -
        char[] valid = new char[] { '_', '-', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', '0', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
                'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                'w', 'x', 'y', 'z' };

        for (int i = 0; i < chars.length; i++) {
            boolean isValid = false;
            for (int j = 0; j < valid.length; j++) {
                if (chars[i] == valid[j]) {
                    isValid = true;
                    break;
                }
            }
            if (isValid == false)
                return false;
        }
        return true;
    }

    /**
     * A number is valid when its trimmed length is 5 to 25 and it starts with + or 00. For
     * example, "+358401234567" passes and "0401234567" fails because it starts with 04.
     */
    private boolean checkIfValidPhoneNro(String phoneNro) {
        if (phoneNro == null || phoneNro.length() == 0 ||
                phoneNro.trim().length() < 5 ||
                phoneNro.trim().length() > 25 ||
                !(phoneNro.charAt(0) == '+' ||
                        phoneNro.substring(0, 2).equals("00")))
            return false;

        return true;
    }
}
