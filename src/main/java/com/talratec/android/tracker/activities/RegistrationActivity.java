package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.licenses.LicenseService;
import com.talratec.android.tracker.licenses.intents.SendRegistrationIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.msg.GDPRMessage;
import com.talratec.android.tracker.utils.ReplyInfo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this device with a registration code and the user's details, or asks for a trial
 * licence with the details alone. Started by FirstLoginActivity and SelectRegCodeActivity for a
 * result, and by the trial alert with "mode" 2, which shows the trial form only. A registration
 * that the licence server accepts is stored like in SelectRegCodeActivity and ends with RESULT_OK
 * once the live user name is known.
 */
public class RegistrationActivity extends BaseFragmentActivity implements View.OnClickListener {

  private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("RegistrationActivity") : null;
  private SharedPreferences prefs = null;
  private EditText regCodeField;
  private EditText nameField;
  private EditText phoneField;
  private EditText emailField;
  private Button registerButton;
  private Button trialButton;
  /** The details of the last registration sent, for a resend as a transfer. */
  private String[] regInfo;
  private String regCode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar_top, layout, false);
    layout.addView(toolbar);

    regCodeField = addField(layout, R.string.general_registration_code, InputType.TYPE_CLASS_TEXT);
    nameField = addField(layout, R.string.general_full_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    phoneField = addField(layout, R.string.general_phone_number, InputType.TYPE_CLASS_PHONE);
    emailField = addField(layout, R.string.general_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    registerButton = addButton(layout, R.string.general_register);
    trialButton = addButton(layout, R.string.general_trial_version);

    // The trial form needs no registration code.
    if (getIntent().getIntExtra("mode", 0) == 2) {
      regCodeField.setVisibility(View.GONE);
      registerButton.setVisibility(View.GONE);
    }

    setContentView(layout);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setTitle(R.string.general_registration);

    prefs = getSharedPreferences("GeneralPreferences", 0);
    nameField.setText(prefs.getString("fullNamePref", ""));
    phoneField.setText(prefs.getString("phonePref", ""));
    emailField.setText(prefs.getString("emailPref", ""));

    if (intentFilter != null) {
      intentFilter.addAction("com.talratec.android.live.GET_USERNAME_MC");
      intentFilter.addAction("com.talratec.android.license.SEND_REGISTRATION");
      intentFilter.addAction("com.talratec.android.license.SEND_TRYBUY_REGISTRATION");
      intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
    }
  }

  private EditText addField(LinearLayout layout, int hint, int inputType) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setInputType(inputType);
    layout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return field;
  }

  private Button addButton(LinearLayout layout, int text) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(this);
    layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return button;
  }

  /** The trimmed text of a field, or null when it is empty. */
  private static String textOf(EditText field) {
    String text = field.getText().toString().trim();
    return text.length() > 0 ? text : null;
  }

  @Override
  public void onClick(View view) {
    String name = textOf(nameField);
    String phone = textOf(phoneField);
    String email = textOf(emailField);

    // The phone number follows the first-login rule: 5 to 25 characters, starting with + or 00.
    if (phone == null || phone.length() < 5 || phone.length() > 25
        || (phone.charAt(0) != '+' && !phone.startsWith("00"))) {
      showError(LicenseManager.getErrorMessage(32768, this));
      return;
    }
    if (email != null && email.indexOf('@') < 1) {
      showError(getString(R.string.error_registration_invalid_email));
      return;
    }

    if (view == registerButton) {
      String code = textOf(regCodeField);
      if (!LicenseManager.isValidFormat(code)) {
        showError(getString(R.string.error_registration_invalid_regcode));
        return;
      }
      regCode = code;
      regInfo = new String[] {code, name, phone, email, TRSWApplication.getLicenseManager().checkLicense(code)};
      showProgressDialog(getString(R.string.progress_connecting));
      startService(new SendRegistrationIntent(this, regInfo));
    } else if (view == trialButton) {
      regCode = null;
      regInfo = null;
      Intent trialIntent = new Intent(this, LicenseService.class);
      trialIntent.setAction("com.talratec.android.license.SEND_TRYBUY_REGISTRATION");
      trialIntent.putExtra("reginfo", new String[] {name, phone, email});
      showProgressDialog(getString(R.string.progress_connecting));
      startService(trialIntent);
    }
  }

  private void showError(String message) {
    if (message != null) {
      startActivity(new AlertIntent(this, 1, message, null));
    }
  }

  @Override
  public final boolean handleBroadcast(int reason, Context context, Intent intent) {
    if (super.handleBroadcast(reason, context, intent)) {
      return true;
    }
    switch (reason) {
      case 207:
        dismissProgress();
        setResult(Activity.RESULT_OK);
        finish();
        return true;

      case 310: {
        if (intent.getBooleanExtra("success", false)) {
          ArrayList<GDPRMessage> gdprMessages = intent.getParcelableArrayListExtra("gdprmessages");
          if (gdprMessages != null) {
            Intent gdprIntent = new Intent(this, GDPRActivity.class);
            gdprIntent.putParcelableArrayListExtra("gdprmessages", gdprMessages);
            gdprIntent.putExtra("regCode", regCode);
            startActivityForResult(gdprIntent, 100);
          }
        } else {
          setResult(Activity.RESULT_OK);
          finish();
        }
        return true;
      }

      case 301:
      case 303: {
        ReplyInfo info = (ReplyInfo) intent.getSerializableExtra("licensereplyinfo");
        if (info == null) {
          dismissProgress();
          return true;
        }
        if (log != null) {
          log.debug("handleBroadcast() " + reason + " " + info);
        }
        if (info.replyField == 0) {
          // A trial reply carries its licence key in title.
          String code = reason == 303 ? info.title : regCode;
          if (code == null) {
            dismissProgress();
            return true;
          }
          regCode = code.trim();
          LicenseManager licenseManager = TRSWApplication.getLicenseManager();
          SharedPreferences.Editor ed = prefs.edit();
          licenseManager.setRegCode(regCode);
          ed.putString("regCodePref", regCode);
          LicenseManager.setExpiryDate(info.timestamp);
          if (licenseManager.verifyKey(regCode, info.message)) {
            licenseManager.setConfKey(info.message);
            ed.putString("fullNamePref", textOf(nameField));
            ed.putString("phonePref", textOf(phoneField));
            ed.putString("emailPref", textOf(emailField));
            ed.putLong("progExpDatePref", info.timestamp);
            ed.putString("confKeyPref", info.message);
          }
          ed.apply();
          startService(new GetDeviceUserNameIntent(this, null, regCode, "MC"));
          return true;
        }

        dismissProgress();
        if (info.replyField == 128 && regInfo != null) {
          if (info.errorCode == 16) {
            showError(getString(R.string.error_registration_regcode_used_for_activation));
          } else {
            startActivityForResult(new AlertIntent(this, 15, info.ultrapointExpireText, null), 1000);
          }
        } else if (info.replyField == 1024 && regInfo != null) {
          // The code is reserved by another device: send again with the session as the device
          // to transfer from.
          String[] values = {regInfo[0], regInfo[1], regInfo[2], regInfo[3], regInfo[4], info.session};
          showProgressDialog(getString(R.string.progress_connecting));
          startService(new SendRegistrationIntent(this, values));
        } else if (info.replyField == 76545) {
          showError(getString(R.string.error_license_extension_for, info.mapProExpireText));
        } else {
          String message = LicenseManager.getErrorMessage(info.replyField, this);
          if (log != null) {
            log.error("handleBroadcast() code=" + info.replyField + " msg=" + message);
          }
          showError(message);
        }
        return true;
      }

      default:
        return false;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 100) {
      setResult(Activity.RESULT_OK);
      finish();
    } else if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null
        && data.hasExtra("showProgressDialog") && regInfo != null) {
      // The user confirmed moving the code from the other device.
      showProgressDialog(getString(R.string.progress_connecting));
      Intent registrationIntent = new SendRegistrationIntent(this, regInfo);
      registrationIntent.putExtra("transferRegistation", true);
      startService(registrationIntent);
    }
  }
}
