/*
 * Registers a tracking device that is already in the target list with the live service, under a
 * share name and with the operator (access point) of its SIM card, or, in mode 2, only changes the
 * operator of a device that is registered already. Extras: "targetId", "suggestedname" (share name
 * to prefill), "iapList" (operators: Bundles with country, name, APN, oid; absent when no choice is
 * needed) and "mode". When the live service accepts, the device's live data is stored on the
 * target, the target is subscribed, the access point command the service returns is sent to the
 * device by SMS, and the screen finishes with RESULT_OK.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.RegisterIntent;
import com.talratec.android.tracker.live.intents.SetUserDataIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.model.BaseTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

public class TargetLiveRegistrationActivity extends BaseFragmentActivity implements View.OnClickListener {

  private final Logger logger = (TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TargetLiveRegistrationActivity") : null);

  private EditText shareNameInput = null;
  private Spinner operatorSpinner = null;
  private Button registerButton = null;

  private int targetId = -1;
  /** 2 = operator change of a registered device, anything else = registration. */
  private int mode = 0;
  private ArrayList<Bundle> iapList = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!getAppReady()) {
      return;
    }
    setContentView(R.layout.target_live_registration);
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    toolbar.showOverflowMenu();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    targetId = getIntent().getIntExtra("targetId", -1);
    mode = getIntent().getIntExtra("mode", 0);
    iapList = (ArrayList<Bundle>) getIntent().getSerializableExtra("iapList");

    shareNameInput = (EditText) findViewById(R.id.target_share_name);
    operatorSpinner = (Spinner) findViewById(R.id.target_operator);
    registerButton = (Button) findViewById(R.id.target_live_register);
    registerButton.setOnClickListener(this);

    if (mode == 2) {
      getSupportActionBar().setTitle(R.string.general_change_operator);
      shareNameInput.setVisibility(View.GONE);
      registerButton.setText(R.string.general_change_operator);
    } else {
      getSupportActionBar().setTitle(getString(R.string.general_live_registration, getString(R.string.general_live_service_name)));
      String suggestedName = getIntent().getStringExtra("suggestedname");
      if (suggestedName != null && savedInstanceState == null) {
        shareNameInput.append(suggestedName);
      }
    }

    if (iapList != null && iapList.size() > 0) {
      ArrayList<String> names = new ArrayList<String>();
      for (int i = 0; i < iapList.size(); i++) {
        names.add(iapList.get(i).getString("country") + " - " + iapList.get(i).getString("name"));
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      operatorSpinner.setAdapter(adapter);
    } else {
      operatorSpinner.setVisibility(View.GONE);
    }

    intentFilter.addAction("com.talratec.android.live.REGISTER");
    intentFilter.addAction("com.talratec.android.live.SET_USERDATA");
  }

  private BaseTarget findTarget() {
    TargetService targetService = TRSWApplication.getTargetService();
    return targetService != null ? targetService.findTargetById(targetId) : null;
  }

  @Override
  public void onClick(View v) {
    BaseTarget target = findTarget();
    if (target == null) {
      showErrorDialog(getString(R.string.error_live_registration_cannot_be_done));
      return;
    }
    Bundle operator = null;
    if (iapList != null && iapList.size() > 0) {
      int position = operatorSpinner.getSelectedItemPosition();
      operator = iapList.get(position >= 0 ? position : 0);
    }

    Bundle b = new Bundle();
    if (operator != null) {
      b.putString("iap", operator.getString("oid"));
      b.putString("operatorname", operator.getString("name"));
    }
    if (target.getLiveData().getOwnPassword() != null) {
      b.putString("ownpasswd", target.getLiveData().getOwnPassword());
    }

    if (mode == 2) {
      b.putInt("deviceid", target.getLiveData().getDeviceId());
      b.putString("publishname", target.getLiveData().getPublishName());
      showProgressDialog(getString(R.string.progress_changing));
      startService(new SetUserDataIntent(this, b));
      return;
    }

    String shareName = shareNameInput.getText().toString();
    if (!isValidShareName(shareName)) {
      showFragmentOrDefer(MultiChoiceDialogFragment.newInstance(getString(R.string.general_registration),
          getString(R.string.error_live_invalid_share_name), getString(R.string.general_ok)), "invalidShareNameDialog");
      return;
    }
    b.putString("publishname", shareName);
    b.putString("displayname", target.getDisplayLabel());
    b.putString("phonenumber", target.getTitle());
    b.putString("devicetype", "TD");
    LicenseManager licenseManager = TRSWApplication.getLicenseManager();
    if (licenseManager != null) {
      b.putString("productcode", licenseManager.getRegCode());
    }
    registerButton.setEnabled(false);
    showProgressDialog(getString(R.string.progress_connecting));
    startService(new RegisterIntent(this, b));
  }

  /** Share names may only hold ASCII letters, digits, '_' and '-'. */
  private static boolean isValidShareName(String name) {
    if (name == null || name.length() == 0) {
      return false;
    }
    String lower = name.toLowerCase();
    for (int i = 0; i < lower.length(); i++) {
      char c = lower.charAt(i);
      if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-')) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean handleBroadcast(int action, Context context, Intent intent) {
    if (super.handleBroadcast(action, context, intent)) {
      return true;
    }
    switch (action) {
      case 205:
      case 215: {
        dismissProgress();
        registerButton.setEnabled(true);
        int reason = intent.getIntExtra("errorReason", -1);
        Bundle userData = intent.getBundleExtra("userData");
        boolean success = action == 205 ? intent.getBooleanExtra("success", false) : reason == 0;
        if (logger != null) {
          logger.debug("handleBroadcast() " + action + " success " + success + " reason " + reason);
        }
        if (!success) {
          String errText = "";
          if (userData != null && userData.getString("publishname") != null) {
            if (reason == 40 && userData.getString("suggestedname") != null) {
              shareNameInput.setText(userData.getString("suggestedname"));
            }
            errText = userData.getString("publishname");
          }
          String message = action == 205 ? LiveErrorMessages.getShareErrorMessage(this, reason, errText)
              : getString(R.string.error_operator_change_cannot_be_done);
          startActivity(new AlertIntent(this, 1, message, null));
          return true;
        }
        registered(userData);
        return true;
      }
    }
    return false;
  }

  /**
   * Stores what the live service returned for the device, subscribes it and sends the access point
   * command to the device.
   */
  private void registered(Bundle userData) {
    BaseTarget target = findTarget();
    TargetService targetService = TRSWApplication.getTargetService();
    if (target != null && targetService != null) {
      if (userData != null && userData.size() > 0) {
        target.getLiveData().mergeFromBundle(userData);
      }
      startService(new UpdateTargetData(this, targetId));
      targetService.subscribeTarget(target, false);
      String command = userData != null ? userData.getString("iapcmd") : null;
      if (command != null && command.length() > 0) {
        startService(new SendSMSIntent(this, target.getTitle(), command, target.getSortKey(), target.getDisplayLabel(), 0));
      }
    }
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
