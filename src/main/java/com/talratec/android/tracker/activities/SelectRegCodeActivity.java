/*
 * Lets the user pick one of the registration codes passed in as "regList", or a last entry for
 * another code, and registers the app with it. Tapping a row only records it; the button then
 * either sends a SendRegistrationIntent directly or opens RegistrationActivity. handleBroadcast
 * processes the registration reply by its replyField: on success it saves the code, expiry and key
 * to GeneralPreferences and requests a device user name; otherwise it retries the registration or
 * shows an alert. Reason 207, or a failed GDPR check, closes the screen with OK.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.licenses.intents.SendRegistrationIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.msg.GDPRMessage;
import com.talratec.android.tracker.msg.MessageSearchParams;
import com.talratec.android.tracker.targetlist.RegCodeAdapter;
import com.talratec.android.tracker.utils.ReplyInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectRegCodeActivity extends BaseFragmentActivity implements
        android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created only when logging is enabled, otherwise null; every use below sits behind the same
     * loggingEnabled check.
     */
    private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("SelectRegCodeActivity")
            : null;
    private RegCodeAdapter adapter;
    private SharedPreferences prefs = null;
    /**
     * These rows back the adapter; onCreate always appends the "other code" entry last, so the
     * list is never empty, even without regList.
     */
    private final ArrayList<MessageSearchParams> entries = new ArrayList<MessageSearchParams>();
    private Button regCodeButton;
    private MessageSearchParams selectedItem;
    private ArrayList<Bundle> regList;
    private String selectedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_reg_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar();

        regList = this.getIntent().getParcelableArrayListExtra("regList");

        adapter = new RegCodeAdapter(this, entries);

        regCodeButton = (Button) findViewById(R.id.reqCodeButton);
        regCodeButton.setOnClickListener(this);

        ListView lv = (ListView) findViewById(R.id.lvMain);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(this);

        // regList is null when the caller passes none; then only the "other" entry is shown.
        if (regList != null) {

            // Each bundle becomes a row built from its "code" and "status" strings.
            for (int index = 0; index < regList.size(); index++) {
                Bundle myRegData = regList.get(index);

                String code = myRegData.getString("code");
                String switched = myRegData.getString("expired");

                String myEmail = myRegData.getString("email");
                String myFirstName = myRegData.getString("firstname");
                String myLastName = myRegData.getString("familyname");
                String myPhoneNumber = myRegData.getString("phonenumber");
                String status = myRegData.getString("status");
                entries.add(new MessageSearchParams(this, code, status));
            }

        }

        entries.add(new MessageSearchParams(this, getString(R.string.general_reg_code_other)));

        // The same "GeneralPreferences" file that SearchTargetActivity writes; the success reply
        // stores the registration data here.
        prefs = getSharedPreferences("GeneralPreferences", 0);

        intentFilter.addAction("com.talratec.android.live.GET_USERNAME_MC");
        intentFilter.addAction("com.talratec.android.live.REGCHECK_MC");
        intentFilter.addAction("com.talratec.android.live.GET_USERNAME_LOGIN");
        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA_LOGIN");
        intentFilter.addAction("com.talratec.android.license.SEND_REGISTRATION");
        intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A tap only selects a row; nothing is sent until the button is pressed. selectedCode is
        // the row's address, later passed to GDPRActivity as "regCode".
        selectedItem = adapter.getRegCode(position);
        selectedCode = selectedItem.getAddress();
    }

    @Override
    public final boolean handleBroadcast(int reason, Context context,
                                         Intent intent) {

        // The base class handles the broadcast first; here only reasons 207, 310 and 301 are
        // handled, and 301 returns false when no row with an address is selected.
        boolean res = super.handleBroadcast(reason, context, intent);

        if (res == false) {

            switch (reason) {

                case 207:
                    dismissProgress();
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;

                // A GDPR reply with agreements opens the consent screen for the selected code; a
                // failed check closes this screen as done.
                case 310: {
                    boolean success = intent.getBooleanExtra("success", false);

                    if (success) {
                        ArrayList<GDPRMessage> gdprMessages = intent.getParcelableArrayListExtra("gdprmessages");
                        // A successful reply with no message list does nothing, and the screen
                        // stays open.
                        if (gdprMessages != null) {
                            Intent gdprIntent = new Intent(this, GDPRActivity.class);
                            gdprIntent.putParcelableArrayListExtra("gdprmessages", gdprMessages);
                            gdprIntent.putExtra("regCode", selectedCode);

                            startActivityForResult(gdprIntent, 100);
                        }
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;

                case 301:

                    ReplyInfo info = (ReplyInfo) intent
                            .getSerializableExtra("licensereplyinfo");

                    // replyField 0 is the success path. Its progress dialog stays up through the
                    // user-name request until reason 207 dismisses it; every other value dismisses
                    // it and is handled as an error below.
                    if (info.replyField == 0) {

                        SharedPreferences.Editor ed = prefs.edit();

                        SimpleDateFormat dateFormatISO8601 = new SimpleDateFormat(
                                "yyyy-MM-dd");

                        // format the expiry timestamp as a date string
                        Date calendar = new Date();
                        calendar.setTime(info.timestamp);
                        // dateString is used only in the log line below.
                        String dateString = dateFormatISO8601
                                .format(calendar);

                        if (TrackerConstants.loggingEnabled) {
                            log.warn("onReceive() intent: ACTION_ID_LICENSE_SEND_REGISTRATION errcode:"
                                    + info.errorCode
                                    + " errcause:"
                                    + info.errorCause
                                    + " expiredate :"
                                    + info.timestamp + " expiredate :" + dateString);
                        }

                        // Returning here leaves the editor unapplied and reports the broadcast as
                        // unhandled.
                        if (selectedItem == null) {
                            return false;
                        }

                        if (selectedItem.getAddress() == null) {
                            return false;
                        }

                        String regCode = selectedItem.getAddress()
                                .trim();

                        // The code and expiry are set on the license manager in every case, but
                        // the editor is applied only inside the verifyKey branch. So regCodePref
                        // and the profile preferences are stored only when the key in info.message
                        // verifies.
                        TRSWApplication.getLicenseManager().setRegCode(regCode);
                        ed.putString("regCodePref", regCode);

                        TRSWApplication.getLicenseManager().setExpiryDate(
                                info.timestamp);

                        if (TRSWApplication.getLicenseManager().verifyKey(
                                regCode, info.message)) {
                            TRSWApplication.getLicenseManager().setConfKey(info.message);
                            // The name, phone and email preferences take the row's getName,
                            // getGroup and getNumber values.
                            ed.putString("fullNamePref",
                                    selectedItem.getName());
                            ed.putString("phonePref",
                                    selectedItem.getGroup());
                            ed.putString("emailPref",
                                    selectedItem.getNumber());

                            ed.putLong("progExpDatePref", info.timestamp);
                            ed.putString("confKeyPref", info.message);
                            ed.apply();
                        }

                        // Runs whether or not the key verified, using the trimmed code and "MC".
                        startService(new GetDeviceUserNameIntent(this,
                                null, regCode, "MC"));
                    } else {

                        dismissProgress();

                        // For replyField 128, errorCode 16 reports that the code was already used
                        // for activation. Other 128 replies show alert type 15 with request 1000,
                        // and if that returns OK with "showProgressDialog", onActivityResult
                        // resends the registration as a transfer.
                        if (info.replyField == 128) {
                            if (info.errorCode == 16) {
                                startActivity(new AlertIntent(
                                        SelectRegCodeActivity.this,
                                        1,
                                        getString(R.string.error_registration_regcode_used_for_activation),
                                        null));
                            } else {
                                startActivityForResult(
                                        new AlertIntent(
                                                this,
                                                15,
                                                info.ultrapointExpireText,
                                                null),
                                        1000);

                            }
                        } else if (info.replyField == 1024) {
                            // Requires at least five group values; the retry sends the first five
                            // plus the reply's session as a sixth, so {a,b,c,d,e} becomes
                            // {a,b,c,d,e,session}.
                            String[] values = selectedItem.getGroupValues();

                            String[] newvalues = {values[0], values[1], values[2], values[3], values[4],
                                    info.session};

                            showProgressDialog(getString(R.string.progress_connecting));

                            startService(new SendRegistrationIntent(
                                    this, newvalues));

                        } else if (info.replyField == 76545) {

                            String message = getString(
                                    R.string.error_license_extension_for,
                                    info.mapProExpireText);

                            startActivity(new AlertIntent(
                                    SelectRegCodeActivity.this,
                                    1, message, null));
                        } else {
                            // Any other replyField is looked up through
                            // LicenseManager.getErrorMessage; a null message shows no alert.
                            int code = info.replyField;
                            String msg = LicenseManager
                                    .getErrorMessage(code,
                                            SelectRegCodeActivity.this);

                            if (TrackerConstants.loggingEnabled) {
                                log.error("RegistrationActivity.handleError() code="
                                        + code + " msg=" + msg);

                            }

                            if (msg != null) {
                                // A negative request code makes startActivityForResult act like
                                // startActivity, so this alert returns no result.
                                startActivityForResult(new AlertIntent(
                                                SelectRegCodeActivity.this,
                                                1, msg,
                                                null),
                                        -1);
                            }
                        }
                    }
                    break;

                default:
                    return false;
            }
            return true;
        }

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 2 is RegistrationActivity; its OK closes this screen with OK too.
        if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {

            if (data.hasExtra("showProgressDialog")) {

                // Resends the selected row's group values unchanged and flagged as a transfer,
                // unlike the 1024 retry, which appends a session.
                String[] values = selectedItem.getGroupValues();
                showProgressDialog(getString(R.string.progress_connecting));
                Intent sendRegistrationIntent = new SendRegistrationIntent(this, values);
                sendRegistrationIntent.putExtra("transferRegistation", true);
                startService(sendRegistrationIntent);
            }
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.reqCodeButton) {
            // Without a selected row, the button does nothing.
            if (selectedItem != null) {
                if (selectedItem.isDirectMode()) {

                    showProgressDialog(getString(R.string.progress_searching));

                    Intent registrationIntent = new SendRegistrationIntent(this, selectedItem.getGroupValues());
                    // A row whose count is 1 is sent with the transferRegistation extra set.
                    if (selectedItem.getCount() == 1) {
                        registrationIntent.putExtra("transferRegistation", true);
                    }

                    startService(registrationIntent);

                } else {
                    showProgressDialog(getString(R.string.progress_searching));
                    Intent registrationIntent = new Intent(getApplicationContext(),
                            RegistrationActivity.class);
                    // Flags are cleared; RegistrationActivity's OK comes back as request 2.
                    registrationIntent.setFlags(0);
                    startActivityForResult(registrationIntent, 2);
                }
            }
        }
    }
}
