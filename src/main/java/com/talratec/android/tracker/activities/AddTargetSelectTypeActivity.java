/*
 * Lets the user add a tracking device by typing a phone number, typing an IMEI or scanning a
 * barcode, then runs a registration check against the live service. onClick checks the licence and
 * connection state, validates the input and starts RegCheckByImeiOrPhoneIntent; the answer comes
 * back as a broadcast to handleBroadcast, which either starts the add-target service or opens a
 * search, add or alert activity. Results of those activities return to onActivityResult, where the
 * request code decides whether to finish, dismiss progress or open the next screen. The fields
 * requestCode and alertType carry the error-alert choice from handleBroadcast to onActivityResult.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.RegCheckByImeiOrPhoneIntent;
import com.talratec.android.tracker.live.intents.SynchronizeTargetsIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

public class AddTargetSelectTypeActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Request code for ordinary error alerts; its result only dismisses the progress dialog in
     * onActivityResult.
     */
    private final int defaultRequestCode = 3;
    /**
     * Request code for the alert shown on error reason 3021; a result code of 1 under it opens
     * SearchByImeiActivity.
     */
    private final int searchRequestCode = 4;
    private final int defaultAlertType = 1;
    private Button phoneNumberButton = null;
    private Button imeiButton = null;
    private Button barCodeButton = null;
    private TargetService targetService = null;
    private String callerClassName = null;

    /**
     * Set by handleBroadcast before each error alert and reused until the next error, so it always
     * reflects the most recent one.
     */
    private int requestCode = defaultRequestCode;
    private int alertType = defaultAlertType;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.add_target_select_type);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.general_add_gps_device);

        // Fully qualified class name of the launching activity, used by Up navigation; when absent
        // the main targets screen is the fallback.
        String caller = getIntent().getStringExtra("caller");
        if (caller != null)
            callerClassName = caller;

        phoneNumberButton = (Button) findViewById(R.id.target_enter_phone_number);
        phoneNumberButton.setOnClickListener(this);
        imeiButton = (Button) findViewById(R.id.target_get_by_imei);
        imeiButton.setOnClickListener(this);
        barCodeButton = (Button) findViewById(R.id.target_bar_code);
        barCodeButton.setOnClickListener(this);

        // Set the intent filters
        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // If scanner was run, check if the returned result contains a barcode scanning result
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            String im = null;
            IntentResult ir = IntentIntegrator.parseActivityResult(requestCode, resultCode, i);
            if (ir != null) {
                im = ir.getContents();
                // The length test must come first because isValidImei reads exactly 15 characters
                // and would throw on a shorter string.
                if (im != null && im.length() == 15 && isValidImei(im)) {
                    showProgressDialog(getString(R.string.progress_searching));
                    startService(new RegCheckByImeiOrPhoneIntent(this, im, null));
                } else {
                    startActivity(new AlertIntent(this, 1, getString(R.string.error_invalid_imei), null));
                }
            }
        }

        if (requestCode == defaultRequestCode)
            dismissProgress();

        if (requestCode == searchRequestCode) {
            dismissProgress();

            if (resultCode == 1) {
                Intent sp = new Intent(getApplicationContext(), SearchByImeiActivity.class);
                // The alert activity is expected to return the IMEI under "extraString", which was
                // passed to it in handleBroadcast.
                sp.putExtra("imei", i.getStringExtra("extraString"));
                startActivityForResult(sp, 2);
            }
        }

        // Return from the search or add activities
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == RESULT_OK) {
                finish();
            } else if (resultCode == 1000) {
                Intent nn = new Intent(getApplicationContext(), AddTargetActivity.class);
                nn.putExtra("iconId", i.getIntExtra("iconId", -1));
                nn.putExtra("iconRes", i.getIntExtra("iconRes", -1));
                nn.putExtra("displayname", i.getStringExtra("displayname"));
                startActivityForResult(nn, 1);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            /**
             * Enter phone number
             */
            case R.id.target_enter_phone_number:
                // Check the full version
                if (TRSWApplication.getLicenseManager().isFullVersion()) {
                    LiveService ls = TRSWApplication.getLiveService();
                    if (!ls.isConnected()) {
                        // Try login
                        startActivityForResult(new AlertIntent(this, 1, getString(R.string.note_live_offline_logging_in), null), 1);
                    } else {
                        // Ask for phone number
                        EditDialog ed = EditDialog.newDialog(getString(R.string.general_enter_phone_number), getString(R.string.general_phone_number), null, getString(R.string.general_continue), getString(R.string.general_cancel));
                        ed.setListener(new EditResultListener() {
                            @Override
                            public void onTextConfirmed(String phoneNumber, String tag) {
                                // Check the phone number
                                if (phoneNumber == null || phoneNumber.length() == 0 || phoneNumber.trim().length() < 5 || phoneNumber.trim().length() > 25 || !(phoneNumber.charAt(0) == '+' || phoneNumber.substring(0,2).equals("00"))) {
                                    showErrorDialog(getString(R.string.error_registration_invalid_phone_number));
                                    return;
                                }

                                // Start registration check
                                showProgressDialog(getString(R.string.progress_searching));
                                startService(new RegCheckByImeiOrPhoneIntent(AddTargetSelectTypeActivity.this, null, phoneNumber));
                            }
                        });
                        showFragmentOrDefer(ed, "shareNamePhoneDialog");
                    }
                } else {
                    // App is free
                    startActivity(new AlertIntent(this, 12));

                }
                break;

            /**
             * Enter IMEI
             */
            case R.id.target_get_by_imei:
                // Check the full version
                if (TRSWApplication.getLicenseManager().isFullVersion()) {
                    LiveService ls = TRSWApplication.getLiveService();
                    if (!ls.isConnected()) {
                        // Try login
                        startActivityForResult(new AlertIntent(this, 1, getString(R.string.note_live_offline_logging_in), null), 1);
                    } else {
                        // Show IMEI search help
                        EditDialog ed = EditDialog.newDialog(getString(R.string.general_help_enter_serialnumber), getString(R.string.general_serial_number), null, getString(R.string.general_continue), getString(R.string.general_cancel));
                        ed.setListener(new EditResultListener() {
                            @Override
                            public void onTextConfirmed(String imei, String tag) {
                                // Check the IMEI
                                if (imei == null || imei.length() != 15 || !isValidImei(imei)) {
                                    showErrorDialog(getString(R.string.error_invalid_imei));
                                    return;
                                }

                                // Initiate the registration check by IMEI
                                showProgressDialog(getString(R.string.progress_searching));
                                startService(new RegCheckByImeiOrPhoneIntent(AddTargetSelectTypeActivity.this, imei, null));
                            }
                        });
                        showFragmentOrDefer(ed, "shareNameSerialDialog");
                    }
                } else {
                    startActivity(new AlertIntent(this, 12));
                }
                break;

            /**
             * Start the scanner activity
             */
            case R.id.target_bar_code:
                // The IntentIntegrator calls configure and launch the scanner. The result returns
                // to onActivityResult under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator ii = new IntentIntegrator(this);
                ii.setOrientationLocked(false);
                // Limits the scanner to one-dimensional barcode formats, the kind usually printed
                // over a device's IMEI label.
                ii.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                ii.initiateScan();
                break;

            default:
                break;
        }
    }

    /**
     * Checks that the first 15 characters are digits and that their
     * Luhn checksum is valid.
     */
    static boolean isValidImei(String imei) {
        int sum = 0;
        int doubled;
        boolean err = false;
        for (int i = 0; i <= 14; i++) {
            int val = imei.charAt(i);
            // 48 to 57 are the char codes of '0' to '9'; any other character stops the loop and
            // makes the result false.
            if (val < 48 || val > 57) {
                err = true;
                break;
            }

            // Convert value
            switch (val) {
                case 48:
                    val = 0;
                    break;
                case 49:
                    val = 1;
                    break;
                case 50:
                    val = 2;
                    break;
                case 51:
                    val = 3;
                    break;
                case 52:
                    val = 4;
                    break;
                case 53:
                    val = 5;
                    break;
                case 54:
                    val = 6;
                    break;
                case 55:
                    val = 7;
                    break;
                case 56:
                    val = 8;
                    break;
                case 57:
                    val = 9;
                    break;
            }

            // Double every second digit
            if (((i + 1) % 2) == 0) {
                // Sum the digits of the doubled value
                doubled = (val << 1) / 10 + ((val << 1) % 10);
                val = doubled;
            }

            sum += val;
        }

        // The IMEI is valid when the total, including the check digit at index 14, is a multiple
        // of 10.
        if (!err)
            return ((sum % 10) == 0);
        else
            return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent;
                try {
                    // Class.forName resolves the caller's name from the "caller" extra; an unknown
                    // name falls back to the main screen in the catch block.
                    intent = new Intent(this, callerClassName != null ? Class.forName(callerClassName) : TargetsPagerFragmentActivity.class);

                } catch (ClassNotFoundException e) {
                    // Return to "main" menu
                    intent = new Intent(this, TargetsPagerFragmentActivity.class);
                }
                // CLEAR_TOP brings an existing instance of the target back to the top instead of
                // stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public final boolean handleBroadcast(int msg, Context cxt, Intent i) {

        // Handle base live broadcasts
        if (super.handleBroadcast(msg, cxt, i))
            return true;

        switch (msg) {
            case 211: {
                int errorReason = i.getIntExtra("errorReason", -1);
                boolean updateTD = i.getBooleanExtra("updateTd", false);
                // When "updateTd" is true the message is consumed without any action.
                if (!updateTD) {
                    // A missing "errorReason" reads as -1 and so takes the error branch.
                    if (errorReason != 0) {
                        String em = null;
                        if (errorReason == 3021) {
                            em = LiveErrorMessages.getGroupErrorMessage(AddTargetSelectTypeActivity.this, errorReason);
                            // Sending the alert result under searchRequestCode lets
                            // onActivityResult open SearchByImeiActivity with the IMEI passed to
                            // the alert here.
                            requestCode = searchRequestCode;
                            alertType = 20;
                        } else {
                            requestCode = defaultRequestCode;
                            alertType = defaultAlertType;
                            em = LiveErrorMessages.getGroupErrorMessage(AddTargetSelectTypeActivity.this, errorReason);
                        }
                        String imei = i.getStringExtra("imei");
                        startActivityForResult(new AlertIntent(this, alertType, "", em, imei), requestCode);

                    } else {
                        dismissProgress();
                        Bundle userData = i.getBundleExtra("userData");
                        if (userData != null) {
                            targetService = TRSWApplication.getTargetService();
                            if (targetService != null) {
                                BaseTarget target = targetService.findTargetById(userData.getInt("deviceid"));
                                // Adds the target only when no target has this "deviceid", or the
                                // stored one is not a live target and is marked removed; otherwise
                                // it reports that it already exists.
                                if (target == null || (!target.isLiveTarget() && target.isRemoved())) {

                                    Intent ni = new AddTargetIntent(cxt, userData, -1, AddTargetActivity.class.getName());
                                    startService(ni);
                                } else {
                                    // Target was not added
                                    startActivity(new AlertIntent(this, 1, getString(R.string.error_live_target_already_exists, target.getLiveData().getDisplayName()), null));
                                }
                            }
                        }

                        // Reached on every success, even when userData or the target service is
                        // null, so the activity always closes with RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                return true;
            }

            case 255: {
                boolean result = i.getBooleanExtra("success", false);
                int errorReason = i.getIntExtra("errorReason", -1);
                int deviceId = i.getIntExtra("deviceid", -1);
                boolean updateContent = i.getBooleanExtra("syncContent", false);
                String pn = i.getStringExtra("phonenumber");

                // Only error reasons 0, 1 and 2 are acted on when "success" is true.
                if (result) {
                    switch (errorReason) {
                        case 0:
                            dismissProgress();
                            LiveService ls = TRSWApplication.getLiveService();
                            if (ls != null) {
                                // A known device id with "syncContent" set triggers a target
                                // synchronisation, with no further screen opened here.
                                if (updateContent && deviceId != -1) {
                                    ls.startService(new SynchronizeTargetsIntent(this, true));

                                } else if (!updateContent && deviceId != -1) {
                                    dismissProgress();
                                    startActivity(new AlertIntent(this, 1, getString(R.string.general_live_registration, getString(R.string.general_live_service_name)), getString(R.string.general_info_registration_found_with_imei), null));

                                } else {
                                    dismissProgress();
                                    // Continue with adding the target
                                    Intent nn = new Intent(getApplicationContext(), AddTargetActivity.class);
                                    if (pn != null)
                                        nn.putExtra("phonenumber", pn);
                                    startActivityForResult(nn, 1);
                                }
                            }
                            break;

                        case 1:
                            dismissProgress();
                            String imei = i.getStringExtra("imei");
                            Intent sp = new Intent(getApplicationContext(), SearchByPhoneActivity.class);
                            sp.putExtra("imei", imei);
                            // Request code 2 routes this search's result to the shared branch in
                            // onActivityResult.
                            startActivityForResult(sp, 2);
                            break;

                        case 2:
                            dismissProgress();
                            startActivity(new AlertIntent(this, 1, getString(R.string.general_live_registration, getString(R.string.general_live_service_name)), getString(R.string.general_info_registration_found_with_imei), null));
                            break;
                    }
                } else {
                    dismissProgress();
                    // An unsuccessful check shows the live error message for the reported reason,
                    // which is -1 when the extra is missing.
                    startActivity(new AlertIntent(cxt, 1, LiveErrorMessages.getLiveErrorMessage(cxt, errorReason), null));
                }

                return true;
            }

            default:
                break;
        }
        return false;
    }

}
